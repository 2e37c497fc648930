/*
 * Robolectric tests that drive the widget through WidgetHost with added and tapped widgets,
 * broadcasts, alarms, screen-on events and package changes. They then read back the drawn views,
 * sent broadcasts, started components and logs. Each test gets its own WeatherServer from
 * WidgetHost.SAMPLE, and CompanionApp can be installed to exercise the companion paths. Most
 * actions are followed by host.run() so queued work finishes before asserting. Broadcast history
 * comes from the shadow of host.app, which keeps every broadcast of the test.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.WeatherDataLoader;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.stubs.CompanionApp;
import com.brinedor.weather.stubs.WeatherServer;
import com.brinedor.weather.stubs.WidgetHost;
import com.brinedor.weather.widget.activity.HomeScreenActivity;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.ForegroundService;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.Prefs;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The jobs of shared/PROJECT.md, driven as Android drives them, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetTest {

    /**
     * The action of the widget's weather-set broadcasts. draw sends it and citiesSent filters on
     * it.
     */
    private static final String ACTION_UPDATE_WEATHER = "com.weather.widget.liveweatherreportwidgetapp.ACTION_UPDATE_WEATHER";
    private static final String REQUEST = WeatherClientService.ACTION_REQUEST_WEATHER_DATA;

    private final WidgetHost host = new WidgetHost();
    /**
     * Starts with °C, no city and Oslo's sample set. A test reaches it only through
     * installCompanion or a host.play step.
     */
    private final CompanionApp companion = new CompanionApp(new WeatherConfig(0, null), set("Oslo"), 3);
    private WeatherServer server;

    @Before
    public void startServer() throws Exception {
        server = host.startServer(WidgetHost.SAMPLE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static WeatherSetModel set(String city) {
        // Checked exceptions become an AssertionError, so tests can build sets inline without
        // throws clauses.
        try {
            return WidgetHost.set(WidgetHost.SAMPLE, city);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void installCompanion() {
        companion.install(host.app);
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private int image(int id) {
        // Compares drawables by the resource id they were made from, matching the R.mipmap
        // constants in the assertions.
        return shadowOf(((ImageView) host.view(id)).getDrawable()).getCreatedFromResId();
    }

    private String clickAction(int id) {
        // Returns the action saved in the view's click PendingIntent, which is what a tap would
        // send.
        return shadowOf(WidgetHost.clickOf(host.view(id))).getSavedIntent().getAction();
    }

    private void assertShows(String... lines) {
        String shown = host.shown();
        for (String line : lines) {
            // The trailing newline forces each expected string to end a line of host.shown(). So
            // "tv_max: -1°" cannot match the start of a longer value such as "-1°/-5°".
            assertTrue(line + " not in\n" + shown, shown.contains(line + "\n"));
        }
    }

    private void draw(WeatherSetModel set) {
        // host.run() lets the widget handle the broadcast before the caller reads the views.
        host.app.sendBroadcast(new Intent(ACTION_UPDATE_WEATHER).putExtra("INTENT_KEY_DATA", set));
        host.run();
    }

    /** The cities of the weather sets broadcast to the widget, in order. */
    private List<String> citiesSent() {
        return shadowOf(host.app).getBroadcastIntents().stream().filter(intent -> ACTION_UPDATE_WEATHER.equals(intent.getAction()))
                .map(intent -> intent.<WeatherSetModel>getParcelableExtra("INTENT_KEY_DATA").getWeatherModel().getCity())
                .collect(Collectors.toList());
    }

    private boolean logged(String event) {
        // startsWith ignores the " [params]" tail that EventTracker appends after the event name.
        return ShadowLog.getLogsForTag("EventTracker").stream().anyMatch(log -> log.msg.startsWith(event));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(host.app.getSystemService(AlarmManager.class));
    }

    private ComponentName startedActivity() {
        // getNextStartedActivity consumes the intent, so a second call returns the next launch or
        // null.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent();
    }

    private String startedService() {
        // Unlike startedActivity, peek leaves the intent queued.
        Intent intent = shadowOf(host.app).peekNextStartedService();
        return intent == null ? null : intent.getAction();
    }

    private void screenOn(long minutesSinceLast) {
        // Backdates "screen_on" by the given minutes (9 gives 540000 ms), then idles the main
        // looper so the screen receiver runs before the asserts.
        Prefs.putLong(host.app, "screen_on", System.currentTimeMillis() - minutesSinceLast * 60000);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(host.app.getMainLooper()).idle();
    }

    @Test
    public void addingTheWidgetFetchesAtOnceAndArmsA30MinuteAlarm() {
        // addWidget alone triggers a fetch, and London comes from the server because the default
        // config names no city.
        host.addWidget();
        assertTrue(logged("添加桌面小部件"));
        assertEquals("London", text(R.id.city));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // 30 * 60 * 1000 = 1800000 ms between ticks.
        assertEquals(30 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void systemUpdateDrawsTheCachedWeatherWhileTheFetchRuns() {
        // Seeds the cache with Oslo before any widget exists, so the first draw can only come from
        // the cache.
        WeatherDataLoader.getInstance(host.app).loadWeather(new WeatherConfig(0, "Oslo")).toBlocking().single();
        // Created directly on the shadow manager, as the system would, and without host.run yet.
        host.widgetId = shadowOf(AppWidgetManager.getInstance(host.app)).createWidget(WidgetProvider.class, R.layout.weather_widget);
        assertEquals("Oslo", text(R.id.city));
        assertEquals(REQUEST, startedService());
        assertEquals(1, alarms().getScheduledAlarms().size());
        host.run();
        // Once the queued fetch runs, the server's London replaces the cached Oslo.
        assertEquals("London", text(R.id.city));
    }

    @Test
    public void weatherSetIsDrawnInCelsius() {
        // With the server down the widget shows loading_error until the draw below.
        server.stop();
        host.addWidget();
        assertEquals(View.VISIBLE, host.view(R.id.loading_error).getVisibility());
        draw(set("Oslo"));
        host.play("rebuild", companion);
        assertShows("  city: Oslo", "  icon_weather: snow", "  temp: picture -3°", "  tv_temp: -5.9", "  tv_dumidity: 74", "  tv_uv: 0",
                "  tv_max: -1°", "  tv_min: -6°",
                "    row:  2:00  snow  -3°", "    row:  3:00  snow  -2°", "    row:  4:00  snow  -2°",
                "    row:  Thu  snow  0°/-5°", "    row:  Fri  brokenclouds  1°/-3°", "    row:  Sat  fewclouds  0°/-7°",
                "loading_error: Loading weather… (gone)",
                "relativeLayout:  -> com.weather.widget.liveweatherreportwidgetapp.CLICK_WIDGET",
                "iv_refresh: refresh -> com.weather.widget.liveweatherreportwidgetapp.CLICK_REFRESH",
                "iv_setting: weather_logo -> com.weather.widget.liveweatherreportwidgetapp.CLICK_WIDGET");
    }

    @Test
    public void dataRequestWithTheCompanionAppJoinsItAndBroadcastsBothSources() {
        installCompanion();
        WeatherClientService.startWithAction(host.app, REQUEST);
        host.run();
        // The companion maps the client token to this package and holds a listener under the same
        // token. Both the companion's Oslo and the server's London are broadcast.
        assertEquals(host.app.getPackageName(), companion.clients.get(App.getInstance().getClientToken()));
        assertTrue(companion.listeners.containsKey(App.getInstance().getClientToken()));
        assertTrue(citiesSent().contains("Oslo"));
        assertTrue(citiesSent().contains("London"));
    }

    @Test
    public void dataRequestWithoutTheCompanionAppBroadcastsTheStandaloneData() {
        WeatherClientService.startWithAction(host.app, REQUEST);
        host.run();
        // Exactly one set is broadcast, the server's, with no companion set.
        assertEquals(List.of("London"), citiesSent());
        assertTrue(logged("请求数据 [请求源, 独立数据]"));
    }

    @Test
    public void companionConfigChangesReplayOrRefreshAndADisconnectRebinds() throws Exception {
        installCompanion();
        host.addWidget();
        int sent = citiesSent().size();
        companion.changeConfig(new WeatherConfig(1, null), 0);
        host.run();
        // The sublist equality means the unit change sends exactly one set, with the same city as
        // the last one sent before it.
        assertEquals(citiesSent().subList(sent - 1, sent), citiesSent().subList(sent, citiesSent().size()));
        assertEquals(1, App.getInstance().getWeatherConfig().getTemperatureUnit());

        companion.changeConfig(new WeatherConfig(0, "London"), 2);
        host.run();
        // Starting at sent + 1 skips the replay from the first change.
        List<String> refreshed = citiesSent().subList(sent + 1, citiesSent().size());
        assertTrue(refreshed.contains("Oslo") && refreshed.contains("London"));
        assertEquals("London", App.getInstance().getWeatherConfig().getCity());

        ServiceConnection connection = shadowOf(host.app).getBoundServiceConnections().get(0);
        // A disconnect drops the registration, and the following host.run() lets the widget
        // register the same token again.
        connection.onServiceDisconnected(CompanionApp.SERVICE);
        assertTrue(companion.clients.isEmpty());
        host.run();
        assertTrue(companion.clients.containsKey(App.getInstance().getClientToken()));
    }

    @Test
    public void refreshTapShowsProgressFetchesAndRestoresTheIconAfter5s() throws Exception {
        host.addWidget();
        int sent = citiesSent().size();
        host.tap(R.id.iv_refresh);
        assertEquals(View.INVISIBLE, host.view(R.id.iv_refresh).getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.progress).getVisibility());
        assertEquals(sent + 1, citiesSent().size());
        // 5500 ms covers the 5 s restore with a margin, and the wait is in real time.
        Thread.sleep(5500);
        assertEquals(View.VISIBLE, host.view(R.id.iv_refresh).getVisibility());
        assertEquals(View.GONE, host.view(R.id.progress).getVisibility());
        host.play("rebuild", companion);
        assertEquals("London", text(R.id.city));
    }

    @Test
    public void widgetTapLaunchesTheCompanionAppWhenInstalled() {
        installCompanion();
        host.addWidget();
        host.tap(R.id.relativeLayout);
        assertEquals(CompanionApp.LAUNCHER, startedActivity());
    }

    @Test
    public void widgetTapOpensTheStorePageWithoutTheCompanionApp() {
        host.addWidget();
        host.tap(R.id.relativeLayout);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Without the companion, the tap opens the companion's store page by market URI, with the
        // referrer query encoded.
        assertEquals("market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3Dliveweatherreportwidgetapp", intent.getDataString());
    }

    @Test
    public void settingsTapOpensTheCompanionSettings() {
        installCompanion();
        host.addWidget();
        assertEquals(R.mipmap.icon_settings, image(R.id.iv_setting));
        host.tap(R.id.iv_setting);
        assertEquals(CompanionApp.SETTINGS, startedActivity());
    }

    @Test
    public void pickedBackgroundIsStoredAndDrawnOnTheWidget() throws Exception {
        host.addWidget();
        // Starting the service with the skin action opens HomeScreenActivity.
        WeatherClientService.startWithAction(host.app, "com.weather.widget.liveweatherreportwidgetapp.CLICK_SKIN");
        host.run();
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), open.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(HomeScreenActivity.class, open).setup().get();
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picture = Uri.parse("content://pictures/1");
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/clear.png"));
        shadowOf(host.app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png));
        // Feeds the PNG through the content resolver as the picker's result, and the page copies
        // it and finishes.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        assertTrue(page.isFinishing());
        String path = Prefs.getString(host.app, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        // The stored path names a copy with the same byte count as the picked file.
        assertEquals(png.length, Files.size(Paths.get(path)));
        host.run();
        assertTrue(((ImageView) host.view(R.id.widget_background)).getDrawable() instanceof BitmapDrawable);
        draw(set("Oslo"));
        host.play("rebuild", companion);
        // The picked background survives both a new weather draw and a rebuild.
        assertTrue(((ImageView) host.view(R.id.widget_background)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void alarmTickFetchesWhileAWidgetIsPlaced() {
        host.addWidget();
        int sent = citiesSent().size();
        // One alarm tick with a placed widget adds exactly one broadcast set.
        host.play("alarm", companion);
        assertEquals(sent + 1, citiesSent().size());
    }

    @Test
    public void screenOnRefreshesTheWidgetOrReschedulesWithTheCompanionApp() {
        host.addWidget();
        screenOn(60);
        // After sixty minutes since the last screen-on and with no companion, the progress view
        // shows that a refresh started.
        assertEquals(View.VISIBLE, host.view(R.id.progress).getVisibility());
        installCompanion();
        host.run();
        shadowOf(host.app).clearBroadcastIntents();
        screenOn(60);
        assertEquals(REQUEST, startedService());
        // With the companion installed, the screen-on starts the data request instead. The only
        // broadcast left is the SCREEN_ON sent by screenOn itself, since the list was cleared just
        // before.
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().size());
    }

    @Test
    public void companionInstallSwitchesTheWidgetAndLaunchesItOnce() {
        host.addWidget();
        host.play("install", companion);
        host.play("rebuild", companion);
        assertTrue(logged("激活天气主app"));
        assertEquals(R.mipmap.icon_settings, image(R.id.iv_setting));
        assertEquals("com.weather.widget.liveweatherreportwidgetapp.CLICK_SETTING", clickAction(R.id.iv_setting));
        assertEquals(CompanionApp.LAUNCHER, startedActivity());

        host.play("install", companion);
        // The second install launches nothing, so the launch happens only once.
        assertNull(startedActivity());
    }

    @Test
    public void companionRemovalBringsBackTheLogoAndTheStoreClick() {
        host.addWidget();
        host.play("install", companion);
        host.play("uninstall", companion);
        assertEquals(R.mipmap.weather_logo, image(R.id.iv_setting));
        assertEquals("com.weather.widget.liveweatherreportwidgetapp.CLICK_WIDGET", clickAction(R.id.iv_setting));
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndTheAlarm() {
        host.addWidget();
        host.play("remove", companion);
        // Removing the last widget leaves host.service null and cancels every alarm.
        assertNull(host.service);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void serviceRunsInTheForegroundRestartsStickyRebindsAndTearsDown() {
        ServiceController<WeatherClientService> controller = Robolectric.buildService(WeatherClientService.class).create();
        WeatherClientService service = controller.get();
        // Creating the service alone puts it in the foreground under id 1 and starts the
        // ForegroundService helper. The helper run here ends stopped by itself and out of the
        // foreground.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Intent helper = shadowOf(host.app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), helper.getComponent().getClassName());
        ForegroundService foreground = Robolectric.buildService(ForegroundService.class, helper).create().startCommand(0, 1).get();
        assertTrue(shadowOf(foreground).isForegroundStopped() && shadowOf(foreground).isStoppedBySelf());

        // A null intent, as in a sticky restart, still returns START_STICKY and starts the service
        // again.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals(WeatherClientService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());

        shadowOf(host.app).getBoundServiceConnections().get(0).onServiceDisconnected(CompanionApp.SERVICE);
        installCompanion();
        // After a disconnect, the bind action with the companion now installed registers the
        // listener again.
        controller.withIntent(new Intent(WeatherClientService.ACTION_BIND_REMOTE_SERVICE)).startCommand(0, 2);
        shadowOf(host.app.getMainLooper()).idle();
        assertTrue(companion.listeners.containsKey(App.getInstance().getClientToken()));

        controller.destroy();
        // Destroy unregisters both client and listener, unbinds, and removes the screen receiver.
        assertTrue(companion.clients.isEmpty() && companion.listeners.isEmpty());
        assertFalse(shadowOf(host.app).getUnboundServiceConnections().isEmpty());
        assertTrue(shadowOf(host.app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver.getClass().getSimpleName().equals("ScreenListenerReceiver")));
    }

    @Test
    public void weatherIconIdsMapToTheirIcons() {
        WidgetProvider provider = new WidgetProvider();
        assertEquals(R.mipmap.fewclouds, provider.getWeatherIconRes(2));
        assertEquals(R.mipmap.nt_clear, provider.getWeatherIconRes(1));
        assertEquals(R.mipmap.brokenclouds, provider.getWeatherIconRes(7));
        // Each pair pins one mapping: 1 gives the night icon nt_clear, while 20 gives clear.
        assertEquals(R.mipmap.clear, provider.getWeatherIconRes(20));
    }

    @Test
    public void everyTemperatureIsShownInFahrenheitWhenTheUnitIsNot0() {
        host.addWidget();
        App.getInstance().setWeatherConfig(new WeatherConfig(1, null));
        draw(set("Oslo"));
        // The expected tv_temp uses the same expression as toFahrenheit, so the double prints
        // identically. The other values are shown as whole degrees.
        assertShows("  temp: picture 25°", "  tv_temp: " + (-5.9 * 9 / 5 + 32), "  tv_max: 29°", "  tv_min: 19°",
                "    row:  2:00  snow  26°", "    row:  Thu  snow  31°/22°");
    }

    @Test
    public void hourlyRowsStopAt3AndDayRowsAtTodayPlus3() {
        host.addWidget();
        // The empty entries give zero fields, yet rows are still drawn. Both hours become rows,
        // under the cap of 3. Of the two days, the first (today) gets no row, so one day row
        // remains. Oslo's longer lists are cut to 3 rows each.
        draw(new Gson().fromJson("{\"weatherModel\":{\"city\":\"Rome\"},\"hoursModel\":{\"hourWeatherList\":[{},{}]},"
                + "\"dailyModel\":{\"weathers\":[{},{}]}}", WeatherSetModel.class));
        assertEquals(2, ((ViewGroup) host.view(R.id.ll_time_weather)).getChildCount());
        assertEquals(1, ((ViewGroup) host.view(R.id.ll_week_weather)).getChildCount());
        draw(set("Oslo"));
        assertEquals(3, ((ViewGroup) host.view(R.id.ll_time_weather)).getChildCount());
        assertEquals(3, ((ViewGroup) host.view(R.id.ll_week_weather)).getChildCount());
    }

    @Test
    public void hourlyTimesFollowTheDevicesClockFormat() {
        host.addWidget();
        // With the "24" setting the hour shows as 14:00, and with "12" the same hour shows as
        // 2:00.
        Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, "24");
        draw(set("Oslo"));
        assertShows("    row:  14:00  snow  -3°");
        Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, "12");
        draw(set("Oslo"));
        assertShows("    row:  2:00  snow  -3°");
    }

    @Test
    public void screenOnRefreshesAtMostEvery10Minutes() {
        host.addWidget();
        shadowOf(host.app).clearBroadcastIntents();
        screenOn(9);
        // Nine minutes is under the 10-minute limit, so only the SCREEN_ON itself is recorded.
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().size());
        screenOn(12);
        // Indexes 0 and 1 are the two SCREEN_ON broadcasts, and at 12 minutes the refresh
        // broadcast follows as index 2.
        assertEquals("com.weather.widget.liveweatherreportwidgetapp.CLICK_REFRESH", shadowOf(host.app).getBroadcastIntents().get(2).getAction());
    }

    @Test
    public void alarmTickWithNoWidgetPlacedDoesNothing() {
        host.app.sendBroadcast(new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION));
        // Idling the main looper ensures the alarm receiver has run before the check.
        shadowOf(host.app.getMainLooper()).idle();
        assertNull(startedService());
    }

    @Test
    public void loaderFallsBackToTheCacheOrNothingWhenTheServerFails() {
        WeatherDataLoader loader = WeatherDataLoader.getInstance(host.app);
        // Atlantis fails on the server and nothing is cached yet, so the result is null.
        assertNull(loader.loadWeather(new WeatherConfig(0, "Atlantis")).toBlocking().single());
        assertEquals("Oslo", loader.loadWeather(new WeatherConfig(0, "Oslo")).toBlocking().single().getWeatherModel().getCity());
        // The failure now falls back to the Oslo set cached by the line before.
        assertEquals("Oslo", loader.loadWeather(new WeatherConfig(0, "Atlantis")).toBlocking().single().getWeatherModel().getCity());
        server.stop();
        // With the server stopped, even the no-city request falls back to the cache.
        assertEquals("Oslo", loader.loadWeather(new WeatherConfig(0, null)).toBlocking().single().getWeatherModel().getCity());
    }
}
