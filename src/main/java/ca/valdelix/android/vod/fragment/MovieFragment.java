/*
 * Builds the movie home list: a banner header above fixed rows for new releases, most popular, an
 * optional genres row, all movies and coming soon. onCreateView inflates the layout and rebuilds
 * the rows, using the is_tablet resource to decide whether genres is included. onActivityCreated
 * then attaches the banner header and the CategoryAdapter and routes taps. A tap on the genres row
 * opens GenreListActivity, any other row opens AssetListActivity with that MovieSection, and a tap
 * on a banner asset opens AssetDetailActivity.
 */
package ca.valdelix.android.vod.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ca.valdelix.android.vod.AssetDetailActivity;
import ca.valdelix.android.vod.AssetListActivity;
import ca.valdelix.android.vod.GenreListActivity;
import ca.valdelix.android.vod.R;
import ca.valdelix.android.vod.adapter.CategoryAdapter;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.model.Asset;
import ca.valdelix.android.vod.model.BannerUrls;
import ca.valdelix.android.vod.model.MovieSection;

import java.util.ArrayList;

/**
 * fragment of movies
 *  
 */
public class MovieFragment extends BannerFragment
{
	private ListView listView;
	protected CategoryAdapter adapter;
	private ArrayList<MovieSection> categories = new ArrayList<MovieSection>();

	/**
	 * Adds rows in a fixed order, each with a label, an icon, a request path and a fourth string.
	 * With isTablet false the positions are new releases 0, most popular 1, genres 2, all movies 3
	 * and coming soon 4. With isTablet true the genres row is skipped, so all movies moves to 2
	 * and coming soon to 3. The click handler relies on these positions.
	 */
	private void addCategories(boolean isTablet)
	{
		MovieSection newRelease = new MovieSection(getResources().getString(R.string.new_releases), R.drawable.movies_newreleases,
				"/category/movie/section/new_releases?subscription=none", "date_added");
		categories.add(newRelease);

		MovieSection mostPopular = new MovieSection(getResources().getString(R.string.most_popular), R.drawable.movies_mostpopular,
				"/category/movie/section/most_popular?subscription=none", "popularity");
		categories.add(mostPopular);

		if (!isTablet)
		{
			MovieSection genres = new MovieSection(getResources().getString(R.string.genres), R.drawable.movies_genres,
					"/category/movie/genres?limit=70&subscription=none", "");
			categories.add(genres);
		}

		MovieSection allMovies = new MovieSection(getResources().getString(R.string.all_movies), R.drawable.movies_filmstrip,
				"/category/movie?subscription=none", "stars");
		categories.add(allMovies);

		MovieSection comingSoon = new MovieSection(getResources().getString(R.string.coming_soon), R.drawable.movies_comingsoon,
				"/category/movie/Section/coming_soon?subscription=none&movie_ratings=18A", "popularity");
		categories.add(comingSoon);
	}

	@Override
	public void onAssetSelected(Asset asset)
	{
		// indexOf gives -1 for an asset that is not among the features, which logs as Spot #0; the
		// first feature logs as Spot #1.
		int spot = getFeatures().indexOf(asset);
		Analytics.getInstance().logMessage(25, "Movies: Spot #" + (spot + 1));
		Analytics.getInstance().logMessage(27, "Advertisement: " + asset.getTitle());
		Intent intent = new Intent(getActivity(), AssetDetailActivity.class);
		intent.putExtra("fetchUrl", asset.getUri());
		getActivity().startActivity(intent);
	}

	@Override
	public String contentUrl() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		String preferredLanguage = sharedPreferences.getString("pref_language", "en");
		// The banner address depends only on the saved language, which is "en" when none is
		// stored.
		BannerUrls bannerUrls = new BannerUrls(preferredLanguage);
		return bannerUrls.getMovieBannerUrl();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The adapter is cleared before the header is added because older platforms only
		// accept header views added before setAdapter. The header takes no clicks.
		this.listView.setAdapter(null);
		this.listView.addHeaderView(this.getBannerView(), null, false);
		adapter = new CategoryAdapter(getActivity(), R.layout.category_item, categories);
		this.listView.setAdapter(adapter);

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long identifier)
			{
				// skip the banner header row
				if (listView instanceof ListView)
					position = position-1;
				Intent intent;

				// After the header shift, position 2 is the genres row only on phones. On tablets
				// that position holds all movies, so the is_tablet check keeps it on the
				// AssetListActivity branch. For example, a phone tap on list row 3 becomes
				// position 2 and opens GenreListActivity.
				if (position == 2 && !getResources().getBoolean(R.bool.is_tablet))
				{
					intent = new Intent(getActivity(), GenreListActivity.class);
					intent.putExtra("genres", categories.get(position));
					startActivity(intent);
				}
				else
				{
					intent = new Intent(getActivity(), AssetListActivity.class);
					intent.putExtra("section", categories.get(position));
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Analytics.getInstance().trackScreen("Movies");
		View view = inflater.inflate(R.layout.fragment_movie, container, false);
		this.listView = (ListView) view.findViewById(R.id.listing);

		// The is_tablet resource decides whether the genres row is built. A recreated view starts
		// from an empty list.
		categories.clear();
		if (getResources().getBoolean(R.bool.is_tablet))
		{
			addCategories(true);
		}
		else
		{
			addCategories(false);
		}

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}
