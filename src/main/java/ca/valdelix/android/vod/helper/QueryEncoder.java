package ca.valdelix.android.vod.helper;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ca.valdelix.android.vod.subscription.content.Person;

/**
 * Text helpers for query strings and display: joins (no trailing separator), search-term
 * cleanup, URL encoding and prices.
 */
public class QueryEncoder {

    /**
     * Joins strings (formats, genres) with ", ". A null list gives "".
     */
    public static String join(List<String> values) {
        return joinAll(values, ", ");
    }

    /**
     * Joins the people's names (cast, directors).
     */
    public static String join(List<Person> people, String separator) {
        StringBuilder sb = new StringBuilder();
        if (people != null) {
            for (Person person : people) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(person.getName());
            }
        }
        return sb.toString();
    }

    /**
     * Joins the map's values, e.g. a customer's subscription names.
     */
    public static String join(Map<String, String> subscriptions, String separator) {
        return joinAll(subscriptions != null ? subscriptions.values() : null, separator);
    }

    private static String joinAll(Collection<String> values, String separator) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * Keeps letters, digits, whitespace, apostrophes and hyphens, collapses whitespace runs to one
     * space and trims. A null term gives "".
     */
    public static String sanitize(String term) {
        if (term == null) {
            return "";
        }
        return term.replaceAll("[^\\p{L}\\p{N}\\s'\\-]", "").replaceAll("\\s+", " ").trim();
    }

    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A Canadian-dollar amount in the app's language (pref_language, else the device's).
     */
    public static String formatPrice(double price, Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_language", Locale.getDefault().getLanguage());
        return NumberFormat.getCurrencyInstance(new Locale(lang, "CA")).format(price);
    }
}
