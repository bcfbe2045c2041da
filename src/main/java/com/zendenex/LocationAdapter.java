package com.zendenex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * List adapter over the selector's rows. It keeps the list it is given, so a caller that refills
 * that list only has to call notifyDataSetChanged. Each row builds its own view.
 */
public class LocationAdapter extends ArrayAdapter<Item> {

    public enum RowType {
        LIST_ITEM, NO_FAVOURITES_ITEM
    }

    private final LayoutInflater inflater;

    public LocationAdapter(Context context, List<Item> items) {
        super(context, 0, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(inflater, convertView);
    }
}
