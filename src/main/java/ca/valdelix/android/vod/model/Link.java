package ca.valdelix.android.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A help page, {"name","url"}; url is a path under the help folder of the customer's language.
 */
public class Link implements Parcelable {

    private String name;

    private String url;

    /**
     * @throws JSONException when name or url is missing
     */
    public Link(JSONObject json) throws JSONException {
        name = json.getString("name");
        url = json.getString("url");
    }

    /**
     * Read order must match writeToParcel: name, then url.
     */
    public Link(Parcel in) {
        name = in.readString();
        url = in.readString();
    }

    public static final Creator<Link> CREATOR = new Creator<Link>() {

        @Override
        public Link createFromParcel(Parcel source) {
            return new Link(source);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
    }
}
