/*
 * Turns Unix seconds into display strings with SimpleDateFormat in the device locale. A new
 * formatter is built per call, so no formatter state is shared between threads.
 */
package com.brinedor.weather.widget.util;

import android.text.format.DateFormat;

import com.brinedor.weather.ipc.data.api.TimeZoneModel;
import com.brinedor.weather.widget.App;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormatUtils {

    /**
     * The device's 12/24-hour setting.
     */
    public static boolean is24HourFormat() {
        // Reads through App.getInstance(), so it needs the App to have been created first.
        return DateFormat.is24HourFormat(App.getInstance());
    }

    /**
     * @param dt Unix time in seconds, shown in the given zone (the device's when none is given)
     */
    public static String formatTime(long dt, String pattern, TimeZoneModel timeZoneModel) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        if (timeZoneModel != null && timeZoneModel.getTimeZoneId() != null) {
            // An id that Java does not recognise yields GMT.
            format.setTimeZone(TimeZone.getTimeZone(timeZoneModel.getTimeZoneId()));
        }
        // Multiplying seconds by 1000 gives the milliseconds Date expects. Example: a dt of 90
        // becomes 90000.
        return format.format(new Date(dt * 1000));
    }

    /**
     * The short weekday name of Unix time dt (seconds).
     */
    public static String formatDayName(long dt) {
        // Uses the device's time zone, not the place's.
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }
}
