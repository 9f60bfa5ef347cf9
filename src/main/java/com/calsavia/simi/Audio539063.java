/*
 * Runs a screen that lists one playlist of audio tracks, drives playback through a bound
 * AudioService and shows download state from a bound AudioCacheService. onCreate builds the
 * playlist from string-array resources, or asks Audio539063_PlaylistManager to load or expand it,
 * and PlaylistManagerReceiver swaps the result in later. onStart binds both services and registers
 * three local broadcast receivers, and onStop undoes each of these, so audioService and
 * audioCacheService can be null at many points. Controls and menus send intents to AudioService,
 * and AudioServiceReceiver repaints the player only while the service holds this playlist. Shuffle
 * and repeat modes are kept in shared preferences.
 */
package com.calsavia.simi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio539063 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved as
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * a new title may overwrite it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return value of bindService in onStart, so a failed bind leaves it false and the
     * next onStart tries again. onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created on every cache connection and cancelled and dropped in onStop, so a stopped screen
     * leaves no reconciliation running.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position, so both must cope with it being null before
     * the dialog was first created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track info dialog. It is saved on recreation and
     * reapplied by a posted scrollTo, and showTrackInfo resets it to 0 so new info opens at the
     * top.
     */
    int trackInfoScrollY;
    /**
     * The five fields below plus this one hold the text for dialog 2. setTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides a
     * row whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is in progress. It is non-null from the context menu choice until
     * showTrackInfo, a cancel or a failure clears it, and it is saved as the "GettingTrackInfo"
     * parcelable so a recreated screen restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task for pendingItem, kept so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI for which a live-stream lookup is skipped; isNewHtml compares against it. Declared
     * volatile so a write from a worker thread is seen by the main thread. It is saved under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is managed by Audio539063_PlaylistManager rather than built once from
     * resources; it enables loading, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are available;
     * onServiceConnected and refreshAdapter clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu replays it by calling startRefreshing once the item is found.
     */
    private boolean startProgress;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen. onPrepareDialog fills the dialog only when it is set, and
     * the dialog's OK and cancel handlers clear it so recreation does not show the dialog again.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheObserver cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate; -1 means not
     * yet looked up or not listed. Shares fall back to the title at this index when no track text
     * is available.
     */
    int activityIndex = -1;
    /**
     * Sound type waiting for a permission step: 1 ringtone, 2 notification, 3 alarm, matching the
     * context menu groups. Together with pendingTrackIndex it survives the permission dialog or
     * the settings screen, and -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Accent and secondary colours for the player controls; applyTheme in onCreate replaces these
     * initial values before anything is tinted.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until the connection drops or onStop unbinds.
     * serviceBinding is set when bindService is called and cleared only in onStop, so onStop
     * unbinds a connection that is still pending as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private boolean progressTextVisible = false;
    /**
     * Handler() takes the looper of the constructing thread, the main thread for an activity, so
     * runnables posted through it run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent. It is played once, by
     * onServiceConnected or refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService, used by onStart and playTrack to bind and by onStop to unbind.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is this app's LocalBinder, so the service instance is read from it
            // directly; the value got may be null, which the steps below check.
            Audio539063.this.audioService = (AudioService) ((LocalBinder) iBinder).service.get();
            Audio539063.this.serviceBound = true;
            // Repaints seek bar, times, title and buttons from the newly connected service before
            // the playlist is reconciled.
            Audio539063.this.bindPlayerControls();
            // A paused service on this playlist starts the blinking of the current time at once,
            // without waiting for a state broadcast.
            if (Audio539063.this.audioService != null && Audio539063.this.isPlayingThisPlaylist()
                    && Audio539063.this.audioService.getState() == AudioService.State.Paused) {
                Audio539063.this.startTextTicker();
            }
            // Reconciles playlists: if the service holds a non-empty playlist that isSame as this
            // one, its instance is adopted so screen and service share the current index and
            // state; if the service holds none or an empty one, this playlist is handed to it. A
            // different non-empty playlist is left playing untouched.
            if (Audio539063.this.playlist != null && Audio539063.this.audioService != null) {
                Playlist playlist = Audio539063.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio539063.this.playlist.isSame(playlist)) {
                        Audio539063.this.playlist = playlist;
                        Audio539063.this.audioService.errorCount = 0;
                        Audio539063.this.audioService.setCompleted(false);
                        // The adapter still points at the replaced instance, so it is given the
                        // service's playlist to show the same current track.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio539063.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio539063.this.audioService.setPlaylist(Audio539063.this.playlist);
                    Audio539063.this.audioService.errorCount = 0;
                    Audio539063.this.audioService.setCompleted(false);
                }
                // A requested track wins over the generic autoplay of track 0, and both flags are
                // cleared so a later reconnection does not play again.
                if (Audio539063.this.autoPlayTrack >= 0) {
                    Audio539063.this.playTrack(Audio539063.this.autoPlayTrack);
                    Audio539063.this.autoPlayTrack = -1;
                    Audio539063.this.autoPlayPending = false;
                } else if (Audio539063.this.autoPlayPending) {
                    Audio539063.this.playTrack(0);
                    Audio539063.this.autoPlayPending = false;
                }
            }
            // Tints shuffle and repeat icons from the stored modes.
            Audio539063.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio539063.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it makes sure the shared cache file is the
     * active one, merges this screen's own cache file in, and starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio539063.this.audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).service.get();
            Audio539063.this.cacheBound = true;
            AudioCacheService audioCacheService = Audio539063.this.audioCacheService;
            // When a map for another file is loaded, it is stored with putCacheMap and saved to
            // its file before switching, so its entries are not lost; with no file name the switch
            // happens directly, and with no map loaded the file is simply switched to.
            if ("audio_cache.dat".length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.switchCache("audio_cache.dat", true);
                        } else {
                            AudioCacheService.putCacheMap(audioCacheService.currentFilename, audioCacheService.cacheMap);
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.switchCache("audio_cache.dat", false);
                }
            }
            // This screen's own cache file is handed to AudioCacheLoader with MERGE_AND_DELETE
            // set, unless the service already recorded it as not found or it is the active file.
            AudioCacheService audioCacheService2 = Audio539063.this.audioCacheService;
            if ("Audio539063_cache.dat".length() > 0
                    && !AudioCacheService.wasNotFound(audioCacheService2, "Audio539063_cache.dat")
                    && !"Audio539063_cache.dat".equals(audioCacheService2.currentFilename)) {
                Intent intent = new Intent(audioCacheService2, AudioCacheLoader.class);
                intent.putExtra("com.calsavia.simi.extra.FILENAME", "Audio539063_cache.dat");
                intent.putExtra("com.calsavia.simi.extra.MERGE_AND_DELETE", true);
                audioCacheService2.startService(intent);
            }
            // The task reads activity fields in doInBackground, so activity must be set before
            // execute.
            Audio539063.this.cacheSyncTask = new CacheSyncTask();
            Audio539063.this.cacheSyncTask.activity = Audio539063.this;
            Audio539063.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The binding stays until onStop unbinds it, so cacheBound stays set.
            // cacheObserver is tied to the bound service and is dropped with it.
            Audio539063.this.cacheObserver = null;
        }
    };
    // Makes the current time blink while playback is paused
    private DelayedHider hideTextTicker = new DelayedHider(new Runnable() {

        // progressTextVisible flips on every run, so successive runs hide and show the time in
        // turn. INVISIBLE is used rather than GONE so the neighbouring views keep their place.
        @Override
        public final void run() {
            if (Audio539063.this.currentTimeView != null) {
                Audio539063.this.currentTimeView.setVisibility(Audio539063.this.progressTextVisible ? View.VISIBLE : View.INVISIBLE);
                Audio539063.this.progressTextVisible = !Audio539063.this.progressTextVisible;
            }
        }
    });
    /**
     * Refreshes seek bar and current time once per second while the service plays. It reposts
     * itself through the seek bar only when isPlaying is true, so the chain stops after a pause or
     * stop and is restarted by bindPlayerControls. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (Audio539063.this.audioService != null && Audio539063.this.seekBar != null) {
                int position = Audio539063.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio539063.this.seekBar.setProgress(position);
                    Audio539063.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio539063.this.seekBar.setProgress(position);
                    Audio539063.this.setCurrentTime("0:00");
                }
                if (Audio539063.this.audioService.isPlaying()) {
                    Audio539063.this.seekBar.postDelayed(Audio539063.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as an adapter position for a row that no longer exists, are
        // ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio539063.sendPlaybackEvent();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Each menu item carries the track position as its item id and the action as its group id;
        // onContextItemSelected reads both back. Groups: 6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share, 11 download and play, 12 download, 13 cancel download, 14 play, 16
        // pause, 17 stop, 18 restart, 19 delete.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone is offered only on devices that report a phone radio, matching
            // the check setAsSound repeats.
            if (this.ringtoneMenuEnabled && this.hasCellularPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                // Cache and playback groups, each offered only where it applies to this track
                CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getItem(audioItem.uri) : CacheItem.empty();
                boolean busy = cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING;
                // Download choices appear only for remote, non-live tracks that are neither
                // downloaded nor already queued or downloading; a busy track gets only the cancel
                // choice.
                if (audioItem.isRemote() && !audioItem.type.isLiveStream() && !cacheItem.downloaded && !busy) {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (busy) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // Pause, stop and a rewind by seekTo act on the service's current track only.
                boolean current = this.isPlayingThisPlaylist() && this.audioService.hasCurrentTrack() && this.playlist.getCurrentIndex() == position;
                if (current && this.audioService.isPlaying()) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                } else {
                    contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (current && !this.audioService.isStopped()) {
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Restart is offered for the current track, or when the service is bound but holds
                // another playlist and the cache records a saved position above 0 for this track.
                if (current || (this.audioService != null && !this.isPlayingThisPlaylist() && cacheItem.progress > 0)) {
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                if (cacheItem.downloaded) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio539063_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent screen can be reached for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 is the write-settings screen opened by requestWriteSettings. If the
        // permission is now granted and a request is pending, the ringtone step resumes; otherwise
        // the pending values are cleared so a stale choice is never applied later.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestRingtoneSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service, resets its error count and starts it with the
        // playlist's current index, or 0 without a playlist, and player type 0.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.errorCount = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.calsavia.simi.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.calsavia.simi.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio539063.sendPlaybackEvent();
                this.getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        // While the service holds this playlist, prev goes through the service; otherwise only the
        // local playlist cursor moves and the list is redrawn, without starting playback.
        if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows a toast naming
        // the new state.
        if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.Mode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.Mode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setPlaylistMode(Playlist.Mode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step saved and toasted by
        // setRepeatMode.
        if (id == R.id.indicator_repeat) {
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position set in onCreateTrackContextMenu; -1 marks an item from
        // elsewhere, which goes to the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Ringtone, notification and alarm share one path: with write-settings allowed the
            // request goes straight to requestRingtoneSet, otherwise requestWriteSettings first
            // sends the user to the settings screen and onActivityResult resumes.
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtoneSet(1, trackIndex);
                    } else {
                        this.requestWriteSettings(1, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtoneSet(2, trackIndex);
                    } else {
                        this.requestWriteSettings(2, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtoneSet(3, trackIndex);
                    } else {
                        this.requestWriteSettings(3, trackIndex);
                    }
                    return true;
                }
                break;
            }
            // Share text comes from getNowPlayingText; when it is empty the "listening to" string
            // with the activity's title is used. If no intent could be built a toast explains why,
            // and the case still ends in the final return true.
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = this.getNowPlayingText(audioItem);
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex))
                                    : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Only records the item and shows the progress dialog; onPrepareDialog for id 3 starts
            // the actual lookup.
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Download and play: the cache service downloads the track and then fires a
            // PendingIntent that plays it. The play intent carries the index, the playlist id, the
            // manager's action prefix, the title when present, and a PendingIntent that reloads
            // the playlist from Audio539063_playlist.json.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.calsavia.simi.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.calsavia.simi.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.calsavia.simi.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.calsavia.simi.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.calsavia.simi.extra.PLAYLIST_MANAGER_PREFIX", Audio539063_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.calsavia.simi.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio539063_PlaylistManager.createLoadIntent(this, "Audio539063_playlist.json");
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // Intents that differ only in extras match each other, so with one shared
                        // code a second download would reuse the first one's PendingIntent and its
                        // extras.
                        playIntent.putExtra("com.calsavia.simi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the service bound the call is direct; otherwise a DOWNLOAD intent
                        // with AUTOPLAY set and the play PendingIntent starts the service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingPlay);
                        } else {
                            Intent downloadIntent = new Intent("com.calsavia.simi.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.calsavia.simi.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.calsavia.simi.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.calsavia.simi.extra.AUTOPLAY_INTENT", pendingPlay);
                            this.startService(downloadIntent);
                        }
                        Audio539063.sendPlaybackEvent();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Plain download, with the same bound or intent paths but AUTOPLAY false and no play
            // intent.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.calsavia.simi.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.calsavia.simi.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.calsavia.simi.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Cancel is sent only while the cache map marks the URI as queued or downloading.
            // FileDownloader gets the URI, the current time and the active cache file name.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        AudioCacheService service = this.audioCacheService;
                        String uri = audioItem.uri;
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = service.cacheMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent intent = new Intent("com.calsavia.simi.FileDownloader.action.CANCEL", null,
                                        service.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.calsavia.simi.extra.FROM_URI", uri);
                                intent.putExtra("com.calsavia.simi.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.calsavia.simi.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            // Group 15 is handled like 14, although the context menu shown here only adds 14.
            case 14:
            case 15: {
                this.playTrack(trackIndex);
                Audio539063.sendPlaybackEvent();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the service holds this playlist and the index is a
            // track in it; both reset the service's error count and completion flag first.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.hasTrack(trackIndex)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setCompleted(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.hasTrack(trackIndex)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setCompleted(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Restart: when the service holds this playlist it seeks to 0 and the cache position
            // for the track is reset too. Otherwise only the cached position is reset. The list is
            // redrawn so the row's progress display updates.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.hasTrack(trackIndex)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setCompleted(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPosition(this.playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Delete goes to the cache service directly when bound, or as a DELETE intent that
            // starts it.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.calsavia.simi.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.calsavia.simi.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Groups that break out without handling the item still report it as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers receivers through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio539063_activity_title);
        // With View.NO_ID the inflated root keeps the id from its own layout.
        // onToolbarSwatchReady later looks up R.id.music_controls.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up after the stub has been inflated so the controls from
        // music_controls are found.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; the result is used without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Finds this class in activity_000_classes by its full name. With package
        // "com.calsavia.simi" and entry "Audio539063" the name is
        // "com.calsavia.simi.Audio539063". If it is not listed, the index stays -1.
        if (this.activityIndex == -1) {
            String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String prefix = this.getPackageName() + ".";
            int index = -1;
            for (int i2 = 0; i2 < classNames.length; ++i2) {
                if (className.equals(prefix + classNames[i2])) {
                    index = i2;
                    break;
                }
            }
            this.activityIndex = index;
        }
        // Saved state restores the dialog flags and texts, the status line and the refresh flags;
        // a fresh start leaves them at their defaults.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                // restoringTrackInfo is true when a track info dialog was showing or a lookup was
                // running before recreation.
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // The autoplay index from the launching intent is played once the service connects or the
        // adapter is refreshed with the service bound.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When no load is already running, an expandable playlist is requested from the manager
        // and arrives later by broadcast, while a fixed one is built here from four parallel
        // resource arrays. When a load is already running, only the flags are recomputed for a
        // fresh start and progress is shown if it is an expansion.
        if (!Audio539063_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Normally a saved playlist up to 24 hours old is accepted. A max age of 0 is
                // passed when a track info dialog or lookup is being restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio539063/playlist_980340_850642_539063";
                builder.origin = Playlist.Builder.Origin.RESOURCES;
                Resources resources = this.getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio539063_track_files),
                        resources.getStringArray(R.array.Audio539063_track_titles),
                        resources.getStringArray(R.array.Audio539063_track_descriptions),
                        resources.getStringArray(R.array.Audio539063_track_types));
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.mode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                this.playlist = builder.build();
                // The service is not yet bound here, so refreshAdapter only sets the adapter and
                // scroll position.
                this.refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio539063_PlaylistManager.isExpanding(this)) {
                this.startRefreshing();
            }
        }
        // The volume keys change music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The current rotation is stored when a default display is available.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyTheme to take the accent from the toolbar theme.
        this.applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress shown during a lookup. Managed
        // dialogs are created once and prepared on each showDialog; removeDialog discards one so
        // the next showDialog creates it again.
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio539063.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio539063.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup task and clears the
                        // pending item; removing dialog 3 makes the next lookup start with a new
                        // dialog.
                        if (Audio539063.this.pendingTask != null) {
                            Audio539063.this.pendingTask.cancel(true);
                            Audio539063.this.pendingTask = null;
                            Audio539063.this.pendingItem = null;
                            Audio539063.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon when shareActionVisible is set, and removed
        // otherwise.
        if (this.shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept for expandable playlists and stored for startRefreshing; a
        // refresh requested earlier is replayed now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgress) {
                this.startRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so it cannot reach this destroyed activity, and the
        // service reference is dropped.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This screen always reports that there is no current track to jump to.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh saves the list position and then rebuilds the playlist through
            // expandPlaylist.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Audio539063.sendPlaybackEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            // Share prefers the service's now-playing text, wrapped in "listening to" unless it is
            // empty or the no_track string, and appends the track URI for web URLs. Without a
            // service track it uses the local current item; with neither it falls back to the
            // activity's title.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // For the shuffle items handled stays false, so the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.Mode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.Mode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and the playlist's state and index whenever the screen
        // leaves the foreground.
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections has a heading, a divider line and a text; a non-empty value
        // shows all three, an empty or null one hides all three with GONE. The title alone always
        // shows and falls back to track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The restore is posted so it runs after the dialog's views are laid
                            // out, when the scroll range is known.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio539063.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem. A live stream is queried with
            // ShoutcastInfoTask unless isNewHtml rejects its URI, in which case empty info is
            // shown at once. Assets are read through an AssetFileDescriptor and other tracks
            // through their URI.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        TrackLoader.TrackListener listener = new ShoutcastInfoListener(this, audioItem);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        this.pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, LoadedTrack.empty());
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoListener listener = new TrackInfoLoadedListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener, new TrackInfoFallback(this, audioItem), new TrackInfoFailure(this));
                    this.pendingTask = task;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist.folder;
                        // Asset path: folder "music" with URI "a.mp3" gives "music/a.mp3"; a null
                        // or empty folder uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException iOException) {
                        iOException.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    Audio539063.this.showTrackInfo(audioItem, LoadedTrack.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                UrlTrackInfoTask task = new UrlTrackInfoTask(listener, new TrackInfoFallback(this, audioItem), new TrackInfoFailure(this));
                this.pendingTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item there is nothing to look up, so dialog 3 is removed on the
            // next main-thread turn rather than during its own preparation.
            if (this.handler != null) {
                this.handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        Audio539063.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the stored shuffle and repeat modes each time the
        // menu is shown; repeat defaults to the off item.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.Mode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the menu groups. Group 3 (alarm) becomes sound type 4.
        switch (requestCode) {
            // Each granted request maps to a RingtoneManager type for the stored track; a denial
            // just drops the request.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared on every result, granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning to the screen, an expanded playlist is expanded again and a saved one is
        // reloaded with a 24-hour max age; other states change nothing.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio539063_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // pendingItem is saved only when set, and its presence makes onCreate restore with a max
        // age of 0 and restart the lookup.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read only while the dialog is showing; otherwise the key is
        // absent and onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        IntentFilter intentFilter;
        super.onStart();
        // The player type preference is re-read on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bindService while the first connection is still pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // go with the binding intent.
            Intent intent = new Intent("com.calsavia.simi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calsavia.simi.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent("com.calsavia.simi.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and set back to null in onStop, so the null
        // checks prevent double registration.
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.calsavia.simi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calsavia.simi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calsavia.simi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calsavia.simi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calsavia.simi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.calsavia.simi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calsavia.simi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.calsavia.simi.Audio539063.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calsavia.simi.Audio539063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calsavia.simi.Audio539063.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calsavia.simi.Audio539063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calsavia.simi.Audio539063.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // The service may not be connected yet, in which case this shows the idle state until
        // onServiceConnected paints it again.
        this.bindPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager already reports it saved.
        if (this.playlistExpandable && !Audio539063_PlaylistManager.isSaved(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a binding that has not connected yet, and both flags are cleared
        // so onStart binds afresh.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Views are dropped so the next setTrackTitle and bindPlayerControls look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no toolbar colour, so the controls bar keeps its background; the text colour,
        // possibly -1, then goes to applyTheme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share line. Title "Song" with artist "A" and year "2001" gives "Song (A, 2001)".
     * Album "B" alone gives "Song (B)". Web URLs have " " plus the URI appended. With no title the
     * URI is used alone. The line reads "Listening to ...", and is empty with neither title nor URI.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.isWebUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return text.length() == 0 ? text : this.getString(R.string.listening_to, text);
    }

    /**
     * True for any non-null URI other than lastBadHtml; a null URI gives false, so the live-stream
     * lookup is skipped and empty info is shown.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * maxAge is the maximum accepted age of the saved playlist, in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, handled by PlaylistManagerReceiver, or
        // PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent intent = new Intent("com.calsavia.simi.Audio539063.PlaylistManager.action.LOAD", null, this, Audio539063_PlaylistManager.class);
        intent.putExtra("com.calsavia.simi.PlaylistManager.extra.FILENAME", "Audio539063_playlist.json");
        intent.putExtra("com.calsavia.simi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void requestRingtoneSet(int requestCode, int trackIndex) {
        // The request is stored first because the permission answer arrives later in
        // onRequestPermissionsResult, which reads these fields.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // The storage permission is required before the ringtone service runs. When a rationale is
        // due, a confirm dialog asks first and its OK requests the permission with
        // pendingRequestCode, which is 1 to 3, as the request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio539063.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio539063.this.pendingRequestCode);
                            return;
                        }
                        Audio539063.this.pendingRequestCode = -1;
                        Audio539063.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio539063.this.pendingRequestCode = -1;
                        Audio539063.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // With the permission granted the sound type is mapped and applied at once, and the
        // pending request is cleared below.
        switch (requestCode) {
            case 1: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // OK opens the system write-settings screen for this package with request code 50, which
        // onActivityResult handles; Cancel or back clears the pending request.
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.calsavia.simi"));
                    Audio539063.this.startActivityForResult(intent, 50);
                    return;
                }
                Audio539063.this.pendingRequestCode = -1;
                Audio539063.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio539063.this.pendingRequestCode = -1;
                Audio539063.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, track not a live
     * stream, and a phone radio for ringtones; each failure shows a toast naming the reason.
     * Success hands item, folder and type to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (this.playlist.isValidIndex(trackIndex)) {
            audioItem = this.playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.calsavia.simi.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.calsavia.simi.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.calsavia.simi.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }

    /**
     * Maps ALARM, RINGTONE and NOTIFICATION to their display strings; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    private void setTrackInfo(AudioItem audioItem, LoadedTrack loadedTrack) {
        String details;
        // Only the shared LoadedTrack.empty() instance counts as empty, since the test compares
        // references.
        if (loadedTrack != null && loadedTrack != LoadedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is appended below the item title after a blank line: item
            // "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
            this.trackInfoTitle = loadedTrack.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + loadedTrack.getSongTitle() : audioItem.title;
            // The stream block lists online or offline status (status other than 0 means online),
            // current and unique listeners, peak, maximum and bitrate, one per line.
            details = new StringBuilder()
                    .append(this.getString(loadedTrack.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            loadedTrack.currentListeners, loadedTrack.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, loadedTrack.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, loadedTrack.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, loadedTrack.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            details = "";
        }
        // Artist, album and year are always blank here, so onPrepareDialog hides those rows; the
        // description comes from the item.
        this.trackInfoShoutcast = details;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    private void showTrackInfo(final AudioItem audioItem, final LoadedTrack loadedTrack) {
        // Pending state is cleared at once so the lookup counts as finished even before the post
        // runs.
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Runs on the main thread whatever thread called showTrackInfo. The progress
                    // dialog goes first, then fields are filled and showingTrackInfo set before
                    // showDialog(2), because onPrepareDialog fills the dialog only when the flag
                    // is set.
                    Audio539063.this.removeDialog(3);
                    Audio539063.this.setTrackInfo(audioItem, loadedTrack);
                    Audio539063.this.trackInfoScrollY = 0;
                    Audio539063.this.showingTrackInfo = true;
                    Audio539063.this.showDialog(2);
                    Audio539063.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // The lookup callbacks ShoutcastInfoListener, TrackInfoLoadedListener and TrackInfoFallback
    // take the steps of showTrackInfo through these.
    static void applyLoadedTrack(Audio539063 activity, AudioItem audioItem, LoadedTrack loadedTrack) {
        activity.showTrackInfo(audioItem, loadedTrack);
    }

    /**
     * Lets a lookup callback mark the lookup finished without showing a dialog.
     */
    static void clearLoadingState(Audio539063 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    /**
     * New track info opens at the top.
     */
    static void refreshTrackInfo(Audio539063 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Nothing is left to do: showDialog(2) calls onPrepareDialog, which fills dialog 2 from the
     * fields once showingTrackInfo is set.
     */
    static void prepareTrackInfoDialog(Audio539063 activity) {
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * OFF shows the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with the secondary colour; SHUFFLE keeps the
     * current drawable and only changes its tint to the accent.
     */
    private void updateShuffleIndicator(Playlist.Mode playlistMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both indicators follow the stored modes, which getShuffleMode and getRepeatMode read from
     * preferences first.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * color == -1 takes the accent from the toolbar theme's text colour. Any other value is used as
     * the accent itself. The secondary colour starts equal to the accent and is refined when the
     * theme is found.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, theme));
            }
        } else {
            this.accentColor = color;
        }
        this.secondaryColor = this.accentColor;
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyle(this, theme), this.accentColor);
        }
        // Play, pause, prev, next, the title and both times take the accent; the two mode
        // indicators take the secondary colour until updateModeIndicators retints them.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); earlier versions grant this permission
        // at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void bindPlayerControls() {
        // Without a seek bar nothing else is updated.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // While the service holds this playlist, the seek bar is enabled and filled from the
        // service; otherwise every control is reset to the idle state.
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasCurrentTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is overwritten only when the view has not been found yet or the status
                // is missing or no_track, so a message such as an error shown by
                // AudioServiceReceiver stays in place.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    // Starts the once-per-second progressUpdater chain when the service is
                    // playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is replaced on each call. Only user drags act, so setProgress from code
            // does not seek; a drag seeks only while this playlist is still playing, but the label
            // follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio539063.this.audioService != null) {
                        if (Audio539063.this.isPlayingThisPlaylist()) {
                            Audio539063.this.audioService.seekTo(progress);
                        }
                        Audio539063.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayButtons(this.audioService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayButtons(false);
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.resetTextTicker();
        // The list is redrawn so rows drop any playing marker.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String sendPlaybackEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The preference written by setRepeatMode wins, with OFF as its default; a stored name that is
     * not a RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Preferences file shared by name for the play modes, separate from the per-activity
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.calsavia.simi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Same lookup as getRepeatMode for the "PLAYLIST_MODE" key, with SEQUENTIAL as the default.
     */
    private Playlist.Mode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.Mode playlistMode = null;
        if (sharedPreferences != null) {
            playlistMode = Playlist.Mode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.Mode.SEQUENTIAL.name()));
        }
        if (playlistMode != null) {
            return playlistMode;
        }
        if (this.playlist != null) {
            return this.playlist.playlistMode;
        }
        if (this.audioService != null) {
            return this.audioService.getPlaylistMode();
        }
        return Playlist.Mode.SEQUENTIAL;
    }

    /**
     * True only with a bound service whose playlist isSame this screen's playlist; most player
     * updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    private void playTrack(int index) {
        if (this.playlist != null) {
            // The local index moves even when playback cannot start, so the list shows the chosen
            // row.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item is read through the adapter's playlist; no adapter, no playlist or no item at
        // that index means nothing starts, and the same happens without a service.
        AudioItem audioItem = playlistAdapter != null
                ? (playlistAdapter.playlist != null ? playlistAdapter.playlist.getItem(index) : null) : null;
        if (audioItem == null || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.errorCount = 0;
        this.audioService.setCompleted(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.calsavia.simi.extra.TRACK_INDEX", index);
        this.startService(intent);
        // The title view is dropped so setTrackTitle looks it up again.
        this.trackTitleView = null;
        // An unbound service is bound with the same play intent and onServiceConnected repaints
        // the controls; a bound one is repainted now.
        if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.bindPlayerControls();
    }

    /**
     * The manager receives an empty builder-made playlist as its current one plus the resource ids
     * of the four track arrays, expands it, saves it to Audio539063_playlist.json and broadcasts
     * PLAYLIST_EXPANDED. The refresh progress runs until that broadcast or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calsavia.simi.Audio539063.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio539063_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio539063/playlist_980340_850642_539063";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.mode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio539063_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.calsavia.simi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539063_track_files);
        intent.putExtra("com.calsavia.simi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539063_track_titles);
        intent.putExtra("com.calsavia.simi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539063_track_descriptions);
        intent.putExtra("com.calsavia.simi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539063_track_types);
        intent.putExtra("com.calsavia.simi.PlaylistManager.extra.FILENAME", "Audio539063_playlist.json");
        intent.putExtra("com.calsavia.simi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshing();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.calsavia.simi.Audio539063.PlaylistManager.action.SAVE", null, this,
                Audio539063_PlaylistManager.class);
        intent.putExtra("com.calsavia.simi.PlaylistManager.extra.FILENAME", "Audio539063_playlist.json");
        // The playlist reaches the manager through its static current playlist, not through the
        // intent, so it must be set before startService.
        Audio539063_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Scrolls back to the first fully visible row stored by savePlaybackState, or row 0.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // Autoplay only starts when the service is stopped, or paused on another playlist. For
        // example, with the service paused on this same playlist nothing plays, but autoPlayTrack
        // is still reset to -1.
        if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else {
            if (!this.autoPlayPending) {
                return;
            }
            boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(0);
            }
        }
        this.autoPlayPending = false;
    }

    private void startRefreshing() {
        // Without a menu item yet, startProgress stays true so onCreateOptionsMenu expands the
        // item once it is created.
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgress = pending;
    }

    private void stopRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgress = false;
    }

    private void startTextTicker() {
        if (this.hideTextTicker != null) {
            DelayedHider delayedHider = this.hideTextTicker;
            // The running flag stops a second post while the hider is already scheduled.
            if (!delayedHider.running) {
                delayedHider.handler.postDelayed(delayedHider.runnable, delayedHider.delay);
                delayedHider.running = true;
            }
        }
    }

    private void resetTextTicker() {
        // Only acts once the time view is known. It cancels the pending blink and leaves the time
        // visible.
        if (this.hideTextTicker != null && this.currentTimeView != null) {
            DelayedHider delayedHider = this.hideTextTicker;
            delayedHider.handler.removeCallbacks(delayedHider.runnable);
            delayedHider.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }
        // The first completely visible row is stored; -1, as with an empty list, becomes 0.
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (this.playlist != null) {
                    // The playlist's player state and current index are stored with the row;
                    // commit writes synchronously.
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void setCurrentPlaylistFrom(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's playing track selected.
        // Nothing happens without a service or a new playlist.
        if (this.audioService == null || newPlaylist == null) {
            return;
        }
        Playlist current = this.audioService.getPlaylist();
        if (current != null) {
            Playlist.checkState();
            Playlist own = this.playlist;
            boolean same = true;
            // Our playlist counts as the same as the service's when it is the same object or all
            // listed fields match; a null playlist never matches.
            if (own != current) {
                if (own != null) {
                    if (!ObjectUtils.equal(current.name, own.name) || !ObjectUtils.equal(current.id, own.id)
                            || !ObjectUtils.equal(current.title, own.title) || !ObjectUtils.equal(current.folder, own.folder)
                            || !ObjectUtils.equal(current.playlistMode, own.playlistMode)
                            || !ObjectUtils.equal(current.description, own.description)
                            || !ObjectUtils.equal(current.repeatMode, own.repeatMode)
                            || !ObjectUtils.equal(current.version, own.version)
                            || !ObjectUtils.equal(current.items, own.items)
                            || !ObjectUtils.equal(current.shuffleOrder, own.shuffleOrder)) {
                        same = false;
                    }
                } else {
                    same = false;
                }
            }
            // When they differ, newPlaylist must still be isSame as the service's playlist,
            // otherwise the service is left alone. The index is taken from the service playlist if
            // it still names the playing item, else found in newPlaylist by equals and then by
            // URI, ignoring case.
            if (!same) {
                if (!current.isSame(newPlaylist)) {
                    return;
                }
                int index = current.getCurrentIndex();
                // Example: the service plays an item stored at index 2 of its playlist whose
                // metadata changed in newPlaylist, where the URI sits at index 4; equals fails,
                // the URI search gives 4, and newPlaylist is set to 4.
                if (index == -1 || !AudioItem.isSame(current.getItem(index), this.audioService.getCurrentItem())) {
                    AudioItem item = this.audioService.getCurrentItem();
                    index = -1;
                    if (item != null) {
                        if (newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int i2 = 0; i2 < size; i2++) {
                                if (item.equals(newPlaylist.items.get(i2))) {
                                    index = i2;
                                    break;
                                }
                            }
                        }
                        // Fall back to matching the playing track by its URI
                        if (index == -1 && newPlaylist.items != null && item.uri != null) {
                            int size = newPlaylist.items.size();
                            for (int i2 = 0; i2 < size; i2++) {
                                if (item.uri.equalsIgnoreCase(newPlaylist.items.get(i2).uri)) {
                                    index = i2;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new playlist takes the service's current state before being handed over.
            newPlaylist.playerState = this.audioService.getState();
        }
        // Reached also when the service has no playlist, in which case newPlaylist is handed over
        // as it is.
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.errorCount = 0;
    }

    /**
     * The view is looked up lazily and reused; without it the text is dropped.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * The mode goes to this playlist and to the service's playlist, each reshuffled for SHUFFLE,
     * and is stored as "PLAYLIST_MODE".
     */
    private void setPlaylistMode(Playlist.Mode playlistMode, String message) {
        if (this.playlist != null) {
            this.playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.Mode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.Mode.SHUFFLE) {
                boolean copied = false;
                // Reuse this activity's shuffle order when it fits the service's playlist
                if (this.playlist != null && this.playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // For example, an order of 10 entries is copied to a service playlist of 10
                    // items, while one of 8 items reshuffles itself. The new ArrayList keeps the
                    // two orders from sharing one list.
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(playlistMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the local playlist and the preferences, so it survives
        // restarts and is read back by getRepeatMode.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText changes even when the view is missing, so the text is still saved and
        // restored.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Both buttons report to one listener, which tells them apart by the which argument; back or a
     * touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener);
        // Cancel button that reports to the same click listener
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayButtons(boolean servicePlaying) {
        // The screen shows the playing state only when the service plays this playlist. When both
        // buttons exist, exactly one of play and pause is visible.
        boolean playing = servicePlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one,
     * keeps the stored modes and is synced to the service; a missing saved playlist triggers
     * expansion; an expansion error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calsavia.simi.Audio539063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // playlist with the old one; the service is updated only if it held nothing or the
                // same playlist.
                boolean updateService = Audio539063.this.audioService != null && (Audio539063.this.audioService.getPlaylist() == null
                        || Audio539063.this.audioService.getPlaylist().isSame(Audio539063.this.playlist));
                Playlist.RepeatMode repeatMode = Audio539063.this.getRepeatMode();
                Playlist.Mode playlistMode = Audio539063.this.getShuffleMode();
                Playlist loaded = Audio539063_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio539063.this.playlist = loaded;
                    Audio539063.this.playlist.repeatMode = repeatMode;
                    Audio539063.this.playlist.playlistMode = playlistMode;
                    Audio539063.this.setCurrentPlaylistFrom(Audio539063.this.playlist);
                    Audio539063.this.refreshAdapter();
                    Audio539063.this.updateModeIndicators();
                    // The loaded playlist is saved back to the manager with the current modes,
                    // then the controls are repainted and a paused service resumes the blinking
                    // time.
                    Audio539063.this.savePlaylist();
                    if (updateService) {
                        Audio539063.this.audioService.setPlaylist(Audio539063.this.playlist);
                        Audio539063.this.audioService.errorCount = 0;
                    }
                    Audio539063.this.bindPlayerControls();
                    if (Audio539063.this.audioService != null && Audio539063.this.isPlayingThisPlaylist()
                            && Audio539063.this.audioService.getState() == AudioService.State.Paused) {
                        Audio539063.this.startTextTicker();
                    }
                }
                return;
            }
            if ("com.calsavia.simi.Audio539063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio539063.this.expandPlaylist();
                return;
            }
            // Handled like a load, but without a save here, since the expand request asked the
            // manager to save after expanding; the refresh progress stops even when no playlist
            // came back.
            if ("com.calsavia.simi.Audio539063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Audio539063.this.audioService != null && (Audio539063.this.audioService.getPlaylist() == null
                        || Audio539063.this.audioService.getPlaylist().isSame(Audio539063.this.playlist));
                Playlist.RepeatMode repeatMode = Audio539063.this.getRepeatMode();
                Playlist.Mode playlistMode = Audio539063.this.getShuffleMode();
                Playlist expanded = Audio539063_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio539063.this.playlist = expanded;
                    Audio539063.this.playlist.repeatMode = repeatMode;
                    Audio539063.this.playlist.playlistMode = playlistMode;
                    Audio539063.this.setCurrentPlaylistFrom(Audio539063.this.playlist);
                    Audio539063.this.refreshAdapter();
                    Audio539063.this.updateModeIndicators();
                    if (updateService) {
                        Audio539063.this.audioService.setPlaylist(Audio539063.this.playlist);
                        Audio539063.this.audioService.errorCount = 0;
                    }
                }
                Audio539063.this.stopRefreshing();
                return;
            }
            if (!"com.calsavia.simi.Audio539063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.calsavia.simi.Audio539063.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status that is not a PlaylistStatus name makes valueOf throw. Only
                // ERROR_EXPANDING stops the refresh progress; a missing status does nothing.
                String status = intent.getStringExtra("com.calsavia.simi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio539063.this.stopRefreshing();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.calsavia.simi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calsavia.simi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Repaints the player from AudioService broadcasts. Every broadcast is ignored unless the
     * service holds this playlist, which also covers an unbound service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio539063.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.calsavia.simi.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.State; a missing or unknown name makes
                // valueOf throw.
                String state = intent.getStringExtra("com.calsavia.simi.extra.STATE");
                intent.getIntExtra("com.calsavia.simi.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the new title and the pause button and zeroes the progress.
                    // Stopped resets progress, shows play and blanks the title unless it is
                    // no_track. Playing repaints everything through bindPlayerControls. Paused
                    // shows play and starts the blinking time.
                    case Preparing:
                        if (Audio539063.this.audioService != null) {
                            Audio539063.this.setTrackTitle(Audio539063.this.audioService.getNowPlayingText());
                        }
                        Audio539063.this.updatePlayButtons(true);
                        Audio539063.this.resetTextTicker();
                        if (Audio539063.this.seekBar != null) {
                            Audio539063.this.seekBar.setProgress(0);
                        }
                        Audio539063.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio539063.this.resetProgress();
                        Audio539063.this.updatePlayButtons(false);
                        Audio539063.this.resetTextTicker();
                        if (Audio539063.this.statusText != null
                                && !Audio539063.this.statusText.equals(Audio539063.this.getString(R.string.no_track))) {
                            Audio539063.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio539063.this.bindPlayerControls();
                        Audio539063.this.updatePlayButtons(true);
                        Audio539063.this.resetTextTicker();
                        break;
                    case Paused:
                        Audio539063.this.updatePlayButtons(false);
                        Audio539063.this.startTextTicker();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = Audio539063.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.calsavia.simi.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio539063.this.seekBar != null) {
                    // The seek position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.calsavia.simi.extra.SEEK_POSITION", 0);
                    Audio539063.this.seekBar.setProgress(position);
                    Audio539063.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.calsavia.simi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.calsavia.simi.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While the service is stopped and a real
                // title is shown, the new text is blanked instead, matching what the Stopped state
                // does.
                if (text != null && text.length() != 0) {
                    if (Audio539063.this.audioService != null && Audio539063.this.audioService.getState() == AudioService.State.Stopped
                            && Audio539063.this.statusText != null
                            && !Audio539063.this.statusText.equals(Audio539063.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio539063.this.getString(R.string.no_track);
                }
                Audio539063.this.setTrackTitle(text);
                return;
            }
            if (!"com.calsavia.simi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.calsavia.simi.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title line.
                String message = intent.getStringExtra("com.calsavia.simi.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio539063.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache entries of this playlist in line with the files on storage and with what
     * the service is playing. It runs off the main thread, reads the activity's fields directly
     * and reports through its Boolean result whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio539063 activity;

        private boolean isCachedFile(String fileName) {
            // A name counts as cached only when the file exists in the cache map's directory; the
            // cache map must be loaded whenever the service is bound.
            return this.activity.audioCacheService != null && fileName != null && fileName.length() > 0
                    && new File(this.activity.audioCacheService.cacheMap.getDirectory(), fileName).exists();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Storage counts as readable when mounted read-write or read-only; an unreadable
                // state marks every downloaded entry as not downloaded.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean canDownload = ConnectivityChecker.canDownload();
                if (this.activity.audioService != null) {
                    // Only tracks of the playlist the service holds can be current; otherwise an
                    // empty item is compared, so no track matches.
                    boolean isCurrentPlaylist = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    // The loop checks isCancelled on each track, so onStop's cancel ends it early.
                    for (int i2 = 0; i2 < size && !this.isCancelled(); ++i2) {
                        AudioItem audioItem = this.activity.playlist.getItem(i2);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrent;
                        if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                            isCurrent = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        } else {
                            isCurrent = false;
                        }
                        if (this.activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            // A downloaded entry whose file is gone loses its flag; for example,
                            // fileName "x.mp3" with storage unmounted sets downloaded to false. A
                            // DOWNLOADED status without the flag gains it if the file exists, or
                            // drops to NONE if not.
                            if (cacheItem.downloaded) {
                                if (!(storageReadable && this.isCachedFile(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (storageReadable && this.isCachedFile(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // Queued remote, non-live tracks are downloaded again when downloading
                            // is possible. A PLAYING or STREAMING status on a track that is not
                            // the service's current one is set to STOPPED.
                            if (canDownload && status == CacheItem.Status.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    this.activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrent)) {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged in any other state.
                        if (isCurrentPlaylist && isCurrent) {
                            CacheItem.Status newStatus;
                            if (this.activity.audioService.isPlaying()) {
                                newStatus = this.activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                            } else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.Status.PAUSED;
                            }
                            this.activity.audioCacheService.setStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run, since no track can be current.
                    int size = this.activity.playlist.size();
                    for (int i3 = 0; i3 < size && !this.isCancelled(); ++i3) {
                        AudioItem audioItem = this.activity.playlist.getItem(i3);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (!this.activity.audioCacheService.hasItem(uri)) {
                            continue;
                        }
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            if (storageReadable && this.isCachedFile(cacheItem.fileName)) {
                                continue;
                            }
                            this.activity.audioCacheService.setDownloaded(uri, false);
                        } else {
                            if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                continue;
                            }
                            if (storageReadable && this.isCachedFile(cacheItem.fileName)) {
                                this.activity.audioCacheService.setDownloaded(uri, true);
                            } else {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // Runs on the main thread; the list is redrawn only when the task was not cancelled
            // and at least one entry changed.
            Boolean result = (Boolean) object;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
