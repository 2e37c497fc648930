/*
 * Stand-in for the launcher and the system (the start): under Robolectric it adds the widget,
 * delivers the system's broadcasts, runs the services that the app starts, fires its alarms, taps
 * the widget's views and prints what the widget shows. main() plays the comma-separated events of
 * -Dwidget.events with the weather server stand-in serving -Dwidget.data.
 */
package com.brinedor.weather.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.ForegroundService;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class WidgetHost {

    public static final Path SAMPLE = Paths.get("stubs/weather.json");

    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<WeatherClientService> service;
    public int widgetId;
    private int startId;

    public WidgetHost() {
        // The loader's fetch runs where it is started, so that run() sees its result.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        CompanionApp.uninstall(app);
        // As on Android, unbinding calls no onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Each run starts the app's process anew.
        ReflectionHelpers.setStaticField(WidgetProvider.class, "weatherShown", false);
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(WidgetHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        Path data = Paths.get(System.getProperty("widget.data", SAMPLE.toString()));
        WeatherServer server = startServer(data);
        try {
            String city = JsonParser.parseString(Files.readString(data)).getAsJsonObject().keySet().stream().reduce((first, last) -> last).get();
            CompanionApp companion = new CompanionApp(new WeatherConfig(0, city), set(data, city), 1);
            addWidget();
            String shown = report("add", "");
            for (String event : System.getProperty("widget.events", "").split(",")) {
                if (!event.isEmpty()) {
                    play(event, companion);
                    shown = report(event, shown);
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * The weather set of one city in a weather file.
     */
    public static WeatherSetModel set(Path data, String city) throws IOException {
        return new Gson().fromJson(JsonParser.parseString(Files.readString(data)).getAsJsonObject().get(city), WeatherSetModel.class);
    }

    /**
     * Prints the lines of shown() that the event changed, and the alarms that it cancelled.
     */
    private String report(String event, String before) {
        String after = shown();
        List<String> beforeLines = Arrays.asList(before.split("\n"));
        List<String> afterLines = Arrays.asList(after.split("\n"));
        System.out.println("== " + event);
        afterLines.stream().filter(line -> !beforeLines.contains(line)).forEach(System.out::println);
        beforeLines.stream().filter(line -> line.startsWith("alarm") && !afterLines.contains(line))
                .forEach(line -> System.out.println("cancelled " + line));
        return after;
    }

    public WeatherServer startServer(Path data) throws IOException {
        return new WeatherServer(app.getString(R.string.weather_server_url), data);
    }

    /**
     * Places one widget as a launcher does: its initial layout, APPWIDGET_ENABLED, APPWIDGET_UPDATE.
     */
    public void addWidget() {
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.weather_widget);
        run();
    }

    public void play(String event, CompanionApp companion) {
        switch (event) {
            case "install":
                companion.install(app);
                packageBroadcast(Intent.ACTION_PACKAGE_ADDED);
                break;
            case "uninstall":
                CompanionApp.uninstall(app);
                packageBroadcast(Intent.ACTION_PACKAGE_REMOVED);
                break;
            case "tap:refresh":
                tap(R.id.iv_refresh);
                break;
            case "tap:widget":
                tap(R.id.relativeLayout);
                break;
            case "tap:settings":
                tap(R.id.iv_setting);
                break;
            case "alarm":
                ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
                // The next alarm fires at once, whatever its trigger time, while Android fires it
                // only when that time comes.
                alarms.fireAlarm(alarms.peekNextScheduledAlarm());
                break;
            case "rebuild":
                ((WidgetManagerShadow) Shadow.extract(AppWidgetManager.getInstance(app))).rebuild(widgetId);
                break;
            case "screen-on":
                // On Android only the system may send ACTION_SCREEN_ON, and only to receivers
                // registered at runtime; here the app's own context sends it.
                app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
                break;
            case "remove":
                // On Android the system sends ACTION_APPWIDGET_DELETED and, once no widget of the
                // provider is left, ACTION_APPWIDGET_DISABLED; here both go straight to new
                // WidgetProvider instances, and the widget stays in the shadow manager, so shown()
                // still describes its views.
                new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
                new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
                break;
            default:
                throw new IllegalArgumentException("unknown event " + event);
        }
        run();
    }

    /**
     * Robolectric registers manifest receivers without their data schemes, so that a package
     * broadcast reaches none: it goes to InstallationReceiver, as the manifest declares.
     */
    public void packageBroadcast(String action) {
        new InstallationReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + CompanionApp.PACKAGE)));
    }

    public View view(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(id);
    }

    /**
     * The PendingIntent that the app bound to a view of the widget, or null.
     */
    public static PendingIntent clickOf(View view) {
        return (PendingIntent) view.getTag(com.android.internal.R.id.pending_intent_tag);
    }

    public void tap(int id) {
        view(id).performClick();
        run();
    }

    /**
     * Runs what the app set going until nothing is left: the main thread's messages and
     * broadcasts, and the services started and stopped.
     */
    public void run() {
        ShadowApplication system = shadowOf(app);
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = system.getNextStoppedService()) != null) {
                busy = true;
                // A stop of any other service, ForegroundService included, is taken off the queue
                // and does nothing, while Android would destroy that service.
                if (service != null && intent.getComponent().getClassName().equals(WeatherClientService.class.getName())) {
                    service.destroy();
                    service = null;
                }
            }
            while ((intent = system.getNextStartedService()) != null) {
                busy = true;
                if (!intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    continue; // a bind to the companion app
                }
                if (intent.getComponent().getClassName().equals(ForegroundService.class.getName())) {
                    // Each start of ForegroundService creates a new instance that is never
                    // destroyed, where Android hands further starts of a running service to its
                    // existing instance; WeatherClientService alone is kept in service and reused.
                    Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, ++startId);
                } else {
                    if (service == null) {
                        service = Robolectric.buildService(WeatherClientService.class).create();
                    }
                    // startId counts the starts of both services together and never goes back to 1
                    // for a service created anew, unlike Android, which numbers each service's
                    // starts on their own.
                    service.withIntent(intent).startCommand(0, ++startId);
                }
            }
        }
    }

    /**
     * Each view of the widget with its text or image and visibility, the action it sends when
     * tapped, then the activities started and the alarms set since the last call.
     */
    public String shown() {
        StringBuilder out = new StringBuilder();
        describe(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId), "", out);
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            out.append("started activity: ").append(started.getComponent() != null
                    ? started.getComponent().flattenToShortString() : started.getAction() + " " + started.getData()).append('\n');
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            out.append("alarm: every ").append(alarm.getIntervalMs() / 60000).append(" min -> ")
                    .append(shadowOf(alarm.operation).getSavedIntent().getAction()).append('\n');
        }
        return out.toString();
    }

    private void describe(View view, String indent, StringBuilder out) {
        if (view.getId() != View.NO_ID) {
            out.append(indent).append(app.getResources().getResourceEntryName(view.getId())).append(": ").append(value(view)).append('\n');
            indent += "  ";
        } else if (view.getParent() instanceof View && (((View) view.getParent()).getId() == R.id.ll_time_weather || ((View) view.getParent()).getId() == R.id.ll_week_weather)) {
            // One hourly or day row on one line.
            out.append(indent).append("row:");
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append("  ").append(value(((ViewGroup) view).getChildAt(i)));
            }
            out.append('\n');
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent, out);
            }
        }
    }

    private String value(View view) {
        String value = "";
        if (view instanceof TextView) {
            value = ((TextView) view).getText().toString();
        } else if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            int res = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
            value = res > 0 ? app.getResources().getResourceEntryName(res)
                    : drawable instanceof BitmapDrawable ? "picture " + shadowOf(((BitmapDrawable) drawable).getBitmap()).getDescription().replaceFirst("^Bitmap \\(\\d+ x \\d+\\)", "") : "";
        }
        if (view.getVisibility() != View.VISIBLE) {
            value += view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        }
        PendingIntent click = clickOf(view);
        return click == null ? value : value + " -> " + shadowOf(click).getSavedIntent().getAction();
    }
}
