/*
 * Drives the main connect screen: it shows the selected location, a connect button whose text and
 * colours follow the VPN state, and a running connection timer. Locations are loaded from a JSON
 * cache in the "PREFS" preferences and then refreshed from a web API, and the chosen city id and
 * type are kept in those preferences. A tap while disconnected posts a connect request; a success
 * reply is turned into certificate files and an OpenVPN profile, VPN permission is asked for, and
 * onActivityResult starts the tunnel. VpnStatus callbacks feed stateChanged, which redraws the
 * screen, broadcasts "STATUS_UPDATE" intents and applies any city change or reconnect that was
 * queued while connected.
 */
package com.zendenex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.Preferences;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as a VpnStatus state listener in onResume and removed in onDestroy; updateState
 * stores each level in lastLevel, so the next resume can redraw the last known state even if it
 * changed while the fragment was away.
 */
public class MainFragment extends Fragment implements VpnStatus.StateListener {
    public final static String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";

    /**
     * Request code for the VPN permission dialog. onActivityResult acts only on this code, and
     * launchVPN also calls onActivityResult with it directly when no permission dialog is needed.
     */
    static final int START_VPN_PROFILE = 70;

    private Context appContext;
    /**
     * Set when any su command exits with status 0; once it is set, launchVPN no longer runs the
     * chown on /dev/tun.
     */
    private boolean mCmfixed;

    private boolean slidToRight = false;
    /**
     * True after setToGreen and false after setToBlue. Both methods return early when the colour
     * already matches, so a fade runs only on a real change, and onCreateView reads it to draw a
     * recreated view in the right colour without a fade.
     */
    private boolean isGreen = false;
    /**
     * Holds "disconnected", "connecting" or "connected". btnConnect_click chooses between connect
     * and disconnect from it, and broadcastStatus sends it out.
     */
    private String currentStatus = "disconnected";

    private ProgressDialog progress;
    private ArrayList<Location> locations;
    /**
     * Becomes true once setCurrentLocation has picked a location, so later cache or network loads
     * do not overwrite the user's selection.
     */
    private boolean currentLocationSet = false;

    private SharedPreferences sharedPref;
    private ImageView ivCurrentFlag;
    private TextView txtCurrentLocation;
    private TextView txtButton;
    private TextView txtStatusBody;
    private TextView txtConnectionTime;
    private TextView txtConnectionTimeTitle;
    private ProgressBar ivWorking;
    private ImageView btnKnob;
    private ImageView ivIPSecure;
    private TextView tvIPAddress;
    private View mainView;
    private TextView tvPress;
    private MainActivity mainActivity;
    private Window mainWindow;
    /**
     * City id chosen while a connection was up; 0 means nothing is pending. The not-connected
     * branch of stateChanged writes it, together with setCityTypeOnDisconnect, to the preferences
     * and then resets it to 0.
     */
    private int setCityOnDisconnect = 0;
    private String setCityTypeOnDisconnect = "";
    /**
     * Set by a "connectcity" command that arrives while connected; once the not-connected state is
     * reported, stateChanged calls doConnect and clears the flag.
     */
    private boolean connectOnDisconnect = false;
    public ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private Thread longTimeThread;
    private Thread timeUpdateThread;
    /**
     * Command left by another screen and run by checkSelectorCommand on the next resume; an empty
     * string means there is nothing to do.
     */
    public String selectorCmd = "";
    /**
     * Seconds left before the slow-connection message appears. -1 means off, doConnect sets 10,
     * longTimeThread counts it down once a second, and 0 means the message has been shown. The
     * connected branch of stateChanged sets it back to -1.
     */
    private int connectTimer = -1;
    private LocalBroadcastManager broadcast;
    private String filePath;
    /**
     * Lets only the first onCreateView of this instance load the locations; a recreated view just
     * redraws the current city from the list already in memory.
     */
    private boolean initialLocationsDone = false;

    /**
     * End colours for the status bar fade: green is used while connected and blue otherwise.
     */
    private RGBColour cGreenTop = new RGBColour(0,232,136);
    private RGBColour cBlueTop = new RGBColour(51,203,253);


    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onResume() {
        // Order matters here: the listener is registered first, then a pending command runs, and
        // only after that is the last level redrawn, so the screen matches the VPN state even if
        // the command or an unseen change altered it.
        super.onResume();
        VpnStatus.addStateListener(this);

        checkSelectorCommand();
        slidToRight = false;

        stateChanged(lastLevel);
    }

    @Override
    public void onDestroy() {
        // Both background threads end on interrupt: longTimeThread returns from its sleep, and
        // timeUpdateThread leaves its loop when sleep throws InterruptedException.
        super.onDestroy();
        VpnStatus.removeStateListener(this);
        longTimeThread.interrupt();
        if (timeUpdateThread != null) {
            timeUpdateThread.interrupt();
        }
    }

    /**
     * The connect request carries the tag "connect", so cancelling by that tag stops a reply that
     * is still in flight from launching a profile after the user has chosen to disconnect. The
     * screen is reset right away only when the remote stop call throws; otherwise it changes when
     * VpnStatus reports the new level. When mService is null, nothing is stopped here.
     */
    void disconnect() {
        AndroidNetworking.cancel("connect");
        ProfileManager.setConntectedVpnProfileDisconnected(getActivity());
        if (mainActivity.mService != null) {
            try {
                mainActivity.mService.stopVPN(false);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
                setDisconnected();
            }
        }
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds; for example 3725 gives 1 h, 125 s
     * left, 2 min and 5 s, so "01:02:05". Hours do not wrap at 24, so 90000 gives "25:00:00".
     */
    private String secondsToTime(long timeElapsed) {
        long hours = timeElapsed / 3600;
        long minutes = (timeElapsed % 3600)/60;
        long seconds = timeElapsed % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mainActivity and sharedPref are set in onCreate, which runs before this method, so the
        // broadcast manager and the preferences below can use them.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        mainView = view;
        ivCurrentFlag = view.findViewById(R.id.ivCurrentFlag);
        txtButton = view.findViewById(R.id.txtButton);
        txtStatusBody = view.findViewById(R.id.txtStatusBody);
        // In television UI mode the prompt says "press" rather than "tap", because the button is
        // reached with a remote.
        txtButton.setText(getString((runningOnAndroidTV()?R.string.press_to_connect:R.string.tap_to_connect)));
        txtStatusBody.setText(R.string.disconnected_body);
        txtConnectionTime = view.findViewById(R.id.txtConnectionTime);
        txtConnectionTimeTitle = view.findViewById(R.id.txtConnectionTimeTitle);
        tvIPAddress = view.findViewById(R.id.tvIPAddress);
        ivIPSecure = view.findViewById(R.id.ivIPSecure);
        tvPress = view.findViewById(R.id.txtPress);
        ivWorking = view.findViewById(R.id.pbWorking);
        txtCurrentLocation = view.findViewById(R.id.txtCurrentLocation);

        view.findViewById(R.id.btnConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnConnect_click(view);
            }
        });

        broadcast = LocalBroadcastManager.getInstance(mainActivity);

        sharedPref = mainActivity.getSharedPreferences("PREFS", 0);

        // Started once per fragment instance and stopped when it is destroyed. Every second it
        // posts the elapsed connection time to the view and broadcasts it as a "time"
        // STATUS_UPDATE. A start time of 0 shows 00:00:00.
        if (timeUpdateThread == null) {
            timeUpdateThread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            try {
                                // The service is polled only while the fragment is attached and
                                // the service is bound; otherwise this tick does nothing and the
                                // loop sleeps again.
                                if (getActivity() != null && ((MainActivity) getActivity()).mService != null) {
                                    final long startTime = ((MainActivity) getActivity()).mService.getTime();
                                    // getTime gives the start time in milliseconds. For example, a
                                    // start 65,400 ms ago gives 65 whole seconds, which shows as
                                    // "00:01:05".
                                    final long timeElapsed = System.currentTimeMillis() - startTime;
                                    // The view update and the broadcast are posted because views
                                    // may only be changed on the UI thread, and this loop runs on
                                    // its own thread.
                                    mainView.post(() -> {
                                        txtConnectionTime.setText((startTime == 0 ? "00:00:00" : secondsToTime(timeElapsed / 1000)));
                                        Intent intent = new Intent("STATUS_UPDATE");
                                        intent.putExtra("type", "time");
                                        intent.putExtra("time", (startTime == 0 ? "00:00:00" : secondsToTime(timeElapsed / 1000)));
                                        broadcast.sendBroadcast(intent);

                                    });
                                }
                            } catch (RemoteException ignored) {
                            }
                            sleep(1000);
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            };
            timeUpdateThread.start();
        }

        view.findViewById(R.id.currentLocationContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.switchToLocations();
            }
        });

        // The view is built without the fade, so the status bar and the drawables are set
        // straight to the colour isGreen calls for. A view recreated while connected starts green.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainActivity.getWindow().setStatusBarColor((isGreen?cGreenTop:cBlueTop).toInt());
        }
        // startTransition(0) jumps both drawables straight to their second, green layer, so a view
        // recreated while connected shows no fade.
        if (isGreen) {
            ((TransitionDrawable) ((ImageView) view.findViewById(R.id.imgConnect)).getDrawable()).startTransition(0);
            ((TransitionDrawable) view.findViewById(R.id.mainLayout).getBackground()).startTransition(0);
        }

        // On first creation the cached list is loaded at once so the screen has a location
        // straight away, and then a network refresh is started; the flag keeps later view
        // recreations from repeating this.
        if (!initialLocationsDone) {
            locations = new ArrayList<>();
            getCachedLocations();
            getLocations();
            initialLocationsDone = true;
        } else {
            cityChanged();
        }

        return view;
    }

    /**
     * Reads the current UI mode from the system service; only UI_MODE_TYPE_TELEVISION counts as
     * TV.
     */
    private boolean runningOnAndroidTV() {
        UiModeManager uiModeManager = (UiModeManager) getContext().getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getActivity().getApplicationContext();
        mainWindow = getActivity().getWindow();
        // Directory where doConnect writes ca.crt, user.crt and user.key and where the profile
        // points to them.
        filePath = getActivity().getFilesDir().getPath();
        mainActivity = (MainActivity)getActivity();
        sharedPref = mainActivity.getSharedPreferences("PREFS", 0);

        if (longTimeThread == null) {
            // Counts connectTimer down once a second. Only the step from 1 to 0 posts the
            // slow-connection message, so doConnect's 10 shows it about ten seconds later unless a
            // connected state sets the timer to -1 first. The timer then stays at 0 until the next
            // doConnect.
            longTimeThread = new Thread() {
                @Override
                public void run() {
                    while (true) {
                        // Locks the same monitor that the connected branch of stateChanged uses
                        // when it sets the timer to -1.
                        synchronized (MainFragment.this) {
                            if (connectTimer > 0) {
                                connectTimer--;
                                if (connectTimer == 0) {
                                    mainView.post(() -> txtStatusBody.setText("Things are taking a little longer than expected.  Please wait."));
                                }
                            }
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            };

            longTimeThread.start();
        }
    }

    /**
     * Any type beginning "streaming_" is looked up as plain "streaming"; for example (12,
     * "streaming_x") matches the entry with city id 12 and type "streaming". The first match in
     * list order is returned, and null if there is none.
     */
    private Location findLocationByCityIdAndType(int cityId, String type) {
        if (type.startsWith("streaming_")) type = "streaming";
        for(Location location : locations) {
            if(location.cityId == cityId && location.type.equals(type)) {
                return location;
            }
        }
        return null;
    }

    public String locationsString() {
        // Sorts the shared list in place by the joined string country + city + type, so the order
        // later seen by setCurrentLocation's first-entry fallback changes too.
        Collections.sort(locations, new Comparator<Location>() {
            public int compare(final Location object1, final Location object2) {
                return (object1.countryName + object1.cityName + object1.type).compareTo(object2.countryName + object2.cityName + object2.type);
            }
        });
        // Joins each entry's toString with ":"; an empty list gives an empty string.
        String returnString = "";
        for(Location location : locations) {
            if (!returnString.equals("")) returnString += ":";
            returnString += location.toString();
        }
        return returnString;
    }

    public void getCachedLocations() {
        // A missing cache reads as "[]", which leaves the list empty and skips setCurrentLocation.
        String locationListStr = sharedPref.getString("locations", "[]");

        locations.clear();

        try {
            // If the stored text fails to parse, or an entry fails to parse, the method stops:
            // entries already added stay in the list and no current location is chosen from this
            // call.
            JSONArray jsonLocations = new JSONArray(locationListStr);
            for(int i = 0; i < jsonLocations.length(); i++) {
                locations.add(new Location(jsonLocations.getJSONObject(i)));
            }
            if (!currentLocationSet) {
                setCurrentLocation();
            }
        } catch (JSONException e) {
            return;
        }

    }

    public boolean hasStreamingLocations() {
        // The disable_streaming flag, written by the locations response, takes precedence;
        // otherwise the result is true when any entry has city id 7 or 11.
        if (sharedPref.getBoolean("disable_streaming", false)) return false;
        for(Location l: locations) {
            if (l.cityId == 7 || l.cityId == 11) return true;
        }
        return false;
    }

    private void saveCachedLocations() {
        JSONArray jsonLocations = new JSONArray();
        for(Location location : locations) {
            jsonLocations.put(location.toJSON());
        }
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putString("locations", jsonLocations.toString());
        // commit writes synchronously, in the format that getCachedLocations reads back through
        // the Location(JSONObject) constructor.
        ed.commit();
    }

    public void getLocations() {
        // Prefers the attached activity as context, then the saved mainActivity; if both are null
        // no request is made.
        if (getActivity() != null) {
            getLocations(getActivity());
        } else if (mainActivity != null) {
            getLocations(mainActivity);
        }
    }

    public void getLocations(Context c) {
        sharedPref = c.getSharedPreferences("PREFS", 0);
        // The blocking dialog is shown only when the fragment is attached and the list is still
        // empty, such as on a first run with no cache; it stays up until the reply or the error
        // handler dismisses it.
        if (getActivity() != null) {
            progress = new ProgressDialog(c);
            if (locations.size() == 0) {
                progress.setTitle(R.string.loading_locations_title);
                progress.setMessage(getString(R.string.loading_locations));
                progress.setCancelable(false);
                progress.show();
            }
        }
        // The stored API key goes in the X-Api-Key header; when no key is stored, the literal
        // default "__NONE__" is sent.
        String apiKey = sharedPref.getString("api_key", "__NONE__");
        AndroidNetworking.get("https://api.service.example/api/locations")
                .addHeaders("X-Api-Key", apiKey)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (locations == null) {
                                locations = new ArrayList<Location>();
                            }
                            // The list is rebuilt from scratch. Each city adds one entry per
                            // listed type, so a city with types ["normal","streaming"] gives two
                            // entries with the same id; a city with no types array gives a single
                            // "normal" entry.
                            locations.clear();
                            JSONArray countriesJSON = response.getJSONArray("data");
                            for(int i = 0; i < countriesJSON.length(); i++) {
                                JSONObject country = countriesJSON.getJSONObject(i);
                                String countryName = country.getString("name");
                                JSONArray citiesJSON = country.getJSONArray("cities");
                                // The flag is written for each country that carries the field, so
                                // when several carry it the last one decides.
                                if (country.has("disableStreaming")) {
                                    SharedPreferences.Editor ed = sharedPref.edit();
                                    ed.putBoolean("disable_streaming", country.getInt("disableStreaming") == 1);
                                    ed.apply();
                                }
                                for(int ii = 0; ii < citiesJSON.length(); ii++) {
                                    JSONObject city = citiesJSON.getJSONObject(ii);
                                    JSONArray types = city.optJSONArray("types");
                                    if (types == null) {
                                        types = new JSONArray();
                                        types.put("normal");
                                    }
                                    for(int iii = 0; iii < types.length(); iii++) {
                                        String type = types.getString(iii);
                                        String cityName = city.getString("name");
                                        int cityId = city.getInt("id");

                                        Location l = new Location();
                                        l.cityId = cityId;
                                        l.countryName = countryName;
                                        l.cityName = cityName;
                                        l.type = type;
                                        locations.add(l);
                                    }
                                }
                            }

                            // A location is picked only if none has been picked yet, and only a
                            // fully parsed list is saved to the cache.
                            if (!currentLocationSet) {
                                setCurrentLocation();
                            }
                            saveCachedLocations();
                            if(progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                        } catch(JSONException e) {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                        }

                    }
                    @Override
                    public void onError(ANError error) {
                        // On a network error the list keeps whatever the cache had loaded.
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                    }
                });

    }

    /**
     * Needs both a list and a view; without them currentLocationSet stays false, so a later load
     * tries again. The choice order is: the stored city and type if they are still listed, then
     * the stored "best_city" id, then the first entry. cityChanged is posted so it runs on the UI
     * thread.
     */
    private void setCurrentLocation() {
        if (locations.size() == 0) return;
        if (mainView == null) return;
        currentLocationSet = true;
        int currentCity = sharedPref.getInt("current_city", 0);
        String currentCityType = sharedPref.getString("current_city_type", "normal");
        // A stored id of 0 means no city has been chosen yet.
        if (currentCity != 0 && findLocationByCityIdAndType(currentCity, currentCityType) != null) {
            mainView.post(() -> cityChanged());
            return;
        }
        // When best_city is missing it reads as -1.
        int bestCity = sharedPref.getInt("best_city", -1);
        for(Location l: locations) {
            if (l.cityId == bestCity) {
                setCurrentCity(l.cityId);
                mainView.post(() -> cityChanged());
                return;
            }
        }

        setCurrentCity(locations.get(0).cityId);
        mainView.post(() -> cityChanged());
    }

    /**
     * If the slow-connection countdown has already reached 0, the message is kept, so a redraw
     * while connecting does not wipe it.
     */
    public void setConnecting() {
        txtButton.setText(R.string.connecting_title);
        if (connectTimer == 0) {
            txtStatusBody.setText("Things are taking a little longer than expected.  Please wait.");
        } else {
            txtStatusBody.setText("");
        }
        txtConnectionTime.setVisibility(View.INVISIBLE);
        txtConnectionTimeTitle.setVisibility(View.INVISIBLE);
        currentStatus = "connecting";
        ivWorking.setVisibility(View.VISIBLE);
    }

    public void setDisconnected() {

        txtButton.setText(getString((runningOnAndroidTV()?R.string.press_to_connect:R.string.tap_to_connect)));
        txtStatusBody.setText(R.string.disconnected_body);
        txtConnectionTime.setVisibility(View.INVISIBLE);
        txtConnectionTimeTitle.setVisibility(View.INVISIBLE);
        currentStatus = "disconnected";
        ivWorking.setVisibility(View.INVISIBLE);
    }

    public void stateChanged(ConnectionStatus level) {
        // All view work is posted to mainView's queue so that it runs on the UI thread; this needs
        // onCreateView to have set mainView.
        this.mainView.post(() -> {
            // Not connected is handled as disconnected, connected as connected and any other level
            // as connecting.
            if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                setDisconnected();
                // NetworkMonitorService is started while not connected and stopped once connected.
                mainActivity.startService(new Intent(mainActivity, NetworkMonitorService.class));
                broadcastStatus();
                // Applies a city chosen while connected: the id, the type and the display names
                // are committed, then the location row is redrawn and the pending id is cleared.
                if (setCityOnDisconnect > 0) {
                    SharedPreferences.Editor ed = sharedPref.edit();
                    ed.putInt("current_city", setCityOnDisconnect);
                    ed.putString("current_city_type", setCityTypeOnDisconnect);
                    Location l = findLocationByCityIdAndType(setCityOnDisconnect, setCityTypeOnDisconnect);
                    ed.putString("current_city_s", l.cityName);
                    ed.putString("current_country_s", l.countryName);
                    ed.commit();
                    cityChanged();
                    setCityOnDisconnect = 0;
                }
                // Finishes a "connectcity" command that had to disconnect first.
                if (connectOnDisconnect) {
                    doConnect();
                    connectOnDisconnect = false;
                }
            } else if(level != ConnectionStatus.LEVEL_CONNECTED) {
                setConnecting();
                broadcastStatus();
            } else { //Connected
                synchronized (this) {
                    connectTimer = -1;
                }
                mainActivity.stopService(new Intent(mainActivity, NetworkMonitorService.class));
                txtButton.setText((runningOnAndroidTV()?R.string.press_to_disconnect:R.string.tap_to_disconnect));
                txtStatusBody.setText(R.string.connected_body);
                txtConnectionTime.setVisibility(View.VISIBLE);
                txtConnectionTimeTitle.setVisibility(View.VISIBLE);
                currentStatus = "connected";
                ivWorking.setVisibility(View.INVISIBLE);
                broadcastStatus();
            }
            // The colour follows the same split: green only for connected. setToGreen and
            // setToBlue ignore calls that would not change the colour.
            if(level == ConnectionStatus.LEVEL_CONNECTED) {
                setToGreen();
            } else {
                setToBlue();
            }
        });
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        // Stores the level before redrawing so onResume can replay it later.
        lastLevel = level;
        stateChanged(level);
    }
    @Override
    public void setConnectedVPN(String uuid) {
    }


    public void broadcastStatus() {
        // Receivers tell this message apart from the once-a-second timer broadcast by its "type"
        // extra, which is "status" here and "time" there.
        Intent intent = new Intent("STATUS_UPDATE");
        intent.putExtra("type", "status");
        intent.putExtra("status", currentStatus);
        broadcast.sendBroadcast(intent);
    }

    public void setToGreen() {
        setToGreen(1000);
    }

    /**
     * Fades the button image and the layout background to their second layers with
     * TransitionDrawable, and animates the status bar separately. The Animation is used only for
     * its timing: applyTransformation receives interpolatedTime from 0 to 1 and sets the status
     * bar to cBlueTop.fadeTo(cGreenTop, t). isGreen is set at once, not when the fade ends.
     */
    public void setToGreen(int duration) {
        if(isGreen) return;
        ImageView imgConnect = getView().findViewById(R.id.imgConnect);
        TransitionDrawable dConnect = (TransitionDrawable) imgConnect.getDrawable();
        dConnect.startTransition(duration);
        ConstraintLayout cl = getView().findViewById(R.id.mainLayout);
        TransitionDrawable drawable = (TransitionDrawable)cl.getBackground();
        drawable.startTransition(duration);
        Animation an = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                int newColor = cBlueTop.fadeTo(cGreenTop, interpolatedTime);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mainWindow != null) {
                    mainWindow.setStatusBarColor(newColor);
                }
            }
        };
        an.setDuration(duration);
        an.setFillAfter(true);
        an.setFillEnabled(true);
        // The animation start is posted to the layout's queue instead of being started inline.
        cl.post(() -> cl.startAnimation(an));
        isGreen = true;
    }

    public void setToBlue() {
        setToBlue(1000);
    }

    /**
     * Mirror of setToGreen: reverseTransition fades both drawables back to their first layers, and
     * the status bar goes from green to blue.
     */
    public void setToBlue(int duration) {
        if(!isGreen) return;

        ImageView imgConnect = getView().findViewById(R.id.imgConnect);
        TransitionDrawable dConnect = (TransitionDrawable) imgConnect.getDrawable();
        dConnect.reverseTransition(duration);
        ConstraintLayout cl = getView().findViewById(R.id.mainLayout);
        TransitionDrawable drawable = (TransitionDrawable)cl.getBackground();
        drawable.reverseTransition(duration);
        Animation an = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                int newColor = cGreenTop.fadeTo(cBlueTop, interpolatedTime);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mainWindow != null) {
                    mainWindow.setStatusBarColor(newColor);
                }
            }
        };
        an.setDuration(duration);
        an.setFillAfter(true);
        an.setFillEnabled(true);
        cl.post(() -> cl.startAnimation(an));
        isGreen = false;
    }

    /**
     * A tap while connecting also disconnects, which cancels the attempt. The screen turns blue
     * and shows the disconnecting text at once, without waiting for a state callback.
     */
    public void btnConnect_click(View v) {
        if (currentStatus.equals("disconnected")) {
            doConnect();
        } else if (currentStatus.equals("connected") || currentStatus.equals("connecting")) {
            setToBlue();
            txtButton.setText(R.string.disconnecting_title);
            txtStatusBody.setText(R.string.disconnecting_body);
            ivWorking.setVisibility(View.VISIBLE);
            disconnect();
        }
    }

    void doConnect() {
        // currentLocation is null when the stored city and type are no longer in the list, for
        // example after a refresh has dropped that city.
        if (currentLocation() == null) {
            Toast.makeText(appContext, "This location is no longer available.  Please choose another.", Toast.LENGTH_LONG).show();
            setDisconnected();
        } else {
            // Starts the ten-second countdown to the slow-connection message.
            connectTimer = 10;
            setConnecting();

            // The city is captured here so the reply builds a profile for the city that was
            // requested, even if the selection changes while the request is in flight.
            final int connectCityId = currentLocation().cityId;
            final String connectCityType = currentLocation().type;

            String version;
            try {
                // If the package lookup fails, an empty version string is sent.
                version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                version = "";
            }

            JSONObject bodyJSON = new JSONObject();
            try {
                bodyJSON.put("cityid", connectCityId);
                bodyJSON.put("type", connectCityType);
                bodyJSON.put("app", "zendenex_android");
                bodyJSON.put("appversion", version);
                bodyJSON.put("devicename", sharedPref.getString("uuid", "__NONE__"));
            } catch (JSONException e) {

            }
            String apiKey = sharedPref.getString("api_key", "__NONE__");
            // The tag "connect" is what disconnect cancels by.
            AndroidNetworking.post("https://api.service.example/api/session/connect")
                    .addJSONObjectBody(bodyJSON)
                    .addHeaders("X-Api-Key", apiKey)
                    .setTag("connect")
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // A "fail" result shows the server's reason, or the generic
                                // connect error when there is no reason, and resets the screen.
                                if (response.getString("result").equals("fail")) {

                                    try {
                                        Toast.makeText(appContext, response.getString("reason"), Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                         Toast.makeText(appContext, R.string.connect_error, Toast.LENGTH_LONG).show();
                                    }
                                    setDisconnected();

                                } else if (response.getString("result").equals("success")) {
                                    String openvpnConfig = response.getJSONObject("data").getString("openvpn_config");

                                    // parse the openvpn config: extract the inline ca, cert and key blocks and the verify-x509-name
                                    String[] configLines = openvpnConfig.split("\n");
                                    String ca = "";
                                    String cert = "";
                                    String key = "";
                                    String verify_x509_name = "";
                                    boolean processingCA = false;
                                    boolean processingCert = false;
                                    boolean processingKey = false;
                                    for (String configLine : configLines) {
                                        if (configLine.trim().equals("<ca>")) {
                                            processingCA = true;
                                        } else if (configLine.trim().equals("</ca>")) {
                                            processingCA = false;
                                        } else if (configLine.trim().equals("<cert>")) {
                                            processingCert = true;
                                        } else if (configLine.trim().equals("</cert>")) {
                                            processingCert = false;
                                        } else if (configLine.trim().equals("<key>")) {
                                            processingKey = true;
                                        } else if (configLine.trim().equals("</key>")) {
                                            processingKey = false;
                                        } else if (processingCA) {
                                            ca += configLine + "\n";
                                        } else if (processingCert) {
                                            cert += configLine + "\n";
                                        } else if (processingKey) {
                                            key += configLine + "\n";
                                        }
                                        // Each line is also split on whitespace. For a line
                                        // "verify-x509-name srv name" the second token, "srv", is
                                        // kept; if several such lines appear, the last one wins.
                                        String[] configParams = configLine.trim().split("\\s");
                                        if (configParams[0].equals("verify-x509-name")) {
                                            verify_x509_name = configParams[1];
                                        }
                                    }

                                    try {
                                        // The three files are overwritten on each connect; if any
                                        // write fails, the attempt ends with a message and a
                                        // disconnected screen.
                                        BufferedWriter writer = new BufferedWriter(new FileWriter(filePath + "/ca.crt"));
                                        writer.write(ca);
                                        writer.close();
                                        writer = new BufferedWriter(new FileWriter(filePath + "/user.crt"));
                                        writer.write(cert);
                                        writer.close();
                                        writer = new BufferedWriter(new FileWriter(filePath + "/user.key"));
                                        writer.write(key);
                                        writer.close();
                                    } catch(Exception e) {
                                        setDisconnected();
                                        Toast.makeText(appContext, "Could not configure connection.  Please contact support.", Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    String hostname = response.getJSONObject("data").getString("hostname");
                                    String username = response.getJSONObject("data").getString("username");
                                    String password = response.getJSONObject("data").getString("password");
                                    boolean hasPrivateRoutes = false;
                                    // A nonzero hasPrivateRoutes turns off both default routes
                                    // below; when the field is missing it counts as false.
                                    if(response.getJSONObject("data").has("hasPrivateRoutes")) {
                                        hasPrivateRoutes = response.getJSONObject("data").getInt("hasPrivateRoutes") != 0;
                                    }

                                    Location l = findLocationByCityIdAndType(connectCityId, connectCityType);

                                    UUID vpnUUID = UUID.randomUUID(); // fresh UUID so a new profile is created

                                    VpnProfile p = null;
                                    // Builds the profile, stores it as the temporary profile and
                                    // repeats until ProfileManager can find it under vpnUUID. The
                                    // UUID stays the same across passes, so the loop condition
                                    // looks up the profile this pass stored.
                                    do {
                                        p = new VpnProfile(l.cityName + ", " + l.countryName);
                                        int port = sharedPref.getInt("openvpn_port", 1194); // default to port 1194
                                        // A stored port of 0 draws a new random port on each pass;
                                        // for example Math.random() = 0.4995 gives 0.4995 × 1001 =
                                        // 499.9995, plus 7000, cast down to 7499.
                                        if (port == 0) {
                                            port = (int)(Math.random()*1001+7000); // 7000-8000
                                        }

                                        p.mConnections[0].mServerName = hostname;
                                        SharedPreferences.Editor ed = sharedPref.edit();
                                        // The chosen host and port are saved as last_hostname and
                                        // last_port.
                                        ed.putString("last_hostname", hostname);
                                        ed.putInt("last_port", port);
                                        ed.apply();
                                        p.mConnections[0].mServerPort = String.valueOf(port);
                                        // Any stored protocol other than "UDP" gives TCP.
                                        p.mConnections[0].mUseUdp = (sharedPref.getString("openvpn_proto", "UDP").equals("UDP"));

                                        // setup the profile
                                        p.mAuthenticationType = VpnProfile.TYPE_USERPASS_CERTIFICATES;
                                        p.mExpectTLSCert = true;
                                        p.mAuth = "SHA1";
                                        p.mCaFilename = filePath + "/ca.crt";
                                        p.mClientCertFilename = filePath + "/user.crt";
                                        p.mClientKeyFilename = filePath + "/user.key";
                                        p.mUsername = username;
                                        p.mPassword = password;
                                        p.mPersistTun = true;
                                        p.mRemoteCN = verify_x509_name;
                                        p.mTunMtu = 1500;
                                        p.mMssFix = 1300;
                                        p.mCustomConfigOptions = "fragment 1300\n";
                                        p.mCipher = "AES-256-CBC";
                                        p.mAllowLocalLAN = true;
                                        p.mIPv6Address = "2000:1:2:3::4";
                                        p.mUseDefaultRoutev6 = true;

                                        // This choice overrides the mUseDefaultRoutev6 set just
                                        // above: without private routes both default routes are
                                        // set, with them both are cleared.
                                        if (hasPrivateRoutes == false) {
                                            p.mUseDefaultRoute = true;
                                            p.mUseDefaultRoutev6 = true;
                                        } else {
                                            p.mUseDefaultRoute = false;
                                            p.mUseDefaultRoutev6 = false;
                                        }

                                        p.setUUID(vpnUUID);
                                        p.mVersion = 0;
                                        // launchVPN and onActivityResult read the profile from
                                        // this field.
                                        mSelectedProfile = p;

                                        ProfileManager.setTemporaryProfile(appContext, p);
                                    } while (ProfileManager.get(appContext, vpnUUID.toString(), 0, 1) == null);

                                    launchVPN();
                                }
                            } catch (JSONException e) {
                                setDisconnected();
                                Toast.makeText(appContext, "Exception!", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(ANError error) {
                            JSONObject errorBody = null;
                            JSONObject dataBody = null;
                            if (error.getErrorBody() != null) {
                                try {
                                    errorBody = new JSONObject(error.getErrorBody());
                                } catch (JSONException e) {
                                    setDisconnected();
                                    return;
                                }
                            }
                            try {
                                try {
                                    if (errorBody == null) {
                                        Toast.makeText(appContext, R.string.connect_error, Toast.LENGTH_LONG).show();
                                    } else {
                                        try {
                                            dataBody = errorBody.getJSONObject("data");
                                        } catch (JSONException e) {

                                        }
                                        if (dataBody != null && dataBody.getString("showCheckout").equals("1")) {
                                            if (!runningOnAmazonDevice()) {
                                                SharedPreferences.Editor ed = sharedPref.edit();
                                                ed.putString("signup_userid", dataBody.getString("userid"));
                                                ed.apply();
                                                Intent intent = new Intent(appContext, PurchaseActivity.class);
                                                if (dataBody.getString("expired").equals("1")) {
                                                    intent.putExtra("EXPIRED", 1);
                                                }
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                getActivity().finish();
                                                return;
                                            }
                                        }
                                        String reason = errorBody.getString("reason");
                                        Toast.makeText(appContext, reason, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(appContext, R.string.connect_error, Toast.LENGTH_LONG).show();
                                }
                            } finally {
                                setDisconnected();
                            }
                        }
                    });

        }
    }

    /**
     * Compares Build.MANUFACTURER with a fixed name; on a match the checkout screen is skipped and
     * the server's reason is shown.
     */
    private boolean runningOnAmazonDevice() {
        return android.os.Build.MANUFACTURER.equals("Amazon");
    }

    VpnProfile mSelectedProfile;


    void launchVPN() {
        // checkProfile returns a string resource id; any value other than no_error_found ends the
        // launch without a message.
        int vpnok = mSelectedProfile.checkProfile(mainActivity);
        if (vpnok != R.string.no_error_found)
            return;

        // VpnService.prepare returns null when this app already holds VPN permission. In that case
        // the result handler is called at once with RESULT_OK instead of opening the permission
        // dialog.
        Intent intent = VpnService.prepare(mainActivity);
        // Check if we want to fix /dev/tun
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(mainActivity);
        boolean usecm9fix = prefs.getBoolean("useCM9Fix", false);
        boolean loadTunModule = prefs.getBoolean("loadTunModule", false);

        // Both root commands are opt-in preferences and run before the permission step.
        if (loadTunModule)
            execeuteSUcmd("insmod /system/lib/modules/tun.ko");

        if (usecm9fix && !mCmfixed)
            execeuteSUcmd("chown system /dev/tun");

        if (intent != null) {
            // Reports waiting-for-user-input, which stateChanged shows as connecting while the
            // dialog is open.
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                // Ask the user for VPN permission
                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    /**
     * Runs the command through "su -c" and waits for it to exit. Up to 1024 bytes of output are
     * read and thrown away. Exit status 0 sets mCmfixed; I/O and interrupt errors are only logged.
     */
    private void execeuteSUcmd(String command) {
        ProcessBuilder pb = new ProcessBuilder("su", "-c", command);

        try {
            Process p = pb.start();
            int ret = p.waitFor();
            InputStream in = p.getInputStream();
            byte[] buffer = new byte[1024];
            in.read(buffer);
            p.destroy();

            if (ret == 0) {
                mCmfixed = true;
            }
        } catch (InterruptedException | IOException e) {
            VpnStatus.logException("SU command", e);

        }
    }

    /**
     * Reads the stored id and type, defaulting to 0 and "normal", and returns null when no entry
     * matches.
     */
    private Location currentLocation() {
        int currentCity = sharedPref.getInt("current_city", 0);
        String currentCityType = sharedPref.getString("current_city_type", "normal");
        return findLocationByCityIdAndType(currentCity, currentCityType);
    }

    /**
     * Writes the id and the display names. The names come from the "normal" entry for that id; the
     * stored city type is left as it was, unless the city has no normal entry: then its first
     * entry gives the names and the type.
     */
    private void setCurrentCity(int cityId) {
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putInt("current_city", cityId);

        // find name
        Location l = findLocationByCityIdAndType(cityId, "normal");
        // The assignment inside the loop runs only for the first entry with this id, since l is no
        // longer null after it; for example a city listed only as "streaming" stores that type.
        for (Location other : locations) {
            if (l == null && other.cityId == cityId) {
                l = other;
                ed.putString("current_city_type", l.type);
            }
        }

        ed.putString("current_city_s", l.cityName);
        ed.putString("current_country_s", l.countryName);
        ed.apply();
    }

    /**
     * Returns early when the stored city is not in the list, leaving the old flag and text. For
     * "streaming_<name>" types, the flag is the drawable named by the full type and the text is
     * the string "streaming_t_<name>". Other types show "city, country" with the drawable named by
     * the lower-cased country and spaces turned into underscores, so "New Zealand" gives
     * "new_zealand".
     */
    private void cityChanged() {
        Location l = currentLocation();
        if (l == null) return;

        String currentCityType = sharedPref.getString("current_city_type", "normal");

        if (currentCityType.startsWith("streaming_")) {
            ivCurrentFlag.setImageResource(getResId(currentCityType, R.drawable.class));
            txtCurrentLocation.setText(getResId("streaming_t_"+currentCityType.replace("streaming_", ""), R.string.class));
        } else {
            txtCurrentLocation.setText(l.cityName+", "+l.countryName);
            ivCurrentFlag.setImageResource(getResId(l.countryName.toLowerCase(Locale.ROOT).replace(' ', '_'), R.drawable.class));
        }
    }

    /**
     * Looks up a static int field of the given generated R class by name; for a static field the
     * object passed to getInt is ignored. A missing name prints a stack trace and returns -1.
     */
    public static int getResId(String resName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * selectorCmd has the form "command,cityId,type", or is "logout" from SettingsFragment. It is
     * cleared, so a later resume does not run it again.
     */
    public void checkSelectorCommand() {
        if (selectorCmd.isEmpty()) return;
        if (selectorCmd.equals("logout")) {
            selectorCmd = "";
            mainActivity.logout();
            return;
        }
        // For example "connectcity,12,normal" gives cmd "connectcity", city id 12 and type
        // "normal".
        String[] parts = selectorCmd.split(",");
        String cmd = parts[0];
        int cityId = Integer.parseInt(parts[1]);
        String cityType = parts[2];
        // store city & type in shared preferences;
        // while not disconnected a different city is applied once the connection drops
        int currentCityId = sharedPref.getInt("current_city", 0);
        // Only a different city id is deferred while not disconnected; the same city with another
        // type is written straight away.
        if (currentStatus != "disconnected" && cityId != currentCityId) {
            setCityOnDisconnect = cityId;
            setCityTypeOnDisconnect = cityType;
        } else {
            SharedPreferences.Editor ed = sharedPref.edit();
            ed.putInt("current_city", cityId);
            ed.putString("current_city_type", cityType);
            ed.commit();
            cityChanged();
        }

        // "connectcity" connects at once when disconnected; otherwise it sets the reconnect flag
        // and disconnects, and stateChanged's not-connected branch then applies any pending city
        // and calls doConnect. Any other command only changes the city.
        if (cmd.equals("connectcity")) {
            if (currentStatus == "disconnected") {
                doConnect();
            } else {
                connectOnDisconnect = true;
                disconnect();
            }
        }

        selectorCmd = "";
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == START_VPN_PROFILE) {
            // On consent the firstConnect flag is cleared, the profile is marked as recently used
            // and OpenVPN is started with the profile built in doConnect.
            if (result == Activity.RESULT_OK) {
                // firstConnect is written only while it is still true, so later connects skip the
                // write.
                if (sharedPref.getBoolean("firstConnect", true)) {
                    SharedPreferences.Editor ed = sharedPref.edit();
                    ed.putBoolean("firstConnect", false);
                    ed.apply();
                }

                ProfileManager.updateLRU(mainActivity, mSelectedProfile);
                VPNLaunchHelper.startOpenVpn(mSelectedProfile, mainActivity.getBaseContext());

            } else if (result == Activity.RESULT_CANCELED) {
                // User does not want us to start
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled,
                        ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }

    }

}
