/*
 * Builds an explicit intent for a class inside this app and starts it, with the title in the TITLE
 * extra.
 */
package com.belvivo;

import android.content.Context;
import android.content.Intent;

/** Starts one of the app's activities by class name, passing its title. */
public class ActivityLauncher {

    public static void launch(Context context, String className, String title) {
        Intent intent = new Intent();
        // With a Context, setClassName resolves the class within the caller's own package.
        intent.setClassName(context, className);
        intent.putExtra("com.belvivo.extra.TITLE", title);
        context.startActivity(intent);
    }
}
