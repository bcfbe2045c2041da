/*
 * Shows one tab of selectable VPN locations, built from a colon-separated location string held by
 * the host SelectorTabsActivity. setLocations parses that string into Location records and
 * ListItem rows, choosing rows by node_type and isFavourites and reading the best city, current
 * city and favourites from the PREFS shared preferences; it also wires the row click handler.
 * Clicks, searches and favourite changes all work on two lists: allItems holds every row built,
 * and items holds what the adapter shows. A chosen row becomes a "setcity" or "connectcity"
 * command string handed back through the host activity, which then finishes.
 */
package com.zendenex;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.blinkt.openvpn.core.ConnectionStatus;

import java.util.ArrayList;
import java.util.List;

public class SelectorFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    public LocationAdapter adapter;
    public boolean isFavourites = false;
    public String node_type = "normal";
    public View mainView;
    ListView listView;
    /**
     * One Location per entry parsed by setLocations, or the three fixed city records on the
     * streaming tab; findLocationByCityId searches it to name the city in the connect dialog.
     */
    ArrayList<Location> dataModels;
    ArrayList<Item> items = new ArrayList<>();
    /**
     * Every row setLocations built; setSearch filters from here, so clearing a search brings all
     * rows back.
     */
    ArrayList<Item> allItems = new ArrayList<>();
    /**
     * Position of the row the list reports as selected, or -1 when none is.
     */
    int selectedItem = -1;
    EditText txtSearch;
    int pIndex;
    /**
     * PREFS preferences, assigned on each setLocations call; null before the first one, which
     * favouritesUpdated checks.
     */
    SharedPreferences sharedPref;

    private BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String direction = intent.getStringExtra("type");

            if (direction != "time") {
                return;
            }

            String time = intent.getStringExtra("time");
        }
    };

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static SelectorFragment newInstance(int index, String node_type) {
        SelectorFragment fragment = new SelectorFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(args);
        fragment.pIndex = index;
        fragment.node_type = node_type;
        return fragment;
    }

    /**
     * Brings this tab in line with the stored favourites once setLocations has set sharedPref. The
     * favourites tab is rebuilt because rows join or leave it; other tabs keep their rows and only
     * change a ListItem's flag where the stored set disagrees.
     */
    public void favouritesUpdated() {
        if (sharedPref == null) {
            return;
        }

        if (isFavourites) {
            reloadItems();

            return;
        }
        Favourites myFavourites = new Favourites(sharedPref.getString("s_favourites", ""));

        for (Item item : allItems) {
            try {
                // The NoFavourites placeholder fails this cast and is skipped by the empty catch
                // below, as is any row that raises a NullPointerException.
                ListItem listItem = (ListItem) item;
                int cityId = listItem.cityId;
                // Streaming ids share the favourites set with standard ids through an offset of
                // 5000, so streaming city 7 is stored as 5007 while standard city 7 stays 7.
                if (listItem.type.equals("streaming")) {
                    cityId = cityId + 5000;
                }

                boolean isFavorite = myFavourites.hasCity(cityId);

                if (listItem.isFavourite != isFavorite) {
                    listItem.setFavourite(isFavorite);
                }
            } catch (ClassCastException e) {
            } catch(NullPointerException e) {
            }
        }
    }

    /**
     * Rebuilds rows from the host's current locationsString; skipped while not attached to an
     * activity.
     */
    public void reloadItems() {
        if (getActivity() == null) {
            return;
        }

        setLocations(((SelectorTabsActivity)getActivity()).locationsString);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_selector, container, false);

        listView = (ListView) rootView.findViewById(R.id.list);

        txtSearch = (EditText) rootView.findViewById(R.id.searchBox);
        listView.setItemsCanFocus(true);
        ((ListView) rootView.findViewById(R.id.list)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                selectedItem = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                selectedItem = -1;
            }

        });

        mainView = rootView;

        IntentFilter intentFilter = new IntentFilter("STATUS_UPDATE");

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(listener, intentFilter);

        // listView is assigned above, which setLocations needs because it installs the adapter and
        // the row click listener on it.
        setLocations(((SelectorTabsActivity)getActivity()).locationsString);

        listView = (ListView) rootView.findViewById(R.id.list);

        listView.setOnItemLongClickListener((adapter, v, position, id) -> {
            // The row's view on screen, or a freshly built one if the row is scrolled off, so the
            // toggle can update it.
            View favItem = getViewByPosition(position, listView);

            // A long press toggles a favourite only while the list holds focus and on a location
            // row, not the placeholder of an empty favourites tab.
            if (listView.hasFocus() && items.get(position) instanceof ListItem) {
                ((ListItem) items.get(position)).toggleFavourite(favItem);
            }

            // Returning true consumes the long press, so the list does not also deliver a click
            // that would pick the location.
            return true;
        });

        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        return rootView;
    }

    /**
     * Returns the on-screen child for a visible position, else a new detached view from the
     * adapter. Example: first visible position 10 with 6 children gives a last of 15; pos 12 maps
     * to child 2, while pos 20 has the adapter build a view.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Collects the leading numeric id of each colon-separated entry, skipping empty ones. Example:
     * "7,London,United Kingdom,normal:11,New York City,United States,normal" gives [7, 11]; a
     * non-numeric id throws NumberFormatException.
     */
    private List<Integer> cityIDs(String citiesString) {
        String[] rawCityIDs = citiesString.split(":");
        List<Integer> cityIDs = new ArrayList<Integer>();

        for(String cityString: rawCityIDs) {
            if(!cityString.equals("")) {
                String[] parts = cityString.split(",");

                cityIDs.add(Integer.parseInt(parts[0]));
            }
        }

        return cityIDs;
    }

    /**
     * Rebuilds dataModels, items and allItems from entries of the form "id,city,country,type",
     * then installs a new adapter and click listener. The streaming tab shows a fixed service list
     * filtered by the city ids present; other tabs sort parsed entries into favourites, best city
     * or ordinary rows.
     */
    public void setLocations(String locationsString) {
        sharedPref = getActivity().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        dataModels = new ArrayList<>();

        // Both lists are emptied first so repeated calls, from reloadItems or onResume, never
        // duplicate rows.
        items.clear();
        allItems.clear();
        if (node_type.equals("streaming")) {
            // Each pair is a region code and a service key, the key passed as the last ListItem
            // argument.
            String[][] streamingCities = {
                    {"uk", "netflix_uk"},
                    {"us", "netflix_us"},
                    {"au", "netflix_au"},
                    {"uk", "disney_plus_uk"},
                    {"us", "disney_plus_us"},
                    {"au", "disney_plus_au"},
                    {"uk", "bbc_iplayer"},
                    {"uk", "itv_hub"},
                    {"us", "hbo_now"},
                    {"us", "cbs"},
                    {"au", "abc_iview"},
                    {"au", "10play"},
                    {"au", "9now"},
                    {"au", "7plus"},
                    {"au", "sbs"},
                    {"au", "stan"},
                    {"au", "kayo"},
                    {"au", "foxtel"},
                    {"au", "10_all_access"},
                    {"uk", "youtube_premium_uk"},
                    {"us", "youtube_premium_us"},
                    {"au", "youtube_premium_au"},
                    {"uk", "other_uk"},
                    {"us", "other_us"},
                    {"au", "other_au"},
            };

            List<Integer> cityIDs = cityIDs(locationsString);

            for (String[] city : streamingCities) {
                ListItem listItem;

                // Region "uk" maps to city 7 London, "us" to 11 New York City, and every other
                // code to 50 Sydney.
                if (city[0].equals("uk")) {
                    listItem = new ListItem(this, 7, "London", "United Kingdom", "streaming", false, false, false, city[1]);
                } else if (city[0].equals("us")) {
                    listItem = new ListItem(this, 11, "New York City", "United States", "streaming", false, false, false, city[1]);
                } else {
                    listItem = new ListItem(this, 50, "Sydney", "Australia", "streaming", false, false, false, city[1]);
                }

                // A service appears only when its city id is in locationsString, so a string
                // listing 7 and 50 shows the UK and Australian services and hides the US ones.
                if (cityIDs.contains(listItem.cityId)) {
                    items.add(listItem);
                    allItems.add(listItem);
                }
            }
            dataModels.add(new Location(7, "London", "United Kingdom", "streaming", false, false, false));
            dataModels.add(new Location(11, "New York City", "United States", "streaming", false, false, false));
            dataModels.add(new Location(50, "Sydney", "Australia", "streaming", false, false, false));
        } else {

            // The best city defaults to 0 when none is stored, so no entry is marked best unless
            // one has id 0.
            int bestCityId = sharedPref.getInt("best_city", 0);
            Favourites myFavourites = new Favourites(sharedPref.getString("s_favourites", ""));
            List<ListItem> favourites = new ArrayList<ListItem>();
            List<ListItem> rItems = new ArrayList<ListItem>();
            List<ListItem> streamingRItems = new ArrayList<ListItem>();
            ListItem bestItem = null;

            String[] cities = locationsString.split(":");

            for (String city : cities) {
                if (city.equals("")) {
                    continue;
                }

                // Fields are id, city, country and type; fewer than four parts throws
                // ArrayIndexOutOfBoundsException and a non-numeric id throws
                // NumberFormatException, neither caught here.
                String[] cityParts = city.split(",");

                Location loc = new Location();
                loc.cityId = Integer.parseInt(cityParts[0]);
                loc.cityName = cityParts[1];
                loc.countryName = cityParts[2];
                loc.type = cityParts[3];

                if (loc.cityId == bestCityId) {
                    loc.isBestCity = true;
                }

                int cityId = loc.cityId;
                if (loc.type.equals("streaming")) {
                    cityId = cityId + 5000;
                }

                boolean isFavorite = myFavourites.hasCity(cityId);

                if (isFavorite) {
                    // A streaming entry found in the stored favourites is removed from them and
                    // written back, with the "favourites" key dropped as well, instead of being
                    // marked as a favourite.
                    if (loc.type.equals("streaming")) {
                        SharedPreferences myPreferences
                                = getActivity().getSharedPreferences("PREFS", Context.MODE_PRIVATE);

                        Favourites myFavourites2 = new Favourites(myPreferences.getString("s_favourites", ""));
                        SharedPreferences.Editor myEditor = myPreferences.edit();
                        myFavourites2.remove(loc.cityId + 5000);
                        myEditor.remove("favourites");
                        myEditor.putString("s_favourites", myFavourites2.toString());
                        myEditor.apply();
                    } else {
                        loc.isFavourite = true;
                    }
                }

                // An entry counts as connected only when the last level is not LEVEL_NOTCONNECTED
                // and both the stored current city id and its type match, so standard and
                // streaming entries sharing an id stay apart.
                if (((SelectorTabsActivity) getActivity()).lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED.ordinal() &&
                    sharedPref.getInt("current_city", 0) == loc.cityId &&
                    sharedPref.getString("current_city_type", "normal").equals(loc.type)) {

                    loc.isConnected = true;
                }

                dataModels.add(loc);

                ListItem lItem = new ListItem(
                        this,
                        loc.cityId,
                        loc.cityName,
                        loc.countryName,
                        loc.type,
                        loc.isBestCity,
                        loc.isConnected,
                        loc.isFavourite,
                        ""
                );

                if (loc.type.equals("streaming") && !loc.isConnected) {
                    streamingRItems.add(lItem);
                }

                // Connected entries are left out of every list. The favourites tab admits any type
                // but uses only favourite rows; other tabs keep only entries of their own
                // node_type.
                if ((loc.type.equals(node_type) || isFavourites) && !loc.isConnected) {

                    if (loc.isFavourite && isFavourites) {
                        favourites.add(lItem);
                    } else if (loc.isBestCity && !loc.isConnected) {
                        bestItem = lItem;
                    } else if (!loc.isBestCity && !loc.isConnected) {
                        rItems.add(lItem);
                    }
                }
            }

            if (favourites.size() > 0 && isFavourites) {
                for (ListItem item : favourites) {
                    items.add(item);
                    allItems.add(item);
                }
            }

            if (!isFavourites) {
                if (bestItem != null) {
                    items.add(bestItem);
                    allItems.add(bestItem);
                }

                for (ListItem item: rItems) {
                    items.add(item);
                    allItems.add(item);
                }
            }

            // An empty favourites tab shows a NoFavourites placeholder, which the click and
            // long-press handlers skip because it is not a ListItem.
            if (favourites.size() == 0 && isFavourites) {
                NoFavourites noFavourite = new NoFavourites();
                items.add(noFavourite);
                allItems.add(noFavourite);
            }
        }

        adapter = new LocationAdapter(getActivity(), items);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listView, View itemView, int itemPosition, long itemId) {

                try {
                    ListItem location = (ListItem) items.get(itemPosition);

                    if (!location.isConnected) {
                        int current_city = sharedPref.getInt("current_city", 0);

                        // When the last level is LEVEL_NOTCONNECTED, or the row is the current
                        // city, the choice returns as "setcity"; otherwise doConnect handles it.
                        // Example: a streaming row for city 7 with service other_uk returns
                        // "setcity,7,streaming_other_uk".
                        if (((SelectorTabsActivity) getActivity()).lastLevel == ConnectionStatus.LEVEL_NOTCONNECTED.ordinal() || location.cityId == current_city) {
                            String type = "setcity," + location.cityId + "," + (location.type.equals("streaming") ? "streaming_" + location.streaming_type : location.type);

                            returnWithData(type);
                        } else {
                            doConnect(location.cityId, location.type.equals("streaming") ? "streaming_" + location.streaming_type : location.type);
                        }
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
    }


    public void updateFavourites() {
        ((SelectorTabsActivity) getActivity()).updateFavourites();
    }

    /**
     * Refills items from allItems, keeping a ListItem only when its country or city name contains
     * filter, ignoring case; an empty filter keeps all. Items whose class is not exactly ListItem,
     * such as the placeholder, always stay. adapter must already exist from setLocations.
     */
    public void setSearch(String filter) {
        items.clear();

        for (Item item : allItems) {
            if (item.getClass() == ListItem.class) {
                ListItem listItem = (ListItem) item;

                if (!listItem.countryName.toUpperCase().contains(filter.toUpperCase()) &&
                        !listItem.cityName.toUpperCase().contains(filter.toUpperCase())) {
                    continue;
                }
            }

            items.add(item);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Unless the last level is LEVEL_NOTCONNECTED, this asks for confirmation and returns
     * "connectcity,<id>,<type>" only on Yes, while No leaves the selector open; otherwise the
     * command returns at once. The dialog names come from the Location in dataModels with this id.
     */
    public void doConnect(int cityId, String type) {
        Location location = findLocationByCityId(cityId);

        if (((SelectorTabsActivity) getActivity()).lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED.ordinal()) {
            // already connected; ask first
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Chain together various setter methods to set the dialog characteristics
            builder.setMessage(getString(R.string.about_to_connect, location.cityName + ", " + location.countryName))
                    .setTitle(R.string.about_to_connect_title);

            // Add the buttons
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked Yes
                    String command = "connectcity," + cityId + "," + type;
                    returnWithData(command);
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });

            // Get the AlertDialog from create()
            AlertDialog alertDialog = builder.create();

            // Show alert
            alertDialog.show();
            return;
        }

        String command = "connectcity," + cityId + "," + type;
        returnWithData(command);
    }

    /**
     * Returns the first Location with this id, or null if none; on the streaming tab only ids 7,
     * 11 and 50 are present.
     */
    private Location findLocationByCityId(int cityId) {
        for (Location item : dataModels) {
            if (item.cityId == cityId) {
                return item;
            }
        }

        return null;
    }

    private void returnWithData(String command) {
        ((SelectorTabsActivity)getActivity()).returnWithData(command);
    }

    /**
     * Re-registers the receiver and rebuilds rows from the locations string of the host's
     * mainFragment, for a host that is a MainActivity; any exception is swallowed so resuming goes
     * on.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();

            IntentFilter intentFilter = new IntentFilter("STATUS_UPDATE");

            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(listener, intentFilter);

            setLocations(((MainActivity)getActivity()).mainFragment.locationsString());
        } catch(Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(listener);
    }
}
