/*
 * Holds one city or location entry, built directly or from JSON and written back by toJSON using
 * the keys cityId, cityName, countryName, isBestCity and type. isConnected and isFavourite are
 * never read from or written to JSON, so after parsing they keep their defaults of false.
 */
package com.zendenex;

import org.json.JSONException;
import org.json.JSONObject;

public class Location {
    public int cityId;
    public String cityName;
    public String countryName;
    public String type;
    public boolean isBestCity = false;
    public boolean isConnected = false;
    public boolean isFavourite = false;

    public Location() {
    }

    public Location(int cityId, String cityName, String countryName, String type, boolean isBestCity, boolean isConnected, boolean isFavourite) {
        this.cityId = cityId;
        this.cityName = cityName;
        this.countryName = countryName;
        this.isBestCity = isBestCity;
        this.isConnected = isConnected;
        this.isFavourite = isFavourite;
        this.type = type;
    }

    /**
     * Fields are read in order, and the first missing or mistyped key stops parsing silently. With
     * no "countryName", for example, cityId and cityName are set while countryName and type stay
     * null. A missing "type" alone falls back to "normal".
     */
    public Location(JSONObject jsoCity) {
        try {
            this.cityId = jsoCity.getInt("cityId");
            this.cityName = jsoCity.getString("cityName");
            this.countryName = jsoCity.getString("countryName");
            this.isBestCity = jsoCity.getBoolean("isBestCity");
            if (jsoCity.has("type")) {
                this.type = jsoCity.getString("type");
            } else {
                this.type = "normal";
            }
        } catch (JSONException e) {
        }
    }

    public String toString() {
        // The output ends with a trailing comma after type.
        return this.cityId + "," + this.cityName + "," + this.countryName + "," + this.type + ",";
    }

    /**
     * Returns null only when a put throws.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jso = new JSONObject();
            jso.put("cityId", this.cityId);
            jso.put("cityName", this.cityName);
            jso.put("countryName", this.countryName);
            jso.put("isBestCity", this.isBestCity);
            jso.put("type", this.type);
            return jso;
        } catch (JSONException e) {
            return null;
        }
    }
}
