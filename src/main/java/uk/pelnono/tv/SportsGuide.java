/*
 * Builds a TV sports guide: a left menu of favourites, live games, sports and expandable leagues,
 * and a right pane with a heading, a status text and a list of day-grouped games or programmes.
 * Picking a menu row stores its string key in `selected`. `load` then turns that key back into a
 * row and asks the host for fixtures, live games or programmes, which come back through callbacks.
 * Each load increments `revision`, and each channel match increments `matchRevision`, so callbacks
 * from superseded requests drop their results. While the view is shown, a two-minute refresh
 * reloads it without clearing the list. Focus moves between menu and list with D-pad left and
 * right, and the Menu key or a long press opens favourite options.
 */
package uk.pelnono.tv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SportsGuide extends LinearLayout {
    /**
     * Everything the guide needs from outside: data lookups that answer through the `Games`,
     * `Channels` and `Programmes` callbacks or a `Runnable`, dialogs such as `choose`, `options`
     * and `gameMenu`, and storage of favourites.
     */
    interface Host {
        SportsFavourites favourites();
        boolean hasPlaylist();
        void fixtures(List<SportsLeagues.League> leagues, Games callback);
        void live(List<SportsLeagues.League> leagues, Games callback);
        void channels(List<SportsFeed.Game> games, Channels callback);
        void programmes(String family, Programmes callback);
        void matchDetails(SportsFeed.Game game);
        void choose(String title, List<GameChannels.Airing> airings, long start);
        void notice(String message);
        void cricket(Runnable after);
        void options(String title, List<String> labels, List<Runnable> actions);
        void gameMenu(String title, List<GameChannels.Airing> airings, long start, List<String> labels,
                      List<Runnable> actions);
        void saveFavourites(SportsFavourites favourites);
        boolean spoilerFree();
    }

    interface Games {
        /**
         * A non-null `error` marks a failed fetch; the `show` callback in `load` then either keeps
         * the schedule already on screen or shows a failure message.
         */
        void done(List<SportsFeed.Game> games, String error);
    }

    interface Channels {
        /**
         * `complete` false means a partial result. `load` keeps listening until a call with
         * `complete` true marks the games' channels as fully matched.
         */
        void done(Map<String, List<GameChannels.Airing>> airings, boolean complete);
    }

    interface Programmes {
        void done(List<GameChannels.Airing> programmes);
    }

    /**
     * `DAYS` is the range quoted in the no-games message, passed as its format argument.
     */
    static final int DAYS = 7;
    static final long GAME_SECONDS = 3 * 60 * 60;
    /**
     * `REFRESH_MS` is the reload period while the guide is shown. `MATCH_AGAIN_MS` is how long a
     * finished channel match is reused for an unchanged game list. `CRICKET_AGAIN_MS` spaces out
     * the `host.cricket` requests that live loads make.
     */
    private static final long REFRESH_MS = 2 * 60 * 1000;
    private static final long MATCH_AGAIN_MS = 10 * 60 * 1000;
    private static final long CRICKET_AGAIN_MS = 10 * 60 * 1000;
    /**
     * Type codes shared by `MenuRow` and `Row`. In the menu `GAME` marks a sport entry and in the
     * list a single game; `HEADER` and `PROGRAMME` are used only for list rows.
     */
    private static final int FAVOURITES = 0;
    private static final int GAME = 1;
    private static final int LEAGUE = 2;
    private static final int LIVE = 3;
    private static final int HEADER = 0;
    private static final int PROGRAMME = 2;
    private static final int MESSAGE = 3;

    private final Host host;
    /**
     * `menuRows` is rebuilt by `buildMenu`; `rows` is rebuilt by `showGames`, `showLive`,
     * `showProgrammes` and `message`, which also notify the matching adapter.
     */
    private final List<MenuRow> menuRows = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    private final ListView menu;
    private final ListView list;
    private final MenuAdapter menuAdapter = new MenuAdapter();
    private final RowAdapter rowAdapter = new RowAdapter();
    /**
     * Main-looper handler that carries only the refresh; its queue is emptied on detach.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView status;
    private final TextView heading;
    private final FrameLayout hero;
    /**
     * Package-visible frame in the top-right corner of the hero strip; `setNarrow` hides it in
     * portrait.
     */
    final FrameLayout preview;
    private TextView help;
    private LinearLayout body;
    private LinearLayout right;
    private FrameLayout.LayoutParams copyParams;
    private FrameLayout.LayoutParams previewParams;
    private boolean narrow;
    /**
     * `cricketLoading` is true from opening cricket until the `host.cricket` callback and drives
     * the browse notice. `cricketAskedAt` is when a live load last asked for cricket.
     */
    private boolean cricketLoading;
    private long cricketAskedAt;
    /**
     * Background reload that leaves the current rows in place; `load` posts it again each time, so
     * it repeats only while loads keep running.
     */
    private final Runnable refresh = () -> {
        if (isShown()) load(false);
    };

    private SportsFavourites favourites;
    /**
     * `expanded` is the sport family whose leagues are listed in the menu, or "" for none.
     * `selected` is the key of the chosen menu row, or "" for nothing chosen.
     */
    private String expanded = "";
    private String selected = "";
    /**
     * `revision` counts loads and `matchRevision` counts channel matches; callbacks compare a
     * captured copy with these and return when a newer request has started.
     */
    private int revision;
    private int matchRevision;
    /**
     * Set by `select` so the first result of a user choice moves focus into the list; background
     * loads clear it.
     */
    private boolean focusListWhenLoaded;
    /**
     * `airingsComplete` means the channel match for `shownGames` has finished, `matching` means
     * one is still running, and `matchedAt` is when the last one finished.
     */
    private boolean airingsComplete;
    private boolean matching;
    private long matchedAt;
    /**
     * Games currently listed, in order. `sameGames` compares new results against this to decide
     * whether channel matches can be kept.
     */
    private SportsFeed.Game[] shownGames = new SportsFeed.Game[0];
    /**
     * Matched channels keyed by game id; null until the first channel result for the current
     * games.
     */
    private Map<String, List<GameChannels.Airing>> airings;

    /**
     * Lays out the hero strip (title, help text, preview) above a body in which a 280dp menu sits
     * beside the right pane (heading, status, list). Only the menu is filled here; nothing is
     * loaded until `show` or a menu choice.
     */
    SportsGuide(Context context, Host host) {
        super(context);
        this.host = host;
        setOrientation(VERTICAL);
        setPadding(dpToPx(8), dpToPx(16), dpToPx(8), 0);

        hero = new FrameLayout(context);
        addView(hero, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(120)));
        LinearLayout copy = new LinearLayout(context);
        copy.setOrientation(VERTICAL);
        copy.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(context.getString(R.string.nav_sports), 27, GuideTokens.TEXT);
        title.setTypeface(GuideTokens.bold());
        copy.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(46)));
        help = text(context.getString(R.string.sports_guide_help), 14, GuideTokens.SECONDARY);
        help.setSingleLine(false);
        help.setMaxLines(2);
        copy.addView(help, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(42)));

        // -1 is MATCH_PARENT. The 200dp right margin keeps the copy clear of the 176dp preview in
        // the same frame.
        copyParams = new FrameLayout.LayoutParams(-1, -1);
        copyParams.rightMargin = dpToPx(200);
        hero.addView(copy, copyParams);

        preview = new FrameLayout(context);
        preview.setBackground(GuideTokens.rounded(context, Color.BLACK, 8));
        preview.setClipToOutline(true);
        previewParams = new FrameLayout.LayoutParams(dpToPx(176), dpToPx(99), Gravity.TOP | Gravity.RIGHT);
        hero.addView(preview, previewParams);

        body = new LinearLayout(context);
        body.setOrientation(HORIZONTAL);
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        menu = listView();
        menu.setAdapter(menuAdapter);
        body.addView(menu, new LayoutParams(dpToPx(280), LayoutParams.MATCH_PARENT));

        right = new LinearLayout(context);
        right.setOrientation(VERTICAL);
        right.setPadding(dpToPx(20), 0, 0, 0);
        body.addView(right, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

        heading = text("", 13, GuideTokens.BRAND);
        heading.setTypeface(GuideTokens.bold());
        heading.setLetterSpacing(0.08f);
        heading.setPadding(dpToPx(16), 0, dpToPx(8), 0);
        right.addView(heading, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(28)));
        status = text("", 15, GuideTokens.SECONDARY);
        status.setSingleLine(false);
        status.setMaxLines(3);
        status.setPadding(dpToPx(16), dpToPx(6), dpToPx(16), dpToPx(6));
        status.setGravity(Gravity.TOP);
        right.addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        list = listView();
        list.setAdapter(rowAdapter);
        right.addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        // Tap opens a menu row; a long press runs the favourite action for it.
        menu.setOnItemClickListener((parent, v, position, id) -> openMenu(menuRows.get(position)));
        menu.setOnItemLongClickListener((parent, v, position, id) -> {
            favouriteMenu(menuRows.get(position));
            return true;
        });
        // D-pad right is consumed on both down and up so no default focus move runs alongside
        // `focusList`. The Menu key acts only on the first down event, so holding it does not
        // toggle a favourite repeatedly.
        menu.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) focusList();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    int position = menu.getSelectedItemPosition();
                    if (position >= 0 && position < menuRows.size()) favouriteMenu(menuRows.get(position));
                }
                return true;
            }
            return false;
        });
        // List tap opens a game or programme; a long press opens its options.
        list.setOnItemClickListener((parent, v, position, id) -> openRow(rows.get(position)));
        list.setOnItemLongClickListener((parent, v, position, id) -> {
            favouriteRow(rows.get(position));
            return true;
        });
        list.setOnKeyListener((v, keyCode, event) -> {
            // D-pad left returns focus to the menu and is likewise consumed on both edges.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) menu.requestFocus();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    int position = list.getSelectedItemPosition();
                    if (position >= 0 && position < rows.size()) favouriteRow(rows.get(position));
                }
                return true;
            }
            return false;
        });
        buildMenu();
    }

    /**
     * Lazily cached favourites; `show` and `reset` set the cache to null so the next call reads
     * from the host again.
     */
    private SportsFavourites favourites() {
        if (favourites == null) favourites = host.favourites();
        return favourites;
    }

    /**
     * Switches between the wide and portrait layouts and does nothing when the mode is unchanged.
     * Portrait stacks the menu over the right pane, shrinks the hero from 120 to 80dp, and hides
     * the preview and help text. `fitPortraitMenu` then settles the menu and pane sizes.
     */
    void setNarrow(boolean narrow) {
        if (this.narrow == narrow) return;
        this.narrow = narrow;
        hero.getLayoutParams().height = dpToPx(narrow ? 80 : 120);
        hero.setLayoutParams(hero.getLayoutParams());
        previewParams.width = dpToPx(176);
        previewParams.height = dpToPx(99);
        preview.setLayoutParams(previewParams);
        preview.setVisibility(narrow ? View.GONE : View.VISIBLE);
        copyParams.rightMargin = dpToPx(narrow ? 0 : 200);
        help.setVisibility(narrow ? GONE : VISIBLE);
        body.setOrientation(narrow ? VERTICAL : HORIZONTAL);
        right.setLayoutParams(narrow ? new LayoutParams(-1, 0, 1) : new LayoutParams(0, -1, 1));
        right.setPadding(dpToPx(narrow ? 0 : 20), dpToPx(narrow ? 8 : 0), 0, 0);
        fitPortraitMenu();
    }

    // Portrait steps aside while games are opened and gives list/status the full pane.
    private void fitPortraitMenu() {
        // `SportsBrowse` decides from narrow mode and whether a row is selected if the menu is
        // being browsed, and whether a cricket notice replaces the list.
        boolean browsing = SportsBrowse.browsing(narrow, selectedRow() != null);
        boolean note = SportsBrowse.showNotice(browsing, browseNotice());
        // Portrait while browsing: the menu takes all remaining height. Portrait otherwise: the
        // menu is a fixed 144dp strip. Wide: a 280dp column.
        menu.setLayoutParams(narrow ? (browsing ? new LayoutParams(-1, 0, 1) : new LayoutParams(-1, dpToPx(144)))
                : new LayoutParams(dpToPx(280), -1));
        // When a notice shows, the right pane wraps to just the status text, and the heading and
        // list are hidden.
        right.setLayoutParams(narrow ? (note ? new LayoutParams(-1, -2) : new LayoutParams(-1, 0, 1))
                : new LayoutParams(0, -1, 1));
        right.setVisibility(!browsing || note ? View.VISIBLE : View.GONE);
        heading.setVisibility(note ? GONE : VISIBLE);
        list.setVisibility(note ? GONE : VISIBLE);
        // With no selection, the status shows the cricket loading or no-cricket notice first, then
        // one of two start texts depending on whether any favourites exist.
        if (selectedRow() == null) {
            int notice = browseNotice();
            status.setText(notice == SportsBrowse.CRICKET_LOADING ? R.string.sports_guide_cricket_loading
                    : notice == SportsBrowse.CRICKET_NONE ? R.string.sports_guide_cricket_none
                    : favourites().isEmpty() ? R.string.sports_guide_start
                    : R.string.sports_guide_start_favourites);
            status.setVisibility(VISIBLE);
        }
    }

    /**
     * Combines three facts for `SportsBrowse`: whether cricket is expanded, whether its leagues
     * are still loading, and whether any cricket leagues are known.
     */
    private int browseNotice() {
        return SportsBrowse.notice(expanded.equals("cricket"), cricketLoading,
                !SportsLeagues.leagues("cricket").isEmpty());
    }

    private int dpToPx(int dp) { return GuideTokens.dp(getContext(), dp); }

    /**
     * Shared text style: single line with an end ellipsis and no font padding, so the fixed row
     * heights set in the adapters hold.
     */
    private TextView text(String text, int sizeDp, int color) {
        TextView value = new TextView(getContext());
        value.setText(text);
        value.setTextSize(sizeDp);
        value.setTextColor(color);
        value.setTypeface(GuideTokens.regular());
        value.setGravity(Gravity.CENTER_VERTICAL);
        value.setIncludeFontPadding(false);
        value.setSingleLine(true);
        value.setEllipsize(TextUtils.TruncateAt.END);
        return value;
    }

    /**
     * The list's own selector is transparent. The highlight is drawn instead by `light` and
     * `paint` whenever the selection or the focus changes.
     */
    private ListView listView() {
        ListView value = new ListView(getContext());
        value.setDivider(null);
        value.setCacheColorHint(0);
        value.setVerticalScrollBarEnabled(false);
        value.setSelector(new ColorDrawable(Color.TRANSPARENT));
        value.setDrawSelectorOnTop(false);
        value.setChoiceMode(ListView.CHOICE_MODE_NONE);
        value.setItemsCanFocus(false);
        value.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                light((ListView) parent);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                light((ListView) parent);
            }
        });
        value.setOnFocusChangeListener((v, focus) -> light((ListView) v));
        return value;
    }

    /**
     * Highlights only the child at the selected position, and only while the list has focus. Child
     * indexes are offset by the first visible position; for example, with first=5, child 2 is
     * adapter position 7.
     */
    private void light(ListView list) {
        int selected = list.getSelectedItemPosition();
        int first = list.getFirstVisiblePosition();
        for (int i = 0; i < list.getChildCount(); i++)
            paint(list.getChildAt(i), list.isFocused() && first + i == selected);
    }

    /**
     * A two-child `LinearLayout` is a game or programme row. A `TextView` tagged with an `Integer`
     * is a menu row whose tag holds its normal colour. Any other view, such as a list header,
     * returns before its background is touched.
     */
    private void paint(View view, boolean selected) {
        if (view instanceof LinearLayout && ((LinearLayout) view).getChildCount() == 2) {
            LinearLayout row = (LinearLayout) view;
            ((TextView) row.getChildAt(0)).setTextColor(selected ? GuideTokens.BACKGROUND : GuideTokens.TEXT);
            ((TextView) row.getChildAt(1)).setTextColor(selected
                    ? SettingsPage.ON_FOCUS_SECONDARY : GuideTokens.SECONDARY);
        } else if (view instanceof TextView && view.getTag() instanceof Integer) {
            ((TextView) view).setTextColor(selected ? GuideTokens.BACKGROUND : (Integer) view.getTag());
        } else return;
        view.setBackground(selected ? GuideTokens.rounded(getContext(), GuideTokens.FOCUS_FILL, 10) : null);
    }

    /**
     * Rereads favourites from the host, and selects favourites when nothing is chosen and some
     * exist. It then rebuilds the menu and reloads without clearing the list.
     */
    void show() {
        favourites = null;
        if (selected.isEmpty() && !favourites().isEmpty()) selected = "fav";
        buildMenu();
        load(false);
        // Favourites may need cricket leagues; reload once they arrive.
        if (favourites().needsCricket()) host.cricket(() -> {
            if (selected.equals("fav") && isShown()) load(false);
        });
    }

    /**
     * Puts menu selection on the row whose key equals `selected`; position 0 is used when none
     * matches.
     */
    void focusDefault() {
        int position = 0;
        for (int i = 0; i < menuRows.size(); i++) if (menuRows.get(i).key().equals(selected)) position = i;
        menu.setSelection(Math.max(0, position));
        menu.requestFocus();
    }

    /**
     * Drops cached favourites and channel state. Incrementing `matchRevision` makes any channel
     * callback still pending return without effect. A favourites selection is cleared if no
     * favourites remain.
     */
    void reset() {
        favourites = null;
        airingsComplete = false;
        matching = false;
        matchRevision++;
        if (selected.equals("fav") && favourites().isEmpty()) selected = "";
        buildMenu();
        if (isShown()) load(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the queued refresh so it cannot run after the view leaves the window.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        // Hiding cancels the refresh; it is posted again only when `load` runs.
        if (visibility != View.VISIBLE) handler.removeCallbacks(refresh);
    }

    /**
     * Menu order: favourites (only when some exist), live now, then every sport, each followed by
     * its leagues when it is the expanded one.
     */
    private void buildMenu() {
        menuRows.clear();
        if (!favourites().isEmpty())
            menuRows.add(new MenuRow(FAVOURITES, "", getContext().getString(R.string.sports_guide_favourites), null));
        menuRows.add(new MenuRow(LIVE, "", getContext().getString(R.string.sports_guide_live_now), null));
        for (String[] sport : SportsLeagues.sports()) {
            menuRows.add(new MenuRow(GAME, sport[0], sport[1], null));
            if (sport[0].equals(expanded))
                for (SportsLeagues.League league : SportsLeagues.leagues(sport[0]))
                    menuRows.add(new MenuRow(LEAGUE, sport[0], league.name, league));
        }
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Cricket counts as having leagues even before any are known, so tapping it expands it and
     * starts the cricket fetch instead of selecting it.
     */
    private boolean hasLeagues(String family) {
        return family.equals("cricket") || !SportsLeagues.leagues(family).isEmpty();
    }

    /**
     * Favourites, live and league rows, and sports without leagues, are selected and loaded. A
     * sport with leagues toggles its expansion instead; tapping the open sport collapses it.
     */
    private void openMenu(MenuRow row) {
        if (row.type == FAVOURITES || row.type == LIVE || row.type == LEAGUE) {
            select(row);
        } else if (!hasLeagues(row.family)) {
            select(row);
        } else {
            boolean open = row.family.equals(expanded);
            expanded = open ? "" : row.family;
            // Expand right away; cricket leagues fill in when they arrive.
            if (!open && row.family.equals("cricket")) {
                // The callback only rebuilds the menu if cricket is still the expanded sport when
                // the leagues arrive.
                cricketLoading = true;
                host.cricket(() -> {
                    cricketLoading = false;
                    if (expanded.equals("cricket")) keepMenuPosition(row);
                });
            }
            keepMenuPosition(row);
        }
    }

    /**
     * Rebuilding inserts or removes league rows and shifts positions, so the selection is moved
     * back onto the row with the same key.
     */
    private void keepMenuPosition(MenuRow row) {
        buildMenu();
        for (int i = 0; i < menuRows.size(); i++) {
            if (menuRows.get(i).key().equals(row.key())) {
                menu.setSelection(i);
                break;
            }
        }
        fitPortraitMenu();
    }

    /**
     * `load(true)` clears the list and shows the loading text. `focusListWhenLoaded` makes the
     * first rows take focus from the menu.
     */
    private void select(MenuRow row) {
        selected = row.key();
        menuAdapter.notifyDataSetChanged();
        focusListWhenLoaded = true;
        load(true);
    }

    /**
     * Central fetch. It resolves the selected row, sets the heading, and asks the host for
     * programmes (sport rows) or for fixtures or live games (other rows). Results pass through the
     * `show` callback and then the channel match. Every path that fetches or lists programmes ends
     * with a refresh posted, and early exits for no selection, no playlist or no favourite boards
     * post none.
     */
    private void load(boolean showLoading) {
        // Captured by every callback below; a later load increments `revision` and makes those
        // callbacks return without effect.
        int id = ++revision;
        // Ensures only one refresh is queued; the removed one is posted again at the end of the
        // method or by `showProgrammes`.
        handler.removeCallbacks(refresh);
        // Background loads never move focus into the list.
        if (!showLoading) focusListWhenLoaded = false;
        MenuRow selectedRow = selectedRow();
        fitPortraitMenu();
        // A user choice discards old rows, games and channel matches; incrementing `matchRevision`
        // orphans any running match.
        if (showLoading) {
            rows.clear();
            shownGames = new SportsFeed.Game[0];
            airings = null;
            airingsComplete = false;
            matching = false;
            matchRevision++;
            rowAdapter.notifyDataSetChanged();
        }
        if (selectedRow == null) {
            heading.setText("");
            status.setText(favourites().isEmpty() ? R.string.sports_guide_start : R.string.sports_guide_start_favourites);
            status.setVisibility(VISIBLE);
            rows.clear();
            rowAdapter.notifyDataSetChanged();
            return;
        }
        heading.setText((selectedRow.type == FAVOURITES ? getContext().getString(R.string.sports_guide_favourites)
                : selectedRow.type == LIVE ? getContext().getString(R.string.sports_guide_live_now)
                : selectedRow.type == LEAGUE ? selectedRow.league.name : selectedRow.label).toUpperCase(Locale.getDefault()));
        if (!host.hasPlaylist()) {
            message(getContext().getString(R.string.sports_guide_no_playlist));
            return;
        }
        // The loading text is shown only over an empty list, so a background reload keeps the
        // current rows visible.
        if (rows.isEmpty()) message(getContext().getString(R.string.sports_guide_loading));
        // A plain sport row lists that sport's programmes instead of fixtures; its refresh is
        // posted by `showProgrammes`.
        if (selectedRow.type == GAME) {
            host.programmes(selectedRow.family, programmes -> {
                if (id == revision) showProgrammes(selectedRow, programmes);
            });
            return;
        }
        boolean live = selectedRow.type == LIVE;
        // Live reads every league of every sport, a league row reads only that league, and
        // favourites read the favourite boards.
        List<SportsLeagues.League> boards = live ? allLeagues() : selectedRow.type == LEAGUE
                ? Collections.singletonList(selectedRow.league) : favourites().boards();
        if (boards.isEmpty()) {
            message(getContext().getString(R.string.sports_guide_no_favourites));
            return;
        }
        Games show = (games, error) -> {
            // A failed background refresh must not replace a schedule already on screen; a later tick can recover.
            if (id != revision || (error != null && !showLoading && shownGames.length > 0)) return;
            // Live keeps only games in progress, favourites keep only games the favourites want,
            // and a league keeps every game.
            List<SportsFeed.Game> kept = new ArrayList<>();
            SportsFavourites liked = favourites();
            for (SportsFeed.Game game : games) {
                if (live ? !game.live() : selectedRow.type == FAVOURITES && !liked.wants(game)) continue;
                kept.add(game);
            }
            // With nothing to show, channel state is reset. The message prefers the error, then
            // the no-live text, then the no-games text for `DAYS` days.
            if (kept.isEmpty()) {
                shownGames = new SportsFeed.Game[0];
                airings = null;
                airingsComplete = false;
                matching = false;
                matchRevision++;
                message(error != null ? getContext().getString(R.string.sports_guide_failed, error)
                        : live ? getContext().getString(R.string.sports_guide_live_none)
                        : getContext().getString(R.string.sports_guide_no_games, DAYS));
                return;
            }
            // True when the new games have the same ids in the same order as those listed, in
            // which case the existing channel matches are kept.
            boolean fixtures = sameGames(kept);
            shownGames = kept.toArray(new SportsFeed.Game[0]);
            if (!fixtures) {
                airings = null;
                airingsComplete = false;
                matching = false;
            }
            showGames();
            // Skips matching when the games are unchanged and a match is running, or one finished
            // less than ten minutes ago. For example, a refresh two minutes after a finished match
            // reuses it, and one twelve minutes after starts a new match.
            if (fixtures && (matching || airingsComplete && System.currentTimeMillis() - matchedAt < MATCH_AGAIN_MS)) return;
            int currentMatch = ++matchRevision;
            matching = true;
            // When a finished match is being redone, partial results are ignored so the complete
            // map stays on screen until the new one is done.
            boolean reuseMatches = airingsComplete;
            host.channels(kept, (known, done) -> {
                if (currentMatch != matchRevision) return;
                if (done || !reuseMatches) {
                    airings = known;
                    showGames();
                }
                if (done) {
                    airingsComplete = true;
                    matching = false;
                    matchedAt = System.currentTimeMillis();
                    // Live rows are redrawn once `airingsComplete` is set, so an empty live list
                    // changes from the finding text to the no-live text.
                    if (live) showGames();
                }
            });
        };
        // Live loads first ask the host for cricket at most once every ten minutes. Once it
        // answers, `allLeagues()` is rebuilt so that newly arrived cricket leagues are included.
        if (!live) {
            host.fixtures(boards, show);
        } else if (System.currentTimeMillis() - cricketAskedAt < CRICKET_AGAIN_MS) {
            host.live(boards, show);
        } else {
            cricketAskedAt = System.currentTimeMillis();
            host.cricket(() -> {
                if (id == revision) host.live(allLeagues(), show);
            });
        }
        handler.postDelayed(refresh, REFRESH_MS);
    }

    /**
     * Turns the `selected` key back into a row. It returns null for "", for "fav" with no
     * favourites, for a league slug `bySlug` cannot find, and for a sport family missing from the
     * sports list.
     */
    private MenuRow selectedRow() {
        if (selected.equals("fav")) {
            return favourites().isEmpty() ? null : new MenuRow(FAVOURITES, "", "", null);
        }
        if (selected.equals("live")) return new MenuRow(LIVE, "", getContext().getString(R.string.sports_guide_live_now), null);
        if (selected.startsWith("l:")) {
            SportsLeagues.League league = SportsLeagues.bySlug(selected.substring(2));
            return league == null ? null : new MenuRow(LEAGUE, league.family, league.name, league);
        }
        if (selected.startsWith("s:")) {
            String family = selected.substring(2);
            for (String[] sport : SportsLeagues.sports()) {
                if (sport[0].equals(family)) return new MenuRow(GAME, family, sport[1], null);
            }
        }
        return null;
    }

    /**
     * Order-sensitive comparison of game ids with `shownGames`.
     */
    private boolean sameGames(List<SportsFeed.Game> games) {
        if (games.size() != shownGames.length) return false;
        for (int i = 0; i < games.size(); i++) if (!games.get(i).id.equals(shownGames[i].id)) return false;
        return true;
    }

    /**
     * Replaces all rows with a single status text.
     */
    private void message(String text) {
        rows.clear();
        rowAdapter.notifyDataSetChanged();
        status.setText(text);
        status.setVisibility(VISIBLE);
    }

    /**
     * Records the selection before clearing the rows. Games are then listed under day headers; a
     * header is added whenever a game's day label differs from the previous game's.
     */
    private void showGames() {
        Bookmark bookmark = bookmark();
        rows.clear();
        if (selected.equals("live")) {
            showLive(bookmark);
            return;
        }
        String day = "";
        for (SportsFeed.Game game : shownGames) {
            String label = dayLabel(game.start);
            if (!label.equals(day)) {
                day = label;
                rows.add(new Row(HEADER, label, null, null));
            }
            rows.add(new Row(GAME, "", game, null));
        }
        status.setVisibility(GONE);
        rowAdapter.notifyDataSetChanged();
        afterRows(bookmark);
    }

    /**
     * Groups live games by sport, following the order of the sports list. Only games whose league
     * belongs to that sport and that have at least one matched channel are kept, and a sport
     * header appears only above kept games. An empty result shows finding or no-live text
     * depending on `airingsComplete`.
     */
    private void showLive(Bookmark bookmark) {
        for (String[] sport : SportsLeagues.sports()) {
            boolean any = false;
            for (SportsFeed.Game game : shownGames) {
                List<GameChannels.Airing> matches = airings == null ? null : airings.get(game.id);
                if (game.league == null || !game.league.family.equals(sport[0])
                        || matches == null || matches.isEmpty()) continue;
                if (!any) {
                    rows.add(new Row(HEADER, sport[1], null, null));
                    any = true;
                }
                rows.add(new Row(GAME, "", game, null));
            }
        }
        if (rows.isEmpty()) {
            message(getContext().getString(airingsComplete ? R.string.sports_guide_live_none
                    : R.string.sports_guide_finding));
            return;
        }
        status.setVisibility(GONE);
        rowAdapter.notifyDataSetChanged();
        afterRows(bookmark);
    }

    /**
     * Every league of every sport, in sports-list order.
     */
    private List<SportsLeagues.League> allLeagues() {
        List<SportsLeagues.League> boards = new ArrayList<>();
        for (String[] sport : SportsLeagues.sports()) boards.addAll(SportsLeagues.leagues(sport[0]));
        return boards;
    }

    /**
     * Programme times are in seconds, so they are multiplied by 1000 for day labels. Anything
     * airing now is grouped under an on-now header instead of its day. Both branches post the
     * refresh, because the sport path of `load` returns before posting one.
     */
    private void showProgrammes(MenuRow sport, List<GameChannels.Airing> programmes) {
        Bookmark bookmark = bookmark();
        rows.clear();
        if (programmes.isEmpty()) {
            message(getContext().getString(R.string.sports_guide_no_programmes, sport.label));
            handler.postDelayed(refresh, REFRESH_MS);
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        String day = "";
        for (GameChannels.Airing programme : programmes) {
            String label = programme.onNow(now) ? getContext().getString(R.string.sports_guide_on_now)
                    : dayLabel(programme.start * 1000L);
            if (!label.equals(day)) {
                day = label;
                rows.add(new Row(HEADER, label, null, null));
            }
            rows.add(new Row(PROGRAMME, "", null, programme));
        }
        status.setVisibility(GONE);
        rowAdapter.notifyDataSetChanged();
        afterRows(bookmark);
        handler.postDelayed(refresh, REFRESH_MS);
    }

    /**
     * Records the selected row's key, index and pixel offset so `afterRows` can restore it; it
     * returns null when nothing in range is selected.
     */
    private Bookmark bookmark() {
        int index = list.getSelectedItemPosition();
        if (index < 0 || index >= rows.size()) return null;
        View selected = list.getSelectedView();
        return new Bookmark(rows.get(index).key(), index, selected == null ? 0 : selected.getTop());
    }

    /**
     * If the list has focus, the same row is restored at the same offset when its key still
     * exists. Otherwise the old index is clamped between the first selectable row and the last
     * row; for example, index 9 with 6 rows and the first game at 1 selects 5. If the list lacks
     * focus but a user choice is waiting and the menu still has focus, focus moves to the first
     * game.
     */
    private void afterRows(Bookmark bookmark) {
        int first = firstRow();
        if (first < 0) return;
        if (list.hasFocus()) {
            int position = -1;
            if (bookmark != null) for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).key().equals(bookmark.key)) {
                    position = i;
                    break;
                }
            }
            if (position >= 0) list.setSelectionFromTop(position, bookmark.top);
            else list.setSelection(Math.max(first, Math.min(bookmark == null ? first : bookmark.index,
                    rows.size() - 1)));
        } else if (focusListWhenLoaded && menu.hasFocus()) {
            focusListWhenLoaded = false;
            list.setSelection(first);
            list.requestFocus();
        }
    }

    /**
     * Headers cannot be selected, so this finds the first game or programme row, or returns -1.
     */
    private int firstRow() {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).type == GAME || rows.get(i).type == PROGRAMME) return i;
        }
        return -1;
    }

    /**
     * Enters the list below any leading header; it does nothing when there are only headers or no
     * rows.
     */
    private void focusList() {
        int first = firstRow();
        if (first < 0) return;
        if (list.getSelectedItemPosition() < first) list.setSelection(first);
        list.requestFocus();
    }

    /**
     * A programme opens its single airing with start 0. A game with no channels gets the finding
     * notice while matching is still running, and the finished or no-channels notice after it
     * ends. Otherwise its channels open with the start in seconds, or 0 for a finished game.
     */
    private void openRow(Row row) {
        if (row.type == PROGRAMME) {
            host.choose(row.airing.title.isEmpty() ? row.airing.channelName : row.airing.title,
                    Collections.singletonList(row.airing), 0);
            return;
        }
        if (row.type != GAME) return;
        SportsFeed.Game game = row.game;
        List<GameChannels.Airing> channels = airings == null ? null : airings.get(game.id);
        if ((channels == null || channels.isEmpty()) && !airingsComplete) {
            host.notice(getContext().getString(R.string.sports_guide_finding));
            return;
        }
        if (channels == null || channels.isEmpty()) {
            host.notice(getContext().getString(game.finished() ? R.string.sports_guide_finished
                    : R.string.sports_guide_no_channels, title(game)));
            return;
        }
        host.choose(title(game), channels, game.finished() ? 0 : game.start / 1000);
    }

    /**
     * Long press on a league toggles it as a favourite; on a sport it acts like a tap and toggles
     * the expansion or selects it.
     */
    private void favouriteMenu(MenuRow row) {
        if (row.type == LEAGUE) {
            SportsFavourites liked = favourites();
            liked.toggleLeague(row.league);
            saveFavourites(liked);
        } else if (row.type == GAME) {
            openMenu(row);
        }
    }

    /**
     * Builds the options for a game. A details entry appears for live or finished games that have
     * an event id. There is a follow toggle for each team, except in field events, and one for the
     * league, each marked when already followed. Finished games, or games without channels, open
     * only the options, and nothing opens when no options exist. Otherwise the channels and the
     * options open together. Actions reread `favourites()` when run, not the copy taken here.
     */
    private void favouriteRow(Row row) {
        if (row.type == PROGRAMME) {
            host.gameMenu(row.airing.title.isEmpty() ? row.airing.channelName : row.airing.title,
                    Collections.singletonList(row.airing), 0, new ArrayList<>(), new ArrayList<>());
            return;
        }
        if (row.type != GAME) return;
        SportsFeed.Game game = row.game;
        SportsLeagues.League league = game.league;
        SportsFavourites liked = favourites();
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (league != null && !game.eventId.isEmpty() && (game.live() || game.finished())) {
            labels.add(getContext().getString(R.string.sports_guide_details));
            actions.add(() -> host.matchDetails(game));
        }
        if (league != null) {
            if (!game.field()) for (SportsFeed.Competitor team : game.competitors) {
                labels.add(getContext().getString(R.string.sports_guide_follow, team.name)
                        + (liked.hasTeam(league, team) ? " · Selected" : ""));
                actions.add(() -> {
                    SportsFavourites changed = favourites();
                    changed.toggleTeam(league, team);
                    saveFavourites(changed);
                });
            }
            labels.add(getContext().getString(R.string.sports_guide_follow, league.name)
                    + (liked.hasLeague(league) ? " · Selected" : ""));
            actions.add(() -> {
                SportsFavourites changed = favourites();
                changed.toggleLeague(league);
                saveFavourites(changed);
            });
        }
        List<GameChannels.Airing> channels = airings == null ? null : airings.get(game.id);
        if (game.finished() || channels == null || channels.isEmpty()) {
            if (!labels.isEmpty()) host.options(title(game), labels, actions);
        } else host.gameMenu(title(game), channels, game.start / 1000, labels, actions);
    }

    /**
     * Persists the favourites and caches the same object. It then rebuilds the menu, and redraws
     * rows so follow stars update. Only the favourites view reloads, and it drops to the start
     * text when the last favourite goes.
     */
    private void saveFavourites(SportsFavourites favourites) {
        host.saveFavourites(favourites);
        this.favourites = favourites;
        boolean refresh = selected.equals("fav");
        if (favourites.isEmpty() && refresh) selected = "";
        buildMenu();
        rowAdapter.notifyDataSetChanged();
        if (refresh) load(false);
    }

    /**
     * Short error text for the failure message: "timeout", "no connection", an HTTP-prefixed
     * message as given, or otherwise the class name plus up to 60 characters of the message. For
     * example, `IOException("reset")` becomes "IOException: reset".
     */
    static String reason(IOException e) {
        if (e instanceof SocketTimeoutException || e instanceof InterruptedIOException)
            return "timeout";
        if (e instanceof UnknownHostException) return "no connection";
        String message = e.getMessage();
        if (message != null && message.startsWith("HTTP ")) return message;
        return e.getClass().getSimpleName()
                + (message == null || message.isEmpty() ? "" : ": "
                + (message.length() > 60 ? message.substring(0, 60) : message));
    }

    /**
     * Gives "home v away" for a two-competitor non-field game, and the game name otherwise.
     */
    static String title(SportsFeed.Game game) {
        return game.field() || game.competitors.size() != 2 ? game.name
                : game.home().name + " v " + game.away().name;
    }

    /**
     * Today, tomorrow or yesterday relative to the device clock; any other day shows weekday, day
     * of month and month name in the default locale.
     */
    private String dayLabel(long millis) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);
        Calendar today = Calendar.getInstance();
        int days = daysBetween(today, date);
        if (days == 0) return getContext().getString(R.string.sports_guide_today);
        if (days == 1) return getContext().getString(R.string.sports_guide_tomorrow);
        if (days == -1) return getContext().getString(R.string.sports_guide_yesterday);
        return new SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Both calendars are moved to noon so that days of 23 or 25 hours still round to whole days.
     * For example, 23:30 to 00:30 the next day becomes noon to noon, 86,400,000 ms, giving 1.
     */
    static int daysBetween(Calendar from, Calendar to) {
        Calendar first = (Calendar) from.clone();
        Calendar last = (Calendar) to.clone();
        for (Calendar day : new Calendar[]{first, last}) {
            day.set(Calendar.HOUR_OF_DAY, 12);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
        }
        return (int) Math.round((last.getTimeInMillis() - first.getTimeInMillis()) / 86_400_000.0);
    }

    /**
     * Formats a time in the device's 12- or 24-hour setting.
     */
    private String time(long millis) {
        return DateFormat.getTimeFormat(getContext()).format(new Date(millis));
    }

    /**
     * Joins the parts with " · ". Live games show the live label, score and game detail. Finished
     * games show the result label and score. Upcoming games show the start time, or the game
     * detail when start is 0. Favourites and live views, which mix leagues, add the league name,
     * and unfinished games end with a channel count or the finding or none text.
     */
    private String detail(SportsFeed.Game game) {
        List<String> parts = new ArrayList<>();
        // Spoiler-free mode hides scores and live details.
        String score = host.spoilerFree() || game.field() || game.competitors.size() != 2
                || game.home().score.isEmpty() || game.away().score.isEmpty() ? ""
                : game.home().score + "–" + game.away().score;
        if (game.live()) {
            parts.add(getContext().getString(R.string.sports_guide_live)
                    + (score.isEmpty() ? "" : " " + score) + (game.detail.isEmpty() || host.spoilerFree() ? "" : " · " + game.detail));
        } else if (game.finished()) {
            parts.add(getContext().getString(R.string.sports_guide_result)
                    + (score.isEmpty() ? "" : " " + score));
        } else parts.add(game.start > 0 ? time(game.start) : game.detail);
        if ((selected.equals("fav") || selected.equals("live")) && game.league != null) parts.add(game.league.name);
        if (!game.finished()) {
            List<GameChannels.Airing> channels = airings == null ? null : airings.get(game.id);
            int count = channels == null ? 0 : channels.size();
            parts.add(count > 0 ? getResources().getQuantityString(R.plurals.sports_guide_channels, count, count)
                    : getContext().getString(airingsComplete ? R.string.sports_guide_none
                    : R.string.sports_guide_finding));
        }
        return TextUtils.join(" · ", parts);
    }

    /**
     * A programme with start and stop both 0 always reads as on now. One airing now shows live
     * until its stop time, and any other shows its start time; the channel name follows in every
     * case.
     */
    private String programmeDetail(GameChannels.Airing programme) {
        long now = System.currentTimeMillis() / 1000;
        String when = programme.start == 0 && programme.stop == 0
                ? getContext().getString(R.string.sports_guide_on_now)
                : programme.onNow(now) ? getContext().getString(R.string.sports_guide_live_until,
                time(programme.stop * 1000L)) : time(programme.start * 1000L);
        return when + " · " + programme.channelName;
    }

    /**
     * `key()` is what `selected` stores and `selectedRow` decodes: "fav", "live", "s:" plus the
     * family, or "l:" plus the league path.
     */
    private static final class MenuRow {
        final int type;
        final String family;
        final String label;
        final SportsLeagues.League league;

        MenuRow(int type, String family, String label, SportsLeagues.League league) {
            this.type = type;
            this.family = family;
            this.label = label;
            this.league = league;
        }

        String key() {
            return type == LEAGUE ? "l:" + league.path()
                    : type == LIVE ? "live" : type == GAME ? "s:" + family : "fav";
        }
    }

    /**
     * `key()` identifies a row across rebuilds for `Bookmark`. A programme key combines channel
     * id, start and title, so repeats on one channel stay distinct.
     */
    private static final class Row {
        final int type;
        final String text;
        final SportsFeed.Game game;
        final GameChannels.Airing airing;

        Row(int type, String text, SportsFeed.Game game, GameChannels.Airing airing) {
            this.type = type;
            this.text = text;
            this.game = game;
            this.airing = airing;
        }

        String key() {
            return type == GAME ? "g:" + game.id
                    : type == PROGRAMME ? "p:" + airing.channelId + "@" + airing.start + ":" + airing.title
                    : "h:" + text;
        }
    }

    /**
     * Position of the selected row captured before a rebuild; `top` is its pixel offset in the
     * list.
     */
    private static final class Bookmark {
        final String key;
        final int index;
        final int top;

        Bookmark(String key, int index, int top) {
            this.key = key;
            this.index = index;
            this.top = top;
        }
    }

    /**
     * Menu rows are plain `TextView`s whose tag stores their normal colour for `paint`. Sports
     * with leagues get ▾ when expanded and ▸ when collapsed, and favourite leagues get a trailing
     * star.
     */
    private final class MenuAdapter extends BaseAdapter {
        @Override public int getCount() { return menuRows.size(); }
        @Override public Object getItem(int position) { return menuRows.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            TextView value = convert instanceof TextView ? (TextView) convert : text("", 16, GuideTokens.TEXT);
            MenuRow row = menuRows.get(position);
            boolean current = row.key().equals(selected);
            String marker = row.type == GAME && hasLeagues(row.family)
                    ? (row.family.equals(expanded) ? "▾  " : "▸  ") : "";
            boolean liked = row.type == LEAGUE && favourites().hasLeague(row.league);
            value.setText((row.type == FAVOURITES ? "★  "
                    : row.type == LIVE ? "●  " : marker) + row.label + (liked ? "  ★" : ""));
            int color = current ? GuideTokens.BRAND : row.type == LEAGUE ? GuideTokens.SECONDARY
                    : GuideTokens.TEXT;
            value.setTextColor(color);
            value.setTag(color);
            value.setTypeface(current || row.type != LEAGUE ? GuideTokens.bold() : GuideTokens.regular());
            value.setTextSize(row.type == LEAGUE ? 15f : 16f);
            value.setPadding(dpToPx(row.type == LEAGUE ? 36 : 16), 0, dpToPx(12), 0);
            value.setLayoutParams(new AbsListView.LayoutParams(-1, dpToPx(row.type == LEAGUE ? 40 : 44)));
            // Recycled views keep their last background, so the focus highlight is reapplied on
            // every bind.
            paint(value, menu.isFocused() && position == menu.getSelectedItemPosition());
            return value;
        }
    }

    /**
     * Two view types keep header `TextView`s and two-line game rows from being recycled into each
     * other. Headers are disabled, so they can be neither selected nor clicked.
     */
    private final class RowAdapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int position) { return rows.get(position).type == HEADER ? 0 : 1; }
        @Override public boolean areAllItemsEnabled() { return false; }
        @Override public boolean isEnabled(int position) {
            int type = rows.get(position).type;
            return type == GAME || type == PROGRAMME;
        }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            Row row = rows.get(position);
            if (row.type == HEADER) {
                TextView value = convert instanceof TextView ? (TextView) convert : text("", 13, GuideTokens.BRAND);
                value.setText(row.text);
                value.setTypeface(GuideTokens.bold());
                value.setPadding(dpToPx(16), dpToPx(10), dpToPx(12), 0);
                value.setLayoutParams(new AbsListView.LayoutParams(-1, dpToPx(36)));
                return value;
            }
            LinearLayout group;
            TextView title;
            TextView info;
            if (convert instanceof LinearLayout) {
                group = (LinearLayout) convert;
                title = (TextView) group.getChildAt(0);
                info = (TextView) group.getChildAt(1);
            } else {
                group = new LinearLayout(getContext());
                group.setOrientation(VERTICAL);
                group.setGravity(Gravity.CENTER_VERTICAL);
                group.setPadding(dpToPx(16), 0, dpToPx(12), 0);
                title = text("", 17, GuideTokens.TEXT);
                group.addView(title, new LayoutParams(-1, -2));
                info = text("", 14, GuideTokens.SECONDARY);
                LinearLayout.LayoutParams spacing = new LayoutParams(-1, -2);
                spacing.topMargin = dpToPx(5);
                group.addView(info, spacing);
                group.setLayoutParams(new AbsListView.LayoutParams(-1, dpToPx(62)));
            }
            if (row.type == GAME) {
                // A star marks games involving a followed team, and live games use a bold title.
                boolean followed = favourites().involvesTeam(row.game);
                title.setText((followed ? "★ " : "") + title(row.game));
                title.setTypeface(row.game.live() ? GuideTokens.bold() : GuideTokens.font(500));
                info.setText(detail(row.game));
            } else {
                title.setText(row.airing.title.isEmpty() ? row.airing.channelName : row.airing.title);
                title.setTypeface(GuideTokens.font(500));
                info.setText(programmeDetail(row.airing));
            }
            // Reapplies the highlight, since recycled rows keep their previous colours and
            // background.
            paint(group, list.isFocused() && position == list.getSelectedItemPosition());
            return group;
        }
    }
}
