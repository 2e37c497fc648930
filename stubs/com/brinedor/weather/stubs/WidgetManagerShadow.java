/*
 * Stand-in for the launcher's part of AppWidgetManager: Robolectric's shadow ignores
 * updateAppWidget(ComponentName, RemoteViews), the only form the widget uses; this one hands the
 * views to every widget of that provider.
 */
package com.brinedor.weather.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class WidgetManagerShadow extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
