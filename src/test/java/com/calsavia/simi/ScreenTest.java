/*
 * Checks the screen right after a launcher start: the action bar title, three list rows, the empty
 * now-playing bar with zero times, play shown instead of pause, and shuffle and repeat modes
 * restored from shared preferences into the repeat indicator and the options menu's check marks.
 * It also builds row 0's context menu to check its header and its first item. The preferences are
 * written before launch so the screen finds them while it is set up.
 */
package com.calsavia.simi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Before
    public void boot() {
        SystemHelper.boot();
    }

    @Test
    public void opensWithTitleRowsControlsAndSavedModes() {
        // commit writes synchronously, so the values are stored before the launch reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.calsavia.simi.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio539063 screen = SystemHelper.launch().get();

        assertEquals("Audio", screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // getChildAt(1) is the second laid-out row, which equals adapter position 1 while the list
        // is at the top.
        assertEquals("Evening", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("no track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // ONE_TRACK shows the single-track repeat icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        ShadowActivity shadow = shadowOf(screen);
        Menu menu = shadow.getOptionsMenu();
        assertNotNull(menu.findItem(R.id.shuffle_mode));
        // Called by hand so the check marks follow the current modes before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertEquals(true, menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(true, menu.findItem(R.id.repeat_mode_single).isChecked());

        ContextMenu rowMenu = SystemHelper.longPress(screen, 0);
        assertEquals("Morning", ((ContextMenuBuilder) rowMenu).getHeaderTitle().toString());
        assertEquals("Track info", rowMenu.getItem(0).getTitle().toString());
        // Group 6 is the group of the track info item.
        assertEquals(6, rowMenu.getItem(0).getGroupId());
    }
}
