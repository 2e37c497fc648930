/*
 * Stand-in for the companion weather app (com.brinedor.temperature.weather) and its
 * WeatherRemoteService: serves the config, weather set and minimum version that its caller gives
 * it over IWeatherProviderService. install() makes the package, its launcher activity,
 * OtherSettingActivity and the bindable service known to Robolectric; uninstall() removes the
 * package, and binding to an absent package fails as on Android.
 */
package com.brinedor.weather.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompanionApp extends IWeatherProviderService.Stub {

    public static final String PACKAGE = "com.brinedor.temperature.weather";
    public static final ComponentName LAUNCHER = new ComponentName(PACKAGE, "com.brinedor.weather.MainActivity");
    public static final ComponentName SETTINGS = new ComponentName(PACKAGE, "com.brinedor.weather.view.acitivity.OtherSettingActivity");
    public static final ComponentName SERVICE = new ComponentName(PACKAGE, "com.brinedor.weather.appwidget.WeatherRemoteService");

    public final Map<IBinder, String> clients = new HashMap<>();
    public final Map<IBinder, IWeatherDataListener> listeners = new HashMap<>();
    private WeatherConfig config;
    private final WeatherSetModel weatherSet;
    private final int supportMiniVersion;

    public CompanionApp(WeatherConfig config, WeatherSetModel weatherSet, int supportMiniVersion) {
        this.config = config;
        this.weatherSet = weatherSet;
        this.supportMiniVersion = supportMiniVersion;
    }

    public void install(Application application) {
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageManager.installPackage(packageInfo);
        packageManager.addActivityIfNotPresent(LAUNCHER);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(LAUNCHER, launcher);
        packageManager.addActivityIfNotPresent(SETTINGS);
        ShadowInstrumentation system = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        ReflectionHelpers.<List<ComponentName>>getField(system, "unbindableComponents").remove(SERVICE);
        // The app is handed this very object as the bound service, in its own process, so its
        // calls run at once on the caller's thread and share the same WeatherConfig, weather set
        // and listener objects with this stub, while a bind to another app's service on Android
        // crosses processes with parcelled copies.
        shadowOf(application).setComponentNameAndServiceForBindService(SERVICE, this);
    }

    public static void uninstall(Application application) {
        shadowOf(application.getPackageManager()).removePackage(PACKAGE);
        shadowOf(application).declareComponentUnbindable(SERVICE);
    }

    /**
     * The user changed a setting in the companion app: every listener is told.
     */
    public void changeConfig(WeatherConfig config, int type) throws RemoteException {
        this.config = config;
        for (IWeatherDataListener listener : listeners.values()) {
            listener.onWeatherConfigSettingChanged(config, type);
        }
    }

    @Override
    public WeatherConfig requestWeatherConfig() {
        return config;
    }

    @Override
    public int getSupportMiniVersion() {
        return supportMiniVersion;
    }

    @Override
    public void join(IBinder token, String packageName, int flags) {
        clients.put(token, packageName);
    }

    @Override
    public void leave(IBinder token) {
        clients.remove(token);
        listeners.remove(token);
    }

    @Override
    public void registerWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        listeners.put(token, listener);
    }

    @Override
    public void unregisterWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        listeners.remove(token);
    }

    @Override
    public void requestData(IBinder token) throws RemoteException {
        IWeatherDataListener listener = listeners.get(token);
        if (listener != null) {
            listener.onLoadWeatherData(weatherSet);
        }
    }
}
