package uk.pelnono.tv;

import android.app.*;
import android.content.*;
import android.content.res.Configuration;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import org.json.*;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;

import okhttp3.*;

/**
 * The app's one Activity: starts the shared services, shows the first-run setup or the main
 * screen, and joins every screen to the navigation bar, the player and the stores.
 */
public class StandaloneActivity extends Activity implements SetupFlow.Host {

    static final String TAG = "ForgeStandalone";

    /** Places in the navigation bar, in the order it shows them. */
    static final int NAV_HOME = 0, NAV_LIVE = 1, NAV_MOVIES = 2, NAV_SHOWS = 3, NAV_SPORTS = 4,
            NAV_SEARCH = 5, NAV_SETTINGS = 6, NAV_PROFILE = 7;

    /** One place in the navigation bar and the screen it opens. */
    static final class Destination {
        final String label;
        final int icon;
        /** Builds or returns the screen; called each time the place is opened. */
        final Supplier<View> screen;
        /** Back while this screen shows; false when nothing here consumed it. */
        final BooleanSupplier back;

        Destination(String label, int icon, Supplier<View> screen, BooleanSupplier back) {
            this.label = label;
            this.icon = icon;
            this.screen = screen;
            this.back = back;
        }
    }

    final Handler main = new Handler(Looper.getMainLooper());
    /** Background work: network, files and parsing. Answers are posted back to main. */
    final ExecutorService work = Pools.fixed(4);
    final Destination[] destinations = new Destination[8];
    /** Screens told when a logo or poster arrives (key) or won't come. */
    final List<Consumer<String>> logoReady = new ArrayList<>();
    final List<Consumer<String>> artworkReady = new ArrayList<>();
    final List<Consumer<String>> artworkMissing = new ArrayList<>();
    /** Start-up work that waits for the "who's watching" choice. */
    final StartGate gate = new StartGate();

    OkHttpClient http;
    DnsCache dns;
    PlaylistStore store;
    SharedPreferences prefs;
    LogoCache logos;
    LogoCache posters;
    VodCatalogue catalogue;
    /** Told when the live playlist's channels change (added, refreshed, switched). */
    final List<Runnable> channelsChanged = new ArrayList<>();

    FrameLayout root;
    LinearLayout nav;
    FrameLayout content;
    SetupFlow setup;
    int current = -1;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Configuration fitted = ScreenFit.override(base);
        if (fitted != null) applyOverrideConfiguration(fitted);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            CrashNote.save(crashFile(), CrashNote.describe(thread.getName(), error));
            if (previous != null) previous.uncaughtException(thread, error);
        });
        dns = new DnsCache();
        http = new OkHttpClient.Builder().dns(dns).build();
        store = new PlaylistStore(this);
        prefs = store.preferences();
        GuideTokens.init(this);
        applyLook();
        logos = new LogoCache(this, http);
        posters = new LogoCache(this, http, "posters", 480, 32, 4, 128, 8);
        catalogue = new VodCatalogue(getFilesDir(), http, "", id -> store.playlist(id));

        root = new FrameLayout(this);
        root.setBackgroundColor(GuideTokens.BACKGROUND);
        setContentView(root);

        joinPlaylists();
        joinLive();
        joinPlayer();
        joinVod();
        joinHome();
        joinSearch();
        joinSports();
        joinSettings();
        joinCompanion();

        route();
        String note = CrashNote.take(crashFile());
        if (note != null) {
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(note)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    File crashFile() {
        return new File(getFilesDir(), "crash.txt");
    }

    /** Theme, menus, names and numbers as the settings say; a profile's own colours, else the main ones. */
    void applyLook() {
        String suffix = PlaylistStore.suffix(store.profileId());
        Predicate<String> used = new StandaloneActivity$$ExternalSyntheticLambda34(new HashMap<>(prefs.getAll()));
        GuideTokens.use(prefs.getInt(Theme.keyFor("theme", suffix, used), 0), prefs.getInt(Theme.keyFor("theme_accent", suffix, used), 0),
                prefs.getInt(Theme.keyFor("theme_background", suffix, used), 0), prefs.getInt(Theme.keyFor("theme_text", suffix, used), 0));
        GuideTokens.menuOpacity = MenuOpacity.clamp(prefs.getInt("menu_opacity", MenuOpacity.STANDARD));
        List<String> words = new ArrayList<>();
        try {
            JSONArray list = new JSONArray(prefs.getString("tidy_words", "[]"));
            for (int i = 0; i < list.length(); i++) words.add(list.optString(i));
        } catch (org.json.JSONException e) {
            // No words: tidy with none.
        }
        NameTidy.use(new NameTidy(prefs.getBoolean("tidy_names", false), words));
        ChannelNumbers.set(prefs.getBoolean(ChannelNumbers.PREF, true));
    }

    /** Shows what FirstRun decides: the welcome, the empty state or the main screen. */
    void route() {
        int playlists = store.playlists().size();
        boolean skipped = prefs.getBoolean(FirstRun.SKIPPED, false);
        if (FirstRun.welcome(playlists, skipped)) {
            showSetup().showChoice(true);
        } else if (FirstRun.emptyState(playlists, skipped)) {
            showSetup().showEmpty();
        } else {
            showMain();
        }
    }

    SetupFlow showSetup() {
        if (setup == null) setup = new SetupFlow(this, this);
        root.removeAllViews();
        root.addView(setup, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return setup;
    }

    boolean setupShowing() {
        return setup != null && setup.getParent() == root;
    }

    // ---------------------------------------------------------------- main screen and nav bar

    /** The navigation bar over the destination the app opens on. */
    void showMain() {
        root.removeAllViews();
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        nav = new LinearLayout(this);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setPadding(dp(24), dp(8), dp(24), dp(8));
        content = new FrameLayout(this);
        column.addView(nav, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(GuideTokens.NAV + 16)));
        column.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f));
        root.addView(column);
        buildNav();
        int first = -1;
        for (int i = 0; i < destinations.length && first < 0; i++) {
            if (destinations[i] != null) first = i;
        }
        int opening = prefs.getBoolean("start_home", true) && destinations[NAV_HOME] != null
                ? NAV_HOME : destinations[NAV_LIVE] != null ? NAV_LIVE : first;
        current = -1;
        if (opening >= 0) open(opening);
    }

    void buildNav() {
        nav.removeAllViews();
        boolean iconsOnly = prefs.getBoolean(NavIcons.KEY, false);
        for (int i = 0; i < destinations.length; i++) {
            Destination d = destinations[i];
            if (d == null) continue;
            int place = i;
            LinearLayout item = new LinearLayout(this);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(12), dp(4), dp(12), dp(4));
            item.setFocusable(true);
            item.setClickable(true);
            item.setTag(place);
            item.setContentDescription(NavIcons.description(d.label));
            ImageView icon = new ImageView(this);
            icon.setImageResource(d.icon);
            item.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));
            if (!iconsOnly) {
                TextView label = new TextView(this);
                label.setText(d.label);
                label.setTextSize(15);
                label.setTypeface(GuideTokens.font(600));
                label.setPadding(dp(8), 0, 0, 0);
                GuideTokens.bind(label, () -> android.content.res.ColorStateList.valueOf(GuideTokens.TEXT));
                item.addView(label);
            }
            item.setOnClickListener(v -> open(place));
            item.setOnFocusChangeListener((v, has) -> paintNav());
            nav.addView(item);
        }
        paintNav();
    }

    /** The open place wears the accent; a focused one a lighter fill. */
    void paintNav() {
        for (int i = 0; i < nav.getChildCount(); i++) {
            View item = nav.getChildAt(i);
            GradientDrawable fill = new GradientDrawable();
            fill.setCornerRadius(dp(18));
            int place = (Integer) item.getTag();
            fill.setColor(place == current ? GuideTokens.BRAND
                    : item.hasFocus() ? GuideTokens.PANEL : 0);
            item.setBackground(fill);
        }
    }

    /** Opens a place of the navigation bar. */
    void open(int place) {
        Destination d = destinations[place];
        if (d == null || content == null) return;
        current = place;
        View screen = d.screen.get();
        if (screen.getParent() != content) {
            content.removeAllViews();
            if (screen.getParent() instanceof ViewGroup) ((ViewGroup) screen.getParent()).removeView(screen);
            content.addView(screen, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        paintNav();
    }

    /** Up from a screen's top: focus the open place in the bar. */
    void focusNav() {
        if (nav == null) return;
        for (int i = 0; i < nav.getChildCount(); i++) {
            if (Integer.valueOf(current).equals(nav.getChildAt(i).getTag())) {
                nav.getChildAt(i).requestFocus();
                return;
            }
        }
        if (nav.getChildCount() > 0) nav.getChildAt(0).requestFocus();
    }

    boolean navFocused() {
        return nav != null && nav.hasFocus();
    }

    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    void notice(String message) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
    }

    /** Runs on the main thread unless the activity has gone. */
    void post(Runnable task) {
        main.post(() -> {
            if (!isDestroyed()) task.run();
        });
    }

    // ---------------------------------------------------------------- channels and prefs

    /** The playlist live TV plays from: the default live playlist, else the active one. */
    String liveId() {
        String id = store.defaultLive();
        return id == null || id.isEmpty() ? store.activeId() : id;
    }

    /** The live playlist's channels as last saved. */
    List<JSONObject> channels() {
        String id = liveId();
        return id == null || id.isEmpty() ? new ArrayList<>() : store.cachedChannels(id);
    }

    JSONObject channel(String id) {
        for (JSONObject c : channels()) if (c.optString("id").equals(id)) return c;
        return null;
    }

    void fireChannelsChanged() {
        for (Runnable r : new ArrayList<>(channelsChanged)) r.run();
    }

    /** The JSON object of settings that ExtraScreens and SportsPreferred keep their keys in. */
    JSONObject prefsJson() {
        try {
            return new JSONObject(prefs.getString("prefs", "{}"));
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }

    void editPrefsJson(Consumer<JSONObject> change) {
        JSONObject json = prefsJson();
        change.accept(json);
        prefs.edit().putString("prefs", json.toString()).apply();
    }

    // ---------------------------------------------------------------- images

    /** A channel logo, keyed by the channel id the screens tag their views with. */
    void logo(JSONObject channel, ImageView into) {
        String id = channel.optString("id");
        into.setTag(id);
        String url = channel.optString("logo");
        if (url.isEmpty()) return;
        logos.load(url, id, into, new LogoCache.Ready() {
            @Override public void ready(String key) {
                for (Consumer<String> c : logoReady) c.accept(key);
            }
        });
    }

    /** A poster or backdrop, keyed by its URL. */
    void artwork(String url, ImageView into) {
        into.setTag(url);
        if (url == null || url.isEmpty()) {
            for (Consumer<String> c : artworkMissing) c.accept(url == null ? "" : url);
            return;
        }
        posters.load(url, url, into, new LogoCache.Ready() {
            @Override public void ready(String key) {
                for (Consumer<String> c : artworkReady) c.accept(key);
            }

            @Override public void missing(String key) {
                for (Consumer<String> c : artworkMissing) c.accept(key);
            }
        });
    }

    // ---------------------------------------------------------------- keys and lifecycle

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (playerKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (setupShowing()) {
            if (!setup.back()) cancel();
            return;
        }
        Destination d = current >= 0 ? destinations[current] : null;
        if (d != null && d.back != null && d.back.getAsBoolean()) return;
        if (nav != null && !navFocused()) {
            focusNav();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        releaseCompanion();
        releaseSports();
        releaseSearch();
        releaseVod();
        releasePlayer();
        catalogue.close();
        logos.shutdown();
        posters.shutdown();
        work.shutdownNow();
        super.onDestroy();
    }

    // ---------------------------------------------------------------- SetupFlow.Host

    @Override
    public void choose(int source) {
        chooseSource(source);
    }

    @Override
    public void skip() {
        prefs.edit().putBoolean(FirstRun.SKIPPED, true).apply();
        setup.showEmpty();
    }

    @Override
    public void cancel() {
        if (store.playlists().isEmpty()) {
            route();
            if (!setupShowing()) finish();
        } else {
            showMain();
        }
    }

    @Override
    public void phoneClosed() {
        closePairing();
    }

    @Override
    public void add() {
        setup.showChoice(false);
    }

    // ================================================================ region playlists

    void joinPlaylists() {
    }

    /** A source card of SetupFlow was picked: XTREAM, M3U, FILE, PHONE or STALKER. */
    void chooseSource(int source) {
    }

    /** Settings › Playlists: list, switch, defaults, edit, rename, remove, refresh, add. */
    void playlistsPane(SettingsPage.Pane pane) {
    }

    /** Settings › Profiles: switch, add, rename, remove, ask at start. */
    void profilesPane(SettingsPage.Pane pane) {
    }

    // ================================================================ endregion playlists

    // ================================================================ region live

    void joinLive() {
    }

    /** The loaded guide's programmes for a channel, oldest first (TvGuide.putEpg's shape). */
    JSONArray programmes(String channelId) {
        return new JSONArray();
    }

    /** What is on a channel now, or null. */
    JSONObject nowOn(String channelId) {
        return null;
    }

    /** Channel options: take a channel out of one of my groups. */
    static boolean _lambda$channelOptions$261(String group, String channelId, MyGroups groups) {
        return groups.remove(group, channelId);
    }

    /** The add-to-group chooser: puts the channel in the group, or takes it out. */
    static boolean _lambda$myGroupChoices$210(String group, String playlistId, JSONObject channel,
            MyGroups groups) {
        String id = channel.optString("id");
        return groups.has(group, id) ? groups.remove(group, id) : groups.add(group, playlistId, channel);
    }

    /** Channels of another playlist that my groups hold. */
    static boolean _lambda$refreshGroupsElsewhere$253(Set ids, JSONObject channel) {
        return ids.contains(channel.optString("id"));
    }

    /** Programmes whose title matches, across the loaded guide; rows carry "channel". */
    void searchProgrammes(String query, Consumer<JSONArray> done) {
        done.accept(new JSONArray());
    }

    // ================================================================ endregion live

    // ================================================================ region player

    void joinPlayer() {
    }

    /** Plays a live channel of the live playlist, in the shown preview or full screen. */
    void tune(String channelId) {
    }

    /** The stream of a live channel: Xtream, M3U/file (User-Agent, Referer) or Stalker link. */
    DirectPlayback.Stream liveStream(JSONObject channel) {
        return null;
    }

    /** Plays any stream (VOD, catch-up) full screen from startMs. */
    void playStream(DirectPlayback.Stream stream, long startMs, String title) {
    }

    /** Moves the live picture into a screen's preview frame (null: full screen). */
    void preview(FrameLayout frame) {
    }

    static void _lambda$setScreensUse$306(boolean on, JSONObject prefs) {
        ExtraScreens.allow(prefs, on);
    }

    static void _lambda$setScreenConnections$307(int count, JSONObject prefs) {
        ExtraScreens.setConnections(prefs, count);
    }

    /** The id of the live channel playing, or null. */
    String playing() {
        return null;
    }

    /** Keys the player takes before the screens; true when consumed. */
    boolean playerKey(KeyEvent event) {
        return false;
    }

    void releasePlayer() {
    }

    // ================================================================ endregion player

    // ================================================================ region vod

    void joinVod() {
    }

    /** Opens a movie's or show's details. */
    void openTitle(JSONObject item) {
    }

    void openShow(String id) {
    }

    /** Movies or Shows, filtered by a search. kind is "movie" or "series". */
    void browseLibrary(String kind, String query) {
    }

    /** Plays or resumes a movie or episode. */
    void playVod(String id, boolean fromStart) {
    }

    static boolean _lambda$savedVodItems$175(Set ids, String id) {
        return ids.contains(id);
    }

    /** The "favourites" or "later" list of VOD items. */
    boolean savedVod(String list, String id) {
        return false;
    }

    boolean toggleSavedVod(String list, JSONObject item) {
        return false;
    }

    void releaseVod() {
    }

    // ================================================================ endregion vod

    // ================================================================ region home

    void joinHome() {
    }

    // ================================================================ endregion home

    // ================================================================ region search

    void joinSearch() {
    }

    void releaseSearch() {
    }

    // ================================================================ endregion search

    // ================================================================ region sports

    void joinSports() {
    }

    /** A game's airings and channel map, handed to the guide's chooser. */
    static void $r8$lambda$GcrfcuOTC8BT_apWNBZSC8X8y_Y(StandaloneActivity app, SportsFeed.Game game,
            List airings, Map channels) {
    }

    /** Step one of a two-step look-up: the map arrived; hand it on with the airings. */
    static void $r8$lambda$4SuDf8DL2lSJ__zcNx91VtXrj58(StandaloneActivity app, int revision,
            SportsFeed.Game game, BiConsumer next, Map channels) {
    }

    /** A game's airings and channel map, handed to the panel's channel picker. */
    static void $r8$lambda$7EEoiML8jH8UAQhkPvrwhXgsoFQ(StandaloneActivity app, SportsFeed.Game game,
            List airings, Map channels) {
    }

    /** A channel started playing a programme (null when none or VOD): the live scores follow it. */
    void watchingChanged(JSONObject channel, JSONObject programme) {
    }

    /** The blue key: the live sports screen on or off. */
    void toggleSportsScreen() {
    }

    void releaseSports() {
    }

    // ================================================================ endregion sports

    // ================================================================ region settings

    /** Request codes of the settings' document pickers (41-49 are the settings'). */
    static final int SETTINGS_BACKUP = 41, SETTINGS_RESTORE = 42;
    static final String SETTINGS_APK = "application/vnd.android.package-archive";
    /** The live area's reminder leads (0, 1, 5 and 10 minutes), by `reminder_lead`. */
    static final String[] SETTINGS_LEADS = {"At the start", "1 min before", "5 min before", "10 min before"};
    static final int[] SETTINGS_SYNC = {-500, -250, -100, 0, 100, 250, 500};
    static final String[] SETTINGS_STYLE = {"Size", "Colour", "Background", "Position"};
    static final String[] SETTINGS_COUNTRIES = {"US", "GB", "IE", "CA", "AU", "NZ", "DE", "FR", "ES", "IT",
            "NL", "SE", "DK", "NO", "FI", "BR", "IN"};

    SettingsPage settingsPage;
    /** A theme pick rebuilds the whole page in the new colours once the picks settle. */
    final ThemeRebuild settingsRebuild = new ThemeRebuild();
    final Runnable settingsRebuildNow = this::settingsRebuilt;
    /** The newer release the last check found, or null; and what the check or download said. */
    UpdateFeed.Release settingsRelease;
    String settingsUpdateNote = "";

    void joinSettings() {
        destinations[NAV_SETTINGS] = new Destination(getString(R.string.nav_settings), R.drawable.nav_icon_settings,
                this::settingsScreen, () -> settingsPage != null && settingsPage.back());
        if (prefs.getBoolean("update_check", false)) settingsCheck(true);
    }

    View settingsScreen() {
        if (settingsPage != null) return settingsPage;
        settingsPage = new SettingsPage(this, this::focusNav);
        settingsPage.setNarrow(PhoneLayout.portrait(this));
        settingsPage.section("Playlists", this::playlistsPane);
        settingsPage.section("Profiles", this::profilesPane);
        settingsPage.section("Appearance", this::settingsLook);
        settingsPage.section("Guide", this::settingsGuide);
        settingsPage.section("Channel names", this::settingsNames);
        settingsPage.section("Playback", this::settingsPlayback);
        settingsPage.section("Remote buttons", this::settingsRemote);
        settingsPage.section("Parental PIN", this::settingsPin);
        settingsPage.section("Movies and shows", this::settingsVod);
        settingsPage.section("Extra screens", this::settingsScreens);
        settingsPage.section("Start-up", this::settingsStartup);
        settingsPage.section("My groups", this::groupsPane);
        settingsPage.section("Phone companion", this::companionPane);
        settingsPage.section("Sync", this::syncPane);
        settingsPage.section("Trakt", this::traktPane);
        settingsPage.section("Backup", this::settingsBackups);
        settingsPage.section("Updates", this::settingsUpdates);
        settingsPage.section("About", this::settingsAbout);
        settingsPage.show(0);
        return settingsPage;
    }

    void settingsRefresh() {
        if (settingsPage != null) settingsPage.refresh();
    }

    /** Stores one setting, applies the look it may change and shows the page again. */
    void settingsPut(String key, Object value) {
        SharedPreferences.Editor edit = prefs.edit();
        if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) edit.putInt(key, (Integer) value);
        else edit.putString(key, String.valueOf(value));
        edit.apply();
        applyLook();
        settingsRefresh();
    }

    /** A key of the prefs JSON that ExtraScreens keeps its settings in. */
    void settingsJson(String key, Object value) {
        editPrefsJson(json -> {
            try {
                json.put(key, value);
            } catch (JSONException impossible) {
                // A string or number key always takes.
            }
        });
        settingsRefresh();
    }

    List<String> settingsList(String key) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray list = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < list.length(); i++) out.add(list.optString(i));
        } catch (JSONException e) {
            // Nothing readable: an empty list.
        }
        return out;
    }

    /** A one-line question; the answer goes to the consumer when OK is pressed. */
    void settingsAsk(String title, String value, boolean pin, Consumer<String> answer) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setText(value);
        if (pin) field.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(field)
                .setPositiveButton(android.R.string.ok, (d, w) -> answer.accept(field.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null).create();
        dialog.show();
        GuideTokens.dialog(dialog);
    }

    void settingsConfirm(String title, String message, String yes, Runnable then) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(yes, (d, w) -> then.run())
                .setNegativeButton(android.R.string.cancel, null).create();
        dialog.show();
        GuideTokens.dialog(dialog);
    }

    /** Runs then with key straight away without a PIN, else once the PIN is typed right. */
    void settingsWithPin(String key, Consumer<String> then) {
        if (!store.hasPin()) then.accept(key);
        else settingsAsk("Enter the PIN", "", true, new StandaloneActivity$$ExternalSyntheticLambda411(this, key, then));
    }

    /** A row of choices stepping through one list of values. */
    static int settingsIndex(int[] values, int value) {
        int best = 0;
        for (int i = 0; i < values.length; i++) if (Math.abs(values[i] - value) < Math.abs(values[best] - value)) best = i;
        return best;
    }

    // ---------------------------------------------------------------- appearance

    void settingsLook(SettingsPage.Pane pane) {
        int theme = Theme.clampTheme(settingsTheme("theme"));
        pane.choice("Theme", Theme.HELP[theme], Theme.NAMES, theme, i -> settingsThemeSet("theme", i));
        for (int slot = 0; slot < Theme.KEYS.length; slot++) {
            String key = Theme.KEYS[slot];
            pane.choice(Theme.SLOTS[slot], null, Theme.SWATCH_NAMES[slot],
                    Theme.clampSwatch(slot, settingsTheme(key)), i -> settingsThemeSet(key, i));
        }
        int level = MenuOpacity.clamp(prefs.getInt("menu_opacity", MenuOpacity.STANDARD));
        pane.choice("Menu opacity", MenuOpacity.HELP[level], MenuOpacity.NAMES, level,
                i -> settingsPut("menu_opacity", i));
        pane.toggle("Icons only in the menu bar", "Each place shows its icon; a screen reader still says its name.",
                prefs.getBoolean(NavIcons.KEY, false), on -> {
                    settingsPut(NavIcons.KEY, on);
                    buildNav();
                });
    }

    /** The profile's own theme value, else the main profile's. */
    int settingsTheme(String base) {
        return prefs.getInt(Theme.keyFor(base, PlaylistStore.suffix(store.profileId()),
                new StandaloneActivity$$ExternalSyntheticLambda565(this)), 0);
    }

    /** Applies a theme or colour of the profile on screen at once; the page follows when picks settle. */
    void settingsThemeSet(String base, int value) {
        prefs.edit().putInt(base + PlaylistStore.suffix(store.profileId()), value).apply();
        applyLook();
        GuideTokens.retint();
        root.setBackgroundColor(GuideTokens.BACKGROUND);
        if (nav != null) buildNav();
        settingsRefresh();
        settingsRebuild.request(settingsPage.currentSection());
        main.removeCallbacks(settingsRebuildNow);
        main.postDelayed(settingsRebuildNow, ThemeRebuild.QUIET_MS);
    }

    void settingsRebuilt() {
        int section = settingsRebuild.take();
        if (section == ThemeRebuild.NONE) return;
        settingsPage = null;
        if (current != NAV_SETTINGS) return;
        open(NAV_SETTINGS);
        settingsPage.open(section, true);
    }

    // ---------------------------------------------------------------- guide and names

    void settingsGuide(SettingsPage.Pane pane) {
        int display = ChannelDisplay.clamp(prefs.getInt(ChannelDisplay.KEY, ChannelDisplay.LOGO_AND_NAME));
        pane.choice("Channel column", ChannelDisplay.HELP[display], ChannelDisplay.NAMES, display,
                i -> settingsPut(ChannelDisplay.KEY, i));
        pane.toggle("Channel numbers", null, prefs.getBoolean(ChannelNumbers.PREF, true),
                on -> settingsPut(ChannelNumbers.PREF, on));
        boolean grid = prefs.getBoolean("guide_grid", false);
        pane.choice("Guide layout", grid ? "Programmes along a timeline." : "Now and next beside each channel.",
                new String[] {"List", "Timeline"}, grid ? 1 : 0, i -> settingsPut("guide_grid", i == 1));
        String category = prefs.getString("live_category", "");
        pane.link("Opens on", null, category.isEmpty() ? "All channels" : category,
                () -> settingsPage.push("Opens on", this::settingsCategories));
        pane.heading("Reminders");
        pane.choice("Remind me", null, SETTINGS_LEADS,
                Math.max(0, Math.min(SETTINGS_LEADS.length - 1, prefs.getInt("reminder_lead", 1))),
                i -> settingsPut("reminder_lead", i));
        pane.toggle("Switch to the channel", "When a reminder is due, its channel starts.",
                prefs.getBoolean("reminder_switch", false), on -> settingsPut("reminder_switch", on));
    }

    /** The guide's categories, as it lists them; "All channels" is stored as none. */
    void settingsCategories(SettingsPage.Pane pane) {
        Set<String> names = new LinkedHashSet<>(Arrays.asList("All channels", "Favourites", "Recently watched"));
        names.addAll(store.myGroups().names());
        for (JSONObject c : channels()) if (!c.optString("group").isEmpty()) names.add(c.optString("group"));
        String chosen = prefs.getString("live_category", "");
        for (String name : names) {
            String value = name.equals("All channels") ? "" : name;
            pane.item(name, null, value.equals(chosen) ? "✓" : null, () -> {
                settingsPut("live_category", value);
                settingsPage.back();
            }, null, false);
        }
    }

    void settingsNames(SettingsPage.Pane pane) {
        pane.toggle("Tidy channel names", "Takes tags such as \"UK |\" or \"[HD]\" off the names shown.",
                prefs.getBoolean("tidy_names", false), on -> settingsPut("tidy_names", on));
        List<String> words = settingsList("tidy_words");
        pane.heading("Words to take off");
        for (String word : words) {
            pane.item(word, null, "Remove", () -> {
                List<String> left = settingsList("tidy_words");
                left.remove(word);
                settingsPut("tidy_words", new JSONArray(left).toString());
            }, null, false);
        }
        Consumer<String> add = new StandaloneActivity$$ExternalSyntheticLambda44(this, "tidy_words");
        pane.action("Add a word", null, () -> settingsAsk("Add a word", "", false, add));
        List<String> names = new ArrayList<>();
        for (JSONObject c : channels()) names.add(c.optString("name"));
        boolean first = true;
        for (NameTidy.Tag tag : NameTidy.tags(names, 8)) {
            if (words.contains(tag.word)) continue;
            if (first) pane.heading("Seen in your channel names");
            first = false;
            pane.action("Add " + tag.word, tag.count + " channels", () -> add.accept(tag.word));
        }
    }

    // ---------------------------------------------------------------- playback

    void settingsPlayback(SettingsPage.Pane pane) {
        pane.choice("Start buffer", "More picture held before playing is steadier but slower to start.",
                new String[] {"Short", "Normal", "Long"}, Math.max(0, Math.min(2, prefs.getInt("start_buffer", 1))),
                i -> settingsPut("start_buffer", i));
        String[] sync = new String[SETTINGS_SYNC.length];
        for (int i = 0; i < sync.length; i++) sync[i] = PlayerTracks.syncLabel(SETTINGS_SYNC[i]);
        pane.choice("Sound timing", null, sync, settingsIndex(SETTINGS_SYNC, prefs.getInt("audio_sync_ms", 0)),
                i -> settingsPut("audio_sync_ms", SETTINGS_SYNC[i]));
        pane.choice("Surround sound", "Sends Dolby and DTS on to an amplifier or soundbar.",
                new String[] {"Automatic", "Off", "Always"},
                Math.max(0, Math.min(2, prefs.getInt("audio_passthrough", DirectPlayback.PASSTHROUGH_AUTO))),
                i -> settingsPut("audio_passthrough", i));
        pane.toggle("Match frame rate", "The TV switches to the programme's frame rate.",
                prefs.getBoolean("frame_rate", false), on -> settingsPut("frame_rate", on));
        int size = PictureSize.clamp(prefs.getInt("picture_size", PictureSize.FIT));
        pane.choice("Picture size", PictureSize.HELP[size], PictureSize.NAMES, size, i -> settingsPut("picture_size", i));
        pane.heading("Audio");
        pane.link("Audio language", null, settingsLanguage("audio_language"),
                () -> settingsPage.push("Audio language", p -> settingsLanguages(p, "audio_language")));
        pane.toggle("Audio description", "Prefers the track that describes the picture.",
                prefs.getBoolean("audio_description", false), on -> settingsPut("audio_description", on));
        pane.heading("Subtitles");
        pane.link("Subtitle language", null, settingsLanguage("subtitle_language"),
                () -> settingsPage.push("Subtitle language", p -> settingsLanguages(p, "subtitle_language")));
        pane.toggle("Start with subtitles off", null, prefs.getBoolean("subtitles_off", false),
                on -> settingsPut("subtitles_off", on));
        pane.toggle("Subtitles for the deaf", "Prefers subtitles that also describe sounds.",
                prefs.getBoolean("subtitles_sdh", false), on -> settingsPut("subtitles_sdh", on));
        pane.toggle("Forced subtitles", "Shows the subtitles a programme gives for foreign speech.",
                prefs.getBoolean("forced_subtitles", false), on -> settingsPut("forced_subtitles", on));
        pane.link("Subtitle style", null, settingsStyle().summary(),
                () -> settingsPage.push("Subtitle style", this::settingsSubtitles));
    }

    String settingsLanguage(String key) {
        String tag = prefs.getString(key, "");
        return tag.isEmpty() ? "The programme's own" : PlayerTracks.languageName(tag);
    }

    void settingsLanguages(SettingsPage.Pane pane, String key) {
        String chosen = prefs.getString(key, "");
        Consumer<String> choose = new StandaloneActivity$$ExternalSyntheticLambda35(this, key);
        for (String tag : PlayerTracks.languageChoices(Locale.getDefault().getLanguage(), "")) {
            pane.item(tag.isEmpty() ? "The programme's own" : PlayerTracks.languageName(tag), null,
                    tag.equals(chosen) ? "✓" : null, () -> {
                        choose.accept(tag);
                        settingsPage.back();
                    }, null, false);
        }
    }

    SubtitleStyle settingsStyle() {
        int[] v = new int[SubtitleStyle.KEYS.length];
        for (int i = 0; i < v.length; i++) v[i] = prefs.getInt(SubtitleStyle.KEYS[i], 0);
        return new SubtitleStyle(v[0], v[1], v[2], v[3]);
    }

    void settingsStyleSet(SubtitleStyle style) {
        SharedPreferences.Editor edit = prefs.edit();
        for (int i = 0; i < SubtitleStyle.KEYS.length; i++) edit.putInt(SubtitleStyle.KEYS[i], style.value(i));
        edit.apply();
        settingsRefresh();
    }

    void settingsSubtitles(SettingsPage.Pane pane) {
        SubtitleStyle style = settingsStyle();
        for (int i = 0; i < SubtitleStyle.PRESETS.length; i++) {
            SubtitleStyle preset = SubtitleStyle.preset(i);
            pane.item(SubtitleStyle.PRESETS[i], SubtitleStyle.PRESET_HELP[i], style.preset() == i ? "✓" : null,
                    () -> settingsStyleSet(preset), null, false);
        }
        pane.heading("Your own");
        for (int k = 0; k < SubtitleStyle.KEYS.length; k++) {
            int which = k;
            pane.choice(SETTINGS_STYLE[k], null, SubtitleStyle.names(k), style.value(k),
                    i -> settingsStyleSet(style.with(which, i)));
        }
    }

    // ---------------------------------------------------------------- remote, PIN, movies, screens, start-up

    void settingsRemote(SettingsPage.Pane pane) {
        Map<Integer, String> map = RemoteButtons.read(prefs.getString("remote_buttons", ""));
        pane.note("Give a button of your remote another job. Digits, arrows, Back and the TV's own keys keep theirs.");
        for (int i = 0; i < RemoteButtons.COLOURS.length; i++) {
            int code = RemoteButtons.COLOURS[i];
            String action = RemoteButtons.action(map, code);
            pane.link(RemoteButtons.COLOUR_NAMES[i], action == null ? RemoteButtons.COLOUR_USUAL[i] : null,
                    RemoteButtons.actionName(action), () -> settingsButton(code));
        }
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            int code = entry.getKey();
            if (Arrays.binarySearch(RemoteButtons.COLOURS, code) >= 0) continue;
            pane.link(RemoteButtons.keyName(code, KeyEvent.keyCodeToString(code)), null,
                    RemoteButtons.actionName(entry.getValue()), () -> settingsButton(code));
        }
        pane.action("Another button", "Press it when asked.", this::settingsPress);
    }

    /** Asks for a button press; a reserved button is refused. */
    void settingsPress() {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Press the button")
                .setMessage("Press the remote button to give a new job.")
                .setNegativeButton(android.R.string.cancel, null).create();
        dialog.setOnKeyListener((d, code, event) -> {
            if (code == KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
            if (!RemoteButtons.assignable(code)) {
                notice(RemoteButtons.keyName(code, KeyEvent.keyCodeToString(code)) + " keeps its own job.");
                return true;
            }
            d.dismiss();
            settingsButton(code);
            return true;
        });
        dialog.show();
        GuideTokens.dialog(dialog);
    }

    /** One button's page: every action it can take. */
    void settingsButton(int code) {
        settingsPage.push(RemoteButtons.keyName(code, KeyEvent.keyCodeToString(code)), pane -> {
            Map<Integer, String> map = RemoteButtons.read(prefs.getString("remote_buttons", ""));
            String now = map.containsKey(code) ? map.get(code) : RemoteButtons.USUAL;
            Consumer<String> assign = new StandaloneActivity$$ExternalSyntheticLambda385(this,
                    new JSONObject(Collections.singletonMap("code", code)), map);
            for (int i = 0; i < RemoteButtons.ACTIONS.length; i++) {
                String action = RemoteButtons.ACTIONS[i];
                pane.item(RemoteButtons.ACTION_NAMES[i], null, action.equals(now) ? "✓" : null,
                        () -> assign.accept(action), null, false);
            }
        });
    }

    void settingsPin(SettingsPage.Pane pane) {
        Consumer<String> set = new StandaloneActivity$$ExternalSyntheticLambda42(this);
        pane.note("The PIN is asked before the PIN changes and before a backup replaces this TV's settings.");
        if (!store.hasPin()) {
            pane.action("Set a PIN", null, () -> settingsAsk("New PIN", "", true, set));
            return;
        }
        pane.action("Change the PIN", null, () -> settingsWithPin("", old -> settingsAsk("New PIN", "", true, set)));
        pane.action("Remove the PIN", null, () -> settingsWithPin("", set));
    }

    /** The playlist movies and shows come from, or "". */
    String settingsVodId() {
        String id = store.defaultVod();
        if (id == null || id.isEmpty()) id = store.activeId();
        return id == null ? "" : id;
    }

    void settingsVod(SettingsPage.Pane pane) {
        pane.link("Age ratings from", null, settingsCountry(prefs.getString("rating_country", "")),
                () -> settingsPage.push("Age ratings from", this::settingsCountries));
        String id = settingsVodId();
        if (id.isEmpty()) return;
        Set<String> hidden = store.vodHidden(id);
        for (String kind : new String[] {"movie", "series"}) {
            String title = kind.equals("movie") ? "Movies" : "Shows";
            int count = 0;
            for (String h : hidden) if (h.startsWith(kind + "|")) count++;
            pane.heading(title);
            pane.link("Rows", "Turn rows off or move them.", null,
                    () -> settingsPage.push(title + " rows", p -> settingsRows(p, id, kind)));
            pane.link("Categories", null, count == 0 ? "All shown" : count + " hidden",
                    () -> settingsPage.push(title + " categories", p -> settingsHidden(p, id, kind)));
        }
    }

    String settingsCountry(String code) {
        return code.isEmpty() ? "This TV's region" : code.equals("-") ? "None"
                : new Locale("", code).getDisplayCountry();
    }

    void settingsCountries(SettingsPage.Pane pane) {
        List<String> codes = new ArrayList<>(Arrays.asList("", "-"));
        codes.addAll(Arrays.asList(SETTINGS_COUNTRIES));
        String chosen = prefs.getString("rating_country", "");
        Consumer<String> choose = new StandaloneActivity$$ExternalSyntheticLambda35(this, "rating_country");
        for (String code : codes) {
            pane.item(settingsCountry(code), null, code.equals(chosen) ? "✓" : null, () -> {
                choose.accept(code);
                settingsPage.back();
            }, null, false);
        }
    }

    /** The discover rows of one kind in their order, each on or off and movable. */
    void settingsRows(SettingsPage.Pane pane, String id, String kind) {
        List<String[]> rows = catalogue.rowList(id, kind);
        if (rows.isEmpty()) {
            pane.note("The rows show here once this playlist's library has loaded.");
            return;
        }
        JSONObject layout = store.vodRows(id).optJSONObject(kind);
        JSONArray off = layout == null ? null : layout.optJSONArray("off");
        JSONArray order = layout == null ? null : layout.optJSONArray("order");
        Map<String, Integer> place = new HashMap<>();
        for (int i = 0; order != null && i < order.length(); i++) place.putIfAbsent(order.optString(i), i);
        List<String[]> sorted = new ArrayList<>(rows);
        Collections.sort(sorted, (a, b) -> Integer.compare(VodDiscover.place(place, a[0]), VodDiscover.place(place, b[0])));
        List<String> ids = new ArrayList<>();
        for (String[] row : sorted) ids.add(row[0]);
        Set<String> offIds = new HashSet<>(off == null ? Collections.emptyList() : Customisation.list(off));
        for (String[] row : sorted) {
            pane.liveToggle(row[1], !offIds.contains(row[0]), on -> {
                if (on) offIds.remove(row[0]); else offIds.add(row[0]);
                settingsRowsSave(id, kind, ids, offIds);
            }, delta -> {
                int at = ids.indexOf(row[0]), to = at + settingsSteps(at, ids.size(), delta);
                if (to < 0 || to >= ids.size() || to == at) return false;
                ids.add(to, ids.remove(at));
                settingsRowsSave(id, kind, ids, offIds);
                return true;
            });
        }
    }

    void settingsRowsSave(String id, String kind, List<String> ids, Set<String> off) {
        JSONObject rows = store.vodRows(id);
        try {
            rows.put(kind, new JSONObject().put("off", new JSONArray(new TreeSet<>(off))).put("order", new JSONArray(ids)));
        } catch (JSONException impossible) {
            return;
        }
        store.setVodRows(id, rows);
    }

    void settingsHidden(SettingsPage.Pane pane, String id, String kind) {
        List<String> names = catalogue.categoryNames(id, kind);
        if (names.isEmpty()) pane.note("The categories show here once this playlist's library has loaded.");
        Set<String> hidden = store.vodHidden(id);
        for (String name : names) {
            String key = kind + "|" + name;
            pane.toggle(name, null, !hidden.contains(key), on -> {
                Set<String> now = store.vodHidden(id);
                if (on) now.remove(key); else now.add(key);
                store.setVodHidden(id, now);
                settingsRefresh();
            });
        }
    }

    void settingsScreens(SettingsPage.Pane pane) {
        JSONObject json = prefsJson();
        pane.toggle("Use extra screens", "Watch more than one channel at once, side by side or in a corner.",
                ExtraScreens.allowed(json), on -> {
                    editPrefsJson(new StandaloneActivity$$ExternalSyntheticLambda538(on));
                    settingsRefresh();
                });
        pane.choice("Streams your account allows", "Used to warn you before a screen may stop.",
                ExtraScreens.CONNECTION_NAMES, ExtraScreens.connections(json), i -> {
                    editPrefsJson(new StandaloneActivity$$ExternalSyntheticLambda587(i));
                    settingsRefresh();
                });
        pane.choice("Picture-in-picture size", null, ExtraScreens.PIP_SIZE_NAMES,
                ExtraScreens.pipSize(json.optInt("pip_size", 1)), i -> settingsJson("pip_size", i));
        ExtraScreens.Corner[] corners = ExtraScreens.Corner.values();
        String[] labels = new String[corners.length];
        for (int i = 0; i < corners.length; i++) labels[i] = corners[i].label;
        pane.choice("Picture-in-picture corner", null, labels,
                ExtraScreens.Corner.parse(json.optString("pip_corner", null)).ordinal(),
                i -> settingsJson("pip_corner", corners[i].name()));
    }

    void settingsStartup(SettingsPage.Pane pane) {
        pane.toggle("Open on Home", "Otherwise the app opens on Live TV.", prefs.getBoolean("start_home", true),
                on -> settingsPut("start_home", on));
        pane.toggle("Ask who's watching", "Shows the profiles when the app opens.",
                prefs.getBoolean("ask_profile", false), on -> settingsPut("ask_profile", on));
        pane.toggle("Autoplay", "Plays the next episode when one ends.", prefs.getBoolean("autoplay", true),
                on -> settingsPut("autoplay", on));
        pane.toggle("Open when the TV starts", null, prefs.getBoolean("launch_on_boot", false),
                on -> settingsPut("launch_on_boot", on));
    }

    // ---------------------------------------------------------------- my groups

    void groupsPane(SettingsPage.Pane pane) {
        MyGroups groups = store.myGroups();
        for (String name : groups.names()) {
            int count = groups.channels(name).size();
            pane.item(name, count == 1 ? "1 channel" : count + " channels", null,
                    () -> settingsPage.push(name, p -> groupPane(p, name)),
                    delta -> store.editMyGroups(new StandaloneActivity$$ExternalSyntheticLambda520(name, delta)), false);
        }
        pane.action("New group", null,
                () -> settingsAsk("New group", "", false, new StandaloneActivity$$ExternalSyntheticLambda378(this)));
    }

    void groupPane(SettingsPage.Pane pane, String group) {
        List<JSONObject> channels = store.myGroups().channels(group);
        if (channels.isEmpty()) pane.note("Add channels to this group from a channel's options in the guide.");
        for (JSONObject channel : channels) {
            String id = channel.optString("id");
            pane.item(ChannelNumbers.lead(channel, " ") + GuideTokens.cleanTitle(channel.optString("name")), null,
                    "Take out", () -> {
                        store.editMyGroups(new StandaloneActivity$$ExternalSyntheticLambda575(group, id));
                        settingsRefresh();
                    }, delta -> store.editMyGroups(groups -> groups.moveChannel(group, id,
                            settingsSteps(groups.order(group, id), groups.channels(group).size(), delta))), false);
        }
        pane.action("Rename", null, () -> settingsAsk("Rename group", group, false, name -> {
            if (store.editMyGroups(groups -> groups.rename(group, name))) settingsPage.back();
        }));
        pane.action("Delete the group", null, () -> settingsConfirm(group, "Delete this group? Its channels stay in the playlist.",
                "Delete", () -> {
                    store.editMyGroups(groups -> groups.delete(group));
                    settingsPage.back();
                }));
    }

    /** SettingsPage's moves in places: ±1 one step, ±2 to the first or the last place. */
    static int settingsSteps(int at, int size, int delta) {
        return delta == -2 ? -at : delta == 2 ? size - 1 - at : delta;
    }

    /** One group of the groups pane moved by delta. */
    static boolean _lambda$groupsPane$229(String group, int delta, MyGroups groups) {
        List<String> names = groups.names();
        return groups.move(group, settingsSteps(names.indexOf(group), names.size(), delta));
    }

    /** One group's pane: take a channel out. */
    static boolean _lambda$groupPane$236(String group, String channelId, MyGroups groups) {
        return groups.remove(group, channelId);
    }

    // ---------------------------------------------------------------- backup

    void settingsBackups(SettingsPage.Pane pane) {
        pane.note("A backup keeps your playlists, profiles, favourites, groups, settings and Continue watching"
                + " in one file. Phone pairing, sync and Trakt sign-in stay on this TV.");
        pane.action("Make a backup", "Choose where to save it.", () -> settingsPick(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, "forge-tv-backup-"
                        + new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()) + ".json"),
                SETTINGS_BACKUP));
        pane.action("Restore a backup", "Replaces this TV's settings with the backup's.", () -> settingsPick(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                SETTINGS_RESTORE));
    }

    void settingsPick(Intent intent, int request) {
        try {
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException none) {
            notice("This TV has no way to choose a file.");
        }
    }

    /** The answer of a settings picker (41-49); false when the request is someone else's. */
    boolean settingsResult(int requestCode, int resultCode, Intent data) {
        if (requestCode < 41 || requestCode > 49) return false;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return true;
        if (requestCode == SETTINGS_BACKUP) settingsSave(data.getData());
        else if (requestCode == SETTINGS_RESTORE) settingsOpen(data.getData());
        return true;
    }

    /** Writes a backup of the settings, viewing history and progress to the chosen document. */
    void settingsSave(Uri uri) {
        work.execute(() -> {
            String said;
            try {
                String text = Backup.create(prefs.getAll(), getSharedPreferences("forge", MODE_PRIVATE).getAll(),
                        Backup.progressFiles(new File(getFilesDir(), "vod")), settingsVersion(), System.currentTimeMillis());
                Backup.checkSize(text);
                try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                    out.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                said = "The backup is saved.";
            } catch (Backup.NotMade refused) {
                said = refused.getMessage();
            } catch (IOException | JSONException | RuntimeException failed) {
                said = "The backup couldn't be saved there. Try another place.";
            }
            String message = said;
            post(() -> notice(message));
        });
    }

    /** Reads a chosen backup; file playlists whose file this TV can't read are left out. */
    void settingsOpen(Uri uri) {
        work.execute(() -> {
            Backup.Contents contents;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                contents = Backup.read(new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException failed) {
                String why = failed instanceof IllegalArgumentException ? failed.getMessage() : "The backup couldn't be read.";
                post(() -> notice(why));
                return;
            }
            List<String> unreadable = new ArrayList<>();
            for (JSONObject p : contents.playlists()) {
                if (p.optString("type").equals("file") && !settingsReadable(p.optString("path"))) unreadable.add(p.optString("id"));
            }
            Backup.Contents kept = unreadable.isEmpty() ? contents : contents.without(unreadable);
            post(() -> settingsConfirm("Restore this backup?", settingsSummary(kept), "Restore",
                    () -> settingsWithPin("", pin -> settingsRestore(kept))));
        });
    }

    boolean settingsReadable(String path) {
        try (InputStream in = getContentResolver().openInputStream(Uri.parse(path))) {
            // A first read shows that the file is there to be read.
            return in != null && in.read() >= -1;
        } catch (IOException | RuntimeException unreadable) {
            return false;
        }
    }

    String settingsSummary(Backup.Contents contents) {
        int playlists = contents.playlists().size();
        StringBuilder text = new StringBuilder("Made");
        if (contents.createdAt > 0) text.append(" on ").append(java.text.DateFormat.getDateInstance().format(new Date(contents.createdAt)));
        if (!contents.created.isEmpty()) text.append(" by version ").append(contents.created);
        text.append(", it brings back ").append(playlists).append(playlists == 1 ? " playlist" : " playlists")
                .append(" and ").append(contents.profiles()).append(contents.profiles() == 1 ? " profile" : " profiles")
                .append(". It replaces this TV's settings, and the app starts again.");
        if (!contents.omitted.isEmpty()) {
            text.append("\n\nLeft out, as their files aren't on this TV: ").append(String.join(", ", contents.omitted)).append('.');
        }
        return text.toString();
    }

    /** Puts the backup in place of what it carries, with the stores sealed, then starts again. */
    void settingsRestore(Backup.Contents contents) {
        store.seal(true);
        catalogue.seal(true);
        SharedPreferences settings = getSharedPreferences("standalone", MODE_PRIVATE);
        SharedPreferences viewing = getSharedPreferences("forge", MODE_PRIVATE);
        SharedPreferences.Editor toSettings = settings.edit(), toViewing = viewing.edit();
        try {
            Backup.Contents held = Backup.read(Backup.create(settings.getAll(), viewing.getAll(),
                    new HashMap<>(), "", 0));
            for (String key : held.settings.keySet()) toSettings.remove(key);
            for (String key : held.viewing.keySet()) toViewing.remove(key);
        } catch (JSONException | IllegalArgumentException damaged) {
            // What is here can't be told apart; the backup's values go over it.
        }
        settingsPutAll(toSettings, contents.settings);
        settingsPutAll(toViewing, contents.viewing);
        toSettings.commit();
        toViewing.commit();
        File vod = new File(getFilesDir(), "vod");
        vod.mkdirs();
        File[] old = vod.listFiles((dir, name) -> Backup.progressFile(name));
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        for (Map.Entry<String, String> file : contents.files.entrySet()) {
            try (OutputStream out = new FileOutputStream(new File(vod, file.getKey()))) {
                out.write(file.getValue().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } catch (IOException lost) {
                // That profile starts again without its Continue watching.
            }
        }
        recreate();
    }

    @SuppressWarnings("unchecked")
    static void settingsPutAll(SharedPreferences.Editor edit, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) edit.putString(key, (String) value);
            else if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) edit.putInt(key, (Integer) value);
            else if (value instanceof Long) edit.putLong(key, (Long) value);
            else if (value instanceof Float) edit.putFloat(key, (Float) value);
            else if (value instanceof Set) edit.putStringSet(key, (Set<String>) value);
        }
    }

    // ---------------------------------------------------------------- updates and about

    String settingsVersion() {
        try {
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (android.content.pm.PackageManager.NameNotFoundException impossible) {
            return "";
        }
    }

    void settingsUpdates(SettingsPage.Pane pane) {
        pane.detail("This version", settingsVersion());
        pane.toggle("Check for updates", "Looks for a new version each time the app opens.",
                prefs.getBoolean("update_check", false), on -> settingsPut("update_check", on));
        pane.action("Check now", settingsUpdateNote, () -> settingsCheck(false));
        UpdateFeed.Release release = settingsRelease;
        if (release == null) return;
        pane.heading("Version " + release.version);
        // One paragraph a line, so each note of the list stays on its own line.
        if (!release.changes.isEmpty()) pane.longText(release.changes.replace("\n", "\n\n"));
        pane.action("Download and install", release.size > 0
                ? String.format(Locale.ROOT, "%.1f MB", release.size / 1048576.0) : null, () -> settingsDownload(release));
        if (!release.tag.equals(prefs.getString("update_skipped", ""))) {
            pane.action("Skip this version", "The app won't tell you about it again.",
                    () -> new StandaloneActivity$$ExternalSyntheticLambda381(this).accept(release.tag));
        }
    }

    /** Asks the releases feed for a newer version; at start, only a version not skipped is told. */
    void settingsCheck(boolean atStart) {
        settingsUpdateNote = "Checking…";
        settingsRefresh();
        work.execute(() -> {
            UpdateFeed.Release found = null;
            String note;
            try (Response answer = http.newCall(new Request.Builder().url(UpdateFeed.RELEASES)
                    .header("Accept", "application/vnd.github+json").build()).execute()) {
                if (!answer.isSuccessful()) throw new IOException("HTTP " + answer.code());
                int installed = UpdateFeed.codeOf(settingsVersion());
                found = UpdateFeed.newest(answer.body().string(), installed);
                if (found != null && found.code <= installed) found = null;
                note = found == null ? "You have the newest version." : "Version " + found.version + " is out.";
            } catch (IOException | RuntimeException failed) {
                note = "The check didn't reach the releases. Try again later.";
            }
            UpdateFeed.Release release = found;
            String said = note;
            post(() -> {
                settingsRelease = release;
                settingsUpdateNote = said;
                settingsRefresh();
                if (atStart && release != null && !release.tag.equals(prefs.getString("update_skipped", ""))) {
                    notice("Version " + release.version + " is out: Settings › Updates.");
                }
            });
        });
    }

    /** Downloads the release's APK, checks its size and SHA-256, and hands it to the installer. */
    void settingsDownload(UpdateFeed.Release release) {
        settingsUpdateNote = "Downloading version " + release.version + "…";
        settingsRefresh();
        work.execute(() -> {
            File folder = new File(getCacheDir(), "updates");
            folder.mkdirs();
            File apk = new File(folder, "forge-tv-standalone-" + release.version + ".apk");
            String problem = null;
            try (Response answer = http.newCall(new Request.Builder().url(release.url).build()).execute()) {
                if (!answer.isSuccessful()) throw new IOException("HTTP " + answer.code());
                java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
                long size = 0;
                try (InputStream in = answer.body().byteStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) != -1; size += n) {
                        out.write(buffer, 0, n);
                        sha.update(buffer, 0, n);
                    }
                }
                String hex = String.format("%064x", new java.math.BigInteger(1, sha.digest()));
                if (release.size > 0 && size != release.size || release.sha256 != null && !release.sha256.equals(hex)) {
                    problem = "The download came out different from the release, so it wasn't installed. Try again.";
                }
            } catch (IOException | java.security.NoSuchAlgorithmException failed) {
                problem = "The download didn't finish. Try again later.";
            }
            if (problem != null) apk.delete();
            String said = problem;
            post(() -> {
                settingsUpdateNote = said == null ? "" : said;
                settingsRefresh();
                if (said != null) notice(said);
                else settingsInstall(apk);
            });
        });
    }

    /** The package installer takes it from here. */
    void settingsInstall(File apk) {
        try {
            Uri uri = androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".updates", apk);
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, SETTINGS_APK)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException | IllegalArgumentException none) {
            notice("This TV can't install the update.");
        }
    }

    void settingsAbout(SettingsPage.Pane pane) {
        pane.hero(getDrawable(R.drawable.icon), getString(R.string.app_name), "Version " + settingsVersion());
        pane.heading("Film and show details");
        pane.picture(getDrawable(R.drawable.tmdb_logo), 32, SynopsisLookup.TMDB_CREDIT);
        pane.note("This product uses the TMDB API but is not endorsed or certified by TMDB.");
        pane.detail("Synopses", SynopsisLookup.WIKIPEDIA_CREDIT);
        pane.detail("Show synopses", SynopsisLookup.TVMAZE_CREDIT);
        pane.heading("Built with");
        pane.note("AndroidX Media3, OkHttp, Gson and ZXing, under the Apache License 2.0.");
    }

    // ---------------------------------------------------------------- the settings' prompts and choices

    /** A chosen or typed text, stored under its key. */
    static void $r8$lambda$3w73TYP4W68on8pFttm9Ud797sg(StandaloneActivity app, String key, String value) {
        app.settingsPut(key, value);
    }

    /** The new PIN; none takes the PIN off. */
    static void $r8$lambda$72p_acgM66hWXrMHlWZyk3c7YHI(StandaloneActivity app, String value) {
        app.store.setPin(value);
        app.notice(value.isEmpty() ? "The PIN is off." : "The PIN is set.");
        app.settingsRefresh();
    }

    /** A word added to the list kept under key. */
    static void $r8$lambda$GLgsAw_AVE4jrlUVlhzB0EOJJdc(StandaloneActivity app, String key, String value) {
        List<String> list = app.settingsList(key);
        if (value.trim().isEmpty() || list.contains(value.trim())) return;
        list.add(value.trim());
        app.settingsPut(key, new JSONArray(list).toString());
    }

    /** A new group by that name. */
    static void $r8$lambda$CMBD8Bdhwh0shPqkVE_b_v6clSM(StandaloneActivity app, String value) {
        if (!app.store.editMyGroups(groups -> groups.create(value))) app.notice("There is a group by that name already.");
        app.settingsRefresh();
    }

    /** The release the app won't tell about again. */
    static void $r8$lambda$4faxqsfx3fksBNmbQcBqohPb1lA(StandaloneActivity app, String value) {
        app.settingsPut("update_skipped", value);
    }

    /** An action given to the remote button the JSON names, in the map of buttons. */
    @SuppressWarnings("unchecked")
    static void $r8$lambda$BhUjggnVJO2Ve6lMLiUy_1H2cCk(StandaloneActivity app, JSONObject target,
            Map values, String value) {
        values.put(target.optInt("code"), value);
        app.prefs.edit().putString("remote_buttons", RemoteButtons.write(values)).apply();
        app.settingsPage.back();
    }

    /** The typed PIN: when right, then goes on with key. */
    @SuppressWarnings("unchecked")
    static void $r8$lambda$R8VWB_h0keEycWBSSxQybzQgTPA(StandaloneActivity app, String key,
            Consumer then, String value) {
        if (app.store.checkPin(value)) then.accept(key);
        else app.notice("That PIN isn't right.");
    }

    /** Whether a setting is stored: a profile's own colours are used when it has them. */
    static boolean $r8$lambda$Lo9TTxiNxtad68PsN5UCZESfpcI(StandaloneActivity app, String key) {
        return app.prefs.contains(key);
    }

    // ================================================================ endregion settings

    // ================================================================ region companion

    void joinCompanion() {
    }

    static boolean _lambda$companionGroup$104(String name, MyGroups groups) {
        return groups.create(name);
    }

    static boolean _lambda$companionGroup$105(String from, String to, MyGroups groups) {
        return groups.rename(from, to);
    }

    static boolean _lambda$companionGroup$106(String name, MyGroups groups) {
        return groups.delete(name);
    }

    static boolean _lambda$companionGroup$107(String name, int delta, MyGroups groups) {
        return groups.move(name, delta);
    }

    static boolean _lambda$companionGroup$108(String group, String channelId, MyGroups groups) {
        return groups.remove(group, channelId);
    }

    /** Adds channels of one playlist to a group, at most limit of them. */
    static boolean _lambda$companionGroup$109(String group, List channels, String playlistId, int limit,
            MyGroups groups) {
        boolean changed = false;
        for (int i = 0; i < channels.size() && i < limit; i++) {
            changed |= groups.add(group, playlistId, (JSONObject) channels.get(i));
        }
        return changed;
    }

    /** The phone named this channel. */
    static boolean _lambda$addToGroupFromPhone$113(String id, JSONObject channel) {
        return id.equals(channel.optString("id"));
    }

    /** The phone (QR) screen of SetupFlow was left. */
    void closePairing() {
    }

    /** SetupFlow's PHONE card: the QR of the companion's pairing address. */
    void showPhoneSetup() {
    }

    /** Settings › Phone companion, Sync and Trakt pages. */
    void companionPane(SettingsPage.Pane pane) {
    }

    void syncPane(SettingsPage.Pane pane) {
    }

    void traktPane(SettingsPage.Pane pane) {
    }

    /** Tells Trakt about VOD playback (start, pause, stop). */
    void scrobble(JSONObject item, String action, long positionMs, long durationMs) {
    }

    void releaseCompanion() {
    }

    // ================================================================ endregion companion
}
