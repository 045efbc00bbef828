/*
 * Creates the about dialog that ActionBarHelper.handleOptionsItem opens as dialog 0, titled with
 * the app name; the null listener lets OK just close it.
 */
package com.belvivo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Builds dialog 0: the app's about box. */
public class DialogFactory {

    public static Dialog createDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.about_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
