/*
 * Refreshes weather when the screen turns on, at most once per ten minutes, using a timestamp kept
 * in Prefs under screen_on. If the main app is installed it reschedules the periodic refresh;
 * otherwise it broadcasts the widget's refresh-click action.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.PackageUtils;
import com.brinedor.weather.widget.util.Prefs;

public class ScreenListenerReceiver extends BroadcastReceiver {

    private final static String TAG = "ScreenListenerReceiver";

    /**
     * 亮屏刷新天气的间隔时间
     */
    private static final long SCREEN_ON_INTERVAL_MILLIS = 10 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;

        String action = intent.getAction();

        switch (action) {
            case Intent.ACTION_SCREEN_ON:
                refreshOnScreenOn(context);
                break;
            case Intent.ACTION_SCREEN_OFF:
                break;

            default:
                break;
        }

    }

    /**
     * 亮屏刷新
     */
    private void refreshOnScreenOn(Context context) {
        long prevTime = Prefs.getLong(context, "screen_on", 0L);
        long currentTime = System.currentTimeMillis();
        // The gap must reach 600,000 ms: with the last refresh stored at time t, a screen-on at t
        // + 300,000 returns here. The first check reads 0, so its gap is far larger and it goes on
        // to refresh.
        if (currentTime - prevTime < SCREEN_ON_INTERVAL_MILLIS) {
            return;
        }

        // 间隔时间不低于10分钟再去刷新天气信息

        Prefs.putLong(context, "screen_on", currentTime);
        if (PackageUtils.isMainAppInstalled(context)) {
            PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        } else {
            WidgetProvider.sendBroadcastAction(context, "com.weather.widget.liveweatherreportwidgetapp.CLICK_REFRESH");
        }
    }

}
