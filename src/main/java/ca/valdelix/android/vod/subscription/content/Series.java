/*
 * Series content, built from JSON or a Parcel, adding an advisory, genres and an episode URL to
 * the Content base. Its Parcel data follows the superclass part with the advisory, the genre list
 * and the episode URL, in that order, and the Parcel constructor must read them back in the same
 * sequence.
 */
package ca.valdelix.android.vod.subscription.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Series extends Content {

	public static final Parcelable.Creator<Series> CREATOR = new Parcelable.Creator<Series>() {
		@Override
		public Series createFromParcel(Parcel in) {
			return new Series(in);
		}

		@Override
		public Series[] newArray(int size) {
			return new Series[size];
		}
	};

	private ContentAdvisory advisory;

	private List<String> genres;

	private String episodeUrl;

	public Series(Parcel in) {
		super(in);

		advisory = in.readParcelable(ContentAdvisory.class.getClassLoader());

		// readStringList fills a list it is given, so the list is created before the read.
		if (genres == null) {
			genres = new ArrayList<String>();
		}
		in.readStringList(genres);

		episodeUrl = in.readString();
	}

	public Series(JSONObject json) {
		super(json);

		if (json != null) {
			// An advisory is built even when the key is absent, and optString leaves episodeUrl
			// empty rather than null for a missing key.
			advisory = new ContentAdvisory(json.optJSONObject("advisory"));
			genres = parseStringList(json.optJSONArray("genres"));
			episodeUrl = json.optString("episode_url");
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Series series = (Series) o;

		// Content's fields are compared first; hashCode folds them in as well.
		return super.equals(o)
				&& !(advisory != null ? !advisory.equals(series.advisory) : series.advisory != null)
				&& !(genres != null ? !genres.equals(series.genres) : series.genres != null)
				&& !(episodeUrl != null ? !episodeUrl.equals(series.episodeUrl) : series.episodeUrl != null);
	}

	@Override
	public int hashCode() {
		// Seeded with Content's hash so that series equal under equals also produce equal hashes.
		int result = 31 * super.hashCode() + (advisory != null ? advisory.hashCode() : 0);
		result = 31 * result + (genres != null ? genres.hashCode() : 0);
		result = 31 * result + (episodeUrl != null ? episodeUrl.hashCode() : 0);
		return result;
	}

	@Override
	public String getRatingCode() {
		// Series ratings use the vchip code of the shared content rating.
		return getContentRating().getVchipRating();
	}

	public String getEpisodeUrl() {
		return episodeUrl;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeParcelable(advisory, flags);
		out.writeStringList(genres);
		out.writeString(episodeUrl);
	}
}
