/*
 * List row shown when there are no favourites. It reports its row type so the adapter recycles
 * only matching views, and it reuses a given convertView instead of inflating again.
 */
package com.zendenex;

import android.view.LayoutInflater;
import android.view.View;

public class NoFavourites implements Item {

    public NoFavourites() {
    }

    @Override
    public int getViewType() {
        return LocationAdapter.RowType.NO_FAVOURITES_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.no_favourites, null);
        } else {
            view = convertView;
        }

        return view;
    }
}
