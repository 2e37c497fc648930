/*
 * A helper service that is started, runs one onStartCommand and then stops itself.
 */
package com.brinedor.weather.widget.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps a service in the foreground without a lasting notification: attach() puts the service in
 * the foreground under this helper's id; started right after, the helper takes the same id into
 * the foreground itself and stops, taking the notification with it.
 */
public class ForegroundService extends Service {

    private static final int NOTIFICATION_ID = 1;

    public static void attach(Service service) {
        service.startForeground(NOTIFICATION_ID, new Notification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        attach(this);
        stopForeground(true);
        stopSelf();
        // Not restarted after being killed, since all of its work happens in this one call.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so clients can only start it.
        return null;
    }
}
