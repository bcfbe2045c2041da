/*
 * Shows the two subscription offers with store prices and starts a purchase when one is picked.
 * onCreate picks a description text from the launch extras and the stored api key, then connects
 * the Play billing client. Once connected, it queries both subscription SKUs, and the reply fills
 * skuDetails and the two price fields, which are then written to the views. The buy handlers look
 * up the chosen SKU in skuDetails, so that reply must have arrived first. The store's result comes
 * to onPurchasesUpdated, which saves the purchase token and SKU to preferences and moves to
 * activation, or re-enables the buttons if the user cancelled.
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
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class PurchaseActivity extends Activity implements PurchasesUpdatedListener {

    /**
     * Currency code of the last SKU in the query reply; it is set only when the reply succeeds.
     */
    private String currency;
    /**
     * Null until the SKU query replies; it is assigned from the reply even when that reply failed.
     */
    private List<SkuDetails> skuDetails;
    private FirebaseAnalytics mFirebaseAnalytics;
    private SharedPreferences sharedPref;
    private BillingClient billingClient;
    /**
     * Prices from the store in micro-units, 1,000,000 per currency unit; each stays 0 until the
     * query reports its SKU.
     */
    long yearly_micros = 0;
    long monthly_micros = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is forced everywhere except on a television, where the default orientation is
        // kept.
        if (((UiModeManager)getSystemService(UI_MODE_SERVICE)).getCurrentModeType()!=Configuration.UI_MODE_TYPE_TELEVISION) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_purchase);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        sharedPref = getSharedPreferences("PREFS",Context.MODE_PRIVATE);
        String apiKey = sharedPref.getString("api_key","__NONE__");

        // Both extras are read as 0/1 flags and default to 0 when absent.
        int noProduct = getIntent().getIntExtra("NOPRODUCT",0);
        int expired = getIntent().getIntExtra("EXPIRED",0);
        // The expired notice takes priority. Otherwise a stored api key or the NOPRODUCT flag
        // shows the no-product text, and a user with neither gets an empty description.
        if (expired==1) {
            ((TextView)findViewById(R.id.description)).setText(R.string.expired);
        }
        else if (!apiKey.equals("__NONE__") || noProduct==1){
            ((TextView)findViewById(R.id.description)).setText(R.string.no_product);
        }
        else {
            ((TextView)findViewById(R.id.description)).setText("");
        }

        BillingClient.Builder billingBuilder = BillingClient.newBuilder(getApplicationContext());
        // The billing library requires this call before build.
        billingBuilder.enablePendingPurchases();
        // Registering the activity as PurchasesUpdatedListener is what routes purchase results to
        // onPurchasesUpdated.
        BillingClient billingClient = billingBuilder.setListener(PurchaseActivity.this).build();

        this.billingClient = billingClient;

        // The connection is set up asynchronously, so the SKU query is nested in the callback and
        // runs only after setup reports OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    List<String> skuList = new ArrayList<> ();
                    skuList.add("zendenex_yearly");
                    skuList.add("zendenex_monthly");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // Both ids are queried as subscriptions in one request.
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

                    billingClient.querySkuDetailsAsync(params.build(),new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            PurchaseActivity.this.skuDetails = skuDetailsList;
                            if (billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                currency = "";
                                for (SkuDetails skuDetails:skuDetailsList) {
                                    currency = skuDetails.getPriceCurrencyCode(); // This is clumsy, but works since all items are in the same currency.
                                    String sku = skuDetails.getSku();
                                    if (sku.equals("zendenex_yearly")) {
                                        yearly_micros = skuDetails.getPriceAmountMicros();
                                    }
                                    if (sku.equals("zendenex_monthly")) {
                                        monthly_micros = skuDetails.getPriceAmountMicros();
                                    }
                                }
                                // A currency that no locale uses is shown in the default
                                // locale's format.
                                Locale currency_locale = Utils.localeFromCurrencyCode(currency);
                                NumberFormat currency_formatter = NumberFormat.getCurrencyInstance(currency_locale != null ? currency_locale : Locale.getDefault());
                                currency_formatter.setCurrency(Currency.getInstance(currency));
                                // Percentage saved by the yearly plan against twelve monthly
                                // payments, truncated by the int cast. For example, yearly
                                // 60,000,000 and monthly 10,000,000 micros give 5.00 per month
                                // against 10.00, a ratio of 50, so saving is 50. Yearly 50.00
                                // against monthly 5.00 gives 4.1667 per month and a ratio of
                                // 83.33, which is cut to 83, so saving is 17.
                                int saving = 100 - (int)(((float)yearly_micros/1000000.0/12.0)/((float)monthly_micros/1000000.0)*100.0);
                                // The views are changed through runOnUiThread, so the update
                                // happens on the UI thread whatever thread delivered the reply.
                                runOnUiThread(() -> {
                                    ((TextView)findViewById(R.id.txtPriceYearly)).setText(getResources().getString(R.string.per_month,currency_formatter.format((float)yearly_micros/1000000.0/12.0)));
                                    ((TextView)findViewById(R.id.txtPriceYearlyDetail)).setText(getResources().getString(R.string.yearly_detail,currency_formatter.format((float)yearly_micros/1000000.0)));
                                    ((TextView)findViewById(R.id.txtPriceYearlySave)).setText(String.format("%s%%",getResources().getString(R.string.save,Integer.toString(saving))));
                                    ((TextView)findViewById(R.id.txtPriceMonthly)).setText(getResources().getString(R.string.per_month,currency_formatter.format((float)monthly_micros/1000000.0)));
                                    ((TextView)findViewById(R.id.txtPriceMonthlyDetail)).setText(getResources().getString(R.string.monthly_detail,currency_formatter.format((float)monthly_micros/1000000.0)));
                                });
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

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity, and backToLoginClicked then starts the
        // matching earlier screen.
        super.onBackPressed();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        backToLoginClicked(null);
    }

    /**
     * Takes a View only so it can serve as a layout click handler; the view is never read, which
     * is why onBackPressed can pass null.
     */
    public void backToLoginClicked(View view) {
        // Back to the server selector, login or initial screen, depending
        // on whether the user has an api key or a previous purchase
        Intent i;
        if (!sharedPref.getString("api_key","__NONE__").equals("__NONE__")) {
            // User logged in
            i = new Intent(getApplicationContext(), MainActivity.class);
        }
        else if (sharedPref.getBoolean("has_purchase",false)) {
            i = new Intent(getApplicationContext(), LogInActivity.class);
        }
        else {
            i = new Intent(getApplicationContext(), InitialActivity.class);
            i.putExtra("NOCHECK",true);
        }
        // With CLEAR_TOP, if the target is already in the task, the activities above it are
        // removed instead of stacking a new copy on top.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    public void yearlyClicked(View view) {
        // Both buttons are disabled and dimmed so a second billing flow can't start while one is
        // open; only a USER_CANCELED result restores them.
        findViewById(R.id.btnYearly).setEnabled(false);
        findViewById(R.id.btnYearly).setAlpha(0.2f);
        findViewById(R.id.btnMonthly).setEnabled(false);
        findViewById(R.id.btnMonthly).setAlpha(0.2f);
        // getSkuDetailsBySku gives null if the yearly SKU was not in the query reply.
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(getSkuDetailsBySku("zendenex_yearly"));
        BillingFlowParams params = builder.build();
        billingClient.launchBillingFlow(PurchaseActivity.this,params).getResponseCode();

    }

    public void monthlyClicked(View view) {
        findViewById(R.id.btnYearly).setEnabled(false);
        findViewById(R.id.btnYearly).setAlpha(0.2f);
        findViewById(R.id.btnMonthly).setEnabled(false);
        findViewById(R.id.btnMonthly).setAlpha(0.2f);
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(getSkuDetailsBySku("zendenex_monthly"));
        BillingFlowParams params = builder.build();
        billingClient.launchBillingFlow(PurchaseActivity.this,params).getResponseCode();
    }

    /**
     * Linear search of the last SKU reply: it returns the first entry whose id equals desired_sku,
     * or null when none does.
     */
    public SkuDetails getSkuDetailsBySku(String desired_sku) {
        for (SkuDetails skuDetails:this.skuDetails) {
            String sku = skuDetails.getSku();
            if (sku.equals(desired_sku)) {
                return skuDetails;
            }
        }
        return null;
    }



    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Both conditions must hold before any purchase is stored, since the list may be null.
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK && purchases!=null) {
            mFirebaseAnalytics.logEvent("purchase",null);
            for (Purchase purchase:purchases) {
                // Save token and sku
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("pending_token",purchase.getPurchaseToken());
                // Only the first SKU of the purchase is kept.
                editor.putString("pending_sku",purchase.getSkus().get(0));
                editor.apply();
                // Switch to activation activity.
                switchToActivation();
            }
        }
        else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            findViewById(R.id.btnYearly).setEnabled(true);
            // Full opacity and the enabled state are restored together, reversing what the click
            // handlers set.
            findViewById(R.id.btnYearly).setAlpha(1f);
            findViewById(R.id.btnMonthly).setEnabled(true);
            findViewById(R.id.btnMonthly).setAlpha(1f);
        }
    }

    private void switchToActivation() {
        Intent i = new Intent(getApplicationContext(), ActivationActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The token and SKU reach the activation screen only through the preferences saved in
        // onPurchasesUpdated. Only USERNAME and PASSWORD are forwarded from this activity's own
        // launch intent, and each is null if that intent lacked it.
        i.putExtra("USERNAME",getIntent().getStringExtra("USERNAME"));
        i.putExtra("PASSWORD",getIntent().getStringExtra("PASSWORD"));
        startActivity(i);
        finish();
    }
}
