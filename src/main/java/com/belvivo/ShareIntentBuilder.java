/*
 * Makes an ACTION_SEND text/plain intent whose subject is the app_name string and whose body is
 * share_text, both read through the given context.
 */
package com.belvivo;

import android.content.Context;
import android.content.Intent;

/** Builds the intent the share item offers: a plain text about this app. */
public class ShareIntentBuilder {

    public static Intent build(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text));
        return intent;
    }
}
