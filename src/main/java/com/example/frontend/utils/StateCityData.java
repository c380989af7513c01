/*
 * Loads the state to city lists from a bundled JSON asset into a single lazily created instance
 * and answers lookups from that map. The map is filled once in the constructor, in the file's key
 * order, and is not changed afterwards.
 */
package com.example.frontend.utils;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * States and their cities, read once from the asset state_cities.json
 * ({"State": ["City", ...], ...}), in file order.
 */
public final class StateCityData {

    private static final String TAG = "StateCityData";
    private static StateCityData instance;

    /**
     * LinkedHashMap keeps the states in the order the iterator below returns them, which is the
     * order getStateNames hands out.
     */
    private final Map<String, String[]> citiesByState = new LinkedHashMap<>();

    private StateCityData(Context context) {
        try (InputStream in = context.getAssets().open("state_cities.json")) {
            // The buffer is sized from available() and filled by the loop below until that many
            // bytes have been read.
            byte[] bytes = new byte[in.available()];
            int read = 0;
            while (read < bytes.length) read += in.read(bytes, read, bytes.length - read);
            JSONObject root = new JSONObject(new String(bytes, "UTF-8"));
            for (Iterator<String> it = root.keys(); it.hasNext(); ) {
                String state = it.next();
                JSONArray cities = root.getJSONArray(state);
                String[] names = new String[cities.length()];
                for (int i = 0; i < names.length; i++) names[i] = cities.getString(i);
                // Each city array becomes a plain String array stored under its state name.
                citiesByState.put(state, names);
            }
        } catch (Exception e) {
            // Any failure is only logged; states added before the failure stay in the map, so
            // lookups can return a partial or empty list.
            Log.e(TAG, "Failed to load state and city data", e);
        }
    }

    /**
     * synchronized keeps two threads from both building the map on first use; the application
     * context is passed so no activity is held.
     */
    public static synchronized StateCityData getInstance(Context context) {
        if (instance == null) instance = new StateCityData(context.getApplicationContext());
        return instance;
    }

    public String[] getStateNames() {
        // A new array is built on each call, in the map's stored order.
        return citiesByState.keySet().toArray(new String[0]);
    }

    /** The cities of the state, or an empty array for an unknown state. */
    public String[] getCitiesForState(String stateName) {
        String[] cities = citiesByState.get(stateName);
        // An unknown or null state name gets an empty array instead of null.
        return cities != null ? cities : new String[0];
    }
}
