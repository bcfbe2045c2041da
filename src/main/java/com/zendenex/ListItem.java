/*
 * Models one row of the location list, either a city or, when type is "streaming", a streaming
 * entry. getView builds or refills the row, using reflection lookups into the R classes for the
 * flag and streaming texts. Tapping the star calls toggleFavourite, which updates the
 * "s_favourites" preference through Favourites and tells the owning fragment to refresh.
 * imgFavourite and mView are set only by getView, so setFavourite needs a prior getView call.
 */
package com.zendenex;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Locale;

public class ListItem implements Item, View.OnClickListener {
    public int cityId;
    public String cityName;
    public String countryName;
    public boolean isBestCity;
    public boolean isConnected;
    /**
     * Null until getView runs; points at the star of the most recently built row.
     */
    ImageView imgFavourite;
    public boolean isFavourite;
    public SelectorFragment fragment;
    public String type;
    public String streaming_type;

    public String toString() {
        return this.cityId + "," + this.cityName + "," + this.countryName;
    }

    public ListItem(SelectorFragment fragment, int cityId, String cityName, String countryName, String type, boolean isBestCity, boolean isConnected, boolean isFavourite, String streamingType) {
        this.cityId = cityId;
        this.cityName = cityName;
        this.countryName = countryName;
        this.isBestCity = isBestCity;
        this.isConnected = isConnected;
        this.isFavourite = isFavourite;
        this.fragment = fragment;
        this.type = type;
        this.streaming_type = streamingType;
    }

    @Override
    public int getViewType() {
        return LocationAdapter.RowType.LIST_ITEM.ordinal();
    }


    /**
     * Flips the flag, swaps the star icon and rewrites the serialized favourites list. It then
     * applies the edit and notifies the fragment.
     */
    public void toggleFavourite(View view) {

        final SharedPreferences sharedPref = this.fragment.getActivity().getSharedPreferences("PREFS", 0);
        Favourites favDB = new Favourites(sharedPref.getString("s_favourites", ""));

        SharedPreferences.Editor editor = sharedPref.edit();

        int cityIdToToggle = this.cityId;

        // Streaming entries share the favourites list, offset to avoid id clashes
        if (this.type.equals("streaming")) {
            // Example: streaming entry 12 is stored as 5012, so it cannot collide with city 12.
            cityIdToToggle += 5000;
        }

        if (this.isFavourite) {

            this.isFavourite = false;
            ((ImageView) view.findViewById(R.id.ivFavourite)).setImageResource(R.drawable.fav_grey);
            favDB.remove(cityIdToToggle);

            // Only the removal path also deletes the "favourites" key.
            editor.remove("favourites");
            editor.putString("s_favourites", favDB.toString());

        } else {

            this.isFavourite = true;
            ((ImageView) view.findViewById(R.id.ivFavourite)).setImageResource(R.drawable.favorite_star_icon);
            favDB.add(cityIdToToggle);

            editor.putString("s_favourites", favDB.toString());

        }

        editor.apply();
        // apply updates the in-memory preferences at once, so the fragment's refresh sees the new
        // list.
        this.fragment.updateFavourites();


    }

    public void onClick(View source) {

        // findViewById returns the view itself when its own id matches, so this holds only when
        // the tapped view is the star.
        if (source == source.findViewById(R.id.ivFavourite)) {
            toggleFavourite(source);
        }

    }

    public void setFavourite(boolean favourite) {
        this.isFavourite = favourite;
        // Uses the star from the last getView call; it throws if no view has been built yet.
        this.imgFavourite.setImageResource(this.isFavourite ? R.drawable.favorite_star_icon : R.drawable.fav_grey);
    }

    public View mView;

    public View getView(LayoutInflater inflater, View convertView) {
        // Inflates the streaming or city layout only when no view is passed in; a passed-in view
        // is refilled as it is.
        if (convertView == null) {
            if (this.type.equals("streaming")) {
                convertView = inflater.inflate(R.layout.streaming_item, null);
            } else {
                convertView = inflater.inflate(R.layout.location_item, null);
            }
        }
        ImageView imgFlag = (ImageView) convertView.findViewById(R.id.ivFlag);
        this.imgFavourite = (ImageView) convertView.findViewById(R.id.ivFavourite);
        TextView extra = (TextView) convertView.findViewById(R.id.tvExtra);
        TextView city = (TextView) convertView.findViewById(R.id.tvCity);
        TextView country = (TextView) convertView.findViewById(R.id.tvCountry);
        if (this.type.equals("streaming")) {
            this.imgFavourite.setVisibility(View.INVISIBLE);
            // Resource names are built from streaming_type: "abc" looks up drawable streaming_abc
            // and strings streaming_t_abc and streaming_b_abc.
            imgFlag.setImageResource(getResId("streaming_" + this.streaming_type, R.drawable.class));
            ((TextView) convertView.findViewById(R.id.tvTitle)).setText(getResId("streaming_t_" + this.streaming_type, R.string.class));
            ((TextView) convertView.findViewById(R.id.tvDescription)).setText(getResId("streaming_b_" + this.streaming_type, R.string.class));
        } else {
            city.setText(this.cityName);
            country.setText(this.countryName);
            // The flag name is the country lowercased with spaces turned to underscores: "United
            // Kingdom" becomes united_kingdom.
            int res = getResId(this.countryName.toLowerCase(Locale.ROOT).replace(' ', '_'), R.drawable.class);
            imgFlag.setImageResource(res);
        }
        extra.setVisibility(View.GONE);
        imgFlag.setFocusable(false);
        imgFlag.setFocusableInTouchMode(false);
        // Streaming rows keep a hidden star with no listener; city rows get a click listener only
        // off TV.
        if (!this.type.equals("streaming")) {
            if (!ZendeNex.IS_ON_TV) {
                this.imgFavourite.setOnClickListener(this);
            }
            this.imgFavourite.setImageResource(this.isFavourite ? R.drawable.favorite_star_icon : R.drawable.fav_grey);
        }

        this.mView = convertView;
        return convertView;
    }


    // Looks up a resource id by field name in the given R class; -1 if not found
    public static int getResId(String resName, Class<?> c) {
        // getInt ignores its object argument because R fields are static; any reflection failure
        // prints a stack trace.
        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
