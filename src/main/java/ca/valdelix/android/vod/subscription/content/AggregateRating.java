/*
 * Holds a popularity score and a star score read from JSON or a Parcel, with value equality over
 * both numbers.
 */
package ca.valdelix.android.vod.subscription.content;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AggregateRating implements Parcelable {

    private double popularity;
    private double stars;

    private AggregateRating(Parcel in) {
        popularity = in.readDouble();
        stars = in.readDouble();
    }

    public AggregateRating(JSONObject json) {
        if (json != null) {
            // `optDouble` yields NaN for a missing or non-numeric key; with a null object both
            // scores stay 0.0.
            popularity = json.optDouble("popularity");
            stars = json.optDouble("stars");
        }
    }

    public static final Creator<AggregateRating> CREATOR = new Creator<AggregateRating>() {

        @Override
        public AggregateRating createFromParcel(Parcel source) {
            return new AggregateRating(source);
        }

        @Override
        public AggregateRating[] newArray(int size) {
            return new AggregateRating[size];
        }
    };

    public double getStars() {
        return stars;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AggregateRating rating = (AggregateRating) o;

        // `Double.compare` treats NaN as equal to NaN, so two ratings parsed from objects lacking
        // the same keys compare equal, which matches the bit-based `hashCode`.
        if (Double.compare(rating.popularity, popularity) != 0) return false;
        return Double.compare(rating.stars, stars) == 0;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(popularity);
        // Folds the 64-bit pattern into an int by XOR-ing its high and low halves, the same way
        // `Double.hashCode` does.
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(stars);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the private Parcel constructor: popularity first, then stars.
        dest.writeDouble(popularity);
        dest.writeDouble(stars);
    }
}
