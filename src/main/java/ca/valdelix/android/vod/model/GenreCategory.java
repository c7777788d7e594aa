package ca.valdelix.android.vod.model;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One movie genre, {"name","title","url"}; url is a path under the adapter's content base.
 * Equal genres have the same name and url, so a genre can be found again in a fresh list.
 */
public class GenreCategory extends Section {

    private String name;

    /**
     * @throws JSONException when name, title or url is missing
     */
    public GenreCategory(JSONObject json) throws JSONException {
        super(json.getString("title"), json.getString("url"));
        name = json.getString("name");
    }

    public GenreCategory(Parcel in) {
        super(in);
        name = in.readString();
    }

    public static final Creator<GenreCategory> CREATOR = new Creator<GenreCategory>() {

        @Override
        public GenreCategory createFromParcel(Parcel source) {
            return new GenreCategory(source);
        }

        @Override
        public GenreCategory[] newArray(int size) {
            return new GenreCategory[size];
        }
    };

    public String getName() {
        return name;
    }

    @Override
    public String getLabel() {
        return "Genre: " + getTitle();
    }

    public String getUrlPath() {
        return url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        GenreCategory other = (GenreCategory) o;

        return (name != null ? name.equals(other.name) : other.name == null)
                && (url != null ? url.equals(other.url) : other.url == null);
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }
}
