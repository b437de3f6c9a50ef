package uk.pelnono.tv;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Age certifications from TMDB: read turns a release_dates or content_ratings block into a map of
 * country code to certification, and pick chooses the one for the viewer's country.
 */
final class AgeRating {
    /** TMDB's release type for a theatrical release. */
    private static final int THEATRICAL = 3;

    private AgeRating() {}

    /**
     * Movies take the theatrical certification of each country, else its first non-empty one; shows
     * take each country's rating. Countries with no certification are left out, and a missing
     * block gives an empty map.
     */
    static JSONObject read(JSONObject block, boolean movie) throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray results = block == null ? null : block.optJSONArray("results");
        for (int index = 0; results != null && index < results.length(); index++) {
            JSONObject result = results.optJSONObject(index);
            if (result == null) continue;
            String country = result.optString("iso_3166_1").toUpperCase(Locale.ROOT), rating = "";
            if (!movie) rating = result.optString("rating").trim();
            JSONArray dates = movie ? result.optJSONArray("release_dates") : null;
            for (int date = 0; dates != null && date < dates.length(); date++) {
                JSONObject release = dates.optJSONObject(date);
                String value = release == null ? "" : release.optString("certification").trim();
                if (value.isEmpty()) continue;
                if (rating.isEmpty()) rating = value;
                if (release.optInt("type") == THEATRICAL) { rating = value; break; }
            }
            if (!country.isEmpty() && !rating.isEmpty() && !out.has(country)) out.put(country, rating);
        }
        return out;
    }

    /**
     * The certification for country, "" when it has none. An empty country means the device's
     * region, and "-" matches nothing.
     */
    static String pick(JSONObject ratings, String country) {
        String wanted = country.isEmpty() ? Locale.getDefault().getCountry() : country;
        return ratings == null ? "" : ratings.optString(wanted.toUpperCase(Locale.ROOT)).trim();
    }
}
