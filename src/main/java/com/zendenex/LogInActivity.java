/*
 * Login screen: it takes an email and password and posts them, with a per-install device id, to
 * the session login endpoint. On success it stores the returned API key and account flags in the
 * shared "PREFS" preferences and opens MainActivity. onCreate can skip the form: a stored api_key
 * goes straight to MainActivity, and AUTO_USERNAME plus AUTO_PASSWORD extras fill the fields and
 * trigger btnLogIn_click at once. The network callbacks restore the button and the logging-in
 * overlay. A server error whose data asks for checkout sends the user to PurchaseActivity with the
 * typed credentials.
 */
package com.zendenex;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LogInActivity extends Activity {

    /**
     * Bound in onCreate before the automatic login can call btnLogIn_click, which reads both
     * fields and must not run before they are assigned.
     */
    private EditText txtLoginEmail, txtLoginPassword;
    private Button btnLogIn;

    /**
     * The "PREFS" store opened in onCreate; MainActivity opens the same store name and reads
     * api_key and is_business written here.
     */
    private SharedPreferences sharedPref;

    /**
     * Hides the keyboard for whichever view has focus in the given activity; with no focused view
     * there is no window token, so it returns without doing anything.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity.getCurrentFocus() == null) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Walks the view tree depth-first from the given root and gives every view that is not an
     * EditText a touch listener that hides the keyboard. Returning false lets the touch go on to
     * the view's own handling, so buttons and links still react. Text fields are skipped so
     * tapping one keeps the keyboard up.
     */
    public void setupUI(View view) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(LogInActivity.this);
                    return false;
                }
            });
        }

        //If a layout container, iterate over children
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Back goes to InitialActivity with a NOCHECK extra rather than just closing; CLEAR_TOP
     * removes any activities above an existing InitialActivity in the task.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Fade transition
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        Intent intent = new Intent(getApplicationContext(), InitialActivity.class);
        intent.putExtra("NOCHECK", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);

        // Fade transition
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        // Everything except a TV is locked to portrait; on a TV the orientation is left as it is.
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
            // Not Android TV
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        sharedPref = getSharedPreferences("PREFS", Context.MODE_PRIVATE);

        // An AUTO_USERNAME extra means an automatic login follows, so the overlay is shown and the
        // button disabled before the request starts.
        String uname = getIntent().getStringExtra("AUTO_USERNAME");
        if(uname != null) {
            findViewById(R.id.loggingInOverlay).setVisibility(View.VISIBLE);
            findViewById(R.id.btnLogin).setEnabled(false);
        }

        // Clear signup_userid pref
        SharedPreferences.Editor editor = sharedPref.edit();
        // Drops any signup_userid left by an earlier checkout redirect, which the onError path
        // below writes.
        editor.remove("signup_userid");
        editor.apply();

        // Needs setContentView to have run first, so the layout tree exists.
        setupUI(findViewById(R.id.loginMainLayout));

        btnLogIn = (Button)findViewById(R.id.btnLogin);

        if(!sharedPref.contains("uuid")) {
            // No unique id - generate one and store it
            String uniqueID = UUID.randomUUID().toString();
            // The uuid is created once and then reused as devicename in every login request;
            // apply() updates the in-memory values at once, so the later getString already sees
            // it.
            SharedPreferences.Editor uuidEditor = sharedPref.edit();
            uuidEditor.putString("uuid", uniqueID);
            uuidEditor.apply();
        }

        // "__NONE__" marks a missing key. finish() only schedules the close, so the rest of
        // onCreate still runs after this, but no automatic login.
        if(!sharedPref.getString("api_key","__NONE__").equals("__NONE__")) {
            // Already logged in, go straight to main
            switchToMain();
        }

        // These lookups still run after a possible switchToMain, because finish() does not stop
        // onCreate.
        txtLoginEmail = (EditText)findViewById(R.id.txtLoginEmail);
        txtLoginPassword = (EditText)findViewById(R.id.txtLoginPassword);

        // Check for username/password that may have been sent via Intent
        String username = getIntent().getStringExtra("AUTO_USERNAME");
        String password = getIntent().getStringExtra("AUTO_PASSWORD");
        // isFinishing() is true once switchToMain has run, so a user who already has an api_key
        // sends no login request. btnLogIn_click does not use the view passed to it.
        if(username != null && password != null && !isFinishing()) {
            // Extra has been put
            txtLoginEmail.setText(username);
            txtLoginPassword.setText(password);
            btnLogIn_click(findViewById(R.id.scrollView));
        }

        // Forgot password click
        findViewById(R.id.lnkForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.provider.example/app/auth/forgotPassword/"));
                startActivity(browserIntent);
            }
        });

        // On a TV or an Amazon device the bottom area is hidden and the form takes 90% of its
        // constraint height, for example 972 px of a 1080 px parent.
        if(runningOnAndroidTV() || runningOnAmazonDevice()) {
            // Change bottom layout height/margin
            findViewById(R.id.bottomLayout).setVisibility(View.INVISIBLE);
            ConstraintLayout loginFormLayout = (ConstraintLayout)findViewById(R.id.loginFormLayout);
            ConstraintLayout.LayoutParams loginFormLayoutParams = (ConstraintLayout.LayoutParams) loginFormLayout.getLayoutParams();
            loginFormLayoutParams.matchConstraintPercentHeight = 0.9f;
            loginFormLayout.setLayoutParams(loginFormLayoutParams);
        }
        if(runningOnAmazonDevice()) {
            // Remove signup link
            findViewById(R.id.lnkGetAccount).setVisibility(View.INVISIBLE);
        }
    }

    private boolean runningOnAndroidTV() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /**
     * An exact, case-sensitive match, so only the string "Amazon" counts.
     */
    private boolean runningOnAmazonDevice() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer.equals("Amazon");
    }

    /**
     * CLEAR_TOP together with finish() takes this screen off the back stack, so Back from
     * MainActivity does not return here.
     */
    private void switchToMain() {
        // Switch to the main app
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Opens SignupActivity and closes this screen, as switchToMain does for the main screen.
     */
    public void btnLoginSignup_click(View view) {
        switchToSignup();
    }

    private void switchToSignup() {
        Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Requires both fields to be non-empty. It then dims the button to alpha 50 of 255 (about
     * 20%), disables it, and posts the username, the password as "token", the stored uuid and a
     * friendly name. The friendly name is "Android " plus the model, so model X1 gives "Android
     * X1". Each callback sets alpha back to 255 and enables the button again.
     */
    public void btnLogIn_click(View view) {

        if (txtLoginEmail.getText().toString().equals("") || txtLoginPassword.getText().toString().equals("")) {
            // Invalid input
            Toast.makeText(getApplicationContext(), R.string.username_password_required, Toast.LENGTH_LONG).show();
            return;
        }

        // Fade button and change text while it logs in
        btnLogIn.getBackground().setAlpha(50);
        btnLogIn.setText(R.string.logging_in);
        btnLogIn.setEnabled(false);

        JSONObject jsonBody = new JSONObject();
        // JSONObject.put only throws for a null key or a non-finite number, and neither can happen
        // with these string values.
        try {
            jsonBody.put("username", txtLoginEmail.getText().toString());
            jsonBody.put("token", txtLoginPassword.getText().toString());
            jsonBody.put("devicename", sharedPref.getString("uuid", "__NONE__"));
            jsonBody.put("friendlyname", "Android " + Build.MODEL);
        } catch (JSONException ignored) {
        }

        // AndroidNetworking delivers the listener callbacks on the main thread, so they can change
        // views directly.
        AndroidNetworking.post("https://api.provider.example/api/session/login")
                .addJSONObjectBody(jsonBody)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    // Handles a successful HTTP reply by its "result" string. "fail" shows the
                    // server's reason, "success" saves the session and leaves, and any other value
                    // falls through to restoring the button.
                    @Override
                    public void onResponse(JSONObject response) {
                        // Success
                        // Set normal button background and text
                        btnLogIn.getBackground().setAlpha(255);
                        btnLogIn.setTextColor(0xFFFFFFFF);
                        btnLogIn.setText(R.string.login);
                        btnLogIn.setEnabled(true);

                        try {
                            // A missing "result" key throws JSONException, and the outer catch
                            // turns it into the generic login_error message.
                            if (response.getString("result").equals("fail")) {
                                try {
                                    Toast.makeText(getApplicationContext(), response.getString("reason"), Toast.LENGTH_LONG).show();
                                } catch (JSONException e) {
                                    Toast.makeText(getApplicationContext(), R.string.login_error, Toast.LENGTH_LONG).show();
                                }

                                // Restore buttons
                                findViewById(R.id.loggingInOverlay).setVisibility(View.INVISIBLE);
                            } else if (response.getString("result").equals("success")) {
                                // Success
                                if(sharedPref.getBoolean("firstLogin", true)) {
                                    // First login
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    // firstLogin defaults to true, so only the first successful
                                    // login on this install writes false.
                                    editor.putBoolean("firstLogin", false);
                                    editor.apply();
                                }
                                String api_key = response.getJSONObject("data").getString("userApiKey");
                                // bestCity is read as a string and parsed, so "12" is stored as
                                // the int 12.
                                int city_id = Integer.parseInt(response.getJSONObject("data").getString("bestCity"));
                                int disable_streaming = response.getJSONObject("data").getInt("disableStreaming");
                                int is_business = response.getJSONObject("data").getInt("allowBusiness");

                                // Store the login details and remove affiliate_ref_id if present
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("api_key", api_key);
                                editor.putInt("best_city", city_id);
                                // The server sends these flags as integers, and only 1 counts as
                                // true, so 0 stores false.
                                editor.putBoolean("disable_streaming", disable_streaming == 1);
                                editor.putBoolean("is_business", is_business == 1);
                                // With affiliate_ref_id removed, MainActivity.getProfile fetches
                                // the profile again for this account.
                                editor.remove("affiliate_ref_id");
                                editor.apply();

                                switchToMain();
                                // Returns before the restore block below, because this activity is
                                // finishing.
                                return;
                            }
                        } catch (JSONException e) {
                            // Restore buttons
                            findViewById(R.id.loggingInOverlay).setVisibility(View.INVISIBLE);
                            Toast.makeText(getApplicationContext(), R.string.login_error, Toast.LENGTH_LONG).show();
                        }

                        // Restore buttons
                        findViewById(R.id.loggingInOverlay).setVisibility(View.INVISIBLE);
                        // Reached after "fail", after an unknown result and after a JSON error;
                        // the button text was already reset at the top of onResponse.
                        btnLogIn.getBackground().setAlpha(255);
                        btnLogIn.setTextColor(0xFFFFFFFF);
                        btnLogIn.setEnabled(true);
                    }

                    // Runs for network failures and non-2xx replies. A body that is absent or does
                    // not parse as JSON leads to the generic message.
                    @Override
                    public void onError(ANError anError) {
                        // Get the error body, if any.
                        JSONObject errorBody = null;
                        if(anError.getErrorBody() != null) {
                            try {
                                errorBody = new JSONObject(anError.getErrorBody());
                            } catch (JSONException e) {
                                // Unreadable error body - fall back to the generic error
                                errorBody = null;
                            }
                        }

                        // Set normal button background and text
                        btnLogIn.getBackground().setAlpha(255);
                        btnLogIn.setTextColor(0xFFFFFFFF);
                        btnLogIn.setText(R.string.login);
                        btnLogIn.setEnabled(true);

                        // Restore buttons
                        findViewById(R.id.loggingInOverlay).setVisibility(View.INVISIBLE);

                        try {
                            if (errorBody == null) {
                                Toast.makeText(getApplicationContext(), R.string.login_error, Toast.LENGTH_LONG).show();
                            } else {
                                // Without "data" or its "showCheckout", the server's reason is
                                // shown.
                                JSONObject data = errorBody.optJSONObject("data");
                                // optString returns the text of a numeric 1 as "1" too, so either
                                // form triggers checkout. A missing userid throws and ends in the
                                // generic message instead of the redirect.
                                if(data != null && data.optString("showCheckout").equals("1") && !runningOnAmazonDevice()) {
                                    // Show paywall if required, unless on Amazon
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putString("signup_userid", data.getString("userid"));
                                    editor.apply();

                                    Intent intent = new Intent(getApplicationContext(),PurchaseActivity.class);
                                    intent.putExtra("NOPRODUCT", 1);
                                    intent.putExtra("USERNAME", txtLoginEmail.getText().toString());
                                    intent.putExtra("PASSWORD", txtLoginPassword.getText().toString());
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // getString throws when "reason" is absent, so that case
                                    // reaches the catch below rather than this else branch.
                                    if(errorBody.getString("reason") != null) {
                                        Toast.makeText(getApplicationContext(), errorBody.getString("reason"), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.login_error, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), R.string.login_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

}
