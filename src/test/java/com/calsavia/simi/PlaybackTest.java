/*
 * Drives playback through the launched screen and its AudioService under Robolectric.
 * ShadowMediaPlayer reports every source as LENGTH milliseconds long and ready at once, so a track
 * can be played on, sought or finished just by advancing the main looper's clock. launch registers
 * a local receiver that records each STATE_CHANGED state or ERROR message in order. Tests compare
 * that list, together with view texts, visibility and the service's state, after every step. The
 * helpers tapRow, click and menu each end with SystemHelper.settle, so the service has acted on a
 * step before anything is asserted.
 */
package com.calsavia.simi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback through the real screen: the rows Morning, Evening and Night of the shipped list. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * 5000 ms, shown as 0:05 in the total time and used as the seek bar's maximum; finishTrack
     * advances by exactly this much.
     */
    private static final int LENGTH = 5000;
    private ActivityController<Audio539063> controller;
    private Audio539063 screen;
    private AudioService service;
    /** STATE_CHANGED states and ERROR messages, in the order the service sent them. */
    private final List<String> events = new ArrayList<>();

    @Before
    public void launch() {
        SystemHelper.boot();
        // Tracks long enough for the seek bar's one-second updates
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        controller = SystemHelper.launch();
        screen = controller.get();
        service = SystemHelper.service(AudioService.class);
        IntentFilter filter = new IntentFilter("com.calsavia.simi.broadcast.STATE_CHANGED");
        // One filter takes both actions, so state changes and errors land in the same ordered
        // list.
        filter.addAction("com.calsavia.simi.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.calsavia.simi.extra.STATE");
                // A broadcast with a STATE extra is recorded as that state, any other as its error
                // message.
                events.add(state != null ? state : intent.getStringExtra("com.calsavia.simi.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    @Test
    public void playPauseResumeAndStop() {
        // Row 1 is Evening; playing it sends Preparing and then Playing.
        tapRow(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), events);
        assertEquals("Evening", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(LENGTH, seekBar().getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // One second of play moves the seek bar to at least 1000 and the clock to 0:01.
        advance(1000);
        assertTrue(seekBar().getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // the next 500 ms.
        advance(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), events);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Playback resumes from about the paused position; the second spent paused did not advance
        // it, so the position stays below 1500.
        assertTrue(service.getCurrentPosition() >= 1000 && service.getCurrentPosition() < 1500);
        assertEquals("Evening", text(R.id.track_title));

        // Dragging the seek bar seeks
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 3000, true);
        SystemHelper.settle();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));

        // Stop clears the title, resets the clock to 0:00 and leaves the service reporting
        // position -1.
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPrevChangeTheTrack() {
        tapRow(0);
        // Next from Morning gives Evening at index 1 and keeps playing.
        click(R.id.next);
        assertEquals("Evening", text(R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        // Two more steps pass Night and wrap round to Morning, and prev from Morning wraps back to
        // Night.
        click(R.id.next);
        click(R.id.next);
        assertEquals("Morning", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Night", text(R.id.track_title));
        assertTrue(service.isPlaying());
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // OFF: the next track follows, and the list stops after the last one
        tapRow(1);
        // With repeat off, finishing Evening starts Night; finishing Night, the last row, stops
        // the service, clears the title and leaves the index at 2.
        finishTrack();
        assertEquals("Night", text(R.id.track_title));
        assertTrue(service.isPlaying());
        finishTrack();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // ONE_TRACK: the same track again
        click(R.id.indicator_repeat);
        tapRow(0);
        // Clearing first leaves only the completion's events, in which the same track prepares and
        // plays again at index 0.
        events.clear();
        finishTrack();
        assertEquals(Arrays.asList("Preparing", "Playing"), events);
        assertEquals("Morning", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // ALL_TRACKS: the first track follows the last
        click(R.id.indicator_repeat);
        tapRow(2);
        finishTrack();
        assertEquals("Morning", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void modeTogglesShowToastsAndPersist() {
        // Each click toggles the mode and shows a toast naming the new one; repeat cycles through
        // ONE_TRACK, ALL_TRACKS and OFF.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.Mode.SHUFFLE, service.getPlaylistMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // Two more clicks leave repeat at ALL_TRACKS, with shuffle still on, before the screen is
        // destroyed.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);

        // A new screen takes both modes back
        controller.pause().stop().destroy();
        controller = SystemHelper.launch();
        screen = controller.get();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.Mode.SHUFFLE, service.getPlaylistMode());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called directly so the menu items' checked states are set from the current modes before
        // they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // Turning shuffle off now gives SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.Mode.SEQUENTIAL, service.getPlaylistMode());
    }

    @Test
    public void anItemThatCannotBeOpenedIsReported() {
        // One missing file: its error is reported and the next track plays
        service.getPlaylist().getItem(1).uri = "missing.wav";
        tapRow(1);
        // The failure is reported with the track title, and playback moves on to Night.
        assertEquals(Arrays.asList("Preparing", "Unable to play Evening", "Preparing", "Playing"), events);
        assertEquals("Night", text(R.id.track_title));

        // Nothing opens: the service stops after one round, and the message replaces the title
        for (AudioItem item : service.getPlaylist().items) {
            // Prefixing every URI makes each of the three rows fail to open.
            item.uri = "missing-" + item.uri;
        }
        events.clear();
        tapRow(0);
        // After Night fails, the service reports Stopped before Night's error, and that message
        // then fills the title view.
        assertEquals(Arrays.asList("Preparing", "Unable to play Morning", "Preparing", "Unable to play Evening",
                "Preparing", "Stopped", "Unable to play Night"), events);
        assertEquals("Unable to play Night", text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    private void tapRow(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewByPosition returns only rows that are laid out, so position must be a row
        // currently shown.
        list.getLayoutManager().findViewByPosition(position).performClick();
        SystemHelper.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        SystemHelper.settle();
    }

    private void menu(int id) {
        // Calls onOptionsItemSelected directly with the item from the shadow's options menu, as a
        // menu tap would.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        SystemHelper.settle();
    }

    /** Lets the stand-in speaker play on for ms. */
    private static void advance(int ms) {
        // idleFor moves the main looper's clock forward by ms and runs every task that falls due
        // on the way; settle then lets the service react.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        SystemHelper.settle();
    }

    private static void finishTrack() {
        // From a position near zero, advancing by LENGTH reaches the end of the track and fires
        // its completion.
        advance(LENGTH);
    }

    private SeekBar seekBar() {
        return screen.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
