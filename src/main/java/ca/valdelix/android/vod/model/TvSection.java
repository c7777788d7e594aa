/*
 * Builds a list section from one channel entry of channels JSON: the title, a service name, a type
 * and an absolute image URL, with the two paths taken from a nested "uris" object. Its three own
 * fields travel through a Parcel after Section's title, url and altUrl, so both the Parcel
 * constructor and writeToParcel call super first.
 */
package ca.valdelix.android.vod.model;

import android.os.Parcel;

import org.json.JSONObject;

import ca.valdelix.android.vod.config.AppConfig;

/**
 * One channel of channels.json. uris.movies is the default URL and uris.tv the alternate one;
 * either may be absent (null).
 */
public class TvSection extends Section {

    private String serviceName;

    /**
     * The raw "type" value, kept only so isAssetList can test it.
     */
    private String type;

    private String imageUrl;

    /**
     * The implicit Section() leaves title, url and altUrl null, so each one is filled here only
     * when its key is present.
     */
    public TvSection(JSONObject json) {
        title = json.optString("title", null);
        // "" rather than null, so the service name can be compared without a check.
        serviceName = json.optString("service_name");
        type = json.optString("type", null);

        String imageUri = json.optString("image_uri", null);
        if (imageUri != null) {
            // Plain concatenation with no separator added, so a base "B" and an image_uri "/x.png"
            // give "B/x.png".
            imageUrl = AppConfig.baseUrl + imageUri;
        }

        // Without a "uris" object both paths stay null, and logAndGetUrl then returns null for any
        // tag.
        JSONObject uris = json.optJSONObject("uris");
        if (uris != null) {
            url = uris.optString("movies", null);
            altUrl = uris.optString("tv", null);
        }
    }

    /**
     * Reads serviceName, type and imageUrl in the order writeToParcel writes them, after Section's
     * three strings.
     */
    public TvSection(Parcel in) {
        super(in);
        serviceName = in.readString();
        type = in.readString();
        imageUrl = in.readString();
    }

    public static final Creator<TvSection> CREATOR = new Creator<TvSection>() {

        @Override
        public TvSection createFromParcel(Parcel source) {
            return new TvSection(source);
        }

        @Override
        public TvSection[] newArray(int size) {
            return new TvSection[size];
        }
    };

    /**
     * The test ignores case, so "ASSET_LIST" also matches; a missing type gives false.
     */
    public boolean isAssetList() {
        return "asset_list".equalsIgnoreCase(type);
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(serviceName);
        dest.writeString(type);
        dest.writeString(imageUrl);
    }
}
