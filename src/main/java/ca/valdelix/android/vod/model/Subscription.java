/*
 * Holds one subscription entry on top of the `Section` base, built either from a server JSON
 * object or from a Parcel. The JSON constructor copies the text fields and prefixes the medium
 * Android image path with `AppConfig.baseUrl`. It turns each entry of "filters" into a Bundle
 * holding its "uri", "eng" and "fre" strings, keyed by the lowercased filter tag. The first filter
 * key the iterator yields is kept as `sectionTag`, which `logAndGetUrl` falls back to when given
 * no tag. `writeToParcel` writes the base fields first and then this class's fields, in the order
 * the Parcel constructor reads them back.
 */
package ca.valdelix.android.vod.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONObject;

import ca.valdelix.android.vod.config.AppConfig;

public class Subscription extends Section implements Parcelable {

    private String name;

    private String imageUrl;

    private String synopsis;

    private String description;

    private String type;

    private String price;

    /**
     * Maps each lowercased filter tag to a Bundle with "uri", "eng" and "fre" keys; `logAndGetUrl`
     * and `getEnglishTitle` lowercase their tag so the lookup matches.
     */
    private Bundle filters;

    public String sectionTag;

    /**
     * Reads the base fields through `super(in)`, then this class's fields in exactly the order
     * `writeToParcel` writes them; changing one side alone misreads every later field.
     */
    public Subscription(Parcel in) {
        super(in);
        name = in.readString();
        imageUrl = in.readString();
        synopsis = in.readString();
        description = in.readString();
        type = in.readString();
        price = in.readString();
        filters = in.readBundle();
        sectionTag = in.readString();
    }

    public Subscription(JSONObject json) {
        // The `null` fallbacks make a missing key leave the field null rather than an empty
        // string.
        name = json.optString("name", null);
        title = json.optString("title", null);
        synopsis = json.optString("synopsis", null);
        description = json.optString("description", null);
        type = json.optString("type", null);
        price = json.optString("price", null);

        JSONObject imageUris = json.optJSONObject("image_uris");
        if (imageUris != null) {
            // If "medium_android" is missing, `optString` yields an empty string and the URL is
            // just the base URL.
            imageUrl = AppConfig.baseUrl + imageUris.optString("medium_android");
        }

        json.optJSONObject("uris");

        JSONObject filterData = json.optJSONObject("filters");
        Bundle filters = new Bundle();
        Integer i = 0;
        Iterator it = filterData.keys();
        while (it.hasNext()) {
            String tag = (String) it.next();
            // The counter advances before the try, so only the first key iterated can become the
            // section tag; if that entry fails to parse, no tag is set from the later ones.
            i++;
            // An entry lacking "uri", or lacking a "translation" with both "eng" and "fre", throws
            // here and is not stored.
            try {
                Bundle section = new Bundle();

                JSONObject currFilterData = filterData.getJSONObject(tag);

                JSONObject nameData = currFilterData.getJSONObject("translation");

                section.putString("uri", currFilterData.getString("uri"));
                section.putString("eng", nameData.getString("eng"));
                section.putString("fre", nameData.getString("fre"));

                filters.putBundle(tag.toLowerCase(), section);

                // the first filter becomes the default section
                if (i == 1) {
                    Log.d("SUBSCRIPTION", "Save First Section Tag: " + tag);
                    setSectionTag(tag);
                }
            } catch (Exception e) {}
        }
        // The local Bundle shadows the field until this point, so the field changes only once all
        // filters have been read.
        setFilters(filters);
    }

    public static final Creator<Subscription> CREATOR = new Creator<Subscription>() {

        @Override
        public Subscription createFromParcel(Parcel source) {
            return new Subscription(source);
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };

    public void setFilters(Bundle filters) {
        this.filters = filters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String logAndGetUrl(String tag) {
        Log.d("SUBSCRIPTION", "Get URL by Tag " + tag);

        // A null tag means the default section; for example, a constructor that saw "Movies" first
        // looks up the key "movies".
        if (tag == null) {
            tag = getSectionTag();
        }

        // Tags are stored lowercased, so the name is lowercased for lookup.
        String key = tag.toLowerCase();

        Bundle section = this.filters.getBundle(key);

        String url = section.getString("uri");

        // An empty stored URI comes back as the literal "Test"; a section with no "uri" entry
        // yields null, which is returned as is.
        return "".equals(url) ? "Test" : url;
    }

    @Override
    public String getLabel() {
        return "Subscription: " + getTitle();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(synopsis);
        dest.writeString(description);
        dest.writeString(type);
        dest.writeString(price);
        dest.writeBundle(filters);
        dest.writeString(sectionTag);
    }

    public String getName() {
        return name;
    }

    public void setSectionTag(String tag) {
        sectionTag = tag;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getEnglishTitle(String tag) {
        String key = tag.toLowerCase();
        Bundle section = this.filters.getBundle(key);
        String englishTitle = section.getString("eng");

        // Falls back to the tag in upper case when "eng" is empty or absent, e.g. tag "drama" with
        // an empty "eng" returns "DRAMA".
        return englishTitle == null || englishTitle.isEmpty() ? tag.toUpperCase() : englishTitle;
    }

    public boolean isAssetList() {
        // The comparison ignores case, so "ASSET_LIST" also counts as an asset list.
        return type.equalsIgnoreCase("asset_list");
    }

    public Bundle getFilters() {
        return filters;
    }

    public String getSectionTag() {
        return sectionTag;
    }

}
