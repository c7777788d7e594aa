/*
 * A named person with a URL, filled from JSON or restored from a Parcel; writeToParcel writes the
 * name and then the URL, the order in which the private Parcel constructor reads them back.
 */
package ca.valdelix.android.vod.subscription.content;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Person implements Parcelable {

	public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
		@Override
		public Person createFromParcel(Parcel in) {
			return new Person(in);
		}

		@Override
		public Person[] newArray(int size) {
			return new Person[size];
		}
	};

	private String name;

	private String url;

	private Person(Parcel in) {
		name = in.readString();
		url = in.readString();
	}

	public Person(JSONObject json) {
		// optString gives an empty string for a missing key, so a JSON-built Person has non-null
		// fields and only a null JSON object leaves them null.
		if (json != null) {
			this.name = json.optString("name");
			this.url = json.optString("url");
		}
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Person person = (Person) o;

		// Two people are equal only when both name and URL match, with null matching only null.
		return !(name != null ? !name.equals(person.name) : person.name != null)
				&& !(url != null ? !url.equals(person.url) : person.url != null);
	}

	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (url != null ? url.hashCode() : 0);
		return result;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(url);
	}
}
