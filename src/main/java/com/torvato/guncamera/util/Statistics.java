/*
 * Analytics hooks whose methods all have empty bodies, so every tracking call from the camera code
 * returns at once with no effect.
 */
package com.torvato.guncamera.util;

import android.app.Activity;
import android.content.Context;

public class Statistics {

    public static void trackEvent(Context context, String category,
            String action, String label) {
    }

    public static void trackEvent(Context context, String message) {
    }

    public static void trackActivityStart(Activity activity) {
    }

    public static void trackActivityStop(Activity activity) {
    }

}
