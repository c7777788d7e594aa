/*
 * Describes one audio track by its name and a closed-captions flag, parsed from JSON or restored
 * from a Parcel.
 */
package ca.valdelix.android.vod.subscription.content;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AudioTrack implements Parcelable {

    private String name;
    private boolean closedCaptions;

    private AudioTrack(Parcel in) {
        name = in.readString();
        // The flag travels as a byte, 1 for true and 0 for false, as `writeToParcel` writes it.
        closedCaptions = in.readByte() == 1;
    }

    public AudioTrack(JSONObject json) {
        if (json != null) {
            // Missing keys give an empty name and `false`; a null object leaves the name null.
            name = json.optString("name");
            closedCaptions = json.optBoolean("cc");
        }
    }

    public static final Parcelable.Creator<AudioTrack> CREATOR = new Parcelable.Creator<AudioTrack>() {

        @Override
        public AudioTrack createFromParcel(Parcel source) {
            return new AudioTrack(source);
        }

        @Override
        public AudioTrack[] newArray(int size) {
            return new AudioTrack[size];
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

        AudioTrack that = (AudioTrack) o;

        if (closedCaptions != that.closedCaptions) return false;
        // Null-safe name comparison: two null names are equal, while a null and a non-null name
        // are not.
        return !(name != null ? !name.equals(that.name) : that.name != null);

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        // Combines the name hash with 1 or 0 for the flag, so it agrees with `equals`.
        result = 31 * result + (closedCaptions ? 1 : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte((byte)(closedCaptions ? 1 : 0));
    }
}
