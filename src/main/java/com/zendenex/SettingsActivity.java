/*
 * Runs the settings screen: two spinners that save the OpenVPN port and protocol to the PREFS
 * preferences, feature switches built from a server reply, and account deletion. onCreate wires
 * the toolbar and spinners, then calls updateSettings, which restores the spinners, shows a
 * loading label and requests the feature list. Each switch posts its own change, and the shared
 * initialSetting flag keeps changes made in code from sending anything. deleteAccountClicked
 * confirms, posts the delete request and lets DeleteAccountListener call back accountDeleted.
 */
package com.zendenex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Opened in onCreate before updateSettings or any listener runs, and every read and write of
     * settings in this class goes through it.
     */
    private SharedPreferences sharedPref;
    /**
     * Public so the response callbacks can re-add it or change its text, and reassigned on each
     * updateSettings call, so it always points at the newest label.
     */
    public TextView lblLoading;
    /**
     * While true, the switch listeners return at once, so setChecked calls made while building the
     * list or rolling back a failed update send no request. It starts true and is cleared after
     * the list is built or in the JSON catch.
     */
    private boolean initialSetting = true;
    @Override
    protected void onResume() {
        // Runs on every return to this screen, so the status bar color is applied again each time.
        super.onResume();
        // Status bar color can only be set from Lollipop on
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.tab_background));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Mode 0 is Context.MODE_PRIVATE. SettingsFragment opens the same "PREFS" file, so both
        // screens share these values.
        sharedPref = getSharedPreferences("PREFS", 0);

        // Get toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow only closes this activity and does not build a new parent screen.
                finish();
            }
        });

        // OpenVPN port
        Spinner s = (Spinner) findViewById(R.id.spnOpenVpnPort);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                SharedPreferences.Editor editor = sharedPref.edit();
                // The item is cast to String, so the port spinner's entries must be strings.
                String data = (String) parent.getItemAtPosition(pos);
                // The entry "random" is stored as port 0, and any other entry must parse as an
                // integer, e.g. "443" stores 443.
                editor.putInt("openvpn_port", Integer.parseInt(data.equals("random") ? "0" : data));
                // The position is saved next to the value so that updateSettings can restore the
                // selection by index.
                editor.putInt("openvpn_port_idx", pos);
                // commit writes synchronously, so the value is saved before this callback returns.
                editor.commit();
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // OpenVPN proto
        Spinner s2 = (Spinner) findViewById(R.id.spnOpenVpnProto);
        s2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                SharedPreferences.Editor editor = sharedPref.edit();
                // The protocol is stored as the entry's text exactly as it appears in the spinner.
                editor.putString("openvpn_proto", (String) parent.getItemAtPosition(pos));
                editor.putInt("openvpn_proto_idx", pos);
                editor.commit();
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Runs after the listeners are attached, so its setSelection calls may fire onItemSelected
        // and write the same saved values back.
        updateSettings();
    }
    // Loads the feature list from the API and displays a switch for each feature
    public void updateSettings() {
        // Defaults to false when the starting intent has no IS_CONNECTED extra, which leaves both
        // spinners editable.
        boolean isConnected = getIntent().getBooleanExtra("IS_CONNECTED", false);

        LinearLayout featuresContainer = (LinearLayout) findViewById(R.id.featuresContainer);

        // Find spinner values and set defaults
        Spinner s = (Spinner) findViewById(R.id.spnOpenVpnPort);
        // Index 0 is used when nothing has been saved yet. A saved index must still fall within
        // the spinner's entries.
        int spinnerPosition = sharedPref.getInt("openvpn_port_idx", 0);
        s.setSelection(spinnerPosition);
        // While connected, the port and protocol cannot be changed. Nothing in this class
        // re-enables the spinners, so they stay disabled for the life of the screen.
        if(isConnected)
            s.setEnabled(false);

        Spinner s2 = (Spinner) findViewById(R.id.spnOpenVpnProto);
        int spinnerPosition2 = sharedPref.getInt("openvpn_proto_idx", 0);
        s2.setSelection(spinnerPosition2);
        if(isConnected)
            s2.setEnabled(false);

        // Show status
        lblLoading = new TextView(this);
        // The label sits in the container until a parsed response clears it with removeAllViews.
        lblLoading.setText(R.string.loading_features);
        lblLoading.setLayoutParams(new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        lblLoading.setTextColor(Color.BLACK);
        lblLoading.setTextSize(18);
        featuresContainer.addView(lblLoading);

        JSONObject postData = new JSONObject();
        try {
            // The device is identified by its saved uuid, and the literal "__NONE__" is sent when
            // none is stored.
            postData.put("devicename", sharedPref.getString("uuid", "__NONE__"));
        } catch (JSONException e) {
        }
        // The key travels in the X-Api-Key header, with "__NONE__" sent when no key is saved.
        String API_KEY = sharedPref.getString("api_key", "__NONE__");

        // A fresh OkHttp client is built and attached to this one request.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        AndroidNetworking.post("https://api.vpn-service.example/api/session/features").addJSONObjectBody(postData).addHeaders("X-Api-Key", API_KEY).setOkHttpClient(okHttpClient).build().
                getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject result) {
                        // The outer catch swallows any other exception thrown while building the
                        // list, leaving whatever views were already added.
                        try {
                            try {
                                // Load feature list
                                JSONArray features = result.getJSONArray("data");

                                // get parent layout
                                LinearLayout featuresContainer = (LinearLayout) findViewById(R.id.featuresContainer);
                                // Removes the loading label together with any switches from an
                                // earlier reply before rebuilding.
                                featuresContainer.removeAllViews();

                                // suppress API calls while the initial states are set
                                initialSetting = true;

                                // Generate switch for each feature
                                for (int featureI=0; featureI < features.length(); featureI++) {
                                    // Each entry must be an object with the string fields name,
                                    // shortname and default_state.
                                    JSONObject feature = features.getJSONObject(featureI);

                                    // Create switch
                                    SwitchPlus switchElem = new SwitchPlus(getApplicationContext());
                                    switchElem.setTextColor(Color.BLACK);
                                    switchElem.setTextSize(18);
                                    switchElem.setText(feature.getString("name"));

                                    // Generate listener of values
                                    final String shortname = feature.getString("shortname");
                                    // shortname is captured per switch, so each listener posts
                                    // only its own feature.
                                    switchElem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                                            // Skips the changes made by the builder below and by
                                            // the rollback in onError.
                                            if(initialSetting)
                                                return;

                                            JSONObject postData = new JSONObject();
                                            JSONObject features = new JSONObject();
                                            try {
                                                // A checked switch sends "1" and an unchecked one
                                                // "-1"; e.g. turning on shortname "ads" posts
                                                // {"features":{"ads":"1"},"devicename":uuid}.
                                                features.put(shortname, isChecked ? "1" : "-1");
                                                postData.put("features", features);
                                                postData.put("devicename", sharedPref.getString("uuid", "__NONE__"));
                                            } catch (JSONException e) {}
                                            String API_KEY = sharedPref.getString("api_key", "__NONE__");
                                            OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
                                            // The reply is ignored. On failure the switch goes
                                            // back, as the server keeps the old state.
                                            AndroidNetworking.post("https://api.vpn-service.example/api/session/features/update").addJSONObjectBody(postData).addHeaders("X-Api-Key", API_KEY).setOkHttpClient(okHttpClient).build()
                                                    .getAsJSONObject(new JSONObjectRequestListener() {
                                                        @Override
                                                        public void onResponse(JSONObject result) {
                                                            // Do nothing
                                                        }
                                                        @Override
                                                        public void onError(ANError error) {
                                                            // Raising the flag around setChecked stops the
                                                            // rollback from firing this listener again and
                                                            // posting the reverted value.
                                                            initialSetting = true;
                                                            // isChecked is the value that failed to save, so its
                                                            // negation restores the previous state.
                                                            buttonView.setChecked(!isChecked);
                                                            initialSetting = false;
                                                        }
                                                    });
                                        }
                                    });

                                    // Set state and add object
                                    switchElem.setChecked(feature.getString("default_state").equals("1"));
                                    // By this point the switch's state has come from
                                    // default_state, where only "1" means on. Because
                                    // initialSetting is still true, setting that state sent no
                                    // request.
                                    featuresContainer.addView(switchElem);

                                    // convert px from the dp
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // Ten dp is converted for the current screen density on each
                                    // side; e.g. at density 2.0 each margin is 20 px.
                                    lp.setMargins(dpToPx(10,getApplicationContext()), dpToPx(10,getApplicationContext()), dpToPx(10,getApplicationContext()), dpToPx(10,getApplicationContext()));
                                    switchElem.setLayoutParams(lp);

                                }

                                // do not let clicking trigger an API call from the initial setting
                                initialSetting = false;
                            } catch (JSONException e) {
                                // Thrown when "data" or a feature's name, shortname or
                                // default_state is missing or mistyped; switches added before that
                                // entry stay and send their toggles, and the label shows again.
                                initialSetting = false;
                                // When data was present, removeAllViews detached the label, so it
                                // is added back only if it has no parent. When data itself was
                                // missing, the label is still attached and only its text changes.
                                if (lblLoading.getParent() == null) {
                                    featuresContainer.addView(lblLoading);
                                }
                                lblLoading.setText(R.string.could_not_load_features);
                            }
                        } catch (Exception e) {}
                    }
                    @Override
                    public void onError(ANError error) {
                        try {
                            // A failed request leaves the label in place with the failure text,
                            // and any exception while setting it is swallowed.
                            lblLoading.setText(R.string.could_not_load_features);
                        } catch(Exception e) {}
                    }
                });
    }

    /**
     * Shows the success dialog, then clears the credentials and returns to the login screen
     */
    final void accountDeleted() {
        // Called by DeleteAccountListener only after the server reports "success".
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setMessage(R.string.delete_account_success_message);
        builder2.setTitle(R.string.delete_account_success_title);
        builder2.setPositiveButton(R.string.finish, (dialog, which) -> {

            // Delete Credentials
            SharedPreferences.Editor editor = sharedPref.edit();
            // Only api_key and signup_userid are removed; the uuid and the OpenVPN settings stay
            // in PREFS.
            editor.remove("api_key");
            editor.remove("signup_userid");
            // apply saves asynchronously, so the login screen can start without waiting for the
            // write.
            editor.apply();

            // Logout
            Intent launchIntent = new Intent(getApplicationContext(), LogInActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing login screen in the
            // task, instead of stacking a new one on top.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);
            // Closes settings so it is not left in the task behind the login screen.
            finish();
        });
        AlertDialog dialog2 = builder2.create();
        dialog2.show();
    }

    /**
     * Asks for confirmation, then deletes the account
     */
    public void deleteAccountClicked(View view) {
        // Read when the dialog opens and captured by the confirm lambda.
        String API_KEY = sharedPref.getString("api_key", "__NONE__");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.delete_account_confirmation);
        builder.setTitle(R.string.delete_my_account);
        // Nothing is sent unless this button is pressed.
        builder.setPositiveButton(R.string.delete_account_confirm, (dialog, which) -> {
            // The body is an empty JSON object, so the account is identified only by the X-Api-Key
            // header.
            JSONObject postData = new JSONObject();
            // Unlike the feature requests, this one attaches no OkHttp client of its own. Inside
            // the lambda, this is the activity, which the listener uses for toasts and
            // accountDeleted.
            AndroidNetworking.post("https://api.vpn-service.example/api/account/delete").addHeaders("X-Api-Key", API_KEY).addJSONObjectBody(postData).build().
                    getAsJSONObject(new DeleteAccountListener(this));
        });
        // Cancel only closes the dialog.
        builder.setNegativeButton(R.string.cancel, (dialog, i) -> {
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Scales dp by the context's display density and truncates toward zero; e.g. 10.5 dp at
     * density 1.5 gives 15.75, returned as 15.
     */
    public static int dpToPx(float dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
