/*
 * Holds three advisory strings, for language, violence and sexual content, parsed from JSON or
 * restored from a Parcel, with null-safe value equality over all three.
 */
package ca.valdelix.android.vod.subscription.content;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ContentAdvisory implements Parcelable {

    private String language;
    private String violence;
    private String sexual;

    /**
     * Reads in the order `writeToParcel` writes: language, violence, sexual.
     */
    private ContentAdvisory(Parcel in) {
        language = in.readString();
        violence = in.readString();
        sexual = in.readString();
    }

    public ContentAdvisory(JSONObject json) {
        if (json != null) {
            // A missing key gives an empty string; a null object leaves all three fields null,
            // which `equals` and `hashCode` both handle.
            language = json.optString("language");
            violence = json.optString("violence");
            sexual = json.optString("sexual");
        }
    }

    public static final Creator<ContentAdvisory> CREATOR = new Creator<ContentAdvisory>() {

        @Override
        public ContentAdvisory createFromParcel(Parcel source) {
            return new ContentAdvisory(source);
        }

        @Override
        public ContentAdvisory[] newArray(int size) {
            return new ContentAdvisory[size];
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

        ContentAdvisory that = (ContentAdvisory) o;

        if (language != null ? !language.equals(that.language) : that.language != null)
            return false;
        if (violence != null ? !violence.equals(that.violence) : that.violence != null)
            return false;
        // Two advisories are equal only when each of the three fields matches, with null equal
        // only to null.
        return !(sexual != null ? !sexual.equals(that.sexual) : that.sexual != null);
    }

    @Override
    public int hashCode() {
        // Uses the same 31-based combination as the other content types, with 0 used for a null
        // field.
        int result = language != null ? language.hashCode() : 0;
        result = 31 * result + (violence != null ? violence.hashCode() : 0);
        result = 31 * result + (sexual != null ? sexual.hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(language);
        dest.writeString(violence);
        dest.writeString(sexual);
    }
}
