/*
 * The main method hands this class to JUnitCore so that the Robolectric runner sets up the Android
 * host, and the single test method does the work.
 */
package com.belvivo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, the Android host here: resolves the launcher activity from
 * the manifest as a launcher does, launches it and prints what its screen shows. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        // The exit status is 0 only when every test in the class passed, so a calling script can
        // tell that the start failed.
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // resolveActivity gives null when no activity answers MAIN/LAUNCHER for this package, and
        // the run then ends with a NullPointerException here.
        ActivityInfo info = context.getPackageManager().resolveActivity(launch, 0).activityInfo;
        launch.setClassName(info.packageName, info.name);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before they are read.
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Title: " + activity.getActionBar().getTitle());
        ViewGroup tiles = activity.findViewById(R.id.dashboard_layout);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // Each dashboard child is cast to TextView, so a child of any other kind throws
            // ClassCastException.
            System.out.println("Tile: " + ((TextView) tiles.getChildAt(i)).getText());
        }
    }
}
