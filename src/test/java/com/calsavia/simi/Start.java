/*
 * Launches the screen as the launcher does, prints its title, each laid-out row's title and
 * description, the now-playing text and times, whether play and pause are shown and the stored
 * shuffle and repeat modes, then draws the window into a bitmap and saves it as target/start.png.
 * Native graphics mode is needed for the drawing to produce real pixels. SEQUENTIAL and OFF are
 * printed when no mode was stored.
 */
package com.calsavia.simi;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: `mvn test -Dtest=Start` launches Audio539063 through the launcher intent on the
 * Robolectric stand-in phone, prints what the screen shows and writes it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        SystemHelper.boot();
        Audio539063 screen = SystemHelper.launch().get();
        View window = screen.getWindow().getDecorView();
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only laid-out rows are children, so a long list prints just the visible ones.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
        }
        System.out.println("Now playing: " + text(window, R.id.track_title) + "  " + text(window, R.id.time_current)
                + " / " + text(window, R.id.time_total));
        System.out.println("Play " + shown(window, R.id.play) + ", Pause " + shown(window, R.id.pause));
        System.out.println("Shuffle mode " + screen.getSharedPreferences("com.calsavia.simi.AudioActivity", 0)
                .getString("PLAYLIST_MODE", "SEQUENTIAL") + ", repeat mode "
                + screen.getSharedPreferences("com.calsavia.simi.AudioActivity", 0).getString("REPEAT_MODE", "OFF"));
        // The bitmap takes the decor view's laid-out size; createBitmap throws when width or
        // height is zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        // FileOutputStream does not create the target directory, so it must exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
    }

    /**
     * Assumes id names a TextView under parent; otherwise the cast or the lookup throws.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
