package ca.valdelix.android.vod.config;

/**
 * Fixed hosts and the sort choices of the sort/filter dialog.
 */
public class AppConfig {

    public static final String baseUrl = "https://vod.provider.example";

    public static final String artUrl = "https://media.example/art/";

    /**
     * Index for index with sortLabels and with R.array.dialog_filter_list.
     */
    public static final String[] sortKeys = {"title", "date_added", "year", "popularity", "stars"};

    public static final String[] sortLabels = {"Title", "Date Added", "Release Year", "Popularity", "Rating"};
}
