/*
 * Holds favourite city ids as a set. It is parsed from and written back to a comma-separated
 * string such as "3,17", and empty pieces are skipped when parsing.
 */
package com.zendenex;

import java.util.HashSet;
import java.util.Set;

public class Favourites {

    public Set<Integer> items;

    public Favourites(String data) {
        this.items = new HashSet<>();
        String[] stringIds = data.split(",");
        for (String stringId : stringIds) {
            if (stringId.equals("") == false) {
                // A non-numeric piece throws NumberFormatException out of the constructor.
                this.items.add(Integer.parseInt(stringId));
            }
        }
    }

    public boolean hasCity(int cityId) {
        for (Integer cur : this.items) {
            if (cur == cityId) {
                return true;
            }
        }
        return false;
    }

    public void remove(int cityId) {
        // The int is boxed, so remove(Object) deletes the matching id rather than treating it as
        // an index.
        this.items.remove(cityId);
    }

    public void add(int cityId) {
        this.items.add(cityId);
    }

    @Override
    public String toString() {
        String result = "";
        // The order of ids follows HashSet iteration, not the order they were added.
        for (Integer id : this.items) {
            if (result.equals("") == false) {
                result += ",";
            }
            result = result + id.toString();
        }
        return result;
    }
}
