/*
 * Base activity that the screens extend. onCreate stores the application context for
 * ConnectivityChecker, lets the subclass set its layout, then installs the toolbar. onPostCreate
 * then reads the toolbar's background colour and primary text colour and passes them to the
 * subclass. Subclasses supply their analytics title and type, their parent class names and whether
 * the toolbar is used. ParentChecker reports whether an activity names any parents.
 */
package com.calsavia.simi;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the content view through the setContentView() hook and
 * makes the layout's Toolbar (R.id.toolbar) the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Reachable when the activity lists at least one parent class name. */
    static class ParentChecker {
        boolean isReachable(Activity activity, String style) {
            // Activities that are not AndromoActivity have no parent list, so they always count as
            // unreachable.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            return names != null && names.length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is stored rather than the activity, so the static field does not
        // keep this activity alive after it is destroyed.
        ConnectivityChecker.context = getApplicationContext();
        // This must run before findViewById, because the toolbar exists only once the layout is
        // set.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar, or a subclass that turns the toolbar off, leaves the
        // support action bar unset here.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }
    }

    /**
     * The swatch is handed over after the subclass's onCreate, once the views it colours (such as
     * an inflated ViewStub) exist. -1 stands for a colour that is not there.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        int textColor = -1;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a colour; a gradient or image background
            // leaves toolbarColor at -1.
            if (background instanceof ColorDrawable) {
                toolbarColor = ((ColorDrawable) background).getColor();
            }
            // The colour is resolved against the toolbar's own context, so a theme set on the
            // toolbar applies rather than only the activity theme.
            textColor = ThemeUtils.getColor(toolbar.getContext(), android.R.attr.textColorPrimary);
        }
        onToolbarSwatchReady(toolbarColor, textColor);
    }

    /**
     * The inflater and the third argument go unused; the call is handed to the platform's
     * onCreateOptionsMenu with the menu alone.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Called when a delayed ad may load; the base has nothing to load. */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    /** Sets this screen's layout. */
    protected abstract void setContentView();
}
