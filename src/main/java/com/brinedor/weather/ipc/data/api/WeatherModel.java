/*
 * A Gson-filled entry with getters only. Numeric fields left out of the JSON stay 0, and city and
 * timeZoneModel stay null.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * The weather at one place and time. Temperatures are held in °C; the Fah getters convert them.
 */
public class WeatherModel implements Serializable {

    private String city;
    private int weatherIconID;
    private int humidity;
    private int uvIndexValue;
    private double currentTemp;
    private double realFeelTemp;
    /**
     * Unix time in seconds.
     */
    private long dt;
    /**
     * Null when the JSON gives no zone, and formatTime then uses the device's zone.
     */
    private TimeZoneModel timeZoneModel;

    public String getCity() {
        return city;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public int getHumidity() {
        return humidity;
    }

    public int getUvIndexValue() {
        return uvIndexValue;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return toFahrenheit(currentTemp);
    }

    public double getRealFeelTemp() {
        return realFeelTemp;
    }

    public double getRealFeelTempFah() {
        return toFahrenheit(realFeelTemp);
    }

    public long getDt() {
        return dt;
    }

    public TimeZoneModel getTimeZoneModel() {
        return timeZoneModel;
    }

    /**
     * Package-private so that WeatherDailyInfo can share it. Example: -5.9 gives -10.62 + 32 =
     * 21.38, and 0 gives 32.
     */
    static double toFahrenheit(double celsius) {
        return celsius * 9 / 5 + 32;
    }
}
