/*
 * Looks up a named boolean flag in the private preference file named after the app's package, and
 * treats a missing flag as false.
 */
package com.belvivo;

import android.content.Context;

/** Reads the app's flags, kept in its private shared preferences. */
public class ActivityHelper {

    public boolean readFlag(Context context, String name) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(name, false);
    }
}
