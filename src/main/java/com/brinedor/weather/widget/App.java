/*
 * Publishes itself through a static field in onCreate, so getInstance returns null until the
 * system has created the app. The Binder token is made once per process and never replaced, so
 * every registration made with it uses the same key. setWeatherConfig swaps the whole config
 * object at once.
 */
package com.brinedor.weather.widget;

import android.app.Application;
import android.os.Binder;
import android.os.IBinder;

import com.brinedor.weather.ipc.data.WeatherConfig;

/**
 * Holds what the widget shares across its parts: the token that names it to the companion app and
 * the companion app's settings.
 */
public class App extends Application {

    private static App instance;

    private final IBinder clientToken = new Binder();
    /**
     * °C and the caller's own place until the companion app hands its settings.
     */
    private WeatherConfig weatherConfig = new WeatherConfig(0, null);
    private int supportMiniVersion;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public IBinder getClientToken() {
        return clientToken;
    }

    public WeatherConfig getWeatherConfig() {
        return weatherConfig;
    }

    public void setWeatherConfig(WeatherConfig weatherConfig) {
        this.weatherConfig = weatherConfig;
    }

    /**
     * The oldest widget version that the companion app still serves.
     */
    public void setSupportMiniVersion(int supportMiniVersion) {
        this.supportMiniVersion = supportMiniVersion;
    }
}
