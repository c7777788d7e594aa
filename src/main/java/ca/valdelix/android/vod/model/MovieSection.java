package ca.valdelix.android.vod.model;

import android.os.Parcel;

/**
 * A row of the Movies tab: a title, a drawable resource id for its icon, an API path and the
 * sort key its list starts with.
 */
public class MovieSection extends Section {

    private int drawableId;

    private String sortKey;

    public MovieSection(String title, int drawableId, String url, String sortKey) {
        super(title, url);
        this.drawableId = drawableId;
        this.sortKey = sortKey;
    }

    public MovieSection(Parcel in) {
        super(in);
        drawableId = in.readInt();
        sortKey = in.readString();
    }

    public static final Creator<MovieSection> CREATOR = new Creator<MovieSection>() {

        @Override
        public MovieSection createFromParcel(Parcel source) {
            return new MovieSection(source);
        }

        @Override
        public MovieSection[] newArray(int size) {
            return new MovieSection[size];
        }
    };

    /**
     * The drawable resource id of the row's icon.
     */
    public int getDrawableId() {
        return drawableId;
    }

    /**
     * The sort key of the section's list.
     */
    public String getSortKey() {
        return sortKey;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(drawableId);
        dest.writeString(sortKey);
    }
}
