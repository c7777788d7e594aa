/*
 * Holds the poster and thumbnail file names for an item, from JSON or a Parcel; `Content.getPath`
 * and `Episode.getPath` append the poster name to an art URL.
 */
package ca.valdelix.android.vod.subscription.content;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Images implements Parcelable {

    private String poster;
    private String thumbnail;

    private Images(Parcel in) {
        poster = in.readString();
        thumbnail = in.readString();
    }

    public Images(JSONObject json) {
        if (json != null) {
            // Missing keys give empty strings; a null object leaves both names null.
            poster = json.optString("poster");
            thumbnail = json.optString("thumbnail");
        }
    }

    public String getPoster() {
        return poster;
    }

    public static final Creator<Images> CREATOR = new Creator<Images>() {

        @Override
        public Images createFromParcel(Parcel source) {
            return new Images(source);
        }

        @Override
        public Images[] newArray(int size) {
            return new Images[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Images images = (Images) o;

        // Null-safe comparison of both names.
        if (poster != null ? !poster.equals(images.poster) : images.poster != null) return false;
        return !(thumbnail != null ? !thumbnail.equals(images.thumbnail) : images.thumbnail != null);

    }

    @Override
    public int hashCode() {
        int result;
        // Uses a 31-based combination of both names, matching `equals`.
        result = (poster != null ? poster.hashCode() : 0);
        result = 31 * result + (thumbnail != null ? thumbnail.hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the private Parcel constructor: poster first, then thumbnail.
        dest.writeString(poster);
        dest.writeString(thumbnail);
    }

}
