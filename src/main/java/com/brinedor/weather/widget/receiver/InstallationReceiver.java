/*
 * Reacts to install and removal broadcasts for the main weather app. On the app's first install it
 * logs an event and broadcasts INSTALLED_MAINAPP, so WidgetProvider switches to the settings icon
 * and the main-app click. It then launches the app and starts the periodic refresh. On removal it
 * logs and broadcasts REMOVE_MAINAPP, so the widget falls back to its logo. A first_installed flag
 * kept in Prefs lets the install branch run only once.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.EventTracker;
import com.brinedor.weather.widget.util.PackageUtils;
import com.brinedor.weather.widget.util.Prefs;

public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getData() == null) return;
        String action = intent.getAction();
        // getSchemeSpecificPart drops the package: scheme and leaves the bare package name
        // compared below.
        String packageName = intent.getData().getSchemeSpecificPart();
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                // The flag is never cleared on removal, so a later reinstall skips this whole
                // branch, including the launch.
                if ("com.brinedor.temperature.weather".equals(packageName) && !Prefs.getBoolean(context, "first_installed", false)) {
                    Prefs.putBoolean(context, "first_installed", true);

                    EventTracker.logEvent("激活天气主app");
                    WidgetProvider.sendBroadcastAction(context, "com.weather.widget.liveweatherreportwidgetapp.INSTALLED_MAINAPP");

                    if (PackageUtils.isMainAppInstalled(context)) {
                        PackageManager packageManager = context.getPackageManager();
                        // A failed launch is swallowed, so the refresh below is still scheduled.
                        try {
                            Intent launchIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(launchIntent);
                        } catch (Exception e) {
                        }
                        // 定时刷新
                        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                    }
                }
                break;


            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.brinedor.temperature.weather".equals(packageName)) {
                    EventTracker.logEvent("移除主天气app");
                    WidgetProvider.sendBroadcastAction(context, "com.weather.widget.liveweatherreportwidgetapp.REMOVE_MAINAPP");
                }
                break;

            default:
                break;
        }
    }

}
