/*
 * Runs the whole TV app inside one Activity. onCreate installs a crash-note handler and builds the
 * shared HTTP client, stores and image caches. Each join method then fills a slot of the
 * navigation bar and subscribes its screen to the shared listener lists, and route finally shows
 * setup or the main screen. Network and file work goes to the work pool, and answers come back
 * through post, which drops them once the activity is destroyed; many also carry a revision,
 * ticket or watch handle so a late answer for an old playlist or title is ignored. Key events
 * reach the sports panel first, then the full-screen player, then the focused screen, and
 * fireChannelsChanged is the signal on which the live, VOD, home, sports and settings areas
 * rebuild.
 */
package uk.pelnono.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
        /**
         * Shown beside the icon unless icons-only is on, and passed to NavIcons to build the
         * item's content description for screen readers.
         */
        final String label;
        /**
         * Drawable resource id, drawn at 22 dp square in the bar item that buildNav makes for this
         * place.
         */
        final int icon;
        /** Builds or returns the screen; called each time the place is opened. */
        final Supplier<View> screen;
        /** Back while this screen shows; false when nothing here consumed it. */
        final BooleanSupplier back;

        /**
         * back may be null, as Home and Search pass; onBackPressed then skips straight to moving
         * focus to the bar.
         */
        Destination(String label, int icon, Supplier<View> screen, BooleanSupplier back) {
            this.label = label;
            this.icon = icon;
            this.screen = screen;
            this.back = back;
        }
    }

    /**
     * Main-looper handler behind post and every delayed task here; removeCallbacks only cancels
     * the exact Runnable instances kept in the final fields, such as liveTick or vodTicker.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /** Background work: network, files and parsing. Answers are posted back to main. */
    final ExecutorService work = Pools.fixed(4);
    /**
     * Indexed by the NAV_ constants and filled by the join methods during onCreate; a null slot
     * gets no bar item, and open ignores it.
     */
    final Destination[] destinations = new Destination[8];
    /** Screens told when a logo or poster arrives (key) or won't come. */
    final List<Consumer<String>> logoReady = new ArrayList<>();
    /**
     * Poster listeners receive the poster URL as the key, because artwork tags its views with the
     * URL, while logo listeners receive the channel id.
     */
    final List<Consumer<String>> artworkReady = new ArrayList<>();
    /**
     * Also told at once, without any loading, when an item has no poster URL, with the empty
     * string standing for a null URL.
     */
    final List<Consumer<String>> artworkMissing = new ArrayList<>();
    /** Start-up work that waits for the "who's watching" choice. */
    final StartGate gate = new StartGate();

    /**
     * One client for every request in the app; its resolver is dns, so all lookups made through it
     * pass through DnsCache.
     */
    OkHttpClient http;
    /**
     * Shared with the players made in joinPlayer and playerWallShow as well as the HTTP client.
     */
    DnsCache dns;
    /**
     * Holds playlists, profiles, favourites, groups and per-playlist customisation; prefs below is
     * the preferences object it hands out.
     */
    PlaylistStore store;
    SharedPreferences prefs;
    LogoCache logos;
    /**
     * A second LogoCache under its own "posters" folder with its own size limits, used for posters
     * and backdrops keyed by URL.
     */
    LogoCache posters;
    /**
     * Movie and show library, served per profile and per VOD playlist; vodUse points it at the
     * right one before screens use it.
     */
    VodCatalogue catalogue;
    /** Told when the live playlist's channels change (added, refreshed, switched). */
    final List<Runnable> channelsChanged = new ArrayList<>();

    /**
     * Holds either the setup flow or the bar-and-content column, with overlays such as the
     * full-screen player, hints, the quick guide and the sports panel added on top.
     */
    FrameLayout root;
    LinearLayout nav;
    FrameLayout content;
    /**
     * Made on first use and kept, so its state survives; setupShowing tests whether it is root's
     * child right now.
     */
    SetupFlow setup;
    /**
     * Slot of the open place, -1 before any opens; showMain resets it so the next open repaints
     * the bar for the new place.
     */
    int current = -1;
    /** The crash note's handler, put in once for the process rather than once per activity. */
    private static Thread.UncaughtExceptionHandler crashHandler;

    /**
     * ScreenFit may return a configuration for this device; an override configuration has to be
     * applied before the context's resources are first read, which is why it happens here rather
     * than in onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Configuration fitted = ScreenFit.override(base);
        if (fitted != null) applyOverrideConfiguration(fitted);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // previous is whatever default handler the process has right now, possibly the one an
        // earlier instance of this activity installed.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // crashHandler is static, so a recreated activity finds its own handler still installed
        // and doesn't wrap it a second time; a handler set by anything else since then gets a new
        // wrapper chained to it.
        if (crashHandler == null || previous != crashHandler) {
            // The File is made here and captured, so a dying thread writes the note without
            // touching the activity.
            File crash = crashFile();
            // Saves the note first and then passes the error on, so the earlier handler still runs
            // as it would have without this one.
            crashHandler = (thread, error) -> {
                CrashNote.save(crash, CrashNote.describe(thread.getName(), error));
                if (previous != null) previous.uncaughtException(thread, error);
            };
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
        // DnsCache goes into the builder, so every request of http resolves through it.
        dns = new DnsCache();
        http = new OkHttpClient.Builder().dns(dns).build();
        // The store comes before prefs, GuideTokens and applyLook, all of which read the profile
        // and its settings from it.
        store = new PlaylistStore(this);
        prefs = store.preferences();
        GuideTokens.init(this);
        // Applied before any view is built, so the first views already take the theme, menu
        // opacity, name tidying and numbering.
        applyLook();
        logos = new LogoCache(this, http);
        posters = new LogoCache(this, http, "posters", 480, 32, 4, 128, 8);
        // The catalogue resolves a playlist id to its saved configuration through the store
        // whenever it needs one.
        catalogue = new VodCatalogue(getFilesDir(), http, "", id -> store.playlist(id));

        root = new FrameLayout(this);
        root.setBackgroundColor(GuideTokens.BACKGROUND);
        setContentView(root);

        // Each join registers its place and listeners; later areas lean on earlier ones, for
        // example the player records watched channels into tvGuide made by joinLive, and nothing
        // shows until route below.
        joinPlaylists();
        joinLive();
        joinPlayer();
        joinVod();
        joinHome();
        joinSearch();
        joinSports();
        joinSettings();
        joinCompanion();

        // route decides between the welcome, the empty state and the main screen from the
        // playlists now saved.
        route();
        // A note the crash handler wrote in an earlier run is shown in a dialog over the first
        // screen.
        String note = CrashNote.take(crashFile());
        if (note != null) {
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(note)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * The one place the crash note lives, in the app's files directory.
     */
    File crashFile() {
        return new File(getFilesDir(), "crash.txt");
    }

    /** Theme, menus, names and numbers as the settings say; a profile's own colours, else the main ones. */
    void applyLook() {
        // suffix turns the profile id into the ending that per-profile keys carry.
        String suffix = PlaylistStore.suffix(store.profileId());
        // A copy of every stored setting is taken once, so the four theme lookups below all test
        // the same snapshot for whether a profile key exists.
        Predicate<String> used = new StoredKey(new HashMap<>(prefs.getAll()));
        GuideTokens.use(prefs.getInt(Theme.keyFor("theme", suffix, used), 0), prefs.getInt(Theme.keyFor("theme_accent", suffix, used), 0),
                prefs.getInt(Theme.keyFor("theme_background", suffix, used), 0), prefs.getInt(Theme.keyFor("theme_text", suffix, used), 0));
        // Clamped so a stored value outside MenuOpacity's range can't reach GuideTokens.
        GuideTokens.menuOpacity = MenuOpacity.clamp(prefs.getInt("menu_opacity", MenuOpacity.DEFAULT));
        // The tidy word list is a JSON array string under tidy_words, read through settingsList.
        NameTidy.use(new NameTidy(prefs.getBoolean("tidy_names", false), settingsList("tidy_words")));
        // Channel numbers are shown unless turned off; ChannelNumbers keeps the flag for the guide
        // and liveKey to read.
        ChannelNumbers.set(prefs.getBoolean(ChannelNumbers.PREF, true));
    }

    /** Shows what FirstRun decides: the welcome, the empty state or the main screen. */
    void route() {
        // FirstRun decides from the saved playlist count and whether setup was skipped;
        // showChoice(true) is the first-run welcome, while add uses showChoice(false) from inside
        // the app.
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

    /**
     * Clearing root drops the main column and any overlay, but nav and content stay assigned
     * though detached, which is why callers also check setupShowing before rebuilding the bar.
     */
    SetupFlow showSetup() {
        if (setup == null) setup = new SetupFlow(this, this);
        root.removeAllViews();
        root.addView(setup, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return setup;
    }

    /**
     * Reads false after showMain, because showMain clears root even though setup itself stays
     * non-null.
     */
    boolean setupShowing() {
        return setup != null && setup.getParent() == root;
    }

    /** The navigation bar over the destination the app opens on. */
    void showMain() {
        // Bar and content frame are rebuilt from scratch each time; the screens inside come back
        // from their suppliers when opened.
        root.removeAllViews();
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        nav = new LinearLayout(this);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        // The 8 dp top and bottom padding is what the extra 16 dp of bar height below makes room
        // for.
        nav.setPadding(dp(24), dp(8), dp(24), dp(8));
        content = new FrameLayout(this);
        column.addView(nav, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(GuideTokens.NAV + 16)));
        // Height 0 with weight 1 lets content take all the height the bar leaves.
        column.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f));
        root.addView(column);
        buildNav();
        // First filled slot, kept as a last resort when neither Home nor Live exists.
        int first = -1;
        for (int i = 0; i < destinations.length && first < 0; i++) {
            if (destinations[i] != null) first = i;
        }
        // With start_home on (the default) Home opens if present, else Live if present, else the
        // first filled slot; with start_home off and both present, Live opens.
        int opening = prefs.getBoolean("start_home", true) && destinations[NAV_HOME] != null
                ? NAV_HOME : destinations[NAV_LIVE] != null ? NAV_LIVE : first;
        // Reset so open treats the opening place as new and paintNav highlights only it.
        current = -1;
        if (opening >= 0) open(opening);
    }

    /**
     * One item per filled slot, tagged with its slot index; paintNav and focusNav find items by
     * that tag, not by child position, because empty slots leave gaps.
     */
    void buildNav() {
        nav.removeAllViews();
        boolean iconsOnly = prefs.getBoolean(NavIcons.KEY, false);
        for (int i = 0; i < destinations.length; i++) {
            Destination d = destinations[i];
            if (d == null) continue;
            // Copied into a final local so the click listener opens the slot this item was made
            // for.
            int place = i;
            LinearLayout item = new LinearLayout(this);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(12), dp(4), dp(12), dp(4));
            item.setFocusable(true);
            item.setClickable(true);
            item.setTag(place);
            // The profile place gets its own description wording, since its label is the profile's
            // name rather than a place name.
            item.setContentDescription(place == NAV_PROFILE ? NavIcons.profileDescription(d.label)
                    : NavIcons.description(d.label));
            ImageView icon = new ImageView(this);
            icon.setImageResource(d.icon);
            item.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));
            if (!iconsOnly) {
                TextView label = new TextView(this);
                label.setText(d.label);
                label.setTextSize(15);
                label.setTypeface(GuideTokens.font(600));
                label.setPadding(dp(8), 0, 0, 0);
                // Bound rather than set once, so a theme change can recolour the label through
                // GuideTokens.
                GuideTokens.bind(label, () -> ColorStateList.valueOf(GuideTokens.TEXT));
                item.addView(label);
            }
            item.setOnClickListener(v -> open(place));
            // Any focus change repaints every item, so the lighter fill follows focus across the
            // bar.
            item.setOnFocusChangeListener((v, has) -> paintNav());
            nav.addView(item);
        }
        // Painted once after building, because current may already point at a place when the bar
        // is rebuilt.
        paintNav();
    }

    /** The open place wears the accent; a focused one a lighter fill. */
    void paintNav() {
        // A new drawable per item on each paint, since every item's fill can change with focus or
        // the open place.
        for (int i = 0; i < nav.getChildCount(); i++) {
            View item = nav.getChildAt(i);
            GradientDrawable fill = new GradientDrawable();
            fill.setCornerRadius(dp(18));
            // Every child carries the Integer slot tag buildNav set; an item without one would
            // fail this cast.
            int place = (Integer) item.getTag();
            // The open place keeps the accent even while focused; unfocused other items get colour
            // 0, which is transparent.
            fill.setColor(place == current ? GuideTokens.BRAND
                    : item.hasFocus() ? GuideTokens.PANEL : 0);
            item.setBackground(fill);
        }
    }

    /** Opens a place of the navigation bar. */
    void open(int place) {
        Destination d = destinations[place];
        // Ignored before showMain has made the content frame, and for an empty slot.
        if (d == null || content == null) return;
        current = place;
        // The supplier runs on every open, so it can also move the player's preview, resume a
        // channel or rebuild its screen, as the Live and Home suppliers do.
        View screen = d.screen.get();
        // The same view already in content stays as it is, so opening the current place again
        // keeps its scroll and focus.
        if (screen.getParent() != content) {
            content.removeAllViews();
            // A view may have only one parent, so it is taken from wherever it was before being
            // added here.
            if (screen.getParent() instanceof ViewGroup) ((ViewGroup) screen.getParent()).removeView(screen);
            content.addView(screen, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        paintNav();
    }

    /** Up from a screen's top: focus the open place in the bar. */
    void focusNav() {
        // No bar before showMain, or while setup was never left.
        if (nav == null) return;
        for (int i = 0; i < nav.getChildCount(); i++) {
            // Tags are boxed Integers, so the comparison goes through equals rather than by
            // reference.
            if (Integer.valueOf(current).equals(nav.getChildAt(i).getTag())) {
                nav.getChildAt(i).requestFocus();
                return;
            }
        }
        // The open place has no item, for example before any place opened: the first item takes
        // focus instead.
        if (nav.getChildCount() > 0) nav.getChildAt(0).requestFocus();
    }

    boolean navFocused() {
        return nav != null && nav.hasFocus();
    }

    /**
     * Rounded to whole pixels; for example 24 dp at a density of 2.0 is 48 px.
     */
    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    void notice(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** Runs on the main thread unless the activity has gone. */
    void post(Runnable task) {
        main.post(() -> {
            // Checked when the task runs, not when it is posted, so work finishing after onDestroy
            // never touches released views.
            if (!isDestroyed()) task.run();
        });
    }

    /** The playlist live TV plays from: the default live playlist, else the active one. */
    String liveId() {
        // An empty default counts as none, so clearing "Always for live TV" falls back to the
        // active playlist.
        String id = store.defaultLive();
        return id == null || id.isEmpty() ? store.activeId() : id;
    }

    /** The live playlist's id and channels as last read; forgotten when the channels change. */
    private volatile Map.Entry<String, List<JSONObject>> channelsRead;

    /** The live playlist's channels as last saved, read from the file once until they change. */
    List<JSONObject> channels() {
        String id = liveId();
        Map.Entry<String, List<JSONObject>> read = channelsRead;
        // The cached list is reused only for the same live playlist id; a switched default or
        // active playlist is read again.
        if (read != null && read.getKey().equals(id)) return read.getValue();
        // With no playlist the id is empty and nothing is read from the store.
        List<JSONObject> saved = id.isEmpty() ? null : store.cachedChannels(id);
        // A missing saved list becomes a new empty list, so callers never get null.
        List<JSONObject> list = saved == null ? new ArrayList<>() : saved;
        // Kept only when read on the main thread, where fireChannelsChanged forgets it: a read on
        // another thread may end after a newer save has been announced.
        if (Looper.myLooper() == Looper.getMainLooper()) channelsRead = new AbstractMap.SimpleImmutableEntry<>(id, list);
        return list;
    }

    JSONObject channel(String id) {
        // A linear scan of the live playlist's channels; null for an id not in it, such as a
        // my-groups channel of another playlist.
        for (JSONObject c : channels()) if (c.optString("id").equals(id)) return c;
        return null;
    }

    void fireChannelsChanged() {
        // Cleared before the listeners run, so their calls to channels() read the new save.
        channelsRead = null;
        // A copy is iterated, so a listener that adds or removes listeners doesn't disturb the
        // loop.
        for (Runnable r : new ArrayList<>(channelsChanged)) r.run();
    }

    /** The JSON object of settings that ExtraScreens and SportsPreferred keep their keys in. */
    JSONObject prefsJson() {
        try {
            // A damaged string reads as an empty object rather than throwing.
            return new JSONObject(prefs.getString("prefs", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Each call parses, changes and writes the whole object, so two edits in a row both keep their
     * changes; apply writes to disk asynchronously.
     */
    void editPrefsJson(Consumer<JSONObject> change) {
        JSONObject json = prefsJson();
        change.accept(json);
        prefs.edit().putString("prefs", json.toString()).apply();
    }

    /** A channel logo, keyed by the channel id the screens tag their views with. */
    void logo(JSONObject channel, ImageView into) {
        String id = channel.optString("id");
        // The tag is set even when there is no logo URL, so listeners matching a ready key against
        // tags see this view as this channel's.
        into.setTag(id);
        String url = channel.optString("logo");
        // No URL: nothing loads and no listener hears about it.
        if (url.isEmpty()) return;
        // The ready key is the channel id; every logoReady listener hears every key and checks it
        // against its own tagged views.
        logos.load(url, id, into, new LogoCache.Ready() {
            @Override public void ready(String key) {
                for (Consumer<String> c : logoReady) c.accept(key);
            }
        });
    }

    /** A poster or backdrop, keyed by its URL. */
    void artwork(String url, ImageView into) {
        into.setTag(url);
        // A missing URL is announced at once as missing, with "" standing for null, so screens can
        // show a placeholder.
        if (url == null || url.isEmpty()) {
            for (Consumer<String> c : artworkMissing) c.accept(url == null ? "" : url);
            return;
        }
        // The URL doubles as the cache key and as the view's tag.
        posters.load(url, url, into, new LogoCache.Ready() {
            @Override public void ready(String key) {
                for (Consumer<String> c : artworkReady) c.accept(key);
            }

            @Override public void missing(String key) {
                for (Consumer<String> c : artworkMissing) c.accept(key);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The sports panel has first say, then the full-screen player; only keys neither takes
        // reach the focused view and the live screen's own dispatch.
        if (sportsKey(event) || playerKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (setupShowing()) {
            // The welcome and the empty state leave Back to the app: it closes, as on the main screen.
            if (!setup.back()) super.onBackPressed();
            return;
        }
        // current is -1 before showMain; otherwise the open place may consume Back, for example to
        // close a panel or pop a settings page.
        Destination d = current >= 0 ? destinations[current] : null;
        if (d != null && d.back != null && d.back.getAsBoolean()) return;
        // An unconsumed Back first moves focus to the bar; only a Back pressed with the bar
        // focused closes the app.
        if (nav != null && !navFocused()) {
            focusNav();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Areas release before the caches and pool they may use; shutdownNow interrupts queued
        // work, whose later posts are then dropped by post's isDestroyed check.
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

    /**
     * SetupFlow's card picks go through chooseSource, which checks the playlist entitlement before
     * any form opens.
     */
    @Override
    public void choose(int source) {
        chooseSource(source);
    }

    /**
     * Remembered, so FirstRun shows the empty state rather than the welcome on later starts.
     */
    @Override
    public void skip() {
        prefs.edit().putBoolean(FirstRun.SKIPPED, true).apply();
        setup.showEmpty();
    }

    /**
     * With no playlists, route chooses between welcome and empty state again; otherwise the main
     * screen comes back.
     */
    @Override
    public void cancel() {
        if (store.playlists().isEmpty()) route(); else showMain();
    }

    /**
     * Leaving the phone screen of setup ends the pairing code shown there.
     */
    @Override
    public void phoneClosed() {
        closePairing();
    }

    /**
     * false: the source cards without the first-run welcome, as used when adding from inside the
     * app.
     */
    @Override
    public void add() {
        setup.showChoice(false);
    }

    /** Request code of the FILE card's document picker (this area's codes are 31-39). */
    static final int PLAYLIST_FILE_PICK = 31;
    /** Account status of Xtream playlists by id: a JSONObject, or the message of its failure. */
    final Map<String, Object> playlistAccounts = new HashMap<>();

    void joinPlaylists() {
        // Made here so the bar's profile place carries the current profile's name from the start.
        destinations[NAV_PROFILE] = profileDestination();
        // The catalogue follows the current profile before anything reads VOD progress.
        catalogue.useProfile(store.profileId());
        // Asked only when ask_profile is on and there are at least two profiles to pick between.
        if (prefs.getBoolean("ask_profile", false) && store.profiles().size() > 1) {
            List<JSONObject> all = store.profiles();
            String[] names = new String[all.size()];
            // Names in store order, so the picked index maps straight back into all.
            for (int i = 0; i < names.length; i++) names[i] = all.get(i).optString("name");
            // Start-up work waits behind the gate until someone is chosen, or the question goes.
            new AlertDialog.Builder(this).setTitle("Who's watching?")
                    .setItems(names, (dialog, which) -> profileSwitch(all.get(which).optString("id")))
                    .setOnDismissListener(dialog -> gate.open()).show();
        } else {
            // Nothing to ask: start-up work may go ahead at once.
            gate.open();
        }
    }

    /** A source card of SetupFlow was picked: XTREAM, M3U, FILE, PHONE or STALKER. */
    void chooseSource(int source) {
        Entitlements.Feature more = Entitlements.Feature.PLAYLISTS;
        // Counted against the playlists already saved; when the edition allows no more, its title
        // and description are shown and nothing opens.
        if (!Entitlements.current().allowsAnother(more, store.playlists().size())) {
            notice(more.title + ": " + more.description);
        } else if (source == SetupFlow.PHONE) {
            showPhoneSetup();
        } else if (source == SetupFlow.FILE) {
            try {
                // Any MIME type, since playlist files carry many extensions; the answer returns
                // through onActivityResult with PLAYLIST_FILE_PICK.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PLAYLIST_FILE_PICK);
            } catch (ActivityNotFoundException e) {
                // Some TVs have no document picker, and starting the intent throws there.
                notice("This TV has no app for opening files.");
            }
        } else {
            playlistForm(source, null);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Codes 41-49 belong to the settings pickers and are handled there.
        if (settingsResult(request, result, data)) return;
        // A cancelled pick or one without a document does nothing.
        if (request != PLAYLIST_FILE_PICK || result != RESULT_OK || data == null || data.getData() == null) return;
        try {
            // Kept readable across restarts, so the channels can be refreshed from it later.
            getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException notPersistable) {
            // Readable for now; a later refresh may fail with the reason.
        }
        try {
            // A {type, path} with no id makes playlistForm treat it as new; the URI string is the
            // path later opened again for refresh and for the VOD library.
            playlistForm(SetupFlow.FILE, new JSONObject().put("type", "file").put("path", data.getData().toString()));
        } catch (JSONException impossible) {
            notice(impossible.getMessage());
        }
    }

    /**
     * The form of one kind of source, empty for a new playlist or filled to edit one. A new file
     * comes as {type, path} without an id.
     */
    private void playlistForm(int source, JSONObject old) {
        // Edit mode only when old carries an id; a newly picked file arrives with old set but no
        // id.
        boolean edit = old != null && old.has("id");
        // Title and body of the source card; any other source is taken as the portal card.
        int[] card = source == SetupFlow.XTREAM ? new int[] {R.string.setup_xtream, R.string.setup_xtream_body}
                : source == SetupFlow.M3U ? new int[] {R.string.setup_m3u, R.string.setup_m3u_body}
                : source == SetupFlow.FILE ? new int[] {R.string.setup_file, R.string.setup_file_body}
                : new int[] {R.string.setup_stalker, R.string.setup_stalker_body};
        // Submit goes to playlistSubmit with this source and old; the field order below fixes the
        // indexes it reads values from.
        SetupFlow.Form form = showSetup().showForm(edit ? "Edit playlist" : getString(R.string.setup_add_playlist),
                getString(card[0]), getString(card[1]), null, edit ? "Save" : getString(R.string.setup_add_playlist),
                edit, f -> playlistSubmit(f, source, old));
        int text = InputType.TYPE_CLASS_TEXT;
        int link = text | InputType.TYPE_TEXT_VARIATION_URI;
        // The old value of a key when editing, else empty.
        Function<String, String> was = key -> old == null ? "" : old.optString(key);
        if (source == SetupFlow.XTREAM) {
            // Xtream fields: server at index 0, username 1, password 2, name 3.
            form.field("Server", "http://example.com:8080, or a get.php link", was.apply("server"), link, false);
            form.field("Username", "", was.apply("username"), text, false);
            form.field("Password", "", was.apply("password"),
                    text | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, false);
        } else if (source == SetupFlow.M3U) {
            // M3U fields: link at index 0, name 1.
            form.field("Playlist link", "http://example.com/playlist.m3u", was.apply("url"), link, false);
        } else if (source == SetupFlow.STALKER) {
            // Portal fields: portal at index 0, MAC 1, name 2.
            form.field("Portal", "http://example.com/c/", was.apply("portal"), link, false);
            // The store's default MAC is the hint; a blank entry falls back to it when submitted.
            form.field("MAC address", store.defaultMac(), was.apply("mac"), text, true);
        }
        // Name always comes last, so its index is 0 for a file, 1 for M3U, 2 for a portal and 3
        // for Xtream.
        form.field("Name", getString(card[0]), was.apply("name"), text, true);
        form.done();
    }

    /** Checks the form as the phone's form is checked, then loads and saves the playlist. */
    private void playlistSubmit(SetupFlow.Form form, int source, JSONObject old) {
        JSONObject p;
        try {
            // A file keeps its {type, path} (or its saved config when editing), copied, renamed,
            // and given a new id only when it has none.
            if (source == SetupFlow.FILE) {
                String name = form.value(0).trim();
                // A blank name falls back to the card's title.
                p = new JSONObject(old.toString()).put("name", name.isEmpty() ? getString(R.string.setup_file) : name);
                if (!p.has("id")) p.put("id", PlaylistStore.newId());
            } else {
                JSONObject body = new JSONObject();
                String first = form.value(0).trim();
                // An Xtream server field holding a get.php link Xtream can read, with blank
                // username and password, is saved as an M3U link; the password is tested
                // untrimmed, so one of only spaces keeps the form Xtream.
                if (source == SetupFlow.M3U
                        || source == SetupFlow.XTREAM && Xtream.loginFromLink(first) != null
                        && form.value(1).trim().isEmpty() && form.value(2).isEmpty()) {
                    // A get.php link carries the whole login, as it does from the phone.
                    body.put("type", "m3u").put("url", first);
                } else if (source == SetupFlow.XTREAM) {
                    // Username and password are kept exactly as typed, untrimmed.
                    body.put("type", "xtream").put("server", first).put("username", form.value(1))
                            .put("password", form.value(2));
                } else {
                    // A blank MAC becomes the store's default MAC.
                    String mac = form.value(1).trim();
                    body.put("type", "stalker").put("portal", first)
                            .put("mac", mac.isEmpty() ? store.defaultMac() : mac);
                }
                // The name index follows the form shown, not the type saved, so an Xtream form
                // turned M3U still reads its name from index 3; playlistFrom checks the fields and
                // throws IllegalArgumentException with a message for the form.
                p = PhoneSetup.playlistFrom(body.put("name", form.value(source == SetupFlow.M3U ? 1
                        : source == SetupFlow.XTREAM ? 3 : 2)));
                // Editing keeps the old id, so saving replaces the old playlist instead of adding
                // one.
                if (old != null) p.put("id", old.optString("id"));
                // LiveFormat settles the new config's stream format from the old config and the
                // store's legacy HLS flag.
                LiveFormat.settle(p, old, store.legacyHls());
            }
        } catch (JSONException | IllegalArgumentException e) {
            form.problem(e.getMessage());
            return;
        }
        form.busy("Connecting…");
        // A one-element array, so the progress lambda can remember the last total it reported.
        long[] shown = {0};
        work.execute(() -> {
            try {
                List<JSONObject> channels = playlistChannels(p, total -> {
                    // Progress is shown only after at least 64 KiB more; for example totals of 70
                    // 000 then 100 000 bytes show "0.1 MB" once, as the second is only 30 000
                    // further on.
                    if (total - shown[0] < 65536) return;
                    shown[0] = total;
                    // Locale.ROOT keeps the decimal point a dot whatever the TV's language.
                    String loaded = String.format(Locale.ROOT, "Loading channels… %.1f MB", total / 1048576.0);
                    post(() -> {
                        // form.current() is false once the user has left that form, so late
                        // progress doesn't write over another screen.
                        if (form.current()) form.busy(loaded);
                    });
                });
                // Channels are saved before the config, so the config isn't saved until its
                // channels are.
                store.saveChannels(p.optString("id"), channels);
                store.save(p);
                post(() -> {
                    // A first playlist becomes the active one; later ones leave the active
                    // playlist as it was.
                    if (store.playlists().size() == 1) store.setActive(p.optString("id"));
                    fireChannelsChanged();
                    showMain();
                });
            } catch (IOException | JSONException | RuntimeException e) {
                post(() -> {
                    if (form.current()) form.problem(playlistReason(e));
                });
            }
        });
    }

    static String playlistReason(Exception e) {
        // Falls back to a reachability hint when the exception has no message, as an
        // UnknownHostException may not.
        return e.getMessage() == null || e.getMessage().isEmpty()
                ? "The provider couldn't be reached. Check the address, then try again." : e.getMessage();
    }

    /** A playlist's live channels from its provider; M3U and file playlists also note their guide. */
    List<JSONObject> playlistChannels(JSONObject p, ByteCounter.Listener traffic) throws IOException, JSONException {
        String id = p.optString("id"), type = p.optString("type");
        // Xtream's login is checked first, so wrong credentials fail with that error before the
        // channel download starts.
        if (type.equals(PlaylistStore.XTREAM)) {
            String server = p.optString("server"), user = p.optString("username"), password = p.optString("password");
            Xtream.checkLogin(http, server, user, password);
            return Xtream.liveChannels(http, server, user, password, id, traffic);
        }
        // A portal playlist lists its channels through a client made from its config.
        if (type.equals(PlaylistStore.STALKER)) return Stalker.client(http, p).channels(id);
        // The link also serves as the base URL handed to the parser; a file playlist has none and
        // passes "".
        String url = p.optString("url");
        InputStream in;
        if (type.equals("file")) {
            in = getContentResolver().openInputStream(Uri.parse(p.optString("path")));
            if (in == null) throw new IOException("The playlist file couldn't be opened.");
        } else {
            // M3uParser may rewrite the link to the form it downloads from.
            Response response = http.newCall(new Request.Builder().url(M3uParser.downloadLink(url)).build()).execute();
            if (!response.isSuccessful()) {
                // Closed here because the body goes no further; a successful body is closed with
                // the reader below.
                response.close();
                throw new IOException("The playlist link answered with an error (" + response.code() + ").");
            }
            in = response.body().byteStream();
        }
        M3uParser.Result parsed;
        // ByteCounter reports bytes read to the traffic listener, which is null for a refresh; the
        // text is decoded as UTF-8.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteCounter(in, traffic), "UTF-8"))) {
            parsed = M3uParser.parse(reader, url, id);
        }
        // The guide link named inside the playlist text is adopted only when none was set, so a
        // link set earlier is kept.
        if (!parsed.epgUrl.isEmpty() && p.optString("epg_url").isEmpty()) p.put("epg_url", parsed.epgUrl);
        // The same text's movies and shows, so the library needn't read it again.
        catalogue.saveM3u(id, parsed.vod);
        return parsed.channels;
    }

    /** Loads a saved playlist's channels again, unless it is changed or refreshed anew meanwhile. */
    private void playlistRefresh(String id) {
        // Removed meanwhile: there is nothing to refresh.
        JSONObject p = store.playlist(id);
        if (p == null) return;
        // The ticket ties this refresh to the playlist as it is now.
        PlaylistStore.Refreshes.Ticket ticket = store.refreshes.begin(p);
        notice("Refreshing " + p.optString("name") + "…");
        work.execute(() -> {
            try {
                // No progress listener: a refresh only tells its result.
                List<JSONObject> channels = playlistChannels(p, null);
                // saveChannels refuses a stale ticket, and the refresh then ends without a word.
                if (!store.saveChannels(ticket, channels)) return;
                // My groups get the fresh channels by id, so their copies of this playlist's
                // channels follow the refresh.
                Map<String, JSONObject> byId = new HashMap<>();
                for (JSONObject c : channels) byId.put(c.optString("id"), c);
                store.refreshMyGroups(id, byId);
                post(() -> {
                    fireChannelsChanged();
                    notice(p.optString("name") + ": " + channels.size() + " channels");
                });
            } catch (IOException | JSONException | RuntimeException e) {
                post(() -> notice(playlistReason(e)));
            }
        });
    }

    /** The settings page a pane's row sits in, for its actions to push, pop or rebuild. */
    static SettingsPage playlistPageOf(View[] row) {
        // Walks up the view tree from the row until the SettingsPage that holds it.
        for (ViewParent v = row[0].getParent(); v != null; v = v.getParent()) {
            if (v instanceof SettingsPage) return (SettingsPage) v;
        }
        throw new IllegalStateException("A settings row outside its page");
    }

    /** Settings › Playlists: list, switch, defaults, edit, rename, remove, refresh, add. */
    void playlistsPane(SettingsPage.Pane pane) {
        // One holder shared by every row: it ends holding the last row added, and any row of the
        // pane leads to the same page, so that is enough for playlistPageOf.
        View[] row = new View[1];
        String active = store.activeId();
        for (JSONObject p : store.playlists()) {
            String id = p.optString("id"), name = p.optString("name");
            List<String> roles = new ArrayList<>();
            if (id.equals(active)) roles.add("Active");
            if (id.equals(store.defaultLive())) roles.add("Live TV");
            if (id.equals(store.defaultVod())) roles.add("Movies and shows");
            String type = p.optString("type");
            // The card title of the playlist's type names its kind under its name.
            int kind = type.equals(PlaylistStore.XTREAM) ? R.string.setup_xtream : type.equals(PlaylistStore.STALKER)
                    ? R.string.setup_stalker : type.equals("file") ? R.string.setup_file : R.string.setup_m3u;
            row[0] = pane.link(name, getString(kind), String.join(" · ", roles), () -> {
                // The cached account status is dropped, so opening the page checks the account
                // again.
                playlistAccounts.remove(id);
                SettingsPage page = playlistPageOf(row);
                page.push(name, sub -> playlistPage(page, sub, id));
            });
        }
        row[0] = pane.action(getString(R.string.setup_add_playlist), getString(R.string.setup_foot),
                () -> showSetup().showChoice(false));
    }

    /** One playlist's page. */
    private void playlistPage(SettingsPage page, SettingsPage.Pane pane, String id) {
        JSONObject p = store.playlist(id);
        if (p == null) return;
        // Only a playlist other than the active one offers to become active.
        if (!id.equals(store.activeId())) {
            pane.action("Use this playlist", "Live TV, movies and shows come from it.", () -> {
                store.setActive(id);
                fireChannelsChanged();
                page.refresh();
            });
        }
        // Turning off stores "", which liveId treats as none, so live TV falls back to the active
        // playlist.
        pane.toggle("Always for live TV", null, id.equals(store.defaultLive()), on -> {
            store.setDefaultLive(on ? id : "");
            // Live's source may have changed, so its listeners rebuild; the VOD toggle below
            // doesn't fire, as vodUse reads the default again when a VOD screen opens.
            fireChannelsChanged();
            page.refresh();
        });
        pane.toggle("Always for movies and shows", null, id.equals(store.defaultVod()), on -> {
            store.setDefaultVod(on ? id : "");
            page.refresh();
        });
        // Only Xtream playlists show an account section.
        if (p.optString("type").equals(PlaylistStore.XTREAM)) playlistAccount(page, pane, p);
        pane.heading("Playlist");
        pane.action("Refresh channels", null, () -> playlistRefresh(id));
        // A file has no form to edit, since its path came from the picker.
        if (!p.optString("type").equals("file")) {
            int source = p.optString("type").equals(PlaylistStore.XTREAM) ? SetupFlow.XTREAM
                    : p.optString("type").equals(PlaylistStore.STALKER) ? SetupFlow.STALKER : SetupFlow.M3U;
            pane.action("Edit", null, () -> playlistForm(source, p));
        }
        pane.action("Rename", null, () -> settingsAsk("Rename playlist", p.optString("name"), false, name -> {
            // A blank name leaves the playlist as it was.
            if (name.trim().isEmpty()) return;
            try {
                // A copy is saved, so p stays as it was for the other actions on this page.
                store.save(new JSONObject(p.toString()).put("name", name.trim()));
            } catch (JSONException impossible) {
                return;
            }
            page.back();
        }));
        pane.action("Remove", null, () -> settingsConfirm(p.optString("name"),
                "Remove this playlist and everything kept for it?", "Remove", () -> {
            store.remove(id);
            // The catalogue drops that playlist's library as well.
            catalogue.forget(id);
            fireChannelsChanged();
            // The last playlist gone: route shows setup again.
            if (store.playlists().isEmpty()) route(); else page.back();
        }));
    }

    /** The Xtream account's status, asked for when its page opens. */
    private void playlistAccount(SettingsPage page, SettingsPage.Pane pane, JSONObject p) {
        String id = p.optString("id");
        pane.heading("Account");
        // Statuses are cached per playlist id for this activity; null means the account was never
        // asked.
        Object known = playlistAccounts.get(id);
        if (known == null) {
            // Marked as checking before the request, so a refresh while waiting doesn't start a
            // second one.
            playlistAccounts.put(id, "Checking…");
            work.execute(() -> {
                Object status;
                try {
                    status = Xtream.account(http, p.optString("server"), p.optString("username"),
                            p.optString("password"));
                } catch (IOException | RuntimeException e) {
                    status = playlistReason(e);
                }
                Object answer = status;
                post(() -> {
                    playlistAccounts.put(id, answer);
                    // The page refreshes only while this playlist's page is still on top, matched
                    // by the name it was pushed with.
                    if (page.currentPage().equals(p.optString("name"))) page.refresh();
                });
            });
            known = "Checking…";
        }
        // A string is either "Checking…", shown in the secondary colour, or a failure message,
        // shown as a warning.
        if (known instanceof String) {
            pane.detail("Status", (String) known,
                    known.equals("Checking…") ? GuideTokens.SECONDARY : SettingsPage.WARN);
            return;
        }
        JSONObject account = (JSONObject) known;
        // Only the status "Active", in any case, shows in the OK colour.
        boolean active = account.optString("status").equalsIgnoreCase("Active");
        pane.detail("Status", account.optString("status") + (account.optBoolean("trial") ? " (trial)" : ""),
                active ? SettingsPage.OK : SettingsPage.WARN);
        long expires = account.optLong("expires");
        // expires is in seconds since the epoch and is multiplied by 1000 for Date; 0 or less
        // means no end.
        pane.detail("Expires", expires <= 0 ? "Never"
                : DateFormat.getDateInstance(DateFormat.LONG).format(new Date(expires * 1000)));
        // For example 1 active with a maximum of 2 reads "1 of 2 in use"; with a maximum of 0 it
        // reads "1 in use".
        long max = account.optLong("max_connections");
        pane.detail("Connections", account.optLong("active_connections") + (max > 0 ? " of " + max : "") + " in use");
    }

    /** The profile button of the navigation bar: the profiles pane on its own page. */
    private Destination profileDestination() {
        // A holder, so Back reaches the page the screen supplier last built; a new page is made on
        // every open.
        SettingsPage[] page = new SettingsPage[1];
        return new Destination(store.profileName(), R.drawable.nav_icon_profile, () -> {
            page[0] = new SettingsPage(this, this::focusNav);
            page[0].section("Profiles", this::profilesPane);
            // Opens the only section straight away, as the second argument asks.
            page[0].open(0, true);
            return page[0];
        }, () -> page[0] != null && page[0].back());
    }

    /** Puts another profile on screen: its look, its lists and its name in the bar. */
    private void profileSwitch(String id) {
        // The store changes first: catalogue, look, profile place and listeners all read the new
        // profile id from it.
        store.setProfile(id);
        catalogue.useProfile(store.profileId());
        applyLook();
        // A new place, so the bar shows the new profile's name.
        destinations[NAV_PROFILE] = profileDestination();
        fireChannelsChanged();
        // While setup shows, the main screen is built later, when setup ends.
        if (!setupShowing()) showMain();
    }

    /** Settings › Profiles: switch, add, rename, remove, ask at start. */
    void profilesPane(SettingsPage.Pane pane) {
        // Shared row holder, as in playlistsPane: any row of the pane leads to the same page.
        View[] row = new View[1];
        List<JSONObject> all = store.profiles();
        for (JSONObject p : all) {
            String id = p.optString("id"), name = p.optString("name");
            // The main profile has the empty id.
            row[0] = pane.link(name, id.isEmpty() ? "Main profile" : null,
                    id.equals(store.profileId()) ? "Watching" : "", () -> {
                SettingsPage page = playlistPageOf(row);
                page.push(name, sub -> profilePage(page, sub, id));
            });
        }
        // "Add profile" is offered only below MAX_PROFILES.
        if (all.size() < PlaylistStore.MAX_PROFILES) {
            row[0] = pane.action("Add profile", "Up to " + PlaylistStore.MAX_PROFILES
                    + " profiles, each with its own favourites, groups and Continue watching.", () -> {
                Entitlements.Feature more = Entitlements.Feature.PROFILES;
                // The edition's allowance counts profiles other than the main one, hence one less
                // than the total.
                if (!Entitlements.current().allowsAnother(more, all.size() - 1)) {
                    notice(more.title + ": " + more.description);
                    return;
                }
                SettingsPage page = playlistPageOf(row);
                settingsAsk("Add profile", "", false, name -> {
                    // addProfile returns the new id, empty when nothing was added; only a real
                    // addition refreshes the page.
                    if (!store.addProfile(name).isEmpty()) page.refresh();
                });
            });
        }
        row[0] = pane.toggle("Ask who's watching at start", null, prefs.getBoolean("ask_profile", false), on -> {
            prefs.edit().putBoolean("ask_profile", on).apply();
            // The page is rebuilt so the toggle shows the saved state.
            playlistPageOf(row).refresh();
        });
    }

    /** One profile's page. */
    private void profilePage(SettingsPage page, SettingsPage.Pane pane, String id) {
        // Only a profile other than the one watching offers a switch.
        if (!id.equals(store.profileId())) pane.action("Switch to this profile", null, () -> profileSwitch(id));
        JSONObject p = store.profile(id);
        pane.action("Rename", null, () -> settingsAsk("Rename profile", p == null ? "" : p.optString("name"), false, name -> {
            store.renameProfile(id, name);
            // Only the watched profile's name is in the bar, so only then are the profile place
            // and the bar rebuilt.
            if (id.equals(store.profileId())) {
                destinations[NAV_PROFILE] = profileDestination();
                if (nav != null && !setupShowing()) buildNav();
            }
            page.back();
        }));
        // The main profile, with the empty id, can't be removed.
        if (!id.isEmpty()) {
            pane.action("Remove", null, () -> settingsConfirm(p == null ? "" : p.optString("name"),
                    "Remove this profile with its favourites, groups and progress?", "Remove", () -> {
                boolean watching = id.equals(store.profileId());
                // A profile the store won't remove leaves the page as it is.
                if (!store.removeProfile(id)) return;
                catalogue.forgetProfile(id);
                // Removing the watched profile switches to the main one, which also rebuilds the
                // main screen.
                if (watching) profileSwitch(""); else page.back();
            }));
        }
    }

    /** The Live destination: the channel guide. */
    TvGuide tvGuide;
    /** The live playlist's channels by id, as the guide was last given them. */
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
    /**
     * Digits typed so far for a channel number; liveNumber acts on them 1.5 s after the last one.
     */
    String liveDigits = "";
    /**
     * The guide opens the saved live_category only on the first liveShow, not on later rebuilds.
     */
    boolean liveStarted;
    /**
     * The my-groups text last parsed into liveGroupsCache; it is parsed again only when the stored
     * text differs.
     */
    String liveGroupsText;
    MyGroups liveGroupsCache;
    /**
     * The reminders text last parsed into liveRemindersCache, reparsed on change only.
     */
    String liveRemindersText;
    Reminders liveRemindersCache;
    /**
     * The quick-guide bubble, made once on first use and moved onto root each time it shows.
     */
    TextView liveQuick;
    /**
     * Fixed Runnable instances, so removeCallbacks cancels exactly these pending tasks.
     */
    final Runnable liveNumber = this::liveNumberTyped;
    final Runnable liveTick = this::liveTicked;
    final Runnable liveRemind = this::liveRemindNow;
    final Runnable liveQuickHide = this::liveQuickHidden;
    /** How long before a programme a reminder falls due, by `reminder_lead`, in seconds. */
    static final long[] LIVE_LEADS = {0, 60, 300, 600};

    /**
     * Every answer reads the store or the live fields at call time, so the guide sees favourites,
     * groups and reminders as they are now.
     */
    final TvGuide.Host liveHost = new TvGuide.Host() {
        @Override public String current() { return liveCurrent(); }
        @Override public boolean hasReminders() {
            return Entitlements.current().allows(Entitlements.Feature.REMINDERS);
        }
        @Override public boolean reminded(String channelId, JSONObject programme) {
            // Reminders are keyed by channel id and programme start in seconds.
            return liveReminders().has(channelId, programme.optLong("start_timestamp"));
        }
        @Override public void toggleReminder(JSONObject channel, JSONObject programme) {
            liveToggleReminder(channel, programme);
        }
        // Favourites order the Favourites category, so the guide gets its channels again after
        // each toggle.
        @Override public void favourite(String channelId) {
            store.toggleFavourite(channelId);
            liveShow();
        }
        @Override public boolean favouriteOf(String channelId) { return store.favourites().contains(channelId); }
        // -1 for a channel that isn't a favourite.
        @Override public int favouriteOrder(String channelId) { return store.favourites().indexOf(channelId); }
        @Override public List<String> myGroups() { return liveGroups().names(); }
        @Override public int myGroupOrder(String category, String channelId) {
            return liveGroups().order(category, channelId);
        }
        @Override public List<JSONObject> elsewhere() { return liveElsewhere; }
        @Override public boolean hasChannelOptions() { return true; }
        @Override public void channelOptions(JSONObject channel) { liveChannelOptions(channel); }
        @Override public int catchupDays(JSONObject channel) {
            // Zero days without the catch-up entitlement, so the guide offers no archive.
            return Entitlements.current().allows(Entitlements.Feature.CATCHUP) ? Catchup.days(channel) : 0;
        }
        @Override public boolean hasCategoryOptions() { return true; }
        @Override public void categoryOptions(String category) { liveCategoryOptions(category); }
        @Override public boolean moving(String channelId) { return channelId.equals(liveMoving); }
        @Override public void watchCatchup(JSONObject channel, JSONObject programme, long startMs) {
            liveCatchup(channel, programme, startMs);
        }
        @Override public void select(String channelId) {
            // Picking the channel already playing from this playlist goes full screen and shows
            // the quick guide; any other first puts the picture in the guide's preview, then plays
            // there.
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
        @Override public int channelDisplay() { return prefs.getInt(ChannelDisplay.KEY, ChannelDisplay.LOGO_AND_NAME); }
        @Override public void fetch(String channelId) { liveFetch(channelId); }
        @Override public void retry(boolean playback) {
            // A guide failure reloads the guide fully; a playback failure tunes the current
            // channel again.
            if (!playback) liveLoadGuide(true);
            else if (!liveCurrent().isEmpty()) tune(liveCurrent());
        }
        @Override public void logo(JSONObject channel, ImageView image) { StandaloneActivity.this.logo(channel, image); }
        @Override public void prefetchLogo(JSONObject channel) {
            // Only warms the cache; nothing is drawn yet.
            if (!channel.optString("logo").isEmpty()) logos.warm(channel.optString("logo"));
        }
        @Override public void searchProgrammes(String query, TvGuide.Matches result) {
            StandaloneActivity.this.searchProgrammes(query, result::done);
        }
        @Override public boolean timeGrid() { return prefs.getBoolean("guide_grid", false); }
        @Override public String description(String channel, JSONObject programme) {
            String text = programme.optString("description");
            Xmltv.Guide loaded = liveXmltv;
            // Programmes carry shifted times, so the offset in seconds is taken off before asking
            // XMLTV; for example with a 60-minute offset and a shown start of 10 000, the guide is
            // asked about 6 400.
            return !text.isEmpty() || loaded == null ? text : loaded.describe(channel,
                    programme.optLong("start_timestamp") - liveOffsetMinutes * 60L);
        }
    };

    void joinLive() {
        tvGuide = new TvGuide(this, liveHost);
        // The screen's own dispatch gives liveKey the first look at the keys that reach it, which
        // is after the sports panel and player have passed on them.
        FrameLayout screen = new FrameLayout(this) {
            @Override public boolean dispatchKeyEvent(KeyEvent event) {
                return liveKey(event) || super.dispatchKeyEvent(event);
            }
        };
        screen.addView(tvGuide);
        // The category panel slides in over the guide, from the left.
        screen.addView(tvGuide.categoryPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Each open puts the picture in the guide's preview, may resume the last channel, and
        // focuses the cards.
        destinations[NAV_LIVE] = new Destination(getString(R.string.nav_live), R.drawable.nav_icon_live, () -> {
            preview(tvGuide.preview);
            String last = store.lastChannel();
            // LastChannelRecall decides whether the last channel starts again on opening; only a
            // channel of the live playlist is resumed.
            if (LastChannelRecall.applies(last, liveCurrent(), false, store.hasPin())
                    && liveById.containsKey(last)) liveWatch(last);
            tvGuide.requestCardFocus();
            return screen;
        }, () -> tvGuide.closePanel());
        logoReady.add(tvGuide::logoReady);
        channelsChanged.add(this::liveChannels);
        liveChannels();
        // liveTicked reschedules itself every 15 s from here on.
        main.post(liveTick);
        // Arms the reminder timer for whatever is already saved.
        liveRemindLater();
    }

    /** The live playlist changed or its channels did: show them and load their guide. */
    void liveChannels() {
        // Work in flight captured the old revision and is dropped when it arrives.
        liveRevision++;
        // The old playlist's guides are dropped before anything reads them for the new one.
        liveXmltv = null;
        liveGuideNames = new HashMap<>();
        liveShort.clear();
        // The same playlist keeps its guide rows and forgets their programmes; another playlist
        // clears them, so its predecessor's programmes don't stay on screen.
        if (liveShown.equals(liveId())) tvGuide.forgetEpg();
        else tvGuide.clearEpg();
        liveShown = liveId();
        liveById.clear();
        for (JSONObject c : channels()) liveById.put(c.optString("id"), c);
        JSONObject playlist = store.playlist(liveId());
        // The offset lives in the playlist's customisation and is clamped to what Xmltv allows.
        liveOffsetMinutes = Xmltv.clampOffset(store.custom(liveId()).optInt("guide_offset"));
        // Last time's quick guide, shifted by the offset in seconds and read against now, fills
        // programmes until XMLTV arrives.
        liveQuickEpg = QuickGuide.unpack(store.homeGuide(liveId()), liveOffsetMinutes * 60L,
                System.currentTimeMillis() / 1000);
        // The guide keeps per-profile state under the profile's key suffix.
        tvGuide.useProfile(PlaylistStore.suffix(store.profileId()));
        tvGuide.setSourceName(playlist == null ? getString(R.string.guide_live_source) : playlist.optString("name"));
        // Other playlists' channels in my groups are gathered before liveShow hands the guide its
        // lists.
        refreshGroupsElsewhere();
        liveShow();
        // Not forced: a saved guide copy is used while its links and matches are unchanged.
        liveLoadGuide(false);
    }

    /** Gives the guide the channels, hidden categories left out, in the categories' order. */
    void liveShow() {
        JSONObject custom = store.custom(liveId());
        List<String> hidden = liveNames(custom, "hidden_categories");
        List<String> order = liveNames(custom, "category_order");
        List<JSONObject> shown = new ArrayList<>();
        // Channels in a hidden category are left out altogether.
        for (JSONObject c : channels()) if (!hidden.contains(c.optString("group"))) shown.add(c);
        // The sort is stable, so channels keep their playlist order within a group, and groups
        // missing from category_order rank last; with order [News, Sport], Sport follows News and
        // a Film group comes after both.
        if (!order.isEmpty()) Collections.sort(shown, (a, b) -> Integer.compare(
                liveRank(order, a.optString("group")), liveRank(order, b.optString("group"))));
        tvGuide.setChannels(shown);
        // Only the first liveShow opens the saved category, so later rebuilds don't move the user.
        if (!liveStarted) {
            liveStarted = true;
            tvGuide.openCategory(prefs.getString("live_category", ""));
        }
    }

    static List<String> liveNames(JSONObject custom, String key) {
        // A missing key gives a new empty list; callers add to the result, as the Hide action
        // does, before saving it.
        JSONArray names = custom.optJSONArray(key);
        return names == null ? new ArrayList<>() : Customisation.list(names);
    }

    static int liveRank(List<String> order, String group) {
        // For order [A, B]: A ranks 0, B 1, and any other group Integer.MAX_VALUE.
        int at = order.indexOf(group);
        return at < 0 ? Integer.MAX_VALUE : at;
    }

    String liveCurrent() {
        // The player's channel while live plays; otherwise, for example during VOD, the one the
        // guide chose last.
        String playing = playing();
        return playing != null ? playing : liveWatching;
    }

    /** Plays a channel: the live playlist's through tune, another playlist's (my groups) as a stream. */
    void liveWatch(String channelId) {
        JSONObject channel = liveById.get(channelId);
        // A channel of the live playlist goes through tune, which decides between preview and full
        // screen.
        if (channel != null) {
            tune(channelId);
        } else {
            // Otherwise it must be a my-groups channel of another playlist; an unknown id does
            // nothing.
            for (JSONObject c : liveElsewhere) if (c.optString("id").equals(channelId)) channel = c;
            if (channel == null) return;
            DirectPlayback.Stream stream = liveStream(channel);
            // playStream goes full screen and clears playerChannel, so playing() doesn't count
            // such a channel as the live playlist's.
            if (stream != null) playStream(stream, 0, channel.optString("name"));
        }
        liveWatching = channelId;
        // The channel is remembered with its own playlist, so recall can find it where it lives.
        store.setLastChannel(channelId, channel.optString("playlist", liveId()), channel);
        tvGuide.recordWatched(channelId);
        tvGuide.setCurrentName(channel.optString("name"));
        // The watched channel joins the recents, so its programmes are kept for next start.
        liveSaveQuick();
    }

    /** The remote's "last" action: back to the channel watched before this one. */
    void liveLast() {
        String current = liveCurrent(), last = null;
        // The first recent id other than the channel now on.
        for (String id : tvGuide.recentIds()) {
            if (!id.equals(current)) {
                last = id;
                break;
            }
        }
        // LastChannelRecall may refuse, for example while a PIN is set; null means there is
        // nothing to go back to.
        if (LastChannelRecall.applies(last, current, false, store.hasPin())) liveWatch(last);
    }

    /** Keys the guide screen takes first: digits, search, last channel, and moving a channel. */
    boolean liveKey(KeyEvent event) {
        int key = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        // While a channel moves, Up and Down move it on the press, OK, Enter or Back end the move
        // on the release, and every other key passes on.
        if (liveMoving != null) {
            if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (down) liveMoveBy(key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                    || key == KeyEvent.KEYCODE_BACK) {
                // Ended on the release, with the press consumed too, so neither half reaches the
                // guide.
                if (!down) {
                    liveMoving = null;
                    liveShow();
                }
                return true;
            }
            return false;
        }
        // With the category panel open, keys belong to the panel.
        if (tvGuide.categoryPanelOpen()) return false;
        // Digits choose channel numbers only while numbers are shown.
        if (key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9 && ChannelNumbers.shown()) {
            if (down) liveDigit(key - KeyEvent.KEYCODE_0);
            return true;
        }
        // A key the user mapped in remote_buttons takes its action, which wins over Search and
        // Last Channel's own meaning.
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
        // Keeps at most five digits: "1234" then 5 gives "12345", and then 6 drops the first to
        // give "23456".
        liveDigits = (liveDigits + digit).substring(Math.max(0, liveDigits.length() - 4));
        tvGuide.notice(liveDigits);
        // Each digit restarts the 1.5 s wait, so a number ends 1.5 s after its last digit.
        main.removeCallbacks(liveNumber);
        main.postDelayed(liveNumber, 1500);
    }

    void liveNumberTyped() {
        String typed = liveDigits;
        liveDigits = "";
        // At most five digits, so parseInt can't overflow; an unknown number is said on the guide.
        if (!typed.isEmpty() && !tvGuide.focusNumber(Integer.parseInt(typed))) tvGuide.notice("No channel " + typed);
    }

    void liveTicked() {
        // Stops once the activity is destroyed, so the 15 s loop doesn't outlive it.
        if (isDestroyed()) return;
        tvGuide.tick();
        main.postDelayed(liveTick, 15_000);
    }

    /** A channel's programmes as its guide gave them, before the offset: XMLTV, else the short EPG. */
    JSONArray liveRaw(String channelId) {
        // Read once into a local, since livePublish may replace the volatile field meanwhile.
        Xmltv.Guide loaded = liveXmltv;
        JSONArray programmes = loaded == null ? null : loaded.json(channelId);
        return programmes != null ? programmes : liveShort.get(channelId);
    }

    /** The loaded guide's programmes for a channel, oldest first (TvGuide.putEpg's shape). */
    JSONArray programmes(String channelId) {
        JSONArray raw = liveRaw(channelId);
        // Raw programmes are stored unshifted and shifted by the offset in seconds on every call;
        // the quick guide is stored already shifted.
        if (raw != null) return Xmltv.shift(raw, liveOffsetMinutes * 60L);
        JSONArray quick = liveQuickEpg.get(channelId);
        // Never null: a channel with nothing known gets an empty array.
        return quick == null ? new JSONArray() : quick;
    }

    /** What is on a channel now, or null. */
    JSONObject nowOn(String channelId) {
        // Start counts as on and stop doesn't, so at a changeover the next programme is the one on
        // now.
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
        // Answered at once from what is known unless this is an Xtream playlist with no guide data
        // yet for a channel carrying a stream id.
        if (liveRaw(channelId) != null || channel == null || playlist == null
                || !"xtream".equals(playlist.optString("type")) || channel.optString("stream_id").isEmpty()) {
            tvGuide.putEpg(channelId, programmes(channelId), false);
            return;
        }
        // Captured so an answer arriving after the live playlist changed is dropped.
        int revision = liveRevision;
        work.execute(() -> {
            JSONArray got;
            try {
                got = Xtream.shortEpg(http, playlist.optString("server"), playlist.optString("username"),
                        playlist.optString("password"), channel.optString("stream_id"));
            } catch (IOException | RuntimeException e) {
                // A failure becomes null, which the guide is told as an error through the third
                // argument.
                got = null;
            }
            JSONArray answer = got;
            post(() -> {
                if (revision != liveRevision) return;
                if (answer != null) liveShort.put(channelId, answer);
                tvGuide.putEpg(channelId, answer == null ? null : programmes(channelId), answer == null);
                // Home shows now-and-next too, so it hears of new programmes.
                if (answer != null) home.guideChanged();
            });
        });
    }

    /** The guide links of a playlist: its own (M3U x-tvg-url, the phone's epg_url) and Xtream's. */
    static List<String> liveGuideUrls(JSONObject playlist) {
        // Keeps order and drops repeats: an epg_url of "a, b,a" gives [a, b], and the Xtream link
        // is added only if it is new.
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
        // Channels are read here on main, so the worker uses this list and channels() keeps its
        // cache.
        List<JSONObject> list = channels();
        if (playlist == null) return;
        List<String> urls = liveGuideUrls(playlist);
        if (urls.isEmpty()) return;
        String id = playlist.optString("id");
        // Guide matches chosen by hand, by channel id.
        Map<String, String> chosen = GuideChannels.chosen(store.custom(id));
        // The link list plus the sorted chosen matches; a change to either makes the saved copy
        // stale and forces a download.
        String key = urls + " " + new TreeMap<>(chosen);
        boolean same = key.equals(prefs.getString("guide_key_" + id, ""));
        // The playlist id is made a legal file name by turning any other character into an
        // underscore.
        File file = new File(getFilesDir(), "guide-" + id.replaceAll("[^A-Za-z0-9_-]", "_"));
        File names = new File(file.getPath() + ".channels");
        int revision = liveRevision;
        // Progress steps from the parser reach the guide only while its playlist is still the one
        // loading.
        Consumer<String> phase = step -> post(() -> {
            if (revision == liveRevision) tvGuide.notice(step);
        });
        work.execute(() -> {
            long now = System.currentTimeMillis() / 1000;
            // The saved copy is published first when not forced, the key matches and the file
            // exists; it is downloaded again only if older than 12 hours (12 × 3 600 000 ms).
            if (!fresh && same && file.isFile()) {
                try {
                    livePublish(revision, Xmltv.Guide.load(file, now), GuideChannels.load(names));
                    if (System.currentTimeMillis() - file.lastModified() < 12 * 3_600_000L) return;
                } catch (IOException damaged) {
                    // Downloaded again below.
                }
            }
            try {
                // The channels the guides are parsed for, with the chosen matches applied.
                List<JSONObject> matching = GuideChannels.forMatching(list, chosen);
                Map<String, String> tvgIds = new HashMap<>();
                for (JSONObject c : matching) {
                    if (!c.optString("tvg_id").isEmpty()) tvgIds.put(c.optString("id"), c.optString("tvg_id"));
                }
                Xmltv.Guide merged = new Xmltv.Guide();
                for (int i = 0; i < urls.size(); i++) {
                    // Each link is added under its own prefix, g0:, g1: and so on, with the
                    // playlist's tvg ids for matching.
                    merged.add(liveDownload(urls.get(i), matching, now, phase), "g" + i + ":", tvgIds);
                }
                // Saved, then read back from the file, so a fresh download is published in the
                // same form as a saved copy.
                merged.save(file);
                GuideChannels.save(names, merged.channelNames);
                // The key is saved only after a whole download, so a failed one is tried again
                // next time.
                prefs.edit().putString("guide_key_" + id, key).apply();
                livePublish(revision, Xmltv.Guide.load(file, now), merged.channelNames);
            } catch (IOException | RuntimeException e) {
                // Some exceptions carry no message, so their name stands in.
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
        // A temporary file in the cache, deleted in the finally block whether parsing worked or
        // not.
        File part = File.createTempFile("guide", ".xml", getCacheDir());
        try {
            try (Response response = http.newCall(new Request.Builder().url(url).build()).execute();
                 OutputStream out = new FileOutputStream(part)) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException("The guide link answered " + response.code() + ".");
                }
                // A stated length above the limit fails at once; the copy enforces the byte limit
                // and a deadline as well, for bodies of unknown length.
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

    /**
     * Posted to main, where the guide is swapped in unless the live playlist changed since the
     * load began.
     */
    void livePublish(int revision, Xmltv.Guide loaded, Map<String, String> names) {
        post(() -> {
            if (revision != liveRevision) return;
            liveXmltv = loaded;
            liveGuideNames = names;
            // liveShow runs again, since loaded guide data can change what the guide shows of each
            // channel.
            liveShow();
            tvGuide.forgetEpg();
            liveSaveQuick();
            home.guideChanged();
        });
    }

    /** Keeps the upcoming programmes of the favourite and recent channels for the next start. */
    void liveSaveQuick() {
        Map<String, JSONArray> kept = new HashMap<>();
        // Favourites, then recents; ids of other playlists' channels are skipped below.
        List<String> ids = new ArrayList<>(store.favourites());
        ids.addAll(tvGuide.recentIds());
        for (String id : ids) if (liveById.containsKey(id)) kept.put(id, programmes(id));
        // Packed with the offset and the time now, as QuickGuide.unpack reads it back in
        // liveChannels.
        store.saveHomeGuide(liveId(), QuickGuide.pack(kept, liveOffsetMinutes * 60L,
                System.currentTimeMillis() / 1000));
    }

    /** The quick guide over the picture: what is on the channel now and next. */
    void liveQuickShow(String channelId) {
        JSONArray upcoming = QuickGuide.upcoming(programmes(channelId), System.currentTimeMillis() / 1000);
        // Nothing upcoming: no bubble at all.
        if (upcoming.length() == 0) return;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < upcoming.length(); i++) {
            JSONObject p = upcoming.optJSONObject(i);
            // One line per upcoming programme: its start, three spaces, its title.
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
        // Taken off wherever it is and added to root last, so it sits above the picture.
        if (liveQuick.getParent() != null) ((ViewGroup) liveQuick.getParent()).removeView(liveQuick);
        FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        at.setMargins(dp(48), 0, 0, dp(48));
        root.addView(liveQuick, at);
        main.removeCallbacks(liveQuickHide);
        // Hides 6 s after the last show; a new show restarts the wait.
        main.postDelayed(liveQuickHide, 6000);
    }

    void liveQuickHidden() {
        if (liveQuick != null && liveQuick.getParent() != null) ((ViewGroup) liveQuick.getParent()).removeView(liveQuick);
    }

    /** Programmes whose title matches, across the loaded guide; rows carry "channel". */
    void searchProgrammes(String query, Consumer<JSONArray> done) {
        // The channel list is copied on main before the work starts.
        List<JSONObject> list = new ArrayList<>(channels());
        work.execute(() -> {
            long now = System.currentTimeMillis() / 1000;
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject channel : list) {
                JSONArray all = programmes(channel.optString("id"));
                for (int i = 0; i < all.length(); i++) {
                    JSONObject p = all.optJSONObject(i);
                    // Ended programmes and non-matching titles are skipped.
                    if (p == null || p.optLong("stop_timestamp") <= now
                            || !SearchMatch.matches(p.optString("title"), query)) continue;
                    try {
                        // A copy is tagged, so the guide's own programme objects stay untouched.
                        rows.add(new JSONObject(p.toString()).put("channel", channel.optString("id"))
                                .put("channel_name", channel.optString("name")));
                    } catch (JSONException e) {
                        // A programme that won't copy is left out.
                    }
                }
            }
            Collections.sort(rows, (a, b) -> Long.compare(a.optLong("start_timestamp"), b.optLong("start_timestamp")));
            // At most 200 rows, the earliest starts first.
            JSONArray found = new JSONArray(rows.subList(0, Math.min(200, rows.size())));
            post(() -> done.accept(found));
        });
    }

    void liveSearch() {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setHint(R.string.guide_search_hint);
        // Clear runs an empty search, which the guide takes as no search.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.guide_search_title).setView(field)
                .setPositiveButton(R.string.guide_search, (d, w) -> tvGuide.searchFor(field.getText().toString()))
                .setNeutralButton(R.string.guide_clear_search, (d, w) -> tvGuide.searchFor(""))
                .show();
        GuideTokens.dialog(dialog);
    }

    /** Plays a programme from the archive, from startMs, as Catchup builds its address. */
    void liveCatchup(JSONObject channel, JSONObject programme, long startMs) {
        // Without the catch-up entitlement nothing plays.
        if (!Entitlements.current().allows(Entitlements.Feature.CATCHUP)) return;
        long now = System.currentTimeMillis() / 1000;
        long start = programme.optLong("start_timestamp");
        // The asked start is bounded by the programme's start, the archive's oldest point and now.
        long from = Catchup.clamp(startMs / 1000, start, Catchup.archiveStart(channel, now), now);
        DirectPlayback.Stream stream = liveCatchupStream(channel, from, programme.optLong("stop_timestamp"));
        // A start outside the archive gives no stream, and the user is told the programme is too
        // old.
        if (stream == null) notice(getString(R.string.guide_finished_too_old));
        else playStream(stream, 0, programme.optString("title"));
    }

    /** The archive stream of a channel from one time to another (seconds), or null outside its window. */
    DirectPlayback.Stream liveCatchupStream(JSONObject channel, long from, long stop) {
        long now = System.currentTimeMillis() / 1000;
        // A start outside the channel's archive gives null.
        if (!Catchup.covers(channel, from, now)) return null;
        JSONObject playlist = store.playlist(channel.optString("playlist", liveId()));
        // The playlist's own time zone, when it names one, is passed for building the archive
        // address.
        String zone = playlist == null ? "" : playlist.optString("timezone");
        long begin = Catchup.requestStart(channel, from);
        // The duration asked for is from the request start to the programme's stop, in seconds.
        String url = Catchup.url(channel, playlist, begin, stop - begin, now,
                zone.isEmpty() ? null : TimeZone.getTimeZone(zone), LiveFormat.hls(playlist, store.legacyHls()));
        if (url == null) return null;
        String agent = channel.optString("user_agent"), referer = channel.optString("referer");
        return DirectPlayback.Stream.catchup(channel.optString("id"), url, agent.isEmpty() ? null : agent,
                referer.isEmpty() ? null : referer, DirectPlayback.Stream.looksHls(url),
                position -> liveCatchupStream(channel, begin + position / 1000, stop));
    }

    Reminders liveReminders() {
        // Parsed again only when the stored text differs from the last one read.
        String text = prefs.getString("reminders", "");
        if (!text.equals(liveRemindersText)) {
            liveRemindersText = text;
            liveRemindersCache = new Reminders(text);
        }
        return liveRemindersCache;
    }

    long liveLead() {
        // reminder_lead is clamped to 0-3 before indexing: the default 1 gives 60 s, and a stored
        // 7 gives 600 s.
        return LIVE_LEADS[Math.max(0, Math.min(LIVE_LEADS.length - 1, prefs.getInt("reminder_lead", 1)))];
    }

    void liveToggleReminder(JSONObject channel, JSONObject programme) {
        // Read fresh rather than from the cache, because it is changed and saved here.
        Reminders reminders = new Reminders(prefs.getString("reminders", ""));
        String id = channel.optString("id");
        long start = programme.optLong("start_timestamp"), now = System.currentTimeMillis() / 1000;
        // Past reminders are pruned before the toggle.
        reminders.prune(now);
        // Removing an existing reminder turns it off; if there was none, one is added.
        if (!reminders.remove(id, start)) {
            reminders.add(id, channel.optString("name"), programme.optString("title"), start,
                    programme.optLong("stop_timestamp"), now);
        }
        prefs.edit().putString("reminders", reminders.json()).apply();
        // The timer is set again, since the next due reminder may have changed.
        liveRemindLater();
    }

    void liveRemindLater() {
        // One timer only: it is cancelled and set for the next due reminder, for example due at
        // 1000 s with now at 990 000 ms waits 10 000 ms.
        main.removeCallbacks(liveRemind);
        long next = liveReminders().nextDue(liveLead());
        // Long.MAX_VALUE means none is due, so no timer is set.
        if (next != Long.MAX_VALUE) main.postDelayed(liveRemind, Math.max(0, next * 1000 - System.currentTimeMillis()));
    }

    /** The reminders that fell due: each shown once, as a prompt, switching channel when asked to. */
    void liveRemindNow() {
        if (isDestroyed()) return;
        long now = System.currentTimeMillis() / 1000;
        Reminders reminders = new Reminders(prefs.getString("reminders", ""));
        List<Reminders.Reminder> due = reminders.due(now, liveLead());
        // Marked shown before saving, so each reminder fires only once.
        for (Reminders.Reminder r : due) r.shown = true;
        boolean pruned = reminders.prune(now);
        // Saved only when something changed.
        if (pruned || !due.isEmpty()) prefs.edit().putString("reminders", reminders.json()).apply();
        // Without the entitlement, due reminders are still marked and pruned, just not shown.
        if (Entitlements.current().allows(Entitlements.Feature.REMINDERS)) {
            for (Reminders.Reminder r : due) {
                // With reminder_switch on, the channel starts at once, and the dialog still offers
                // it.
                if (prefs.getBoolean("reminder_switch", false)) liveWatch(r.channel);
                String when = android.text.format.DateFormat.getTimeFormat(this).format(new Date(r.start * 1000));
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle(r.title)
                        .setMessage(r.channelName + " · " + when)
                        .setPositiveButton(R.string.watch_live, (d, w) -> liveWatch(r.channel))
                        .setNegativeButton(android.R.string.cancel, null).show();
                GuideTokens.dialog(dialog);
            }
        }
        // Armed again for the next reminder still to come.
        liveRemindLater();
    }

    void liveMenu(String title, List<String> labels, List<Runnable> actions) {
        // labels and actions share indexes, so a picked row runs its own action.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
                .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run()).show();
        GuideTokens.dialog(dialog);
    }

    /** A channel's options: favourites, my groups, moving it, its guide match, guide time, stream format. */
    void liveChannelOptions(JSONObject channel) {
        String id = channel.optString("id"), category = tvGuide.currentCategory();
        // A group membership counts only for the category now open in the guide.
        boolean favourite = store.favourites().contains(id), inGroup = liveGroups().has(category, id);
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add(getString(favourite ? R.string.guide_remove_favourite : R.string.guide_add_favourite));
        actions.add(() -> liveHost.favourite(id));
        labels.add("My groups…");
        actions.add(() -> myGroupChoices(channel));
        // "Remove from" appears only when the open category is one of my groups holding the
        // channel.
        if (inGroup) {
            labels.add("Remove from " + category);
            actions.add(() -> liveEditGroups(new GuideRemoveChannel(category, id)));
        }
        // Moving is offered within one of my groups, or in Favourites for a favourite.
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
        // Stream format is offered only for playlists where LiveFormat applies.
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
        // Ids in the guide's visible order, so a move steps among what the user sees.
        for (JSONObject c : tvGuide.visibleChannels()) shown.add(c.optString("id"));
        // Favourites are reordered in the store; my groups through an edit of MyGroups.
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
            // A tick marks groups holding the channel; four spaces keep the other names aligned
            // with it.
            labels.add((liveGroups().has(name, id) ? "\u2713 " : "    ") + name);
            // Toggling adds the channel when absent and removes it when present.
            actions.add(() -> liveEditGroups(new GuideToggleChannel(name, playlistId, channel)));
        }
        labels.add("New group…");
        // A new group is created first; only when that worked is the channel toggled into it.
        actions.add(() -> settingsAsk("New group", "", false, name -> {
            if (liveEditGroups(groups -> groups.create(name))) {
                liveEditGroups(new GuideToggleChannel(name, playlistId, channel));
            }
        }));
        liveMenu(channel.optString("name"), labels, actions);
    }

    boolean liveEditGroups(Predicate<MyGroups> change) {
        // Only a real change refreshes the other playlists' channels and the guide.
        if (!store.editMyGroups(change)) return false;
        refreshGroupsElsewhere();
        liveShow();
        return true;
    }

    MyGroups liveGroups() {
        // My groups are per profile, under the profile's key suffix.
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
            // The live playlist is skipped, since its channels are already in liveById; so is any
            // playlist none of whose channels are held.
            if (id.equals(liveId()) || ids.isEmpty()) continue;
            Predicate<JSONObject> held = new HeldChannel(ids);
            // Read from the saved list with the count of held ids as the limit.
            for (JSONObject c : store.channelsMatching(id, held, ids.size())) {
                try {
                    // Each found channel carries its playlist id, so liveStream plays it from
                    // there.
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
        // My groups are edited in MyGroups; a provider category is hidden or moved in the
        // playlist's customisation.
        if (liveGroups().names().contains(category)) {
            labels.add("Rename");
            actions.add(() -> settingsAsk("Rename", category, false, to -> liveEditGroups(groups -> groups.rename(category, to))));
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
                // Saved straight away, then liveShow drops the category from the guide.
                liveCustom(custom, "hidden_categories", hidden);
            });
            labels.add("Move up");
            actions.add(() -> liveMoveCategory(custom, category, -1));
            labels.add("Move down");
            actions.add(() -> liveMoveCategory(custom, category, 1));
        }
        // Hidden categories can all be brought back at once, from any category's menu.
        if (!liveNames(custom, "hidden_categories").isEmpty()) {
            labels.add("Show hidden categories");
            actions.add(() -> liveCustom(custom, "hidden_categories", new ArrayList<>()));
        }
        liveMenu(category, labels, actions);
    }

    /** Moves a provider category among those shown, keeping the order in the playlist's customisation. */
    void liveMoveCategory(JSONObject custom, String category, int delta) {
        // category_order is filled out with each shown provider category not yet in it, so
        // swapAmong can move among the shown ones.
        List<String> order = liveNames(custom, "category_order");
        List<String> shown = tvGuide.categoryNames();
        // My groups and the built-in categories aren't provider categories and don't take part.
        shown.removeAll(liveGroups().names());
        shown.removeAll(Arrays.asList("All channels", "Favourites", "Recently watched"));
        for (String name : shown) if (!order.contains(name)) order.add(name);
        // Saved only when the swap happened; a move past either end changes nothing.
        if (Customisation.swapAmong(order, shown, category, delta)) liveCustom(custom, "category_order", order);
    }

    void liveCustom(JSONObject custom, String key, List<String> names) {
        try {
            // An empty list removes the key rather than storing an empty array.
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
        // Up to 20 guide channels whose names GuideChannels finds close to this channel's.
        List<String> found = GuideChannels.find(names, channel.optString("name"), 20);
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add("Automatic");
        // null clears the chosen match, so matching is automatic again.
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
        // Forced, because the download key depends on the chosen matches anyway.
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
                // Clamped as liveChannels clamps it when reading back.
                liveOffsetMinutes = Xmltv.clampOffset(minutes);
                // Programmes are shifted on read, so forgetting the guide's copies makes it read
                // them again with the new offset.
                tvGuide.forgetEpg();
                // The quick guide is saved again, as it is stored already shifted.
                liveSaveQuick();
            });
        }
        liveMenu("Guide time", labels, actions);
    }

    /** HLS or TS for an Xtream playlist's live streams; the channel playing restarts in it. */
    void liveFormat(JSONObject playlist) {
        List<Runnable> actions = new ArrayList<>();
        // Index 0 is HLS and 1 is TS, matching the labels below.
        for (boolean hls : new boolean[] {true, false}) {
            actions.add(() -> {
                LiveFormat.choose(playlist, hls);
                store.save(playlist);
                // Restarts the channel playing only if it belongs to the live playlist, so it
                // comes back in the new format.
                if (liveById.containsKey(playing())) playerTune(liveById.get(playing()));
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
                // The chosen playlist becomes the default live one, and every area rebuilds on the
                // change.
                store.setDefaultLive(id);
                fireChannelsChanged();
            });
        }
        liveMenu(getString(R.string.guide_live_source), labels, actions);
    }

    /** Channel options: take a channel out of one of my groups. */
    static boolean guideRemoveChannel(String group, String channelId, MyGroups groups) {
        return groups.remove(group, channelId);
    }

    /** The add-to-group chooser: puts the channel in the group, or takes it out. */
    static boolean guideToggleChannel(String group, String playlistId, JSONObject channel,
            MyGroups groups) {
        String id = channel.optString("id");
        // Present: take it out; absent: add it with its playlist id.
        return groups.has(group, id) ? groups.remove(group, id) : groups.add(group, playlistId, channel);
    }

    /** Channels of another playlist that my groups hold. */
    static boolean heldChannel(Set ids, JSONObject channel) {
        // Raw Set, as handed on by HeldChannel; only the channel's id is tested.
        return ids.contains(channel.optString("id"));
    }

    /** Start buffers the start_buffer setting picks (short, normal, long), in ms. */
    static final int[] PLAYER_BUFFER_MS = {1_000, 2_500, 10_000};

    /** The main player: live channels, on-demand titles and catch-up. */
    DirectPlayback playback;
    /** The picture and what is drawn over it, full screen over root or in a screen's preview. */
    FrameLayout playerView;
    /**
     * Keeps the picture's aspect ratio and applies the picture size mode.
     */
    AspectRatioFrameLayout playerFrame;
    SurfaceView playerSurface;
    SubtitleView playerSubtitles;
    /** The stream's state, a touch level, or nothing. */
    TextView playerStatus;
    /** The channel banner or the programme's synopsis. */
    TextView playerInfo;
    PlayerBar playerBar;
    TouchInput playerTouch;
    MultiScreenView playerWall;
    /** The frame of the screen showing, where the picture goes when not full screen. */
    FrameLayout playerPreview;
    /**
     * playerFull: the picture over root full screen; playerPip: in a corner while browsing;
     * playerResume: it was playing when the activity paused.
     */
    boolean playerFull, playerPip, playerResume;
    /**
     * playerChannel is the live channel id, null for VOD and catch-up; playerPrevious serves the
     * "last" action; playerTitle names what plays for the banner and the track memory.
     */
    String playerChannel, playerPrevious, playerTitle;
    /**
     * The state and reason DirectPlayback last reported.
     */
    String playerState = "stopped", playerReason = "";
    /**
     * playerPressed is the key whose press was taken, so only its release acts; playerBuffer and
     * playerPassthrough are the values the engine was made with, -1 before one exists.
     */
    int playerPressed, playerBuffer = -1, playerPassthrough = -1;
    /**
     * playerScrubFrom is the position when a touch scrub began, -1 when none is under way;
     * playerSleepAt is the elapsedRealtime when the sleep timer fires.
     */
    long playerScrubFrom = -1, playerSleepAt;
    /**
     * The pending sleep task, null when the timer is off.
     */
    Runnable playerSleep;
    /**
     * Hides the banner; held in a field so removeCallbacks can cancel a pending hide.
     */
    final Runnable playerInfoHide = () -> playerInfo.setVisibility(View.GONE);
    /** When the display mode was last switched, for FrameRateMatch.tooMany. */
    final List<Long> playerSwitches = new ArrayList<>();
    /**
     * Kept to unregister it in releasePlayer.
     */
    ConnectivityManager.NetworkCallback playerNetwork;
    /**
     * A portal client made once per portal playlist, recreated when another portal's channel
     * plays.
     */
    Stalker.Client playerPortal;
    String playerPortalFor;

    void joinPlayer() {
        // State changes arrive through playerStateChanged; the engine itself is made later, in
        // playerStart.
        playback = new DirectPlayback(this, http, dns, playerAgent(), this::playerStateChanged);
        playerView = new FrameLayout(this);
        playerView.setBackgroundColor(Color.BLACK);
        playerFrame = new AspectRatioFrameLayout(this);
        playerSurface = new SurfaceView(this);
        // -1 is MATCH_PARENT and -2 WRAP_CONTENT in these LayoutParams.
        playerFrame.addView(playerSurface, new FrameLayout.LayoutParams(-1, -1));
        playerView.addView(playerFrame, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // Added after the picture, so subtitles draw over it.
        playerSubtitles = new SubtitleView(this);
        playerView.addView(playerSubtitles, new FrameLayout.LayoutParams(-1, -1));
        // Centred state text, hidden until a state or touch level needs it.
        playerStatus = playerText(18);
        playerView.addView(playerStatus, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        playerInfo = playerText(16);
        playerInfo.setMaxWidth(dp(640));
        // The banner sits at the top left, 48 dp in and 32 dp down.
        FrameLayout.LayoutParams info = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
        info.setMargins(dp(48), dp(32), dp(48), 0);
        playerView.addView(playerInfo, info);
        playerBar = new PlayerBar(this);
        // The bar is added last, so it draws above the picture, subtitles and texts.
        playerView.addView(playerBar, new FrameLayout.LayoutParams(-1, -1));
        playerTouch = new TouchInput(this, playerView, new TouchInput.Host() {
            @Override public boolean vod() { return playerVod(); }
            @Override public void scrub(long deltaMs, boolean commit) { playerScrub(deltaMs, commit); }
            @Override public void seekBy(long deltaMs) { playerSeek(deltaMs); }
            @Override public void togglePause() { playback.setPlaying(!playback.playing()); }
            @Override public void toggleOverlay() {
                if (playerBar.showing()) playerBar.hide(); else playerShowBar(null);
            }
            @Override public void zap(int direction) { playerZap(direction); }
            @Override public void hold() { playerShowBar(null); }
            @Override public void info() { playerShowInfo(true); }
            @Override public void zoom(boolean inward) { playerSetPicture(inward ? PictureSize.ZOOM : PictureSize.FIT); }
            @Override public void level(String text) { playerShowStatus(text); }
            @Override public void back() { playerBack(); }
        });
        // Touches reach TouchInput only in full screen; in a preview or corner they fall through
        // to the click below.
        playerView.setOnTouchListener((v, event) -> playerFull && playerTouch.onTouch(event));
        playerView.setOnGenericMotionListener((v, event) -> playerFull && playerTouch.onGenericMotion(event));
        // A tap on a preview or a corner picture brings it to full screen.
        playerView.setOnClickListener(v -> playerFullScreen(true));
        // New tracks refresh the bar's audio and subtitle lists.
        playback.setTracksListener(playerBar::refresh);
        playback.setFrameRateListener((channel, frameRate) -> playerFrameRate(frameRate));
        // A newly available network is passed to DirectPlayback on main.
        playerNetwork = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                post(playback::networkAvailable);
            }
        };
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).registerNetworkCallback(
                new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                playerNetwork);
    }

    String playerAgent() {
        // Media3's user-agent string with the app's name.
        return Util.getUserAgent(this, getString(R.string.app_name));
    }

    TextView playerText(int size) {
        TextView text = new TextView(this);
        text.setTextSize(size);
        text.setTextColor(GuideTokens.TEXT);
        text.setTypeface(GuideTokens.font(500));
        // Dark translucent background with the text colour; hidden until used.
        text.setBackground(GuideTokens.rounded(this, 0xC804060C, 12));
        text.setPadding(dp(20), dp(12), dp(20), dp(12));
        text.setVisibility(View.GONE);
        return text;
    }

    /** Plays a live channel of the live playlist, in the shown preview or full screen. */
    void tune(String channelId) {
        JSONObject channel = channel(channelId);
        // Only the live playlist's channels tune here; an unknown id returns quietly.
        if (channel == null) return;
        // The channel already playing goes full screen; another plays where the picture shows.
        if (channelId.equals(playing())) {
            playerFullScreen(true);
            return;
        }
        // A channel without a stream is refused, with a notice.
        if (!playerTune(channel)) return;
        // Outside full screen, with a corner picture or a visible preview, the new channel stays
        // there; otherwise it plays full screen.
        if (!playerFull && (playerPip || playerPreview != null && playerPreview.isShown())) {
            playerPlace();
        } else {
            playerFullScreen(true);
        }
    }

    boolean playerTune(JSONObject channel) {
        DirectPlayback.Stream stream = liveStream(channel);
        if (stream == null) {
            notice("This channel can't be played.");
            return false;
        }
        String id = channel.optString("id");
        // The previous channel is remembered only when the channel really changes, so "last"
        // returns to a different one.
        if (playerChannel != null && !playerChannel.equals(id)) playerPrevious = playerChannel;
        playerChannel = id;
        playerTitle = channel.optString("name");
        // Saved as the last channel of the live playlist.
        store.setLastChannel(id, liveId(), channel);
        tvGuide.recordWatched(id);
        playerStart(stream, 0);
        // In full screen the banner says what just started.
        if (playerFull) playerShowInfo(false);
        // The sports area follows what is on the new channel.
        watchingChanged(channel, nowOn(id));
        return true;
    }

    /** The stream of a live channel: Xtream, M3U/file (User-Agent, Referer) or Stalker link. */
    DirectPlayback.Stream liveStream(JSONObject channel) {
        // A channel of my groups from another playlist carries that playlist's id.
        JSONObject playlist = store.playlist(channel.optString("playlist", liveId()));
        // No such playlist, for example after it was removed: no stream.
        if (playlist == null) return null;
        String id = channel.optString("id");
        switch (playlist.optString("type")) {
            case "xtream": {
                // HLS or TS per the playlist's choice, with the legacy setting as fallback.
                boolean hls = LiveFormat.hls(playlist, store.legacyHls());
                return new DirectPlayback.Stream(id, Xtream.liveUrl(playlist.optString("server"),
                        playlist.optString("username"), playlist.optString("password"),
                        channel.optString("stream_id"), hls), null, null, hls);
            }
            case "stalker": {
                // The portal client is reused while the same playlist plays; another portal's
                // channel makes a new client.
                if (!playlist.optString("id").equals(playerPortalFor)) {
                    playerPortal = Stalker.client(http, playlist);
                    playerPortalFor = playlist.optString("id");
                }
                Stalker.Client portal = playerPortal;
                String cmd = channel.optString("stalker_cmd");
                // A linked stream asks the portal for its address when needed, through the
                // supplier given last.
                return DirectPlayback.Stream.linked(id, portal.config.portal, portal.config.userAgent, null,
                        false, () -> portal.link("itv", cmd, 0));
            }
            default: {
                String url = channel.optString("url");
                // A channel without a URL can't play.
                if (url.isEmpty()) return null;
                return new DirectPlayback.Stream(id, url, channel.optString("user_agent"),
                        channel.optString("referer"), DirectPlayback.Stream.looksHls(url));
            }
        }
    }

    /** Plays any stream (VOD, catch-up) full screen from startMs. */
    void playStream(DirectPlayback.Stream stream, long startMs, String title) {
        // The live channel is kept as the previous one before playerChannel goes null to mark
        // non-live playback.
        if (playerChannel != null) playerPrevious = playerChannel;
        playerChannel = null;
        playerTitle = title;
        playerStart(stream, startMs);
        playerFullScreen(true);
        // No live programme now, so the sports area lets go.
        watchingChanged(null, null);
    }

    void playerStart(DirectPlayback.Stream stream, long startMs) {
        int buffer = playerBufferMs();
        int passthrough = prefs.getInt("audio_passthrough", DirectPlayback.PASSTHROUGH_AUTO);
        ExoPlayer engine = playback.player();
        // The engine is rebuilt when absent or when the buffer or passthrough setting changed
        // since it was made; otherwise it is reused with its listeners.
        if (engine == null || buffer != playerBuffer || passthrough != playerPassthrough) {
            playerBuffer = buffer;
            playerPassthrough = passthrough;
            engine = playback.create(buffer, passthrough);
            engine.setVideoSurfaceView(playerSurface);
            engine.addListener(new Player.Listener() {
                @Override public void onVideoSizeChanged(VideoSize size) {
                    // Aspect ratio from size and pixel ratio: 1440 × 1080 with a ratio of 4/3
                    // gives 1440 × 1.333 / 1080 ≈ 1.78; a height of 0 gives 0.
                    playerFrame.setAspectRatio(size.height == 0 ? 0
                            : size.width * size.pixelWidthHeightRatio / size.height);
                }

                @Override public void onCues(CueGroup cues) {
                    playerSubtitles.setCues(cues.cues);
                }
            });
        }
        playback.setAudioDelayMs(PlayerTracks.clampSync(prefs.getInt("audio_sync_ms", 0)));
        // The remembered choice for this title first, then the languages and needs in settings.
        PlayerTracks.Choice remembered = PlayerTracks.recall(playerJson("title_tracks"), playerTitleKey());
        String audio = remembered.audio.isEmpty() ? prefs.getString("audio_language", "") : remembered.audio;
        // Subtitles remembered as off fall back to the setting's language, but the disabled flag
        // below still keeps them off.
        String text = remembered.subtitles.isEmpty() || remembered.subtitlesOff()
                ? prefs.getString("subtitle_language", "") : remembered.subtitles;
        engine.setTrackSelectionParameters(engine.getTrackSelectionParameters().buildUpon()
                .clearOverrides()
                .setPreferredAudioLanguage(audio.isEmpty() ? null : audio)
                .setPreferredAudioRoleFlags(remembered.audioRoles > 0 ? remembered.audioRoles
                        : prefs.getBoolean("audio_description", false) ? C.ROLE_FLAG_DESCRIBES_VIDEO : 0)
                .setPreferredTextLanguage(text.isEmpty() ? null : text)
                .setPreferredTextRoleFlags(remembered.subtitleRoles > 0 ? remembered.subtitleRoles
                        : prefs.getBoolean("subtitles_sdh", false) ? PlayerTracks.DEAF_ROLES : 0)
                .setIgnoredTextSelectionFlags(prefs.getBoolean("forced_subtitles", true)
                        ? 0 : C.SELECTION_FLAG_FORCED)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, remembered.subtitlesOff()
                        || remembered.subtitles.isEmpty() && prefs.getBoolean("subtitles_off", false))
                .build());
        // Picture size and subtitle style are applied before play starts.
        playerApplyPicture();
        playerApplyStyle();
        playback.play(stream, startMs);
    }

    int playerBufferMs() {
        // start_buffer is clamped to 0-2; the default 1 gives 2500 ms.
        return PLAYER_BUFFER_MS[Math.max(0, Math.min(2, prefs.getInt("start_buffer", 1)))];
    }

    void playerStateChanged(String state, String reason) {
        playerState = state;
        playerReason = reason;
        // null: the stream's own state decides what the status text shows.
        playerShowStatus(null);
        playerBar.refresh();
    }

    /** A touch level while one is given, else the stream's state while it isn't playing. */
    void playerShowStatus(String level) {
        // A touch level wins; otherwise only starting, buffering and reconnecting show text, the
        // last with the reason above "Reconnecting…".
        String text = level != null ? level
                : playerState.equals("starting") ? "Starting…"
                : playerState.equals("buffering") ? "Buffering…"
                : playerState.equals("reconnecting") ? playerReason + "\nReconnecting…" : null;
        playerStatus.setText(text);
        playerStatus.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /** Moves the live picture into a screen's preview frame (null: full screen). */
    void preview(FrameLayout frame) {
        // No frame means full screen.
        if (frame == null) {
            playerFullScreen(true);
            return;
        }
        // Remembered even in full screen, so leaving full screen has somewhere to go.
        playerPreview = frame;
        if (!playerFull) playerPlace();
    }

    void playerFullScreen(boolean on) {
        playerFull = on;
        // Full screen ends corner mode; leaving full screen hides the bar.
        if (on) playerPip = false;
        else playerBar.hide();
        playerPlace();
    }

    /** Puts the picture where it belongs: full screen, in a corner, or in the preview frame. */
    void playerPlace() {
        // Full screen and corner both sit on root; otherwise the remembered preview, which may be
        // null.
        ViewGroup target = playerFull || playerPip ? root : playerPreview;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        if (playerPip && !playerFull) {
            JSONObject screens = prefsJson();
            // A share of the screen width in 16:9; at 25 percent of 1920 px that would be 480 ×
            // 270 px.
            int width = getResources().getDisplayMetrics().widthPixels
                    * ExtraScreens.PIP_PERCENT[ExtraScreens.pipSize(screens.optInt("pip_size", 1))] / 100;
            ExtraScreens.Corner corner = ExtraScreens.Corner.parse(screens.optString("pip_corner", null));
            params = new FrameLayout.LayoutParams(width, width * 9 / 16,
                    (corner.bottom() ? Gravity.BOTTOM : Gravity.TOP) | (corner.right() ? Gravity.RIGHT : Gravity.LEFT));
            params.setMargins(dp(24), dp(24), dp(24), dp(24));
        }
        ViewParent parent = playerView.getParent();
        // The picture leaves its old parent when it moves elsewhere.
        if (parent != target && parent instanceof ViewGroup) ((ViewGroup) parent).removeView(playerView);
        // With no target the picture stays detached.
        if (target == null) return;
        // Added when new to the target; otherwise only its layout changes.
        if (parent != target) target.addView(playerView, params);
        else playerView.setLayoutParams(params);
        // Brought in front of the screen's other children, such as the content column on root.
        playerView.bringToFront();
        // Clickable only outside full screen, so a tap brings it up; full-screen touches go to
        // TouchInput instead.
        playerView.setClickable(!playerFull);
    }

    static void screensUseEdit(boolean on, JSONObject prefs) {
        ExtraScreens.allow(prefs, on);
    }

    static void screenConnectionsEdit(int count, JSONObject prefs) {
        ExtraScreens.setConnections(prefs, count);
    }

    /**
     * Stores ExtraScreens' on/off flag in the prefs JSON.
     */
    void setScreensUse(boolean on) {
        editPrefsJson(new ScreensUseSetter(on));
    }

    /**
     * Stores ExtraScreens' connection count in the prefs JSON.
     */
    void setScreenConnections(int count) {
        editPrefsJson(new ScreenConnectionsSetter(count));
    }

    /** The id of the live channel playing, or null. */
    String playing() {
        // null before joinPlayer has made the player, when nothing plays, and for VOD.
        DirectPlayback.Stream stream = playback == null ? null : playback.stream();
        return stream == null || stream.vod ? null : playerChannel;
    }

    boolean playerVod() {
        DirectPlayback.Stream stream = playback.stream();
        return stream != null && stream.vod;
    }

    /** Keys the player takes before the screens; true when consumed. */
    boolean playerKey(KeyEvent event) {
        // Before joinPlayer there is nothing to take keys for.
        if (playerView == null) return false;
        int key = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        // A wall on screen takes every key it knows, full screen or not.
        if (playerWall != null && playerWall.getParent() != null) return playerWallKey(key, event, down);
        // Only the full-screen picture takes keys here.
        if (!playerFull || !playerView.isAttachedToWindow()) return false;
        boolean ok = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_NUMPAD_ENTER;
        // An open bar handles its own keys first.
        if (playerBar.showing() && playerBar.key(key, event, ok)) return true;
        // OK on the skip-intro or up-next hint belongs to the hint.
        if (ok && vodHint != null && vodHint.isShown()) return false;
        boolean vod = playerVod();
        String action = RemoteButtons.action(RemoteButtons.read(prefs.getString("remote_buttons", "")), key);
        Runnable act;
        if (action != null) {
            // In VOD an action not meant for VOD does nothing, but the key is still consumed.
            act = vod && !RemoteButtons.inVod(action) ? () -> { } : () -> playerAction(action);
        } else if (ok || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_MENU) {
            act = () -> playerShowBar(null);
        } else if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
            act = () -> playerShowBar("audio");
        } else if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            int sign = key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
            // In VOD, Left goes back 10 s and Right forward 30 s; live, both show the bar.
            act = vod ? () -> playerSeek(sign * (sign < 0 ? 10_000 : 30_000)) : () -> playerShowBar(null);
        } else if (key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN
                || key == KeyEvent.KEYCODE_PAGE_UP || key == KeyEvent.KEYCODE_PAGE_DOWN) {
            // Channel or page up zaps +1, down -1.
            int step = key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_PAGE_UP ? 1 : -1;
            act = () -> playerZap(step);
        } else if (key == KeyEvent.KEYCODE_BACK) {
            act = this::playerBack;
        } else if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_PLAY
                || key == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // Play always plays, Pause always pauses, and Play/Pause toggles.
            act = () -> playback.setPlaying(key == KeyEvent.KEYCODE_MEDIA_PLAY
                    || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && !playback.playing());
        } else if (key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || key == KeyEvent.KEYCODE_MEDIA_REWIND) {
            // Rewind goes back 30 s, fast forward 30 s ahead.
            act = () -> playerSeek(key == KeyEvent.KEYCODE_MEDIA_REWIND ? -30_000 : 30_000);
        } else if (key == KeyEvent.KEYCODE_CAPTIONS || key == KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK
                || key == KeyEvent.KEYCODE_SLEEP) {
            String open = key == KeyEvent.KEYCODE_CAPTIONS ? "subtitles"
                    : key == KeyEvent.KEYCODE_SLEEP ? "sleep" : "audio";
            act = () -> playerShowBar(open);
        } else if (key == KeyEvent.KEYCODE_GUIDE || key == KeyEvent.KEYCODE_TV || key == KeyEvent.KEYCODE_SETTINGS
                || key == KeyEvent.KEYCODE_LAST_CHANNEL) {
            String named = key == KeyEvent.KEYCODE_SETTINGS ? "settings"
                    : key == KeyEvent.KEYCODE_LAST_CHANNEL ? "last" : "guide";
            act = () -> playerAction(named);
        } else if (key == RemoteButtons.RED) {
            act = () -> playerSetPicture(PictureSize.next(playerPictureMode()));
        } else if (key == RemoteButtons.BLUE) {
            act = this::toggleSportsScreen;
        } else {
            // Digits, volume and the score-delay colours are the screens' and the sports area's.
            return false;
        }
        // Taken on the press, done on the release of a press seen here.
        if (down) {
            // A repeated press doesn't arm again; a release whose press wasn't taken here, for
            // example one the bar took, does nothing.
            if (event.getRepeatCount() == 0) playerPressed = key;
            return true;
        }
        if (playerPressed == key) {
            playerPressed = 0;
            act.run();
        }
        return true;
    }

    /** One of RemoteButtons.ACTIONS, from the user's map or a reserved key. */
    void playerAction(String action) {
        switch (action) {
            // All three open the live guide.
            case "guide":
            case "favourites":
            case "recent":
                playerOpen(NAV_LIVE);
                break;
            case "search":
                playerOpen(NAV_SEARCH);
                break;
            case "settings":
                playerOpen(NAV_SETTINGS);
                break;
            case "last":
                // Only a previous channel of the live playlist can come back.
                JSONObject last = playerPrevious == null ? null : channel(playerPrevious);
                if (last != null && LastChannelRecall.applies(playerPrevious, playing(), false, false)) {
                    playerTune(last);
                }
                break;
            case "banner":
            case "synopsis":
                playerShowInfo(action.equals("synopsis"));
                break;
            case "audio":
            case "subtitles":
            case "picture":
            case "sleep":
                playerShowBar(action);
                break;
            case "sports":
                toggleSportsScreen();
                break;
            case "external":
                playerExternal();
                break;
            case "options":
                playerShowBar(null);
                break;
            default:
                break;
        }
    }

    /** A screen over the picture; the screen's preview, if it has one, takes the picture. */
    void playerOpen(int place) {
        // open runs first, so the new screen's supplier records its preview frame before leaving
        // full screen places the picture there.
        open(place);
        playerLeave();
    }

    /** Back peels one layer: the banner, then full screen. */
    void playerBack() {
        // The first Back hides a visible banner; the next leaves full screen.
        if (playerInfo.getVisibility() == View.VISIBLE) {
            playerInfoHide.run();
        } else {
            playerLeave();
        }
    }

    /** Out of full screen: live goes on in the preview or corner; on-demand stops. */
    void playerLeave() {
        // VOD always stops; live stops only when there is neither a corner nor a visible preview
        // to hold it.
        if (playerVod() || !playerPip && (playerPreview == null || !playerPreview.isShown())) {
            playback.stop();
            watchingChanged(null, null);
        }
        playerInfoHide.run();
        playerFullScreen(false);
    }

    void playerZap(int step) {
        List<JSONObject> list = channels();
        if (playerVod() || list.isEmpty()) return;
        // An unknown current channel counts as index 0; floorMod wraps, so with 10 channels, at 0,
        // a step of -1 lands on 9.
        int at = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).optString("id").equals(playerChannel)) at = i;
        }
        playerTune(list.get(Math.floorMod(at + step, list.size())));
    }

    void playerSeek(long deltaMs) {
        ExoPlayer engine = playback.player();
        // Live streams don't seek.
        if (engine == null || !playerVod()) return;
        // Never below 0; past the end is left to the player.
        engine.seekTo(Math.max(0, engine.getCurrentPosition() + deltaMs));
    }

    void playerScrub(long deltaMs, boolean commit) {
        ExoPlayer engine = playback.player();
        if (engine == null) return;
        // The start is fixed at the first call, so every delta is measured from it.
        if (playerScrubFrom < 0) playerScrubFrom = engine.getCurrentPosition();
        playerShowStatus(TouchInput.offset(deltaMs));
        // A commit seeks once to the total, and the next scrub starts afresh.
        if (commit) {
            engine.seekTo(Math.max(0, playerScrubFrom + deltaMs));
            playerScrubFrom = -1;
            playerShowStatus(null);
        }
    }

    /** The channel banner, or with synopsis the programme's details too. */
    void playerShowInfo(boolean synopsis) {
        // Only live playback has a channel banner; VOD and catch-up show their title.
        JSONObject channel = playing() == null ? null : channel(playerChannel);
        JSONObject now = channel == null ? null : nowOn(playerChannel);
        // String.valueOf, so a missing title prints as "null" instead of failing.
        StringBuilder text = new StringBuilder(channel == null ? String.valueOf(playerTitle)
                : channel.optInt("number") + "  " + channel.optString("name"));
        if (now != null) {
            DateFormat clock = android.text.format.DateFormat.getTimeFormat(this);
            text.append('\n').append(now.optString("title")).append("  ")
                    .append(clock.format(new Date(now.optLong("start_timestamp") * 1000)))
                    .append('–').append(clock.format(new Date(now.optLong("stop_timestamp") * 1000)));
            // The synopsis reads the programme's description, else the XMLTV one.
            String about = synopsis ? liveHost.description(playerChannel, now) : "";
            if (!about.isEmpty()) {
                text.append("\n\n").append(about);
            }
        }
        playerInfo.setText(text);
        playerInfo.setVisibility(View.VISIBLE);
        main.removeCallbacks(playerInfoHide);
        // The synopsis stays 15 s, the plain banner 5 s.
        main.postDelayed(playerInfoHide, synopsis ? 15_000 : 5_000);
    }

    void playerShowBar(String open) {
        // Options are built by playerOptions when the bar asks; open names one to open, null for
        // none.
        playerBar.show(this::playerOptions, open);
    }

    /** The bar's options for what plays now. */
    List<PlayerBar.Option> playerOptions() {
        List<PlayerBar.Option> options = new ArrayList<>();
        // vod, live and on are read once, so every option agrees.
        boolean vod = playerVod(), live = playing() != null, on = playback.playing();
        // While reconnecting, retry comes first.
        if (playerState.equals("reconnecting")) {
            options.add(PlayerBar.Option.action("retry", ForgeIcon.Name.PLAY, "Retry now", playback::retryNow));
        }
        options.add(PlayerBar.Option.action("play", on ? ForgeIcon.Name.PAUSE : ForgeIcon.Name.PLAY_FILLED,
                on ? "Pause" : "Play", () -> playback.setPlaying(!on)));
        if (vod) {
            options.add(PlayerBar.Option.action("back", ForgeIcon.Name.BACK_30, "Back 30 s", () -> playerSeek(-30_000)));
            options.add(PlayerBar.Option.action("forward", ForgeIcon.Name.FORWARD_30, "Forward 30 s", () -> playerSeek(30_000)));
            // Seeks back by the current position, to the start.
            options.add(PlayerBar.Option.action("replay", ForgeIcon.Name.REPLAY, "From the start", () -> playerSeek(-playback.player().getCurrentPosition())));
        }
        options.add(playerTracksOption(C.TRACK_TYPE_AUDIO));
        options.add(playerTracksOption(C.TRACK_TYPE_TEXT));
        // Sync moves in SYNC_STEP_MS steps from the clamped setting.
        int sync = PlayerTracks.clampSync(prefs.getInt("audio_sync_ms", 0));
        options.add(new PlayerBar.Option("sync", ForgeIcon.Name.SYNC, "Audio sync", PlayerTracks.syncLabel(sync),
                "Move the sound to match the picture.", Arrays.asList(
                new PlayerBar.Choice("Sound earlier", false, true, () -> playerSetSync(sync - PlayerTracks.SYNC_STEP_MS)),
                new PlayerBar.Choice("Sound later", false, true, () -> playerSetSync(sync + PlayerTracks.SYNC_STEP_MS)),
                new PlayerBar.Choice("In sync", sync == 0, false, () -> playerSetSync(0)))));
        if (vod) {
            List<PlayerBar.Choice> speeds = new ArrayList<>();
            // The current speed's index ticks its choice.
            int at = PlayerTracks.speedIndex(playback.speed());
            for (int i = 0; i < PlayerTracks.SPEEDS.length; i++) {
                float speed = PlayerTracks.SPEEDS[i];
                speeds.add(new PlayerBar.Choice(PlayerTracks.speedLabel(speed), i == at, false, () -> playback.setSpeed(speed)));
            }
            options.add(new PlayerBar.Option("speed", ForgeIcon.Name.SPEED, "Speed",
                    PlayerTracks.speedLabel(playback.speed()), null, speeds));
        }
        SubtitleStyle style = settingsStyle();
        List<PlayerBar.Choice> presets = new ArrayList<>();
        for (int i = 0; i < SubtitleStyle.PRESETS.length; i++) {
            SubtitleStyle preset = SubtitleStyle.preset(i);
            // A preset writes each of its keys at once and applies the style now.
            presets.add(new PlayerBar.Choice(SubtitleStyle.PRESETS[i], style.preset() == i, false, () -> {
                SharedPreferences.Editor edit = prefs.edit();
                for (int k = 0; k < SubtitleStyle.KEYS.length; k++) edit.putInt(SubtitleStyle.KEYS[k], preset.value(k));
                edit.apply();
                playerApplyStyle();
            }));
        }
        options.add(new PlayerBar.Option("style", ForgeIcon.Name.STYLE, "Subtitle style", style.summary(),
                style.preset() < 0 ? null : SubtitleStyle.PRESET_HELP[style.preset()], presets));
        int mode = playerPictureMode();
        List<PlayerBar.Choice> sizes = new ArrayList<>();
        for (int i = 0; i < PictureSize.NAMES.length; i++) {
            int size = i;
            sizes.add(new PlayerBar.Choice(PictureSize.NAMES[i], i == mode, false, () -> playerSetPicture(size)));
        }
        options.add(new PlayerBar.Option("picture", ForgeIcon.Name.PICTURE, "Picture size", PictureSize.NAMES[mode],
                PictureSize.HELP[mode], sizes));
        // Minutes left, rounded up and at least 1: 61 000 ms left gives (61 000 + 59 999) / 60 000
        // = 2.
        long left = playerSleep == null ? 0 : Math.max(1, (playerSleepAt - SystemClock.elapsedRealtime() + 59_999) / 60_000);
        List<PlayerBar.Choice> sleeps = new ArrayList<>();
        for (int minutes : new int[] {0, 15, 30, 60, 90, 120}) {
            sleeps.add(new PlayerBar.Choice(minutes == 0 ? "Off" : minutes + " minutes",
                    minutes == 0 && playerSleep == null, false, () -> playerSleepIn(minutes)));
        }
        options.add(new PlayerBar.Option("sleep", ForgeIcon.Name.SLEEP, "Sleep timer",
                left == 0 ? "Off" : "Stops in " + left + " min", null, sleeps));
        options.add(PlayerBar.Option.action("external", ForgeIcon.Name.EXTERNAL, "Open in another app", this::playerExternal));
        // Corner picture, multi-screen, reminder and favourite apply only to live channels.
        if (live) {
            List<PlayerBar.Choice> pip = new ArrayList<>();
            JSONObject screens = prefsJson();
            int size = ExtraScreens.pipSize(screens.optInt("pip_size", 1));
            pip.add(new PlayerBar.Choice("Off", !playerPip, false, () -> playerSetPip(-1)));
            for (int i = 0; i < ExtraScreens.PIP_SIZE_NAMES.length; i++) {
                int which = i;
                pip.add(new PlayerBar.Choice(ExtraScreens.PIP_SIZE_NAMES[i], playerPip && size == i, false,
                        () -> playerSetPip(which)));
            }
            ExtraScreens.Corner corner = ExtraScreens.Corner.parse(screens.optString("pip_corner", null));
            // Each pick steps to the next corner and moves the picture at once.
            pip.add(new PlayerBar.Choice("Corner: " + corner.label, false, true, () -> {
                playerScreensJson("pip_corner", corner.next().name());
                playerPlace();
            }));
            options.add(new PlayerBar.Option("pip", ForgeIcon.Name.PIP, "Picture in picture",
                    playerPip ? ExtraScreens.PIP_SIZE_NAMES[size] : "Off",
                    "Keeps the channel in a corner while you browse.", pip));
            boolean allowed = ExtraScreens.allowed(screens);
            int connections = ExtraScreens.connections(screens);
            List<PlayerBar.Choice> walls = new ArrayList<>();
            // Layouts are offered only while extra screens are allowed.
            for (MultiLayout layout : allowed ? MultiLayout.values() : new MultiLayout[0]) {
                walls.add(new PlayerBar.Choice(layout.label, false, false, () -> playerWallShow(layout)));
            }
            walls.add(new PlayerBar.Choice("Streams the account allows: " + ExtraScreens.CONNECTION_NAMES[connections],
                    false, true, () -> setScreenConnections((connections + 1) % ExtraScreens.CONNECTION_NAMES.length)));
            walls.add(new PlayerBar.Choice(allowed ? "Turn extra screens off" : "Turn extra screens on", false, true,
                    () -> setScreensUse(!allowed)));
            options.add(new PlayerBar.Option("multi", ForgeIcon.Name.MULTI, "Multi-screen", allowed ? "" : "Off",
                    "Watch 2, 3 or 4 channels at once.", walls));
            // The reminder bell is offered only when a later programme is known.
            JSONObject next = playerNext();
            if (next != null) {
                boolean set = liveReminders().has(playerChannel, next.optLong("start_timestamp"));
                options.add(PlayerBar.Option.action("bell", ForgeIcon.Name.BELL,
                        (set ? "Cancel the reminder for " : "Remind me of ") + next.optString("title"),
                        () -> playerRemind(next)));
            }
            boolean favourite = store.favourites().contains(playerChannel);
            options.add(PlayerBar.Option.action("favourite", ForgeIcon.Name.FAVOURITE,
                    favourite ? "Remove from favourites" : "Add to favourites",
                    () -> store.toggleFavourite(playerChannel)));
        }
        options.add(PlayerBar.Option.action("info", ForgeIcon.Name.INFO, "Info", () -> playerShowInfo(true)));
        return options;
    }

    /** The audio or subtitle chooser, with PlayerTracks' names; picks are remembered per title. */
    PlayerBar.Option playerTracksOption(int type) {
        boolean audio = type == C.TRACK_TYPE_AUDIO;
        ExoPlayer engine = playback.player();
        List<PlayerBar.Choice> choices = new ArrayList<>();
        String value = audio ? "" : "Off";
        if (engine != null) {
            // A disabled type shows Off ticked and no track selected.
            boolean off = engine.getTrackSelectionParameters().disabledTrackTypes.contains(type);
            // Only subtitles can be chosen off; audio can't.
            if (!audio) choices.add(new PlayerBar.Choice("Off", off, false, () -> playerPickTrack(type, null, null)));
            // Supported tracks of this type are numbered from 1 across every group, for
            // PlayerTracks' fallback names.
            int index = 0;
            for (Tracks.Group group : engine.getCurrentTracks().getGroups()) {
                if (group.getType() != type) continue;
                for (int i = 0; i < group.length; i++) {
                    if (!group.isTrackSupported(i)) continue;
                    Format format = group.getTrackFormat(i);
                    index++;
                    String name = audio
                            ? PlayerTracks.audioName(format.language, format.label, format.channelCount,
                                    format.sampleMimeType, format.roleFlags, index)
                            : PlayerTracks.subtitleName(format.language, format.label, format.roleFlags,
                                    format.selectionFlags, index);
                    boolean selected = group.isTrackSelected(i) && !off;
                    if (selected) value = name;
                    TrackSelectionOverride pick =
                            new TrackSelectionOverride(group.getMediaTrackGroup(), i);
                    choices.add(new PlayerBar.Choice(name, selected, false, () -> playerPickTrack(type, pick, format)));
                }
            }
        }
        // The note shows when audio lists no tracks, or subtitles list nothing but Off.
        String note = choices.size() > (audio ? 0 : 1) ? null
                : audio ? "This stream has one sound track." : "This stream has no subtitles.";
        return new PlayerBar.Option(audio ? "audio" : "subtitles",
                audio ? ForgeIcon.Name.AUDIO : ForgeIcon.Name.SUBTITLES,
                audio ? "Audio" : "Subtitles", value, note, choices);
    }

    void playerPickTrack(int type, TrackSelectionOverride pick,
            Format format) {
        ExoPlayer engine = playback.player();
        if (engine == null) return;
        // A null pick disables the type and drops its overrides; a pick enables it and overrides
        // its choice.
        TrackSelectionParameters.Builder next =
                engine.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(type, pick == null);
        engine.setTrackSelectionParameters((pick == null ? next.clearOverridesOfType(type)
                : next.setOverrideForType(pick)).build());
        JSONObject memory = playerJson("title_tracks");
        // Off is remembered as PlayerTracks.OFF; a track by its normalised language and role
        // flags.
        String language = format == null ? PlayerTracks.OFF : PlayerTracks.normalise(format.language);
        int roles = format == null ? 0 : format.roleFlags;
        if (type == C.TRACK_TYPE_AUDIO) {
            PlayerTracks.remember(memory, playerTitleKey(), language, roles, null, 0, System.currentTimeMillis());
        } else {
            PlayerTracks.remember(memory, playerTitleKey(), null, 0, language, roles, System.currentTimeMillis());
        }
        // Stored under title_tracks, where playerStart looks first next time this title plays.
        prefs.edit().putString("title_tracks", memory.toString()).apply();
    }

    String playerTitleKey() {
        // The key the memory of track choices is filed under.
        return PlayerTracks.titleKey(playerTitle, null);
    }

    /**
     * A damaged or missing value reads as an empty object.
     */
    JSONObject playerJson(String key) {
        try {
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    void playerSetSync(int offsetMs) {
        // Clamped before it is stored and given to the player.
        int sync = PlayerTracks.clampSync(offsetMs);
        prefs.edit().putInt("audio_sync_ms", sync).apply();
        playback.setAudioDelayMs(sync);
    }

    void playerApplyStyle() {
        SubtitleStyle style = settingsStyle();
        // Window colour transparent and edge colour black; colours, edge type and sizes come from
        // the style.
        playerSubtitles.setStyle(new CaptionStyleCompat(style.foreground(),
                style.backgroundColour(), Color.TRANSPARENT, style.edgeType(), Color.BLACK, null));
        playerSubtitles.setFractionalTextSize(style.textFraction());
        playerSubtitles.setBottomPaddingFraction(style.bottomFraction());
        playerSubtitles.setApplyEmbeddedStyles(style.streamStyles());
        playerSubtitles.setApplyEmbeddedFontSizes(style.streamSizes());
    }

    /** The picture size: the channel's own when sizes are kept per channel, else the default. */
    int playerPictureMode() {
        int fallback = prefs.getInt("picture_size", PictureSize.FIT);
        // The per-channel size counts only while a live channel plays.
        return prefs.getBoolean("picture_per_channel", false) && playing() != null
                ? PictureSize.forChannel(playerJson("picture_channels"), playerChannel, fallback)
                : PictureSize.clamp(fallback);
    }

    void playerSetPicture(int mode) {
        // Per channel when live and that setting is on; otherwise the one default size.
        if (prefs.getBoolean("picture_per_channel", false) && playing() != null) {
            JSONObject channels = playerJson("picture_channels");
            PictureSize.remember(channels, playerChannel, mode, prefs.getInt("picture_size", PictureSize.FIT));
            prefs.edit().putString("picture_channels", channels.toString()).apply();
        } else {
            prefs.edit().putInt("picture_size", PictureSize.clamp(mode)).apply();
        }
        playerApplyPicture();
        // Says the mode now in force, which a per-channel lookup can decide.
        notice(PictureSize.NAMES[playerPictureMode()]);
    }

    void playerApplyPicture() {
        int mode = playerPictureMode();
        playerFrame.setResizeMode(mode == PictureSize.ZOOM ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                : mode == PictureSize.STRETCH ? AspectRatioFrameLayout.RESIZE_MODE_FILL
                : AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    void playerSleepIn(int minutes) {
        // Any earlier timer is cancelled first; 0 or less leaves it off.
        if (playerSleep != null) main.removeCallbacks(playerSleep);
        playerSleep = null;
        if (minutes <= 0) return;
        // When it fires, playback stops and the activity finishes.
        playerSleep = () -> {
            playback.stop();
            finish();
        };
        // elapsedRealtime doesn't jump with clock changes; playerOptions counts down from it.
        playerSleepAt = SystemClock.elapsedRealtime() + minutes * 60_000L;
        main.postDelayed(playerSleep, minutes * 60_000L);
    }

    /** Hands the stream to another app; a portal link is resolved first. */
    void playerExternal() {
        DirectPlayback.Stream stream = playback.stream();
        if (stream == null) return;
        // Resolved on the worker, since a portal link is resolved over the network.
        work.execute(() -> {
            String url;
            try {
                url = stream.link == null ? stream.url : stream.link.resolve();
            } catch (IOException e) {
                post(() -> notice(e.getMessage()));
                return;
            }
            post(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"));
                } catch (ActivityNotFoundException e) {
                    notice("No other app here can play this.");
                }
            });
        });
    }

    /** Picture in picture in a corner at a size of ExtraScreens.PIP_PERCENT; -1 turns it off. */
    void playerSetPip(int size) {
        // -1 keeps the stored size and just turns the corner off.
        if (size >= 0) playerScreensJson("pip_size", size);
        playerPip = size >= 0;
        // Corner or not, full screen ends here.
        playerFull = false;
        playerBar.hide();
        playerPlace();
    }

    /** The picture in picture's size and corner, kept in the prefs JSON beside ExtraScreens' keys. */
    void playerScreensJson(String key, Object value) {
        editPrefsJson(json -> {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                // A string key with a number or text always takes.
            }
        });
    }

    /** The programme after the one on now, from the live area's guide. */
    JSONObject playerNext() {
        // The guide's programmes, oldest first; the first one still to start is the next.
        JSONArray list = programmes(playerChannel);
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < list.length(); i++) {
            JSONObject programme = list.optJSONObject(i);
            if (programme != null && programme.optLong("start_timestamp") > now) return programme;
        }
        return null;
    }

    /** The bell sets or cancels the reminder as the guide does, so it is also timed. */
    void playerRemind(JSONObject programme) {
        JSONObject channel = channel(playerChannel);
        // Only a channel of the live playlist can have a reminder.
        if (channel != null) liveToggleReminder(channel, programme);
    }

    /** Several pictures at once; the channel playing moves to the first. */
    void playerWallShow(MultiLayout layout) {
        if (playerWall == null) {
            // Made once, with the buffer and passthrough set at that time.
            playerWall = new MultiScreenView(this, http, dns, playerAgent(), playerBufferMs(),
                    prefs.getInt("audio_passthrough", DirectPlayback.PASSTHROUGH_AUTO));
        }
        // Fresh means the wall isn't on screen yet.
        boolean fresh = playerWall.getParent() == null;
        if (fresh) root.addView(playerWall, new FrameLayout.LayoutParams(-1, -1));
        playerWall.show(layout);
        JSONObject channel = playing() == null ? null : channel(playerChannel);
        // Only on first show does the main player stop and its channel move to screen 0.
        if (fresh && channel != null) {
            playback.stop();
            playerWallSet(0, channel);
        }
    }

    void playerWallSet(int index, JSONObject channel) {
        DirectPlayback.Stream stream = liveStream(channel);
        if (stream == null) return;
        // Named after the live playlist, whose channels the wall plays.
        JSONObject playlist = store.playlist(liveId());
        String source = playlist == null ? "" : playlist.optString("name");
        playerWall.set(index, new MultiScreenView.Pick(liveId(), source, channel.optString("name"), stream));
        List<String> sources = new ArrayList<>();
        // Every filled screen counts toward its playlist's streams.
        for (int i = 0; i < playerWall.count(); i++) {
            if (playerWall.pick(i) != null) sources.add(playerWall.pick(i).playlistName);
        }
        List<ExtraScreens.Use> uses = new ArrayList<>();
        for (Map.Entry<String, Integer> use : ExtraScreens.count(sources).entrySet()) {
            // Each playlist's stream count is checked against the limit set for extra screens.
            uses.add(new ExtraScreens.Use(use.getKey(), use.getValue(), ExtraScreens.limit(0, prefsJson())));
        }
        String warning = ExtraScreens.warning(uses);
        if (warning != null) notice(warning);
    }

    boolean playerWallKey(int key, KeyEvent event, boolean down) {
        int direction = key == KeyEvent.KEYCODE_DPAD_LEFT ? MultiLayout.LEFT
                : key == KeyEvent.KEYCODE_DPAD_RIGHT ? MultiLayout.RIGHT
                : key == KeyEvent.KEYCODE_DPAD_UP ? MultiLayout.UP
                : key == KeyEvent.KEYCODE_DPAD_DOWN ? MultiLayout.DOWN : -1;
        boolean ok = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
        // Keys other than arrows, OK and Back pass on.
        if (direction < 0 && !ok && key != KeyEvent.KEYCODE_BACK) return false;
        if (down) {
            // Arrows move on each press, repeats included.
            if (direction >= 0) playerWall.move(direction);
            if (event.getRepeatCount() == 0) playerPressed = key;
        } else if (playerPressed == key) {
            playerPressed = 0;
            // OK and Back act on the release of a press seen here.
            if (ok) playerWallMenu(playerWall.selected());
            if (key == KeyEvent.KEYCODE_BACK) playerWallClose();
        }
        return true;
    }

    /** OK on a screen: a channel for an empty one; sound, change, full screen or close for another. */
    void playerWallMenu(int index) {
        List<JSONObject> list = channels();
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) names[i] = list.get(i).optString("name");
        AlertDialog.Builder channels = new AlertDialog.Builder(this).setTitle("Screen " + (index + 1))
                .setItems(names, (dialog, which) -> playerWallSet(index, list.get(which)));
        // An empty screen goes straight to choosing a channel.
        if (playerWall.pick(index) == null) {
            channels.show();
            return;
        }
        new AlertDialog.Builder(this).setTitle(playerWall.pick(index).name)
                .setItems(new String[] {"Sound from this screen", "Choose another channel", "Watch full screen",
                        "Close this screen"}, (dialog, which) -> {
                    if (which == 0) playerWall.setSound(index);
                    if (which == 1) channels.show();
                    if (which == 2) {
                        // The sound moves to this screen first, so closing the wall plays it full
                        // screen.
                        playerWall.setSound(index);
                        playerWallClose();
                    }
                    if (which == 3) playerWall.clear(index);
                }).show();
    }

    /** Back from the wall: the screen with the sound goes on full screen. */
    void playerWallClose() {
        // The sound index is used only when it is within the screen count.
        MultiScreenView.Pick sound = playerWall.count() > playerWall.sound() ? playerWall.pick(playerWall.sound()) : null;
        playerWall.releaseAll();
        root.removeView(playerWall);
        // Only a channel of the live playlist can continue full screen.
        JSONObject channel = sound == null ? null : channel(sound.stream.id);
        if (channel == null) {
            playerLeave();
            return;
        }
        // Cleared, so playerTune leaves playerPrevious as it was before the wall.
        playerChannel = null;
        playerTune(channel);
        playerFullScreen(true);
    }

    /** Switches the display to a mode whose refresh rate suits the stream, not too often. */
    void playerFrameRate(float frameRate) {
        // Does nothing unless Match frame rate is on.
        if (!prefs.getBoolean("frame_rate", false)) return;
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode now = display.getMode();
        List<FrameRateMatch.Mode> modes = new ArrayList<>();
        for (Display.Mode mode : display.getSupportedModes()) {
            modes.add(new FrameRateMatch.Mode(mode.getModeId(), mode.getPhysicalWidth(), mode.getPhysicalHeight(),
                    mode.getRefreshRate()));
        }
        // -1 when no mode suits better than the current one.
        int id = FrameRateMatch.pick(modes, new FrameRateMatch.Mode(now.getModeId(), now.getPhysicalWidth(),
                now.getPhysicalHeight(), now.getRefreshRate()), frameRate);
        long at = SystemClock.elapsedRealtime();
        // Switches older than the window no longer count.
        playerSwitches.removeIf(time -> at - time >= FrameRateMatch.SWITCH_WINDOW_MS);
        // Nothing to switch to, or too many switches in the window: left as it is.
        if (id < 0 || FrameRateMatch.tooMany(playerSwitches, at)) return;
        playerSwitches.add(at);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window asks for that display mode, and the system makes the switch.
        params.preferredDisplayModeId = id;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a stream that was actually playing resumes later.
        playerResume = playback != null && playback.stream() != null && playback.playing();
        if (playerResume) playback.setPlaying(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playerResume) playback.setPlaying(true);
        // Cleared, so a second resume without a pause doesn't play again.
        playerResume = false;
    }

    void releasePlayer() {
        if (playback == null) return;
        // Pending timers go first, so nothing runs on a released player.
        if (playerSleep != null) main.removeCallbacks(playerSleep);
        main.removeCallbacks(playerInfoHide);
        playerBar.hide();
        if (playerWall != null) playerWall.releaseAll();
        playback.release();
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(playerNetwork);
    }

    /** The Movies and Shows screens. */
    VodBrowser vodMovies, vodShows;
    /** What the catalogue serves: profile, playlist, its connection, hidden categories and rows. */
    String vodServing = "";
    /** The title playing: its progress handle, public item, and what the player last reported. */
    VodCatalogue.Watch vodWatch;
    /**
     * The title playing, as the catalogue described it.
     */
    JSONObject vodItem;
    /**
     * Position and duration in ms; the saved and started times are uptimeMillis.
     */
    long vodPosition, vodDuration, vodSavedAt, vodStartedAt;
    /**
     * The play state last told to Trakt.
     */
    boolean vodRunning;
    /** The intro to offer skipping, once SkipIntro found one. */
    SkipIntro.Span vodIntro;
    /** The next episode: null until looked up in the credits, "" for none; its label and countdown. */
    String vodNext, vodNextLabel = "";
    /**
     * uptimeMillis when the up-next countdown ends, 0 when none runs.
     */
    long vodCountdown;
    /** The skip-intro or up-next hint over the player; OK on it acts. */
    Button vodHint;
    /**
     * Made once and reused for each trailer.
     */
    TrailerView vodTrailer;
    /**
     * One Runnable, so removeCallbacks stops the ticker.
     */
    final Runnable vodTicker = this::vodTick;

    void joinVod() {
        // Each VodHost makes a browser and its screen; only the browser is kept, and its parent is
        // that screen.
        vodMovies = new VodHost().browser;
        vodShows = new VodHost().browser;
        destinations[NAV_MOVIES] = new Destination(getString(R.string.nav_movies), R.drawable.nav_icon_movies,
                () -> vodScreen(vodMovies, "movie"), () -> vodBack(vodMovies));
        destinations[NAV_SHOWS] = new Destination(getString(R.string.nav_shows), R.drawable.nav_icon_shows,
                () -> vodScreen(vodShows, "series"), () -> vodBack(vodShows));
        // Both screens hear about every poster and filter by their own tags.
        artworkReady.add(key -> {
            vodMovies.artworkReady(key);
            vodShows.artworkReady(key);
        });
        artworkMissing.add(key -> {
            vodMovies.artworkMissing(key);
            vodShows.artworkMissing(key);
        });
        // Added or switched playlists may change which library is served.
        channelsChanged.add(this::vodPlaylistsChanged);
        vodPlaylistsChanged();
    }

    /** One screen's answers: the catalogue off the UI thread, art, play, saved lists, trailers. */
    final class VodHost implements VodBrowser.Host {
        final VodBrowser browser = new VodBrowser(StandaloneActivity.this, this);

        VodHost() {
            // The browser asks whether the bar has focus through this.
            browser.barFocused = StandaloneActivity.this::navFocused;
            // The screen holds the browse panel over the browser.
            FrameLayout screen = new FrameLayout(StandaloneActivity.this);
            screen.addView(browser);
            screen.addView(browser.browsePanel);
        }

        @Override public void request(String path, JSONObject body, VodBrowser.Result result) {
            // The catalogue may read files or the network, so it answers on the worker.
            work.execute(() -> {
                try {
                    // The browser's refresh reads an M3U or Stalker library from its source again.
                    if (path.equals("/api/playlists/refresh")) vodSaveLibrary(store.playlist(vodPlaylistId()), false);
                    JSONObject answer = catalogue.request(path, body);
                    // Answers post back to the browser on main.
                    post(() -> result.done(answer));
                } catch (IOException | RuntimeException e) {
                    // The failure's message shows in the browser.
                    post(() -> browser.error(e.getMessage()));
                }
            });
        }

        @Override public void menu() {
            focusNav();
        }

        @Override public void artwork(JSONObject item, ImageView target) {
            StandaloneActivity.this.artwork(item.optString("poster"), target);
        }

        @Override public void play(String id, boolean fromStart) {
            playVod(id, fromStart);
        }

        @Override public void prefetch(JSONObject item) {
            // Prefetches a title's details so opening it is quicker.
            work.execute(() -> catalogue.prefetch(item.optString("id")));
        }

        @Override public JSONArray savedItems(String list, String kind) {
            return savedVodItems(list, kind);
        }

        @Override public boolean saved(String list, String id) {
            return savedVod(list, id);
        }

        @Override public boolean toggleSaved(String list, JSONObject item) {
            return toggleSavedVod(list, item);
        }

        @Override public String ratingCountry() {
            return prefs.getString("rating_country", "");
        }

        @Override public void trailer(String url) {
            vodTrailer(url);
        }

        @Override public void hideCategory(String kind, String category) {
            String id = vodPlaylistId();
            Set<String> hidden = store.vodHidden(id);
            // Stored as kind|category, for example "movie|Horror".
            hidden.add(kind + "|" + category);
            store.setVodHidden(id, hidden);
            catalogue.hide(hidden);
            // vodServing is brought up to date here, so vodUse doesn't mistake the hide for a new
            // playlist.
            vodServing = vodServed();
            browser.forgetRows();
            browser.categoryHidden(category);
        }
    }

    /** The screen as the bar opens it, on the playlist it should serve. */
    View vodScreen(VodBrowser browser, String kind) {
        // The catalogue is checked against the playlist before the screen shows.
        vodUse();
        preview(browser.preview);
        browser.show(kind, false);
        // The screen VodHost made around the browser.
        return (View) browser.getParent();
    }

    boolean vodBack(VodBrowser browser) {
        // An open browse panel takes Back first; otherwise the browser goes back a level.
        if (!browser.browsePanelOpen()) return browser.back();
        browser.panelBack();
        return true;
    }

    /** The default VOD playlist, else the active one. */
    String vodPlaylistId() {
        String id = store.defaultVod();
        // An empty default means the active playlist serves VOD.
        return id.isEmpty() ? store.activeId() : id;
    }

    String vodServed() {
        String id = vodPlaylistId();
        JSONObject config = id.isEmpty() ? null : store.playlist(id);
        // A fingerprint, one line each, of profile, playlist id, its address, the sorted hidden
        // categories and its rows; empty without a playlist.
        return config == null ? "" : store.profileId() + "\n" + id + "\n" + VodCatalogue.Scope.address(config)
                + "\n" + new TreeSet<>(store.vodHidden(id)) + "\n" + store.vodRows(id);
    }

    /** Points the catalogue at the VOD playlist when it, its rows or the profile changed, and
     *  builds its rows ahead; true when it changed. */
    boolean vodUse() {
        String served = vodServed();
        // Same fingerprint: the catalogue already serves it.
        if (served.equals(vodServing)) return false;
        vodServing = served;
        String id = vodPlaylistId();
        JSONObject config = served.isEmpty() ? null : store.playlist(id);
        Set<String> hidden = store.vodHidden(id);
        JSONObject rows = store.vodRows(id);
        // Profile, hidden categories and row layout are set before the config, so use sees them
        // all.
        catalogue.useProfile(store.profileId());
        catalogue.hide(hidden);
        catalogue.layout(rows);
        catalogue.use(config);
        vodMovies.connectionChanged();
        vodShows.connectionChanged();
        // null when there is nothing to prepare.
        VodCatalogue.Scope scope = catalogue.scope(config, hidden, rows);
        // Rows are built ahead on the worker and handed to the screen of their kind.
        if (scope != null) work.execute(() -> catalogue.prepare(scope, (kind, answer) -> post(() ->
                (kind.equals("series") ? vodShows : vodMovies).preloadRows(kind, answer))));
        return true;
    }

    /** A playlist was added, refreshed or switched: serve the VOD one, and save the on-demand part
     *  of M3U, file and Stalker playlists whose channels are newer than their library. */
    void vodPlaylistsChanged() {
        // A changed served library starts the screen showing over.
        if (vodUse()) vodReshow();
        for (JSONObject playlist : store.playlists()) {
            String type = playlist.optString("type"), name = playlist.optString("id").replaceAll("[^A-Za-z0-9_-]", "_");
            // Only M3U, file and portal playlists have a saved library; Xtream is read live.
            if (!type.equals("m3u") && !type.equals("file") && !type.equals("stalker")) continue;
            File library = new File(new File(getFilesDir(), "vod"), name + ".json");
            // M3U and file libraries are saved with their channels; a portal's is read after them.
            if (library.isFile() && (!type.equals("stalker") || library.lastModified()
                    >= new File(new File(getFilesDir(), "playlists"), name + ".json").lastModified())) continue;
            work.execute(() -> vodSaveLibrary(playlist, true));
        }
    }

    /** The shown screen starts over on what the catalogue now serves. */
    void vodReshow() {
        if (current == NAV_MOVIES) vodMovies.show("movie", false);
        if (current == NAV_SHOWS) vodShows.show("series", false);
    }

    /** Off the UI thread: the playlist's movies and shows from its M3U text or Stalker portal. */
    void vodSaveLibrary(JSONObject playlist, boolean reshow) {
        // Xtream has no library to save; a missing playlist neither.
        if (playlist == null || playlist.optString("type").equals("xtream")) return;
        String id = playlist.optString("id"), url = playlist.optString("url"), path = playlist.optString("path");
        try {
            List<JSONObject> items;
            if (playlist.optString("type").equals("stalker")) {
                items = Stalker.client(http, playlist).vod(id);
            } else if (!path.isEmpty()) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(
                        getContentResolver().openInputStream(Uri.parse(path)), "UTF-8"))) {
                    // A file has no base URL, so "" is passed.
                    items = M3uParser.parse(in, "", id).vod;
                }
            } else {
                try (Response response = http.newCall(new Request.Builder().url(M3uParser.downloadLink(url)).build()).execute()) {
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException("The playlist link answered with an error (" + response.code() + ").");
                    }
                    // The body's charStream is read inside the response's try, which closes it.
                    items = M3uParser.parse(new BufferedReader(response.body().charStream()), url, id).vod;
                }
            }
            catalogue.saveM3u(id, items);
        } catch (IOException | RuntimeException e) {
            // The browser's own refresh is told why; a background save just stops.
            if (!reshow) throw new RuntimeException(playlistReason(e), e);
            return;
        }
        if (reshow) post(() -> {
            // Only the playlist still serving VOD reshows.
            if (!id.equals(vodPlaylistId())) return;
            vodMovies.connectionChanged();
            vodShows.connectionChanged();
            vodReshow();
        });
    }

    /** Opens a movie's or show's details. */
    void openTitle(JSONObject item) {
        // A series opens its page; anything else opens as a movie.
        if (item.optString("kind").equals("series")) openShow(item.optString("id"));
        else vodMovies.openMovie(item, () -> { });
    }

    void openShow(String id) {
        // The second callback opens Shows, then the episodes of this show.
        vodShows.openShowOver(id, () -> { }, () -> {
            open(NAV_SHOWS);
            vodShows.openEpisodes(id);
        });
    }

    /** Movies or Shows, filtered by a search. kind is "movie" or "series". */
    void browseLibrary(String kind, String query) {
        boolean shows = kind.equals("series");
        // The matching place opens first, then its browser searches.
        open(shows ? NAV_SHOWS : NAV_MOVIES);
        (shows ? vodShows : vodMovies).searchFor(query);
    }

    /** Plays or resumes a movie or episode. */
    void playVod(String id, boolean fromStart) {
        // The profile is read on main before the worker uses it.
        String profile = store.profileId();
        work.execute(() -> {
            VodCatalogue.Start start = catalogue.start(profile, id);
            post(() -> {
                // Whatever title played is stopped and saved first.
                vodStop();
                if (start == null) {
                    // No start: the title changed under the catalogue.
                    notice(getString(R.string.vod_error, VodCatalogue.CHANGED));
                    return;
                }
                vodWatch = start.watch;
                vodItem = start.title == null ? new JSONObject() : start.title;
                // Every per-title field is reset for the new one.
                vodPosition = vodDuration = 0;
                vodSavedAt = vodStartedAt = SystemClock.uptimeMillis();
                vodIntro = null;
                vodNext = null;
                vodCountdown = 0;
                // fromStart plays from 0; otherwise from the saved resume point.
                playStream(start.stream, fromStart ? 0 : start.resumeMs, GuideTokens.vodTitle(vodItem));
                // Only episodes look for an intro to skip.
                if (vodItem.optString("kind").equals("episode")) {
                    VodCatalogue.Watch watch = vodWatch;
                    JSONObject episode = vodItem;
                    work.execute(() -> {
                        SkipIntro.Span span = SkipIntro.lookup(http, episode, (long) (episode.optDouble("duration") * 1000));
                        post(() -> {
                            // Kept only if the same title still plays.
                            if (vodWatch == watch) vodIntro = span;
                        });
                    });
                }
                // The ticker begins a second later.
                main.postDelayed(vodTicker, 1000);
            });
        });
    }

    /** The activity's player, while its stream is the title's. */
    Player vodMainPlayer() {
        // null whenever the player plays something else, so the ticker can tell the title has
        // moved on.
        return playback != null && playback.stream() != null && vodWatch != null
                && playback.stream().id.equals(vodWatch.id) ? playback.player() : null;
    }

    /** Each second while a title plays: progress every 10 s, the skip-intro hint, and up next in
     *  the credits with its countdown to autoplay. The player closing or moving on ends it. */
    void vodTick() {
        if (vodWatch == null) return;
        long now = SystemClock.uptimeMillis();
        Player player = vodMainPlayer();
        // The player gone: stop if the title had played (a duration is known) or after 60 s of
        // waiting for it.
        if (player == null && (vodDuration > 0 || now - vodStartedAt > 60_000)) {
            vodStop();
            return;
        }
        // Rearmed before the early returns below, which only skip this second's work.
        main.postDelayed(vodTicker, 1000);
        // No duration yet: nothing to save or offer.
        if (player == null || player.getDuration() <= 0) return;
        vodPosition = player.getCurrentPosition();
        vodDuration = player.getDuration();
        // At the end, the next episode plays with autoplay on; otherwise the title stops.
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            if (vodNext != null && !vodNext.isEmpty() && prefs.getBoolean("autoplay", true)) vodPlayNext();
            else vodStop();
            return;
        }
        // Trakt hears start and pause as the play state changes.
        if (player.getPlayWhenReady() != vodRunning) {
            vodRunning = !vodRunning;
            scrobble(vodItem, vodRunning ? "start" : "pause", vodPosition, vodDuration);
        }
        // Progress is saved every 10 s.
        if (now - vodSavedAt >= 10_000) vodSave();
        boolean credits = vodItem.optString("kind").equals("episode") && UpNext.inCredits(vodPosition, vodDuration, 0);
        if (credits && vodNext == null) {
            // "" marks the lookup as started, so it runs once per title.
            vodNext = "";
            VodCatalogue.Watch watch = vodWatch;
            String id = vodItem.optString("id");
            work.execute(() -> {
                String next = catalogue.upNext(id);
                JSONObject episode = next.isEmpty() ? null : catalogue.title(next);
                post(() -> {
                    // Dropped if another title plays or no next episode exists.
                    if (vodWatch != watch || episode == null) return;
                    vodNext = next;
                    vodNextLabel = getString(R.string.vod_play_episode, getString(R.string.episode_code,
                            episode.optInt("season"), episode.optInt("episode")));
                });
            });
        }
        boolean autoplay = prefs.getBoolean("autoplay", true);
        boolean offered = credits && vodNext != null && !vodNext.isEmpty();
        // The countdown starts when the offer first shows and resets when it goes.
        if (!offered) vodCountdown = 0;
        else if (vodCountdown == 0) vodCountdown = now + UpNext.COUNTDOWN_MS;
        // With autoplay on, the next episode plays when the countdown ends.
        if (offered && autoplay && now >= vodCountdown) {
            vodPlayNext();
            return;
        }
        // Skip intro wins over up next; with autoplay off, up next shows just its label.
        vodHint(SkipIntro.offered(vodIntro, vodPosition) ? "Skip intro" : !offered ? null : autoplay
                ? getString(R.string.joined, vodNextLabel, UpNext.secondsLeft(vodCountdown - now) + " s") : vodNextLabel);
    }

    /** Saves where the title is, off the UI thread, and shows it on the screens' tiles. */
    void vodSave() {
        VodCatalogue.Watch watch = vodWatch;
        // Copied, so the worker saves this moment's values.
        long position = vodPosition, duration = vodDuration;
        // Reset now, so the ticker doesn't save again while this one runs.
        vodSavedAt = SystemClock.uptimeMillis();
        work.execute(() -> {
            JSONObject update = catalogue.progress(watch, position, duration);
            post(() -> {
                vodMovies.progress(update);
                vodShows.progress(update);
            });
        });
    }

    /** Playback of the title ended or moved on: its last position is saved. */
    void vodStop() {
        // The ticker and hint stop even with no title, as playVod calls this first.
        main.removeCallbacks(vodTicker);
        vodHint(null);
        if (vodWatch == null) return;
        // A title that never got a duration is neither saved nor scrobbled.
        if (vodDuration > 0) {
            vodSave();
            scrobble(vodItem, "stop", vodPosition, vodDuration);
        }
        vodWatch = null;
        vodRunning = false;
    }

    /** Shows the hint over the player, taking focus so OK acts on it; null hides it. */
    void vodHint(String text) {
        if (text == null) {
            // Hidden, not removed, so it is ready for next time.
            if (vodHint != null) vodHint.setVisibility(View.GONE);
            return;
        }
        if (vodHint == null) {
            vodHint = new Button(this);
            vodHint.setAllCaps(false);
            GuideTokens.pill(vodHint, true);
            // A high elevation keeps it above the picture and overlays.
            vodHint.setElevation(dp(240));
            vodHint.setOnClickListener(v -> vodHintChosen());
        }
        // Moved to root when elsewhere, for example after root was cleared.
        if (vodHint.getParent() != root) {
            if (vodHint.getParent() != null) ((ViewGroup) vodHint.getParent()).removeView(vodHint);
            FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    dp(46), Gravity.BOTTOM | Gravity.END);
            place.setMargins(0, 0, dp(48), dp(48));
            root.addView(vodHint, place);
        }
        boolean appearing = vodHint.getVisibility() != View.VISIBLE;
        vodHint.setText(text);
        vodHint.setVisibility(View.VISIBLE);
        // Focus only when it first appears, so OK acts on it without stealing focus on each
        // update.
        if (appearing) vodHint.requestFocus();
    }

    /** OK on the hint: past the intro, or on to the next episode. */
    void vodHintChosen() {
        Player player = vodMainPlayer();
        // Skipping the intro comes first, while it is offered.
        if (player != null && SkipIntro.offered(vodIntro, player.getCurrentPosition())) {
            player.seekTo(vodIntro.endMs);
            vodHint(null);
        } else if (vodNext != null && !vodNext.isEmpty()) {
            vodPlayNext();
        }
    }

    /** Ends this episode where it is and plays the next one. */
    void vodPlayNext() {
        // Read before vodStop clears the title.
        String next = vodNext;
        vodStop();
        playVod(next, false);
    }

    /** Plays a trailer full screen over the details; Back or its end closes it. */
    void vodTrailer(String youtubeId) {
        if (youtubeId == null || youtubeId.isEmpty()) {
            notice(getString(R.string.vod_trailer_missing));
            return;
        }
        // One view, reused from trailer to trailer.
        if (vodTrailer == null) vodTrailer = new TrailerView(this);
        if (vodTrailer.getParent() != null) ((ViewGroup) vodTrailer.getParent()).removeView(vodTrailer);
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        dialog.setContentView(vodTrailer);
        // Back cancels the dialog and closes the trailer.
        dialog.setOnCancelListener(d -> vodTrailer.close());
        // Play/pause on its release toggles the trailer when it can.
        dialog.setOnKeyListener((d, code, event) -> code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                && event.getAction() == KeyEvent.ACTION_UP && vodTrailer.toggle());
        dialog.show();
        vodTrailer.play(youtubeId, new TrailerView.Listener() {
            @Override public void closed() {
                dialog.dismiss();
            }

            @Override public void unavailable(String reason) {
                dialog.dismiss();
                notice(getString(R.string.joined, getString(R.string.vod_trailer_failed), reason));
            }
        });
    }

    static boolean servedPlaylist(Set ids, String id) {
        return ids.contains(id);
    }

    /** A saved list's items of one kind that the served playlist holds. */
    JSONArray savedVodItems(String list, String kind) {
        // A one-id set: only items of the playlist serving VOD are kept.
        Set<String> playlists = new HashSet<>(Collections.singleton(vodPlaylistId()));
        Predicate<String> served = new ServedPlaylist(playlists);
        JSONArray items = store.vodLists().items(list, kind), out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            // Each item carries playlist_id, compared against the served one.
            if (served.test(items.optJSONObject(i).optString("playlist_id"))) out.put(items.optJSONObject(i));
        }
        return out;
    }

    /** The "favourites" or "later" list of VOD items. */
    boolean savedVod(String list, String id) {
        return store.vodLists().has(list, id);
    }

    boolean toggleSavedVod(String list, JSONObject item) {
        VodLists lists = store.vodLists();
        boolean saved = lists.toggle(list, item);
        // Saved at once, so the toggle lasts.
        store.saveVodLists(lists);
        return saved;
    }

    void releaseVod() {
        main.removeCallbacks(vodTicker);
        // Saved here on the UI thread, because the pool shuts down next.
        if (vodWatch != null && vodDuration > 0) catalogue.progress(vodWatch, vodPosition, vodDuration);
        vodWatch = null;
        if (vodTrailer != null) vodTrailer.release();
    }

    HomeScreen home;

    void joinHome() {
        home = new HomeScreen(this, new HomeScreen.Host() {
            @Override public void tune(String channelId) {
                // Tunes, then updates the hero with what is on.
                StandaloneActivity.this.tune(channelId);
                homeHero(channelId);
            }

            @Override public void watchLive() {
                String id = playing();
                // Nothing playing: the last channel watched.
                if (id == null || id.isEmpty()) id = store.lastChannel();
                // No channel at all: the guide opens instead.
                if (id.isEmpty()) {
                    StandaloneActivity.this.open(NAV_LIVE);
                    return;
                }
                // Full screen first, so tune plays there.
                preview(null);
                StandaloneActivity.this.tune(id);
            }

            @Override public void openGuide() {
                StandaloneActivity.this.open(NAV_LIVE);
            }

            @Override public void fetchGuide(String channelId) {
                liveFetch(channelId);
                // The hero updates when the channel playing gets programmes.
                if (channelId.equals(playing())) homeHero(channelId);
            }

            @Override public JSONObject now(String channelId) {
                return nowOn(channelId);
            }

            @Override public void logo(JSONObject channel, ImageView into, Runnable onMiss) {
                StandaloneActivity.this.logo(channel, into);
                // No logo URL: the home screen draws its own placeholder.
                if (channel.optString("logo").isEmpty()) onMiss.run();
            }

            @Override public List<JSONObject> favourites() {
                return homeChannels(store.favourites());
            }

            @Override public List<JSONObject> recent() {
                return homeChannels(tvGuide.recentIds());
            }

            @Override public void continueWatching(VodBrowser.Result result) {
                // At most 16 titles to continue.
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
        // Home refreshes only while it is the open place.
        channelsChanged.add(() -> {
            if (current == NAV_HOME) home.refresh();
        });
        destinations[NAV_HOME] = new Destination(getString(R.string.nav_home), R.drawable.nav_icon_home, () -> {
            // The picture goes into Home's preview on each open.
            preview(home.preview);
            home.refresh();
            homeHero(playing());
            return home;
        }, null);
    }

    /** The hero shows the live channel and what is on it now. */
    void homeHero(String channelId) {
        // No channel, or one not in the live playlist, clears the hero.
        JSONObject channel = channelId == null ? null : channel(channelId);
        home.update(channel == null ? null : channel.optString("name"), channel == null ? null : nowOn(channelId));
    }

    /** The live playlist's channels with these ids, in their order. */
    List<JSONObject> homeChannels(List<String> ids) {
        Map<String, JSONObject> byId = new HashMap<>();
        // Only ids of the live playlist's channels are kept, in the given order.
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
                // Any exception becomes null, which the caller shows as a failure.
                value = answer.call();
            } catch (Exception e) {
                value = null;
            }
            JSONObject done = value;
            post(() -> result.done(done));
        });
    }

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
                // The query is URI-encoded before going into the path.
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
                // Opening Live first puts the preview in place before tuning.
                open(NAV_LIVE);
                tune(id);
            }

            @Override public void programme(String channelId, long start) {
                // A programme result tunes its channel; its start isn't used.
                channel(channelId);
            }

            @Override public void movie(JSONObject item) {
                openTitle(item);
            }

            @Override public void show(String id) {
                openShow(id);
            }

            @Override public void browseAll(String type, String query) {
                // Live results open the guide; movies and shows open their browser with the query.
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
            // Index 0 watches; 1 toggles the favourite; 2 cancels.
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
        // Only voice search asks for a permission here.
        if (requestCode == VoiceSearch.PERMISSION_REQUEST) {
            search.voicePermission(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    void releaseSearch() {
        search.shutdown();
    }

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
        // A new live playlist makes the guide start over.
        channelsChanged.add(sportsGuide::reset);
        // The tracker reports changes on main.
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
            // A playlist exists when the live id isn't empty.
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
                // true marks the answer as complete.
                post(() -> callback.done(airings, true));
            });
        }

        @Override public void programmes(String family, SportsGuide.Programmes callback) {
            work.execute(() -> {
                // Programmes of a sport family across the live playlist's channels, from now on.
                List<GameChannels.Airing> found = GameChannels.sport(family, StandaloneActivity.this.channels(),
                        StandaloneActivity.this::programmes, System.currentTimeMillis() / 1000);
                post(() -> callback.done(found));
            });
        }

        @Override public void matchDetails(SportsFeed.Game game) {
            sportsMatchDetails(game);
        }

        @Override public void choose(String title, List<GameChannels.Airing> airings, long start) {
            sportsChoose(title, airings);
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
            // Airings first, then the labels, then the score toggle; a click index picks among
            // them in that order.
            List<String> items = new ArrayList<>(sportsRows(airings));
            items.addAll(labels);
            items.add(spoilerFree() ? "Show scores" : "Hide scores");
            new AlertDialog.Builder(StandaloneActivity.this).setTitle(title)
                    .setItems(items.toArray(new String[0]), (dialog, which) -> {
                        if (which < airings.size()) tune(airings.get(which).channelId);
                        else if (which - airings.size() < actions.size()) actions.get(which - airings.size()).run();
                        else {
                            // Toggling spoilers resets the guide and refreshes the scores.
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
        // Synchronised, since each league's worker adds to it.
        List<SportsFeed.Game> games = Collections.synchronizedList(new ArrayList<>());
        // Holds one failure reason; any league's will do.
        String[] error = {null};
        AtomicInteger left = new AtomicInteger(leagues.size());
        AtomicInteger failed = new AtomicInteger();
        long now = System.currentTimeMillis();
        // No leagues: answered at once with an empty list.
        if (leagues.isEmpty()) post(() -> callback.done(new ArrayList<>(), null));
        for (SportsLeagues.League league : leagues) work.execute(() -> {
            try {
                games.addAll(fixtures ? sportsFeed.fixtures(league, now, SportsGuide.DAYS)
                        : sportsFeed.scoreboard(league, false));
            } catch (IOException e) {
                error[0] = SportsGuide.reason(e);
                failed.incrementAndGet();
            }
            // Only the last worker to finish sorts and answers.
            if (left.decrementAndGet() > 0) return;
            List<SportsFeed.Game> all = new ArrayList<>(games);
            all.sort((a, b) -> Long.compare(a.start, b.start));
            // Preferred sports come first, each game in start order.
            List<SportsFeed.Game> ranked = SportsPreferred.ordered(prefsJson(), all, game -> game.league.family);
            // An error only when every league failed; with 3 leagues and 2 failures, the games
            // come without one.
            String reason = failed.get() == leagues.size() ? error[0] : null;
            post(() -> callback.done(ranked, reason));
        });
    }

    /** The channels of the live playlist airing each game, keyed by game id. Off the main thread. */
    Map<String, List<GameChannels.Airing>> sportsAirings(List<SportsFeed.Game> games) {
        // Matched against programmes from now on, as seconds.
        return GameChannels.games(games, channels(), this::programmes, System.currentTimeMillis() / 1000);
    }

    /** Looks up one game's channels and hands its airings and the map on, unless a newer look-up began. */
    void sportsLookUp(SportsFeed.Game game, BiConsumer<List, Map> next) {
        // Each look-up gets a new revision; an older one's answer is dropped.
        Consumer<Map> found = new SportsAiringsReceiver(this, ++sportsLookups, game, next);
        work.execute(() -> {
            Map<String, List<GameChannels.Airing>> airings = sportsAirings(Collections.singletonList(game));
            post(() -> found.accept(airings));
        });
    }

    /** "Channel · programme" for each airing. */
    List<String> sportsRows(List<GameChannels.Airing> airings) {
        List<String> rows = new ArrayList<>();
        // Just the channel name when the airing has no title.
        for (GameChannels.Airing a : airings) rows.add(a.title.isEmpty() ? a.channelName : a.channelName + " · " + a.title);
        return rows;
    }

    /** The channel picker: the picked channel plays. */
    void sportsChoose(String title, List<GameChannels.Airing> airings) {
        // No channels: the user is told instead of seeing an empty list.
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
        // Only an unfinished game offers Watch.
        if (!game.finished()) dialog.setPositiveButton("Watch", (d, which) ->
                sportsLookUp(game, new SportsGuideChooser(this, game)));
        dialog.show();
        // Details and table load on the worker after the dialog shows.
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
    static void sportsGuideChoose(StandaloneActivity app, SportsFeed.Game game,
            List airings, Map channels) {
        app.sportsChoose(SportsGuide.title(game), airings);
    }

    /** Step one of a two-step look-up: the map arrived; hand it on with the airings. */
    static void sportsLookedUp(StandaloneActivity app, int revision,
            SportsFeed.Game game, BiConsumer next, Map channels) {
        // A newer look-up began: this answer is dropped.
        if (revision != app.sportsLookups) return;
        List airings = (List) channels.get(game.id);
        // A game with no airings gets an empty list.
        next.accept(airings == null ? new ArrayList<>() : airings, channels);
    }

    /** A game's airings and channel map, handed to the panel's channel picker. */
    static void sportsPanelChannels(StandaloneActivity app, SportsFeed.Game game,
            List airings, Map channels) {
        if (airings.isEmpty()) {
            app.notice(app.getString(R.string.sports_guide_no_channels, SportsGuide.title(game)));
            return;
        }
        String playing = app.playing();
        List<SportsPanel.ChannelRow> rows = new ArrayList<>();
        for (Object each : airings) {
            GameChannels.Airing a = (GameChannels.Airing) each;
            // The channel already playing is marked in its row.
            rows.add(new SportsPanel.ChannelRow(a.channelId, a.channelName, a.title, a.channelId.equals(playing)));
        }
        app.sportsPanel.openChannels(game, rows);
        app.sportsRefresh();
    }

    /** A channel started playing a programme (null when none or VOD): the live scores follow it. */
    void watchingChanged(JSONObject channel, JSONObject programme) {
        // A new programme ends browsing and closes the controls.
        sportsPanel.endBrowsing();
        sportsPanel.closeControls();
        sportsClock.clear();
        if (channel == null || !prefs.getBoolean("sports", true)) {
            // No channel, or scores off: the screen goes away and the tracker watches nothing.
            sportsScreen = false;
            sportsTracker.watch("", "", "", "");
        } else {
            // The screen stays on once wanted and turns on when the edition allows it.
            sportsScreen |= Entitlements.current().allows(Entitlements.Feature.SPORTS_SCREEN);
            String name = channel.optString("name");
            String title = programme == null ? name : programme.optString("title");
            String start = programme == null ? "" : programme.optString("start_timestamp");
            // The key joins channel id, programme start and title, so the same programme is
            // matched once.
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
        // Turned on without a matched or generic state, the tracker's note says why.
        if (sportsScreen && !state.matched() && !state.generic()) notice(state.note);
        sportsRefresh();
    }

    void sportsChanged(SportsTracker.State state) {
        SportsFeed.Game game = state.game;
        // Details load again when the game changes or its scoreboard reading does; field games are
        // skipped.
        if (sportsScreen && game != null && !game.field() && (!game.id.equals(sportsDetailsFor) || state.updated != sportsDetailsAt)) {
            sportsDetailsFor = game.id;
            sportsDetailsAt = state.updated;
            work.execute(() -> {
                try {
                    MatchDetails details = sportsFeed.details(state.league, game);
                    details.table = sportsFeed.table(state.league, game);
                    post(() -> {
                        // Shown only for the game last asked about.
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
        // -1 stands for Auto, 0 for Off, any other value for seconds.
        return prefs.getInt("sports_delay", -1);
    }

    long sportsDelayMs() {
        int seconds = sportsDelaySeconds();
        // Auto uses DEFAULT_SECONDS; 30 gives 30 000 ms.
        return (seconds < 0 ? SportsDelay.DEFAULT_SECONDS : seconds) * 1000L;
    }

    void sportsSetDelay(int seconds) {
        prefs.edit().putInt("sports_delay", seconds).apply();
        // The tracker retimes the scores it holds back.
        sportsTracker.delayChanged();
        sportsRefresh();
    }

    /** Shows the sports screen over the picture with what the tracker holds, or takes it away. */
    void sportsRefresh() {
        SportsTracker.State state = sportsTracker.state();
        // Shown only when wanted and the tracker has a game or a generic state.
        boolean shown = sportsScreen && (state.matched() || state.generic());
        // Moved onto root when elsewhere, for example after root was cleared.
        if (shown && sportsPanel.getParent() != root) {
            if (sportsPanel.getParent() != null) ((ViewGroup) sportsPanel.getParent()).removeView(sportsPanel);
            if (sportsBar.getParent() != null) ((ViewGroup) sportsBar.getParent()).removeView(sportsBar);
            root.addView(sportsPanel, new FrameLayout.LayoutParams(dp(360), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
            FrameLayout.LayoutParams bar = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            // The bar leaves room for the 360 dp panel on the right.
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
        // Held events stay back until the picture's clock reaches them.
        if (game != null && prefs.getBoolean("sports_hide_events", false)) {
            long at = sportsClock.seconds(game.clock, System.currentTimeMillis(), sportsDelayMs());
            // An unknown clock uses the last synced reading.
            long cut = EventHold.cut(game, at < 0 ? sportsClock.lastSeconds() : at);
            int held = EventHold.heldCount(game, cut);
            if (held > 0) status += " · " + held + " held until the picture shows them";
            state = state.withGame(EventHold.apply(game, cut));
        }
        // Scores hide when spoiler-free or withheld, unless this game was revealed.
        boolean hide = (sportsHost.spoilerFree() || state.withheld)
                && !(game != null && game.id.equals(sportsRevealed));
        // Browsing another game shows its own stats.
        SportsFeed.Stats stats = sportsPanel.isOtherGame(state) ? sportsOtherStats : state.stats;
        sportsPanel.setPictureDelayMs(sportsDelayMs());
        sportsPanel.update(state, hide, status, sportsDelaySeconds(), hide, stats,
                prefs.getBoolean("sports_compact", false));
        sportsBar.update(state);
        // The card needs its setting, visible scores and stats to show.
        sportsBar.setVisibility(prefs.getBoolean("sports_card", true) && !hide && SportsBar.hasStats(state)
                ? View.VISIBLE : View.GONE);
    }

    /** The panel's score timing and clock buttons. */
    final SportsPanel.Controls sportsControls = new SportsPanel.Controls() {
        @Override public void nudge(int seconds) {
            // Nudges from the current delay, or from the default when on Auto.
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
            // Only the game shown now is revealed.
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
                        // The clock typed must parse, and the game must run a clock.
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
        // Nothing while the panel isn't shown.
        if (sportsPanel == null || sportsPanel.getParent() == null || sportsPanel.getVisibility() != View.VISIBLE) return false;
        int code = event.getKeyCode();
        boolean back = code == KeyEvent.KEYCODE_BACK;
        boolean ok = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER;
        boolean vertical = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN;
        int step = code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
        // Green and yellow are sports' only when the user hasn't mapped them.
        boolean colour = (code == RemoteButtons.GREEN || code == RemoteButtons.YELLOW)
                && RemoteButtons.action(RemoteButtons.read(prefs.getString("remote_buttons", "")), code) == null;
        boolean open = sportsPanel.controlsOpen() || sportsPanel.channelsOpen() || sportsPanel.browsing();
        // Keys the panel claims; an OK is always claimed while it shows.
        boolean mine = colour || code == KeyEvent.KEYCODE_MENU || open && (back || ok || vertical)
                || sportsPanel.controlsOpen() && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)
                || ok || vertical && sportsPanel.pageScrolls()
                || code == KeyEvent.KEYCODE_DPAD_LEFT && sportsPanel.tabsShown()
                || code == KeyEvent.KEYCODE_DPAD_RIGHT && sportsPanel.tabsShown();
        // The release of a claimed key is consumed too, but does nothing.
        if (!mine || event.getAction() != KeyEvent.ACTION_DOWN) return mine;
        SportsTracker.State state = sportsTracker.state();
        if (colour) {
            // Green takes 5 s off the delay, yellow adds 5 s.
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
            // Up and Down move in the list; any other claimed key closes it.
            if (vertical) sportsPanel.moveChannel(step);
            else sportsPanel.closeChannels();
            if (ok && picked != null) {
                sportsPanel.endBrowsing();
                tune(picked);
            }
        } else if (sportsPanel.browsing()) {
            if (back) sportsPanel.endBrowsing();
            else if (ok) sportsLookUp(sportsPanel.highlighted(state), new SportsPanelChooser(this, sportsPanel.highlighted(state)));
            else {
                sportsPanel.moveMatch(step);
                sportsOtherStats = null;
                // Another game's stats are asked for as it is browsed.
                if (sportsPanel.isOtherGame(state)) sportsTracker.requestMatchStats(sportsPanel.highlighted(state), stats -> {
                    sportsOtherStats = stats;
                    sportsRefresh();
                });
            }
        } else if (ok) {
            sportsPanel.beginBrowsing(state);
            // Without a game to browse, OK on a matched game lists its channels.
            if (!sportsPanel.browsing() && state.matched()) {
                sportsLookUp(state.game, new SportsPanelChooser(this, state.game));
            }
        } else if (vertical) {
            // Up and Down scroll the page without a refresh.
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

    /** Request codes of the settings' document pickers (41-49 are the settings'). */
    static final int SETTINGS_BACKUP = 41, SETTINGS_RESTORE = 42;
    /**
     * The MIME type of an Android package, for the installer.
     */
    static final String SETTINGS_APK = "application/vnd.android.package-archive";
    /** The live area's reminder leads (0, 1, 5 and 10 minutes), by `reminder_lead`. */
    static final String[] SETTINGS_LEADS = {"At the start", "1 min before", "5 min before", "10 min before"};
    /**
     * Sound timing steps in milliseconds, earlier negative, later positive.
     */
    static final int[] SETTINGS_SYNC = {-500, -250, -100, 0, 100, 250, 500};
    /**
     * Labels of the four custom subtitle settings, in SubtitleStyle.KEYS order.
     */
    static final String[] SETTINGS_STYLE = {"Size", "Colour", "Background", "Position"};
    /**
     * Countries offered for age ratings, by region code.
     */
    static final String[] SETTINGS_COUNTRIES = {"US", "GB", "IE", "CA", "AU", "NZ", "DE", "FR", "ES", "IT",
            "NL", "SE", "DK", "NO", "FI", "BR", "IN"};

    /**
     * Kept between opens; settingsRebuilt drops it so the next open builds a fresh page.
     */
    SettingsPage settingsPage;
    /** A theme pick rebuilds the whole page in the new colours once the picks settle. */
    final ThemeRebuild settingsRebuild = new ThemeRebuild();
    /**
     * One Runnable, so removeCallbacks can restart the wait.
     */
    final Runnable settingsRebuildNow = this::settingsRebuilt;
    /** The newer release the last check found, or null; and what the check or download said. */
    UpdateFeed.Release settingsRelease;
    /**
     * Shown under "Check now".
     */
    String settingsUpdateNote = "";

    void joinSettings() {
        // Back pops a settings page before leaving.
        destinations[NAV_SETTINGS] = new Destination(getString(R.string.nav_settings), R.drawable.nav_icon_settings,
                this::settingsScreen, () -> settingsPage != null && settingsPage.back());
        // Playlist changes refresh the settings page.
        channelsChanged.add(this::settingsRefresh);
        // The update check at start, only when turned on.
        if (prefs.getBoolean("update_check", false)) settingsCheck(true);
    }

    View settingsScreen() {
        // The existing page is reused.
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
        settingsPage.section("Sports", this::settingsSports);
        settingsPage.section("My groups", this::groupsPane);
        settingsPage.section("Phone companion", this::companionPane);
        settingsPage.section("Sync", this::syncPane);
        settingsPage.section("Trakt", this::traktPane);
        settingsPage.section("Backup", this::settingsBackups);
        settingsPage.section("Updates", this::settingsUpdates);
        settingsPage.section("About", this::settingsAbout);
        // Opens on the first section.
        settingsPage.show(0);
        return settingsPage;
    }

    void settingsRefresh() {
        if (settingsPage != null) settingsPage.refresh();
    }

    /** Stores one setting, applies the look it may change and shows the page again. */
    void settingsPut(String key, Object value) {
        SharedPreferences.Editor edit = prefs.edit();
        // Booleans and integers keep their types; anything else is stored as a string.
        if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) edit.putInt(key, (Integer) value);
        else edit.putString(key, String.valueOf(value));
        edit.apply();
        // The look follows at once.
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
        // The page shows the new value.
        settingsRefresh();
    }

    List<String> settingsList(String key) {
        List<String> out = new ArrayList<>();
        try {
            // A damaged or missing list is an empty one.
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
        // A PIN takes digits, hidden.
        if (pin) field.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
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
        // With no PIN set, then runs at once.
        if (!store.hasPin()) then.accept(key);
        else settingsAsk("Enter the PIN", "", true, new PinChecker(this, key, then));
    }

    /** A row of choices stepping through one list of values. */
    static int settingsIndex(int[] values, int value) {
        // The nearest value, earlier ones winning ties: for 180 among SETTINGS_SYNC, 250 (70 away)
        // beats 100 (80 away).
        int best = 0;
        for (int i = 0; i < values.length; i++) if (Math.abs(values[i] - value) < Math.abs(values[best] - value)) best = i;
        return best;
    }

    void settingsLook(SettingsPage.Pane pane) {
        // Clamped, so a stored value out of range can't index the names.
        int theme = Theme.clampTheme(settingsTheme("theme"));
        pane.choice("Theme", Theme.HELP[theme], Theme.NAMES, theme, i -> settingsThemeSet("theme", i));
        for (int slot = 0; slot < Theme.KEYS.length; slot++) {
            String key = Theme.KEYS[slot];
            pane.choice(Theme.SLOTS[slot], null, Theme.SWATCH_NAMES[slot],
                    Theme.clampSwatch(slot, settingsTheme(key)), i -> settingsThemeSet(key, i));
        }
        int level = MenuOpacity.clamp(prefs.getInt("menu_opacity", MenuOpacity.DEFAULT));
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
        // StoredSetting answers whether the profile's own key exists.
        return prefs.getInt(Theme.keyFor(base, PlaylistStore.suffix(store.profileId()),
                new StoredSetting(this)), 0);
    }

    /** Applies a theme or colour of the profile on screen at once; the page follows when picks settle. */
    void settingsThemeSet(String base, int value) {
        // Stored under the profile's own key.
        prefs.edit().putInt(base + PlaylistStore.suffix(store.profileId()), value).apply();
        applyLook();
        // Views bound to tokens take the new colours.
        GuideTokens.retint();
        root.setBackgroundColor(GuideTokens.BACKGROUND);
        if (nav != null) buildNav();
        settingsRefresh();
        // The section is remembered; the rebuild waits QUIET_MS after the last pick.
        settingsRebuild.request(settingsPage.currentSection());
        main.removeCallbacks(settingsRebuildNow);
        main.postDelayed(settingsRebuildNow, ThemeRebuild.QUIET_MS);
    }

    void settingsRebuilt() {
        int section = settingsRebuild.take();
        // Nothing pending.
        if (section == ThemeRebuild.NONE) return;
        // Dropped, so settingsScreen builds a page in the new colours.
        settingsPage = null;
        // Not showing: the next open builds it.
        if (current != NAV_SETTINGS) return;
        open(NAV_SETTINGS);
        // Back on the section where the pick was made.
        settingsPage.open(section, true);
    }

    void settingsGuide(SettingsPage.Pane pane) {
        int display = ChannelDisplay.clamp(prefs.getInt(ChannelDisplay.KEY, ChannelDisplay.LOGO_AND_NAME));
        pane.choice("Channel column", ChannelDisplay.HELP[display], ChannelDisplay.NAMES, display,
                i -> settingsPut(ChannelDisplay.KEY, i));
        pane.toggle("Channel numbers", null, prefs.getBoolean(ChannelNumbers.PREF, true),
                on -> settingsPut(ChannelNumbers.PREF, on));
        boolean grid = prefs.getBoolean("guide_grid", false);
        pane.choice("Guide layout", grid ? "Programmes along a timeline." : "Now and next beside each channel.",
                new String[] {"List", "Timeline"}, grid ? 1 : 0, i -> {
                    settingsPut("guide_grid", i == 1);
                    // The guide switches layout at once.
                    tvGuide.setGridMode(i == 1);
                });
        String category = prefs.getString("live_category", "");
        pane.link("Opens on", null, category.isEmpty() ? "All channels" : category,
                () -> settingsPage.push("Opens on", this::settingsCategories));
        pane.heading("Reminders");
        // reminder_lead is clamped as liveLead clamps it.
        pane.choice("Remind me", null, SETTINGS_LEADS,
                Math.max(0, Math.min(SETTINGS_LEADS.length - 1, prefs.getInt("reminder_lead", 1))),
                i -> settingsPut("reminder_lead", i));
        pane.toggle("Switch to the channel", "When a reminder is due, its channel starts.",
                prefs.getBoolean("reminder_switch", false), on -> settingsPut("reminder_switch", on));
    }

    /** The guide's categories, as it lists them; "All channels" is stored as none. */
    void settingsCategories(SettingsPage.Pane pane) {
        // Built-in categories first, then my groups and the playlist's own, without repeats.
        Set<String> names = new LinkedHashSet<>(Arrays.asList("All channels", "Favourites", "Recently watched"));
        names.addAll(store.myGroups().names());
        for (JSONObject c : channels()) if (!c.optString("group").isEmpty()) names.add(c.optString("group"));
        String chosen = prefs.getString("live_category", "");
        for (String name : names) {
            // "All channels" is stored as "".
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
                // Read again, so removal works on the current list.
                List<String> left = settingsList("tidy_words");
                left.remove(word);
                settingsPut("tidy_words", new JSONArray(left).toString());
            }, null, false);
        }
        // Adds a trimmed word not yet listed.
        Consumer<String> add = new WordListAdder(this, "tidy_words");
        pane.action("Add a word", null, () -> settingsAsk("Add a word", "", false, add));
        List<String> names = new ArrayList<>();
        for (JSONObject c : channels()) names.add(c.optString("name"));
        boolean first = true;
        // Up to 8 tags seen in the channel names; ones already listed are skipped, and the heading
        // shows once.
        for (NameTidy.Tag tag : NameTidy.tags(names, 8)) {
            if (words.contains(tag.word)) continue;
            if (first) pane.heading("Seen in your channel names");
            first = false;
            pane.action("Add " + tag.word, tag.count + " channels", () -> add.accept(tag.word));
        }
    }

    void settingsPlayback(SettingsPage.Pane pane) {
        pane.choice("Start buffer", "More picture held before playing is steadier but slower to start.",
                new String[] {"Short", "Normal", "Long"}, Math.max(0, Math.min(2, prefs.getInt("start_buffer", 1))),
                i -> settingsPut("start_buffer", i));
        String[] sync = new String[SETTINGS_SYNC.length];
        for (int i = 0; i < sync.length; i++) sync[i] = PlayerTracks.syncLabel(SETTINGS_SYNC[i]);
        // The nearest step marks the stored value.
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
                prefs.getBoolean("forced_subtitles", true), on -> settingsPut("forced_subtitles", on));
        pane.link("Subtitle style", null, settingsStyle().summary(),
                () -> settingsPage.push("Subtitle style", this::settingsSubtitles));
    }

    String settingsLanguage(String key) {
        String tag = prefs.getString(key, "");
        return tag.isEmpty() ? "The programme's own" : PlayerTracks.languageName(tag);
    }

    void settingsLanguages(SettingsPage.Pane pane, String key) {
        String chosen = prefs.getString(key, "");
        Consumer<String> choose = new SettingSaver(this, key);
        // The choices start from the TV's own language.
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
        // Missing keys read as 0.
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
            // Each change builds a new style with one value changed.
            pane.choice(SETTINGS_STYLE[k], null, SubtitleStyle.names(k), style.value(k),
                    i -> settingsStyleSet(style.with(which, i)));
        }
    }

    void settingsRemote(SettingsPage.Pane pane) {
        Map<Integer, String> map = RemoteButtons.read(prefs.getString("remote_buttons", ""));
        pane.note("Give a button of your remote another job. Digits, arrows, Back and the TV's own keys keep theirs.");
        // Colour keys are always listed, mapped or not.
        for (int i = 0; i < RemoteButtons.COLOURS.length; i++) {
            int code = RemoteButtons.COLOURS[i];
            String action = RemoteButtons.action(map, code);
            pane.link(RemoteButtons.COLOUR_NAMES[i], action == null ? RemoteButtons.COLOUR_USUAL[i] : null,
                    RemoteButtons.actionName(action), () -> settingsButton(code));
        }
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            int code = entry.getKey();
            // Colour keys are skipped here; binarySearch needs COLOURS sorted.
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
            // Back passes through to close the dialog.
            if (code == KeyEvent.KEYCODE_BACK) return false;
            // Only the press counts.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
            // Reserved keys are refused with a notice.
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
            // A key with no mapping shows USUAL ticked.
            String now = map.containsKey(code) ? map.get(code) : RemoteButtons.USUAL;
            // The code travels in a JSON object to ButtonAssigner.
            Consumer<String> assign = new ButtonAssigner(this,
                    new JSONObject(Collections.singletonMap("code", code)), map);
            for (int i = 0; i < RemoteButtons.ACTIONS.length; i++) {
                String action = RemoteButtons.ACTIONS[i];
                pane.item(RemoteButtons.ACTION_NAMES[i], null, action.equals(now) ? "✓" : null,
                        () -> assign.accept(action), null, false);
            }
        });
    }

    void settingsPin(SettingsPage.Pane pane) {
        Consumer<String> set = new PinSetter(this);
        pane.note("The PIN is asked before the PIN changes and before a backup replaces this TV's settings.");
        if (!store.hasPin()) {
            pane.action("Set a PIN", null, () -> settingsAsk("New PIN", "", true, set));
            return;
        }
        // Changing the PIN asks for the old one first.
        pane.action("Change the PIN", null, () -> settingsWithPin("", old -> settingsAsk("New PIN", "", true, set)));
        pane.action("Remove the PIN", null, () -> settingsWithPin("", set));
    }

    void settingsVod(SettingsPage.Pane pane) {
        pane.link("Age ratings from", null, settingsCountry(prefs.getString("rating_country", "")),
                () -> settingsPage.push("Age ratings from", this::settingsCountries));
        String id = vodPlaylistId();
        // No VOD playlist: only the ratings country shows.
        if (id.isEmpty()) return;
        Set<String> hidden = store.vodHidden(id);
        for (String kind : new String[] {"movie", "series"}) {
            String title = kind.equals("movie") ? "Movies" : "Shows";
            int count = 0;
            // Counts hidden categories of this kind by their "kind|" prefix.
            for (String h : hidden) if (h.startsWith(kind + "|")) count++;
            pane.heading(title);
            pane.link("Rows", "Turn rows off or move them.", null,
                    () -> settingsPage.push(title + " rows", p -> settingsRows(p, id, kind)));
            pane.link("Categories", null, count == 0 ? "All shown" : count + " hidden",
                    () -> settingsPage.push(title + " categories", p -> settingsHidden(p, id, kind)));
        }
    }

    String settingsCountry(String code) {
        // "" means the TV's region and "-" means none.
        return code.isEmpty() ? "This TV's region" : code.equals("-") ? "None"
                : new Locale("", code).getDisplayCountry();
    }

    void settingsCountries(SettingsPage.Pane pane) {
        List<String> codes = new ArrayList<>(Arrays.asList("", "-"));
        codes.addAll(Arrays.asList(SETTINGS_COUNTRIES));
        String chosen = prefs.getString("rating_country", "");
        Consumer<String> choose = new SettingSaver(this, "rating_country");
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
        // The first place wins for an id listed twice.
        for (int i = 0; order != null && i < order.length(); i++) place.putIfAbsent(order.optString(i), i);
        List<String[]> sorted = new ArrayList<>(rows);
        // Rows are sorted by their stored place.
        Collections.sort(sorted, (a, b) -> Integer.compare(VodDiscover.place(place, a[0]), VodDiscover.place(place, b[0])));
        List<String> ids = new ArrayList<>();
        for (String[] row : sorted) ids.add(row[0]);
        // Ids of rows turned off.
        Set<String> offIds = new HashSet<>(off == null ? Collections.emptyList() : Customisation.list(off));
        for (String[] row : sorted) {
            pane.liveToggle(row[1], !offIds.contains(row[0]), on -> {
                if (on) offIds.remove(row[0]); else offIds.add(row[0]);
                settingsRowsSave(id, kind, ids, offIds);
            }, delta -> {
                // A step of ±2 jumps to either end.
                int at = ids.indexOf(row[0]), to = at + settingsSteps(at, ids.size(), delta);
                // A move past either end is refused.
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
            // Off ids are stored sorted; the order as shown.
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
                // Read fresh, so toggles build on one another.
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
                    // ScreensUseSetter edits the JSON.
                    editPrefsJson(new ScreensUseSetter(on));
                    settingsRefresh();
                });
        pane.choice("Streams your account allows", "Used to warn you before a screen may stop.",
                ExtraScreens.CONNECTION_NAMES, ExtraScreens.connections(json), i -> {
                    editPrefsJson(new ScreenConnectionsSetter(i));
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

    void settingsSports(SettingsPage.Pane pane) {
        pane.toggle("Live scores", "Shows the scores over a sports programme.", prefs.getBoolean("sports", true),
                on -> settingsSportsPut("sports", on));
        pane.toggle("Score card", "Shows the game's stats along the bottom of the picture.",
                prefs.getBoolean("sports_card", true), on -> settingsSportsPut("sports_card", on));
        pane.toggle("Short names", "Lists the games on one line each, by the teams' short names.",
                prefs.getBoolean("sports_compact", false), on -> settingsSportsPut("sports_compact", on));
        pane.toggle("Hold events", "Goals wait until the picture shows them.",
                prefs.getBoolean("sports_hide_events", false), on -> settingsSportsPut("sports_hide_events", on));
        pane.toggle("Hide scores", "Scores and match detail stay hidden until you show them.",
                prefs.getBoolean("sports_spoilers", false), on -> settingsSportsPut("sports_spoilers", on));
        pane.heading("Preferred sports");
        JSONObject json = prefsJson();
        for (String[] sport : SportsLeagues.sports()) {
            // Toggles a preferred sport in the prefs JSON.
            pane.toggle(sport[1], null, SportsPreferred.has(json, sport[0]), on -> {
                editPrefsJson(p -> SportsPreferred.toggle(p, sport[0]));
                // The guide reorders at once.
                sportsGuide.reset();
                settingsRefresh();
            });
        }
    }

    /** Stores a sports setting; the guide and the live scores follow it at once. */
    void settingsSportsPut(String key, boolean on) {
        settingsPut(key, on);
        // The guide and the live scores follow at once.
        sportsGuide.reset();
        sportsRefresh();
    }

    void groupsPane(SettingsPage.Pane pane) {
        MyGroups groups = store.myGroups();
        for (String name : groups.names()) {
            // "1 channel" or "n channels".
            int count = groups.channels(name).size();
            pane.item(name, count == 1 ? "1 channel" : count + " channels", null,
                    () -> settingsPage.push(name, p -> groupPane(p, name)),
                    delta -> store.editMyGroups(new SettingsMoveGroup(name, delta)), false);
        }
        pane.action("New group", null,
                () -> settingsAsk("New group", "", false, new GroupCreator(this)));
    }

    void groupPane(SettingsPage.Pane pane, String group) {
        List<JSONObject> channels = store.myGroups().channels(group);
        if (channels.isEmpty()) pane.note("Add channels to this group from a channel's options in the guide.");
        for (JSONObject channel : channels) {
            String id = channel.optString("id");
            // The number leads the tidied name.
            pane.item(ChannelNumbers.lead(channel, " ") + GuideTokens.cleanTitle(channel.optString("name")), null,
                    "Take out", () -> {
                        store.editMyGroups(new SettingsRemoveChannel(group, id));
                        settingsRefresh();
                    }, delta -> store.editMyGroups(groups -> groups.moveChannel(group, id,
                            settingsSteps(groups.order(group, id), groups.channels(group).size(), delta))), false);
        }
        pane.action("Rename", null, () -> settingsAsk("Rename group", group, false, name -> {
            // Back only after a real rename.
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
        // For at 3 of 10: -2 gives -3 to the first place, 2 gives 6 to the last, and ±1 stays ±1.
        return delta == -2 ? -at : delta == 2 ? size - 1 - at : delta;
    }

    /** One group of the groups pane moved by delta. */
    static boolean settingsMoveGroup(String group, int delta, MyGroups groups) {
        List<String> names = groups.names();
        // The group's index sets the jump to either end.
        return groups.move(group, settingsSteps(names.indexOf(group), names.size(), delta));
    }

    /** One group's pane: take a channel out. */
    static boolean settingsRemoveChannel(String group, String channelId, MyGroups groups) {
        return groups.remove(group, channelId);
    }

    void settingsBackups(SettingsPage.Pane pane) {
        pane.note("A backup keeps your playlists, profiles, favourites, groups, settings and Continue watching"
                + " in one file. Phone pairing, sync and Trakt sign-in stay on this TV.");
        // The file name carries today's date.
        pane.action("Make a backup", "Choose where to save it.", () -> settingsPick(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, "forge-tv-backup-"
                        + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()) + ".json"),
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
        // Not a settings code: someone else's.
        if (requestCode < 41 || requestCode > 49) return false;
        // A cancelled pick is still handled here.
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
                String text = settingsBackup(System.currentTimeMillis());
                // A backup too large is refused with a message.
                Backup.checkSize(text);
                // "wt" truncates the chosen document before writing.
                try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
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

    /** This TV's settings, viewing history and Continue watching, as a backup file and sync carry them. */
    String settingsBackup(long now) throws IOException, JSONException {
        // Two preference stores: the settings and the viewing data, with progress files.
        return Backup.create(prefs.getAll(), getSharedPreferences("forge", MODE_PRIVATE).getAll(),
                Backup.progressFiles(new File(getFilesDir(), "vod")), settingsVersion(), now);
    }

    /** Reads a chosen backup; file playlists whose file this TV can't read are left out. */
    void settingsOpen(Uri uri) {
        work.execute(() -> {
            Backup.Contents contents;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Read whole, 64 KiB at a time.
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                contents = Backup.read(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException failed) {
                // IllegalArgumentException carries Backup's message.
                String why = failed instanceof IllegalArgumentException ? failed.getMessage() : "The backup couldn't be read.";
                post(() -> notice(why));
                return;
            }
            // Unreadable file playlists are dropped before the confirmation.
            Backup.Contents kept = settingsKept(contents);
            // Confirmation first, then the PIN if set.
            post(() -> settingsConfirm("Restore this backup?", settingsSummary(kept), "Restore",
                    () -> settingsWithPin("", pin -> settingsRestore(kept))));
        });
    }

    /** A backup without its file playlists whose file this TV can't read. */
    Backup.Contents settingsKept(Backup.Contents contents) {
        List<String> unreadable = new ArrayList<>();
        for (JSONObject p : contents.playlists()) {
            if (p.optString("type").equals("file") && !settingsReadable(p.optString("path"))) unreadable.add(p.optString("id"));
        }
        // The same object when nothing is left out.
        return unreadable.isEmpty() ? contents : contents.without(unreadable);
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
        // A date only when the backup has one.
        if (contents.createdAt > 0) text.append(" on ").append(DateFormat.getDateInstance().format(new Date(contents.createdAt)));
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
        // Sealed so the stores write nothing while values are replaced.
        store.seal(true);
        catalogue.seal(true);
        SharedPreferences settings = getSharedPreferences("standalone", MODE_PRIVATE);
        SharedPreferences viewing = getSharedPreferences("forge", MODE_PRIVATE);
        SharedPreferences.Editor toSettings = settings.edit(), toViewing = viewing.edit();
        try {
            // The current values pass through Backup, so only keys a backup carries are removed;
            // pairing, sync and Trakt keys stay.
            Backup.Contents held = Backup.read(Backup.create(settings.getAll(), viewing.getAll(),
                    new HashMap<>(), "", 0));
            for (String key : held.settings.keySet()) toSettings.remove(key);
            for (String key : held.viewing.keySet()) toViewing.remove(key);
        } catch (JSONException | IllegalArgumentException damaged) {
            // What is here can't be told apart; the backup's values go over it.
        }
        // The backup's values go in where the old ones were removed.
        settingsPutAll(toSettings, contents.settings);
        settingsPutAll(toViewing, contents.viewing);
        // commit writes at once, before recreate.
        toSettings.commit();
        toViewing.commit();
        File vod = new File(getFilesDir(), "vod");
        vod.mkdirs();
        // Old progress files go before the backup's come in.
        File[] old = vod.listFiles((dir, name) -> Backup.progressFile(name));
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        for (Map.Entry<String, String> file : contents.files.entrySet()) {
            try (OutputStream out = new FileOutputStream(new File(vod, file.getKey()))) {
                out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            } catch (IOException lost) {
                // That profile starts again without its Continue watching.
            }
        }
        // The activity starts again with the restored settings.
        recreate();
    }

    @SuppressWarnings("unchecked")
    static void settingsPutAll(SharedPreferences.Editor edit, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Types other than these are skipped.
            if (value instanceof String) edit.putString(key, (String) value);
            else if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) edit.putInt(key, (Integer) value);
            else if (value instanceof Long) edit.putLong(key, (Long) value);
            else if (value instanceof Float) edit.putFloat(key, (Float) value);
            else if (value instanceof Set) edit.putStringSet(key, (Set<String>) value);
        }
    }

    String settingsVersion() {
        try {
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // A missing version name is "".
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException impossible) {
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
        // Size shown in MB when the release states one.
        pane.action("Download and install", release.size > 0
                ? String.format(Locale.ROOT, "%.1f MB", release.size / 1048576.0) : null, () -> settingsDownload(release));
        // "Skip" is offered only for a version not already skipped.
        if (!release.tag.equals(prefs.getString("update_skipped", ""))) {
            pane.action("Skip this version", "The app won't tell you about it again.",
                    () -> new ReleaseSkipper(this).accept(release.tag));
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
                // The installed code is compared against the feed.
                int installed = UpdateFeed.codeOf(settingsVersion());
                found = UpdateFeed.newest(answer.body().string(), installed);
                // A release not newer than installed is none.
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
                // At start, only a release not skipped is announced.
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
            // Named after the version in the cache's updates folder.
            File apk = new File(folder, "forge-tv-standalone-" + release.version + ".apk");
            String problem = null;
            try (Response answer = http.newCall(new Request.Builder().url(release.url).build()).execute()) {
                if (!answer.isSuccessful()) throw new IOException("HTTP " + answer.code());
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                long size = 0;
                try (InputStream in = answer.body().byteStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[65536];
                    // Size counted while the hash is fed.
                    for (int n; (n = in.read(buffer)) != -1; size += n) {
                        out.write(buffer, 0, n);
                        sha.update(buffer, 0, n);
                    }
                }
                // 64 hex digits, zero-padded.
                String hex = String.format("%064x", new BigInteger(1, sha.digest()));
                // Size checked only when the release states one, hash only when it has one.
                if (release.size > 0 && size != release.size || release.sha256 != null && !release.sha256.equals(hex)) {
                    problem = "The download came out different from the release, so it wasn't installed. Try again.";
                }
            } catch (IOException | NoSuchAlgorithmException failed) {
                problem = "The download didn't finish. Try again later.";
            }
            // A bad or partial download is deleted.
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
            // The FileProvider authority is the package name plus ".updates".
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", apk);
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

    /** A chosen or typed text, stored under its key. */
    static void settingsPutChosen(StandaloneActivity app, String key, String value) {
        // Stored and applied as settingsPut does.
        app.settingsPut(key, value);
    }

    /** The new PIN; none takes the PIN off. */
    static void settingsPinSet(StandaloneActivity app, String value) {
        app.store.setPin(value);
        // An empty value takes the PIN off.
        app.notice(value.isEmpty() ? "The PIN is off." : "The PIN is set.");
        app.settingsRefresh();
    }

    /** A word added to the list kept under key. */
    static void settingsListAdd(StandaloneActivity app, String key, String value) {
        List<String> list = app.settingsList(key);
        // Blank and repeated words are refused.
        if (value.trim().isEmpty() || list.contains(value.trim())) return;
        list.add(value.trim());
        app.settingsPut(key, new JSONArray(list).toString());
    }

    /** A new group by that name. */
    static void settingsGroupCreate(StandaloneActivity app, String value) {
        // The group already exists: told, and nothing changes.
        if (!app.store.editMyGroups(groups -> groups.create(value))) app.notice("There is a group by that name already.");
        app.settingsRefresh();
    }

    /** The release the app won't tell about again. */
    static void settingsUpdateSkip(StandaloneActivity app, String value) {
        app.settingsPut("update_skipped", value);
    }

    /** An action given to the remote button the JSON names, in the map of buttons. */
    @SuppressWarnings("unchecked")
    static void settingsButtonAssign(StandaloneActivity app, JSONObject target,
            Map values, String value) {
        // The code is read from the JSON as an Integer key.
        values.put(target.optInt("code"), value);
        app.prefs.edit().putString("remote_buttons", RemoteButtons.write(values)).apply();
        // Back to the remote buttons list.
        app.settingsPage.back();
    }

    /** The typed PIN: when right, then goes on with key. */
    @SuppressWarnings("unchecked")
    static void settingsPinCheck(StandaloneActivity app, String key,
            Consumer then, String value) {
        // A wrong PIN is told; then doesn't run.
        if (app.store.checkPin(value)) then.accept(key);
        else app.notice("That PIN isn't right.");
    }

    /** Whether a setting is stored: a profile's own colours are used when it has them. */
    static boolean settingsStored(StandaloneActivity app, String key) {
        return app.prefs.contains(key);
    }

    /** The phone's server; the port it answers on, -1 when it isn't running; the code last shown. */
    Companion companion;
    /**
     * -1 until the server starts, or when it couldn't.
     */
    int companionPort = -1;
    /**
     * The pairing code shown last.
     */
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
        // Sync reads the same preferences and files directory.
        sync = new SyncService(prefs, getFilesDir(), syncCloud);
        trakt = new Trakt(this, http, settingsVersion());
        companion = new Companion(new Companion.Host() {
            @Override public String page() {
                return companionPage();
            }

            @Override public JSONObject api(String method, String path, JSONObject body) {
                return companionApi(method, path, body);
            }

            @Override public void paired(String device) {
                // The pairing news comes off the companion's thread and is posted to main.
                post(() -> companionPaired(device));
            }
        }, new Companion.Persist() {
            @Override public String load() {
                // Paired devices are kept as JSON in the preferences.
                return prefs.getString("companion_devices", "[]");
            }

            @Override public void save(String json) {
                prefs.edit().putString("companion_devices", json).apply();
            }
        });
        // The server runs only with the companion entitlement.
        if (Entitlements.current().allows(Entitlements.Feature.PHONE_COMPANION)) {
            try {
                companionPort = companion.start(Companion.PORT);
            } catch (IOException e) {
                companionPort = -1;
            }
        }
        // Unsent Trakt events for the VOD playlist are sent.
        trakt.flush(vodPlaylistId());
        // Auto-sync runs at start, quietly.
        if (sync.connected() && sync.auto()) syncNow(null);
    }

    static boolean phoneCreateGroup(String name, MyGroups groups) {
        return groups.create(name);
    }

    static boolean phoneRenameGroup(String from, String to, MyGroups groups) {
        return groups.rename(from, to);
    }

    static boolean phoneDeleteGroup(String name, MyGroups groups) {
        return groups.delete(name);
    }

    static boolean phoneMoveGroup(String name, int delta, MyGroups groups) {
        return groups.move(name, delta);
    }

    static boolean phoneRemoveChannel(String group, String channelId, MyGroups groups) {
        return groups.remove(group, channelId);
    }

    /** Adds channels of one playlist to a group, at most limit of them. */
    static boolean phoneAddChannels(String group, List channels, String playlistId, int limit,
            MyGroups groups) {
        boolean changed = false;
        // At most limit channels are added.
        for (int i = 0; i < channels.size() && i < limit; i++) {
            changed |= groups.add(group, playlistId, (JSONObject) channels.get(i));
        }
        return changed;
    }

    /** The phone named this channel. */
    static boolean channelIdMatch(String id, JSONObject channel) {
        return id.equals(channel.optString("id"));
    }

    /** The phone's page, from the app's assets. */
    String companionPage() {
        // The page is read from the app's assets.
        try (InputStream in = getAssets().open("companion.html")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            // No page: the unpaired page instead.
            return Companion.UNPAIRED;
        }
    }

    void companionPaired(String device) {
        notice(device + " is paired with this TV.");
        if (setupShowing()) setup.phoneStatus(device + " is paired. Enter your playlist on the phone.");
        // The page counts only while the last companion row is still on screen.
        SettingsPage page = companionRow == null || !companionRow.isAttachedToWindow() ? null : settingsPage;
        // Leaving the pairing page ends its code, as leaving setup's phone screen does.
        if (page != null && page.currentPage().equals("Pair a phone")) {
            closePairing();
            page.back();
        } else if (page != null) page.refresh();
    }

    /** The phone's requests, on the companion's own threads; what the TV shows changes on main. */
    JSONObject companionApi(String method, String path, JSONObject body) {
        try {
            // Only a POST, which carries the page's own header, changes anything.
            switch (method + " " + path) {
                // Each method and path pair maps to one handler.
                case "GET /settings": return companionSettings();
                case "POST /settings": return companionSetting(body);
                case "GET /categories": return companionCategories();
                case "POST /categories": return companionHide(body);
                case "GET /channels": return companionChannels(body.optString("category"));
                case "POST /favourites": return companionFavourite(body);
                case "GET /groups": return companionGroups();
                case "POST /groups": return companionGroup(body);
                case "GET /playlists": return companionPlaylists();
                case "POST /playlists": return companionPlaylist(body);
                case "POST /restore": return companionRestore(body.optString("backup"));
                default: return Companion.failure("The TV doesn't know that request. Reload the page.");
            }
        } catch (JSONException e) {
            // A bad body is reported to the phone.
            return Companion.failure("The details weren't sent properly. Reload the page and try again.");
        }
    }

    JSONObject companionSettings() throws JSONException {
        JSONArray list = new JSONArray();
        for (String[] s : COMPANION_SETTINGS) {
            // A switch has a default of "true" or "false"; any other default is a number.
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
        // A value is kept only for a listed key of the right type: "autoplay" takes true but
        // refuses 1.
        for (String[] s : COMPANION_SETTINGS) {
            Object given = body.opt("value");
            boolean flag = s[2].equals("true") || s[2].equals("false");
            if (s[0].equals(key) && (flag ? given instanceof Boolean : given instanceof Integer)) value = given;
        }
        try {
            // A value a backup would drop is refused as well.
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
        // The look and the bar follow on main.
        post(() -> {
            applyLook();
            if (nav != null && !setupShowing()) buildNav();
            fireChannelsChanged();
        });
        return Companion.success();
    }

    static JSONObject companionChannel(JSONObject c) throws JSONException {
        return new JSONObject().put("id", c.optString("id")).put("name", c.optString("name"));
    }

    JSONObject companionCategories() throws JSONException {
        List<String> hidden = liveNames(store.custom(liveId()), "hidden_categories");
        Map<String, JSONObject> byId = new HashMap<>();
        // Group names in the order they first appear.
        Set<String> names = new LinkedHashSet<>();
        for (JSONObject c : channels()) {
            byId.put(c.optString("id"), c);
            names.add(c.optString("group"));
        }
        JSONArray categories = new JSONArray();
        // Each category with whether it is hidden.
        for (String name : names) categories.put(new JSONObject().put("name", name).put("hidden", hidden.contains(name)));
        JSONArray favourites = new JSONArray();
        for (String id : store.favourites()) {
            // Only favourites of the live playlist.
            if (byId.containsKey(id)) favourites.put(companionChannel(byId.get(id)));
        }
        return Companion.success().put("categories", categories).put("favourites", favourites);
    }

    JSONObject companionChannels(String category) throws JSONException {
        List<String> favourites = store.favourites();
        JSONArray out = new JSONArray();
        for (JSONObject c : channels()) {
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
        List<String> hidden = liveNames(custom, "hidden_categories");
        // Removed first, so adding it doesn't make a repeat.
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
        // Up and down move the favourite one place.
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
                // Each action maps to one edit.
                changed = store.editMyGroups(new PhoneCreateGroup(name));
                break;
            case "rename":
                changed = store.editMyGroups(new PhoneRenameGroup(name, body.optString("to").trim()));
                break;
            case "delete":
                changed = store.editMyGroups(new PhoneDeleteGroup(name));
                break;
            case "move":
                changed = store.editMyGroups(new PhoneMoveGroup(name, body.optInt("delta")));
                break;
            case "remove":
                changed = store.editMyGroups(new PhoneRemoveChannel(name, body.optString("channel")));
                break;
            case "add":
                changed = addToGroupFromPhone(name, body.optString("channel"));
                break;
            default:
                changed = false;
        }
        // No change: the phone is told.
        if (!changed) return Companion.failure("Nothing changed. Check the group's name and try again.");
        post(this::fireChannelsChanged);
        return Companion.success();
    }

    /** Puts a channel of the live playlist, named by its id, in one of my groups. */
    boolean addToGroupFromPhone(String group, String channelId) {
        String playlist = liveId();
        // The channel is looked up in the live playlist's saved list.
        List<JSONObject> found = store.channelsMatching(playlist,
                new ChannelIdMatch(channelId), 1);
        return store.editMyGroups(new PhoneAddChannels(group, found, playlist, 1));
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
        // A playlist gone meanwhile is refused.
        if (store.playlist(id) == null) return Companion.failure("That playlist isn't on the TV any more.");
        if (action.equals("remove")) {
            store.remove(id);
            catalogue.forget(id);
        } else if (action.equals("switch")) {
            store.setActive(id);
        } else {
            return Companion.failure("The TV doesn't know that request. Reload the page.");
        }
        // Listeners rebuild on main; setup shows when the last one is gone.
        post(() -> {
            fireChannelsChanged();
            if (store.playlists().isEmpty()) route();
        });
        return Companion.success();
    }

    /** A playlist sent from the phone: checked, loaded and saved as the TV's own forms do. */
    JSONObject companionAdd(JSONObject body) {
        Entitlements.Feature more = Entitlements.Feature.PLAYLISTS;
        // Checked against the edition, as on the TV.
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
        // Status shows under the QR while loading.
        companionStatus("Loading " + p.optString("name") + "…");
        long[] shown = {0};
        try {
            // Loaded on the companion's thread.
            store.saveChannels(id, playlistChannels(p, total -> {
                if (total - shown[0] < 65536) return;
                shown[0] = total;
                companionStatus(String.format(Locale.ROOT, "Loading channels… %.1f MB", total / 1048576.0));
            }));
            store.save(p);
        } catch (IOException | JSONException | RuntimeException e) {
            String why = playlistReason(e);
            companionStatus(why);
            return PhoneSetup.failure(why, true);
        }
        post(() -> {
            // A first playlist becomes active.
            if (store.playlists().size() == 1) store.setActive(id);
            fireChannelsChanged();
            notice(p.optString("name") + " is added from your phone.");
            // Setup gives way to the main screen.
            if (setupShowing()) showMain();
        });
        return PhoneSetup.success();
    }

    /** What the phone is doing, under the QR of the phone setup screen. */
    void companionStatus(String text) {
        post(() -> {
            // Shown only while setup is on screen.
            if (setupShowing()) setup.phoneStatus(text);
        });
    }

    /** A backup from the phone, read and restored as the TV restores one; file playlists it can't open stay out. */
    JSONObject companionRestore(String text) throws JSONException {
        Backup.Contents contents;
        try {
            contents = Backup.read(text);
        } catch (IllegalArgumentException refused) {
            return Companion.failure(refused.getMessage());
        }
        Backup.Contents kept = settingsKept(contents);
        // Restored on main after the PIN, if one is set.
        post(() -> settingsWithPin("", pin -> settingsRestore(kept)));
        return Companion.success().put("playlists", kept.playlists().size());
    }

    /** The phone (QR) screen of SetupFlow was left. */
    void closePairing() {
        if (companion != null) companion.closePairing();
    }

    /** SetupFlow's PHONE card: the QR of the companion's pairing address. */
    void showPhoneSetup() {
        Entitlements.Feature feature = Entitlements.Feature.PHONE_COMPANION;
        // The feature and a running server are both needed.
        if (!Entitlements.current().allows(feature) || companionPort < 0) {
            notice(feature.title + ": " + feature.description);
            return;
        }
        companionCode = companion.newPairingCode();
        // No local address: no QR or address.
        String ip = PhoneSetup.localAddress();
        showSetup().showPhone(ip == null ? null : Companion.pairAddress(ip, companionPort, companionCode),
                ip == null ? null : Companion.address(ip, companionPort), false);
    }

    /** Settings › Phone companion, Sync and Trakt pages. */
    void companionPane(SettingsPage.Pane pane) {
        Entitlements.Feature feature = Entitlements.Feature.PHONE_COMPANION;
        pane.note(feature.description + ", from its browser on the same network.");
        if (!Entitlements.current().allows(feature) || companionPort < 0) {
            // Why the companion isn't offered.
            pane.detail("Status", companionPort < 0 ? "Not running on this TV" : "Not in this edition", SettingsPage.WARN);
            return;
        }
        SettingsPage page = settingsPage;
        companionRow = pane.action("Pair a phone", "Shows a code to scan with the phone's camera.",
                () -> page.push("Pair a phone", this::companionPair));
        List<JSONObject> devices = companion.devices();
        if (devices.isEmpty()) return;
        pane.heading("Paired phones");
        for (JSONObject d : devices) {
            String id = d.optString("id");
            pane.action(d.optString("name"), "Paired " + DateFormat.getDateInstance().format(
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
        // No network: a note instead of the QR.
        if (ip == null) {
            companionRow = pane.note(getString(R.string.phone_no_network_body));
            return;
        }
        // The QR of the pairing address, 240 dp square.
        Bitmap qr = Qr.bitmap(Companion.pairAddress(ip, companionPort, companionCode), dp(240));
        if (qr != null) pane.picture(new BitmapDrawable(getResources(), qr), 240, getString(R.string.phone_qr));
        companionRow = pane.note(getString(R.string.phone_cant_scan, ip + ":" + companionPort,
                companionCode.toUpperCase(Locale.ROOT)));
    }

    void syncPane(SettingsPage.Pane pane) {
        SettingsPage page = settingsPage;
        pane.note("Keeps playlists, favourites, groups and settings the same on "
                + "each TV, through one file that only your passphrase opens.");
        if (!sync.connected()) {
            pane.action("Connect to a WebDAV folder", "A folder on a NAS or cloud drive that speaks WebDAV.",
                    () -> syncAsk("Connect to a WebDAV folder", new String[] {"Folder address, such as https://nas.local/dav/tv",
                            "User name", "Password", "Passphrase, at least 8 characters",
                            "Recovery key, only to join with it"},
                            a -> syncConnect(page, () -> sync.connect(a[0], a[1], a[2], a[3], a[4]))));
            if (syncCloud.dropboxConfigured()) {
                // The verifier stays with the exchange; only its challenge goes into the link.
                String verifier = TraktAuth.randomToken(new SecureRandom());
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
                : DateFormat.getDateTimeInstance().format(new Date(sync.last())));
        if (!sync.note().isEmpty()) pane.note(sync.note());
        pane.action("Sync now", null, () -> syncNow(page));
        pane.toggle("Sync automatically", "Each time the app starts.", sync.auto(), sync::setAuto);
        pane.action("Change passphrase", "The recovery key stays the same.", () -> syncAsk("Change passphrase",
                new String[] {"New passphrase, at least 8 characters"}, a -> syncPassphrase(a[0])));
        // Revoked, then disconnected, on the worker.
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
                    // Answers in field order.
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
                    // A recovery key means a new sync file.
                    if (recovery != null) {
                        new AlertDialog.Builder(this).setTitle("Your recovery key").setMessage(recovery
                                + "\n\nWrite it down and keep it safe: with it a TV can join sync when the passphrase is forgotten.")
                                .setPositiveButton(android.R.string.ok, null).show();
                    }
                    // A sync follows at once.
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
                // This TV's backup goes in; the merged one comes back.
                SyncService.Run run = sync.run(settingsBackup(now), now);
                note = run.apply != null ? "Brought in changes from your other devices."
                        : run.outcome.uploaded ? "Sent this TV's changes." : "Up to date.";
                sync.finish(run, now, note);
                // Changes from other devices are read in.
                if (run.apply != null) apply = Backup.read(run.apply);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                note = e.getMessage();
                sync.failed(note);
            }
            Backup.Contents taken = apply;
            String said = note;
            post(() -> {
                // Brought-in changes are restored, which starts the app again.
                if (taken != null) {
                    settingsRestore(taken);
                } else if (page != null) {
                    notice(said);
                    page.refresh();
                }
            });
        });
    }

    /** Wraps the sync file's key for a new passphrase, as SyncCrypto.changePassphrase does. */
    void syncPassphrase(String passphrase) {
        // Passphrases under 8 characters are refused.
        if (passphrase.length() < 8) {
            notice("Choose a passphrase of at least 8 characters.");
            return;
        }
        work.execute(() -> {
            String said;
            try {
                // The stored secret holds the key and the credentials.
                JSONObject secret = new JSONObject(DeviceSecret.open(prefs.getString(SyncService.SECRET, "")));
                byte[] key = Base64.decode(secret.getString("key"), Base64.NO_WRAP);
                SyncRemote remote = sync.kind().equals("webdav")
                        ? new WebDavRemote(prefs.getString(SyncService.URL, ""), sync.user(), secret.optString("password"))
                        : new DropboxRemote(syncCloud.tokens(sync.kind(), secret.optString("refresh")));
                SyncRemote.Fetched file = remote.get();
                // No file yet: sync first.
                if (file == null) throw new IOException("Sync hasn't saved its file yet. Choose Sync now first.");
                SyncCrypto.Opened opened = SyncCrypto.openWithKey(file.body, key);
                JSONObject header = SyncCrypto.changePassphrase(opened.header, key, passphrase, SyncCrypto.ITERATIONS);
                // put refuses if the file changed meanwhile.
                if (!remote.put(SyncCrypto.seal(header, key, opened.plain), file)) {
                    throw new IOException("The sync file changed meanwhile. Try again.");
                }
                // The new header is kept in the stored secret.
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

    void traktPane(SettingsPage.Pane pane) {
        pane.note("Trakt keeps a record of the movies and shows you watch.");
        // Not configured: no Trakt.
        if (!Trakt.configured()) {
            pane.detail("Status", "Not available in this version of the app", SettingsPage.WARN);
            return;
        }
        SettingsPage page = settingsPage;
        String id = vodPlaylistId();
        Trakt.Listener done = (ok, message) -> {
            notice(ok ? "Trakt is connected." : message);
            page.refresh();
        };
        // Connected: scrobble, pending and disconnect.
        if (trakt.connected(id)) {
            pane.toggle("Scrobble what you watch", null, trakt.flag(id, "scrobble", true), on -> trakt.setFlag(id, "scrobble", on));
            pane.detail("Waiting to send", String.valueOf(trakt.pending(id)));
            pane.action("Disconnect", null, () -> {
                trakt.disconnect(id);
                page.refresh();
            });
            return;
        }
        // The device-code flow: a code entered on another device.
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
        // The browser flow: the address it ends on.
        Trakt.Pending pending = trakt.begin();
        pane.action("Connect in a browser", "Open " + pending.url + ", allow access, then paste the address it ends on.",
                () -> syncAsk("Connect Trakt", new String[] {"Address the browser ended on"},
                        a -> trakt.finish(id, pending, a[0], done)));
    }

    /** Tells Trakt about VOD playback (start, pause, stop). */
    void scrobble(JSONObject item, String action, long positionMs, long durationMs) {
        // Trakt events follow the VOD playlist.
        trakt.scrobble(vodPlaylistId(), item, action, positionMs, durationMs);
    }

    void releaseCompanion() {
        // The companion server stops.
        if (companion != null) companion.stop();
    }
}
