package ca.valdelix.android.vod.model;

import java.util.ArrayList;
import java.util.List;

import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.VodAdapterGateway;

/**
 * App-wide movie genres. The list object never changes (GenreDialog keeps a reference to it);
 * loadGenres replaces its contents when the server answers.
 */
public class Catalog {

    private static final String GENRES_URL =
            "https://vod.provider.example/adapter/content/category/movie/genres?limit=70&subscription=none";

    public static List<GenreCategory> genres = new ArrayList<GenreCategory>();

    public static void loadGenres() {
        VodAdapterGateway.getGenres(GENRES_URL, new ApiCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> void onList(List<T> list) {
                genres.clear();
                genres.addAll((List<GenreCategory>) list);
            }
        });
    }
}
