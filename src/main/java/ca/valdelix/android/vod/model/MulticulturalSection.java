package ca.valdelix.android.vod.model;

import android.os.Parcel;

import org.json.JSONObject;

/**
 * One language of the multicultural list, {"title","url"}; url is a path under the adapter's
 * content base.
 */
public class MulticulturalSection extends Section {

    public MulticulturalSection(JSONObject json) {
        super(json.optString("title", null), json.optString("url", null));
    }

    public MulticulturalSection(Parcel in) {
        super(in);
    }

    public static final Creator<MulticulturalSection> CREATOR = new Creator<MulticulturalSection>() {

        @Override
        public MulticulturalSection createFromParcel(Parcel source) {
            return new MulticulturalSection(source);
        }

        @Override
        public MulticulturalSection[] newArray(int size) {
            return new MulticulturalSection[size];
        }
    };
}
