/*
 * Movie content built either from a JSON object or from a Parcel, adding directors, an advisory
 * and genres to what Content holds. The Parcel constructor reads its fields after the superclass
 * has read its own part, in exactly the order writeToParcel writes them, so the two must change
 * together. equals and hashCode fold in the superclass result and treat a null field as equal only
 * to null.
 */
package ca.valdelix.android.vod.subscription.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Movie extends Content {

	public static final Parcelable.Creator<Movie> CREATOR = new Parcelable.Creator<Movie>() {
		@Override
		public Movie createFromParcel(Parcel in) {
			return new Movie(in);
		}

		@Override
		public Movie[] newArray(int size) {
			return new Movie[size];
		}
	};

	private List<Person> directors;

	private ContentAdvisory advisory;

	private List<String> genres;

	public Movie(Parcel in) {
		super(in);
		// readList and readStringList fill a list they are given rather than returning one, so
		// each list has to exist before its read.
		if (directors == null) {
			directors = new ArrayList<Person>();
		}
		in.readList(directors, Person.class.getClassLoader());

		// The advisory sits between the two lists, matching the write order, and a null advisory
		// written by writeParcelable comes back as null.
		advisory = in.readParcelable(ContentAdvisory.class.getClassLoader());

		if (genres == null) {
			genres = new ArrayList<String>();
		}
		in.readStringList(genres);
	}

	/**
	 * Create Movie from its JSON object, reading the directors, advisory and
	 * genres.
	 * 
	 * @param json
	 *            the movie's JSON object, may be null
	 */
	public Movie(JSONObject json) {
		super(json);
		// With a null JSON object the subclass fields stay null, which equals and hashCode still
		// handle.
		if (json != null) {
			directors = parseActorList(json.optJSONArray("directors"));
			// An advisory is created even when the "advisory" key is absent, with null passed to
			// its constructor.
			advisory = new ContentAdvisory(json.optJSONObject("advisory"));
			genres = parseStringList(json.optJSONArray("genres"));
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Movie movie = (Movie) o;

		return super.equals(o)
				&& !(directors != null ? !directors.equals(movie.directors)
						: movie.directors != null)
				&& !(advisory != null ? !advisory.equals(movie.advisory)
						: movie.advisory != null)
				&& !(genres != null ? !genres.equals(movie.genres)
						: movie.genres != null);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (directors != null ? directors.hashCode() : 0);
		result = 31 * result + (advisory != null ? advisory.hashCode() : 0);
		result = 31 * result + (genres != null ? genres.hashCode() : 0);
		return result;
	}

	/**
	 * Movies take the movie code of the content rating; Series takes the episode code.
	 */
	@Override
	public String getRatingCode() {
		return getContentRating().getOfrbRating();
	}

	public List<Person> getDirectors() {
		return directors;
	}

	public List<String> getGenres() {
		return genres;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeList(directors);
		out.writeParcelable(advisory, flags);
		out.writeStringList(genres);
	}
}
