/*
 * Keeps weather data fresh on a fixed schedule. schedulePeriodicRefresh asks WeatherClientService
 * for data at once and sets a repeating inexact alarm, and cancelPeriodicRefresh removes that
 * alarm. onReceive turns the alarm action into a data request. Both alarm methods build the same
 * PendingIntent (request code 0, a service intent with PERIODIC_ALARM_ACTION), which is how cancel
 * finds the alarm that schedule set.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.FeatureGate;
import com.brinedor.weather.widget.util.PackageUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * 周期性的刷新(每半小时激发一次刷新)
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final long REFRESH_TIMEOUT_MILLIS = 1000000L;
    /**
     * 毫秒数/秒
     */
    public static final int MILLIS_PER_SECOND = 1000;
    /**
     * 毫秒数/分
     */
    public static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    /**
     * 毫秒数/时
     */
    public static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;

    /**
     * 定时刷新的定时器action。
     */
    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.liveweatherreportwidgetapp.receiver.action.widget.PERIODIC_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is requested while the feature gate is off or the widget is not enabled.
        if (!FeatureGate.isEnabled() || !PackageUtils.isWidgetEnabled(context) || intent == null) return;

        String action = intent.getAction();
        if (action == null) return;
        switch (action) {
            case PERIODIC_ALARM_ACTION:
                WeatherClientService.startWithAction(context, WeatherClientService.ACTION_REQUEST_WEATHER_DATA);
                break;
        }
    }

    /**
     * 启动定时刷新
     */
    public static void schedulePeriodicRefresh(Context context) {
        if (!FeatureGate.isEnabled()) {
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 立即刷新一次
        WeatherClientService.startWithAction(context, WeatherClientService.ACTION_REQUEST_WEATHER_DATA);
        // The alarm targets WeatherClientService directly, so PERIODIC_ALARM_ACTION is delivered
        // to the service rather than to this receiver.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling the matching alarm first leaves a single alarm, however often this is called
        // from clicks, screen-on or widget updates.
        am.cancel(pendingIntent);
        // Half of MILLIS_PER_HOUR is 3,600,000 / 2 = 1,800,000 ms, so the first run comes about 30
        // minutes from now and then roughly every 30 minutes. ELAPSED_REALTIME does not wake a
        // sleeping device.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + (1 * MILLIS_PER_HOUR) / 2, (1 * MILLIS_PER_HOUR) / 2, pendingIntent);
    }

    /**
     * 取消定时刷新
     */
    public static void cancelPeriodicRefresh(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Unlike scheduling, this runs even when the feature gate is off.
        alarmManager.cancel(PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION), PendingIntent.FLAG_CANCEL_CURRENT));
    }

}
