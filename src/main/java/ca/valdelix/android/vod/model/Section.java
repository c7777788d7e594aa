package ca.valdelix.android.vod.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * A list screen's source: a title, a default ("movies") URL path and an optional alternate
 * ("tv") URL path. Paths are relative to the adapter's content base. Subclasses write their own
 * fields after this class's in writeToParcel and read them back after super(in).
 */
public class Section implements Parcelable {

    protected String title;

    protected String url;

    protected String altUrl;

    public Section() {
    }

    public Section(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * Reads title, url and altUrl, in the order writeToParcel writes them.
     */
    public Section(Parcel in) {
        title = in.readString();
        url = in.readString();
        altUrl = in.readString();
    }

    public static final Creator<Section> CREATOR = new Creator<Section>() {

        @Override
        public Section createFromParcel(Parcel source) {
            return new Section(source);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getDefaultUrl() {
        return url;
    }

    public String getAltUrl() {
        return altUrl;
    }

    /**
     * The "tv" tab takes the alternate URL, any other tag (or none) the default one. When the
     * chosen URL is absent the other one is used, so a section with a single URL always has one.
     */
    public String logAndGetUrl(String tag) {
        String chosen;
        if ("tv".equalsIgnoreCase(tag)) {
            chosen = altUrl != null ? altUrl : url;
        } else {
            chosen = url != null ? url : altUrl;
        }
        Log.d("SECTION", "Get URL by Tag " + tag + ": " + chosen);
        return chosen;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Same field order as the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(altUrl);
    }
}
