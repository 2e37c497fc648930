/*
 * Gson fills the id, and TimeFormatUtils.formatTime applies it as the formatter's zone when it is
 * not null.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * The time zone of the place a weather entry is for.
 */
public class TimeZoneModel implements Serializable {

    /**
     * A time-zone id such as "Europe/London".
     */
    private String timeZoneId;

    public String getTimeZoneId() {
        return timeZoneId;
    }
}
