/*
 * Exposes the three parts through getters only, and Gson sets the private fields by reflection. A
 * part missing from the JSON stays null. Across a parcel each part travels whole through Java
 * serialization, including its lists and TimeZoneModel.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

/**
 * One place's weather: now, by the hour and by the day. Gson fills it from the weather JSON; the
 * parcel carries the three parts as Serializable.
 */
public class WeatherSetModel implements Parcelable {

    private WeatherModel weatherModel;
    private WeatherHoursModel hoursModel;
    private WeatherDailyModel dailyModel;

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherHoursModel getHoursModel() {
        return hoursModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is weather, hours, daily. createFromParcel casts in that same order, so
        // reordering either side throws ClassCastException.
        dest.writeSerializable(weatherModel);
        dest.writeSerializable(hoursModel);
        dest.writeSerializable(dailyModel);
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            // The implicit no-argument constructor leaves every part null until the reads below
            // fill them.
            WeatherSetModel set = new WeatherSetModel();
            set.weatherModel = (WeatherModel) in.readSerializable();
            set.hoursModel = (WeatherHoursModel) in.readSerializable();
            set.dailyModel = (WeatherDailyModel) in.readSerializable();
            return set;
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
