/*
 * Row contract for the location list: a view-type number and a row view.
 */
package com.zendenex;

import android.view.LayoutInflater;
import android.view.View;

public interface Item {
    int getViewType();

    View getView(LayoutInflater inflater, View convertView);
}
