/*
 * Decides where the app goes at launch and holds the user on a progress overlay until that choice
 * is made. On create it records device and install identifiers in the "PREFS" preferences. It then
 * sends television-like devices to login, a pending activation token to activation, and a stored
 * API key to the main screen. Otherwise it tries to log in with the auto-created account saved at
 * signup. A successful login stores the key and opens the main screen, a checkout flag in the
 * error opens purchase, a readable error shows the buttons, and an unreadable one shows the retry
 * overlay.
 */
package com.zendenex;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InitialActivity extends Activity implements PurchasesUpdatedListener {

    /**
     * Assigned in setDeviceUID and again in onCreate; checkTempAccount and the callbacks read it,
     * so setDeviceUID must run before any of them.
     */
    private SharedPreferences sharedPref;


    /**
     * Uses the system ANDROID_ID when it is non-null and non-empty. Otherwise it reuses the stored
     * "uid", or makes a random UUID on first run. The chosen value is written back to "uid" on
     * every call, so a generated UUID stays the same across launches.
     */
    private String setDeviceUID() {
        sharedPref = getSharedPreferences("PREFS", 0);

        String deviceUniqueIdentifier = null;

        if (Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID) != null &&
                !Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID).equals("")) {
            deviceUniqueIdentifier = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {

            // Example: no ANDROID_ID and no "uid" yet gives a new UUID, which the write below
            // saves, so the next launch returns that same UUID.
            deviceUniqueIdentifier = sharedPref.getString("uid",
                    java.util.UUID.randomUUID().toString());
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("uid", deviceUniqueIdentifier);
        editor.apply();

        return deviceUniqueIdentifier;

    }

    /**
     * Returns early when nothing has focus, since there is then no window token to hide the
     * keyboard from.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) return;
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Undoes the waiting state set in onCreate so the user can pick signup or login.
     */
    public void hideOverlay() {
        this.findViewById(R.id.btnNew).setEnabled(true);
        this.findViewById(R.id.btnLogin).setEnabled(true);
        findViewById(R.id.progressOverlay).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Stored on a static so other screens can read it, for example ListItem, which skips the
        // favourite click listener on TV.
        ZendeNex.IS_ON_TV = runningOnAndroidTV() || runningOnAmazonDevice();

        // Must run before the next check because it is what assigns sharedPref.
        setDeviceUID();

        // Runs only while "install_uid" is absent, so the install id and install time (seconds
        // since the epoch) are kept from the first launch.
        if (sharedPref.getString("install_uid", "__NONE__").equals("__NONE__")) {
            String deviceUniqueIdentifier = java.util.UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("install_uid", deviceUniqueIdentifier);
            editor.putLong("install_time", System.currentTimeMillis() / 1000);
            editor.apply();
        }

        super.onCreate(savedInstanceState);

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Only television UI mode escapes the portrait lock; the manufacturer check plays no part
        // here.
        if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        hideSoftKeyboard(this);

        setContentView(R.layout.activity_initial);

        // Both buttons stay disabled under the overlay until a routing path ends; hideOverlay
        // re-enables them.
        findViewById(R.id.btnNew).setEnabled(false);
        this.findViewById(R.id.btnLogin).setEnabled(false);

        findViewById(R.id.progressOverlay).setVisibility(View.VISIBLE);

        ProgressBar pg = (ProgressBar) findViewById(R.id.progress);

        int progressColor = Color.rgb(51, 203, 253);
        // SRC_IN keeps the spinner's shape and replaces only its color.
        pg.getIndeterminateDrawable().setColorFilter(
                progressColor,
                PorterDuff.Mode.SRC_IN);

        // Television-like devices go to login before any token or API key check, even if a key is
        // stored.
        if (runningOnAndroidTV() || runningOnAmazonDevice()) {
            switchToLogin();
            return;
        }

        sharedPref = getSharedPreferences("PREFS", 0);
        // The pending activation token is checked before the API key, so activation wins when both
        // are set.
        if (!sharedPref.getString("pending_token", "").equals("")) {
            Intent i = new Intent(getApplicationContext(), ActivationActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            this.finish();
            return;
        }

        // The "__NONE__" default tells an absent key apart from any stored value.
        if (!sharedPref.getString("api_key", "__NONE__").equals("__NONE__")) {
            switchToMain();
            return;
        }


        // A caller can pass NOCHECK as true to show the buttons without the network login attempt.
        if (!getIntent().getBooleanExtra("NOCHECK", false)) {
            this.checkTempAccount();
        } else {
            this.hideOverlay();
        }

    }

    /**
     * With no saved auto-signup username it only shows the buttons. Otherwise it posts the saved
     * username and password asynchronously, and the listener callbacks decide the next screen
     * later. It is also called again from retryClicked.
     */
    public void checkTempAccount() {

        final String tmpUser = sharedPref.getString("signup_auto_user", "");
        final String tmpPass = sharedPref.getString("signup_auto_password", "");

        if (tmpUser.equals("")) {
            this.hideOverlay();
            return;
        }

        JSONObject jsb = new JSONObject();
        // A JSONException is ignored, so the request is still sent with whatever fields were
        // added.
        try {
            jsb.put("username", tmpUser);
            jsb.put("token", tmpPass);
            // Sent as "__NONE__" when no "uuid" preference exists.
            jsb.put("devicename", sharedPref.getString("uuid", "__NONE__"));
            jsb.put("friendlyname", "Android " + android.os.Build.MODEL);
        } catch (JSONException e) {

        }

        String url = "https://api.service.example/api/session/login";

        AndroidNetworking.post(url)
                .addJSONObjectBody(jsb)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Any result other than "success", or a missing field, falls through
                            // to hideOverlay below.
                            if (response.getString("result").equals("success")) {
                                String apiKey = response.getJSONObject("data").getString("userApiKey");
                                // bestCity arrives as a string and is stored as an int, for
                                // example "12" becomes 12.
                                int bestCity = Integer.parseInt(response.getJSONObject("data").getString("bestCity"));
                                String userId = response.getJSONObject("data").getString("userid");
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("api_key", apiKey);
                                editor.putInt("best_city", bestCity);
                                editor.putString("signup_userid", userId);
                                editor.apply();
                                switchToMain();
                                return;
                            }
                        } catch (JSONException e) {
                        }
                        hideOverlay();
                    }

                    @Override
                    public void onError(ANError error) {

                        // Stays null when there is no body or the body is not JSON, which picks
                        // the retry overlay at the end.
                        JSONObject errorObject = null;

                        if (error.getErrorBody() != null) {
                            try {
                                errorObject = new JSONObject(error.getErrorBody());
                            } catch (JSONException e) {
                                errorObject = null;
                            }
                        }

                        if (errorObject != null) {
                            try {
                                // A missing "data" object throws and is caught below; errorObject
                                // is still non-null, so the buttons are shown.
                                JSONObject OJ = errorObject.getJSONObject("data");
                                if (OJ != null) {

                                    if (OJ.getString("showCheckout").equals("1")) {


                                        // On devices that fail the manufacturer check this branch
                                        // is skipped and the flow falls through to hideOverlay.
                                        if (!runningOnAmazonDevice()) {
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            editor.putString("signup_userid", OJ.getString("userid"));
                                            editor.apply();

                                            Intent i = new Intent(getApplicationContext(), PurchaseActivity.class);
                                            // The credentials go along so the purchase screen can
                                            // finish the account without asking again.
                                            i.putExtra("NOPRODUCT", 1);
                                            i.putExtra("USERNAME", tmpUser);
                                            i.putExtra("PASSWORD", tmpPass);
                                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                            InitialActivity.this.finish();
                                            return;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }

                        // A missing or unreadable error body, such as after a connection failure or
                        // from a gateway, gets the retry overlay instead of the buttons.
                        if (errorObject == null) {
                            findViewById(R.id.retryOverlay).setVisibility(View.VISIBLE);
                            findViewById(R.id.progressOverlay).setVisibility(View.INVISIBLE);
                        } else {
                            hideOverlay();
                        }

                    }
                });
    }

    /**
     * Swaps the retry overlay back to the progress overlay before retrying; the buttons stay
     * disabled from onCreate.
     */
    public void retryClicked(View v) {
        findViewById(R.id.progressOverlay).setVisibility(View.VISIBLE);
        findViewById(R.id.retryOverlay).setVisibility(View.INVISIBLE);
        checkTempAccount();
    }


  
    private boolean runningOnAndroidTV() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // True only in television UI mode.
        return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    private boolean runningOnAmazonDevice() {
        // Exact, case-sensitive match on the manufacturer string.
        return android.os.Build.MANUFACTURER.equals("Amazon");
    }

    /**
     * Billing updates are not acted on in this activity.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }


    public void getStartedClicked(View v) {
        switchToSignup();
    }


    public void logInClicked(View v) {
        switchToLogin();
    }

    /**
     * Each switch method clears activities above the target and finishes this one, so going back
     * does not return to this screen.
     */
    private void switchToMain() {
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        this.finish();
    }

    private void switchToLogin() {
        Intent i = new Intent(getApplicationContext(), LogInActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        this.finish();
    }

    private void switchToSignup() {
        Intent i = new Intent(getApplicationContext(), SignupActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        this.finish();
    }

}
