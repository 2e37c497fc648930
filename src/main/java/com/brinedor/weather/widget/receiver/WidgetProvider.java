/*
 * Draws and updates the home-screen weather widget. super.onReceive first dispatches the standard
 * widget callbacks, then onReceive handles the app's own broadcasts: new weather data, refresh
 * click, skin change, and main app installed or removed. onEnabled, onUpdate and onDisabled start
 * or stop the periodic refresh and the service. updateWidget builds one RemoteViews from a
 * WeatherSetModel and pushes it as a full update to every instance, while the smaller helpers push
 * partial updates that change only the views they touch. Each click PendingIntent goes to
 * WeatherClientService, with its action naming what was clicked.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataLoader;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.EventTracker;
import com.brinedor.weather.widget.util.ImageUtils;
import com.brinedor.weather.widget.util.PackageUtils;
import com.brinedor.weather.widget.util.FontUtils;
import com.brinedor.weather.widget.util.Prefs;
import com.brinedor.weather.widget.util.TimeFormatUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each update here targets all instances through ComponentName(context, WidgetProvider.class), so
 * no method updates a single widget id.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Set once updateWidget renders a model; onUpdate falls back to cached weather only while it
     * is false. Static, since Android makes a new receiver for each broadcast.
     */
    private static boolean weatherShown = false;

    /**
     * Sends a broadcast with only the action set. InstallationReceiver and ScreenListenerReceiver
     * use it to reach this provider's onReceive, and any exception is printed rather than thrown.
     */
    public static void sendBroadcastAction(Context context, String action) {
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Path read by applySkin; it is reloaded on every call, so it never carries a value from one
     * call to the next.
     */
    private String lastWidgetBackground;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class routes the standard widget broadcasts to onUpdate, onEnabled, onDeleted
        // and onDisabled, which then fall to the default case of the switch below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        switch (action) {
            case "com.weather.widget.liveweatherreportwidgetapp.ACTION_UPDATE_WEATHER":
                WeatherSetModel weatherSetModel = intent.getParcelableExtra("INTENT_KEY_DATA");
                // updateWidget does not read the id and updates all instances. A missing extra
                // gives null, and updateWidget then returns at once.
                updateWidget(context, -1, weatherSetModel);
                break;

            case "com.weather.widget.liveweatherreportwidgetapp.CLICK_REFRESH":
                EventTracker.logEvent("点击刷新按钮");
                // Shows the spinner and schedules the refresh, which also requests data at once;
                // see startRefreshAnimation.
                startRefreshAnimation(context);
                break;

            case "com.weather.widget.liveweatherreportwidgetapp.CLICK_SKIN":
                // A fresh RemoteViews carries only the background, so this partial update leaves
                // the rest of the widget as it is.
                applySkin(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
                break;

            case "com.weather.widget.liveweatherreportwidgetapp.INSTALLED_MAINAPP":      //安装MainApp
                // Each helper applies its own partial update, so the settings icon and the
                // main-app click are merged into the current widget rather than replacing it.
                showSettingsIcon(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
                bindWidgetClick(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
                break;

            case "com.weather.widget.liveweatherreportwidgetapp.REMOVE_MAINAPP":      //移除MainApp
                EventTracker.logEvent("移除主天气app");
                // Switches back to the logo and the click that the widget uses without the main
                // app, each merged by its own partial update.
                showLogoWidget(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
                bindWidgetClickFallback(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
                break;

            default:
                break;
        }
    }

    /**
     * Draws the background into remoteViews and merges them into what every instance shows. It
     * does nothing when no background path is stored or the path is empty.
     */
    private void applySkin(Context context, RemoteViews remoteViews) {
        lastWidgetBackground = Prefs.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);

        // With no usable path, the caller's remoteViews also gets no bitmap, so a full update from
        // updateWidget shows the layout's default background.
        if (lastWidgetBackground != null && !lastWidgetBackground.equals("")) {
            Bitmap bitmap = ImageUtils.loadBitmap(lastWidgetBackground);
            // The blur runs, with the argument 2, on every skin change and on every full update.
            bitmap = ImageUtils.blur(bitmap, 2);
            remoteViews.setImageViewBitmap(R.id.widget_background, bitmap);
            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Partial update on all instances. When called from updateWidget this pushes the
            // half-built remoteViews early, and the later full update sends them again, complete.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
        }
    }

    //当小部件被添加或者每次小部件更新的时候，该方法被调用。实现这个方法，一般用于更新widget
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // After the base call, scheduling also requests data at once, so every onUpdate triggers a
        // fetch besides resetting the alarm.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        //定时服务
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        // weatherShown is static and starts false in each new process, so the first onUpdate after
        // a restart paints the cached weather; later ones rely on fetched data.
        if (!weatherShown) {
            //强制刷新一次
            WeatherSetModel cacheWeatherSetModel = WeatherDataLoader.getInstance(context).loadCachedWeather();
            if (cacheWeatherSetModel != null) {
                // A null cache leaves the widget in its layout's initial state until data arrives.
                updateWidget(context, 0, cacheWeatherSetModel);
            }
        }
    }

    //当widget第一次被创建
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventTracker.logEvent("添加桌面小部件");
        // Adding the first instance starts the alarm and an immediate data request.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }


    //当该widget的实例在宿主中被移除，广播接收者将接收到该方法的回调
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        //每删除一个widget就会调用一次
        super.onDeleted(context, appWidgetIds);

    }

    //当widget最后一个实例被移除时，回调该方法
    @Override
    public void onDisabled(Context context) {
        EventTracker.logEvent("移除桌面小部件");

        // 禁用后就关闭相关服务
        WeatherClientService.stop(context);
        // Cancelling the alarm here keeps the repeating request from firing after the last widget
        // is gone.
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    /**
     * Shows a progress spinner in place of the refresh icon for a fixed 5 seconds, not tied to
     * when data arrives, and schedules a refresh. The TimerTask restores the icon on the Timer's
     * own thread.
     */
    private void startRefreshAnimation(final Context context) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        final ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);
        // 启动定时刷新
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        //5秒后，停止刷新
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress, View.GONE);

                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
                // A new Timer is made on every click, so cancelling it after its one run ends that
                // Timer's background thread.
                timer.cancel();
            }
        };

        //延迟5秒执行

        timer.schedule(timerTask, 5000L);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // This first partial update shows the spinner; the timer task's later one hides it again,
        // touching only those two views.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
    }


    /**
     * Returns without changes for a null set or a null current model, and also when App has no
     * WeatherConfig. The appWidgetId argument is not read.
     */
    public void updateWidget(Context context, int appWidgetId, WeatherSetModel weatherSetModel) {
        if (weatherSetModel == null) {
            return;
        }
        WeatherModel weatherModel = weatherSetModel.getWeatherModel();

        if (weatherModel == null) {
            return;
        }
        //标记已显示天气
        weatherShown = true;
        // weatherShown has already been set above, so it stays true even when this returns without
        // drawing.
        WeatherConfig weatherConfig = App.getInstance().getWeatherConfig();
        if (weatherConfig == null) return;
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE);
        //city显示,注意Widget显示问题
        remoteViews.setTextViewText(R.id.city, weatherModel.getCity());
        //背景皮肤显示
        applySkin(context, remoteViews);
        //温度图片显示
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        //天气icon显示

        remoteViews.setImageViewResource(R.id.icon_weather, getWeatherIconRes(weatherModel.getWeatherIconID()));
        //拼接显示湿度
        remoteViews.setTextViewText(R.id.tv_dumidity, String.valueOf(weatherModel.getHumidity()));
        //拼接显示紫外线指数
        remoteViews.setTextViewText(R.id.tv_uv, String.valueOf(weatherModel.getUvIndexValue()));
        //实感温度
        if (weatherConfig.getTemperatureUnit() == 0) {
            // A temperature unit of 0 picks the plain getters, and any other value picks the Fah
            // ones, here and in each block below.
            remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(weatherModel.getRealFeelTemp()));
        } else {
            remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(weatherModel.getRealFeelTempFah()));
        }
        //温度文字绘制成图片显示
        if (weatherConfig.getTemperatureUnit() == 0) {
            // The current temperature is drawn into a bitmap at the widget_sp size with FontUtils'
            // typeface rather than set as text. The int cast truncates, so 23.7 shows as 23° and
            // -0.5 as 0°.
            remoteViews.setImageViewBitmap(R.id.temp, ImageUtils.drawText(context, String.format(Locale.ENGLISH, "%d°", ((int) weatherModel.getCurrentTemp())), FontUtils.getTypeface(), textSize, Color.WHITE));
        } else {
            remoteViews.setImageViewBitmap(R.id.temp, ImageUtils.drawText(context, String.format(Locale.ENGLISH, "%d°", ((int) weatherModel.getCurrentTempFah())), FontUtils.getTypeface(), textSize, Color.WHITE));
        }

        //按钮的点击响应
        bindButtonClicks(context, remoteViews);
        //小时天气显示
        WeatherHoursModel hourly = weatherSetModel.getHoursModel();
        if (hourly != null && hourly.getHourWeatherList() != null) {
            //3个小时
            remoteViews.removeAllViews(R.id.ll_time_weather);
            List<WeatherModel> list = null;
            // At most three hours are shown: a list of 5 gives indices 0–2, and a list of 2 shows
            // both.
            if (hourly.getHourWeatherList().size() > 3) {
                list = hourly.getHourWeatherList().subList(0, 3);
            } else {
                list = hourly.getHourWeatherList();
            }
            for (int i = 0; i < list.size(); i++) {
                WeatherModel model = list.get(i);
                RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.hourly_item);
                //设置显示温度
                if (weatherConfig.getTemperatureUnit() == 0) {
                    itemView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°", ((int) model.getCurrentTemp())));
                } else {
                    itemView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°", ((int) model.getCurrentTempFah())));
                }
                //显示时间
                String pattern = TimeFormatUtils.is24HourFormat() ? "HH:mm" : "h:mm";
                // The pattern follows the 24-hour setting, so 14:30 shows as "14:30" or "2:30",
                // and each entry is formatted in its own model's time zone.
                String time = TimeFormatUtils.formatTime(model.getDt(), pattern, model.getTimeZoneModel());
                itemView.setTextViewText(R.id.item_week, time);
                //天气图标
                itemView.setImageViewResource(R.id.item_weather, getWeatherIconRes(model.getWeatherIconID()));
                remoteViews.addView(R.id.ll_time_weather, itemView);
            }
        }
        //每日天气显示
        WeatherDailyModel weatherDailyModel = weatherSetModel.getDailyModel();
        if (weatherDailyModel != null && weatherDailyModel.getWeathers() != null) {
            remoteViews.removeAllViews(R.id.ll_week_weather);
            List<WeatherDailyModel.WeatherDailyInfo> daily = null;
            // At most four days are read: a list of 7 gives indices 0–3.
            if (weatherDailyModel.getWeathers().size() > 4) {
                daily = weatherDailyModel.getWeathers().subList(0, 4);
            } else {
                daily = weatherDailyModel.getWeathers();
            }
            for (int i = 0; i < daily.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo entity = daily.get(i);
                // Day 0 is not added as an item. Its high and low fill tv_max and tv_min, so four
                // days give today's range plus three list items.
                if (i == 0) {
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        remoteViews.setTextViewText(R.id.tv_max, String.format(Locale.ENGLISH, "%d°", ((int) entity.getTempMax())));
                        remoteViews.setTextViewText(R.id.tv_min, String.format(Locale.ENGLISH, "%d°", ((int) entity.getTempMin())));
                    } else {
                        remoteViews.setTextViewText(R.id.tv_max, String.format(Locale.ENGLISH, "%d°", ((int) entity.getTempMaxFah())));
                        remoteViews.setTextViewText(R.id.tv_min, String.format(Locale.ENGLISH, "%d°", ((int) entity.getTempMinFah())));
                    }
                    continue;
                }
                RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.item);
                //设置显示温度
                if (weatherConfig.getTemperatureUnit() == 0) {
                    // Each later day shows high/low, such as "25°/17°".
                    itemView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", ((int) entity.getTempMax()), ((int) entity.getTempMin())));
                } else {
                    itemView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", ((int) entity.getTempMaxFah()), ((int) entity.getTempMinFah())));
                }
                //显示时间
                String time = TimeFormatUtils.formatDayName(entity.getDt());
                itemView.setTextViewText(R.id.item_week, time);
                //天气图标
                itemView.setImageViewResource(R.id.item_weather, getWeatherIconRes(entity.getWeatherIconID()));
                remoteViews.addView(R.id.ll_week_weather, itemView);
            }
        }
        // The one full update: it replaces what every instance shows, so it holds the skin, icon and
        // clicks too.
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);
    }


    /**
     * 获取天气图标资源
     *
     * @param iconid
     */
    public int getWeatherIconRes(int iconid) {
        //天气图标的显示
        int iconRes = R.mipmap.clear;
        // Ids 1 to 19 map to the listed drawables, several of them sharing one. Any other id,
        // including 0, keeps R.mipmap.clear.
        switch (iconid) {
            case 1:
                iconRes = R.mipmap.nt_clear;
                break;
            case 2:
                iconRes = R.mipmap.fewclouds;
                break;
            case 3:
                iconRes = R.mipmap.nt_fewclouds;
                break;
            case 4:
                iconRes = R.mipmap.scatteredclouds;
                break;
            case 5:
                iconRes = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                iconRes = R.mipmap.brokenclouds;
                break;
            case 7:
                iconRes = R.mipmap.brokenclouds;
                break;
            case 8:
                iconRes = R.mipmap.fog;
                break;
            case 9:
                iconRes = R.mipmap.fog;
                break;
            case 10:
                iconRes = R.mipmap.hazy;
                break;
            case 11:
                iconRes = R.mipmap.rain;
                break;
            case 12:
                iconRes = R.mipmap.rain;
                break;
            case 13:
                iconRes = R.mipmap.rain;
                break;
            case 14:
                iconRes = R.mipmap.rain;
                break;
            case 15:
                iconRes = R.mipmap.snow;
                break;
            case 16:
                iconRes = R.mipmap.tstorms;
                break;
            case 17:
                iconRes = R.mipmap.snow;
                break;
            case 18:
                iconRes = R.mipmap.snow;
                break;
            case 19:
                iconRes = R.mipmap.rain;
                break;

            default:
                break;
        }
        return iconRes;
    }

    /**
     * launch main app
     */
    public void launchMainApp(Context context) {
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP with
        // SINGLE_TOP brings a running launch activity forward instead of stacking a new one. Any
        // failure, including a null launch intent, is printed and ignored.
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(launchIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 不展示setting 显示默认的logo
     *
     * @param context
     */
    public void showLogoWidget(Context context, RemoteViews remoteViews) {
        // Puts the logo in the settings slot. Its click sends CLICK_WIDGET to the service, the
        // same action the body click uses.
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);

        try {
            remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.liveweatherreportwidgetapp.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
    }

    /**
     * 展示Settingview
     *
     * @param context
     */
    public void showSettingsIcon(Context context, RemoteViews remoteViews) {
        // Shows the settings icon with a CLICK_SETTING click. These PendingIntents all share
        // request code 0 and differ only in action, which is enough to keep them apart.
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.liveweatherreportwidgetapp.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
    }

    /**
     * 主app未安装时的小部件点击响应
     *
     * @param context
     */
    public void bindWidgetClickFallback(Context context, RemoteViews remoteViews) {
        try {
            // Body click sending CLICK_WIDGET to the service. If building the PendingIntent fails,
            // the failure is printed and the partial update below still runs.
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(
                    context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.liveweatherreportwidgetapp.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
    }

    public void bindWidgetClick(Context context, RemoteViews remoteViews) {
        // Body click used when the main app is installed: it sends CLICK_WIDGET to the service,
        // then partially updates all instances.
        remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.liveweatherreportwidgetapp.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
    }

    /**
     * 按钮的点击响应
     *
     * @param context
     * @param remoteViews
     */
    private void bindButtonClicks(Context context, RemoteViews remoteViews) {

        // 根据主app是否安装切换设置图标和点击响应
        if (!PackageUtils.isMainAppInstalled(context)) {
            // These helpers draw into the caller's remoteViews and merge them at once, so the
            // caller's full update also keeps what they set.
            showLogoWidget(context, remoteViews);
        } else {
            showSettingsIcon(context, remoteViews);
        }

        if (!PackageUtils.isMainAppInstalled(context)) {
            bindWidgetClickFallback(context, remoteViews);
        } else {
            bindWidgetClick(context, remoteViews);
        }

        final Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.weather.widget.liveweatherreportwidgetapp.CLICK_REFRESH");
        // The refresh icon sends CLICK_REFRESH to the service. No partial update follows here, so
        // only the full update in updateWidget delivers this click.
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh, PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
