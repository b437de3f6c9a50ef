/*
 * Checks how AgeRating.read turns a ratings block into a country-to-rating object for movies and
 * for shows, and how AgeRating.pick chooses one rating by country code, falling back to the
 * default locale's region when the code is empty.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class AgeRatingTest {

    @Test
    public void moviesPreferTheTheatricalCertificationThenAnyOther() throws Exception {
        JSONObject block = new JSONObject("{results:["
                + "{iso_3166_1:'US',release_dates:[{certification:'',type:1},{certification:'PG-13',type:4},{certification:'R',type:3}]},"
                + "{iso_3166_1:'GB',release_dates:[{certification:'15',type:5}]},"
                + "{iso_3166_1:'FR',release_dates:[{certification:'',type:3}]}]}");
        // Traced: US has an empty type 1, PG-13 at type 4 and R at type 3, and R wins, so type 3
        // beats type 4. GB has only a type 5, so it keeps 15. FR has only an empty certification,
        // so it is left out. US still comes before GB.
        assertEquals("{\"US\":\"R\",\"GB\":\"15\"}", AgeRating.read(block, true).toString());
        // A null block gives an empty object, not an exception.
        assertEquals("{}", AgeRating.read(null, true).toString());
    }

    @Test
    public void showsTakeEachCountrysRating() throws Exception {
        JSONObject block = new JSONObject("{results:[{iso_3166_1:'DE',rating:'12'},{iso_3166_1:'US',rating:''}]}");
        // US is dropped because its rating is empty.
        assertEquals("{\"DE\":\"12\"}", AgeRating.read(block, false).toString());
    }

    @Test
    public void pickUsesTheCountryOrTheDeviceRegionAndDashMatchesNothing() throws Exception {
        JSONObject ratings = new JSONObject("{US:'R',GB:'15'}");
        Locale before = Locale.getDefault();
        try {
            // The default is set to the UK so that the empty code resolves to GB. The finally
            // block restores the old default so later tests keep theirs.
            Locale.setDefault(Locale.UK);
            // The lower-case code still finds the upper-case key.
            assertEquals("R", AgeRating.pick(ratings, "us"));
            assertEquals("15", AgeRating.pick(ratings, ""));
            assertEquals("", AgeRating.pick(ratings, "-"));
            assertEquals("", AgeRating.pick(ratings, "JP"));
            assertEquals("", AgeRating.pick(null, "US"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
