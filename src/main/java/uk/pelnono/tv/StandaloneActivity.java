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

    /** Start buffers the start_buffer setting picks, in ms. */
    static final int[] PLAYER_BUFFER_MS = {1_000, 4_000, 10_000};

    /** The main player: live channels, on-demand titles and catch-up. */
    DirectPlayback playback;
    /** The picture and what is drawn over it, full screen over root or in a screen's preview. */
    FrameLayout playerView;
    androidx.media3.ui.AspectRatioFrameLayout playerFrame;
    SurfaceView playerSurface;
    androidx.media3.ui.SubtitleView playerSubtitles;
    /** The stream's state, a touch level, or nothing. */
    TextView playerStatus;
    /** The channel banner or the programme's synopsis. */
    TextView playerInfo;
    PlayerBar playerBar;
    TouchInput playerTouch;
    MultiScreenView playerWall;
    /** The frame of the screen showing, where the picture goes when not full screen. */
    FrameLayout playerPreview;
    boolean playerFull, playerPip, playerResume;
    String playerChannel, playerPrevious, playerTitle;
    String playerState = "stopped", playerReason = "";
    int playerPressed, playerBuffer = -1, playerPassthrough = -1;
    long playerScrubFrom = -1, playerSleepAt;
    Runnable playerSleep;
    final Runnable playerInfoHide = () -> playerInfo.setVisibility(View.GONE);
    /** When the display mode was last switched, for FrameRateMatch.tooMany. */
    final List<Long> playerSwitches = new ArrayList<>();
    android.net.ConnectivityManager.NetworkCallback playerNetwork;
    Stalker.Client playerPortal;
    String playerPortalFor;

    void joinPlayer() {
        playback = new DirectPlayback(this, http, dns, playerAgent(), this::playerStateChanged);
        playerView = new FrameLayout(this);
        playerView.setBackgroundColor(Color.BLACK);
        playerFrame = new androidx.media3.ui.AspectRatioFrameLayout(this);
        playerSurface = new SurfaceView(this);
        playerFrame.addView(playerSurface, new FrameLayout.LayoutParams(-1, -1));
        playerView.addView(playerFrame, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        playerSubtitles = new androidx.media3.ui.SubtitleView(this);
        playerView.addView(playerSubtitles, new FrameLayout.LayoutParams(-1, -1));
        playerStatus = playerText(18);
        playerView.addView(playerStatus, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        playerInfo = playerText(16);
        playerInfo.setMaxWidth(dp(640));
        FrameLayout.LayoutParams info = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
        info.setMargins(dp(48), dp(32), dp(48), 0);
        playerView.addView(playerInfo, info);
        playerBar = new PlayerBar(this);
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
        playerView.setOnTouchListener((v, event) -> playerFull && playerTouch.onTouch(event));
        playerView.setOnGenericMotionListener((v, event) -> playerFull && playerTouch.onGenericMotion(event));
        // A tap on a preview or a corner picture brings it to full screen.
        playerView.setOnClickListener(v -> playerFullScreen(true));
        playback.setTracksListener(playerBar::refresh);
        playback.setFrameRateListener((channel, frameRate) -> playerFrameRate(frameRate));
        playerNetwork = new android.net.ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(android.net.Network network) {
                post(playback::networkAvailable);
            }
        };
        ((android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).registerNetworkCallback(
                new android.net.NetworkRequest.Builder()
                        .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                playerNetwork);
    }

    String playerAgent() {
        return androidx.media3.common.util.Util.getUserAgent(this, getString(R.string.app_name));
    }

    TextView playerText(int size) {
        TextView text = new TextView(this);
        text.setTextSize(size);
        text.setTextColor(GuideTokens.TEXT);
        text.setTypeface(GuideTokens.font(500));
        text.setBackground(GuideTokens.rounded(this, 0xC804060C, 12));
        text.setPadding(dp(20), dp(12), dp(20), dp(12));
        text.setVisibility(View.GONE);
        return text;
    }

    /** Plays a live channel of the live playlist, in the shown preview or full screen. */
    void tune(String channelId) {
        JSONObject channel = channel(channelId);
        if (channel == null) return;
        // The channel already playing goes full screen; another plays where the picture shows.
        if (channelId.equals(playing())) {
            playerFullScreen(true);
            return;
        }
        if (!playerTune(channel)) return;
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
        if (playerChannel != null && !playerChannel.equals(id)) playerPrevious = playerChannel;
        playerChannel = id;
        playerTitle = channel.optString("name");
        store.setLastChannel(id, liveId(), channel);
        playerStart(stream, 0);
        if (playerFull) playerShowInfo(false);
        watchingChanged(channel, nowOn(id));
        return true;
    }

    /** The stream of a live channel: Xtream, M3U/file (User-Agent, Referer) or Stalker link. */
    DirectPlayback.Stream liveStream(JSONObject channel) {
        JSONObject playlist = store.playlist(liveId());
        if (playlist == null) return null;
        String id = channel.optString("id");
        switch (playlist.optString("type")) {
            case "xtream": {
                boolean hls = LiveFormat.hls(playlist, store.legacyHls());
                return new DirectPlayback.Stream(id, Xtream.liveUrl(playlist.optString("server"),
                        playlist.optString("username"), playlist.optString("password"),
                        channel.optString("stream_id"), hls), null, null, hls);
            }
            case "stalker": {
                if (!playlist.optString("id").equals(playerPortalFor)) {
                    playerPortal = Stalker.client(http, playlist);
                    playerPortalFor = playlist.optString("id");
                }
                Stalker.Client portal = playerPortal;
                String cmd = channel.optString("stalker_cmd");
                return DirectPlayback.Stream.linked(id, portal.config.portal, portal.config.userAgent, null,
                        false, () -> portal.link("itv", cmd, 0));
            }
            default: {
                String url = channel.optString("url");
                if (url.isEmpty()) return null;
                return new DirectPlayback.Stream(id, url, channel.optString("user_agent"),
                        channel.optString("referer"), DirectPlayback.Stream.looksHls(url));
            }
        }
    }

    /** Plays any stream (VOD, catch-up) full screen from startMs. */
    void playStream(DirectPlayback.Stream stream, long startMs, String title) {
        if (playerChannel != null) playerPrevious = playerChannel;
        playerChannel = null;
        playerTitle = title;
        playerStart(stream, startMs);
        playerFullScreen(true);
        watchingChanged(null, null);
    }

    void playerStart(DirectPlayback.Stream stream, long startMs) {
        int buffer = PLAYER_BUFFER_MS[Math.max(0, Math.min(2, prefs.getInt("start_buffer", 0)))];
        int passthrough = prefs.getInt("audio_passthrough", DirectPlayback.PASSTHROUGH_AUTO);
        androidx.media3.exoplayer.ExoPlayer engine = playback.player();
        if (engine == null || buffer != playerBuffer || passthrough != playerPassthrough) {
            playerBuffer = buffer;
            playerPassthrough = passthrough;
            engine = playback.create(buffer, passthrough);
            engine.setVideoSurfaceView(playerSurface);
            engine.addListener(new androidx.media3.common.Player.Listener() {
                @Override public void onVideoSizeChanged(androidx.media3.common.VideoSize size) {
                    playerFrame.setAspectRatio(size.height == 0 ? 0
                            : size.width * size.pixelWidthHeightRatio / size.height);
                }

                @Override public void onCues(androidx.media3.common.text.CueGroup cues) {
                    playerSubtitles.setCues(cues.cues);
                }
            });
        }
        playback.setAudioDelayMs(PlayerTracks.clampSync(prefs.getInt("audio_sync_ms", 0)));
        // The remembered choice for this title first, then the languages and needs in settings.
        PlayerTracks.Choice remembered = PlayerTracks.recall(playerJson("title_tracks"), playerTitleKey());
        String audio = remembered.audio.isEmpty() ? prefs.getString("audio_language", "") : remembered.audio;
        String text = remembered.subtitles.isEmpty() || remembered.subtitlesOff()
                ? prefs.getString("subtitle_language", "") : remembered.subtitles;
        engine.setTrackSelectionParameters(engine.getTrackSelectionParameters().buildUpon()
                .clearOverrides()
                .setPreferredAudioLanguage(audio.isEmpty() ? null : audio)
                .setPreferredAudioRoleFlags(remembered.audioRoles > 0 ? remembered.audioRoles
                        : prefs.getBoolean("audio_description", false) ? androidx.media3.common.C.ROLE_FLAG_DESCRIBES_VIDEO : 0)
                .setPreferredTextLanguage(text.isEmpty() ? null : text)
                .setPreferredTextRoleFlags(remembered.subtitleRoles > 0 ? remembered.subtitleRoles
                        : prefs.getBoolean("subtitles_sdh", false) ? PlayerTracks.DEAF_ROLES : 0)
                .setIgnoredTextSelectionFlags(prefs.getBoolean("forced_subtitles", true)
                        ? 0 : androidx.media3.common.C.SELECTION_FLAG_FORCED)
                .setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_TEXT, remembered.subtitlesOff()
                        || remembered.subtitles.isEmpty() && prefs.getBoolean("subtitles_off", false))
                .build());
        playerApplyPicture();
        playerApplyStyle();
        playback.play(stream, startMs);
    }

    void playerStateChanged(String state, String reason) {
        playerState = state;
        playerReason = reason;
        playerShowStatus(null);
        playerBar.refresh();
    }

    /** A touch level while one is given, else the stream's state while it isn't playing. */
    void playerShowStatus(String level) {
        String text = level != null ? level
                : playerState.equals("starting") ? "Starting…"
                : playerState.equals("buffering") ? "Buffering…"
                : playerState.equals("reconnecting") ? playerReason + "\nReconnecting…" : null;
        playerStatus.setText(text);
        playerStatus.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /** Moves the live picture into a screen's preview frame (null: full screen). */
    void preview(FrameLayout frame) {
        if (frame == null) {
            playerFullScreen(true);
            return;
        }
        playerPreview = frame;
        if (!playerFull) playerPlace();
    }

    void playerFullScreen(boolean on) {
        playerFull = on;
        if (on) playerPip = false;
        else playerBar.hide();
        playerPlace();
    }

    /** Puts the picture where it belongs: full screen, in a corner, or in the preview frame. */
    void playerPlace() {
        ViewGroup target = playerFull || playerPip ? root : playerPreview;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        if (playerPip && !playerFull) {
            int width = getResources().getDisplayMetrics().widthPixels
                    * ExtraScreens.PIP_PERCENT[ExtraScreens.pipSize(prefs.getInt("pip_size", 1))] / 100;
            ExtraScreens.Corner corner = ExtraScreens.Corner.parse(prefs.getString("pip_corner", ""));
            params = new FrameLayout.LayoutParams(width, width * 9 / 16,
                    (corner.bottom() ? Gravity.BOTTOM : Gravity.TOP) | (corner.right() ? Gravity.RIGHT : Gravity.LEFT));
            params.setMargins(dp(24), dp(24), dp(24), dp(24));
        }
        ViewParent parent = playerView.getParent();
        if (parent != target && parent instanceof ViewGroup) ((ViewGroup) parent).removeView(playerView);
        if (target == null) return;
        if (parent != target) target.addView(playerView, params);
        else playerView.setLayoutParams(params);
        playerView.bringToFront();
        playerView.setClickable(!playerFull);
    }

    static void _lambda$setScreensUse$306(boolean on, JSONObject prefs) {
        ExtraScreens.allow(prefs, on);
    }

    static void _lambda$setScreenConnections$307(int count, JSONObject prefs) {
        ExtraScreens.setConnections(prefs, count);
    }

    void setScreensUse(boolean on) {
        editPrefsJson(new StandaloneActivity$$ExternalSyntheticLambda538(on));
    }

    void setScreenConnections(int count) {
        editPrefsJson(new StandaloneActivity$$ExternalSyntheticLambda587(count));
    }

    /** The id of the live channel playing, or null. */
    String playing() {
        DirectPlayback.Stream stream = playback == null ? null : playback.stream();
        return stream == null || stream.vod ? null : playerChannel;
    }

    boolean playerVod() {
        DirectPlayback.Stream stream = playback.stream();
        return stream != null && stream.vod;
    }

    /** Keys the player takes before the screens; true when consumed. */
    boolean playerKey(KeyEvent event) {
        if (playerView == null) return false;
        int key = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (playerWall != null && playerWall.getParent() != null) return playerWallKey(key, event, down);
        if (!playerFull || !playerView.isAttachedToWindow()) return false;
        boolean ok = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_NUMPAD_ENTER;
        if (playerBar.showing() && playerBar.key(key, event, ok)) return true;
        boolean vod = playerVod();
        String action = RemoteButtons.action(RemoteButtons.read(prefs.getString("remote_buttons", "")), key);
        Runnable act;
        if (action != null) {
            act = vod && !RemoteButtons.inVod(action) ? () -> { } : () -> playerAction(action);
        } else if (ok || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_MENU) {
            act = () -> playerShowBar(null);
        } else if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
            act = () -> playerShowBar("audio");
        } else if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            int sign = key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
            act = vod ? () -> playerSeek(sign * (sign < 0 ? 10_000 : 30_000)) : () -> playerShowBar(null);
        } else if (key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN
                || key == KeyEvent.KEYCODE_PAGE_UP || key == KeyEvent.KEYCODE_PAGE_DOWN) {
            int step = key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_PAGE_UP ? 1 : -1;
            act = () -> playerZap(step);
        } else if (key == KeyEvent.KEYCODE_BACK) {
            act = this::playerBack;
        } else if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_PLAY
                || key == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            act = () -> playback.setPlaying(key == KeyEvent.KEYCODE_MEDIA_PLAY
                    || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && !playback.playing());
        } else if (key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || key == KeyEvent.KEYCODE_MEDIA_REWIND) {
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
        open(place);
        playerLeave();
    }

    /** Back peels one layer: the banner, then full screen. */
    void playerBack() {
        if (playerInfo.getVisibility() == View.VISIBLE) {
            playerInfoHide.run();
        } else {
            playerLeave();
        }
    }

    /** Out of full screen: live goes on in the preview or corner; on-demand stops. */
    void playerLeave() {
        if (playerVod() || !playerPip && (playerPreview == null || !playerPreview.isShown())) {
            playback.stop();
            watchingChanged(null, null);
        }
        playerInfoHide.run();
        playerFullScreen(false);
    }

    void playerZap(int step) {
        List<JSONObject> list = channels();
        if (playerVod() || list == null || list.isEmpty()) return;
        int at = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).optString("id").equals(playerChannel)) at = i;
        }
        playerTune(list.get(Math.floorMod(at + step, list.size())));
    }

    void playerSeek(long deltaMs) {
        androidx.media3.exoplayer.ExoPlayer engine = playback.player();
        if (engine == null || !playerVod()) return;
        engine.seekTo(Math.max(0, engine.getCurrentPosition() + deltaMs));
    }

    void playerScrub(long deltaMs, boolean commit) {
        androidx.media3.exoplayer.ExoPlayer engine = playback.player();
        if (engine == null) return;
        if (playerScrubFrom < 0) playerScrubFrom = engine.getCurrentPosition();
        playerShowStatus(TouchInput.offset(deltaMs));
        if (commit) {
            engine.seekTo(Math.max(0, playerScrubFrom + deltaMs));
            playerScrubFrom = -1;
            playerShowStatus(null);
        }
    }

    /** The channel banner, or with synopsis the programme's details too. */
    void playerShowInfo(boolean synopsis) {
        JSONObject channel = playing() == null ? null : channel(playerChannel);
        JSONObject now = channel == null ? null : nowOn(playerChannel);
        StringBuilder text = new StringBuilder(channel == null ? String.valueOf(playerTitle)
                : channel.optInt("number") + "  " + channel.optString("name"));
        if (now != null) {
            java.text.DateFormat clock = android.text.format.DateFormat.getTimeFormat(this);
            text.append('\n').append(now.optString("title")).append("  ")
                    .append(clock.format(new Date(now.optLong("start_timestamp") * 1000)))
                    .append('–').append(clock.format(new Date(now.optLong("stop_timestamp") * 1000)));
            if (synopsis && !now.optString("description").isEmpty()) {
                text.append("\n\n").append(now.optString("description"));
            }
        }
        playerInfo.setText(text);
        playerInfo.setVisibility(View.VISIBLE);
        main.removeCallbacks(playerInfoHide);
        main.postDelayed(playerInfoHide, synopsis ? 15_000 : 5_000);
    }

    void playerShowBar(String open) {
        playerBar.show(this::playerOptions, open);
    }

    /** The bar's options for what plays now. */
    List<PlayerBar.Option> playerOptions() {
        List<PlayerBar.Option> options = new ArrayList<>();
        boolean vod = playerVod(), live = playing() != null, on = playback.playing();
        if (playerState.equals("reconnecting")) {
            options.add(PlayerBar.Option.action("retry", ForgeIcon.Name.PLAY, "Retry now", playback::retryNow));
        }
        options.add(PlayerBar.Option.action("play", on ? ForgeIcon.Name.PAUSE : ForgeIcon.Name.PLAY_FILLED,
                on ? "Pause" : "Play", () -> playback.setPlaying(!on)));
        if (vod) {
            options.add(PlayerBar.Option.action("back", ForgeIcon.Name.BACK_30, "Back 30 s", () -> playerSeek(-30_000)));
            options.add(PlayerBar.Option.action("forward", ForgeIcon.Name.FORWARD_30, "Forward 30 s", () -> playerSeek(30_000)));
            options.add(PlayerBar.Option.action("replay", ForgeIcon.Name.REPLAY, "From the start", () -> playerSeek(-playback.player().getCurrentPosition())));
        }
        options.add(playerTracksOption(androidx.media3.common.C.TRACK_TYPE_AUDIO));
        options.add(playerTracksOption(androidx.media3.common.C.TRACK_TYPE_TEXT));
        int sync = PlayerTracks.clampSync(prefs.getInt("audio_sync_ms", 0));
        options.add(new PlayerBar.Option("sync", ForgeIcon.Name.SYNC, "Audio sync", PlayerTracks.syncLabel(sync),
                "Move the sound to match the picture.", Arrays.asList(
                new PlayerBar.Choice("Sound earlier", false, true, () -> playerSetSync(sync - PlayerTracks.SYNC_STEP_MS)),
                new PlayerBar.Choice("Sound later", false, true, () -> playerSetSync(sync + PlayerTracks.SYNC_STEP_MS)),
                new PlayerBar.Choice("In sync", sync == 0, false, () -> playerSetSync(0)))));
        if (vod) {
            List<PlayerBar.Choice> speeds = new ArrayList<>();
            int at = PlayerTracks.speedIndex(playback.speed());
            for (int i = 0; i < PlayerTracks.SPEEDS.length; i++) {
                float speed = PlayerTracks.SPEEDS[i];
                speeds.add(new PlayerBar.Choice(PlayerTracks.speedLabel(speed), i == at, false, () -> playback.setSpeed(speed)));
            }
            options.add(new PlayerBar.Option("speed", ForgeIcon.Name.SPEED, "Speed",
                    PlayerTracks.speedLabel(playback.speed()), null, speeds));
        }
        SubtitleStyle style = playerStyle();
        List<PlayerBar.Choice> presets = new ArrayList<>();
        for (int i = 0; i < SubtitleStyle.PRESETS.length; i++) {
            SubtitleStyle preset = SubtitleStyle.preset(i);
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
        long left = playerSleep == null ? 0 : Math.max(1, (playerSleepAt - SystemClock.elapsedRealtime()) / 60_000);
        List<PlayerBar.Choice> sleeps = new ArrayList<>();
        for (int minutes : new int[] {0, 15, 30, 60, 90, 120}) {
            sleeps.add(new PlayerBar.Choice(minutes == 0 ? "Off" : minutes + " minutes",
                    minutes == 0 && playerSleep == null, false, () -> playerSleepIn(minutes)));
        }
        options.add(new PlayerBar.Option("sleep", ForgeIcon.Name.SLEEP, "Sleep timer",
                left == 0 ? "Off" : "Stops in " + left + " min", null, sleeps));
        options.add(PlayerBar.Option.action("external", ForgeIcon.Name.EXTERNAL, "Open in another app", this::playerExternal));
        if (live) {
            List<PlayerBar.Choice> pip = new ArrayList<>();
            int size = ExtraScreens.pipSize(prefs.getInt("pip_size", 1));
            pip.add(new PlayerBar.Choice("Off", !playerPip, false, () -> playerSetPip(-1)));
            for (int i = 0; i < ExtraScreens.PIP_SIZE_NAMES.length; i++) {
                int which = i;
                pip.add(new PlayerBar.Choice(ExtraScreens.PIP_SIZE_NAMES[i], playerPip && size == i, false,
                        () -> playerSetPip(which)));
            }
            ExtraScreens.Corner corner = ExtraScreens.Corner.parse(prefs.getString("pip_corner", ""));
            pip.add(new PlayerBar.Choice("Corner: " + corner.label, false, true,
                    () -> {
                        prefs.edit().putString("pip_corner", corner.next().name()).apply();
                        playerPlace();
                    }));
            options.add(new PlayerBar.Option("pip", ForgeIcon.Name.PIP, "Picture in picture",
                    playerPip ? ExtraScreens.PIP_SIZE_NAMES[size] : "Off",
                    "Keeps the channel in a corner while you browse.", pip));
            JSONObject screens = prefsJson();
            boolean allowed = ExtraScreens.allowed(screens);
            int connections = ExtraScreens.connections(screens);
            List<PlayerBar.Choice> walls = new ArrayList<>();
            for (MultiLayout layout : allowed ? MultiLayout.values() : new MultiLayout[0]) {
                walls.add(new PlayerBar.Choice(layout.label, false, false, () -> playerWallShow(layout)));
            }
            walls.add(new PlayerBar.Choice("Streams the account allows: " + ExtraScreens.CONNECTION_NAMES[connections],
                    false, true, () -> setScreenConnections((connections + 1) % ExtraScreens.CONNECTION_NAMES.length)));
            walls.add(new PlayerBar.Choice(allowed ? "Turn extra screens off" : "Turn extra screens on", false, true,
                    () -> setScreensUse(!allowed)));
            options.add(new PlayerBar.Option("multi", ForgeIcon.Name.MULTI, "Multi-screen", allowed ? "" : "Off",
                    "Watch 2, 3 or 4 channels at once.", walls));
            JSONObject next = playerNext();
            if (next != null) {
                Reminders reminders = new Reminders(prefs.getString("reminders", "[]"));
                boolean set = reminders.has(playerChannel, next.optLong("start_timestamp"));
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
        boolean audio = type == androidx.media3.common.C.TRACK_TYPE_AUDIO;
        androidx.media3.exoplayer.ExoPlayer engine = playback.player();
        List<PlayerBar.Choice> choices = new ArrayList<>();
        String value = audio ? "" : "Off";
        if (engine != null) {
            boolean off = engine.getTrackSelectionParameters().disabledTrackTypes.contains(type);
            if (!audio) choices.add(new PlayerBar.Choice("Off", off, false, () -> playerPickTrack(type, null, null)));
            int index = 0;
            for (androidx.media3.common.Tracks.Group group : engine.getCurrentTracks().getGroups()) {
                if (group.getType() != type) continue;
                for (int i = 0; i < group.length; i++) {
                    if (!group.isTrackSupported(i)) continue;
                    androidx.media3.common.Format format = group.getTrackFormat(i);
                    index++;
                    String name = audio
                            ? PlayerTracks.audioName(format.language, format.label, format.channelCount,
                                    format.sampleMimeType, format.roleFlags, index)
                            : PlayerTracks.subtitleName(format.language, format.label, format.roleFlags,
                                    format.selectionFlags, index);
                    boolean selected = group.isTrackSelected(i) && !off;
                    if (selected) value = name;
                    androidx.media3.common.TrackSelectionOverride pick =
                            new androidx.media3.common.TrackSelectionOverride(group.getMediaTrackGroup(), i);
                    choices.add(new PlayerBar.Choice(name, selected, false, () -> playerPickTrack(type, pick, format)));
                }
            }
        }
        String note = choices.size() > (audio ? 0 : 1) ? null
                : audio ? "This stream has one sound track." : "This stream has no subtitles.";
        return new PlayerBar.Option(audio ? "audio" : "subtitles",
                audio ? ForgeIcon.Name.AUDIO : ForgeIcon.Name.SUBTITLES,
                audio ? "Audio" : "Subtitles", value, note, choices);
    }

    void playerPickTrack(int type, androidx.media3.common.TrackSelectionOverride pick,
            androidx.media3.common.Format format) {
        androidx.media3.exoplayer.ExoPlayer engine = playback.player();
        if (engine == null) return;
        androidx.media3.common.TrackSelectionParameters.Builder next =
                engine.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(type, pick == null);
        engine.setTrackSelectionParameters((pick == null ? next.clearOverridesOfType(type)
                : next.setOverrideForType(pick)).build());
        JSONObject memory = playerJson("title_tracks");
        String language = format == null ? PlayerTracks.OFF : PlayerTracks.normalise(format.language);
        int roles = format == null ? 0 : format.roleFlags;
        if (type == androidx.media3.common.C.TRACK_TYPE_AUDIO) {
            PlayerTracks.remember(memory, playerTitleKey(), language, roles, null, 0, System.currentTimeMillis());
        } else {
            PlayerTracks.remember(memory, playerTitleKey(), null, 0, language, roles, System.currentTimeMillis());
        }
        prefs.edit().putString("title_tracks", memory.toString()).apply();
    }

    String playerTitleKey() {
        return PlayerTracks.titleKey(playerTitle, null);
    }

    JSONObject playerJson(String key) {
        try {
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    void playerSetSync(int offsetMs) {
        int sync = PlayerTracks.clampSync(offsetMs);
        prefs.edit().putInt("audio_sync_ms", sync).apply();
        playback.setAudioDelayMs(sync);
    }

    SubtitleStyle playerStyle() {
        return new SubtitleStyle(prefs.getInt(SubtitleStyle.KEYS[0], 0), prefs.getInt(SubtitleStyle.KEYS[1], 0),
                prefs.getInt(SubtitleStyle.KEYS[2], 0), prefs.getInt(SubtitleStyle.KEYS[3], 0));
    }

    void playerApplyStyle() {
        SubtitleStyle style = playerStyle();
        playerSubtitles.setStyle(new androidx.media3.ui.CaptionStyleCompat(style.foreground(),
                style.backgroundColour(), Color.TRANSPARENT, style.edgeType(), Color.BLACK, null));
        playerSubtitles.setFractionalTextSize(style.textFraction());
        playerSubtitles.setBottomPaddingFraction(style.bottomFraction());
        playerSubtitles.setApplyEmbeddedStyles(style.streamStyles());
        playerSubtitles.setApplyEmbeddedFontSizes(style.streamSizes());
    }

    /** The picture size: the channel's own when sizes are kept per channel, else the default. */
    int playerPictureMode() {
        int fallback = prefs.getInt("picture_size", PictureSize.FIT);
        return prefs.getBoolean("picture_per_channel", false) && playing() != null
                ? PictureSize.forChannel(playerJson("picture_channels"), playerChannel, fallback)
                : PictureSize.clamp(fallback);
    }

    void playerSetPicture(int mode) {
        if (prefs.getBoolean("picture_per_channel", false) && playing() != null) {
            JSONObject channels = playerJson("picture_channels");
            PictureSize.remember(channels, playerChannel, mode, prefs.getInt("picture_size", PictureSize.FIT));
            prefs.edit().putString("picture_channels", channels.toString()).apply();
        } else {
            prefs.edit().putInt("picture_size", PictureSize.clamp(mode)).apply();
        }
        playerApplyPicture();
        notice(PictureSize.NAMES[playerPictureMode()]);
    }

    void playerApplyPicture() {
        int mode = playerPictureMode();
        playerFrame.setResizeMode(mode == PictureSize.ZOOM ? androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                : mode == PictureSize.STRETCH ? androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL
                : androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    void playerSleepIn(int minutes) {
        if (playerSleep != null) main.removeCallbacks(playerSleep);
        playerSleep = null;
        if (minutes <= 0) return;
        playerSleep = () -> {
            playback.stop();
            finish();
        };
        playerSleepAt = SystemClock.elapsedRealtime() + minutes * 60_000L;
        main.postDelayed(playerSleep, minutes * 60_000L);
    }

    /** Hands the stream to another app; a portal link is resolved first. */
    void playerExternal() {
        DirectPlayback.Stream stream = playback.stream();
        if (stream == null) return;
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
        if (size >= 0) prefs.edit().putInt("pip_size", size).apply();
        playerPip = size >= 0;
        playerFull = false;
        playerBar.hide();
        playerPlace();
    }

    /** The programme after the one on now, from the live area's guide. */
    JSONObject playerNext() {
        JSONArray list = programmes(playerChannel);
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < list.length(); i++) {
            JSONObject programme = list.optJSONObject(i);
            if (programme != null && programme.optLong("start_timestamp") > now) return programme;
        }
        return null;
    }

    void playerRemind(JSONObject programme) {
        Reminders reminders = new Reminders(prefs.getString("reminders", "[]"));
        long start = programme.optLong("start_timestamp");
        if (!reminders.remove(playerChannel, start)) {
            JSONObject channel = channel(playerChannel);
            reminders.add(playerChannel, channel == null ? "" : channel.optString("name"), programme.optString("title"),
                    start, programme.optLong("stop_timestamp"), System.currentTimeMillis() / 1000);
        }
        prefs.edit().putString("reminders", reminders.json()).apply();
    }

    /** Several pictures at once; the channel playing moves to the first. */
    void playerWallShow(MultiLayout layout) {
        if (playerWall == null) {
            playerWall = new MultiScreenView(this, http, dns, playerAgent(), PLAYER_BUFFER_MS[0],
                    prefs.getInt("audio_passthrough", DirectPlayback.PASSTHROUGH_AUTO));
        }
        boolean fresh = playerWall.getParent() == null;
        if (fresh) root.addView(playerWall, new FrameLayout.LayoutParams(-1, -1));
        playerWall.show(layout);
        JSONObject channel = playing() == null ? null : channel(playerChannel);
        if (fresh && channel != null) {
            playback.stop();
            playerWallSet(0, channel);
        }
    }

    void playerWallSet(int index, JSONObject channel) {
        DirectPlayback.Stream stream = liveStream(channel);
        if (stream == null) return;
        JSONObject playlist = store.playlist(liveId());
        String source = playlist == null ? "" : playlist.optString("name");
        playerWall.set(index, new MultiScreenView.Pick(liveId(), source, channel.optString("name"), stream));
        List<String> sources = new ArrayList<>();
        for (int i = 0; i < playerWall.count(); i++) {
            if (playerWall.pick(i) != null) sources.add(playerWall.pick(i).playlistName);
        }
        List<ExtraScreens.Use> uses = new ArrayList<>();
        for (Map.Entry<String, Integer> use : ExtraScreens.count(sources).entrySet()) {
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
        if (direction < 0 && !ok && key != KeyEvent.KEYCODE_BACK) return false;
        if (down) {
            if (direction >= 0) playerWall.move(direction);
            if (event.getRepeatCount() == 0) playerPressed = key;
        } else if (playerPressed == key) {
            playerPressed = 0;
            if (ok) playerWallMenu(playerWall.selected());
            if (key == KeyEvent.KEYCODE_BACK) playerWallClose();
        }
        return true;
    }

    /** OK on a screen: a channel for an empty one; sound, change, full screen or close for another. */
    void playerWallMenu(int index) {
        List<JSONObject> list = channels();
        if (list == null) return;
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) names[i] = list.get(i).optString("name");
        AlertDialog.Builder channels = new AlertDialog.Builder(this).setTitle("Screen " + (index + 1))
                .setItems(names, (dialog, which) -> playerWallSet(index, list.get(which)));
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
                        playerWall.setSound(index);
                        playerWallClose();
                    }
                    if (which == 3) playerWall.clear(index);
                }).show();
    }

    /** Back from the wall: the screen with the sound goes on full screen. */
    void playerWallClose() {
        MultiScreenView.Pick sound = playerWall.count() > playerWall.sound() ? playerWall.pick(playerWall.sound()) : null;
        playerWall.releaseAll();
        root.removeView(playerWall);
        JSONObject channel = sound == null ? null : channel(sound.stream.id);
        if (channel == null) {
            playerLeave();
            return;
        }
        playerChannel = null;
        playerTune(channel);
        playerFullScreen(true);
    }

    /** Switches the display to a mode whose refresh rate suits the stream, not too often. */
    void playerFrameRate(float frameRate) {
        if (!prefs.getBoolean("frame_rate", false)) return;
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode now = display.getMode();
        List<FrameRateMatch.Mode> modes = new ArrayList<>();
        for (Display.Mode mode : display.getSupportedModes()) {
            modes.add(new FrameRateMatch.Mode(mode.getModeId(), mode.getPhysicalWidth(), mode.getPhysicalHeight(),
                    mode.getRefreshRate()));
        }
        int id = FrameRateMatch.pick(modes, new FrameRateMatch.Mode(now.getModeId(), now.getPhysicalWidth(),
                now.getPhysicalHeight(), now.getRefreshRate()), frameRate);
        long at = SystemClock.elapsedRealtime();
        playerSwitches.removeIf(time -> at - time >= FrameRateMatch.SWITCH_WINDOW_MS);
        if (id < 0 || FrameRateMatch.tooMany(playerSwitches, at)) return;
        playerSwitches.add(at);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.preferredDisplayModeId = id;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onPause() {
        super.onPause();
        playerResume = playback != null && playback.stream() != null && playback.playing();
        if (playerResume) playback.setPlaying(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playerResume) playback.setPlaying(true);
        playerResume = false;
    }

    void releasePlayer() {
        if (playback == null) return;
        if (playerSleep != null) main.removeCallbacks(playerSleep);
        main.removeCallbacks(playerInfoHide);
        playerBar.hide();
        if (playerWall != null) playerWall.releaseAll();
        playback.release();
        ((android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(playerNetwork);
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
