/*
 * Builds episode items on top of `Content`, adding the parent URL, the episode and season numbers,
 * a parsed expiry date and an optional parent `Series`. Poster paths come from the parent when one
 * is set, otherwise from a path cut out of "parent_url". Expiry is parsed from
 * "status"/"date_expiry" as a `yyyy-MM-dd` date and replaces the base lookup through the
 * availability status.
 */
package ca.valdelix.android.vod.subscription.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ca.valdelix.android.vod.config.AppConfig;

/**
 * Adds series linkage to `Content`. The Parcel carries the base fields, then `parentUrl`, episode,
 * season, parent, expiry and `path`.
 */
public class Episode extends Content {

    private String parentUrl;
    private int episode;
    private int season;
    private Series parent;
    private Date expiryDate;
    private String path;  // used only when there is no parent

    /**
     * `super(in)` consumes the base fields first, so the reads here start exactly where the base
     * layout ends.
     */
    public Episode(Parcel in) {
        super(in);

        parentUrl = in.readString();
        episode = in.readInt();
        season = in.readInt();
        parent = in.readParcelable(Series.class.getClassLoader());
        // The date was written with `writeSerializable`, so it is read back the same way and cast.
        expiryDate = (Date) in.readSerializable();
        path = in.readString();
    }

    /**
     * The `opt*` reads tolerate missing keys, but a missing "status" or "date_expiry" throws. That
     * is caught, leaving `expiryDate` unset.
     */
    public Episode(JSONObject json) {
        super(json);

        if (json != null) {
            try {
                // `optString` never returns null, giving an empty string when "parent_url" is
                // absent, so the slash search below is what decides whether `path` gets set.
                parentUrl = json.optString("parent_url");
                episode = json.optInt("episode");
                season = json.optInt("season");

                // Build path
                if (parentUrl != null) {
                    int indexOfSlash = parentUrl.indexOf("/");
                    // Keeps the text from the first slash on, e.g. "show/12" gives "/12"; a slash
                    // at index 0 or no slash at all leaves `path` null.
                    if (indexOfSlash > 0) {
                        path = parentUrl.substring(indexOfSlash);
                    }
                }
                // Runs last, so a missing "status" or "date_expiry" only skips the expiry date.
                expiryDate = parseDate(json.getJSONObject("status").getString("date_expiry"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Strict reads: any missing key throws, and the reads after it are skipped. `parent` is set
     * first, so the episode keeps its series either way.
     */
    public Episode(JSONObject json, Series parent) {
        super(json);

        // This constructor never sets `path`, so `getPath` relies on the parent given here.
        this.parent = parent;
        try {
            if (json != null) {
                parentUrl = json.getString("parent_url");
                episode = json.getInt("episode");
                season = json.getInt("season");
                expiryDate = parseDate(json.getJSONObject("status").getString("date_expiry"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for an empty string or for text that does not parse as `yyyy-MM-dd`; the fixed
     * US locale keeps parsing independent of the device locale.
     */
    private Date parseDate(String dateText) {
        Date result = null;

        if (dateText.length() > 0) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                result = sdf.parse(dateText);
            } catch (ParseException e) {}
        }

        return result;
    }

    public static final Creator<Episode> CREATOR = new Creator<Episode>() {

        @Override
        public Episode createFromParcel(Parcel source) {
            return new Episode(source);
        }

        @Override
        public Episode[] newArray(int size) {
            return new Episode[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Episode episode1 = (Episode) o;

        // Compares only the fields this class declares, after requiring the same runtime class.
        if (episode != episode1.episode) return false;
        if (season != episode1.season) return false;
        if (parentUrl != null ? !parentUrl.equals(episode1.parentUrl) : episode1.parentUrl != null)
            return false;
        if (parent != null ? !parent.equals(episode1.parent) : episode1.parent != null)
            return false;
        if (expiryDate != null ? !expiryDate.equals(episode1.expiryDate) : episode1.expiryDate != null)
            return false;
        return !(path != null ? !path.equals(episode1.path) : episode1.path != null);

    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that `equals` compares.
        int result;
        result = (parentUrl != null ? parentUrl.hashCode() : 0);
        result = 31 * result + episode;
        result = 31 * result + season;
        result = 31 * result + (parent != null ? parent.hashCode() : 0);
        result = 31 * result + (expiryDate != null ? expiryDate.hashCode() : 0);
        result = 31 * result + (path != null ? path.hashCode() : 0);
        return result;
    }

    @Override
    public String getRatingCode() {
        // Episodes report the vchip code instead of the base "ofrbrating" code.
        return getContentRating().getVchipRating();
    }

    @Override
    public String getPath() {
        // With a parent, the series path is used; otherwise the art URL, the cut path and the
        // poster are joined, e.g. path "/12" and poster "p.jpg" give `AppConfig.artUrl` followed
        // by "/12/p.jpg".
        return parent != null ? parent.getPath() : AppConfig.artUrl + path + "/" + getImages().getPoster();
    }

    @Override
    public Date getExpiryDate() {
        // Returns the date parsed from JSON, or null when parsing failed or the item came from a
        // null object.
        return expiryDate;
    }

    public String getParentUrl() {
        return parentUrl;
    }

    public int getEpisode() {
        return episode;
    }

    public Series getParent() {
        return parent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first; the reads in the Parcel constructor rely on this order.
        super.writeToParcel(dest, flags);

        dest.writeString(parentUrl);
        dest.writeInt(episode);
        dest.writeInt(season);
        dest.writeParcelable(parent, flags);
        dest.writeSerializable(expiryDate);
        dest.writeString(path);
    }
}
