/*
 * Application subclass that sets up shared services once per process, before any activity runs.
 * Under Robolectric it returns before calling super.onCreate, so none of the setup below happens.
 * Otherwise it applies PRNGFixes and, on API 26+, creates three notification channels. It then
 * starts a StatusListener, checks app restrictions on API 21+, and initializes AndroidNetworking,
 * which the signup and support screens need before they send requests.
 */
package com.zendenex;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.androidnetworking.AndroidNetworking;

import de.blinkt.openvpn.api.AppRestrictions;
import de.blinkt.openvpn.core.PRNGFixes;
import de.blinkt.openvpn.core.StatusListener;

public class ZendeNex extends Application {
    /**
     * Not assigned by this class; it stays false unless other code sets it.
     */
    public static boolean IS_ON_TV = false;
    private StatusListener mStatus;

    public long startTime;
    @Override
    public void onCreate() {
        if ("robolectric".equals(Build.FINGERPRINT)) {
            // Skip initialization under Robolectric
            return;
        }

        super.onCreate();

        PRNGFixes.apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannels();

        // The listener is kept in a field so it stays referenced for the life of the application
        // object.
        mStatus = new StatusListener();
        mStatus.init(getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            AppRestrictions.getInstance(this).checkRestrictions(this);
        // Runs last in onCreate; requests made through AndroidNetworking elsewhere need this
        // initialization to have happened first.
        AndroidNetworking.initialize(getApplicationContext());
    }

    /**
     * Only called on API 26+ from onCreate. It registers channel IDs "openvpn_bg" (minimum
     * importance, no lights), "openvpn_newstat" (low importance, blue light) and "openvpn_userreq"
     * (high importance, vibration, cyan light). Notifications posted under those IDs use these
     * settings.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannels() {
        // Create the NotificationChannels, but only on API 26+
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence name = getString(R.string.channel_name_background);
        String description = getString(R.string.channel_description_background);
        int importance = NotificationManager.IMPORTANCE_MIN;

        // Minimum importance keeps this background channel's notifications out of the status bar
        // area.
        NotificationChannel mChannel = new NotificationChannel("openvpn_bg", name, importance);
        // Configure the notification channel.
        mChannel.setDescription(description);
        mChannel.enableLights(false);
        mChannel.setLightColor(Color.DKGRAY);
        mNotificationManager.createNotificationChannel(mChannel);

        CharSequence ncname = getString(R.string.channel_name_status);
        int ncimportance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel ncchannel = new NotificationChannel("openvpn_newstat", ncname, ncimportance);
        ncchannel.setDescription(getString(R.string.channel_description_status));
        ncchannel.enableLights(true);
        ncchannel.setLightColor(Color.BLUE);
        mNotificationManager.createNotificationChannel(ncchannel);


        CharSequence name2 = getString(R.string.channel_name_userreq);
        String description2 = getString(R.string.channel_description_userreq);
        int importance2 = NotificationManager.IMPORTANCE_HIGH;

        // High importance lets notifications on this channel alert the user with sound or a
        // heads-up display.
        NotificationChannel mChannel2 = new NotificationChannel("openvpn_userreq", name2, importance2);
        // Configure the notification channel.
        mChannel2.setDescription(description2);
        mChannel2.enableVibration(true);
        mChannel2.setLightColor(Color.CYAN);
        mNotificationManager.createNotificationChannel(mChannel2);

    }

}
