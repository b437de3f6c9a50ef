/*
 * Robolectric tests of the TV search screen, run with the TV qualifier. Each test starts the app,
 * points its catalogue at playlist p1, opens Search, types a query and reads every text in the
 * search view. The find helper waits until the loading text is gone, so assertions run only once
 * every kind of result has arrived. The tests cover matching across live channels, movies and
 * shows, the order of sections, the channel long-press menu, voice input through a fake
 * recognition service, and matching without accents or by channel number.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class SearchTest {

    /**
     * The tests read playlist p1, its cached channels and ids such as p1-102 without saving any of
     * them, so they depend on what this rule from HomeTest leaves in place for each test.
     */
    @Rule
    public final HomeTest.Saved saved = new HomeTest.Saved();

    private static StandaloneActivity searching() throws Exception {
        StandaloneActivity app = AppStart.launch().get();
        // The catalogue is pointed at p1 before Search opens, so the search has that playlist's
        // items to look through.
        app.catalogue.use(app.store.playlist("p1"));
        app.open(StandaloneActivity.NAV_SEARCH);
        return app;
    }

    /** Types the query and waits for every kind of result to come back. */
    private static List<String> find(StandaloneActivity app, String query) {
        VodTest.find(app.search, EditText.class).setText(query);
        // Runs main-looper work that the typing posted up to half a second ahead, so the search
        // has started before the loading check below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String loading = app.getString(R.string.unified_search_loading);
        // Waits, up to the 10000 limit given, until no text equals the loading string; that is the
        // sign that every kind of result has come back.
        AppStart.settleUntil(10000, () -> !AppStart.texts(app.search).contains(loading));
        return AppStart.texts(app.search);
    }

    @Test
    public void aSearchFindsChannelsMoviesAndShows() throws Exception {
        StandaloneActivity app = searching();
        // The lower-case query finds titles spelt with a capital, so matching ignores case; the
        // results heading is shown as well.
        List<String> shown = find(app, "harbour");
        assertTrue(shown.toString(), shown.contains("Cold Harbour"));
        assertTrue(shown.contains("Harbour Lights"));
        assertTrue(shown.contains(app.getString(R.string.unified_search_results)));
        // A second query on the same screen replaces the first one, and it finds a channel name
        // too.
        assertTrue(find(app, "report").contains("World Report"));
    }

    @Test
    public void theChannelMenuMakesAFavourite() throws Exception {
        StandaloneActivity app = searching();
        find(app, "report");
        ArrayList<View> tiles = new ArrayList<>();
        // Tiles are found by content description, not by visible text.
        app.search.findViewsWithText(tiles, "World Report", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // A long press opens the channel menu; its entry at index 1 is the add-favourite action.
        tiles.get(0).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.guide_add_favourite), menu.getListView().getAdapter().getItem(1));
        shadowOf(menu).clickOnItem(1);
        // p1-102 is the id of World Report in p1, so the favourite list holds just that channel.
        assertEquals(Collections.singletonList("p1-102"), app.store.favourites());
        // A plain click then tunes the channel, which puts its id first in the guide's recent
        // list.
        tiles.get(0).performClick();
        assertEquals("p1-102", app.tvGuide.recentIds().get(0));
    }

    @Test
    public void voiceAsksForTheMicrophoneThenFillsTheSearch() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // A fake service that answers the RecognitionService intent makes speech recognition look
        // available, so the app shows the mic and creates a recognizer.
        ComponentName service = new ComponentName("org.example.speech", "org.example.speech.Service");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        StandaloneActivity app = searching();
        ArrayList<View> mic = new ArrayList<>();
        app.search.findViewsWithText(mic, app.getString(R.string.voice_search), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The first press only asks for RECORD_AUDIO; the test hands back the result itself.
        mic.get(0).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);

        // The permission is granted in the shadow as well as reported in the callback, so any
        // permission check in the app sees it too.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Bundle said = new Bundle();
        // A single recognised phrase is delivered as if spoken, and it lands in the search field.
        said.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("harbour")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(said);
        assertEquals("harbour", VodTest.find(app.search, EditText.class).getText().toString());
    }

    @Test
    public void channelsMatchWithoutAccentsAndByNumber() throws Exception {
        // Copies p1's cached channels, adds one with an accented name and number 99, and saves
        // them back before the app starts, so the search sees the new channel.
        List<JSONObject> channels = new ArrayList<>(new PlaylistStore(RuntimeEnvironment.getApplication()).cachedChannels("p1"));
        channels.add(new JSONObject().put("id", "p1-999").put("name", "Télé Café").put("number", 99));
        new PlaylistStore(RuntimeEnvironment.getApplication()).saveChannels("p1", channels);
        StandaloneActivity app = searching();
        // Plain letters match the accented name, upper-case accented letters match it too, and the
        // bare channel number also finds it.
        assertTrue(find(app, "tele cafe").contains("Télé Café"));
        assertTrue(find(app, "TÉLÉ").contains("Télé Café"));
        assertTrue(find(app, "99").contains("Télé Café"));
    }

    @Test
    public void resultsShowLiveThenMoviesThenShows() throws Exception {
        StandaloneActivity app = searching();
        // Two letters are enough to hit a channel, a movie and a show at once, so all three
        // section headings appear.
        List<String> shown = find(app, "ar");
        int live = shown.indexOf(app.getString(R.string.nav_live));
        int movies = shown.indexOf(app.getString(R.string.nav_movies));
        int shows = shown.indexOf(app.getString(R.string.nav_shows));
        // The headings run Live, then Movies, then Shows, and the live heading must be present at
        // all; the title checks below follow the same order.
        assertTrue(shown.toString(), live >= 0 && live < movies && movies < shows);
        assertTrue(shown.indexOf("Cartoon Hour") < shown.indexOf("Cold Harbour"));
        assertTrue(shown.indexOf("Cold Harbour") < shown.indexOf("Harbour Lights"));
    }
}
