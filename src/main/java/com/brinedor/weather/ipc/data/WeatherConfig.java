/*
 * A two-field value object carried between processes as a Parcelable. writeToParcel writes the
 * unit and then the city, and CREATOR reads them back in that same order. Changing one order
 * without the other would misread the fields.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The companion app's settings that the widget follows: the temperature unit and the place whose
 * weather the standalone loader asks for.
 */
public class WeatherConfig implements Parcelable {

    /**
     * 0 = °C, anything else °F.
     */
    private final int temperatureUnit;
    /**
     * City name; null means where the caller is.
     */
    private final String city;

    public WeatherConfig(int temperatureUnit, String city) {
        this.temperatureUnit = temperatureUnit;
        this.city = city;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    public String getCity() {
        return city;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(temperatureUnit);
        // writeString accepts null and readString gives null back, so a config with no city
        // crosses intact.
        dest.writeString(city);
    }

    public static final Creator<WeatherConfig> CREATOR = new Creator<WeatherConfig>() {
        @Override
        public WeatherConfig createFromParcel(Parcel in) {
            return new WeatherConfig(in.readInt(), in.readString());
        }

        @Override
        public WeatherConfig[] newArray(int size) {
            return new WeatherConfig[size];
        }
    };
}
