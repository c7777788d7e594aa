/*
 * Shows featured assets in a hero banner. onCreate inflates the banner layout and keeps the
 * HeroBanner. onActivityCreated calls loadFeatures, which fetches the list from a
 * language-specific url. It then binds the results to the banner with this fragment as its click
 * listener. A list already loaded is reused without a new request, and onStop halts the banner's
 * automatic scrolling.
 */
package ca.valdelix.android.vod.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import ca.valdelix.android.vod.R;
import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.VodAdapterGateway;
import ca.valdelix.android.vod.helper.AssetSelectListener;
import ca.valdelix.android.vod.model.Asset;
import ca.valdelix.android.vod.model.BannerUrls;
import ca.valdelix.android.vod.ui.HeroBanner;

import java.util.ArrayList;
import java.util.List;

public class BannerFragment extends BaseFragment implements AssetSelectListener{
	private HeroBanner banner;
	private ArrayList<Asset> features = new ArrayList<Asset>();
	private View bannerView;

	private void bindBanner() {
		banner.setOnBannerClickListener(this);

		banner.setActivity(this.getActivity());
		banner.setFeatureItems(features);
	}
	
	public void loadFeatures(){
		// A non-empty list from an earlier load is rebound directly, avoiding a network call.
		if(features.size() > 0) {
			bindBanner();
		}else{
			VodAdapterGateway.getBanners(contentUrl(), new ApiCallback() {
				@SuppressWarnings("unchecked")
				@Override
				public <T> void onList(List<T> list) {
					// Relies on the gateway delivering an ArrayList of Asset; the cast is
					// unchecked.
					features = (ArrayList<Asset>)list;
					bindBanner();		
				}
				
			});	
		}
	}
	
	public void inflateBanner(LayoutInflater inflater){
		// Inflated with no parent; the host places it using getBannerView.
		bannerView = inflater.inflate(R.layout.banner, null);
		setBanner((HeroBanner)bannerView.findViewById(R.id.hero_banner_id));
	}

	@Override
	public void onAssetSelected(Asset asset) {
	}

	public void setBanner(HeroBanner banner) {
		this.banner = banner;
	}

	public ArrayList<Asset> getFeatures() {
		return features;
	}
	
	public View getBannerView(){
		return bannerView;
	}
	
	public String contentUrl() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		// Falls back to "en" when the user has not chosen a language.
		String lang = pref.getString("pref_language", "en"); // default en
		BannerUrls bu = new BannerUrls(lang);
		return bu.getMovieBannerUrl();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadFeatures();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflating here guarantees the banner exists before onActivityCreated binds it.
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflateBanner(inflater);
	}

	@Override
	public void onStop(){
		// Guards against stopping before a banner was set.
		if(banner !=null)
			banner.stopAutoScroll();
		super.onStop();
	}
}
