/*
 * Base screen that drives the startup order for its subclasses. onCreate optionally colours the
 * status bar, asks the subclass for its layout, then attaches the layout's toolbar as the action
 * bar and decides whether to show the Up arrow. onPostCreate runs after the subclass has built its
 * views and passes the theme colours to onToolbarSwatchReady. The options menu adds About on
 * non-detail screens. Up simply finishes the screen. ParentChecker decides from the subclass's
 * parent class names whether a parent screen exists.
 */
package com.LanraNex.SongOfCardiB;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass supplies its layout through setContentView(), and this
 * class sets up the toolbar, the base menu (About) and the toolbar colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called from onPostCreate, once the subclass has built its views, with the theme's
     * colorPrimary and the toolbar theme's primary text colour (-1 when there is no toolbar theme).
     */
    protected void onToolbarSwatchReady(int color, int tint) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The colour is set before the layout exists, so it is in place when the first frame
        // draws.
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        }
        // This must run before the toolbar lookup, because R.id.toolbar is looked up in the layout
        // that the subclass installs here.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // When the layout has no toolbar, whatever action bar the theme provides is kept and
            // configured below.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The Up arrow appears on detail screens and on screens with a reachable parent.
                // Pressing it reaches the android.R.id.home case, which only calls finish().
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // An id of 0 is treated as no toolbar theme, so the tint becomes -1 and the toolbar
        // theme's text colour is never read.
        int tint = toolbarTheme != 0 ? ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), tint);
    }

    protected void setToolbarTitle(int resId) {
        // Without an action bar, the title falls back to the window title.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getText(resId));
        } else {
            setTitle(resId);
        }
    }

    /**
     * This is an overload with an extra inflater and flag, not the framework callback. Detail
     * screens skip the About menu, and the result comes from the superclass's menu handling.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        if (!isDetail) {
            inflater.inflate(R.menu.andromo_base_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_about:
                startActivity(new Intent(this, AndromoAboutActivity.class));
                return true;
            case android.R.id.home:
                // Up closes this screen and returns to whatever lies beneath it in the back stack;
                // no parent intent is built.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go Up to: one of the parent class names (relative to
     * the package) names a class other than the screen's own.
     */
    static class ParentChecker {
        /**
         * The second argument is not used. The default getParentClassNamesArray returns an empty
         * array, which gives false.
         */
        boolean isReachable(AndromoActivity activity, String ignored) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            String prefix = activity.getPackageName() + ".";
            String own = activity.getClass().getName();
            // This returns true on the first non-empty name that differs from the screen's own
            // class. For example, in package com.x, the names {"Main"} seen from com.x.Main give
            // false, while {"Main", "List"} give true.
            for (String name : names) {
                if (name != null && name.length() > 0 && !own.equals(prefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
