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

    /** Theme, names and numbers as the settings say; the settings area refines this. */
    void applyLook() {
        String suffix = PlaylistStore.suffix(store.profileId());
        GuideTokens.use(prefs.getInt("theme" + suffix, 0), prefs.getInt("theme_accent" + suffix, 0),
                prefs.getInt("theme_background" + suffix, 0), prefs.getInt("theme_text" + suffix, 0));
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
        List<JSONObject> saved = id == null || id.isEmpty() ? null : store.cachedChannels(id);
        return saved == null ? new ArrayList<>() : saved;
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

    HomeScreen home;

    void joinHome() {
        home = new HomeScreen(this, new HomeScreen.Host() {
            @Override public void tune(String channelId) {
                StandaloneActivity.this.tune(channelId);
                homeHero(channelId);
            }

            @Override public void watchLive() {
                String id = playing();
                if (id == null || id.isEmpty()) id = store.lastChannel();
                if (id.isEmpty()) {
                    StandaloneActivity.this.open(NAV_LIVE);
                    return;
                }
                preview(null);
                StandaloneActivity.this.tune(id);
            }

            @Override public void openGuide() {
                StandaloneActivity.this.open(NAV_LIVE);
            }

            @Override public void fetchGuide(String channelId) {
                programmes(channelId);
                if (channelId.equals(playing())) homeHero(channelId);
            }

            @Override public JSONObject now(String channelId) {
                return nowOn(channelId);
            }

            @Override public void logo(JSONObject channel, ImageView into, Runnable onMiss) {
                StandaloneActivity.this.logo(channel, into);
                if (channel.optString("logo").isEmpty()) onMiss.run();
            }

            @Override public List<JSONObject> favourites() {
                return homeChannels(store.favourites());
            }

            @Override public List<JSONObject> recent() {
                String list = getSharedPreferences("forge", 0).getString(
                        "recent_channels" + PlaylistStore.suffix(store.profileId()), "");
                return homeChannels(Arrays.asList(list.split("\\|")));
            }

            @Override public void continueWatching(VodBrowser.Result result) {
                homeWork(() -> new JSONObject().put("items", catalogue.continueWatching(16)), result);
            }

            @Override public void recommended(VodBrowser.Result result) {
                homeWork(catalogue::recommended, result);
            }

            @Override public void play(String id, boolean fromStart) {
                playVod(id, fromStart);
            }

            @Override public void open(JSONObject item) {
                openTitle(item);
            }

            @Override public void clearProgress(String id, Runnable done) {
                homeWork(() -> catalogue.request("/api/vod/clear", new JSONObject().put("id", id)),
                        answer -> done.run());
            }

            @Override public void markWatched(String id, Runnable done) {
                homeWork(() -> catalogue.request("/api/vod/watched", new JSONObject().put("id", id)),
                        answer -> done.run());
            }

            @Override public void artwork(JSONObject nodeWithCover, ImageView into) {
                StandaloneActivity.this.artwork(nodeWithCover.optString("poster"), into);
            }

            @Override public void menu() {
                focusNav();
            }
        });
        logoReady.add(home::logoReady);
        artworkReady.add(home::artworkReady);
        artworkMissing.add(home::artworkMissing);
        channelsChanged.add(() -> {
            if (current == NAV_HOME) home.refresh();
        });
        destinations[NAV_HOME] = new Destination(getString(R.string.nav_home), R.drawable.nav_icon_home, () -> {
            preview(home.preview);
            home.refresh();
            homeHero(playing());
            return home;
        }, null);
    }

    /** The hero shows the live channel and what is on it now. */
    void homeHero(String channelId) {
        JSONObject channel = channelId == null ? null : channel(channelId);
        home.update(channel == null ? null : channel.optString("name"), channel == null ? null : nowOn(channelId));
    }

    /** The live playlist's channels with these ids, in their order. */
    List<JSONObject> homeChannels(List<String> ids) {
        Map<String, JSONObject> byId = new HashMap<>();
        for (JSONObject c : channels()) byId.put(c.optString("id"), c);
        List<JSONObject> out = new ArrayList<>();
        for (String id : ids) if (byId.containsKey(id)) out.add(byId.get(id));
        return out;
    }

    /** A catalogue answer worked out off the UI thread and handed back on it; null when it failed. */
    void homeWork(Callable<JSONObject> answer, VodBrowser.Result result) {
        work.execute(() -> {
            JSONObject value;
            try {
                value = answer.call();
            } catch (Exception e) {
                value = null;
            }
            JSONObject done = value;
            post(() -> result.done(done));
        });
    }

    // ================================================================ endregion home

    // ================================================================ region search

    UnifiedSearch search;

    void joinSearch() {
        search = new UnifiedSearch(this, new UnifiedSearch.Host() {
            @Override public boolean hasPlaylist() {
                return !store.playlists().isEmpty();
            }

            @Override public List<JSONObject> channels() {
                return StandaloneActivity.this.channels();
            }

            @Override public void programmes(String query, UnifiedSearch.Matches done) {
                searchProgrammes(query, done::done);
            }

            @Override public void library(String type, String query, UnifiedSearch.Results done) {
                homeWork(() -> catalogue.request("/api/library?kind=" + type + "&q=" + Uri.encode(query), null),
                        done::done);
            }

            @Override public void logo(JSONObject channel, ImageView target) {
                StandaloneActivity.this.logo(channel, target);
            }

            @Override public void artwork(JSONObject item, ImageView target) {
                StandaloneActivity.this.artwork(item.optString("poster"), target);
            }

            @Override public void channel(String id) {
                open(NAV_LIVE);
                tune(id);
            }

            @Override public void programme(String channelId, long start) {
                channel(channelId);
            }

            @Override public void movie(JSONObject item) {
                openTitle(item);
            }

            @Override public void show(String id) {
                openShow(id);
            }

            @Override public void browseAll(String type, String query) {
                if (type.equals("live")) open(NAV_LIVE);
                else browseLibrary(type, query);
            }

            @Override public boolean saved(String listType, String sourceId) {
                return savedVod(listType, sourceId);
            }

            @Override public boolean toggleSaved(String listType, JSONObject item) {
                return toggleSavedVod(listType, item);
            }

            @Override public void channelMenu(JSONObject channel) {
                searchMenu(channel.optString("name"), channel.optString("id"));
            }

            @Override public void programmeMenu(String channelId, String title, long start, long stop) {
                searchMenu(title, channelId);
            }
        });
        logoReady.add(search::logoReady);
        artworkReady.add(search::artworkReady);
        artworkMissing.add(search::artworkMissing);
        destinations[NAV_SEARCH] = new Destination(getString(R.string.nav_search), R.drawable.nav_icon_search, () -> {
            preview(search.preview);
            return search;
        }, null);
    }

    /** A channel's or programme's actions: watch the channel, or make it a favourite or not. */
    void searchMenu(String title, String channelId) {
        boolean favourite = store.favourites().contains(channelId);
        String[] labels = {getString(R.string.guide_cell_watch),
                getString(favourite ? R.string.guide_remove_favourite : R.string.guide_add_favourite),
                getString(R.string.cancel)};
        AlertDialog menu = new AlertDialog.Builder(this).setTitle(title).setItems(labels, (d, which) -> {
            if (which == 0) {
                open(NAV_LIVE);
                tune(channelId);
            } else if (which == 1) {
                store.toggleFavourite(channelId);
            }
        }).create();
        menu.show();
        GuideTokens.dialog(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == VoiceSearch.PERMISSION_REQUEST) {
            search.voicePermission(grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED);
        }
    }

    void releaseSearch() {
        search.shutdown();
    }

    // ================================================================ endregion search

    // ================================================================ region sports

    SportsFeed sportsFeed;
    SportsGuide sportsGuide;
    SportsTracker sportsTracker;
    SportsPanel sportsPanel;
    SportsBar sportsBar;
    /** The match clock as the picture shows it, shared with the panel. */
    final ClockSync sportsClock = new ClockSync();
    /** Whether the sports screen is wanted over the picture (the blue key). */
    boolean sportsScreen;
    /** The game whose scores were revealed while hidden. */
    String sportsRevealed = "";
    /** Revision of the latest one-game channel look-up; older answers are dropped. */
    int sportsLookups;
    /** Stats of the game browsed in the panel, when it isn't the one watched. */
    SportsFeed.Stats sportsOtherStats;
    /** The watched game's details were last read for this game and scoreboard reading. */
    String sportsDetailsFor = "";
    long sportsDetailsAt;

    void joinSports() {
        sportsFeed = new SportsFeed(http);
        sportsGuide = new SportsGuide(this, sportsHost);
        destinations[NAV_SPORTS] = new Destination(getString(R.string.nav_sports), R.drawable.nav_icon_sports,
                () -> {
                    sportsGuide.show();
                    preview(sportsGuide.preview);
                    return sportsGuide;
                }, () -> false);
        channelsChanged.add(sportsGuide::reset);
        sportsTracker = new SportsTracker(sportsFeed, main, this::sportsChanged);
        sportsTracker.setDelay(this::sportsDelayMs);
        sportsPanel = new SportsPanel(this);
        sportsPanel.setClockSync(sportsClock);
        sportsPanel.setControls(sportsControls);
        sportsBar = new SportsBar(this);
    }

    /** The guide's data: fixtures and scores from the feed, channels and programmes from the guide. */
    final SportsGuide.Host sportsHost = new SportsGuide.Host() {
        @Override public SportsFavourites favourites() {
            return store.sportsFavourites();
        }

        @Override public boolean hasPlaylist() {
            String id = liveId();
            return id != null && !id.isEmpty();
        }

        @Override public void fixtures(List<SportsLeagues.League> leagues, SportsGuide.Games callback) {
            sportsGames(leagues, true, callback);
        }

        @Override public void live(List<SportsLeagues.League> leagues, SportsGuide.Games callback) {
            sportsGames(leagues, false, callback);
        }

        @Override public void channels(List<SportsFeed.Game> games, SportsGuide.Channels callback) {
            work.execute(() -> {
                Map<String, List<GameChannels.Airing>> airings = sportsAirings(games);
                post(() -> callback.done(airings, true));
            });
        }

        @Override public void programmes(String family, SportsGuide.Programmes callback) {
            work.execute(() -> {
                List<GameChannels.Airing> found = GameChannels.sport(family, StandaloneActivity.this.channels(),
                        StandaloneActivity.this::programmes, System.currentTimeMillis() / 1000);
                post(() -> callback.done(found));
            });
        }

        @Override public void matchDetails(SportsFeed.Game game) {
            sportsMatchDetails(game);
        }

        @Override public void choose(String title, List<GameChannels.Airing> airings, long start) {
            sportsChoose(title, airings, start);
        }

        @Override public void notice(String message) {
            StandaloneActivity.this.notice(message);
        }

        @Override public void cricket(Runnable after) {
            work.execute(() -> {
                try {
                    sportsFeed.cricketLeagues();
                } catch (IOException e) {
                    // No cricket leagues this time; the guide says so.
                }
                post(after);
            });
        }

        @Override public void options(String title, List<String> labels, List<Runnable> actions) {
            gameMenu(title, new ArrayList<>(), 0, labels, actions);
        }

        @Override public void gameMenu(String title, List<GameChannels.Airing> airings, long start,
                                       List<String> labels, List<Runnable> actions) {
            List<String> items = new ArrayList<>(sportsRows(airings));
            items.addAll(labels);
            items.add(spoilerFree() ? "Show scores" : "Hide scores");
            new AlertDialog.Builder(StandaloneActivity.this).setTitle(title)
                    .setItems(items.toArray(new String[0]), (dialog, which) -> {
                        if (which < airings.size()) tune(airings.get(which).channelId);
                        else if (which - airings.size() < actions.size()) actions.get(which - airings.size()).run();
                        else {
                            prefs.edit().putBoolean("sports_spoilers", !spoilerFree()).apply();
                            sportsGuide.reset();
                            sportsRefresh();
                        }
                    }).show();
        }

        @Override public void saveFavourites(SportsFavourites favourites) {
            store.saveSportsFavourites(favourites);
        }

        @Override public boolean spoilerFree() {
            return prefs.getBoolean("sports_spoilers", false);
        }
    };

    /** Fixtures for the next days, or the scoreboards, of the leagues; an error only when all failed. */
    void sportsGames(List<SportsLeagues.League> leagues, boolean fixtures, SportsGuide.Games callback) {
        List<SportsFeed.Game> games = Collections.synchronizedList(new ArrayList<>());
        String[] error = {null};
        java.util.concurrent.atomic.AtomicInteger left = new java.util.concurrent.atomic.AtomicInteger(leagues.size());
        java.util.concurrent.atomic.AtomicInteger failed = new java.util.concurrent.atomic.AtomicInteger();
        long now = System.currentTimeMillis();
        if (leagues.isEmpty()) post(() -> callback.done(new ArrayList<>(), null));
        for (SportsLeagues.League league : leagues) work.execute(() -> {
            try {
                games.addAll(fixtures ? sportsFeed.fixtures(league, now, SportsGuide.DAYS)
                        : sportsFeed.scoreboard(league, false));
            } catch (IOException e) {
                error[0] = SportsGuide.reason(e);
                failed.incrementAndGet();
            }
            if (left.decrementAndGet() > 0) return;
            List<SportsFeed.Game> all = new ArrayList<>(games);
            all.sort((a, b) -> Long.compare(a.start, b.start));
            String reason = failed.get() == leagues.size() ? error[0] : null;
            post(() -> callback.done(all, reason));
        });
    }

    /** The channels of the live playlist airing each game, keyed by game id. Off the main thread. */
    Map<String, List<GameChannels.Airing>> sportsAirings(List<SportsFeed.Game> games) {
        return GameChannels.games(games, channels(), this::programmes, System.currentTimeMillis() / 1000);
    }

    /** Looks up one game's channels and hands its airings and the map on, unless a newer look-up began. */
    void sportsLookUp(SportsFeed.Game game, BiConsumer<List, Map> next) {
        Consumer<Map> found = new StandaloneActivity$$ExternalSyntheticLambda380(this, ++sportsLookups, game, next);
        work.execute(() -> {
            Map<String, List<GameChannels.Airing>> airings = sportsAirings(Collections.singletonList(game));
            post(() -> found.accept(airings));
        });
    }

    /** "Channel · programme" for each airing. */
    List<String> sportsRows(List<GameChannels.Airing> airings) {
        List<String> rows = new ArrayList<>();
        for (GameChannels.Airing a : airings) rows.add(a.title.isEmpty() ? a.channelName : a.channelName + " · " + a.title);
        return rows;
    }

    /** The channel picker: the picked channel plays. */
    void sportsChoose(String title, List<GameChannels.Airing> airings, long start) {
        if (airings.isEmpty()) {
            notice(getString(R.string.sports_guide_no_channels, title));
            return;
        }
        new AlertDialog.Builder(this).setTitle(title)
                .setItems(sportsRows(airings).toArray(new String[0]),
                        (dialog, which) -> tune(airings.get(which).channelId)).show();
    }

    /** Timeline, stats, lineups and table of a game; a game still to finish can be watched from here. */
    void sportsMatchDetails(SportsFeed.Game game) {
        MatchDetailsView view = new MatchDetailsView(this, game, sportsHost.spoilerFree());
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setView(view);
        if (!game.finished()) dialog.setPositiveButton("Watch", (d, which) ->
                sportsLookUp(game, new StandaloneActivity$$ExternalSyntheticLambda374(this, game)));
        dialog.show();
        work.execute(() -> {
            try {
                MatchDetails details = sportsFeed.details(game.league, game);
                details.table = sportsFeed.table(game.league, game);
                post(() -> view.show(details));
            } catch (IOException e) {
                post(view::failed);
            }
        });
    }

    /** A game's airings and channel map, handed to the guide's chooser. */
    static void $r8$lambda$GcrfcuOTC8BT_apWNBZSC8X8y_Y(StandaloneActivity app, SportsFeed.Game game,
            List airings, Map channels) {
        app.sportsChoose(SportsGuide.title(game), airings, game.finished() ? 0 : game.start / 1000);
    }

    /** Step one of a two-step look-up: the map arrived; hand it on with the airings. */
    static void $r8$lambda$4SuDf8DL2lSJ__zcNx91VtXrj58(StandaloneActivity app, int revision,
            SportsFeed.Game game, BiConsumer next, Map channels) {
        if (revision != app.sportsLookups) return;
        List airings = (List) channels.get(game.id);
        next.accept(airings == null ? new ArrayList<>() : airings, channels);
    }

    /** A game's airings and channel map, handed to the panel's channel picker. */
    static void $r8$lambda$7EEoiML8jH8UAQhkPvrwhXgsoFQ(StandaloneActivity app, SportsFeed.Game game,
            List airings, Map channels) {
        if (airings.isEmpty()) {
            app.notice(app.getString(R.string.sports_guide_no_channels, SportsGuide.title(game)));
            return;
        }
        String playing = app.playing();
        List<SportsPanel.ChannelRow> rows = new ArrayList<>();
        for (Object each : airings) {
            GameChannels.Airing a = (GameChannels.Airing) each;
            rows.add(new SportsPanel.ChannelRow(a.channelId, a.channelName, a.title, a.channelId.equals(playing)));
        }
        app.sportsPanel.openChannels(game, rows);
        app.sportsRefresh();
    }

    /** A channel started playing a programme (null when none or VOD): the live scores follow it. */
    void watchingChanged(JSONObject channel, JSONObject programme) {
        sportsPanel.endBrowsing();
        sportsPanel.closeControls();
        sportsClock.clear();
        if (channel == null || !prefs.getBoolean("sports", true)) {
            sportsScreen = false;
            sportsTracker.watch("", "", "", "");
        } else {
            sportsScreen |= Entitlements.current().allows(Entitlements.Feature.SPORTS_SCREEN);
            String name = channel.optString("name");
            String title = programme == null ? name : programme.optString("title");
            String start = programme == null ? "" : programme.optString("start_timestamp");
            sportsTracker.watch(channel.optString("id") + "@" + start + ":" + title, title,
                    programme == null ? "" : programme.optString("description"), name);
        }
        sportsTracker.setActive(sportsScreen);
        sportsRefresh();
    }

    /** The blue key: the live sports screen on or off. */
    void toggleSportsScreen() {
        Entitlements.Feature screen = Entitlements.Feature.SPORTS_SCREEN;
        if (!Entitlements.current().allows(screen)) {
            notice(screen.title + ": " + screen.description);
            return;
        }
        sportsScreen = !sportsScreen;
        sportsTracker.setActive(sportsScreen);
        SportsTracker.State state = sportsTracker.state();
        if (sportsScreen && !state.matched() && !state.generic()) notice(state.note);
        sportsRefresh();
    }

    void sportsChanged(SportsTracker.State state) {
        SportsFeed.Game game = state.game;
        if (sportsScreen && game != null && !game.field() && (!game.id.equals(sportsDetailsFor) || state.updated != sportsDetailsAt)) {
            sportsDetailsFor = game.id;
            sportsDetailsAt = state.updated;
            work.execute(() -> {
                try {
                    MatchDetails details = sportsFeed.details(state.league, game);
                    details.table = sportsFeed.table(state.league, game);
                    post(() -> {
                        if (!game.id.equals(sportsDetailsFor)) return;
                        sportsPanel.setDetails(game, details);
                        sportsRefresh();
                    });
                } catch (IOException e) {
                    // The panel shows the scores without the detail tabs.
                }
            });
        }
        sportsRefresh();
    }

    /** The score delay setting: -1 Auto, 0 Off, else seconds. */
    int sportsDelaySeconds() {
        return prefs.getInt("sports_delay", -1);
    }

    long sportsDelayMs() {
        int seconds = sportsDelaySeconds();
        return (seconds < 0 ? SportsDelay.DEFAULT_SECONDS : seconds) * 1000L;
    }

    void sportsSetDelay(int seconds) {
        prefs.edit().putInt("sports_delay", seconds).apply();
        sportsTracker.delayChanged();
        sportsRefresh();
    }

    /** Shows the sports screen over the picture with what the tracker holds, or takes it away. */
    void sportsRefresh() {
        SportsTracker.State state = sportsTracker.state();
        boolean shown = sportsScreen && (state.matched() || state.generic());
        if (shown && sportsPanel.getParent() != root) {
            if (sportsPanel.getParent() != null) ((ViewGroup) sportsPanel.getParent()).removeView(sportsPanel);
            if (sportsBar.getParent() != null) ((ViewGroup) sportsBar.getParent()).removeView(sportsBar);
            root.addView(sportsPanel, new FrameLayout.LayoutParams(dp(360), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
            FrameLayout.LayoutParams bar = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            bar.rightMargin = dp(360);
            root.addView(sportsBar, bar);
        }
        sportsPanel.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (!shown) {
            sportsBar.setVisibility(View.GONE);
            return;
        }
        sportsPanel.bringToFront();
        sportsBar.bringToFront();
        SportsFeed.Game game = state.game;
        String status = state.note;
        if (game != null && prefs.getBoolean("sports_hide_events", false)) {
            long at = sportsClock.seconds(game.clock, System.currentTimeMillis(), sportsDelayMs());
            long cut = EventHold.cut(game, at < 0 ? sportsClock.lastSeconds() : at);
            int held = EventHold.heldCount(game, cut);
            if (held > 0) status += " · " + held + " held until the picture shows them";
            state = state.withGame(EventHold.apply(game, cut));
        }
        boolean hide = (sportsHost.spoilerFree() || state.withheld)
                && !(game != null && game.id.equals(sportsRevealed));
        SportsFeed.Stats stats = sportsPanel.isOtherGame(state) ? sportsOtherStats : state.stats;
        sportsPanel.setPictureDelayMs(sportsDelayMs());
        sportsPanel.update(state, hide, status, sportsDelaySeconds(), hide, stats,
                prefs.getBoolean("sports_compact", false));
        sportsBar.update(state);
        sportsBar.setVisibility(prefs.getBoolean("sports_card", true) && !hide && SportsBar.hasStats(state)
                ? View.VISIBLE : View.GONE);
    }

    /** The panel's score timing and clock buttons. */
    final SportsPanel.Controls sportsControls = new SportsPanel.Controls() {
        @Override public void nudge(int seconds) {
            sportsSetDelay(SportsDelay.nudged(sportsDelaySeconds(), SportsDelay.DEFAULT_SECONDS, seconds));
        }

        @Override public void automatic() {
            sportsSetDelay(-1);
        }

        @Override public void off() {
            sportsSetDelay(0);
        }

        @Override public void reveal() {
            SportsFeed.Game game = sportsTracker.state().game;
            sportsRevealed = game == null ? "" : game.id;
            sportsRefresh();
        }

        @Override public void hide() {
            sportsScreen = false;
            sportsTracker.setActive(false);
            sportsRefresh();
        }

        @Override public void syncClock() {
            EditText clock = new EditText(StandaloneActivity.this);
            clock.setHint("45:10");
            new AlertDialog.Builder(StandaloneActivity.this).setTitle("Type the match clock you see on screen")
                    .setView(clock).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        SportsFeed.Game game = sportsTracker.state().game;
                        long seconds = ClockSync.parse(clock.getText().toString());
                        if (seconds < 0 || game == null || game.clock == null) {
                            notice("That isn't a match clock");
                            return;
                        }
                        sportsClock.sync(game.clock, System.currentTimeMillis(), seconds);
                        sportsRefresh();
                    }).setNegativeButton(android.R.string.cancel, null).show();
        }

        @Override public void nudgeClock(int seconds) {
            sportsClock.nudge(seconds, sportsDelayMs());
            sportsRefresh();
        }

        @Override public void clearClock() {
            sportsClock.clear();
            sportsRefresh();
        }
    };

    /**
     * Keys while the sports screen shows: green and yellow move the score delay, menu opens the
     * timing controls, up and down browse games and channels, OK picks, left and right turn the
     * detail tabs, back closes what is open. True when consumed.
     */
    boolean sportsKey(KeyEvent event) {
        if (sportsPanel == null || sportsPanel.getParent() == null || sportsPanel.getVisibility() != View.VISIBLE) return false;
        int code = event.getKeyCode();
        boolean back = code == KeyEvent.KEYCODE_BACK;
        boolean ok = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER;
        boolean vertical = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN;
        int step = code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
        boolean colour = (code == RemoteButtons.GREEN || code == RemoteButtons.YELLOW)
                && RemoteButtons.action(RemoteButtons.read(prefs.getString("remote_buttons", "")), code) == null;
        boolean open = sportsPanel.controlsOpen() || sportsPanel.channelsOpen() || sportsPanel.browsing();
        boolean mine = colour || code == KeyEvent.KEYCODE_MENU || open && (back || ok || vertical)
                || sportsPanel.controlsOpen() && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)
                || ok || vertical && sportsPanel.pageScrolls()
                || code == KeyEvent.KEYCODE_DPAD_LEFT && sportsPanel.tabsShown()
                || code == KeyEvent.KEYCODE_DPAD_RIGHT && sportsPanel.tabsShown();
        if (!mine || event.getAction() != KeyEvent.ACTION_DOWN) return mine;
        SportsTracker.State state = sportsTracker.state();
        if (colour) {
            sportsControls.nudge(code == RemoteButtons.GREEN ? -5 : 5);
        } else if (sportsPanel.controlsOpen()) {
            if (ok) sportsPanel.selectControl();
            else if (!back && code != KeyEvent.KEYCODE_MENU) sportsPanel.moveControl(code);
            else {
                sportsPanel.closeControls();
                sportsRefresh();
            }
            return true;
        } else if (code == KeyEvent.KEYCODE_MENU) {
            sportsPanel.openControls();
            sportsRefresh();
            sportsPanel.focusControl();
            return true;
        } else if (sportsPanel.channelsOpen()) {
            String picked = sportsPanel.selectedChannel();
            if (vertical) sportsPanel.moveChannel(step);
            else sportsPanel.closeChannels();
            if (ok && picked != null) {
                sportsPanel.endBrowsing();
                tune(picked);
            }
        } else if (sportsPanel.browsing()) {
            if (back) sportsPanel.endBrowsing();
            else if (ok) sportsLookUp(sportsPanel.highlighted(state), new StandaloneActivity$$ExternalSyntheticLambda615(this, sportsPanel.highlighted(state)));
            else {
                sportsPanel.moveMatch(step);
                sportsOtherStats = null;
                if (sportsPanel.isOtherGame(state)) sportsTracker.requestMatchStats(sportsPanel.highlighted(state), stats -> {
                    sportsOtherStats = stats;
                    sportsRefresh();
                });
            }
        } else if (ok) {
            sportsPanel.beginBrowsing(state);
            if (!sportsPanel.browsing() && state.matched()) {
                sportsLookUp(state.game, new StandaloneActivity$$ExternalSyntheticLambda615(this, state.game));
            }
        } else if (vertical) {
            sportsPanel.scrollPage(step);
            return true;
        } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            sportsPanel.previousTab();
        } else {
            sportsPanel.nextTab();
        }
        sportsRefresh();
        return true;
    }

    void releaseSports() {
        if (sportsTracker != null) sportsTracker.shutdown();
    }

    // ================================================================ endregion sports

    // ================================================================ region settings

    void joinSettings() {
    }

    /** One group of the groups pane moved by delta. */
    static boolean _lambda$groupsPane$229(String group, int delta, MyGroups groups) {
        return groups.move(group, delta);
    }

    /** One group's pane: take a channel out. */
    static boolean _lambda$groupPane$236(String group, String channelId, MyGroups groups) {
        return groups.remove(group, channelId);
    }

    static void $r8$lambda$3w73TYP4W68on8pFttm9Ud797sg(StandaloneActivity app, String key, String value) {
    }

    static void $r8$lambda$72p_acgM66hWXrMHlWZyk3c7YHI(StandaloneActivity app, String value) {
    }

    static void $r8$lambda$GLgsAw_AVE4jrlUVlhzB0EOJJdc(StandaloneActivity app, String key, String value) {
    }

    static void $r8$lambda$CMBD8Bdhwh0shPqkVE_b_v6clSM(StandaloneActivity app, String value) {
    }

    static void $r8$lambda$4faxqsfx3fksBNmbQcBqohPb1lA(StandaloneActivity app, String value) {
    }

    static void $r8$lambda$BhUjggnVJO2Ve6lMLiUy_1H2cCk(StandaloneActivity app, JSONObject target,
            Map values, String value) {
    }

    static void $r8$lambda$R8VWB_h0keEycWBSSxQybzQgTPA(StandaloneActivity app, String key,
            Consumer then, String value) {
    }

    static boolean $r8$lambda$Lo9TTxiNxtad68PsN5UCZESfpcI(StandaloneActivity app, String key) {
        return false;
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
