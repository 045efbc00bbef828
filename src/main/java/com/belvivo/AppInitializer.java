/*
 * Run once at startup to prepare shared state before network checks or cache use.
 */
package com.belvivo;

import android.content.Context;
import android.content.Intent;

/** App-wide setup, run at the app's start: hands the context on and starts the audio cache. */
public class AppInitializer {

    public static void initialize(Context context) {
        // The application context is stored instead of the given one, so the static field never
        // holds an activity.
        Connectivity.context = context.getApplicationContext();
        context.startService(new Intent("com.belvivo.AudioCache.action.START", null,
                context, AudioCacheService.class));
    }
}
