/*
 * Serves as the abstract base for catalogue items, holding the fields common to each item and
 * filling them from a JSON object or a Parcel. The JSON constructor reads scalars with `opt*`
 * defaults, wraps nested objects in `Availability`, `ContentRating`, `AggregateRating`, `Images`
 * and `AudioTrack`, and turns arrays into string or `Person` lists. `writeToParcel` and the Parcel
 * constructor must list the same fields in the same order, and subclasses append their own fields
 * after the base ones. Equality and hashing cover every field here and require the exact same
 * runtime class.
 */
package ca.valdelix.android.vod.subscription.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ca.valdelix.android.vod.config.AppConfig;

public abstract class Content implements Parcelable {

    private long id;
    private String name;
    private String category;
    private String url;
    private String priceUrl;
    private Availability status;
    private List<String> formats;
    private List<String> languages;
    private String description;
    private ContentRating contentRating;
    private AggregateRating aggregateRating;
    private Images images;
    private String synopsis;
    private int year;
    private List<Person> actors;
    private AudioTrack audio;
    private int duration;
    private List<String> subscriptions;

    /**
     * Reads fields in the order `writeToParcel` writes them; each list field is still null at this
     * point, so a fresh list is made before it is filled.
     */
    public Content(Parcel in) {
        id = in.readLong();
        name = in.readString();
        category = in.readString();
        url = in.readString();
        priceUrl = in.readString();

        // Passing the class loader lets the Parcel rebuild the nested type from the class name
        // stored with it.
        status = in.readParcelable(Availability.class.getClassLoader());

        // `readStringList` fills an existing list rather than returning one, hence the allocation
        // first.
        if (formats == null) {
            formats = new ArrayList<String>();
        }
        in.readStringList(formats);

        if (languages == null) {
            languages = new ArrayList<String>();
        }
        in.readStringList(languages);

        description = in.readString();

        contentRating = in.readParcelable(ContentRating.class.getClassLoader());

        aggregateRating = in.readParcelable(AggregateRating.class.getClassLoader());

        images = in.readParcelable(Images.class.getClassLoader());

        synopsis = in.readString();
        year = in.readInt();

        if (actors == null) {
            actors = new ArrayList<Person>();
        }
        // Read with the `Person` class loader to mirror `writeList` in `writeToParcel`.
        in.readList(actors, Person.class.getClassLoader());

        audio = in.readParcelable(AudioTrack.class.getClassLoader());

        duration = in.readInt();

        if (subscriptions == null) {
            subscriptions = new ArrayList<String>();
        }
        in.readStringList(subscriptions);
    }

    /**
     * With a null object every field keeps its default: null references and zero numbers. With a
     * non-null object, missing keys give empty strings, zeros and empty lists.
     */
    public Content(JSONObject json) {
        if (json != null) {
            id = json.optLong("id");
            name = json.optString("name");
            category = json.optString("category");
            url = json.optString("url");
            priceUrl = json.optString("price_url");

            // `optJSONObject` returns null for a missing key, and that null is passed straight to
            // the wrapper constructor.
            status = new Availability(json.optJSONObject("status"));

            formats = parseStringList(json.optJSONArray("formats"));
            languages = parseStringList(json.optJSONArray("inLanguage"));

            description = json.optString("description");

            // `ContentRating`, `AggregateRating`, `Images` and `AudioTrack` each accept a null
            // object and leave their own fields unset, so these references are non-null after a
            // non-null JSON.
            contentRating = new ContentRating(json.optJSONObject("contentRating"));

            aggregateRating = new AggregateRating(json.optJSONObject("aggregateRating"));

            images = new Images(json.optJSONObject("images"));

            synopsis = json.optString("synopsis");
            year = json.optInt("year");

            actors = parseActorList(json.optJSONArray("actors"));

            audio = new AudioTrack(json.optJSONObject("audio"));
            duration = json.optInt("duration");

            subscriptions = parseStringList(json.optJSONArray("subscriptions"));
        }

    }

    public long getId() {
        return id;
    }

    /**
     * Converts each element with `optString`, so non-string elements become their string form; a
     * null array yields an empty list.
     */
    protected ArrayList<String> parseStringList(JSONArray json) {
        ArrayList<String> result = new ArrayList<String>();

        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                result.add(json.optString(i));
            }
        }

        return result;
    }

    /**
     * Delegates the date check to the `Availability` built from the "status" object.
     */
    public boolean isAvailableOn(Date now) {
        return status.isAvailableOn(now);
    }

    public String getName() {
        return name;
    }

    /**
     * Produces one `Person` per array element. A missing array gives an empty list.
     */
    protected ArrayList<Person> parseActorList(JSONArray json) {
        ArrayList<Person> result = new ArrayList<Person>();

        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                result.add(new Person(json.optJSONObject(i)));
            }
        }

        return result;
    }

    public String getPriceUrl() {
        return priceUrl;
    }

    public Availability getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<String> getFormats() {
        return formats;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The `getClass` check means a `Movie` and an `Episode` with identical base fields are
        // never equal.
        if (o == null || getClass() != o.getClass()) return false;

        Content content = (Content) o;

        if (id != content.id) return false;
        if (year != content.year) return false;
        if (duration != content.duration) return false;
        if (name != null ? !name.equals(content.name) : content.name != null) return false;
        if (category != null ? !category.equals(content.category) : content.category != null)
            return false;
        if (url != null ? !url.equals(content.url) : content.url != null) return false;
        if (priceUrl != null ? !priceUrl.equals(content.priceUrl) : content.priceUrl != null)
            return false;
        if (status != null ? !status.equals(content.status) : content.status != null) return false;
        if (formats != null ? !formats.equals(content.formats) : content.formats != null)
            return false;
        if (languages != null ? !languages.equals(content.languages) : content.languages != null)
            return false;
        if (description != null ? !description.equals(content.description) : content.description != null)
            return false;
        if (contentRating != null ? !contentRating.equals(content.contentRating) : content.contentRating != null)
            return false;
        if (aggregateRating != null ? !aggregateRating.equals(content.aggregateRating) : content.aggregateRating != null)
            return false;
        if (images != null ? !images.equals(content.images) : content.images != null) return false;
        if (synopsis != null ? !synopsis.equals(content.synopsis) : content.synopsis != null)
            return false;
        if (actors != null ? !actors.equals(content.actors) : content.actors != null) return false;
        if (audio != null ? !audio.equals(content.audio) : content.audio != null) return false;
        return !(subscriptions != null ? !subscriptions.equals(content.subscriptions) : content.subscriptions != null);

    }

    public String getDescription() {
        return description;
    }

    public ContentRating getContentRating() {
        return contentRating;
    }

    public AggregateRating getAggregateRating() {
        return aggregateRating;
    }

    @Override
    public int hashCode() {
        // Starts from the 64-bit id folded to an int, then mixes in each field with the multiplier
        // 31, using the same fields as `equals`.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (category != null ? category.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (priceUrl != null ? priceUrl.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (formats != null ? formats.hashCode() : 0);
        result = 31 * result + (languages != null ? languages.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (contentRating != null ? contentRating.hashCode() : 0);
        result = 31 * result + (aggregateRating != null ? aggregateRating.hashCode() : 0);
        result = 31 * result + (images != null ? images.hashCode() : 0);
        result = 31 * result + (synopsis != null ? synopsis.hashCode() : 0);
        result = 31 * result + year;
        result = 31 * result + (actors != null ? actors.hashCode() : 0);
        result = 31 * result + (audio != null ? audio.hashCode() : 0);
        result = 31 * result + duration;
        result = 31 * result + (subscriptions != null ? subscriptions.hashCode() : 0);
        return result;
    }

    public String getRatingCode() {
        // Base items report the "ofrbrating" code; `Episode` overrides this to report the vchip
        // code instead.
        return contentRating.getOfrbRating();
    }

    public Images getImages() {
        return images;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public int getYear() {
        return year;
    }

    public List<Person> getActors() {
        return actors;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Joins the art URL, the numeric id and the poster name, e.g. id 42 with poster "p.jpg" gives
     * `AppConfig.artUrl` followed by "42/p.jpg".
     */
    public String getPath() {
        // Build path
        return AppConfig.artUrl + id + "/" + images.getPoster();
    }

    public Date getExpiryDate() {
        // Comes from the availability status; `Episode` overrides this with its own parsed date.
        return getStatus().getExpiryDate();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Subclasses call this first and then append their fields, so this field order is the
        // prefix of every subclass Parcel.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(category);
        dest.writeString(url);
        dest.writeString(priceUrl);
        // Nested Parcelables are written with their class name, which the Parcel constructor
        // resolves through each class loader.
        dest.writeParcelable(status, flags);
        dest.writeStringList(formats);
        dest.writeStringList(languages);
        dest.writeString(description);
        dest.writeParcelable(contentRating, flags);
        dest.writeParcelable(aggregateRating, flags);
        dest.writeParcelable(images, flags);
        dest.writeString(synopsis);
        dest.writeInt(year);
        // `writeList` stores each `Person` with its class name so that `readList` can rebuild it.
        dest.writeList(actors);
        dest.writeParcelable(audio, flags);
        dest.writeInt(duration);
        dest.writeStringList(subscriptions);
    }
}
