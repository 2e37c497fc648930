/*
 * A single Gson-filled list of WeatherModel entries, null when the JSON omits hourWeatherList.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * The coming hours' weather, the first hour first.
 */
public class WeatherHoursModel implements Serializable {

    private List<WeatherModel> hourWeatherList;

    public List<WeatherModel> getHourWeatherList() {
        return hourWeatherList;
    }
}
