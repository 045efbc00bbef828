/*
 * ActionBarHelper casts an activity to this type to find its index among these names.
 */
package com.belvivo;

import android.content.Context;

/** Implemented by a dashboard screen: gives the class names of the activities its tiles open. */
public interface DashboardListener {
    String[] getClassNamesArray(Context context);
}
