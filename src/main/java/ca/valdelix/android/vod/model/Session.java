package ca.valdelix.android.vod.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ca.valdelix.android.vod.subscription.content.Content;
import ca.valdelix.android.vod.subscription.content.Rental;

import net.openid.appauth.AuthState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in customer: the profile from the customer info response, the wishlist and orders
 * once loaded, and the AppAuth state saved in the default SharedPreferences.
 */
public class Session {

    private static final String PREF_AUTH_STATE = "auth_state";

    private boolean signedIn = false;
    private String apiKey;
    private boolean direct = false;
    private int pageNumber = 1;

    /**
     * The customer's rating limits, null until the profile is loaded.
     */
    public String movieRating;
    public String tvRating;

    /**
     * Subscription id -> subscription name; empty until the profile is loaded.
     */
    public Map<String, String> subscriptions = new HashMap<String, String>();

    /**
     * The wishlist, null until loaded.
     */
    public ArrayList<Content> items;

    /**
     * The rentals, null until loaded.
     */
    public ArrayList<Rental> rentals;

    /**
     * True once a profile is loaded.
     */
    public boolean isSignedIn() {
        return signedIn;
    }

    /**
     * True for a direct (satellite) customer.
     */
    public boolean isDirect() {
        return direct;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getMovieRating() {
        return movieRating;
    }

    public String getTvRating() {
        return tvRating;
    }

    /**
     * A new map holding "key" when the API key is known, so callers may add to it.
     */
    public Map<String, String> toParams() {
        Map<String, String> params = new HashMap<String, String>();
        if (apiKey != null) {
            params.put("key", apiKey);
        }
        return params;
    }

    /**
     * Reads key, direct, movie_rating, tv_rating and subscriptions from the customer info JSON.
     * A missing key throws and leaves the session as it was.
     */
    public void loadProfile(JSONObject json) throws JSONException {
        String key = json.getString("key");
        Map<String, String> names = new HashMap<String, String>();
        JSONObject jsonSubscriptions = json.optJSONObject("subscriptions");
        if (jsonSubscriptions != null) {
            Iterator<String> it = jsonSubscriptions.keys();
            while (it.hasNext()) {
                String id = it.next();
                names.put(id, jsonSubscriptions.getString(id));
            }
        }

        apiKey = key;
        direct = json.optBoolean("direct", false);
        movieRating = json.optString("movie_rating", null);
        tvRating = json.optString("tv_rating", null);
        // Filled in place: screens keep a reference to this map.
        subscriptions.clear();
        subscriptions.putAll(names);
        signedIn = true;
    }

    public void setItems(ArrayList<Content> items) {
        this.items = items;
    }

    /**
     * True when the wishlist holds the title with this id.
     */
    public boolean containsItem(long id) {
        if (items == null) {
            return false;
        }
        for (Content item : items) {
            if (item != null && item.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a rental is for the title with this id.
     */
    public boolean containsRental(long id) {
        if (rentals == null) {
            return false;
        }
        for (Rental rental : rentals) {
            if (rental != null && rental.getAsset() != null && rental.getAsset().getId() == id) {
                return true;
            }
        }
        return false;
    }

    public void resetPageNumber() {
        pageNumber = 1;
    }

    public void saveAuthState(AuthState authState, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(PREF_AUTH_STATE, authState.jsonSerializeString()).apply();
    }

    /**
     * The saved AuthState, or null when none is saved.
     */
    public AuthState loadAuthState(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String saved = prefs.getString(PREF_AUTH_STATE, null);
        if (saved == null) {
            return null;
        }
        try {
            return AuthState.jsonDeserialize(saved);
        } catch (JSONException e) {
            Log.e("Session", "Saved auth state is unreadable", e);
            return null;
        }
    }

    /**
     * Forgets the saved AuthState and everything loaded for the customer. The object itself is
     * kept, because screens hold references to it.
     */
    public void reset(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_AUTH_STATE).apply();
        signedIn = false;
        apiKey = null;
        direct = false;
        movieRating = null;
        tvRating = null;
        subscriptions.clear();
        items = null;
        rentals = null;
        pageNumber = 1;
    }
}
