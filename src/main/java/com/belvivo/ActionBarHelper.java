/*
 * Static helpers that screens call on ActionBarSherlock's action bar. getActivityIndex finds a
 * screen's position among its dashboard's activity class names, and configureClassic and
 * refreshActionBar both use that same index, so one screen maps to one title and one navigation
 * position. The remaining helpers switch the title and up display on or off and answer the about
 * item of the default options menu.
 */
package com.belvivo;

import android.app.Activity;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

/** Sets up ActionBarSherlock's action bar and handles the app's default options items. */
public class ActionBarHelper {

    public static void configure(ActionBar actionBar, boolean showTitle, boolean showHomeAsUp) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public static void setTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    /** The position of the activity's class in its dashboard's classes array, or -1. */
    public static int getActivityIndex(Activity activity) {
        // The cast throws ClassCastException unless the activity implements DashboardListener.
        String[] classNames = ((DashboardListener) activity).getClassNamesArray(activity);
        // indexOf compares the exact runtime class name, so a subclass of a listed activity gives
        // -1.
        return Arrays.asList(classNames).indexOf(activity.getClass().getName());
    }

    /** Shows the dashboard title at the activity's index as the action bar title. */
    public static void configureClassic(Activity activity, ActionBar actionBar, int activityIndex) {
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        // An index of -1, or one past the end of the array, leaves the title and its display as
        // they were.
        if (activityIndex >= 0 && activityIndex < titles.length) {
            setTitle(actionBar, titles[activityIndex]);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /** Selects the activity's index again where the action bar lists the screens. */
    public static void refreshActionBar(ActionBar actionBar, int activityIndex) {
        // A null bar is skipped, and in standard or tab navigation nothing is selected.
        if (actionBar != null && actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
            actionBar.setSelectedNavigationItem(activityIndex);
        }
    }

    /** The default options menu's "about" item shows dialog 0. */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            // Returning true tells the caller the item was consumed; any other id returns false so
            // other handlers can take it.
            activity.showDialog(0);
            return true;
        }
        return false;
    }
}
