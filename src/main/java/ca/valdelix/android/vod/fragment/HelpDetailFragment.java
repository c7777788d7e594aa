/*
 * Shows one help page inside a WebView, chosen by the Link passed in the arguments, and hands
 * every link the user taps to an outside app. onCreate reads the Link from the arguments.
 * onCreateView then builds the page address from the stored language preference, the customer type
 * and the Link's URL. A WebViewClient intercepts navigation so the WebView never loads a tapped
 * link itself, and it logs an analytics event for a few known addresses first.
 */
package ca.valdelix.android.vod.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ca.valdelix.android.vod.R;
import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.helper.Analytics;
import ca.valdelix.android.vod.model.Link;

/**
 * A fragment showing a single help page in a web view. Links tapped in the
 * page are opened outside the app.
 */
public class HelpDetailFragment extends Fragment {

    /**
     * The item contained in this fragment.
     */
    private Link item;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public HelpDetailFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // item is only set when the arguments carry item_id, and onCreateView calls item.getUrl()
        // without a check, so callers must supply it.
        if (getArguments().containsKey("item_id"))
        {
            this.item = getArguments().getParcelable("item_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_help_details, container, false);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String preferredLanguage = sharedPreferences.getString("pref_language", "en");
        String url = this.item.getUrl();
        String contentUrl;

        // The Link's URL is appended directly after the language. For language "en" and a URL of
        // "/start.html", a non-direct customer gets .../help/en/start.html and a direct customer
        // gets the same path under help/direct/.
        if (SodApiClient.customer.isDirect())
            contentUrl = "https://vod.provider.example/data/ipad/help/direct/" + preferredLanguage + url;
        else
            contentUrl = "https://vod.provider.example/data/ipad/help/" + preferredLanguage + url;

        WebView webView = (WebView) rootView.findViewById(R.id.item_detail);
        webView.setBackgroundColor(Color.parseColor("#000000"));
        webView.loadUrl(contentUrl);

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
            }
        });

        webView.setWebViewClient(new WebViewClient()
        {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Log.v("HelpDetailFragment", "url="+url);

                // Each match compares the whole address ignoring case, so a URL that differs only
                // by query string or trailing slash logs nothing but is still opened below.
                if ("http://vod.provider.example/".equalsIgnoreCase(url))
                    Analytics.getInstance().trackVodEvent("event9");
                else if ("https://register.provider.example/".equalsIgnoreCase(url))
                    Analytics.getInstance().trackVodEvent("event11");
                else if ("https://register.provider.example/?forgot=1".equalsIgnoreCase(url))
                    Analytics.getInstance().trackVodEvent("event12");
                else if ("https://signon.provider.example/?application=manage".equalsIgnoreCase(url))
                    Analytics.getInstance().trackVodEvent("event13");
                else if ("http://vod.direct-provider.example/".equalsIgnoreCase(url))
                    Analytics.getInstance().trackVodEvent("event16");

                // Returning true after startActivity keeps the WebView from loading the tapped
                // address itself; every link, tracked or not, goes to whatever app handles
                // ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }

        });

        return rootView;
    }
}
