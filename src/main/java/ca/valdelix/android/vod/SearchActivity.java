/*
 * Search screen that sends the typed term to the content adapter as up to three list requests (TV,
 * movies and, for a signed-in customer, their subscriptions) and builds one result section for
 * each request that finds anything. performSearch resets the shared counter and the results area.
 * Each request callback either adds a section through addResultSection or counts an empty answer
 * in showNoResultsIfDone, and the no-results text appears once every request has come back empty.
 * The search button and the keyboard's search action both start performSearch.
 */
package ca.valdelix.android.vod;

import com.squareup.picasso.Picasso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.gateway.VodAdapterGateway;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.helper.QueryEncoder;
import ca.valdelix.android.vod.model.Section;
import ca.valdelix.android.vod.subscription.content.Content;
import ca.valdelix.android.vod.ui.VodRatingBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchActivity extends BaseActivity implements
		OnEditorActionListener {

	private final String TAG = "SearchActivity";

	private Button searchButton;
	private EditText searchEditText;
	private String searchTerm;
	
	private ViewGroup resultsLayout;

	private ProgressBar progressBar;
	
	/**
	 * Number of requests in the current search that returned no matches; reset to zero at the
	 * start of each search.
	 */
	private int completedRequests = 0;
	private ViewGroup searchInfoView;
		
	/**
	 * Builds one titled section. The heading comes from sectionType (tv, movie or subscription;
	 * any other value keeps the layout's heading), and each asset becomes a tappable row that
	 * opens its detail screen. url is the relative list path opened by the section's more icon.
	 */
	private void addResultSection(ArrayList<Content> assets, final String sectionType, final String url) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View sectionLayout = inflater.inflate(R.layout.search_result_section, resultsLayout, false);
		
		TextView title = (TextView)sectionLayout.findViewById(R.id.heading);
		if (sectionType.equals("tv")) {
			title.setText(R.string.tv);
		} else if (sectionType.equals("movie")) {
			title.setText(R.string.movies);
		} else if (sectionType.equals("subscription")) {
			title.setText(R.string.subscriptions);
		}
				
		LinearLayout list = (LinearLayout)sectionLayout.findViewById(R.id.list);

		for (int i = 0; i < assets.size(); i++) {
			final Content asset = assets.get(i);
			
			RelativeLayout assetLayout = (RelativeLayout)((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.asset_list_item, resultsLayout, false);
			list.addView(assetLayout);
			
			assetLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent videoIntent = new Intent(getActivity(), AssetDetailActivity.class);
					videoIntent.putExtra("asset", asset);
					
					startActivity(videoIntent);
				}
			});

			TextView titleTextView = (TextView)assetLayout.findViewById(R.id.title);
			titleTextView.setText(asset.getName());

			ImageView icon = (ImageView)assetLayout.findViewById(R.id.icon);
			Picasso.with(getApplicationContext())
			  .load(asset.getPath())
			  .into(icon);

			TextView description = (TextView)assetLayout.findViewById(R.id.description);
			// Each of these optional views is filled only if the row layout has it.
			if (description != null) {
				description.setText(asset.getSynopsis());
			}
			
			TextView rating = (TextView)assetLayout.findViewById(R.id.rating);
			if (rating != null){
				rating.setText(asset.getRatingCode());
			}
			
			VodRatingBar ratingBar = (VodRatingBar)assetLayout.findViewById(R.id.custom_stars);
			if (ratingBar != null){
				ratingBar.setRating((float) asset.getAggregateRating().getStars());
				ratingBar.setVisibility(View.VISIBLE);
			}
		}
		
		ImageView moreImageView = (ImageView)sectionLayout.findViewById(R.id.more);
		// The more icon is kept only when the section holds exactly the request limit of 20: 20
		// results show it, while 19 or fewer hide it because the page already holds every match.
		if (assets.size() == 20) {
			moreImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String eventLabel = "";
					if (sectionType.equals("tv")) {
						eventLabel = "View More TV";
					} else if (sectionType.equals("movie")) {
						eventLabel = "View More Movies";
					} else if (sectionType.equals("subscription")) {
						eventLabel = "View More Subscriptions";
					}
					Analytics.getInstance().trackEvent("Search", eventLabel);

					Intent switchActivityIntent = new Intent(getActivity(),
							AssetListActivity.class);
					// The list screen receives a Section with an empty name and the relative
					// search path for this category.
					switchActivityIntent.putExtra("section", new Section("", url));
					startActivity(switchActivityIntent);
				}
			});
		} else {
			moreImageView.setVisibility(View.GONE);
		}

		resultsLayout.addView(sectionLayout);		
	}
	
	/**
	 * Called only from a request whose total is zero, so a request that has results never advances
	 * the count, and the message then never appears.
	 */
	private void showNoResultsIfDone() {
		completedRequests++;
		
		// The message is added once every request has counted since the last reset: three when
		// signed in, else two. Later calls add nothing.
		if (completedRequests == (SodApiClient.customer.isSignedIn() ? 3 : 2)) {
			TextView noResultsFound = new TextView(getApplicationContext());
			noResultsFound.setText(R.string.no_results_found);
			noResultsFound.setGravity(Gravity.CENTER);
			resultsLayout.addView(noResultsFound);
		}

	}
	
	/**
	 * Surrounding whitespace is trimmed before QueryEncoder.sanitize runs.
	 */
	private String getSearchQuery() {
		return QueryEncoder.sanitize(this.searchEditText.getText()
				.toString().trim());
	}

	/**
	 * Lets the anonymous listeners reach the activity, where this would refer to the listener
	 * itself.
	 */
	private Activity getActivity() {
		return this;
	}

	private void hideSoftKeyboard() {
		// A failure to hide the keyboard is logged and ignored, so the search still goes ahead.
		try {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		} catch (Exception e) {
			Log.e(TAG, "Exception in hideSoftKeyboard", e);
		}
	}

	public void performSearch() {
		
		searchTerm = getSearchQuery();

		// An empty term starts nothing: the previous results and the button state stay as they
		// are.
		if (searchTerm.length() > 0) {
			searchButton.setEnabled(false);
			// The counter must be reset and the old sections cleared before the requests go out;
			// otherwise empty answers from this search would add to the previous search's count.
			completedRequests = 0;
			progressBar.setVisibility(View.VISIBLE);			
			searchInfoView.setVisibility(View.GONE);
			resultsLayout.removeAllViews();
			
			hideSoftKeyboard();

			Analytics.getInstance().trackEventWithParams("Search", new HashMap<String, Object>() {{ put("SearchTerm", searchTerm); }});

			Map<String, String> searchParams = new HashMap<String, String>();
			searchParams.put("search", searchTerm);
			// This same limit of 20 is what addResultSection compares against to decide on the
			// more icon.
			searchParams.put("limit", String.valueOf(20));

			VodAdapterGateway.getAssetList("https://content.example/adapter/content/category/tv?subscription=none", searchParams, new ApiCallback() {
				// Only the TV request's callback re-enables the search button and hides the
				// progress bar, when that request starts; the movie and subscription callbacks
				// leave both alone.
				@Override
				public void onStart() {
					searchButton.setEnabled(true);
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onPage(ArrayList<Content> assets, int total) {
					resultsLayout.removeAllViews();
					
					// A positive total shows a section; otherwise this request only
					// counts toward the no-results message.
					if (total > 0) {
						addResultSection(assets, "tv", "/category/tv?subscription=none&search=" + QueryEncoder.urlEncode(searchTerm));
					} else {
						showNoResultsIfDone();
					}
				}
			});
			
			VodAdapterGateway.getAssetList("https://content.example/adapter/content/category/movie?subscription=none", searchParams, new ApiCallback() {
				@Override
				public void onPage(ArrayList<Content> assets, int total) {
					if (total > 0) {
						addResultSection(assets, "movie", "/category/movie?subscription=none&search=" + QueryEncoder.urlEncode(searchTerm));
					} else {
						showNoResultsIfDone();
					}
				}
			});

			// The subscription search runs only for a signed-in customer and filters category all
			// by the customer's subscriptions joined with commas. The same joined list,
			// URL-encoded, goes into the more link.
			if (SodApiClient.customer.isSignedIn()) {
				Map<String, String> subscriptionSearchParams = new HashMap<String, String>();
				Log.d(TAG, QueryEncoder.join(SodApiClient.customer.subscriptions, ","));
				subscriptionSearchParams.put("subscription", QueryEncoder.join(SodApiClient.customer.subscriptions, ","));
				subscriptionSearchParams.put("search", searchTerm);
				subscriptionSearchParams.put("limit", String.valueOf(20));

				VodAdapterGateway.getAssetList("https://content.example/adapter/content/category/all", subscriptionSearchParams, new ApiCallback() {
					@Override
					public void onPage(ArrayList<Content> assets, int total) {
						if (total > 0) {
							addResultSection(assets, "subscription", "/category/all?subscription=" + 
									QueryEncoder.urlEncode(QueryEncoder.join(SodApiClient.customer.subscriptions,
									",")) + "&search=" + QueryEncoder.urlEncode(searchTerm));
						} else {
							showNoResultsIfDone();
						}
					}
				});
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// actionBar was set by BaseActivity.onCreate, which must run first.
		actionBar.setDisplayHomeAsUpEnabled(true);

		Analytics.getInstance().trackScreen("Search");
		setTitle(R.string.title_activity_search);

		searchButton = (Button) findViewById(R.id.buttonSearchGo);
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		resultsLayout = (LinearLayout)findViewById(R.id.results);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		
		searchInfoView = (ViewGroup) findViewById(R.id.search_info);
		
		// bind events
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSearch();
			}
		});

		// when the keyboard's search action is used
		searchEditText.setOnEditorActionListener(this);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// do the search when the search button is tapped on the keyboard
		boolean handled = false;

		// Only the keyboard's search action is consumed; any other action returns false and gets
		// the default handling.
		if (EditorInfo.IME_ACTION_SEARCH == actionId) {
			performSearch();
			handled = true;
		}
		return handled;
	}
}
