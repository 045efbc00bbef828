/*
 * Empty static methods that screens call from their matching lifecycle callbacks, so adding
 * behaviour here reaches every caller without changing the screens.
 */
package com.belvivo;

import android.app.Activity;
import android.widget.LinearLayout;

/** Hooks a screen calls around its lifecycle. This app has no work for them yet. */
public class LifecycleHooks {

    public static void onBackPressed(Activity activity) {
    }

    /**
     * rootView is passed in for work on the screen's top layout, but it is left untouched.
     */
    public static void initRootView(Activity activity, LinearLayout rootView) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}
