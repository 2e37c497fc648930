/*
 * Stand-in for the launcher's part of AppWidgetManager: Robolectric's shadow ignores
 * updateAppWidget(ComponentName, RemoteViews) and partiallyUpdateAppWidget; this one hands the
 * views to every widget of that provider. Like Android's widget service it keeps the views of
 * the last full update, with the partial updates since merged in, and rebuild shows just those,
 * as a launcher does when it builds the widget anew.
 */
package com.brinedor.weather.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;
import java.util.Map;

@Implements(AppWidgetManager.class)
public class WidgetManagerShadow extends ShadowAppWidgetManager {

    private final Map<Integer, RemoteViews> kept = new HashMap<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        kept.put(appWidgetId, new RemoteViews(views));
        super.updateAppWidget(appWidgetId, views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int appWidgetId : appWidgetIds) {
            if (kept.containsKey(appWidgetId)) {
                kept.get(appWidgetId).mergeRemoteViews(views);
            } else {
                kept.put(appWidgetId, new RemoteViews(views));
            }
            super.updateAppWidget(appWidgetId, views);
        }
    }

    public void rebuild(int appWidgetId) {
        setAlwaysRecreateViewsDuringUpdate(true);
        super.updateAppWidget(appWidgetId, kept.get(appWidgetId));
        setAlwaysRecreateViewsDuringUpdate(false);
    }
}
