/*
 * Checks the purchase screen by calling its billing callback directly with BillingResult, Purchase
 * and SkuDetails objects built here, so no store connection is involved. Each test launches the
 * activity with intent extras that choose the description text. It then checks what is saved in
 * preferences, which buttons are enabled and which screen is started next. Preferences written in
 * one step of a test stay in place for its later steps.
 */
package com.zendenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 4: the purchase screen. Without the Play Store billing answers unavailable, so the test's
 * own calls stand for the store's answers.
 */
public class PurchaseActivityTest extends AppTestBase {

    private PurchaseActivity open(Intent intent) {
        return Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
    }

    /**
     * Only the response code is set on these results.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void completedPurchaseIsKeptAndActivated() throws Exception {
        PurchaseActivity activity = open(new Intent(app, PurchaseActivity.class).putExtra("NOPRODUCT", 1)
                .putExtra("USERNAME", "eve@example.com").putExtra("PASSWORD", "pw123"));
        assertEquals(app.getString(R.string.no_product), ((TextView) activity.findViewById(R.id.description)).getText().toString());
        // purchaseState 1 is the purchased state in the billing JSON, so this purchase counts as
        // completed.
        Purchase purchase = new Purchase("{\"productId\":\"zendenex_yearly\",\"purchaseToken\":\"tok-1\",\"purchaseState\":1}", "sig");
        activity.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
        // The token and product id are saved as pending before activation starts.
        assertEquals("tok-1", prefs().getString("pending_token", ""));
        assertEquals("zendenex_yearly", prefs().getString("pending_sku", ""));
        Intent activation = waitForStartedActivity();
        assertEquals(ActivationActivity.class.getName(), activation.getComponent().getClassName());
        // The credentials given to the purchase screen are passed on to activation.
        assertEquals("eve@example.com", activation.getStringExtra("USERNAME"));
        assertEquals("pw123", activation.getStringExtra("PASSWORD"));
    }

    @Test
    public void cancelledPurchaseFlowEnablesThePlansAgain() throws Exception {
        // With both flags set, the expired text is the one shown.
        PurchaseActivity activity = open(new Intent(app, PurchaseActivity.class).putExtra("EXPIRED", 1).putExtra("NOPRODUCT", 1));
        assertEquals(app.getString(R.string.expired), ((TextView) activity.findViewById(R.id.description)).getText().toString());
        SkuDetails monthly = new SkuDetails("{\"productId\":\"zendenex_monthly\",\"type\":\"subs\",\"price\":\"$9.99\","
                + "\"price_amount_micros\":9990000,\"price_currency_code\":\"USD\",\"title\":\"Monthly\"}");
        // The product list is set by reflection because no billing connection supplies it.
        ReflectionHelpers.setField(activity, "skuDetails", Collections.singletonList(monthly));
        activity.findViewById(R.id.btnMonthly).performClick();
        // Starting a purchase disables both plan buttons, so a second purchase cannot begin.
        assertFalse(activity.findViewById(R.id.btnMonthly).isEnabled());
        assertFalse(activity.findViewById(R.id.btnYearly).isEnabled());
        // A cancelled flow arrives with a null purchase list and enables both plans again.
        activity.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        assertTrue(activity.findViewById(R.id.btnMonthly).isEnabled());
        assertTrue(activity.findViewById(R.id.btnYearly).isEnabled());
    }

    @Test
    public void backGoesToMainLoginOrStartByWhatIsStored() {
        // With nothing stored, back leads to the start screen with NOCHECK set.
        open(new Intent(app, PurchaseActivity.class)).onBackPressed();
        Intent initial = waitForStartedActivity();
        assertEquals(InitialActivity.class.getName(), initial.getComponent().getClassName());
        assertTrue(initial.getBooleanExtra("NOCHECK", false));

        prefs().edit().putBoolean("has_purchase", true).apply();
        // Once has_purchase is stored, the login link leads to the login screen; the view argument
        // is not needed.
        open(new Intent(app, PurchaseActivity.class)).backToLoginClicked(null);
        assertEquals(LogInActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());

        // has_purchase is still true here, so a stored api key takes precedence over it and Back
        // goes to the main screen.
        prefs().edit().putString("api_key", "k1").apply();
        PurchaseActivity withKey = open(new Intent(app, PurchaseActivity.class));
        click(withKey.getWindow().getDecorView(), "Back");
        assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        // With no extras, the description falls back to the no-product text.
        assertEquals(app.getString(R.string.no_product), ((TextView) withKey.findViewById(R.id.description)).getText().toString());
    }
}
