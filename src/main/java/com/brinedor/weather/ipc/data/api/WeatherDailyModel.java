/*
 * A Gson-filled list of day entries. Each entry keeps °C and converts to °F on demand through
 * WeatherModel.toFahrenheit.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * The weather by day, today first.
 */
public class WeatherDailyModel implements Serializable {

    /**
     * Null when the JSON has no weathers field. An empty JSON object for a day gives all zeros.
     */
    private List<WeatherDailyInfo> weathers;

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    /**
     * One day's range in °C, its start as Unix seconds and its icon id.
     */
    public static class WeatherDailyInfo implements Serializable {

        private double tempMax;
        private double tempMin;
        private long dt;
        private int weatherIconID;

        public double getTempMax() {
            return tempMax;
        }

        /**
         * Example: a tempMax of -1 gives -1 * 9 / 5 + 32 = 30.2.
         */
        public double getTempMaxFah() {
            return WeatherModel.toFahrenheit(tempMax);
        }

        public double getTempMin() {
            return tempMin;
        }

        public double getTempMinFah() {
            return WeatherModel.toFahrenheit(tempMin);
        }

        public long getDt() {
            return dt;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
