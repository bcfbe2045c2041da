/*
 * Main screen after login. It hosts MainFragment in a drawer layout, binds to the OpenVPN service
 * while visible, and keeps account data in the shared "PREFS" store up to date. onCreate sends the
 * user to AuthActivity when VPN permission is not yet granted. Otherwise it builds the toolbar,
 * drawer menu and fragment, then calls getProfile to fetch the affiliate id and business flag. For
 * business accounts a background thread asks MainFragment to refresh locations every five minutes,
 * and results from screens started with request code 99 become a selector command for
 * MainFragment.
 */
package com.zendenex;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.transition.Fade;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.navigation.NavigationView;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Set by mConnection when the bind completes and cleared on disconnect, so it is null until
     * the service connects.
     */
    IOpenVPNServiceInternal mService = null;
    private SharedPreferences sharedPref;
    private DrawerLayout drawer;
    /**
     * Created once in onCreate; the drawer menu, the location thread, logout and activity results
     * all use this one instance.
     */
    MainFragment mainFragment;
    Fragment lastFragment;
    /**
     * Created in every onCreate, but started only for business accounts, either in onCreate or
     * once getProfile learns the flag.
     */
    Thread locationUpdateThread;

    public static void hideSoftKeyboard(Activity activity) {
        if (activity.getCurrentFocus() == null) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Unlike LogInActivity's version, it only hides when the input method reports it is
        // accepting text.
        if (inputMethodManager.isAcceptingText()) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * onResume binds and onPause unbinds with this same connection object.
     */
    public ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }

    };

    @Override
    public void onResume() {
        super.onResume();

        // BIND_AUTO_CREATE creates OpenVPNService if it is not already running.
        Intent vIntent = new Intent(this, OpenVPNService.class);
        vIntent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(vIntent, mConnection, Context.BIND_AUTO_CREATE);

        hideSoftKeyboard(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open side drawer; only the next press leaves the screen.
        if(drawer.isDrawerOpen(Gravity.LEFT)) {
            drawer.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Create the mainFragment
        mainFragment = MainFragment.newInstance();

        sharedPref = getSharedPreferences("PREFS", Context.MODE_PRIVATE);

        // Create the update location thread (only started when required)
        locationUpdateThread = new Thread() {
            // Sleeps five minutes, then refreshes MainFragment's locations while is_business is
            // still true. If the flag has turned false the thread ends, and getProfile cannot
            // restart it because a finished thread is no longer in state NEW.
            public void run()
            {
                Looper.prepare();
                while(true) {
                    try {
                        // 300000 ms is 5 minutes. An interrupt, sent when the screen is
                        // destroyed, ends the thread.
                        Thread.sleep(300000);
                    } catch (InterruptedException ie) {
                        return;
                    }
                    if(sharedPref.getBoolean("is_business", false)) {
                        mainFragment.getLocations(getApplicationContext());
                    } else {
                        return;
                    }
                }
            }
        };

        if(sharedPref.getBoolean("is_business", false)) {
            // Update location list every five minutes
            locationUpdateThread.start();
        }

        // VpnService.prepare returns an Intent while the user has not yet allowed this app to run
        // a VPN, and null once allowed. A non-null result hands over to AuthActivity and stops the
        // rest of setup.
        if(VpnService.prepare(this) != null) {
            // VPN permission not granted - switch back to auth
            Intent intent = new Intent(getApplicationContext(),AuthActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        hideSoftKeyboard(this);

        // Fade transition
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
            // Not Android TV
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Side menu drawer
        drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
        // A null tint list keeps each menu icon's own colours.
        navigationView.setItemIconTintList(null);

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                        // Settings and support receive IS_CONNECTED from MainFragment's last
                        // connection level and use request code 99, so their results reach
                        // onActivityResult like the locations screen's. The share screen is
                        // started without a result.
                        switch (menuItem.getItemId()) {
                            case R.id.nav_settings:
                                Intent intent = new Intent(getApplicationContext(),SettingsActivity.class);
                                intent.putExtra("IS_CONNECTED", mainFragment.lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED);
                                startActivityForResult(intent, 99);
                                break;
                            case R.id.nav_share:
                                Intent referIntent = new Intent(getApplicationContext(),ReferAFriendActivity.class);
                                startActivity(referIntent);
                                break;
                            case R.id.nav_support:
                                Intent supportIntent = new Intent(getApplicationContext(),SupportActivity.class);
                                supportIntent.putExtra("IS_CONNECTED", mainFragment.lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED);
                                startActivityForResult(supportIntent, 99);
                                break;
                            case R.id.nav_rate:
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zendenex")));
                                break;
                            case R.id.nav_logout:
                                logout();
                                break;
                        }
                        // The drawer closes after every choice, and returning true shows the item
                        // as selected.
                        drawer.closeDrawer(GravityCompat.START);

                        return true;
                    }
                }
        );

        // The toggle puts the drawer icon in the toolbar and opens the drawer from it; syncState
        // makes the icon match the drawer's current state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Set the default fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // commit is asynchronous, so MainFragment is attached to fragment_container after onCreate
        // carries on.
        transaction.replace(R.id.fragment_container, mainFragment);
        transaction.commit();
        lastFragment = mainFragment;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setExitTransition(new Fade(Fade.OUT));
        }

        // Check for a refid
        getProfile();
    }

    /**
     * Posts an empty JSON body with the stored API key and saves affiliate_ref_id and the business
     * flag from the reply. It returns at once when both keys are stored; after a fresh login it
     * fetches, because LogInActivity removes affiliate_ref_id.
     */
    public void getProfile() {
        if(sharedPref.contains("affiliate_ref_id") && sharedPref.contains("is_business")) {
            // Already have a refid and business preference set
            return;
        }

        // With no stored key the header carries "__NONE__".
        String api_key = sharedPref.getString("api_key", "__NONE__");
        JSONObject jsonBody = new JSONObject();
        AndroidNetworking.post("https://api.provider.example/api/session/get/profile")
                .addHeaders("X-Api-Key", api_key)
                .addJSONObjectBody(jsonBody)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Success
                        try {
                            // A result other than "success" leaves the preferences unchanged, and
                            // a JSONException from missing fields ends the callback without a
                            // retry.
                            if(response.getString("result").equals("success")) {
                                String affiliate_ref_id = response.getJSONObject("data").getString("affiliate_ref_id");
                                int is_business = response.getJSONObject("data").getInt("allowBusiness");

                                // Store the affiliate_ref_id
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("affiliate_ref_id", affiliate_ref_id);
                                // Only 1 means business; storing false makes a running location
                                // thread end at its next wake-up.
                                editor.putBoolean("is_business", (is_business == 1));
                                editor.apply();

                                // Starts the location thread for business accounts only if it was
                                // never started, as a thread cannot be started twice.
                                if(is_business == 1 && locationUpdateThread.getState() == Thread.State.NEW) {
                                    locationUpdateThread.start();
                                }

                            }
                        } catch (JSONException e) {
                            return;
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Get the error body, if any.
                        JSONObject errorBody;
                        // A null or JSON error body retries after ten seconds, while this screen
                        // exists. Only an error body that does not parse as JSON stops the retries.
                        if (anError.getErrorBody() == null) {
                            errorBody = null;
                        } else {
                            try {
                                errorBody = new JSONObject(anError.getErrorBody());
                                System.out.println("=== " + errorBody);
                            } catch (JSONException e) {
                                return;
                            }
                        }

                        // The retry is posted to the main looper after 10000 ms; the isDestroyed()
                        // check keeps a pending retry from running for a closed screen.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (!isDestroyed()) getProfile();
                        }, 10000);
                    }
                });
    }

    /**
     * Disconnects through MainFragment before clearing the key, then opens the login screen. With
     * api_key gone, LogInActivity shows its form instead of sending the user back here.
     */
    public void logout() {
        mainFragment.disconnect();

        // Blank out the api key, and go to the login screen
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("api_key");
        editor.remove("signup_userid");
        editor.apply();

        Intent intent = new Intent(this, LogInActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void switchToLocations() {
        // Switch to the locations page
        Intent intent = new Intent(getApplicationContext(),SelectorTabsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Sends MainFragment's location list, the connection level as its enum ordinal, and
        // whether streaming locations exist; the result comes back under request code 99.
        intent.putExtra("LOCATIONS", mainFragment.locationsString());
        intent.putExtra("MAIN_FRAGMENT_LASTLEVEL", mainFragment.lastLevel.ordinal());
        intent.putExtra("HAS_STREAMING", mainFragment.hasStreamingLocations());
        startActivityForResult(intent, 99);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the bindService call in onResume.
        unbindService(mConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Wakes the sleeping location thread so it returns; on a thread that was never started
        // this does nothing.
        locationUpdateThread.interrupt();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The VPN permission request belongs to mainFragment and is passed on to it.
        if (requestCode == MainFragment.START_VPN_PROFILE) {
            mainFragment.onActivityResult(requestCode, resultCode, data);
        }

        // A successful result from any request-code-99 screen carries a "cmd" extra, which
        // MainFragment stores and then acts on in checkSelectorCommand.
        if(requestCode == 99 && resultCode == Activity.RESULT_OK) {
            // Selector result - happens after user selects location
            mainFragment.selectorCmd = data.getStringExtra("cmd");
            mainFragment.checkSelectorCommand();
        }
    }

}
