/*
 * Lists the genre categories of one movie section. onCreate reads the section from the "genres"
 * extra, builds a content URL from its path and asks the gateway for genres. The callback stores
 * the returned list, and showGenres binds it to the list view. Tapping a row opens
 * AssetListActivity with that genre as its "section" extra.
 */
package ca.valdelix.android.vod;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import ca.valdelix.android.vod.adapter.TitleAdapter;
import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.VodAdapterGateway;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.model.GenreCategory;
import ca.valdelix.android.vod.model.MovieSection;

import java.util.ArrayList;
import java.util.List;

public class GenreListActivity extends BaseActivity {
    private MovieSection section;
    /**
     * The gateway callback replaces this list outright. The click handler reads this field by
     * position, so it has to stay the same list the adapter was built from.
     */
    private List<GenreCategory> genres = new ArrayList<GenreCategory>();

    private ProgressBar progressBar;
    private ListView genreList;


    private void showGenres() {
        genreList = (ListView) this.findViewById(R.id.genre_list);
        genreList.setVisibility(View.VISIBLE);
        genreList.setAdapter(new TitleAdapter (this.getApplicationContext(), R.layout.text_list_item, this.genres));
        genreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                Intent intent = new Intent(GenreListActivity.this, AssetListActivity.class);
                // pos indexes genres directly because the adapter was built from this list and no
                // header or footer view is added.
                intent.putExtra("section", genres.get(pos));
                startActivity(intent);
            }
        });
    }

    private void loadGenres(String categoryUrl) {
        VodAdapterGateway.getGenres(categoryUrl, new ApiCallback() {
            @Override
            public <T> void onList(List<T> result) {
                // Unchecked cast that assumes getGenres delivers GenreCategory items; any other
                // element type fails later, in the adapter or at genres.get(pos).
                GenreListActivity.this.genres = (List<GenreCategory>) result;
                GenreListActivity.this.showGenres();
            }

            @Override
            public void onStart() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre_list);

        actionBar.setDisplayHomeAsUpEnabled(true);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Analytics.getInstance().trackEvent("Movies", "Genres List");

        // Both getExtras() and the "genres" parcelable must be present, or section.getTitle()
        // throws NullPointerException. The section URL is appended as-is to the fixed content
        // host.
        section = getIntent().getExtras().getParcelable("genres");
        this.setTitle(section.getTitle());

        loadGenres("https://vod.provider.example/adapter/content" +
                section.getUrl());
    }
}
