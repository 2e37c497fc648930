/*
 * Fetches a WeatherSetModel as JSON from the server URL resource, with an optional city query, and
 * keeps the last good answer in Prefs under KEY_CACHED_WEATHER. loadWeather wraps fetch in a
 * deferred Observable, so nothing is requested until someone subscribes, and it turns any failure
 * into the cached set. getInstance shares one loader per application context.
 */
package com.brinedor.weather;

import android.content.Context;
import android.util.Log;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.Prefs;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import rx.Observable;

/**
 * The widget's own weather ("standalone data"), asked of the weather server that the
 * weather_server_url setting names. The last set received is kept and survives a restart.
 */
public class WeatherDataLoader {

    private static final String TAG = "WeatherDataLoader";
    /**
     * Prefs key of the cache. fetch writes it only after a response parses, and loadCachedWeather
     * reads it back.
     */
    private static final String KEY_CACHED_WEATHER = "cached_weather";

    private static WeatherDataLoader instance;

    private final Context context;
    private final Gson gson = new Gson();

    private WeatherDataLoader(Context context) {
        this.context = context;
    }

    /**
     * The loader of the running application.
     */
    public static synchronized WeatherDataLoader getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the held instance, so the loader reads and
        // writes through the context it was last given.
        if (instance == null || instance.context != appContext) {
            instance = new WeatherDataLoader(appContext);
        }
        return instance;
    }

    /**
     * Emits the server's set for the config's city, or for where the caller is when it names none.
     * A failed request emits the cached set, or null, and never an error.
     */
    public Observable<WeatherSetModel> loadWeather(WeatherConfig config) {
        // fromCallable routes any exception from fetch into onErrorReturn, which returns the
        // cached set instead. That covers the IOException for a non-200 status and a Gson parse
        // error. With nothing cached the stream emits null and completes. Example: an unknown city
        // with an empty cache emits null, but after one good Oslo answer the same failing request
        // emits Oslo.
        return Observable.fromCallable(() -> fetch(config)).onErrorReturn(e -> {
            Log.w(TAG, "loadWeather: " + e);
            return loadCachedWeather();
        });
    }

    private WeatherSetModel fetch(WeatherConfig config) throws IOException {
        String url = context.getString(R.string.weather_server_url);
        if (config.getCity() != null) {
            // Encoding lets spaces and non-ASCII letters survive the query. With a null city the
            // bare URL is asked.
            url += "?city=" + URLEncoder.encode(config.getCity(), "UTF-8");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + " answered " + connection.getResponseCode());
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                WeatherSetModel set = gson.fromJson(reader, WeatherSetModel.class);
                // The parsed set is serialized again rather than the raw body being stored.
                // apply() makes it visible to loadCachedWeather at once, before the disk write
                // ends.
                Prefs.putString(context, KEY_CACHED_WEATHER, gson.toJson(set));
                return set;
            }
        } finally {
            // Runs after the reader closes and also after the status exception, so the connection
            // is released on both paths.
            connection.disconnect();
        }
    }

    public WeatherSetModel loadCachedWeather() {
        String json = Prefs.getString(context, KEY_CACHED_WEATHER, null);
        return json == null ? null : gson.fromJson(json, WeatherSetModel.class);
    }
}
