package ca.valdelix.android.vod;

/**
 * Styleable attribute ids and indices.
 */
public final class Styleables {

	/**
	 * The index constants below are positions in HeroBanner; change both together.
	 */
	public static final class HeroBannerStyleable {

		// attribute ids of the HeroBanner styleable
		public static final int[] HeroBanner = {
			2130771968,
			2130771969,
			2130771970,
			2130771971,
			2130771972
		};
		// Constants for HeroBanner
		public static final int HeroBanner_titleLocation = 0;
		public static final int HeroBanner_includeDescription = 1;
		public static final int HeroBanner_webImage = 2;
		public static final int HeroBanner_titleHeight = 3;
		public static final int HeroBanner_titleWidth = 4;
	}
}
