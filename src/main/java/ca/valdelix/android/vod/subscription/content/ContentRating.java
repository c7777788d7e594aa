/*
 * Holds two rating codes read from "ofrbrating" and "vchiprating", from JSON or a Parcel;
 * `Content.getRatingCode` returns the first and `Episode.getRatingCode` the second.
 */
package ca.valdelix.android.vod.subscription.content;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ContentRating implements Parcelable {

    private String ofrbRating;
    private String vchipRating;

    /**
     * Field order must match `writeToParcel`.
     */
    private ContentRating(Parcel in) {
        ofrbRating = in.readString();
        vchipRating = in.readString();
    }

    public ContentRating(JSONObject json) {
        if (json != null) {
            // Missing keys give empty strings; a null object leaves both codes null, so callers of
            // the getters may see either.
            ofrbRating = json.optString("ofrbrating");
            vchipRating = json.optString("vchiprating");
        }
    }

    public String getOfrbRating() {
        return ofrbRating;
    }

    public static final Creator<ContentRating> CREATOR = new Creator<ContentRating>() {

        @Override
        public ContentRating createFromParcel(Parcel source) {
            return new ContentRating(source);
        }

        @Override
        public ContentRating[] newArray(int size) {
            return new ContentRating[size];
        }
    };

    public String getVchipRating() {
        return vchipRating;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContentRating that = (ContentRating) o;

        // Null-safe comparison of each of the two codes.
        if (ofrbRating != null ? !ofrbRating.equals(that.ofrbRating) : that.ofrbRating != null)
            return false;
        return !(vchipRating != null ? !vchipRating.equals(that.vchipRating) : that.vchipRating != null);

    }

    @Override
    public int hashCode() {
        // Combines the two code hashes with 31, using 0 for a null code, consistent with `equals`.
        int result = ofrbRating != null ? ofrbRating.hashCode() : 0;
        result = 31 * result + (vchipRating != null ? vchipRating.hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ofrbRating);
        dest.writeString(vchipRating);
    }
}
