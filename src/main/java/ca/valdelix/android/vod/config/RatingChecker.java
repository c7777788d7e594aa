package ca.valdelix.android.vod.config;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Compares a title's rating code with the customer's limit. A code at or below the limit is
 * allowed; a code or limit that is null or not on the scale is not. Case is ignored.
 */
public class RatingChecker {

    private static final List<String> MOVIE_SCALE = Arrays.asList("G", "PG", "14A", "18A", "R");

    private static final List<String> TV_SCALE = Arrays.asList("C", "C8", "G", "PG", "14+", "18+");

    public static boolean isMovieRatingAllowed(String code, String limit) {
        return isAllowed(MOVIE_SCALE, code, limit);
    }

    public static boolean isTvRatingAllowed(String code, String limit) {
        return isAllowed(TV_SCALE, code, limit);
    }

    private static boolean isAllowed(List<String> scale, String code, String limit) {
        if (code == null || limit == null) {
            return false;
        }
        int codePos = scale.indexOf(code.trim().toUpperCase(Locale.US));
        int limitPos = scale.indexOf(limit.trim().toUpperCase(Locale.US));
        return codePos >= 0 && limitPos >= 0 && codePos <= limitPos;
    }
}
