package ca.valdelix.android.vod.model;

import ca.valdelix.android.vod.config.AppConfig;

/**
 * Hero-banner feed URLs for one language. Feeds exist for "en" and "fr"; any other language
 * falls back to "en".
 */
public class BannerUrls {

    private String lang;

    public BannerUrls(String lang) {
        this.lang = lang != null && lang.toLowerCase().startsWith("fr") ? "fr" : "en";
    }

    public String getMovieBannerUrl() {
        return AppConfig.baseUrl + "/data/mobile/heroes/movies_" + lang + ".json";
    }

    public String getTvBannerUrl() {
        return AppConfig.baseUrl + "/data/mobile/heroes/tv_" + lang + ".json";
    }
}
