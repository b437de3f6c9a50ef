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

    /** The phone's server; the port it answers on, -1 when it isn't running; the code last shown. */
    Companion companion;
    int companionPort = -1;
    String companionCode;
    /** A row of the last Phone companion page, to bring it up to date when a phone pairs. */
    View companionRow;
    SyncService sync;
    /** The app is built without a Dropbox app key, so Dropbox is not offered. */
    final CloudAuth syncCloud = new CloudAuth("");
    Trakt trakt;

    /** Settings the phone may change: key, label and default ("true" or "false" for a switch). */
    static final String[][] COMPANION_SETTINGS = {
            {"start_home", "Open on Home", "true"},
            {"guide_grid", "Guide as a timeline", "false"},
            {ChannelNumbers.PREF, "Channel numbers", "true"},
            {NavIcons.KEY, "Icons only in the menu bar", "false"},
            {"tidy_names", "Tidy channel names", "false"},
            {"ask_profile", "Ask who's watching at start", "false"},
            {"autoplay", "Play the next episode", "true"},
            {"reminder_switch", "Switch to the channel when a reminder is due", "false"},
            {"reminder_lead", "Reminder warning (0 to 3)", "1"},
            {"subtitles_off", "Subtitles off", "false"},
            {"sports", "Live sports scores", "true"},
            {"sports_spoilers", "Hide scores", "false"},
    };

    void joinCompanion() {
        sync = new SyncService(prefs, getFilesDir(), syncCloud);
        trakt = new Trakt(this, http, companionVersion());
        companion = new Companion(new Companion.Host() {
            @Override public String page() {
                return companionPage();
            }

            @Override public JSONObject api(String method, String path, JSONObject body) {
                return companionApi(method, path, body);
            }

            @Override public void paired(String device) {
                post(() -> companionPaired(device));
            }
        }, new Companion.Persist() {
            @Override public String load() {
                return prefs.getString("companion_devices", "[]");
            }

            @Override public void save(String json) {
                prefs.edit().putString("companion_devices", json).apply();
            }
        });
        if (Entitlements.current().allows(Entitlements.Feature.PHONE_COMPANION)) {
            try {
                companionPort = companion.start(Companion.PORT);
            } catch (IOException e) {
                companionPort = -1;
            }
        }
        trakt.flush(traktPlaylist());
        if (sync.connected() && sync.auto()) syncNow(null);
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

    String companionVersion() {
        try {
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The settings page a pane's row sits in. */
    static SettingsPage companionPageOf(View row) {
        ViewParent v = row.getParent();
        while (v != null && !(v instanceof SettingsPage)) v = v.getParent();
        return (SettingsPage) v;
    }

    /** The phone's page, from the app's assets. */
    String companionPage() {
        try (InputStream in = getAssets().open("companion.html")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return Companion.UNPAIRED;
        }
    }

    void companionPaired(String device) {
        notice(device + " is paired with this TV.");
        if (setupShowing()) setup.phoneStatus(device + " is paired. Enter your playlist on the phone.");
        SettingsPage page = companionRow == null || !companionRow.isAttachedToWindow() ? null : companionPageOf(companionRow);
        if (page != null && page.currentPage().equals("Pair a phone")) page.back();
        else if (page != null) page.refresh();
    }

    /** The phone's requests, on the companion's own threads; what the TV shows changes on main. */
    JSONObject companionApi(String method, String path, JSONObject body) {
        boolean read = method.equals("GET");
        try {
            switch (path) {
                case "/settings": return read ? companionSettings() : companionSetting(body);
                case "/categories": return read ? companionCategories() : companionHide(body);
                case "/channels": return companionChannels(body.optString("category"));
                case "/favourites": return companionFavourite(body);
                case "/groups": return read ? companionGroups() : companionGroup(body);
                case "/playlists": return read ? companionPlaylists() : companionPlaylist(body);
                case "/restore": return companionRestore(body.optString("backup"));
                default: return Companion.failure("The TV doesn't know that request. Reload the page.");
            }
        } catch (JSONException e) {
            return Companion.failure("The details weren't sent properly. Reload the page and try again.");
        }
    }

    JSONObject companionSettings() throws JSONException {
        JSONArray list = new JSONArray();
        for (String[] s : COMPANION_SETTINGS) {
            boolean flag = s[2].equals("true") || s[2].equals("false");
            list.put(new JSONObject().put("key", s[0]).put("label", s[1]).put("value", flag
                    ? (Object) prefs.getBoolean(s[0], Boolean.parseBoolean(s[2])) : prefs.getInt(s[0], Integer.parseInt(s[2]))));
        }
        return Companion.success().put("settings", list);
    }

    /** One setting from the phone, taken only as a restore would take it, then applied. */
    JSONObject companionSetting(JSONObject body) {
        String key = body.optString("key");
        Object value = null;
        for (String[] s : COMPANION_SETTINGS) {
            Object given = body.opt("value");
            boolean flag = s[2].equals("true") || s[2].equals("false");
            if (s[0].equals(key) && (flag ? given instanceof Boolean : given instanceof Integer)) value = given;
        }
        try {
            if (value == null || !Backup.read(Backup.create(Collections.singletonMap(key, value), new HashMap<>(),
                    new HashMap<>(), "", 0)).settings.containsKey(key)) {
                return Companion.failure("The TV doesn't take that value.");
            }
        } catch (JSONException | IllegalArgumentException refused) {
            return Companion.failure("The TV doesn't take that value.");
        }
        SharedPreferences.Editor edit = prefs.edit();
        if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
        else edit.putInt(key, (Integer) value);
        edit.apply();
        post(() -> {
            applyLook();
            if (nav != null && !setupShowing()) buildNav();
            fireChannelsChanged();
        });
        return Companion.success();
    }

    List<JSONObject> companionLive() {
        List<JSONObject> all = channels();
        return all == null ? new ArrayList<>() : all;
    }

    static JSONObject companionChannel(JSONObject c) throws JSONException {
        return new JSONObject().put("id", c.optString("id")).put("name", c.optString("name"));
    }

    /** The provider's categories the guide hides, kept in the playlist's customisation. */
    static List<String> companionHidden(JSONObject custom) {
        JSONArray names = custom.optJSONArray("hidden_categories");
        return names == null ? new ArrayList<>() : Customisation.list(names);
    }

    JSONObject companionCategories() throws JSONException {
        List<String> hidden = companionHidden(store.custom(liveId()));
        Map<String, JSONObject> byId = new HashMap<>();
        Set<String> names = new LinkedHashSet<>();
        for (JSONObject c : companionLive()) {
            byId.put(c.optString("id"), c);
            names.add(c.optString("group"));
        }
        JSONArray categories = new JSONArray();
        for (String name : names) categories.put(new JSONObject().put("name", name).put("hidden", hidden.contains(name)));
        JSONArray favourites = new JSONArray();
        for (String id : store.favourites()) {
            if (byId.containsKey(id)) favourites.put(companionChannel(byId.get(id)));
        }
        return Companion.success().put("categories", categories).put("favourites", favourites);
    }

    JSONObject companionChannels(String category) throws JSONException {
        List<String> favourites = store.favourites();
        JSONArray out = new JSONArray();
        for (JSONObject c : companionLive()) {
            if (c.optString("group").equals(category)) {
                out.put(companionChannel(c).put("favourite", favourites.contains(c.optString("id"))));
            }
        }
        return Companion.success().put("channels", out);
    }

    JSONObject companionHide(JSONObject body) throws JSONException {
        String id = liveId(), name = body.optString("name");
        if (id.isEmpty()) return Companion.failure("The TV has no playlist yet.");
        JSONObject custom = store.custom(id);
        List<String> hidden = companionHidden(custom);
        hidden.remove(name);
        if (body.optBoolean("hidden")) hidden.add(name);
        if (hidden.isEmpty()) custom.remove("hidden_categories");
        else custom.put("hidden_categories", new JSONArray(hidden));
        store.saveCustom(id, custom);
        post(this::fireChannelsChanged);
        return Companion.success();
    }

    JSONObject companionFavourite(JSONObject body) {
        String id = body.optString("id"), action = body.optString("action");
        List<String> favourites = store.favourites();
        boolean changed = false;
        if (action.equals("up") || action.equals("down")) {
            changed = store.moveFavourite(favourites, id, action.equals("up") ? -1 : 1);
        } else if (action.equals("add") ? !favourites.contains(id) && channel(id) != null
                : action.equals("remove") && favourites.contains(id)) {
            store.toggleFavourite(id);
            changed = true;
        }
        if (!changed) return Companion.failure("Nothing changed. Reload the page and try again.");
        post(this::fireChannelsChanged);
        return Companion.success();
    }

    JSONObject companionGroups() throws JSONException {
        MyGroups groups = store.myGroups();
        JSONArray out = new JSONArray();
        for (String name : groups.names()) {
            JSONArray channels = new JSONArray();
            for (JSONObject c : groups.channels(name)) channels.put(companionChannel(c));
            out.put(new JSONObject().put("name", name).put("channels", channels));
        }
        return Companion.success().put("groups", out);
    }

    /** My groups from the phone: create, rename, delete, move, add and take out channels. */
    JSONObject companionGroup(JSONObject body) {
        String name = body.optString("name");
        boolean changed;
        switch (body.optString("action")) {
            case "create":
                changed = store.editMyGroups(new StandaloneActivity$$ExternalSyntheticLambda547(name));
                break;
            case "rename":
                changed = store.editMyGroups(new StandaloneActivity$$ExternalSyntheticLambda548(name, body.optString("to").trim()));
                break;
            case "delete":
                changed = store.editMyGroups(new StandaloneActivity$$ExternalSyntheticLambda549(name));
                break;
            case "move":
                changed = store.editMyGroups(new StandaloneActivity$$ExternalSyntheticLambda550(name, body.optInt("delta")));
                break;
            case "remove":
                changed = store.editMyGroups(new StandaloneActivity$$ExternalSyntheticLambda551(name, body.optString("channel")));
                break;
            case "add":
                changed = addToGroupFromPhone(name, body.optString("channel"));
                break;
            default:
                changed = false;
        }
        if (!changed) return Companion.failure("Nothing changed. Check the group's name and try again.");
        post(this::fireChannelsChanged);
        return Companion.success();
    }

    /** Puts a channel of the live playlist, named by its id, in one of my groups. */
    boolean addToGroupFromPhone(String group, String channelId) {
        String playlist = liveId();
        List<JSONObject> found = store.channelsMatching(playlist,
                new StandaloneActivity$$ExternalSyntheticLambda601(channelId), 1);
        return store.editMyGroups(new StandaloneActivity$$ExternalSyntheticLambda552(group, found, playlist, 1));
    }

    JSONObject companionPlaylists() throws JSONException {
        JSONArray out = new JSONArray();
        String active = store.activeId();
        for (JSONObject p : store.playlists()) {
            out.put(new JSONObject().put("id", p.optString("id")).put("name", p.optString("name"))
                    .put("type", p.optString("type")).put("active", p.optString("id").equals(active)));
        }
        return Companion.success().put("playlists", out);
    }

    JSONObject companionPlaylist(JSONObject body) {
        String id = body.optString("id"), action = body.optString("action");
        if (action.equals("add")) return companionAdd(body);
        if (store.playlist(id) == null) return Companion.failure("That playlist isn't on the TV any more.");
        if (action.equals("remove")) {
            store.remove(id);
            catalogue.forget(id);
        } else if (action.equals("switch")) {
            store.setActive(id);
        } else {
            return Companion.failure("The TV doesn't know that request. Reload the page.");
        }
        post(() -> {
            fireChannelsChanged();
            if (store.playlists().isEmpty()) route();
        });
        return Companion.success();
    }

    /** A playlist sent from the phone: checked, loaded and saved as the TV's own forms do. */
    JSONObject companionAdd(JSONObject body) {
        Entitlements.Feature more = Entitlements.Feature.PLAYLISTS;
        if (!Entitlements.current().allowsAnother(more, store.playlists().size())) {
            return PhoneSetup.failure(more.title + ": " + more.description, false);
        }
        JSONObject p;
        try {
            p = PhoneSetup.playlistFrom(body);
        } catch (IllegalArgumentException e) {
            return PhoneSetup.failure(e.getMessage(), true);
        }
        String id = p.optString("id");
        companionStatus("Loading " + p.optString("name") + "…");
        try {
            store.saveChannels(id, companionLoad(p));
            store.save(p);
        } catch (IOException | JSONException | RuntimeException e) {
            String why = e.getMessage() == null || e.getMessage().isEmpty()
                    ? "The provider couldn't be reached. Check the address, then try again." : e.getMessage();
            companionStatus(why);
            return PhoneSetup.failure(why, true);
        }
        post(() -> {
            if (store.playlists().size() == 1) store.setActive(id);
            fireChannelsChanged();
            notice(p.optString("name") + " is added from your phone.");
            if (setupShowing()) showMain();
        });
        return PhoneSetup.success();
    }

    /** What the phone is doing, under the QR of the phone setup screen. */
    void companionStatus(String text) {
        post(() -> {
            if (setupShowing()) setup.phoneStatus(text);
        });
    }

    /** A playlist's live channels from its provider. */
    List<JSONObject> companionLoad(JSONObject p) throws IOException, JSONException {
        String id = p.optString("id"), type = p.optString("type");
        long[] shown = {0};
        ByteCounter.Listener traffic = total -> {
            if (total - shown[0] < 65536) return;
            shown[0] = total;
            companionStatus(String.format(Locale.ROOT, "Loading channels… %.1f MB", total / 1048576.0));
        };
        if (type.equals(PlaylistStore.XTREAM)) {
            String server = p.optString("server"), user = p.optString("username"), password = p.optString("password");
            Xtream.checkLogin(http, server, user, password);
            return Xtream.liveChannels(http, server, user, password, id, traffic);
        }
        if (type.equals(PlaylistStore.STALKER)) return Stalker.client(http, p).channels(id);
        String url = p.optString("url");
        try (Response response = http.newCall(new Request.Builder().url(M3uParser.downloadLink(url)).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("The playlist link answered with an error (" + response.code() + ").");
            }
            M3uParser.Result parsed = M3uParser.parse(new BufferedReader(new InputStreamReader(
                    new ByteCounter(response.body().byteStream(), traffic), "UTF-8")), url, id);
            if (!parsed.epgUrl.isEmpty() && p.optString("epg_url").isEmpty()) p.put("epg_url", parsed.epgUrl);
            return parsed.channels;
        }
    }

    /** A backup from the phone, read as the TV reads one; file playlists it can't open stay out. */
    JSONObject companionRestore(String text) throws JSONException {
        Backup.Contents contents;
        try {
            contents = Backup.read(text);
        } catch (IllegalArgumentException refused) {
            return Companion.failure(refused.getMessage());
        }
        List<String> unreadable = new ArrayList<>();
        for (JSONObject p : contents.playlists()) {
            if (!p.optString("type").equals("file")) continue;
            try (InputStream in = getContentResolver().openInputStream(Uri.parse(p.optString("path")))) {
                if (in == null) unreadable.add(p.optString("id"));
            } catch (IOException | RuntimeException gone) {
                unreadable.add(p.optString("id"));
            }
        }
        Backup.Contents kept = unreadable.isEmpty() ? contents : contents.without(unreadable);
        post(() -> companionApply(kept));
        return Companion.success().put("playlists", kept.playlists().size());
    }

    /** Puts a backup in place of this TV's settings, viewing history and progress, then starts again. */
    void companionApply(Backup.Contents contents) {
        store.seal(true);
        catalogue.seal(true);
        SharedPreferences settings = getSharedPreferences("standalone", MODE_PRIVATE);
        SharedPreferences viewing = getSharedPreferences("forge", MODE_PRIVATE);
        SharedPreferences.Editor toSettings = settings.edit(), toViewing = viewing.edit();
        try {
            Backup.Contents held = Backup.read(Backup.create(settings.getAll(), viewing.getAll(), new HashMap<>(), "", 0));
            for (String key : held.settings.keySet()) toSettings.remove(key);
            for (String key : held.viewing.keySet()) toViewing.remove(key);
        } catch (JSONException | IllegalArgumentException damaged) {
            // What is here can't be read; the backup's values go over it.
        }
        for (Map.Entry<String, Object> entry : contents.settings.entrySet()) companionPut(toSettings, entry);
        for (Map.Entry<String, Object> entry : contents.viewing.entrySet()) companionPut(toViewing, entry);
        toSettings.commit();
        toViewing.commit();
        File vod = new File(getFilesDir(), "vod");
        vod.mkdirs();
        File[] old = vod.listFiles((dir, name) -> Backup.progressFile(name));
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        for (Map.Entry<String, String> file : contents.files.entrySet()) {
            try (OutputStream out = new FileOutputStream(new File(vod, file.getKey()))) {
                out.write(file.getValue().getBytes("UTF-8"));
            } catch (IOException lost) {
                // That profile starts again without its Continue watching.
            }
        }
        recreate();
    }

    @SuppressWarnings("unchecked")
    static void companionPut(SharedPreferences.Editor edit, Map.Entry<String, Object> entry) {
        String key = entry.getKey();
        Object value = entry.getValue();
        if (value instanceof String) edit.putString(key, (String) value);
        else if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) edit.putInt(key, (Integer) value);
        else if (value instanceof Long) edit.putLong(key, (Long) value);
        else if (value instanceof Float) edit.putFloat(key, (Float) value);
        else if (value instanceof Set) edit.putStringSet(key, (Set<String>) value);
    }

    /** The phone (QR) screen of SetupFlow was left. */
    void closePairing() {
        if (companion != null) companion.closePairing();
    }

    /** SetupFlow's PHONE card: the QR of the companion's pairing address. */
    void showPhoneSetup() {
        Entitlements.Feature feature = Entitlements.Feature.PHONE_COMPANION;
        if (!Entitlements.current().allows(feature) || companionPort < 0) {
            notice(feature.title + ": " + feature.description);
            return;
        }
        companionCode = companion.newPairingCode();
        String ip = PhoneSetup.localAddress();
        showSetup().showPhone(ip == null ? null : Companion.pairAddress(ip, companionPort, companionCode),
                ip == null ? null : Companion.address(ip, companionPort), false);
    }

    /** Settings › Phone companion, Sync and Trakt pages. */
    void companionPane(SettingsPage.Pane pane) {
        Entitlements.Feature feature = Entitlements.Feature.PHONE_COMPANION;
        View note = pane.note(feature.description + ", from its browser on the same network.");
        if (!Entitlements.current().allows(feature) || companionPort < 0) {
            pane.detail("Status", companionPort < 0 ? "Not running on this TV" : "Not in this edition", SettingsPage.WARN);
            return;
        }
        SettingsPage page = companionPageOf(note);
        companionRow = pane.action("Pair a phone", "Shows a code to scan with the phone's camera.",
                () -> page.push("Pair a phone", this::companionPair));
        List<JSONObject> devices = companion.devices();
        if (devices.isEmpty()) return;
        pane.heading("Paired phones");
        for (JSONObject d : devices) {
            String id = d.optString("id");
            pane.action(d.optString("name"), "Paired " + java.text.DateFormat.getDateInstance().format(
                    new Date(d.optLong("added"))) + ". Choose to unpair it.", () -> {
                companion.remove(id);
                page.refresh();
            });
        }
        pane.action("Unpair every phone", null, () -> {
            companion.removeAll();
            page.refresh();
        });
    }

    /** A new pairing code and the QR of its address. */
    void companionPair(SettingsPage.Pane pane) {
        companionCode = companion.newPairingCode();
        String ip = PhoneSetup.localAddress();
        if (ip == null) {
            companionRow = pane.note(getString(R.string.phone_no_network_body));
            return;
        }
        Bitmap qr = Qr.bitmap(Companion.pairAddress(ip, companionPort, companionCode), dp(240));
        if (qr != null) pane.picture(new BitmapDrawable(getResources(), qr), 240, getString(R.string.phone_qr));
        companionRow = pane.note(getString(R.string.phone_cant_scan, ip + ":" + companionPort,
                companionCode.toUpperCase(Locale.ROOT)));
    }

    void syncPane(SettingsPage.Pane pane) {
        SettingsPage page = companionPageOf(pane.note("Keeps playlists, favourites, groups and settings the same on "
                + "each TV, through one file that only your passphrase opens."));
        if (!sync.connected()) {
            pane.action("Connect to a WebDAV folder", "A folder on a NAS or cloud drive that speaks WebDAV.",
                    () -> syncAsk("Connect to a WebDAV folder", new String[] {"Folder address, such as https://nas.local/dav/tv",
                            "User name", "Password", "Passphrase, at least 8 characters",
                            "Recovery key, only to join with it"},
                            a -> syncConnect(page, () -> sync.connect(a[0], a[1], a[2], a[3], a[4]))));
            if (syncCloud.dropboxConfigured()) {
                String verifier = TraktAuth.randomToken(new java.security.SecureRandom());
                pane.action("Connect to Dropbox", "Open " + syncCloud.dropboxUrl(TraktAuth.challenge(verifier))
                        + " and allow access.", () -> syncAsk("Connect to Dropbox", new String[] {
                                "Access code from Dropbox", "Passphrase, at least 8 characters", "Recovery key, only to join with it"},
                        a -> syncConnect(page, () -> sync.connectCloud(CloudAuth.DROPBOX,
                                syncCloud.dropboxExchange(a[0], verifier), a[1], a[2]))));
            }
            return;
        }
        pane.detail("Synced with", sync.host() + (sync.user().isEmpty() ? "" : " as " + sync.user()));
        pane.detail("Last sync", sync.last() == 0 ? "Not yet"
                : java.text.DateFormat.getDateTimeInstance().format(new Date(sync.last())));
        if (!sync.note().isEmpty()) pane.note(sync.note());
        pane.action("Sync now", null, () -> syncNow(page));
        pane.toggle("Sync automatically", "Each time the app starts.", sync.auto(), sync::setAuto);
        pane.action("Change passphrase", "The recovery key stays the same.", () -> syncAsk("Change passphrase",
                new String[] {"New passphrase, at least 8 characters"}, a -> syncPassphrase(a[0])));
        pane.action("Turn off sync", "The file in the folder stays.", () -> work.execute(() -> {
            sync.revoke();
            sync.disconnect();
            post(page::refresh);
        }));
    }

    /** Asks for a few lines of text. */
    void syncAsk(String title, String[] hints, Consumer<String[]> done) {
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.setPadding(dp(20), 0, dp(20), 0);
        EditText[] inputs = new EditText[hints.length];
        for (int i = 0; i < hints.length; i++) {
            inputs[i] = new EditText(this);
            inputs[i].setSingleLine(true);
            inputs[i].setHint(hints[i]);
            fields.addView(inputs[i]);
        }
        new AlertDialog.Builder(this).setTitle(title).setView(fields)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String[] answers = new String[inputs.length];
                    for (int i = 0; i < answers.length; i++) answers[i] = inputs[i].getText().toString();
                    done.accept(answers);
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** Connects sync, shows a new file's recovery key, then syncs. */
    void syncConnect(SettingsPage page, Callable<String> connect) {
        notice("Connecting…");
        work.execute(() -> {
            try {
                String recovery = connect.call();
                post(() -> {
                    if (recovery != null) {
                        new AlertDialog.Builder(this).setTitle("Your recovery key").setMessage(recovery
                                + "\n\nWrite it down and keep it safe: with it a TV can join sync when the passphrase is forgotten.")
                                .setPositiveButton(android.R.string.ok, null).show();
                    }
                    syncNow(page);
                });
            } catch (Exception e) {
                post(() -> notice(e.getMessage()));
            }
        });
    }

    /** One sync: this TV's setup goes in, the merged one comes back; a change starts the app again with it. */
    void syncNow(SettingsPage page) {
        work.execute(() -> {
            long now = System.currentTimeMillis();
            String note;
            Backup.Contents apply = null;
            try {
                SyncService.Run run = sync.run(Backup.create(prefs.getAll(),
                        getSharedPreferences("forge", MODE_PRIVATE).getAll(),
                        Backup.progressFiles(new File(getFilesDir(), "vod")), companionVersion(), now), now);
                note = run.apply != null ? "Brought in changes from your other devices."
                        : run.outcome.uploaded ? "Sent this TV's changes." : "Up to date.";
                sync.finish(run, now, note);
                if (run.apply != null) apply = Backup.read(run.apply);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                note = e.getMessage();
                sync.failed(note);
            }
            Backup.Contents taken = apply;
            String said = note;
            post(() -> {
                if (taken != null) {
                    companionApply(taken);
                } else if (page != null) {
                    notice(said);
                    page.refresh();
                }
            });
        });
    }

    /** Wraps the sync file's key for a new passphrase, as SyncCrypto.changePassphrase does. */
    void syncPassphrase(String passphrase) {
        if (passphrase.length() < 8) {
            notice("Choose a passphrase of at least 8 characters.");
            return;
        }
        work.execute(() -> {
            String said;
            try {
                JSONObject secret = new JSONObject(DeviceSecret.open(prefs.getString(SyncService.SECRET, "")));
                byte[] key = android.util.Base64.decode(secret.getString("key"), android.util.Base64.NO_WRAP);
                SyncRemote remote = sync.kind().equals("webdav")
                        ? new WebDavRemote(prefs.getString(SyncService.URL, ""), sync.user(), secret.optString("password"))
                        : new DropboxRemote(syncCloud.tokens(sync.kind(), secret.optString("refresh")));
                SyncRemote.Fetched file = remote.get();
                if (file == null) throw new IOException("Sync hasn't saved its file yet. Choose Sync now first.");
                SyncCrypto.Opened opened = SyncCrypto.openWithKey(file.body, key);
                JSONObject header = SyncCrypto.changePassphrase(opened.header, key, passphrase, SyncCrypto.ITERATIONS);
                if (!remote.put(SyncCrypto.seal(header, key, opened.plain), file)) {
                    throw new IOException("The sync file changed meanwhile. Try again.");
                }
                prefs.edit().putString(SyncService.SECRET,
                        DeviceSecret.seal(secret.put("header", header.toString()).toString())).apply();
                said = "The sync passphrase is changed. The recovery key still works.";
            } catch (Exception e) {
                said = e.getMessage() == null ? "The passphrase couldn't be changed. Try again." : e.getMessage();
            }
            String message = said;
            post(() -> notice(message));
        });
    }

    /** Trakt follows the playlist movies and shows come from. */
    String traktPlaylist() {
        String id = store.defaultVod();
        return id.isEmpty() ? store.activeId() : id;
    }

    void traktPane(SettingsPage.Pane pane) {
        View note = pane.note("Trakt keeps a record of the movies and shows you watch.");
        if (!Trakt.configured()) {
            pane.detail("Status", "Not available in this version of the app", SettingsPage.WARN);
            return;
        }
        SettingsPage page = companionPageOf(note);
        String id = traktPlaylist();
        Trakt.Listener done = (ok, message) -> {
            notice(ok ? "Trakt is connected." : message);
            page.refresh();
        };
        if (trakt.connected(id)) {
            pane.toggle("Scrobble what you watch", null, trakt.flag(id, "scrobble", true), on -> trakt.setFlag(id, "scrobble", on));
            pane.detail("Waiting to send", String.valueOf(trakt.pending(id)));
            pane.action("Disconnect", null, () -> {
                trakt.disconnect(id);
                page.refresh();
            });
            return;
        }
        pane.action("Connect with a code", "Enter a code at Trakt's site on a phone or computer.", () -> trakt.beginDevice((d, error) -> {
            if (d == null) {
                notice(error);
                return;
            }
            AlertDialog shown = new AlertDialog.Builder(this).setTitle("Connect Trakt")
                    .setMessage("Open " + d.url + " and enter " + d.userCode)
                    .setNegativeButton(R.string.cancel, (dialog, w) -> trakt.cancelDevice()).show();
            trakt.pollDevice(id, d, (ok, message) -> {
                shown.dismiss();
                done.done(ok, message);
            });
        }));
        Trakt.Pending pending = trakt.begin();
        pane.action("Connect in a browser", "Open " + pending.url + ", allow access, then paste the address it ends on.",
                () -> syncAsk("Connect Trakt", new String[] {"Address the browser ended on"},
                        a -> trakt.finish(id, pending, a[0], done)));
    }

    /** Tells Trakt about VOD playback (start, pause, stop). */
    void scrobble(JSONObject item, String action, long positionMs, long durationMs) {
        trakt.scrobble(traktPlaylist(), item, action, positionMs, durationMs);
    }

    void releaseCompanion() {
        if (companion != null) companion.stop();
    }

    // ================================================================ endregion companion
}
