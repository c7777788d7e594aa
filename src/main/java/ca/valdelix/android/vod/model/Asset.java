package ca.valdelix.android.vod.model;

import org.json.JSONObject;

/**
 * One hero-banner entry: {"type","title","uri","image_medium","image_large"}. Only entries of
 * type "asset" open a title; uri is the asset's path under the adapter's content base.
 */
public class Asset {

    private String type;

    private String title;

    private String uri;

    private String mediumImageUrl;

    private String largeImageUrl;

    public Asset(JSONObject json) {
        type = json.optString("type", null);
        title = json.optString("title", null);
        uri = json.optString("uri", null);
        mediumImageUrl = json.optString("image_medium", null);
        largeImageUrl = json.optString("image_large", null);
    }

    public boolean isAsset() {
        return "asset".equalsIgnoreCase(type);
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }

    public String getMediumImageUrl() {
        return mediumImageUrl;
    }

    public String getLargeImageUrl() {
        return largeImageUrl;
    }
}
