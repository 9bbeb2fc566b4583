/*
 * The base of the playlist screens: an AppCompat activity with a toolbar. A screen supplies its layout,
 * its parent screens and a few flags through the hooks below; the base sets up the toolbar and Up
 * navigation, tells the screen the toolbar's colours once it is laid out, and asks it a moment later
 * to load its ad.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

public abstract class AndromoActivity extends AppCompatActivity {

    /** How long after onCreate the screen is asked to load its ad. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Answers whether a screen's parent can be reached: the first parent class it names exists.
     * Each screen class holds one and asks it with a fixed theme key, which does not change the answer.
     */
    public static class ParentReachability {
        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String themeKey) {
            if (reachable == null) {
                String[] parents = activity.getParentClassNamesArray();
                boolean found = false;
                if (parents != null && parents.length > 0) {
                    try {
                        Class.forName(parents[0]);
                        found = true;
                    } catch (ClassNotFoundException e) {
                        found = false;
                    }
                }
                reachable = found;
            }
            return reachable;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /** Sets the screen's layout; it holds a Toolbar with the id {@code toolbar}. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The toolbar takes the place of the window's action bar
        if (isToolbarEnabled())
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
            setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Runs once the screen has been laid out, after the subclass's onCreate
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(ThemeUtils.getAttrColor(AndromoActivity.this, R.attr.colorPrimary), -1);
            }
        });
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Receives the toolbar's background colour (-1 when there is none) and the colour for text on it
     * (-1: use the toolbar theme's own).
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    public void onDelayedAdLoad() {
    }

    /** Ends a screen's onCreateOptionsMenu(Menu) once it has inflated its own items. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
