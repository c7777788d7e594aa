/*
 * Receives a chosen Asset; BannerFragment registers itself with its HeroBanner.
 */
package ca.valdelix.android.vod.helper;

import ca.valdelix.android.vod.model.Asset;

public interface AssetSelectListener {
	public void onAssetSelected(Asset asset);
}
