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

    /** The Live destination: the channel guide. */
    TvGuide tvGuide;
    /** The live playlist's channels as the guide was last given them, and by id. */
    List<JSONObject> liveList;
    final Map<String, JSONObject> liveById = new HashMap<>();
    /** The XMLTV guide of the live playlist as parsed (times unshifted), and its channels' names. */
    volatile Xmltv.Guide liveXmltv;
    Map<String, String> liveGuideNames = new HashMap<>();
    /** Xtream's short EPG per channel, unshifted. */
    final Map<String, JSONArray> liveShort = new ConcurrentHashMap<>();
    /** The quick guide kept from last time, shifted, until the full guide arrives. */
    Map<String, JSONArray> liveQuickEpg = new HashMap<>();
    /** The playlist's guide time offset in minutes. */
    volatile int liveOffsetMinutes;
    /** Bumped when the live playlist changes, so late answers for the old one are dropped. */
    int liveRevision;
    /** The playlist the guide shows. */
    String liveShown = "";
    /** The channel the guide last played; the player's own answer wins. */
    String liveWatching = "";
    /** The channel being moved in its category, or null. */
    String liveMoving;
    /** Channels of other playlists that my groups hold. */
    List<JSONObject> liveElsewhere = new ArrayList<>();
    String liveDigits = "";
    boolean liveStarted;
    String liveGroupsText;
    MyGroups liveGroupsCache;
    String liveRemindersText;
    Reminders liveRemindersCache;
    TextView liveQuick;
    final Runnable liveNumber = this::liveNumberTyped;
    final Runnable liveTick = this::liveTicked;
    final Runnable liveRemind = this::liveRemindNow;
    final Runnable liveQuickHide = this::liveQuickHidden;
    /** How long before a programme a reminder falls due, by `reminder_lead`, in seconds. */
    static final long[] LIVE_LEADS = {0, 60, 300, 600};

    final TvGuide.Host liveHost = new TvGuide.Host() {
        @Override public String current() { return liveCurrent(); }
        @Override public boolean hasReminders() {
            return Entitlements.current().allows(Entitlements.Feature.REMINDERS);
        }
        @Override public boolean reminded(String channelId, JSONObject programme) {
            return liveReminders().has(channelId, programme.optLong("start_timestamp"));
        }
        @Override public void toggleReminder(JSONObject channel, JSONObject programme) {
            liveToggleReminder(channel, programme);
        }
        @Override public void favourite(String channelId) {
            store.toggleFavourite(channelId);
            liveShow();
        }
        @Override public boolean favouriteOf(String channelId) { return store.favourites().contains(channelId); }
        @Override public int favouriteOrder(String channelId) { return store.favourites().indexOf(channelId); }
        @Override public List<String> myGroups() { return liveGroups().names(); }
        @Override public int myGroupOrder(String category, String channelId) {
            return liveGroups().order(category, channelId);
        }
        @Override public List<JSONObject> elsewhere() { return liveElsewhere; }
        @Override public boolean hasChannelOptions() { return true; }
        @Override public void channelOptions(JSONObject channel) { liveChannelOptions(channel); }
        @Override public int catchupDays(JSONObject channel) {
            return Entitlements.current().allows(Entitlements.Feature.CATCHUP) ? Catchup.days(channel) : 0;
        }
        @Override public boolean hasCategoryOptions() { return true; }
        @Override public void categoryOptions(String category) { liveCategoryOptions(category); }
        @Override public boolean moving(String channelId) { return channelId.equals(liveMoving); }
        @Override public void watchCatchup(JSONObject channel, JSONObject programme, long startMs) {
            liveCatchup(channel, programme, startMs);
        }
        @Override public void select(String channelId) {
            if (channelId.equals(liveCurrent()) && liveById.containsKey(channelId)) {
                preview(null);
                liveQuickShow(channelId);
            } else {
                preview(tvGuide.preview);
                liveWatch(channelId);
            }
        }
        @Override public void sources() { liveSources(); }
        @Override public void menu() { focusNav(); }
        @Override public int channelDisplay() { return prefs.getInt(ChannelDisplay.KEY, 0); }
        @Override public void fetch(String channelId) { liveFetch(channelId); }
        @Override public void retry(boolean playback) {
            if (!playback) liveLoadGuide(true);
            else if (!liveCurrent().isEmpty()) tune(liveCurrent());
        }
        @Override public void logo(JSONObject channel, ImageView image) { StandaloneActivity.this.logo(channel, image); }
        @Override public void prefetchLogo(JSONObject channel) {
            if (!channel.optString("logo").isEmpty()) logos.warm(channel.optString("logo"));
        }
        @Override public void searchProgrammes(String query, TvGuide.Matches result) {
            StandaloneActivity.this.searchProgrammes(query, result::done);
        }
        @Override public boolean timeGrid() { return prefs.getBoolean("guide_grid", false); }
        @Override public String description(String channel, JSONObject programme) {
            String text = programme.optString("description");
            Xmltv.Guide loaded = liveXmltv;
            return !text.isEmpty() || loaded == null ? text : loaded.describe(channel,
                    programme.optLong("start_timestamp") - liveOffsetMinutes * 60L);
        }
    };

    void joinLive() {
        tvGuide = new TvGuide(this, liveHost);
        FrameLayout screen = new FrameLayout(this) {
            @Override public boolean dispatchKeyEvent(KeyEvent event) {
                return liveKey(event) || super.dispatchKeyEvent(event);
            }
        };
        screen.addView(tvGuide);
        // The category panel slides in over the guide, from the left.
        screen.addView(tvGuide.categoryPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        destinations[NAV_LIVE] = new Destination(getString(R.string.nav_live), R.drawable.nav_icon_live, () -> {
            preview(tvGuide.preview);
            String last = store.lastChannel();
            if (LastChannelRecall.applies(last, liveCurrent(), false, store.hasPin())
                    && liveById.containsKey(last)) liveWatch(last);
            tvGuide.requestCardFocus();
            return screen;
        }, () -> tvGuide.closePanel());
        logoReady.add(tvGuide::logoReady);
        channelsChanged.add(this::liveChannels);
        liveChannels();
        main.post(liveTick);
        liveRemindLater();
    }

    /** The live playlist changed or its channels did: show them and load their guide. */
    void liveChannels() {
        liveRevision++;
        liveXmltv = null;
        liveGuideNames = new HashMap<>();
        liveShort.clear();
        if (liveShown.equals(liveId())) tvGuide.forgetEpg();
        else tvGuide.clearEpg();
        liveShown = liveId();
        liveList = channels();
        liveById.clear();
        if (liveList != null) for (JSONObject c : liveList) liveById.put(c.optString("id"), c);
        JSONObject playlist = store.playlist(liveId());
        liveOffsetMinutes = Xmltv.clampOffset(store.custom(liveId()).optInt("guide_offset"));
        liveQuickEpg = QuickGuide.unpack(store.homeGuide(liveId()), liveOffsetMinutes * 60L,
                System.currentTimeMillis() / 1000);
        tvGuide.useProfile(PlaylistStore.suffix(store.profileId()));
        tvGuide.setSourceName(playlist == null ? getString(R.string.guide_live_source) : playlist.optString("name"));
        refreshGroupsElsewhere();
        liveShow();
        liveLoadGuide(false);
    }

    /** Gives the guide the channels, hidden categories left out, in the categories' order. */
    void liveShow() {
        if (liveList == null) {
            tvGuide.loading();
            return;
        }
        JSONObject custom = store.custom(liveId());
        List<String> hidden = liveNames(custom, "hidden_categories");
        List<String> order = liveNames(custom, "category_order");
        List<JSONObject> shown = new ArrayList<>();
        for (JSONObject c : liveList) if (!hidden.contains(c.optString("group"))) shown.add(c);
        if (!order.isEmpty()) Collections.sort(shown, (a, b) -> Integer.compare(
                liveRank(order, a.optString("group")), liveRank(order, b.optString("group"))));
        tvGuide.setChannels(shown);
        if (!liveStarted) {
            liveStarted = true;
            tvGuide.openCategory(prefs.getString("live_category", ""));
        }
    }

    static List<String> liveNames(JSONObject custom, String key) {
        JSONArray names = custom.optJSONArray(key);
        return names == null ? new ArrayList<>() : Customisation.list(names);
    }

    static int liveRank(List<String> order, String group) {
        int at = order.indexOf(group);
        return at < 0 ? Integer.MAX_VALUE : at;
    }

    String liveCurrent() {
        String playing = playing();
        return playing != null ? playing : liveWatching;
    }

    /** Plays a channel: the live playlist's through tune, another playlist's (my groups) as a stream. */
    void liveWatch(String channelId) {
        JSONObject channel = liveById.get(channelId);
        if (channel != null) {
            tune(channelId);
        } else {
            for (JSONObject c : liveElsewhere) if (c.optString("id").equals(channelId)) channel = c;
            if (channel == null) return;
            DirectPlayback.Stream stream = liveStream(channel);
            if (stream != null) playStream(stream, 0, channel.optString("name"));
        }
        liveWatching = channelId;
        store.setLastChannel(channelId, channel.optString("playlist", liveId()), channel);
        tvGuide.recordWatched(channelId);
        tvGuide.setCurrentName(channel.optString("name"));
        liveSaveQuick();
    }

    /** The remote's "last" action: back to the channel watched before this one. */
    void liveLast() {
        String current = liveCurrent(), last = null;
        for (String id : tvGuide.recentIds()) {
            if (!id.equals(current)) {
                last = id;
                break;
            }
        }
        if (LastChannelRecall.applies(last, current, false, store.hasPin())) liveWatch(last);
    }

    /** Keys the guide screen takes first: digits, search, last channel, and moving a channel. */
    boolean liveKey(KeyEvent event) {
        int key = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (liveMoving != null) {
            if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (down) liveMoveBy(key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                    || key == KeyEvent.KEYCODE_BACK) {
                if (!down) {
                    liveMoving = null;
                    liveShow();
                }
                return true;
            }
            return false;
        }
        if (tvGuide.categoryPanelOpen()) return false;
        if (key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9 && ChannelNumbers.shown()) {
            if (down) liveDigit(key - KeyEvent.KEYCODE_0);
            return true;
        }
        String action = RemoteButtons.action(RemoteButtons.read(prefs.getString("remote_buttons", "")), key);
        if (key == KeyEvent.KEYCODE_SEARCH && action == null) {
            if (down) liveSearch();
            return true;
        }
        if ("last".equals(action) || action == null && key == KeyEvent.KEYCODE_LAST_CHANNEL) {
            if (down) liveLast();
            return true;
        }
        return false;
    }

    void liveDigit(int digit) {
        liveDigits = (liveDigits + digit).substring(Math.max(0, liveDigits.length() - 4));
        tvGuide.notice(liveDigits);
        main.removeCallbacks(liveNumber);
        main.postDelayed(liveNumber, 1500);
    }

    void liveNumberTyped() {
        String typed = liveDigits;
        liveDigits = "";
        if (!typed.isEmpty() && !tvGuide.focusNumber(Integer.parseInt(typed))) tvGuide.notice("No channel " + typed);
    }

    void liveTicked() {
        if (isDestroyed()) return;
        tvGuide.tick();
        main.postDelayed(liveTick, 15_000);
    }

    // ---------------------------------------------------------------- live: programmes

    /** A channel's programmes as its guide gave them, before the offset: XMLTV, else the short EPG. */
    JSONArray liveRaw(String channelId) {
        Xmltv.Guide loaded = liveXmltv;
        JSONArray programmes = loaded == null ? null : loaded.json(channelId);
        return programmes != null ? programmes : liveShort.get(channelId);
    }

    /** The loaded guide's programmes for a channel, oldest first (TvGuide.putEpg's shape). */
    JSONArray programmes(String channelId) {
        JSONArray raw = liveRaw(channelId);
        if (raw != null) return Xmltv.shift(raw, liveOffsetMinutes * 60L);
        JSONArray quick = liveQuickEpg.get(channelId);
        return quick == null ? new JSONArray() : quick;
    }

    /** What is on a channel now, or null. */
    JSONObject nowOn(String channelId) {
        long now = System.currentTimeMillis() / 1000;
        JSONArray all = programmes(channelId);
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.optJSONObject(i);
            if (p != null && p.optLong("start_timestamp") <= now && p.optLong("stop_timestamp") > now) return p;
        }
        return null;
    }

    /** The guide asks for a channel's programmes: from the loaded guide, else Xtream's short EPG. */
    void liveFetch(String channelId) {
        JSONObject channel = liveById.get(channelId);
        JSONObject playlist = store.playlist(liveId());
        if (liveRaw(channelId) != null || channel == null || playlist == null
                || !"xtream".equals(playlist.optString("type")) || channel.optString("stream_id").isEmpty()) {
            tvGuide.putEpg(channelId, programmes(channelId), false);
            return;
        }
        int revision = liveRevision;
        work.execute(() -> {
            JSONArray got;
            try {
                got = Xtream.shortEpg(http, playlist.optString("server"), playlist.optString("username"),
                        playlist.optString("password"), channel.optString("stream_id"));
            } catch (IOException | RuntimeException e) {
                got = null;
            }
            JSONArray answer = got;
            post(() -> {
                if (revision != liveRevision) return;
                if (answer != null) liveShort.put(channelId, answer);
                tvGuide.putEpg(channelId, answer == null ? null : programmes(channelId), answer == null);
            });
        });
    }

    /** The guide links of a playlist: its own (M3U x-tvg-url, the phone's epg_url) and Xtream's. */
    static List<String> liveGuideUrls(JSONObject playlist) {
        LinkedHashSet<String> urls = new LinkedHashSet<>();
        for (String url : playlist.optString("epg_url").split(",")) if (!url.trim().isEmpty()) urls.add(url.trim());
        if ("xtream".equals(playlist.optString("type"))) {
            String url = Xtream.xmltvUrl(playlist.optString("server"), playlist.optString("username"),
                    playlist.optString("password"));
            if (!url.isEmpty()) urls.add(url);
        }
        return new ArrayList<>(urls);
    }

    /** Loads the live playlist's XMLTV guides, merged: from the saved copy, else (or when old) downloaded. */
    void liveLoadGuide(boolean fresh) {
        JSONObject playlist = store.playlist(liveId());
        List<JSONObject> list = liveList;
        if (playlist == null || list == null) return;
        List<String> urls = liveGuideUrls(playlist);
        if (urls.isEmpty()) return;
        String id = playlist.optString("id");
        Map<String, String> chosen = GuideChannels.chosen(store.custom(id));
        String key = urls + " " + new TreeMap<>(chosen);
        boolean same = key.equals(prefs.getString("guide_key_" + id, ""));
        File file = new File(getFilesDir(), "guide-" + id.replaceAll("[^A-Za-z0-9_-]", "_"));
        File names = new File(file.getPath() + ".channels");
        int revision = liveRevision;
        Consumer<String> phase = step -> post(() -> {
            if (revision == liveRevision) tvGuide.notice(step);
        });
        work.execute(() -> {
            long now = System.currentTimeMillis() / 1000;
            if (!fresh && same && file.isFile()) {
                try {
                    livePublish(revision, Xmltv.Guide.load(file, now), GuideChannels.load(names));
                    if (System.currentTimeMillis() - file.lastModified() < 12 * 3_600_000L) return;
                } catch (IOException damaged) {
                    // Downloaded again below.
                }
            }
            try {
                List<JSONObject> matching = GuideChannels.forMatching(list, chosen);
                Map<String, String> tvgIds = new HashMap<>();
                for (JSONObject c : matching) {
                    if (!c.optString("tvg_id").isEmpty()) tvgIds.put(c.optString("id"), c.optString("tvg_id"));
                }
                Xmltv.Guide merged = new Xmltv.Guide();
                for (int i = 0; i < urls.size(); i++) {
                    merged.add(liveDownload(urls.get(i), matching, now, phase), "g" + i + ":", tvgIds);
                }
                merged.save(file);
                GuideChannels.save(names, merged.channelNames);
                prefs.edit().putString("guide_key_" + id, key).apply();
                livePublish(revision, Xmltv.Guide.load(file, now), merged.channelNames);
            } catch (IOException | RuntimeException e) {
                String reason = e.getMessage() == null ? e.toString() : e.getMessage();
                post(() -> {
                    if (revision == liveRevision) tvGuide.error(reason);
                });
            }
        });
    }

    /** One guide link downloaded within GuideDownload's limits, then parsed for these channels. */
    Xmltv.Guide liveDownload(String url, List<JSONObject> channels, long now, Consumer<String> phase)
            throws IOException {
        File part = File.createTempFile("guide", ".xml", getCacheDir());
        try {
            try (Response response = http.newCall(new Request.Builder().url(url).build()).execute();
                 OutputStream out = new FileOutputStream(part)) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException("The guide link answered " + response.code() + ".");
                }
                GuideDownload.checkLength(response.body().contentLength(), GuideDownload.MAX_BYTES);
                GuideDownload.copy(response.body().byteStream(), out, GuideDownload.MAX_BYTES,
                        GuideDownload.SYSTEM.millis() + GuideDownload.DEADLINE_MS, GuideDownload.SYSTEM);
            }
            try (InputStream in = new FileInputStream(part)) {
                return Xmltv.parse(in, channels, now, Xmltv.MAX_PROGRAMMES, phase);
            }
        } finally {
            part.delete();
        }
    }

    void livePublish(int revision, Xmltv.Guide loaded, Map<String, String> names) {
        post(() -> {
            if (revision != liveRevision) return;
            liveXmltv = loaded;
            liveGuideNames = names;
            tvGuide.forgetEpg();
            liveSaveQuick();
        });
    }

    /** Keeps the upcoming programmes of the favourite and recent channels for the next start. */
    void liveSaveQuick() {
        Map<String, JSONArray> kept = new HashMap<>();
        List<String> ids = new ArrayList<>(store.favourites());
        ids.addAll(tvGuide.recentIds());
        for (String id : ids) if (liveById.containsKey(id)) kept.put(id, programmes(id));
        store.saveHomeGuide(liveId(), QuickGuide.pack(kept, liveOffsetMinutes * 60L,
                System.currentTimeMillis() / 1000));
    }

    /** The quick guide over the picture: what is on the channel now and next. */
    void liveQuickShow(String channelId) {
        JSONArray upcoming = QuickGuide.upcoming(programmes(channelId), System.currentTimeMillis() / 1000);
        if (upcoming.length() == 0) return;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < upcoming.length(); i++) {
            JSONObject p = upcoming.optJSONObject(i);
            text.append(i == 0 ? "" : "\n").append(tvGuide.programmeStart(p)).append("   ").append(p.optString("title"));
        }
        if (liveQuick == null) {
            liveQuick = new TextView(this);
            liveQuick.setTextSize(16);
            liveQuick.setPadding(dp(20), dp(14), dp(20), dp(14));
            GuideTokens.text(liveQuick, GuideTokens.Role.TEXT);
            liveQuick.setBackground(GuideTokens.rounded(this, GuideTokens.PANEL, 10));
        }
        liveQuick.setText(text);
        if (liveQuick.getParent() != null) ((ViewGroup) liveQuick.getParent()).removeView(liveQuick);
        FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        at.setMargins(dp(48), 0, 0, dp(48));
        root.addView(liveQuick, at);
        main.removeCallbacks(liveQuickHide);
        main.postDelayed(liveQuickHide, 6000);
    }

    void liveQuickHidden() {
        if (liveQuick != null && liveQuick.getParent() != null) ((ViewGroup) liveQuick.getParent()).removeView(liveQuick);
    }

    /** Programmes whose title matches, across the loaded guide; rows carry "channel". */
    void searchProgrammes(String query, Consumer<JSONArray> done) {
        List<JSONObject> list = liveList == null ? new ArrayList<>() : new ArrayList<>(liveList);
        work.execute(() -> {
            long now = System.currentTimeMillis() / 1000;
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject channel : list) {
                JSONArray all = programmes(channel.optString("id"));
                for (int i = 0; i < all.length(); i++) {
                    JSONObject p = all.optJSONObject(i);
                    if (p == null || p.optLong("stop_timestamp") <= now
                            || !SearchMatch.matches(p.optString("title"), query)) continue;
                    try {
                        rows.add(new JSONObject(p.toString()).put("channel", channel.optString("id"))
                                .put("channel_name", channel.optString("name")));
                    } catch (JSONException e) {
                        // A programme that won't copy is left out.
                    }
                }
            }
            Collections.sort(rows, (a, b) -> Long.compare(a.optLong("start_timestamp"), b.optLong("start_timestamp")));
            JSONArray found = new JSONArray(rows.subList(0, Math.min(200, rows.size())));
            post(() -> done.accept(found));
        });
    }

    void liveSearch() {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setHint(R.string.guide_search_hint);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.guide_search_title).setView(field)
                .setPositiveButton(R.string.guide_search, (d, w) -> tvGuide.searchFor(field.getText().toString()))
                .setNeutralButton(R.string.guide_clear_search, (d, w) -> tvGuide.searchFor(""))
                .show();
        GuideTokens.dialog(dialog);
    }

    // ---------------------------------------------------------------- live: catch-up

    /** Plays a programme from the archive, from startMs, as Catchup builds its address. */
    void liveCatchup(JSONObject channel, JSONObject programme, long startMs) {
        if (!Entitlements.current().allows(Entitlements.Feature.CATCHUP)) return;
        long now = System.currentTimeMillis() / 1000;
        long start = programme.optLong("start_timestamp");
        long from = Catchup.clamp(startMs / 1000, start, Catchup.archiveStart(channel, now), now);
        DirectPlayback.Stream stream = liveCatchupStream(channel, from, programme.optLong("stop_timestamp"));
        if (stream == null) notice(getString(R.string.guide_finished_too_old));
        else playStream(stream, 0, programme.optString("title"));
    }

    /** The archive stream of a channel from one time to another (seconds), or null outside its window. */
    DirectPlayback.Stream liveCatchupStream(JSONObject channel, long from, long stop) {
        long now = System.currentTimeMillis() / 1000;
        if (!Catchup.covers(channel, from, now)) return null;
        JSONObject playlist = store.playlist(channel.optString("playlist", liveId()));
        String zone = playlist == null ? "" : playlist.optString("timezone");
        long begin = Catchup.requestStart(channel, from);
        String url = Catchup.url(channel, playlist, begin, stop - begin, now,
                zone.isEmpty() ? null : TimeZone.getTimeZone(zone), LiveFormat.hls(playlist, store.legacyHls()));
        if (url == null) return null;
        String agent = channel.optString("user_agent"), referer = channel.optString("referer");
        return DirectPlayback.Stream.catchup(channel.optString("id"), url, agent.isEmpty() ? null : agent,
                referer.isEmpty() ? null : referer, DirectPlayback.Stream.looksHls(url),
                position -> liveCatchupStream(channel, begin + position / 1000, stop));
    }

    // ---------------------------------------------------------------- live: reminders

    Reminders liveReminders() {
        String text = prefs.getString("reminders", "");
        if (!text.equals(liveRemindersText)) {
            liveRemindersText = text;
            liveRemindersCache = new Reminders(text);
        }
        return liveRemindersCache;
    }

    long liveLead() {
        return LIVE_LEADS[Math.max(0, Math.min(LIVE_LEADS.length - 1, prefs.getInt("reminder_lead", 1)))];
    }

    void liveToggleReminder(JSONObject channel, JSONObject programme) {
        Reminders reminders = new Reminders(prefs.getString("reminders", ""));
        String id = channel.optString("id");
        long start = programme.optLong("start_timestamp"), now = System.currentTimeMillis() / 1000;
        reminders.prune(now);
        if (!reminders.remove(id, start)) {
            reminders.add(id, channel.optString("name"), programme.optString("title"), start,
                    programme.optLong("stop_timestamp"), now);
        }
        prefs.edit().putString("reminders", reminders.json()).apply();
        liveRemindLater();
    }

    void liveRemindLater() {
        main.removeCallbacks(liveRemind);
        long next = liveReminders().nextDue(liveLead());
        if (next != Long.MAX_VALUE) main.postDelayed(liveRemind, Math.max(0, next * 1000 - System.currentTimeMillis()));
    }

    /** The reminders that fell due: each shown once, as a prompt, switching channel when asked to. */
    void liveRemindNow() {
        if (isDestroyed()) return;
        long now = System.currentTimeMillis() / 1000;
        Reminders reminders = new Reminders(prefs.getString("reminders", ""));
        List<Reminders.Reminder> due = reminders.due(now, liveLead());
        for (Reminders.Reminder r : due) r.shown = true;
        boolean pruned = reminders.prune(now);
        if (pruned || !due.isEmpty()) prefs.edit().putString("reminders", reminders.json()).apply();
        if (Entitlements.current().allows(Entitlements.Feature.REMINDERS)) {
            for (Reminders.Reminder r : due) {
                if (prefs.getBoolean("reminder_switch", false)) liveWatch(r.channel);
                String when = android.text.format.DateFormat.getTimeFormat(this).format(new Date(r.start * 1000));
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle(r.title)
                        .setMessage(r.channelName + " · " + when)
                        .setPositiveButton(R.string.watch_live, (d, w) -> liveWatch(r.channel))
                        .setNegativeButton(android.R.string.cancel, null).show();
                GuideTokens.dialog(dialog);
            }
        }
        liveRemindLater();
    }

    // ---------------------------------------------------------------- live: options

    void liveMenu(String title, List<String> labels, List<Runnable> actions) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
                .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run()).show();
        GuideTokens.dialog(dialog);
    }

    void livePrompt(String title, String value, Consumer<String> done) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setText(value);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(field)
                .setPositiveButton(android.R.string.ok, (d, w) -> done.accept(field.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null).show();
        GuideTokens.dialog(dialog);
    }

    /** A channel's options: favourites, my groups, moving it, its guide match, guide time, stream format. */
    void liveChannelOptions(JSONObject channel) {
        String id = channel.optString("id"), category = tvGuide.currentCategory();
        boolean favourite = store.favourites().contains(id), inGroup = liveGroups().has(category, id);
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add(getString(favourite ? R.string.guide_remove_favourite : R.string.guide_add_favourite));
        actions.add(() -> liveHost.favourite(id));
        labels.add("My groups…");
        actions.add(() -> myGroupChoices(channel));
        if (inGroup) {
            labels.add("Remove from " + category);
            actions.add(() -> liveEditGroups(new StandaloneActivity$$ExternalSyntheticLambda51(category, id)));
        }
        if (inGroup || favourite && category.equals("Favourites")) {
            labels.add("Move");
            actions.add(() -> {
                liveMoving = id;
                tvGuide.refreshRows();
                tvGuide.notice("Up and Down move the channel; OK ends.");
            });
        }
        labels.add("Guide match…");
        actions.add(() -> liveGuideMatch(channel));
        labels.add("Guide time: " + Xmltv.offsetLabel(liveOffsetMinutes));
        actions.add(this::liveGuideTime);
        JSONObject playlist = store.playlist(liveId());
        if (LiveFormat.applies(playlist)) {
            labels.add("Stream format: " + (LiveFormat.hls(playlist, store.legacyHls()) ? "HLS" : "TS"));
            actions.add(() -> liveFormat(playlist));
        }
        labels.add("Refresh guide");
        actions.add(() -> liveLoadGuide(true));
        liveMenu(channel.optString("name"), labels, actions);
    }

    /** One step of moving a channel among the favourites or within one of my groups. */
    void liveMoveBy(int delta) {
        String category = tvGuide.currentCategory(), id = liveMoving;
        List<String> shown = new ArrayList<>();
        for (JSONObject c : tvGuide.visibleChannels()) shown.add(c.optString("id"));
        boolean moved = category.equals("Favourites") ? store.moveFavourite(shown, id, delta)
                : store.editMyGroups(groups -> groups.moveChannel(category, id, delta));
        if (moved) liveShow();
    }

    /** The add-to-group chooser: a tick on the groups holding the channel; picking one toggles it. */
    void myGroupChoices(JSONObject channel) {
        String id = channel.optString("id"), playlistId = channel.optString("playlist", liveId());
        List<String> names = liveGroups().names();
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        for (String name : names) {
            labels.add((liveGroups().has(name, id) ? "\u2713 " : "    ") + name);
            actions.add(() -> liveEditGroups(new StandaloneActivity$$ExternalSyntheticLambda593(name, playlistId, channel)));
        }
        labels.add("New group…");
        actions.add(() -> livePrompt("New group", "", name -> {
            if (liveEditGroups(groups -> groups.create(name))) {
                liveEditGroups(new StandaloneActivity$$ExternalSyntheticLambda593(name, playlistId, channel));
            }
        }));
        liveMenu(channel.optString("name"), labels, actions);
    }

    boolean liveEditGroups(Predicate<MyGroups> change) {
        if (!store.editMyGroups(change)) return false;
        refreshGroupsElsewhere();
        liveShow();
        return true;
    }

    MyGroups liveGroups() {
        String text = prefs.getString("my_groups" + PlaylistStore.suffix(store.profileId()), "");
        if (!text.equals(liveGroupsText)) {
            liveGroupsText = text;
            liveGroupsCache = MyGroups.parse(text);
        }
        return liveGroupsCache;
    }

    /** Channels of other playlists that my groups hold, read from those playlists' saved lists. */
    void refreshGroupsElsewhere() {
        List<JSONObject> found = new ArrayList<>();
        MyGroups groups = liveGroups();
        for (JSONObject playlist : store.playlists()) {
            String id = playlist.optString("id");
            Set<String> ids = groups.ids(id);
            if (id.equals(liveId()) || ids.isEmpty()) continue;
            Predicate<JSONObject> held = new StandaloneActivity$$ExternalSyntheticLambda594(ids);
            for (JSONObject c : store.channelsMatching(id, held, ids.size())) {
                try {
                    found.add(c.put("playlist", id));
                } catch (JSONException e) {
                    // Never for a string value.
                }
            }
        }
        liveElsewhere = found;
    }

    /** A category's options: my groups are renamed, deleted and moved; the provider's hidden and moved. */
    void liveCategoryOptions(String category) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        JSONObject custom = store.custom(liveId());
        if (liveGroups().names().contains(category)) {
            labels.add("Rename");
            actions.add(() -> livePrompt("Rename", category, to -> liveEditGroups(groups -> groups.rename(category, to))));
            labels.add("Delete");
            actions.add(() -> liveEditGroups(groups -> groups.delete(category)));
            labels.add("Move up");
            actions.add(() -> liveEditGroups(groups -> groups.move(category, -1)));
            labels.add("Move down");
            actions.add(() -> liveEditGroups(groups -> groups.move(category, 1)));
        } else {
            labels.add("Hide");
            actions.add(() -> {
                List<String> hidden = liveNames(custom, "hidden_categories");
                hidden.add(category);
                liveCustom(custom, "hidden_categories", hidden);
            });
            labels.add("Move up");
            actions.add(() -> liveMoveCategory(custom, category, -1));
            labels.add("Move down");
            actions.add(() -> liveMoveCategory(custom, category, 1));
        }
        if (!liveNames(custom, "hidden_categories").isEmpty()) {
            labels.add("Show hidden categories");
            actions.add(() -> liveCustom(custom, "hidden_categories", new ArrayList<>()));
        }
        liveMenu(category, labels, actions);
    }

    /** Moves a provider category among those shown, keeping the order in the playlist's customisation. */
    void liveMoveCategory(JSONObject custom, String category, int delta) {
        List<String> order = liveNames(custom, "category_order");
        List<String> shown = tvGuide.categoryNames();
        shown.removeAll(liveGroups().names());
        shown.removeAll(Arrays.asList("All channels", "Favourites", "Recently watched"));
        for (String name : shown) if (!order.contains(name)) order.add(name);
        if (Customisation.swapAmong(order, shown, category, delta)) liveCustom(custom, "category_order", order);
    }

    void liveCustom(JSONObject custom, String key, List<String> names) {
        try {
            if (names.isEmpty()) custom.remove(key);
            else custom.put(key, new JSONArray(names));
        } catch (JSONException e) {
            return;
        }
        store.saveCustom(liveId(), custom);
        liveShow();
    }

    /** Fixes a channel's guide match among the guide's channels, or back to automatic. */
    void liveGuideMatch(JSONObject channel) {
        Map<String, String> names = liveGuideNames;
        List<String> found = GuideChannels.find(names, channel.optString("name"), 20);
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add("Automatic");
        actions.add(() -> liveChoose(channel, null));
        for (String xmlId : found) {
            labels.add(names.get(xmlId) + " (" + xmlId + ")");
            actions.add(() -> liveChoose(channel, xmlId));
        }
        liveMenu("Guide match", labels, actions);
    }

    void liveChoose(JSONObject channel, String xmlId) {
        JSONObject custom = store.custom(liveId());
        GuideChannels.choose(custom, channel.optString("id"), xmlId);
        store.saveCustom(liveId(), custom);
        liveLoadGuide(true);
    }

    /** Shifts the guide's times for a guide that runs early or late. */
    void liveGuideTime() {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        for (int minutes : Xmltv.offsetChoices()) {
            labels.add(Xmltv.offsetLabel(minutes));
            actions.add(() -> {
                JSONObject custom = store.custom(liveId());
                try {
                    custom.put("guide_offset", minutes);
                } catch (JSONException e) {
                    return;
                }
                store.saveCustom(liveId(), custom);
                liveOffsetMinutes = Xmltv.clampOffset(minutes);
                tvGuide.forgetEpg();
                liveSaveQuick();
            });
        }
        liveMenu("Guide time", labels, actions);
    }

    /** HLS or TS for an Xtream playlist's live streams; the channel playing restarts in it. */
    void liveFormat(JSONObject playlist) {
        List<Runnable> actions = new ArrayList<>();
        for (boolean hls : new boolean[] {true, false}) {
            actions.add(() -> {
                LiveFormat.choose(playlist, hls);
                store.save(playlist);
                if (liveById.containsKey(liveCurrent())) tune(liveCurrent());
            });
        }
        liveMenu("Stream format", Arrays.asList("HLS (.m3u8)", "TS (.ts)"), actions);
    }

    /** The live source: which playlist the guide shows. */
    void liveSources() {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        for (JSONObject playlist : store.playlists()) {
            String id = playlist.optString("id");
            labels.add((id.equals(liveId()) ? "\u2713 " : "    ") + playlist.optString("name"));
            actions.add(() -> {
                store.setDefaultLive(id);
                fireChannelsChanged();
            });
        }
        liveMenu(getString(R.string.guide_live_source), labels, actions);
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
