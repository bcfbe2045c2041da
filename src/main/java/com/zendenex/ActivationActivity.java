/*
 * Completes a purchase in two stages: it acknowledges the stored purchase token with the billing
 * service, then registers the purchase with the account gateway API. After that it moves to the
 * main or login screen. Progress is kept in the PREFS SharedPreferences, and pending_token is
 * removed only after the gateway reports success. acknowledge schedules another try when the
 * acknowledgement is refused, and activate does so on a fail result, an unparsable reply or a
 * network error. Each retry runs on a new thread after 5 seconds, with no attempt limit, while the
 * working screen stays up.
 */
package com.zendenex;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationActivity extends Activity {

    /**
     * Opened in onCreate from the application context. It holds the pending purchase and signup
     * values that acknowledge, activate and switchToLogin read.
     */
    private SharedPreferences sharedPref;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving uses the same fade pair as the entry animation in onCreate.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // Locks the screen to portrait except on television-mode devices, where orientation is
        // left to the system.
        if (((UiModeManager)getSystemService(UI_MODE_SERVICE)).getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_activation);
        sharedPref = this.getApplicationContext().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        // Shows the working drawable in the activation_working view while the purchase is
        // processed.
        Glide.with(this).load(R.drawable.working).into((ImageView)findViewById(R.id.activation_working));
        // runOnUiThread only uses the Thread object as a Runnable. No new thread starts, and since
        // onCreate is already on the main thread, run executes immediately there.
        this.runOnUiThread(new Thread() {
            public void run() {
                acknowledge();
            }
        });
    }

    private void acknowledge() {
        // Every call builds and connects a new billing client, so each retry also makes a fresh
        // connection.
        BillingClient.Builder builder = BillingClient.newBuilder(this.getApplicationContext());
        builder.enablePendingPurchases();
        // The purchase-update listener is empty because this screen starts no purchase; it only
        // acknowledges one already recorded.
        final BillingClient billingClient = builder.setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
                }
            }).build();
        billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(final BillingResult billingResult) {
                    // If setup does not return OK, this method takes no further step and schedules
                    // no retry.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(sharedPref.getString("pending_token", ""))
                                .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    // On OK the purchase goes on to the gateway. On any other
                                    // code, acknowledge runs again after 5 s on a new thread, so
                                    // the sleep does not block the billing callback.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        activate();
                                    } else {
                                        Thread waiter = new Thread() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Thread.sleep(5000);
                                                } catch (InterruptedException ex) {}
                                                acknowledge();
                                            }
                                        };
                                        waiter.start();
                                    }
                                }
                            });
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
    }

    private void activate() {
        // Builds the gateway request. srcid is the stored SKU, uniqueid the purchase token and
        // userid the signup id, and recurring is sent as the string "1". Missing preferences are
        // sent as empty strings.
        JSONObject input = new JSONObject();
        try {
            input.put("gateway", "android");
            input.put("srcid",sharedPref.getString("pending_sku",""));
            input.put("userid",sharedPref.getString("signup_userid",""));
            input.put("uniqueid",sharedPref.getString("pending_token",""));
            input.put("recurring","1");
        } catch (JSONException ex) {}
        AndroidNetworking.post("https://api.vpn-provider.example/api/account/gateway")
            .addJSONObjectBody(input)
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A result of fail retries after 5 s, and success clears pending_token
                            // and leaves the screen. Any other result value does nothing further.
                            // A missing result key throws JSONException and lands in the catch
                            // below.
                            if (response.getString("result").equals("fail")) {
                                Thread waiter = new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(5000);
                                        } catch (InterruptedException ex) {}
                                        activate();
                                    }
                                };
                                waiter.start();
                            } else if (response.getString("result").equals("success")) {
                                SharedPreferences.Editor editor = sharedPref.edit();
                                // Only pending_token is removed; pending_sku and the signup values
                                // stay stored, and apply writes them in the background.
                                editor.remove("pending_token");
                                editor.apply();
                                switchToLogin();
                            }
                        }
                        catch ( JSONException ex) {
                            // A reply without a readable result string shows the purchase error
                            // message, then retries like a fail result.
                            Toast.makeText(getApplicationContext(), R.string.purchase_error, Toast.LENGTH_LONG).show();
                            Thread waiter = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(5000);
                                    } catch (InterruptedException ex) {}
                                    activate();
                                }
                            };
                            waiter.start();
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        // Network and HTTP errors retry after 5 s, with no limit on attempts.
                        Thread waiter = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException ex) {}
                                activate();
                            }
                        };
                        waiter.start();
                    }
                });
    }

    private void switchToLogin() {
        // Chooses the next screen in priority order. An account with any api_key other than the
        // __NONE__ default goes to MainActivity. Otherwise, stored auto-signup credentials, and
        // after them the USERNAME and PASSWORD extras of the starting intent, go to LogInActivity
        // as AUTO_USERNAME and AUTO_PASSWORD.
        if (sharedPref.getString("api_key", "__NONE__").equals("__NONE__") == false) {
            Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
            // CLEAR_TOP removes activities above an existing instance of the target, and finish
            // drops this screen from the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (sharedPref.getString("signup_auto_user","").equals("") == false) {
            Intent intent = new Intent(this.getApplicationContext(), LogInActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("AUTO_USERNAME",sharedPref.getString("signup_auto_user",""));
            intent.putExtra("AUTO_PASSWORD",sharedPref.getString("signup_auto_password",""));
            startActivity(intent);
            finish();
        } else if (getIntent().getStringExtra("USERNAME") != null) {
            Intent intent = new Intent(this.getApplicationContext(), LogInActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("AUTO_USERNAME", getIntent().getStringExtra("USERNAME"));
            intent.putExtra("AUTO_PASSWORD", getIntent().getStringExtra("PASSWORD"));
            startActivity(intent);
            finish();
        }
    }
}
