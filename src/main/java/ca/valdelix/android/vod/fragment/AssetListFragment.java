/*
 * Shows the titles of one section as a paged list or grid and loads more as the user scrolls.
 * onCreate builds the request url from the "section" argument, and onCreateView wires the adapter
 * and fetches the first page. Each fetch asks VodAdapterGateway for 70 items. Each page is
 * appended to the assets list that the adapter reads. The loading flag and page counter are shared
 * by the scroll listener, setCategory and applySort. Those two methods clear the list and restart
 * at page 1, so they need the view already built.
 */
package ca.valdelix.android.vod.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.valdelix.android.vod.AssetDetailActivity;
import ca.valdelix.android.vod.R;
import ca.valdelix.android.vod.adapter.AssetAdapter;
import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.VodAdapterGateway;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.model.Catalog;
import ca.valdelix.android.vod.model.GenreCategory;
import ca.valdelix.android.vod.model.MovieSection;
import ca.valdelix.android.vod.model.Section;
import ca.valdelix.android.vod.subscription.content.Content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AssetListFragment extends BaseFragment {
	private Section section;
	private AssetAdapter adapter;
	private ArrayList<Content> assets = new ArrayList<Content>();
	/**
	 * Total result count reported by the last page; the scroll listener compares against it to
	 * know whether more pages exist.
	 */
	private int totalCount = 0;
	private int page = 1;
	/**
	 * True while a request is outstanding or a reset is in progress; refreshList clears it after a
	 * page is shown.
	 */
	private boolean loading = false;
	private String sort = "popularity";
	private String order = "desc";
	private boolean hdOnly = false;
	private ProgressBar progressBar;
	private View footer;
	private AbsListView listView;
	private String url;
	private GenreCategory category;
	private ViewGroup root;
	private TextView emptyMessage;

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			Intent i = new Intent(getActivity(), AssetDetailActivity.class);
			// Position indexes straight into assets; the ListView footer is added as
			// non-selectable, so it does not produce clicks here.
			i.putExtra("asset", assets.get(position));
			startActivity(i);
		}
	};
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			// Triggers when the view is within five items of the end, e.g. first 60 plus 6 visible
			// is 66, which is at least 70 minus 5.
			boolean lastItem = firstVisibleItem + visibleItemCount >= totalItemCount - 5;
			// Stops once everything is on screen and never starts a second request while one is in
			// flight.
			if(lastItem && totalItemCount < totalCount && !loading){
				loading = true;
				page++;
				Log.d("FETCH_ASSET_LIST", "ScrollListener");
				fetchAssets(url);
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};
	
	private void fetchAssets(String url){
		Map<String, String> query = new HashMap<String, String>();
		String tmpSort = sort;
		// Only "desc" is appended to the key, e.g. "popularity desc"; any other order sends the
		// bare key such as "popularity".
		if(order.equalsIgnoreCase("desc")){
			tmpSort = sort + " " + order;				
		}
		query.put("sort", tmpSort);
		query.put("limit", "70");
		if(hdOnly){
			query.put("hdonly", "true");
		}
		// Pages are 1-based; the scroll listener increments this before each further fetch.
		query.put("page", ((Integer)page).toString());
		
		VodAdapterGateway.getAssetList(url, query, new ApiCallback() {
			@Override
			public void onError(Throwable t, String error) {
				// The dialog cannot be dismissed except by OK, which finishes the host activity.
				new AlertDialog.Builder(getActivity())
										.setMessage(R.string.request_failed)
										.setCancelable(false).setPositiveButton(android.R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														getActivity().finish();
													}
												}).create().show();
			}

			@Override
			public void onPage(ArrayList<Content> list, int total) {
				// Drops an empty-state message left by an earlier fetch before the new result is
				// applied.
				root.removeView(emptyMessage);
				// Each page overwrites the total, so a changed server count is picked up.
				totalCount = total;
				if (totalCount > 0) {
					assets.addAll(list);
					refreshList();
				}else{
					showEmptyMessage();
				}
			}
			
			@Override
			public void onStart(){
				// Hides the full-screen spinner; later pages show progress only through the
				// footer.
				progressBar.setVisibility(View.GONE);
			}
		});
	}
	
	private void showEmptyMessage(){
		// Kept in a field so the next onPage can remove it from root.
		TextView view = emptyMessage = new TextView(getActivity());
		view.setText(R.string.no_titles_asset_list);
		view.setGravity(Gravity.CENTER);
		// RelativeLayout params assume root is a RelativeLayout, centring the text both ways.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		view.setLayoutParams(params);
		root.addView(view);
	}

	private void refreshList() {
		adapter.notifyDataSetChanged();
		loading = false;
		// Hides the loading footer once every result is loaded, e.g. 140 of 140, and shows it
		// while more remain.
		if (totalCount == assets.size()) {
			footer.setVisibility(View.GONE);
		} else {
			footer.setVisibility(View.VISIBLE);
		}
	}
	
	public GenreCategory getCategory(){
		return category;
	}
	
	public void setCategory(GenreCategory category) {
		Analytics.getInstance().logMessage(26, category.getName());
		// Only a ListView carries the footer; a GridView has none.
		if(listView instanceof ListView){
			footer.setVisibility(View.INVISIBLE);
		}
		// Clearing and notifying first removes the old titles immediately, and loading blocks the
		// scroll listener during the reset.
		assets.clear();			
		adapter.notifyDataSetChanged();
		// Stored so later scroll fetches and applySort reuse the category's url.
		url = "https://vod.provider.example/adapter/content" + category.getUrlPath();
		page = 1;
		loading = true;
		this.category = category;
		fetchAssets(url);
	}

	/**
	 * Keeps the current url and only replaces the query options, restarting from page 1.
	 */
	public void applySort(String sort, String order, boolean hdonly) {
		if(listView instanceof ListView){
			footer.setVisibility(View.INVISIBLE);
		}
		Log.d("FETCH_ASSET_LIST", "CALLED");
		
		assets.clear();
		adapter.notifyDataSetChanged();
		this.sort = sort;
		this.order = order;
		hdOnly = hdonly;
		page = 1;
		loading = true;
		fetchAssets(url);
	}

	public String getSort() {
		return sort;
	}

	public String getOrder() {
		return order;
	}

	public boolean isHdOnly() {
		return hdOnly;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires a parcelable "section" argument.
		section = (Section) getArguments().getParcelable("section");
		if (section instanceof MovieSection) {
			// Movie sections use their own sort key and preselect the first known genre when the
			// catalog has any.
			sort = ((MovieSection) section).getSortKey();
			if (Catalog.genres != null && Catalog.genres.size()>0) {
				category = Catalog.genres.get(0);
			}
		}
		// Must be set here because onCreateView fetches with it straight away.
		url = "https://vod.provider.example/adapter/content" + section.logAndGetUrl(getTag());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_asset_list, container,
				false);
		root = (ViewGroup) view.findViewById(R.id.rootParent);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		listView = (AbsListView) view.findViewById(R.id.asset_list);
		// Inflated without a parent and kept invisible until a page shows that more results exist.
		footer = inflater.inflate(R.layout.loading_footer, null);
		footer.setVisibility(View.INVISIBLE);

		adapter = new AssetAdapter(getActivity(), assets);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnScrollListener(scrollListener);
		
		// The footer is added before setAdapter, the order older ListView versions require for
		// footers to appear.
		if(listView instanceof ListView){
			((ListView)listView).addFooterView(footer, null, false);
			((ListView)listView).setAdapter(adapter);
		}else{
			((GridView)listView).setAdapter(adapter);
		}
		Log.d("FETCH_ASSET_LIST", "onCreateView");
		
		// Fetches the current page each time the view is built.
		fetchAssets(url);
		return view;
	}

}
