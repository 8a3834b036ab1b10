/*
 * Runs the start-up that the app's screens share. onCreate lets the subclass set its content view
 * first, then turns the action bar's up arrow on or off from isParentReachable, and onPostCreate
 * calls the late ad hook. Up navigation resolves the first declared parent class through
 * parentIntent, which ParentChecker also uses. The screen then relaunches that parent on top of
 * the back stack before finishing.
 */
package com.priteren.titanicringtonesoffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content view, shows the title in the action bar with an
 * up arrow when the parent screen is reachable, and goes up to it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent activity exists in this app. */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String kind) {
            // Reachable exactly when parentIntent returns an intent; the answer depends only on
            // the activity's declared parent names.
            return parentIntent(activity) != null;
        }
    }

    /** An intent for the first parent class this app declares, or null. */
    static Intent parentIntent(Activity activity) {
        // The cast throws ClassCastException when activity is not an AndromoActivity. Names are
        // tried in array order, so the first one that resolves wins.
        for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(activity, name);
            // A name equal to the activity's own class is skipped, so a screen never becomes its
            // own parent. A name that the package manager cannot resolve to an activity is skipped
            // as well.
            if (!name.equals(activity.getClass().getName())
                    && intent.resolveActivity(activity.getPackageManager()) != null) {
                return intent;
            }
        }
        return null;
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void onToolbarSwatchReady(int color, int contentColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set before the action bar is queried; a screen with no action
        // bar skips the up-arrow setup.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called once the screen is up, to load the ads late. */
    public void onDelayedAdLoad() {
    }

    /** The result for onCreateOptionsMenu(Menu): true, so the screen's menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = parentIntent(this);
            if (parent != null) {
                // CLEAR_TOP together with SINGLE_TOP brings an existing parent instance forward
                // and drops the screens above it, rather than stacking a new copy.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            // This screen finishes even when no parent resolves, so the up button always leaves
            // it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
