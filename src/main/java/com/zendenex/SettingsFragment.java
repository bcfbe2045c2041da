/*
 * Shows settings inside MainActivity: spinners that save the OpenVPN port and protocol to PREFS, a
 * logout button, and feature switches fetched from the server. onCreateView inflates the view and
 * wires the spinners and button. onResume calls updateSettings each time, which restores the
 * spinners, shows a loading label and requests the feature list. Each switch posts its own change
 * and rolls back if the update fails, with initialSetting keeping changes made in code silent.
 * Logout only writes "logout" into selectorCmd of MainActivity's mainFragment.
 */
package com.zendenex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interceptors.HttpLoggingInterceptor;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {
    /**
     * Set in onCreateView, which runs before onResume calls updateSettings.
     */
    private SharedPreferences sharedPref;
    /**
     * Kept so updateSettings and the callbacks can look up views after onCreateView returns.
     */
    public View settingsView;
    /**
     * Replaced on each updateSettings call. The old label is removed first, so repeated resumes do
     * not stack labels.
     */
    public TextView lblLoading;
    /**
     * Silences the switch listeners while states are set in code. It starts true and is cleared
     * after each build or in the JSON catch.
     */
    private boolean initialSetting = true;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Obtain user settings
        sharedPref = getActivity().getSharedPreferences("PREFS", 0);

        View fragmentView = inflater.inflate(R.layout.fragment_settings, container, false);
        settingsView = fragmentView;

        Spinner s = (Spinner) settingsView.findViewById(R.id.spnOpenVpnPort);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                SharedPreferences.Editor editor = sharedPref.edit();
                // There is no mapping for a non-numeric entry here, so every port entry must parse
                // as an integer, e.g. "443" stores 443.
                editor.putInt("openvpn_port", Integer.parseInt((String) parent.getItemAtPosition(pos)));
                editor.putInt("openvpn_port_idx", pos);
                // commit writes synchronously, and the index is kept so updateSettings can restore
                // the selection.
                editor.commit();
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // OpenVPN proto
        Spinner s2 = (Spinner) settingsView.findViewById(R.id.spnOpenVpnProto);
        s2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                SharedPreferences.Editor editor = sharedPref.edit();
                // The protocol is stored as the entry's text exactly as shown.
                editor.putString("openvpn_proto", (String) parent.getItemAtPosition(pos));
                editor.putInt("openvpn_proto_idx", pos);
                editor.commit();
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        View btnLogout = fragmentView.findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing else happens here: no preferences are cleared and the fragment stays on
                // screen.
                returnWithData("logout");
            }
        });

        // return inflated view
        return(fragmentView);
    }

    /**
     * Assumes the host activity is MainActivity; any other host makes this cast throw
     * ClassCastException.
     */
    private void returnWithData(String selectorCmd) {
        ((MainActivity) getActivity()).mainFragment.selectorCmd = selectorCmd;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the spinners and the feature list are refreshed each time the
        // fragment returns.
        updateSettings();
    }

    public void updateSettings() {
        LinearLayout featuresContainer = (LinearLayout) settingsView.findViewById(R.id.featuresContainer);
        Spinner s = (Spinner) settingsView.findViewById(R.id.spnOpenVpnPort);
        int spinnerPosition = sharedPref.getInt("openvpn_port_idx", 0);
        // Index 0 is used when nothing has been saved, and a saved index must fit the spinner's
        // entries.
        s.setSelection(spinnerPosition);

        Spinner s2 = (Spinner) settingsView.findViewById(R.id.spnOpenVpnProto);
        int spinnerPosition2 = sharedPref.getInt("openvpn_proto_idx", 0);
        s2.setSelection(spinnerPosition2);

        // Each call replaces the previous label; a successful response clears the container.
        if (lblLoading != null) {
            featuresContainer.removeView(lblLoading);
        }
        lblLoading = new TextView(getContext());
        lblLoading.setText("Loading features...");
        lblLoading.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // White text, matching the switches built below.
        lblLoading.setTextColor(Color.WHITE);
        lblLoading.setTextSize(18);
        featuresContainer.addView(lblLoading);

        JSONObject postData = new JSONObject();
        try {
            // Identifies the device by its saved uuid, or sends "__NONE__" when none is stored.
            postData.put("devicename", sharedPref.getString("uuid", "__NONE__"));
        } catch (JSONException e) {}

        String apiKey = sharedPref.getString("api_key", "__NONE__");

        // At BASIC level, the interceptor logs each request line and the response status line.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(loggingInterceptor).build();
        // Unlike the update call, this request adds an explicit Content-Type header and HIGH
        // priority.
        AndroidNetworking.post("https://api.vpn-service.example/api/session/features").addJSONObjectBody(postData)
                .addHeaders("X-Api-Key", apiKey)
                .addHeaders("Content-Type", "application/json")
                .setPriority(Priority.HIGH)
                .setOkHttpClient(okHttpClient).build().
                getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject result) {
                        try {
                            try {
                                JSONArray features = result.getJSONArray("data");
                                LinearLayout featuresContainer = (LinearLayout) settingsView.findViewById(R.id.featuresContainer);
                                // Clears the loading label and the switches from any earlier reply
                                // before rebuilding.
                                featuresContainer.removeAllViews();
                                // Set again here because a rollback or an earlier build may have
                                // left it false.
                                initialSetting = true;
                                for (int featureI=0; featureI < features.length(); featureI++) {
                                    JSONObject feature = features.getJSONObject(featureI);
                                    SwitchPlus switchElem = new SwitchPlus(getContext());
                                    switchElem.setTextColor(Color.WHITE);
                                    switchElem.setTextSize(18);
                                    switchElem.setText(feature.getString("name"));
                                    // Captured per switch, so each listener posts only its own
                                    // feature.
                                    final String shortname = feature.getString("shortname");
                                    switchElem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                                            if(initialSetting)
                                                return;
                                            final JSONObject postData = new JSONObject();
                                            JSONObject features = new JSONObject();
                                            try {
                                                // "1" means on and "-1" means off; e.g. unchecking
                                                // shortname "ads" posts
                                                // {"features":{"ads":"-1"},"devicename":uuid}.
                                                features.put(shortname, isChecked ? "1" : "-1");
                                                postData.put("features", features);
                                                postData.put("devicename", sharedPref.getString("uuid", "__NONE__"));
                                            } catch (JSONException e) {}
                                            String API_KEY = sharedPref.getString("api_key", "__NONE__");
                                            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                                            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

                                            OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(loggingInterceptor).build();
                                            // The reply is ignored. On failure the switch goes
                                            // back, as the server keeps the old state.
                                            AndroidNetworking.post("https://api.vpn-service.example/api/session/features/update").addJSONObjectBody(postData)
                                                    .addHeaders("X-Api-Key", API_KEY)
                                                    .setOkHttpClient(okHttpClient).build()
                                                    .getAsJSONObject(new JSONObjectRequestListener() {
                                                        @Override
                                                        public void onResponse(JSONObject response) {
                                                        }
                                                        @Override
                                                        public void onError(ANError error) {
                                                            // The flag keeps the reverting setChecked from
                                                            // firing the listener and posting the old value
                                                            // again.
                                                            initialSetting = true;
                                                            // Negating the value that failed to save restores
                                                            // the switch's previous state.
                                                            buttonView.setChecked(!isChecked);
                                                            initialSetting = false;
                                                        }
                                                    });
                                        }
                                    });
                                    // Only a default_state of "1" starts the switch checked. This
                                    // sends nothing because initialSetting is still true.
                                    switchElem.setChecked(feature.getString("default_state").equals("1"));
                                    featuresContainer.addView(switchElem);

                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // Ten dp of margin on each side, converted for the fragment
                                    // context's screen density.
                                    lp.setMargins(dpToPx(10,getContext()), dpToPx(10,getContext()), dpToPx(10,getContext()), dpToPx(10,getContext()));
                                    switchElem.setLayoutParams(lp);
                                }
                                // From this point on, user toggles send updates.
                                initialSetting = false;
                            } catch (JSONException e) {
                                // A missing or mistyped data, name, shortname or default_state
                                // ends the loop; earlier switches stay and send their toggles, and
                                // the label shows again.
                                initialSetting = false;
                                // The label has no parent when removeAllViews already ran, so it
                                // is re-added only then. When data was missing, it is still
                                // attached.
                                if (lblLoading.getParent() == null) {
                                    featuresContainer.addView(lblLoading);
                                }
                                lblLoading.setText("Could not load features.");
                            }
                        } catch (Exception e) {}
                    }
                    @Override
                    public void onError(ANError error) {
                        try {
                            // On a failed request the label keeps its place with the failure text,
                            // and any exception while setting it is swallowed.
                            lblLoading.setText("Could not load features.");
                        } catch(Exception e) {}
                    }
                });
    }

    /**
     * Converts dp to pixels in the same way as SettingsActivity.dpToPx, truncating toward zero;
     * e.g. 10 dp at density 3.0 is 30 px.
     */
    public static int dpToPx(float dp, Context context){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
