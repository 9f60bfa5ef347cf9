/*
 * Plays a playlist's tracks using one MediaPlayer at a time. playTrack opens a fresh player on an
 * asset, a cached file or the URI itself and prepares it asynchronously. onPrepared starts the
 * track, while onCompletion and playbackFailed move through the playlist. On creation the service
 * binds AudioCacheService to find cached files and to keep their playback positions. A PLAY that
 * names a playlist not yet held waits until the playlist manager reports back through the static
 * onPlaylistLoaded and onPlaylistExpanded, whose work is posted to the main thread.
 */
package com.calsavia.simi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the items of a playlist with MediaPlayer. Clients bind it for its state and send it the
 * START, PLAY, PAUSE, STOP, PREV and NEXT actions; every change goes out as a local broadcast.
 * A track that the cache holds plays from its file, from the position the cache keeps for it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing means a player is open but not yet ready; pause can also set Paused during that
     * phase, and onPrepared then leaves the player paused.
     */
    enum State {Preparing, Stopped, Playing, Paused}

    static final String ACTION_PLAY = "com.calsavia.simi.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.calsavia.simi.audio.action.PAUSE";
    static final String ACTION_STOP = "com.calsavia.simi.audio.action.STOP";
    static final String ACTION_PREV = "com.calsavia.simi.audio.action.PREV";
    static final String ACTION_NEXT = "com.calsavia.simi.audio.action.NEXT";

    /** The running instance, for the playlist manager's static calls (made on its worker thread). */
    private static volatile AudioService instance;

    /** Failures in a row; a successful prepare resets it. */
    int errorCount;
    /**
     * This becomes true only when onCompletion finds no next track, and it is cleared when a
     * waiting playlist starts.
     */
    private boolean completed;
    private State state = State.Stopped;
    private Playlist playlist;
    /** The item the player was last opened on. */
    private AudioItem currentItem;
    /**
     * A new player is created for each track; releasePlayer discards it and resets prepared,
     * streaming and cachedUri together.
     */
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    /** The URI of the current item when it plays from its cache file, else null. */
    private String cachedUri;
    /** A PLAY that waits for the playlist manager to load the playlist with this id. */
    private String pendingPlaylistId;
    /**
     * The track to start once the waiting playlist arrives.
     */
    private int pendingIndex;
    /**
     * This is kept so that playlistExpanded can send the load once more, and it is cleared on that
     * resend so one expansion triggers one retry.
     */
    private PendingIntent pendingLoadIntent;
    /**
     * The playlist manager calls in from its worker thread, and posting to the main looper keeps
     * player and state changes on the same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheService stays null until the connection arrives, and until then playTrack
            // streams remote tracks from their URI.
            cacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once into a local, so an onDestroy that clears it in the meantime
        // cannot leave the posted call with null.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(loaded);
                }
            });
        }
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistExpanded(expanded);
                }
            });
        }
    }

    /** Plays the waiting track once the playlist it belongs to has loaded. */
    private void playlistLoaded(Playlist loaded) {
        // A loaded playlist with another id, or one that arrives when nothing is waiting, is
        // ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            pendingLoadIntent = null;
            setPlaylist(loaded);
            errorCount = 0;
            setCompleted(false);
            // errorCount and completed are reset because play now starts on a different playlist.
            play(pendingIndex);
        }
    }

    /**
     * No saved playlist was found, so it was built again, and is being saved. The load is asked for
     * once more, for that saved copy.
     */
    private void playlistExpanded(Playlist expanded) {
        // The pending id must still match, so an expansion of a playlist no longer waited for
        // sends nothing.
        if (pendingLoadIntent != null && expanded.id != null && expanded.id.equals(pendingPlaylistId)) {
            PendingIntent loadIntent = pendingLoadIntent;
            pendingLoadIntent = null;
            sendQuietly(loadIntent);
        }
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setCompleted(boolean completed) {
        this.completed = completed;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /** -1 while no player is prepared. */
    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** -1 while no player is prepared. */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the current item plays from its URI rather than an asset or a cached file. */
    boolean isStreaming() {
        return streaming;
    }

    boolean hasCurrentTrack() {
        return currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.Mode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.Mode.SEQUENTIAL;
    }

    void seekTo(int position) {
        // A seek before the player is prepared is dropped, and no POSITION_CHANGED is sent.
        if (prepared) {
            player.seekTo(position);
            Intent broadcast = newBroadcast("com.calsavia.simi.broadcast.POSITION_CHANGED");
            broadcast.putExtra("com.calsavia.simi.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
        // bindService returns whether the bind was made, and onDestroy unbinds only then, because
        // unbinding a connection that was never bound throws.
        cacheBound = bindService(new Intent("com.calsavia.simi.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
        // The field is cleared only while it still points here, so an older instance being
        // destroyed does not erase a newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null, which matches no branch, so the call only returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra("com.calsavia.simi.extra.TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra("com.calsavia.simi.extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra("com.calsavia.simi.extra.PLAYLIST_LOAD_INTENT");
            // A PLAY for another playlist (download and play) first has that playlist loaded.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Trace: while playlist "a" is held, a PLAY naming "b" with a load intent stores
                // the index and sends the load, and play waits for playlistLoaded; a PLAY naming
                // "a" plays at once.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingLoadIntent = loadIntent;
                sendQuietly(loadIntent);
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREV.equals(action) && playlist != null && playlist.size() > 0) {
            // PREV and NEXT move the playlist cursor and then always open a new player, even when
            // the cursor lands on the track already playing, unlike PLAY.
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
        else if (ACTION_NEXT.equals(action) && playlist != null && playlist.size() > 0) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /**
     * Resumes the paused item when the index names it, leaves the item that is already playing or
     * preparing alone, and otherwise starts the track at index.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An index out of range falls back to the first track, so PLAY with index 7 on a
        // three-track playlist plays index 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // sameItem requires an open player; after stop the player is null, so a PLAY for the same
        // track starts it over on a new player.
        boolean sameItem = player != null && AudioItem.isSame(currentItem, playlist.getItem(index));
        if (sameItem && state == State.Paused) {
            playlist.setCurrentIndex(index);
            // A pause that came during preparation leaves prepared false, so the state returns to
            // Preparing and onPrepared starts the track.
            if (prepared) {
                player.start();
                setState(State.Playing);
            }
            else {
                setState(State.Preparing);
            }
        }
        else if (!sameItem) {
            playTrack(index);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            // The position is saved on pause, so the next opening of this cached track seeks back
            // to it in onPrepared.
            saveCachedPosition();
            setState(State.Paused);
        }
        else if (state == State.Preparing) {
            // onPrepared leaves the player paused
            setState(State.Paused);
        }
    }

    private void stop() {
        // The position is saved before the release, because it is read from the player that
        // releasePlayer discards.
        saveCachedPosition();
        releasePlayer();
        setState(State.Stopped);
    }

    /** Opens the track at index on a new player and prepares it; onPrepared starts it. */
    private void playTrack(int index) {
        // Releasing first also clears streaming and cachedUri, so those flags describe only the
        // new item.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        // The index and currentItem are updated before the broadcasts, so receivers that query the
        // service see the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        setState(State.Preparing);
        broadcastManager.sendBroadcast(newBroadcast("com.calsavia.simi.broadcast.TRACK_CHANGED"));
        Intent text = newBroadcast("com.calsavia.simi.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.calsavia.simi.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets open from the playlist folder, so folder "music" and uri "a.mp3" open
                // "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else if (item.isRemote() && cacheService != null && cacheService.isCached(item.uri)
                    && new File(cacheService.getFilePath(item.uri)).exists()) {
                // This branch runs only when the cache marks a remote track as downloaded and its
                // file still exists; if the file is gone, the track streams from its URI.
                player.setDataSource(cacheService.getFilePath(item.uri));
                cachedUri = item.uri;
            }
            else {
                // Everything else, including "file:" URIs and absolute paths, is passed to
                // setDataSource as a string and counts as streaming.
                player.setDataSource(item.uri);
                streaming = true;
            }
            // prepareAsync returns at once, and onPrepared or onError follows later.
            player.prepareAsync();
        }
        catch (Exception e) {
            // Any exception while opening, such as a missing asset or a bad URI, is handled like
            // an onError failure.
            playbackFailed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        errorCount = 0;
        if (cachedUri != null && cacheService != null) {
            CacheItem cacheItem = cacheService.getItem(cachedUri);
            // A saved progress above 0 is used as the position to seek to before playback starts.
            if (cacheItem != null && cacheItem.progress > 0) {
                mp.seekTo(cacheItem.progress);
            }
        }
        // A pause that came while preparing keeps the track paused
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (cachedUri != null && cacheService != null) {
            // The position resets to 0, so a finished cached track starts from the beginning next
            // time.
            cacheService.setPosition(cachedUri, 0);
        }
        releasePlayer();
        // When next reports no further track, or there is no playlist, playback ends stopped and
        // completed is set.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        }
        else {
            setState(State.Stopped);
            setCompleted(true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playbackFailed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Reports the current item as unplayable and moves on to the next track, unless every track
     * has failed in a row; then it stops, and the message is the last thing shown.
     */
    private void playbackFailed() {
        Intent broadcast = newBroadcast("com.calsavia.simi.broadcast.ERROR");
        // The message uses the failed item's title, since currentItem still names it.
        broadcast.putExtra("com.calsavia.simi.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText()));
        releasePlayer();
        errorCount++;
        // Trace with three tracks that all fail: the first two failures raise errorCount to 1 and
        // 2 and skip ahead, and the third raises it to 3 and stops. With no playlist, the first
        // failure stops.
        if (playlist != null && errorCount < playlist.size()) {
            broadcastManager.sendBroadcast(broadcast);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex());
        }
        else {
            setState(State.Stopped);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /** Keeps the position of a track playing from the cache, so it starts there next time. */
    private void saveCachedPosition() {
        if (prepared && cachedUri != null && cacheService != null) {
            cacheService.setPosition(cachedUri, player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
        cachedUri = null;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist object, so code that holds the Playlist can
            // read it too.
            playlist.playerState = newState;
        }
        Intent broadcast = newBroadcast("com.calsavia.simi.broadcast.STATE_CHANGED");
        broadcast.putExtra("com.calsavia.simi.extra.STATE", newState.name());
        broadcastManager.sendBroadcast(broadcast);
    }

    private static Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, matching receivers whose filters list that
        // category.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    private static void sendQuietly(PendingIntent pendingIntent) {
        try {
            // A cancelled PendingIntent is ignored, and any waiting PLAY stays pending.
            pendingIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
        }
    }
}
