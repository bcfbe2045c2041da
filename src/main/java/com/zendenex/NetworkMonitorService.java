/*
 * Foreground service that shows an ongoing "VPN is not connected" notification; tapping it opens
 * InitialActivity. Every start command creates the channel and calls startForeground, and
 * START_STICKY asks the system to recreate the service if it is killed. Binding is not offered,
 * since onBind returns null.
 */
package com.zendenex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class NetworkMonitorService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Create the required notification channel
        createNotificationChannel();

        Intent mainIntent = new Intent(getBaseContext(), InitialActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Android 12 and later require a mutability flag on a PendingIntent, and this one is
        // marked immutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, "main_channel")
                .setContentTitle("VPN is not connected.")
                .setContentText("Your network data may not be secure.")
                .setTicker("VPN is not connected.  Your network data may not be secure.")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_stat_vpn)
                .setShowWhen(false)
                .setOngoing(true)
                .build();

        // 1001 is the notification id; later calls with the same id replace that one notification
        // instead of adding more.
        startForeground(1001, notification);
        return START_STICKY;
    }

    private void createNotificationChannel() {
        // Channels exist only from Android 8 (API 26); creating one again with the same id makes
        // no duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("main_channel", "main", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("main");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
