/*
 * Package and widget queries plus a guarded link opener. Every method takes the caller's Context
 * and keeps no state.
 */
package com.brinedor.weather.widget.util;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.brinedor.weather.widget.receiver.WidgetProvider;

public class PackageUtils {

    private static final String TAG = "PackageUtils";

    /**
     * The companion weather app.
     */
    private static final String MAIN_APP_PACKAGE = "com.brinedor.temperature.weather";

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that is
            // the only path that returns false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isMainAppInstalled(Context context) {
        return isAppInstalled(context, MAIN_APP_PACKAGE);
    }

    /**
     * True while at least one instance of the widget is placed.
     */
    public static boolean isWidgetEnabled(Context context) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        // A null id array counts the same as an empty one.
        return ids != null && ids.length > 0;
    }

    public static void openUrl(Context context, String url) {
        try {
            // NEW_TASK is required because the Context may be the application or a receiver rather
            // than an activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // A missing handler, such as no store app for a market link, is logged and swallowed
            // rather than thrown.
            Log.w(TAG, "openUrl: no app opens " + url);
        }
    }
}
