package uk.pelnono.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The channel guide: a now/next table or a two-hour timeline, with a category
 * panel, a hero summary of the focused programme and a details dialog.
 */
public final class TvGuide extends LinearLayout {

    interface Matches { void done(JSONArray programmes); }

    interface Host {
        String current();
        default boolean hasReminders() { return false; }
        default boolean reminded(String channelId, JSONObject programme) { return false; }
        default void toggleReminder(JSONObject channel, JSONObject programme) {}
        void favourite(String channelId);
        boolean favouriteOf(String channelId);
        /** Relative favourite order: lower first. */
        default int favouriteOrder(String channelId) { return 0; }
        default List<String> myGroups() { return Collections.emptyList(); }
        /** Relative order within one custom category: lower first; -1 is not in it. */
        default int myGroupOrder(String category, String channelId) { return -1; }
        default List<JSONObject> elsewhere() { return Collections.emptyList(); }
        default boolean hasChannelOptions() { return false; }
        default void channelOptions(JSONObject channel) {}
        /** Archive window for this channel; zero means live only. */
        default int catchupDays(JSONObject channel) { return 0; }
        default boolean hasCategoryOptions() { return false; }
        default void categoryOptions(String category) {}
        default boolean moving(String channelId) { return false; }
        default void watchCatchup(JSONObject channel, JSONObject programme, long startMs) {}
        void select(String channelId);
        void sources();
        void menu();
        default int channelDisplay() { return 0; }
        void fetch(String channelId);
        void retry(boolean playback);
        void logo(JSONObject channel, ImageView image);
        default void prefetchLogo(JSONObject channel) {}
        void searchProgrammes(String query, Matches result);
        boolean timeGrid();
        default String description(String channel, JSONObject programme) {
            return programme.optString("description");
        }
    }

    private final class ChannelAdapter extends BaseAdapter {
        @Override public int getCount() { return loaded ? channels.size() : 6; }
        @Override public Object getItem(int position) {
            return position < channels.size() ? channels.get(position) : null;
        }
        @Override public long getItemId(int position) { return position; }
        @Override public boolean hasStableIds() { return false; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = convertView == null ? new Row() : (Row) convertView.getTag();
            // A recycled row keeps the height it was built with; follow font or mode changes.
            if (row.root.getLayoutParams().height != dp(rowHeight()))
                row.root.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, dp(rowHeight())));
            row.bind(position, true);
            return row.root;
        }
    }

    private final class CategoryAdapter extends BaseAdapter {
        @Override public int getCount() { return categoryMatches.size(); }
        @Override public Object getItem(int position) { return categoryMatches.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView == null ? text("", 17) : (TextView) convertView;
            view.setSingleLine(true);
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setPadding(dp(12), dp(4), dp(16), dp(4));
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp(44)));
            bind(view, position);
            return view;
        }

        void bind(TextView view, int position) {
            if (position >= categoryMatches.size()) return;
            String name = categoryMatches.get(position);
            boolean selected = name.equals(category);
            boolean focused = sidebar.hasFocus() && position == categoryPosition;
            String label = categoryLabel(name);
            view.setText((selected ? "\u258e " : "   ") + label);
            view.setTypeface(selected ? GuideTokens.bold() : GuideTokens.font(500));
            view.setContentDescription(selected ? res(R.string.guide_selected_category, label) : label);
            view.setTextColor(focused ? GuideTokens.BACKGROUND : selected ? GuideTokens.BRAND : Color.rgb(197, 203, 215));
            view.setBackground(GuideTokens.rounded(getContext(), focused ? GuideTokens.FOCUS_FILL : 0, 8));
        }
    }

    private final class Row {
        int index;
        boolean skeleton;
        final LinearLayout root = new LinearLayout(getContext());
        final LinearLayout[] cells = new LinearLayout[3];
        final TimelineLane lane = new TimelineLane(this);
        final TextView[] names = new TextView[3];
        final TextView[] timings = new TextView[3];
        final int[] fills = new int[3];
        final boolean[] filled = new boolean[3];
        final Drawable[] marks = new Drawable[3];
        String label = "";
        final LinearLayout channelLine;
        final TextView number;
        final ImageView logo;
        Drawable plate;
        final TextView channelName;
        final TextView channelState;
        final ProgressBar progress;

        Row() {
            root.setTag(this);
            root.setPadding(0, dp(2), 0, dp(2));
            root.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, dp(rowHeight())));
            for (int c = 0; c < 3; c++) {
                cells[c] = new LinearLayout(getContext());
                cells[c].setOrientation(VERTICAL);
                cells[c].setGravity(Gravity.CENTER_VERTICAL);
                cells[c].setPadding(dp(4), 0, dp(4), 0);
                final int column = c;
                cells[c].setOnClickListener(v -> {
                    position = index;
                    TvGuide.this.column = column;
                    list.requestFocus();
                    describe();
                    updateRows();
                    if (column < 2 && later == 0 && !timeline) watch();
                    else if (column == 0) watch();
                    else details();
                });
                cells[c].setOnLongClickListener(v -> {
                    if (index >= channels.size() || !host.hasChannelOptions()) return false;
                    position = index;
                    TvGuide.this.column = column;
                    describe();
                    updateRows();
                    host.channelOptions(channels.get(index));
                    return true;
                });
                cells[c].setContentDescription(res(c == 0 ? R.string.guide_cell_watch
                        : c == 1 ? R.string.guide_cell_current : R.string.guide_cell_next));
                LinearLayout.LayoutParams params = c == 0
                        ? new LinearLayout.LayoutParams(dp(channelColumn - 4), ViewGroup.LayoutParams.MATCH_PARENT)
                        : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                params.setMargins(0, 0, dp(4), 0);
                root.addView(cells[c], params);
            }
            channelLine = new LinearLayout(getContext());
            channelLine.setGravity(Gravity.CENTER_VERTICAL);
            number = text("", 13);
            GuideTokens.text(number, GuideTokens.Role.TERTIARY);
            number.setTypeface(GuideTokens.font(600));
            number.setSingleLine(true);
            number.setEllipsize(TextUtils.TruncateAt.END);
            number.setPadding(dp(4), 0, dp(4), 0);
            channelLine.addView(number, new LinearLayout.LayoutParams(
                    dp((int) Math.ceil(Math.max(1f, getResources().getConfiguration().fontScale) * 44f / 4) * 4) - dp(4),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            logo = new ImageView(getContext());
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            this.plate = GuideTokens.roundedLive(getContext(), () -> GuideTokens.BACKGROUND, 5);
            logo.setPadding(dp(3), dp(2), dp(3), dp(2));
            channelLine.addView(logo, new LinearLayout.LayoutParams(dp(40), dp(26)));
            channelName = text("", 15);
            channelName.setTypeface(GuideTokens.font(600));
            channelName.setPadding(dp(10), 0, dp(8), 0);
            channelName.setSingleLine(true);
            channelName.setEllipsize(TextUtils.TruncateAt.END);
            channelLine.addView(channelName, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            cells[0].addView(channelLine);
            channelState = text("", 14);
            GuideTokens.text(channelState, GuideTokens.Role.BRAND);
            for (int c = 1; c < 3; c++) {
                names[c] = text("", 15);
                names[c].setPadding(dp(8), 0, dp(8), 0);
                names[c].setCompoundDrawablePadding(dp(6));
                names[c].setSingleLine(true);
                names[c].setEllipsize(TextUtils.TruncateAt.END);
                cells[c].addView(names[c]);
                timings[c] = text("", 14);
                timings[c].setTextColor(GuideTokens.SECONDARY);
            }
            // Elapsed part of the programme on now.
            progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(1000);
            progress.setProgressTintList(ColorStateList.valueOf(GuideTokens.BRAND));
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(0x2EFFFFFF));
            progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams at = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(3));
            at.setMargins(dp(8), dp(1), dp(8), 0);
            cells[1].addView(progress, at);
            // The timeline lane, built once and kept hidden until the timeline shows.
            root.addView(lane, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
            lane.setVisibility(GONE);
        }

        void bind(int rowPosition, boolean rebind) {
            index = rowPosition;
            ViewGroup.LayoutParams cellParams = cells[0].getLayoutParams();
            if (cellParams != null && cellParams.width != dp(channelColumn - 4)) {
                cellParams.width = dp(channelColumn - 4);
                cells[0].setLayoutParams(cellParams);
            }
            if (!loaded) {
                // Placeholder bars while the channel list loads.
                skeleton = true;
                channelName.setText("");
                channelName.setBackground(new Skeleton(0.45f + (rowPosition % 3) * 0.10f));
                number.setText("");
                channelState.setText("");
                logo.setImageDrawable(null);
                logo.setBackground(GuideTokens.rounded(getContext(), GuideTokens.SELECTED, 5));
                label = "";
                for (int c = 0; c < 3; c++) {
                    fill(c, GuideTokens.ALT);
                    if (c > 0) {
                        names[c].setText("");
                        names[c].setBackground(new Skeleton(c == 1
                                ? 0.6f - 0.08f * (rowPosition % 3)
                                : 0.4f + 0.08f * (rowPosition % 2)));
                        timings[c].setText("");
                    }
                }
                cells[1].setVisibility(View.VISIBLE);
                cells[2].setVisibility(narrow ? View.GONE : View.VISIBLE);
                lane.setVisibility(GONE);
                cells[0].setContentDescription(res(R.string.guide_loading_row));
                progress.setVisibility(View.INVISIBLE);
                return;
            }
            if (skeleton) {
                skeleton = false;
                channelName.setBackground(null);
                names[1].setBackground(null);
                names[2].setBackground(null);
                cells[0].setContentDescription(res(R.string.guide_cell_watch));
            }
            JSONObject channel = channels.get(rowPosition);
            String id = id(channel);
            boolean current = host.current().equals(id);
            cells[1].setVisibility(timeline ? View.GONE : View.VISIBLE);
            cells[2].setVisibility(timeline || narrow ? View.GONE : View.VISIBLE);
            lane.setVisibility(timeline ? VISIBLE : GONE);
            if (timeline) lane.invalidate();
            boolean hasLogo = !channel.optString("logo").isEmpty();
            int display = host.channelDisplay();
            boolean mark = ChannelDisplay.showLogo(display, narrow, hasLogo);
            boolean large = ChannelDisplay.large(display, narrow, hasLogo);
            channelLine.setGravity(large ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            logo.setVisibility(mark ? View.VISIBLE : View.GONE);
            channelName.setVisibility(ChannelDisplay.showName(display, narrow, hasLogo)
                    ? View.VISIBLE : View.GONE);
            LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) logo.getLayoutParams();
            if (logoParams.width != dp(ChannelDisplay.logoWidth(large))
                    || logoParams.height != dp(ChannelDisplay.logoHeight(large))) {
                logoParams.width = dp(ChannelDisplay.logoWidth(large));
                logoParams.height = dp(ChannelDisplay.logoHeight(large));
                logo.setLayoutParams(logoParams);
            }
            boolean channelFocused = list.hasFocus() && TvGuide.this.position == rowPosition
                    && TvGuide.this.column == 0;
            logo.setBackground(channelFocused ? plate : null);
            String moving = host.moving(id) ? "⇅ " : "";
            String shownName = moving + GuideTokens.cleanTitle(channel.optString("name"));
            boolean fav = host.favouriteOf(id);
            boolean playing = current && !channelFocused;
            String nextLabel = (playing ? "▶" : "") + (fav ? "★" : "") + "\u0000" + shownName;
            // Only rewrite the name when it changes.
            if (!nextLabel.equals(label)) {
                label = nextLabel;
                channelName.setText(channelLabel(shownName, playing, fav));
            }
            String numberLabel = ChannelNumbers.of(channel);
            number.setVisibility(ChannelNumbers.shown() ? VISIBLE : GONE);
            // Marquee only the cursor's name.
            boolean selected = list.hasFocus() && TvGuide.this.position == rowPosition;
            if (channelName.isSelected() != selected) {
                channelName.setEllipsize(selected ? TextUtils.TruncateAt.MARQUEE
                        : TextUtils.TruncateAt.END);
                channelName.setMarqueeRepeatLimit(-1);
                channelName.setSelected(selected);
            }
            channelName.setTextColor(
                    channelFocused ? GuideTokens.BACKGROUND : current ? GuideTokens.BRAND : GuideTokens.TEXT);
            number.setTextColor(channelFocused ? Color.rgb(58, 66, 82) : GuideTokens.TERTIARY);
            if (!TextUtils.equals(number.getText(), numberLabel)) number.setText(numberLabel);
            channelState.setText(current && host.favouriteOf(id) ? res(R.string.guide_state_playing_favourite)
                    : current ? res(R.string.guide_state_playing)
                    : host.favouriteOf(id) ? res(R.string.guide_state_favourite) : "");
            if (rebind || logo.getDrawable() == null) {
                logo.setImageDrawable(new Monogram(channel.optString("name")));
                logo.setTag(id);
                host.logo(channel, logo);
            }
            for (int c = 0; c < (timeline ? 1 : 3); c++) {
                int fill = TvGuide.this.list.hasFocus() && TvGuide.this.position == rowPosition && TvGuide.this.column == c
                        ? GuideTokens.FOCUS_FILL
                        : c == 0 && current ? 0x1AE8C26E : c == 1 && !timeline ? 0x1AFFFFFF : GuideTokens.ALT;
                fill(c, fill);
            }
            if (timeline) return;
            for (int c = 1; c < 3; c++) {
                JSONObject programme = programme(channel, c);
                boolean focused = TvGuide.this.list.hasFocus() && TvGuide.this.position == rowPosition
                        && TvGuide.this.column == c;
                names[c].setTextSize(programme == null ? 14 : 15);
                names[c].setTypeface(GuideTokens.font(!focused && (c != 1 || programme == null) ? 500 : 600));
                names[c].setTextColor(focused ? GuideTokens.BACKGROUND
                        : programme == null || c == 2 ? GuideTokens.SECONDARY : GuideTokens.TEXT);
                names[c].setText(programme == null
                        ? res(pending.contains(id) ? R.string.guide_loading_programme
                        : failed.contains(id) ? R.string.guide_failed_programme : R.string.guide_no_listings)
                        : programmeLabel(programme, focused));
                // A bell on upcoming programmes with a reminder.
                Drawable bell = programme != null && stamp(programme, "start_timestamp")
                        > System.currentTimeMillis() && host.reminded(id, programme)
                        ? icon(ForgeIcon.Name.BELL, focused) : null;
                if (marks[c] != bell) names[c].setCompoundDrawablesRelative(marks[c] = bell, null, null, null);
                timings[c].setText(programme == null ? "" : times(programme));
                cells[c].setContentDescription(names[c].getText() + " " + timings[c].getText());
                if (c == 1) {
                    long begins = stamp(programme, "start_timestamp"), ends = stamp(programme, "stop_timestamp"),
                            now = System.currentTimeMillis();
                    progress.setVisibility(programme != null && begins <= now && ends > now
                            ? View.VISIBLE : View.INVISIBLE);
                    progress.setProgress(ends > begins
                            ? (int) Math.max(0, Math.min(1000, 1000 * (now - begins) / (ends - begins))) : 0);
                }
            }
        }

        private void fill(int column, int color) {
            if (filled[column] && fills[column] == color) return;
            filled[column] = true;
            fills[column] = color;
            cells[column].setBackground(GuideTokens.rounded(getContext(), color, 6));
        }
    }

    /** A rounded placeholder bar covering a fraction of its bounds. */
    private final class Skeleton extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float fraction;

        Skeleton(float width) { fraction = width; }

        @Override public void draw(Canvas canvas) {
            paint.setColor(GuideTokens.SELECTED);
            Rect bounds = getBounds();
            float height = dp(10), x = bounds.left + dp(10), y = bounds.exactCenterY() - height / 2f;
            canvas.drawRoundRect(x, y, x + Math.max(height, (bounds.width() - dp(20)) * fraction), y + height,
                    height / 2f, height / 2f, paint);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** One channel's programmes across the two-hour timeline window. */
    private final class TimelineLane extends View {
        private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Paint.FontMetrics metrics = new Paint.FontMetrics();
        final Row row;

        TimelineLane(Row row) {
            super(TvGuide.this.getContext());
            this.row = row;
            paint.setTypeface(GuideTokens.regular());
            setContentDescription(res(R.string.guide_timeline));
            setOnTouchListener((v, e) -> {
                if (e.getAction() == MotionEvent.ACTION_UP && row.index < channels.size()) {
                    position = row.index;
                    column = 1;
                    focusTime = timeAnchor + (long) (e.getX()
                            / Math.max(1, getWidth()) * (float) WINDOW);
                    // The touched time is offered in the details dialog.
                    touchAt = focusTime;
                    list.requestFocus();
                    describe();
                    updateRows();
                    details();
                }
                return true;
            });
        }

        /** The baseline that centres the text vertically. */
        private float baselineY() {
            paint.getFontMetrics(metrics);
            return getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (row.index >= channels.size()) return;
            JSONObject channel = channels.get(row.index);
            String channelId = id(channel);
            JSONArray schedule = epg.get(channelId);
            long[] extent = schedule == null ? null : times(channelId, schedule);
            float scale = getWidth() / (float) WINDOW;
            long end = timeAnchor + WINDOW;
            JSONObject at = programmeAt(channel, focusTime);
            long now = System.currentTimeMillis();
            float radius = dp(6), top = dp(2), bottom = getHeight() - dp(2);
            paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 15f);

            boolean anything = false;
            if (schedule != null) for (int i = 0; i < schedule.length(); i++) {
                long s0 = extent[2 * i], s1 = extent[2 * i + 1];
                if (s1 <= timeAnchor || s0 >= end) continue;
                JSONObject segment = schedule.optJSONObject(i);
                if (segment == null) continue;
                anything = true;
                float x0 = Math.max(0, (s0 - timeAnchor) * scale);
                float x1 = Math.min(getWidth(), (s1 - timeAnchor) * scale) - dp(4);
                if (x1 <= x0) continue;
                boolean focused = list.hasFocus() && position == row.index && column > 0 && at == segment;
                boolean onNow = s0 <= now && s1 > now;
                boolean elapsed = s1 <= now;
                boolean replay = elapsed && archived(channel, segment);
                boolean alert = s0 > now && host.reminded(id(channel), segment);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(focused ? GuideTokens.FOCUS_FILL : onNow ? 0x1EFFFFFF : 0x0DFFFFFF);
                canvas.drawRoundRect(x0, top, x1, bottom, radius, radius, paint);

                int save = canvas.save();
                canvas.clipRect(x0 + dp(12), top, x1 - dp(8), bottom);
                float text = x0 + dp(12);
                // Catch-up or reminder icon before the title, when the block is wide enough.
                if ((replay || alert) && x1 - x0 > dp(48)) {
                    ForgeIcon mark = icon(replay ? ForgeIcon.Name.REPLAY
                            : ForgeIcon.Name.BELL, focused);
                    int size = dp(14), iconTop = (int) ((top + bottom - size) / 2f);
                    mark.setBounds((int) text, iconTop, (int) text + size, iconTop + size);
                    mark.draw(canvas);
                    text += size + dp(6);
                }
                paint.setColor(focused ? GuideTokens.BACKGROUND
                        : elapsed && !replay ? GuideTokens.TERTIARY
                        : onNow ? GuideTokens.TEXT : 0xFFC5CBD7);
                paint.setTypeface(GuideTokens.font(!focused && !onNow ? 500 : 600));
                CharSequence title = TextUtils.ellipsize(segment.optString("title"), paint,
                        Math.max(0, x1 - text - dp(8)), TextUtils.TruncateAt.END);
                canvas.drawText(title, 0, title.length(), text, baselineY(), paint);
                canvas.restoreToCount(save);
            }
            if (!anything) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(GuideTokens.ALT);
                canvas.drawRoundRect(0, top, getWidth() - dp(4), bottom, radius, radius, paint);
                paint.setColor(GuideTokens.TERTIARY);
                paint.setTypeface(GuideTokens.font(500));
                canvas.drawText(res(R.string.guide_no_listings), dp(12), baselineY(), paint);
            }
            // The now line goes last, over every block.
            long nowLine = System.currentTimeMillis();
            if (nowLine >= timeAnchor && nowLine < end) {
                paint.setColor(GuideTokens.BRAND);
                paint.setStrokeWidth(dp(2));
                float nowX = (nowLine - timeAnchor) * scale;
                canvas.drawLine(nowX, 0, nowX, getHeight(), paint);
            }
        }
    }

    /** Half-hour labels over the timeline, with a badge at the current time. */
    private final class TimeRuler extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        TimeRuler() {
            super(TvGuide.this.getContext());
            paint.setTypeface(GuideTokens.font(600));
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 13f);
            float baseline = getHeight() / 2f - (paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2f;
            long now = System.currentTimeMillis();
            float nowX = (now - timeAnchor) * getWidth() / (float) WINDOW;
            boolean onScreen = now >= timeAnchor && now < timeAnchor + WINDOW;
            String nowLabel = clock(now);
            float nowWidth = paint.measureText(nowLabel) + dp(12);
            float nowLeft = Math.max(0, Math.min(getWidth() - nowWidth, nowX - nowWidth / 2f));

            paint.setColor(GuideTokens.SECONDARY);
            // Labels that would overlap the now badge are skipped.
            for (int i = 0; i < 4; i++) {
                float x = getWidth() * i / 4f + dp(12);
                String label = clock(timeAnchor + i * 1800000L);
                if (onScreen && x < nowLeft + nowWidth + dp(4)
                        && x + paint.measureText(label) > nowLeft - dp(4)) continue;
                canvas.drawText(label, x, baseline, paint);
            }
            if (onScreen) {
                paint.setColor(GuideTokens.BRAND);
                canvas.drawRoundRect(nowLeft, getHeight() / 2f - dp(10), nowLeft + nowWidth,
                        getHeight() / 2f + dp(10), dp(4), dp(4), paint);
                paint.setColor(GuideTokens.BACKGROUND);
                canvas.drawText(nowLabel, nowLeft + dp(6), baseline, paint);
            }
        }
    }

    private static final int CHANNEL_COLUMN = 220;
    private static final Interpolator SLIDE = new DecelerateInterpolator();
    /** Width of the timeline window. */
    private static final long WINDOW = 7_200_000L;

    private boolean catalogueError;
    private boolean categoryHeld, categoryLong;
    private boolean categoryPanelOpen;
    private int categoryPosition;
    private boolean fastScroll;
    /** How many programmes the now/next table has been moved later. */
    private int later;
    private boolean loaded;
    private int maxCatchup;
    private boolean narrow;
    private AlertDialog panel;
    private View panelOrigin;
    private boolean pastBrowse;
    private int position;
    private boolean preloaded, preloading;
    private boolean sidebarTouched;
    private ViewTreeObserver.OnPreDrawListener slideStart;
    private boolean streamError;
    private float swipeX, swipeY;
    private boolean swiping;
    private long touchAt;
    private int channelColumn = CHANNEL_COLUMN;
    /** Earliest matching programme start per channel for the current search. */
    private final Map<String, Long> matchStart = new HashMap<>();
    private final Runnable hideHints = this::clearHints;
    private final List<JSONObject> all = new ArrayList<>(), channels = new ArrayList<>();
    private final List<String> categories = new ArrayList<>(), categoryMatches = new ArrayList<>();
    /** Most-recently-watched channel ids. */
    private final LinkedList<String> recent = new LinkedList<>();
    private final Map<String, JSONArray> epg = new LinkedHashMap<String, JSONArray>(256, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, JSONArray> eldest) {
            return size() > 256;
        }
    };
    /** Per-channel start/stop times, cached against the schedule they came from. */
    private static final class Spans { JSONArray data; long[] times; }
    private final Map<String, Spans> spans = new LinkedHashMap<String, Spans>(256, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Spans> eldest) {
            return size() > 256;
        }
    };
    private final Set<String> pending = new HashSet<>();
    /** Channels whose guide fetch failed, kept apart from loaded-but-empty. */
    private final Set<String> failed = new HashSet<>();
    /** Where the cursor was left in each category and search, restored on return. */
    private static final class Bookmark { String id; int first, top, column, later; boolean timeline; long anchor, focus; }
    private final Map<String, Bookmark> memory = new HashMap<>();
    private final ChannelAdapter adapter = new ChannelAdapter();
    private final CategoryAdapter categoryAdapter = new CategoryAdapter();
    private String category = "All channels";
    private String query = "";
    private String sourceName = res(R.string.guide_live_source);
    private String spokenCursor = "";
    private long tickSlot = -1, nextBoundary = Long.MAX_VALUE;
    private String recentKey = "recent_channels";
    private final SparseIntArray slideFrom = new SparseIntArray();
    private int pinned = -1;
    private final Runnable landRow = this::landRow;
    private final Map<String, ForgeIcon> icons = new HashMap<>();
    private final Host host;
    private int wideHeroHeight, widePreviewHeight, widePreviewWidth;
    private FrameLayout summary;
    final FrameLayout preview;
    private TextView previewBadge;
    private LinearLayout heroDetail;
    private final TextView liveLabel, eyebrow, title, timing, description;
    final FrameLayout categoryPanel;
    private LinearLayout categoryBody;
    private final EditText categorySearch;
    private final ListView sidebar;
    private final TextView heading;
    private final Button sourceButton;
    private final TextView nowHeading, nextHeading;
    private TimeRuler ruler;
    private final ListView list;
    private final TextView status;
    private final Button retryButton;
    private final TextView hints;
    private boolean gridMode;
    private boolean timeline;
    private long timeAnchor, focusTime;
    private int column;

    TvGuide(Context context, Host host) {
        super(context);
        this.host = host;
        channelColumn = ChannelDisplay.column(host.channelDisplay(), narrow, ChannelNumbers.shown());
        setOrientation(VERTICAL);

        int heroHeight = dp((int) Math.ceil(Math.max(1f,
                getResources().getConfiguration().fontScale) * 136f / 4) * 4);
        int heroTitleHeight = heroHeight - dp(24);
        int playerWidth = heroTitleHeight * 16 / 9;
        wideHeroHeight = heroHeight;
        widePreviewHeight = heroTitleHeight;
        widePreviewWidth = playerWidth;

        summary = new FrameLayout(context);

        preview = new FrameLayout(context);
        preview.setBackgroundColor(Color.BLACK);
        preview.setContentDescription(res(R.string.guide_preview));
        preview.setBackground(GuideTokens.rounded(context, Color.BLACK, 10));
        preview.setClipToOutline(true);
        preview.setElevation(dp(8));
        FrameLayout.LayoutParams playerParams =
                new FrameLayout.LayoutParams(playerWidth, heroTitleHeight, Gravity.BOTTOM | Gravity.RIGHT);
        playerParams.bottomMargin = dp(4);
        summary.addView(preview, playerParams);
        previewBadge = GuideTokens.badge(context, res(R.string.live_badge), GuideTokens.LIVE);
        previewBadge.setElevation(dp(9));
        FrameLayout.LayoutParams playerBadgeParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.RIGHT);
        playerBadgeParams.setMargins(0, 0, playerWidth - dp(48), dp(12));
        summary.addView(previewBadge, playerBadgeParams);

        heroDetail = new LinearLayout(context);
        heroDetail.setOrientation(VERTICAL);
        heroDetail.setGravity(Gravity.CENTER_VERTICAL);
        heroDetail.setPadding(0, 0, dp(24), 0);
        liveLabel = text(res(R.string.guide_playing), 14);
        GuideTokens.text(liveLabel, GuideTokens.Role.BRAND);
        eyebrow = text("", 12);
        eyebrow.setTypeface(GuideTokens.font(700));
        eyebrow.setLetterSpacing(0.1f);
        GuideTokens.text(eyebrow, GuideTokens.Role.SECONDARY);
        eyebrow.setPadding(0, 0, 0, dp(4));
        eyebrow.setSingleLine(true);
        eyebrow.setEllipsize(TextUtils.TruncateAt.END);
        heroDetail.addView(eyebrow);
        title = text(res(R.string.guide_live_tv), 26);
        title.setTypeface(GuideTokens.bold());
        title.setPadding(0, 0, 0, dp(4));
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        heroDetail.addView(title);
        timing = text("", 14);
        GuideTokens.text(timing, GuideTokens.Role.SECONDARY);
        timing.setPadding(0, 0, 0, dp(4));
        timing.setSingleLine(true);
        heroDetail.addView(timing);
        description = text("", 14);
        description.setTextColor(0xFFC5CBD7);
        description.setPadding(0, 0, 0, 0);
        description.setMaxLines(2);
        description.setLineSpacing(0, 1.15f);
        description.setEllipsize(TextUtils.TruncateAt.END);
        heroDetail.addView(description);

        FrameLayout.LayoutParams heroParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heroHeight);
        heroParams.rightMargin = playerWidth + dp(16);
        summary.addView(heroDetail, heroParams);
        addView(summary, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heroHeight));

        FrameLayout panelRoot = new FrameLayout(context);
        categoryPanel = new FrameLayout(context);
        categoryPanel.setBackground(GuideTokens.scrim());
        categoryPanel.setVisibility(GONE);
        categoryBody = new LinearLayout(context);
        categoryBody.setOrientation(VERTICAL);
        categoryBody.setPadding(dp(24), dp(12), dp(24), dp(12));
        TextView categoryHeading = text(res(R.string.guide_categories), 13);
        GuideTokens.text(categoryHeading, GuideTokens.Role.SECONDARY);
        categoryHeading.setTypeface(GuideTokens.font(700));
        categoryHeading.setLetterSpacing(0.1f);
        categoryBody.addView(categoryHeading, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        categorySearch = new EditText(context);
        categorySearch.setSingleLine(true);
        categorySearch.setTextSize(14);
        GuideTokens.text(categorySearch, GuideTokens.Role.TEXT);
        categorySearch.setHintTextColor(GuideTokens.SECONDARY);
        categorySearch.setHint(res(R.string.guide_filter_categories));
        categorySearch.setBackground(GuideTokens.rounded(context, GuideTokens.SURFACE, 8));
        categorySearch.setPadding(dp(12), 0, dp(12), 0);
        categorySearch.setTypeface(GuideTokens.regular());
        categorySearch.setContentDescription(res(R.string.guide_filter_categories));
        categorySearch.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        categorySearch.setOnKeyListener((v, key, event) -> categoryControlKey(v, key, event));
        categoryBody.addView(categorySearch, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        categorySearch.setVisibility(GONE);
        sidebar = new ListView(context);
        sidebar.setAdapter(categoryAdapter);
        sidebar.setDivider(null);
        sidebar.setCacheColorHint(0);
        sidebar.setItemsCanFocus(false);
        sidebar.setSelector(android.R.color.transparent);
        sidebar.setFocusable(true);
        sidebar.setOnFocusChangeListener((v, focused) -> {
            updateCategories();
            updateRows();
        });
        sidebar.setOnKeyListener((v, key, event) -> {
            sidebarTouched = false;
            return categoryKey(key, event);
        });
        sidebar.setOnItemClickListener((p, v, pos, id) -> {
            categoryPosition = pos;
            applyCategory(categoryMatches.get(pos));
        });
        sidebar.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                sidebarTouched = true;
            return false;
        });
        sidebar.setOnItemLongClickListener((p, v, pos, id) -> {
            // Only a touch long-press opens options here; keys go through categoryKey.
            if (!sidebarTouched) return false;
            categoryPosition = pos;
            updateCategories();
            return openCategoryOptions();
        });
        categoryBody.addView(sidebar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        FrameLayout.LayoutParams categoryParams = new FrameLayout.LayoutParams(dp(400),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);
        categoryParams.setMargins(0, dp(8), 0, dp(8));
        categoryPanel.addView(categoryBody, categoryParams);
        categoryPanel.setOnClickListener(v -> closeCategoryPanel());
        categoryPanel.setFocusable(false);
        categoryBody.setClickable(true); // only the panel's empty area dismisses
        categoryBody.setFocusable(false);

        LinearLayout listColumn = new LinearLayout(context);
        listColumn.setOrientation(VERTICAL);
        LinearLayout heading_row = new LinearLayout(context);
        heading_row.setGravity(Gravity.CENTER_VERTICAL);
        heading = text(category, 16);
        heading.setTypeface(GuideTokens.bold());
        heading.setCompoundDrawablesRelative(chevron(), null, null, null);
        heading.setCompoundDrawablePadding(dp(4));
        heading.setPadding(dp(2), dp(4), dp(8), dp(4));
        heading.setOnClickListener(v -> {
            if (categoryPanelOpen) closeCategoryPanel(); else openCategoryPanel();
        });
        heading.setFocusable(false);
        sourceButton = action(res(R.string.guide_live_source), host::sources);
        categoryBody.addView(sourceButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        sourceButton.setOnKeyListener((v, key, event) -> categoryControlKey(v, key, event));
        heading_row.setPadding(0, dp(4), 0, dp(4));
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        heading_row.addView(heading, new LinearLayout.LayoutParams(dp(channelColumn), dp(32)));
        nowHeading = text(res(R.string.guide_now), 13);
        nextHeading = text(res(R.string.guide_next), 13);
        for (TextView scheduleHeading : new TextView[] {nowHeading, nextHeading}) {
            GuideTokens.text(scheduleHeading, GuideTokens.Role.SECONDARY);
            scheduleHeading.setTypeface(GuideTokens.font(600));
        }
        heading_row.addView(nowHeading, new LinearLayout.LayoutParams(0, dp(32), 1));
        heading_row.addView(nextHeading, new LinearLayout.LayoutParams(0, dp(32), 1));
        ruler = new TimeRuler();
        heading_row.addView(ruler, new LinearLayout.LayoutParams(0, dp(32), 2));
        ruler.setVisibility(GONE);
        listColumn.addView(heading_row);
        for (View clickable : new View[] {ruler, nowHeading}) {
            clickable.setOnClickListener(v -> returnToNow());
            clickable.setFocusable(false);
        }
        FrameLayout listFrame = new FrameLayout(context);
        list = new ListView(context) {
            // While rows slide, clip the rows below the pinned one so they pass under it.
            @Override protected boolean drawChild(Canvas canvas, View child, long time) {
                int index = pinned - getFirstVisiblePosition();
                if (pinned >= 0 && child.getTranslationY() != 0 && index >= 0
                        && index < getChildCount() && child.getTop() > getChildAt(index).getTop()) {
                    int save = canvas.save();
                    canvas.clipRect(0, getChildAt(index).getBottom(), getWidth(), getHeight());
                    boolean drawn = super.drawChild(canvas, child, time);
                    canvas.restoreToCount(save);
                    return drawn;
                }
                return super.drawChild(canvas, child, time);
            }
        };
        list.setAdapter(adapter);
        list.setDivider(null);
        list.setCacheColorHint(0);
        list.setSelector(android.R.color.transparent);
        list.setItemsCanFocus(false);
        list.setFocusable(true);
        list.setOnKeyListener((v, key, event) -> channelKey(key, event));
        list.setOnFocusChangeListener((v, focused) -> {
            updateRows();
            updateCategories();
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScroll(AbsListView view, int first, int visible, int total) { preload(first, visible); }
            @Override public void onScrollStateChanged(AbsListView view, int state) { }
        });
        listFrame.addView(list, new FrameLayout.LayoutParams(-1, -1));

        status = text("", 16);
        state(res(R.string.guide_loading_channels));
        status.setLineSpacing(0, 1.15f);
        status.setGravity(Gravity.CENTER);
        status.setMaxLines(4);
        listFrame.addView(status, new FrameLayout.LayoutParams(-1, -1));
        list.setEmptyView(status);
        listColumn.addView(listFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        retryButton = action(res(R.string.retry), () -> {
            if (streamError || failed.isEmpty()) host.retry(streamError);
            refreshEpg();
        });
        retryButton.setVisibility(GONE);
        heading_row.addView(retryButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)));
        retryButton.setOnKeyListener((v, key, event) -> {
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) openCategoryPanel();
                return true;
            }
            return false;
        });
        panelRoot.addView(listColumn, new FrameLayout.LayoutParams(-1, -1));

        addView(panelRoot, new LinearLayout.LayoutParams(-1, 0, 1));

        // Transient notices, cleared after a delay.
        hints = text("", 13);
        hints.setSingleLine(true);
        hints.setPadding(dp(8), 0, dp(8), 0);
        hints.setEllipsize(TextUtils.TruncateAt.END);
        hints.setVisibility(GONE);
        addView(hints, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp((int) Math.ceil(Math.max(1f,
                getResources().getConfiguration().fontScale) * 24f / 4) * 4)));

        categorySearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { filterCategories(); }
            @Override public void afterTextChanged(Editable s) { }
        });

        loadRecent();
        gridMode = host.timeGrid();
        timeline = gridMode;
        timeAnchor = halfHour(System.currentTimeMillis());
        focusTime = System.currentTimeMillis();
        column = gridMode ? 1 : 0;
        rebuildCategories();
    }

    private void clearHints() {
        hints.setText("");
        hints.setVisibility(GONE);
    }

    private int dp(int value) { return GuideTokens.dp(getContext(), value); }

    private String res(int resource, Object... args) {
        return args.length == 0 ? getContext().getString(resource)
                : getContext().getString(resource, args);
    }

    /** Built-in category keys stay stable in data and are shown by their labels. */
    private String categoryLabel(String key) {
        return key.equals("All channels") ? res(R.string.guide_all_channels)
                : key.equals("Favourites") ? res(R.string.guide_favourites)
                : key.equals("Recently watched") ? res(R.string.guide_recently_watched)
                : key;
    }

    // A horizontal swipe over the channel list moves the time.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            swipeX = event.getX();
            swipeY = event.getY();
            swiping = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !categoryPanelOpen && panel == null && loaded && !channels.isEmpty()) {
            Rect listed = new Rect();
            list.getDrawingRect(listed);
            offsetDescendantRectToMyCoords(list, listed);
            if (!listed.contains((int) swipeX, (int) swipeY)) return false;
            float dx = event.getX() - swipeX, dy = event.getY() - swipeY;
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(dx) > slop * 2 && Math.abs(dx) > Math.abs(dy) * 2) {
                swiping = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swiping) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            swiping = false;
            float dx = event.getX() - swipeX;
            if (Math.abs(dx) > dp(48)) shiftTime(dx < 0 ? 1 : -1);
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            swiping = false;
        }
        return true;
    }

    /** Moves the timeline by an hour per step, or the now/next table by a programme. */
    void shiftTime(int half) {
        if (timeline) {
            long now = System.currentTimeMillis();
            long earliest = halfHour(earliest(null));
            timeAnchor = Math.max(earliest, timeAnchor + half * 3_600_000L);
            pastBrowse = timeAnchor < halfHour(now);
            if (column > 0) focusTime = pastBrowse ? timeAnchor : Math.max(now, timeAnchor);
        } else later = Math.max(0, later + half);
        updateHeadings();
        updateRows();
        describe();
        remember();
    }

    private void loadRecent() {
        recent.clear();
        recent.addAll(Arrays.asList(getContext().getSharedPreferences("forge", 0).getString(recentKey, "").split("\\|")));
        recent.remove("");
    }

    /** Each profile keeps its own watch history. */
    void useProfile(String name) {
        recentKey = "recent_channels" + name;
        loadRecent();
        if (category.equals("Recently watched") || category.equals("Favourites")) {
            remember();
            filterChannels(true);
        }
    }

    private Drawable chevron() {
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(dp(2));
        stroke.setStrokeCap(Paint.Cap.ROUND);
        Drawable drawable = new Drawable() {
            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                float w = bounds.width(), h = bounds.height();
                stroke.setColor(GuideTokens.SECONDARY);
                canvas.drawLine(bounds.left + w * .65f, bounds.top + h * .2f,
                        bounds.left + w * .3f, bounds.top + h * .5f, stroke);
                canvas.drawLine(bounds.left + w * .3f, bounds.top + h * .5f,
                        bounds.left + w * .65f, bounds.top + h * .8f, stroke);
            }
            @Override public void setAlpha(int alpha) { }
            @Override public void setColorFilter(ColorFilter filter) { }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
        drawable.setBounds(0, 0, dp(14), dp(14));
        return drawable;
    }

    private TextView text(String value, int sizeSp) {
        TextView view = new TextView(getContext());
        view.setIncludeFontPadding(false);
        view.setText(value);
        view.setTextSize(sizeSp);
        GuideTokens.text(view, GuideTokens.Role.TEXT);
        view.setTypeface(GuideTokens.regular());
        view.setPadding(dp(8), dp(4), dp(8), dp(4));
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private Button action(String text, Runnable action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setPadding(dp(16), 0, dp(16), 0);
        GuideTokens.pill(button, false);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private String id(JSONObject channel) { return channel.optString("id"); }

    /** Start and stop times of a schedule, interleaved, cached per channel. */
    private long[] times(String channelId, JSONArray data) {
        Spans cached = spans.get(channelId);
        if (cached == null || cached.data != data || cached.times.length != data.length() * 2) {
            cached = new Spans();
            cached.data = data;
            cached.times = new long[data.length() * 2];
            for (int i = 0; i < data.length(); i++) {
                JSONObject programme = data.optJSONObject(i);
                cached.times[i * 2] = stamp(programme, "start_timestamp");
                cached.times[i * 2 + 1] = stamp(programme, "stop_timestamp");
            }
            spans.put(channelId, cached);
        }
        return cached.times;
    }

    JSONObject currentProgramme(String channelId, boolean upcoming) {
        JSONArray schedule = epg.get(channelId);
        if (schedule == null) return null;
        long now = System.currentTimeMillis();
        long[] extent = times(channelId, schedule);
        for (int i = 0; i < schedule.length(); i++) {
            JSONObject programme = schedule.optJSONObject(i);
            if (programme == null) continue;
            long start = extent[i * 2], stop = extent[i * 2 + 1];
            if (upcoming && start > now || !upcoming && start <= now && stop > now) return programme;
        }
        return null;
    }

    String programmeTimes(JSONObject programme) {
        return programme == null ? "" : times(programme);
    }

    String programmeStart(JSONObject programme) {
        return programme == null ? "" : clock(stamp(programme, "start_timestamp"));
    }

    String programmeEnd(JSONObject programme) {
        return programme == null ? "" : clock(stamp(programme, "stop_timestamp"));
    }

    void setCurrentName(String name) {
        setCurrentName(name, false);
    }

    void setCurrentName(String name, boolean quiet) {
        liveLabel.setText(res(R.string.guide_playing_name, GuideTokens.cleanTitle(name)));
        updateRows();
    }

    List<String> recentIds() { return new ArrayList<>(recent); }

    void recordWatched(String channelId) {
        if (channelId.isEmpty() || !recent.isEmpty() && recent.getFirst().equals(channelId)) return;
        recent.remove(channelId);
        recent.addFirst(channelId);
        while (recent.size() > 50) recent.removeLast();
        getContext().getSharedPreferences("forge", 0).edit().putString(recentKey, TextUtils.join("|", recent))
                .apply();
        if (category.equals("Recently watched")) {
            remember();
            filterChannels(true);
        }
    }

    void refreshRows() {
        fitChannelColumn();
        updateRows();
        describe();
    }

    private void fitChannelColumn() {
        int width = ChannelDisplay.column(host.channelDisplay(), narrow, ChannelNumbers.shown());
        if (width == channelColumn) return;
        channelColumn = width;
        ViewGroup.LayoutParams params = heading.getLayoutParams();
        params.width = dp(channelColumn);
        heading.setLayoutParams(params);
    }

    JSONArray schedule(String channelId) { return epg.get(channelId); }

    void notice(String message) {
        hints.setText(message.replace('\n', ' '));
        hints.setVisibility(VISIBLE);
        hints.removeCallbacks(hideHints);
        hints.postDelayed(hideHints, 8_000);
    }

    void setChannels(List<JSONObject> list) {
        catalogueError = false;
        retryButton.setVisibility(GONE);
        remember();
        all.clear();
        all.addAll(list);
        loaded = true;
        maxCatchup = 0;
        for (JSONObject channel : list) maxCatchup = Math.max(maxCatchup, host.catchupDays(channel));
        rebuildCategories();
        filterChannels(true);
    }

    void setSourceName(String sourceName) {
        this.sourceName = sourceName;
        sourceButton.setText(sourceName);
        updateHeadings();
    }

    void searchFor(String value) {
        remember();
        query = value == null ? "" : value.trim();
        applyQuery();
        dismissCategoryPanel();
        requestCardFocus();
    }

    private void applyQuery() {
        if (!query.isEmpty()) category = "All channels";
        matchStart.clear();
        filterChannels();
        programmeSearch();
    }

    /** Adds channels whose programmes match the search, once the host answers. */
    private void programmeSearch() {
        String asked = query;
        if (asked.length() < 2) return;
        host.searchProgrammes(asked, programmes -> {
            if (!asked.equals(query) || programmes == null) return;
            matchStart.clear();
            for (int i = 0; i < programmes.length(); i++) {
                JSONObject programme = programmes.optJSONObject(i);
                if (programme == null) continue;
                String channelId = programme.optString("channel");
                if (!matchStart.containsKey(channelId))
                    matchStart.put(channelId, programme.optLong("start_timestamp") * 1000L);
            }
            if (!matchStart.isEmpty()) {
                filterChannels();
                applyMatchFocus();
                updateHeadings();
                updateRows();
                describe();
            }
        });
    }

    private long matchAt(JSONObject channel) {
        Long start = matchStart.get(id(channel));
        return start == null ? Long.MAX_VALUE : start;
    }

    private void applyMatchFocus() {
        if (!timeline || channels.isEmpty()) return;
        Long start = matchStart.get(id(channels.get(0)));
        if (start == null) return;
        long now = System.currentTimeMillis();
        focusTime = Math.max(start, now);
        column = 1;
        timeAnchor = Math.max(halfHour(now), halfHour(focusTime));
    }

    private void restorePanelFocus() {
        if (panelOrigin != null && panelOrigin.isShown()) {
            panelOrigin.requestFocus();
            if (panelOrigin == list) ensureVisible();
            updateRows();
            return;
        }
        if (isShown()) requestCardFocus();
    }

    void restoreSourceFocus() {
        openCategoryPanel();
        sourceButton.requestFocus();
    }

    void focusActions() {
        if (!channels.isEmpty()) details();
        else if (retryButton.getVisibility() == VISIBLE) retryButton.requestFocus();
        else openCategoryPanel();
    }

    void showHome() {
        dismissCategoryPanel();
        timeline = gridMode;
        later = 0;
        resetTime();
        column = timeline ? 1 : 0;
        updateHeadings();
        updateRows();
        requestCardFocus();
    }

    void setGridMode(boolean on) {
        gridMode = on && !narrow;
        showHome();
    }

    void setNarrow(boolean narrow) {
        if (this.narrow == narrow) return;
        this.narrow = narrow;
        channelColumn = ChannelDisplay.column(host.channelDisplay(), narrow, ChannelNumbers.shown());
        int height = narrow
                ? dp((int) Math.ceil(Math.max(1f, getResources().getConfiguration().fontScale) * 164f))
                : wideHeroHeight;
        summary.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        FrameLayout.LayoutParams heroParams = (FrameLayout.LayoutParams) heroDetail.getLayoutParams();
        heroParams.height = height;
        heroParams.rightMargin = narrow ? dp(124) : widePreviewWidth + dp(16);
        heroDetail.setLayoutParams(heroParams);
        heroDetail.setPadding(0, 0, dp(narrow ? 0 : 24), 0);
        title.setTextSize(narrow ? 22f : 26f);
        title.setMaxLines(narrow ? 2 : 1);
        FrameLayout.LayoutParams previewParams = (FrameLayout.LayoutParams) preview.getLayoutParams();
        previewParams.width = narrow ? dp(112) : widePreviewWidth;
        previewParams.height = narrow ? dp(63) : widePreviewHeight;
        previewParams.gravity = (narrow ? Gravity.TOP : Gravity.BOTTOM) | Gravity.RIGHT;
        preview.setLayoutParams(previewParams);
        FrameLayout.LayoutParams badgeParams = (FrameLayout.LayoutParams) previewBadge.getLayoutParams();
        badgeParams.rightMargin = narrow ? dp(4) : widePreviewWidth - dp(48);
        badgeParams.bottomMargin = dp(narrow ? 4 : 12);
        badgeParams.gravity = (narrow ? Gravity.TOP : Gravity.BOTTOM) | Gravity.RIGHT;
        badgeParams.topMargin = narrow ? dp(68) : 0;
        previewBadge.setLayoutParams(badgeParams);
        fitCategoryPanel();
        ViewGroup.LayoutParams headingParams = heading.getLayoutParams();
        headingParams.width = dp(channelColumn);
        heading.setLayoutParams(headingParams);
        gridMode = host.timeGrid() && !narrow;
        timeline = gridMode;
        later = 0;
        resetTime();
        column = Math.min(column, narrow ? 1 : 2);
        updateHeadings();
        updateRows();
        list.invalidateViews();
    }

    private void fitCategoryPanel() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) categoryBody.getLayoutParams();
        params.width = narrow ? Math.max(dp(1), getWidth() - dp(16)) : dp(400);
        categoryBody.setLayoutParams(params);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (narrow) fitCategoryPanel();
    }

    private long halfHour(long time) { return time / 1800000L * 1800000L; }

    private void resetTime() {
        long now = System.currentTimeMillis();
        timeAnchor = halfHour(now);
        focusTime = now;
        pastBrowse = false;
    }

    /** Earliest time the timeline may go back to: the catch-up window, at most a week. */
    private long earliest(JSONObject channel) {
        long now = System.currentTimeMillis();
        int days = channel == null ? maxCatchup : host.catchupDays(channel);
        return days > 0 ? now - Math.min(days, 7) * 86400000L : now;
    }

    private boolean archived(JSONObject channel, JSONObject programme) {
        if (channel == null || programme == null) return false;
        int days = host.catchupDays(channel);
        long now = System.currentTimeMillis();
        long start = stamp(programme, "start_timestamp");
        return days > 0 && start <= now - 60000L && start >= now - days * 86400000L;
    }

    JSONObject programmeAt(String channelId, long time) {
        JSONArray schedule = epg.get(channelId);
        if (schedule == null) return null;
        long[] extent = times(channelId, schedule);
        for (int i = 0; i < schedule.length(); i++) {
            if (extent[i * 2] <= time && extent[i * 2 + 1] > time) {
                JSONObject programme = schedule.optJSONObject(i);
                if (programme != null) return programme;
            }
        }
        return null;
    }

    private void clampFocus() {
        focusTime = Math.max(timeAnchor, Math.min(System.currentTimeMillis(), timeAnchor + WINDOW - 1));
    }

    boolean categoryPanelOpen() { return categoryPanelOpen; }

    void openCategoryPanel() {
        if (categoryPanelOpen) return;
        categoryPanelOpen = true;
        list.setFocusable(false);
        categoryPanel.setVisibility(VISIBLE);
        categoryPanel.bringToFront();
        GuideTokens.slideIn(categoryPanel, dp(48));
        int active = categoryMatches.indexOf(category);
        if (active >= 0) categoryPosition = active;
        sidebar.setSelectionFromTop(categoryPosition, Math.min(categoryPosition, 3) * dp(44));
        if (categoryMatches.isEmpty() && categorySearch.getVisibility() == VISIBLE) categorySearch.requestFocus();
        else sidebar.requestFocus();
        updateCategories();
    }

    /** Hides the panel temporarily without losing its open state. */
    void suspendCategoryPanel() { categoryPanel.setVisibility(GONE); }
    void resumeCategoryPanel() {
        if (categoryPanelOpen) {
            categoryPanel.setVisibility(VISIBLE);
            categoryPanel.bringToFront();
            sidebar.requestFocus();
            updateCategories();
        }
    }
    void dismissCategoryPanel() {
        categoryPanelOpen = false;
        GuideTokens.settle(categoryPanel);
        categoryPanel.setVisibility(GONE);
        list.setFocusable(true);
    }

    void closeCategoryPanel() {
        if (!categoryPanelOpen) return;
        list.setFocusable(true);
        if (categoryPanel.hasFocus()) {
            if (!channels.isEmpty()) list.requestFocus();
            else if (retryButton.getVisibility() == VISIBLE) retryButton.requestFocus();
            else list.requestFocus();
        }
        dismissCategoryPanel();
        requestCardFocus();
    }

    private boolean categoryControlKey(View v, int key, KeyEvent event) {
        if (key != KeyEvent.KEYCODE_DPAD_LEFT && key != KeyEvent.KEYCODE_DPAD_RIGHT
                && key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN) return false;
        if (v == categorySearch && categorySearch.length() > 0
                && (key == KeyEvent.KEYCODE_DPAD_LEFT && categorySearch.getSelectionStart() > 0
                || key == KeyEvent.KEYCODE_DPAD_RIGHT && categorySearch.getSelectionStart() < categorySearch.length()))
            return false; // caret motion inside the filter text
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) closeCategoryPanel();
            else if (key == KeyEvent.KEYCODE_DPAD_DOWN && v == categorySearch) {
                if (categoryMatches.isEmpty()) sourceButton.requestFocus(); else sidebar.requestFocus();
                updateCategories();
            } else if (key == KeyEvent.KEYCODE_DPAD_UP && v == sourceButton) {
                sidebar.requestFocus();
                updateCategories();
            }
        }
        return true;
    }

    /** Moves the cursor by channels, faster the longer the key is held. */
    void browseChannel(int direction, int repeat) {
        if (channels.isEmpty()) return;
        int step = repeat > 12 ? 5 : repeat > 4 ? 2 : 1;
        position = Math.max(0, Math.min(channels.size() - 1, position + direction * step));
        list.requestFocus();
        ensureVisible();
        updateRows();
        describe();
        remember();
    }

    boolean focusNumber(int number) {
        JSONObject found = null;
        Iterator<JSONObject> iterator = all.iterator();
        while (iterator.hasNext()) {
            JSONObject channel = iterator.next();
            if (channel.optInt("number", -1) == number) { found = channel; break; }
        }
        if (found == null) return false;
        if (!channels.contains(found)) {
            remember();
            category = "All channels";
            query = "";
            filterChannels();
        }
        position = channels.indexOf(found);
        column = timeline ? 1 : 0;
        later = 0;
        if (column != 0) clampFocus();
        list.requestFocus();
        ensureVisible();
        updateHeadings();
        updateRows();
        describe();
        remember();
        return true;
    }

    void showTimeline() {
        timeline = true;
        resetTime();
        column = 1;
        updateHeadings();
        updateRows();
        requestCardFocus();
    }

    void returnToNow() {
        later = 0;
        if (timeline) {
            resetTime();
            if (column > 0) column = 1;
        }
        updateHeadings();
        updateRows();
        requestCardFocus();
        remember();
    }

    void cancelPending() {
        pending.clear();
        remember();
    }

    /** The most recently used schedules, at most {@code count} of them. */
    JSONObject exportEpg(int count) {
        JSONObject out = new JSONObject();
        List<String> keys = new ArrayList<>(epg.keySet());
        for (int i = Math.max(0, keys.size() - count); i < keys.size(); i++) {
            try {
                out.put(keys.get(i), epg.get(keys.get(i)));
            } catch (JSONException ignored) { }
        }
        return out;
    }

    void importEpg(JSONObject saved) {
        if (saved == null) return;
        Iterator<String> keys = saved.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray schedule = saved.optJSONArray(key);
            if (schedule != null && !epg.containsKey(key)) epg.put(key, schedule);
        }
        updateRows();
        describe();
    }

    void clearEpg() {
        dismissCategoryPanel();
        epg.clear();
        spans.clear();
        pending.clear();
        failed.clear();
        all.clear();
        channels.clear();
        memory.clear();
        loaded = false;
        later = 0;
        column = 0;
        position = 0;
        adapter.notifyDataSetChanged();
    }

    /** Status text: the first line large and bright, the rest secondary. */
    private void state(String message) {
        int cut = message.indexOf('\n');
        SpannableString styled = new SpannableString(message);
        styled.setSpan(new AbsoluteSizeSpan(22, true), 0, cut < 0 ? message.length() : cut, 0);
        styled.setSpan(new ForegroundColorSpan(GuideTokens.TEXT), 0, cut < 0 ? message.length() : cut, 0);
        GuideTokens.text(status, GuideTokens.Role.SECONDARY);
        status.setText(styled);
    }

    void loading() {
        if (!loaded) state(res(R.string.guide_loading_server));
    }

    void error(String reason) {
        catalogueError = true;
        retryButton.setVisibility(VISIBLE);
        if (channels.isEmpty()) {
            loaded = true;
            adapter.notifyDataSetChanged();
            state(res(R.string.guide_unavailable, reason));
            describe();
        } else notice(res(R.string.guide_retry_notice, reason));
    }

    void playbackStatus(String playback) {
        streamError = "error".equals(playback);
        retryButton.setVisibility(catalogueError ? VISIBLE : GONE);
        if ("error".equals(playback)) notice(res(R.string.guide_stream_unavailable));
        else { hints.setText(""); hints.setVisibility(GONE); }
    }

    void putEpg(String id, JSONArray programmes, boolean missed) {
        pending.remove(id);
        // A failed re-fetch keeps the schedule already shown.
        if (!missed || !epg.containsKey(id)) epg.put(id, programmes == null ? new JSONArray() : programmes);
        if (missed) failed.add(id); else failed.remove(id);
        // During preload, the refresh happens once at its end.
        if (preloading) { preloaded = true; return; }
        updateRows();
        describe();
        preload(list.getFirstVisiblePosition(), list.getChildCount());
    }

    void forgetEpg() {
        epg.clear();
        spans.clear();
        pending.clear();
        failed.clear();
        refreshEpg();
    }

    /** Re-fetches the schedules of the visible channels and a few below. */
    void refreshEpg() {
        int first = list.getFirstVisiblePosition(), last = list.getLastVisiblePosition();
        for (int i = first; i < Math.min(channels.size(), last + 5); i++) request(i, true);
        updateRows();
        describe();
    }

    void tick() {
        long now = System.currentTimeMillis();
        // The timeline follows the clock unless the user has browsed into the past.
        if (timeline && !pastBrowse && timeAnchor < halfHour(now)) {
            timeAnchor = halfHour(now);
            if (focusTime < timeAnchor) focusTime = timeAnchor;
        }
        if (getVisibility() != VISIBLE) return;
        long slot = now / 15_000;
        // Redraw every 15 seconds, or when a visible programme ends.
        if (slot != tickSlot || now >= nextBoundary) {
            tickSlot = slot;
            nextBoundary = Long.MAX_VALUE;
            updateRows();
            describe();
            for (int i = list.getFirstVisiblePosition();
                 i <= list.getLastVisiblePosition() && i < channels.size(); i++) {
                long end = stamp(programme(channels.get(i), 1), "stop_timestamp");
                if (end > now) nextBoundary = Math.min(nextBoundary, end);
            }
        }
    }

    /** One channel's logo finished loading: hand it to the rows showing that channel. */
    void logoReady(String id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Row row = (Row) list.getChildAt(i).getTag();
            if (row.index < channels.size() && id(channels.get(row.index)).equals(id))
                host.logo(channels.get(row.index), row.logo);
        }
    }

    private void request(int index, boolean front) {
        // At most 24 fetches in flight.
        if (index < 0 || index >= channels.size() || pending.size() >= 24) return;
        String id = id(channels.get(index));
        if ((front || !epg.containsKey(id)) && pending.add(id)) host.fetch(id);
    }

    /** Fetches schedules around the visible rows and warms logos a little further out. */
    private void preload(int first, int visible) {
        preloading = true;
        preloaded = false;
        try {
            for (int i = Math.max(0, first - 2);
                 i < Math.min(channels.size(), first + visible + 4); i++) request(i, false);
        } finally {
            preloading = false;
        }
        if (preloaded) { preloaded = false; updateRows(); describe(); }
        for (int i = Math.max(0, first - 8); i < Math.min(channels.size(), first + visible + 16); i++)
            host.prefetchLogo(channels.get(i));
    }

    private void rebuildCategories() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        names.add("All channels");
        names.add("Favourites");
        names.add("Recently watched");
        names.addAll(host.myGroups());
        for (JSONObject channel : all)
            if (!channel.optString("group").isEmpty()) names.add(channel.optString("group"));
        categories.clear();
        categories.addAll(names);
        if (!names.contains(category)) category = "All channels";
        categorySearch.setVisibility(categories.size() > 12 ? VISIBLE : GONE);
        filterCategories();
    }

    private void filterCategories() {
        String needle = categorySearch.getText().toString().toLowerCase(Locale.ROOT);
        categoryMatches.clear();
        for (String name : categories)
            if (name.toLowerCase(Locale.ROOT).contains(needle)) categoryMatches.add(name);
        categorySearch.setError(categoryMatches.isEmpty() ? res(R.string.guide_no_categories) : null);
        categoryPosition = Math.min(categoryPosition, Math.max(0, categoryMatches.size() - 1));
        categoryAdapter.notifyDataSetChanged();
    }

    private void applyCategory(String value) {
        remember();
        category = value;
        query = "";
        filterChannels();
        closeCategoryPanel();
    }

    private String memoryKey() { return category + "\u0000" + query; }

    private void remember() {
        if (channels.isEmpty()) return;
        Bookmark record = new Bookmark();
        record.id = id(channels.get(Math.min(position, channels.size() - 1)));
        record.first = list.getFirstVisiblePosition();
        record.top = list.getChildCount() > 0 ? list.getChildAt(0).getTop() : 0;
        record.column = column;
        record.later = later;
        record.timeline = timeline;
        record.anchor = timeAnchor;
        record.focus = focusTime;
        memory.put(memoryKey(), record);
    }

    private void filterChannels() { filterChannels(false); }

    /** keepTimeline keeps the current table or timeline form instead of the default. */
    private void filterChannels(boolean keepTimeline) {
        channels.clear();
        String key = query.toLowerCase(Locale.ROOT);
        boolean myGroup = host.myGroups().contains(category);
        List<JSONObject> pool = all;
        if (myGroup) {
            pool = new ArrayList<>(all);
            pool.addAll(host.elsewhere());
        }
        for (JSONObject channel : pool) {
            String id = id(channel);
            if (!category.equals("All channels")
                    && !(category.equals("Favourites") && host.favouriteOf(id))
                    && !(category.equals("Recently watched") && recent.contains(id))
                    && (myGroup || !category.equals(channel.optString("group")))
                    && (!myGroup || host.myGroupOrder(category, id) < 0)) continue;
            if (SearchMatch.matches(channel.optString("name"), key)
                    || (!key.isEmpty() && SearchMatch.matches(channel.optString("source_name"), key))
                    || String.valueOf(channel.optInt("number")).equals(key)
                    || (!key.isEmpty() && matchStart.containsKey(id)))
                channels.add(channel);
        }
        if (category.equals("Favourites"))
            Collections.sort(channels, (a, b) ->
                    Integer.compare(host.favouriteOrder(id(a)), host.favouriteOrder(id(b))));
        if (category.equals("Recently watched"))
            Collections.sort(channels, (a, b) ->
                    Integer.compare(recent.indexOf(id(a)), recent.indexOf(id(b))));
        if (myGroup) Collections.sort(channels, (a, b) ->
                Integer.compare(host.myGroupOrder(category, id(a)), host.myGroupOrder(category, id(b))));
        if (!matchStart.isEmpty())
            Collections.sort(channels, (a, b) -> Long.compare(matchAt(a), matchAt(b)));
        Bookmark saved = memory.get(memoryKey());
        position = 0;
        later = saved == null ? 0 : saved.later;
        timeline = keepTimeline ? timeline : gridMode;
        long clock = System.currentTimeMillis();
        boolean restoredViewport = saved != null && saved.timeline == timeline;
        boolean viewportIsExpired = !restoredViewport || timeline && saved.anchor < halfHour(clock);
        column = restoredViewport ? Math.min(saved.column, narrow ? 1 : 2) : timeline ? 1 : 0;
        timeAnchor = viewportIsExpired ? halfHour(clock) : saved.anchor;
        focusTime = viewportIsExpired ? clock : saved.focus;
        pastBrowse = false;
        if (saved != null) for (int i = 0; i < channels.size(); i++) if (id(channels.get(i)).equals(saved.id)) { position = i; break; }
        stopSlide();
        adapter.notifyDataSetChanged();
        if (saved != null) list.setSelectionFromTop(Math.min(saved.first, Math.max(0, channels.size() - 1)), saved.top); else list.setSelectionFromTop(0, 0);
        state(res(!query.isEmpty() ? R.string.guide_no_matches : category.equals("Favourites") ? R.string.guide_no_favourites
                : category.equals("Recently watched") ? R.string.guide_no_recent : R.string.guide_empty_category));
        updateHeadings();
        updateCategories();
        describe();
        preload(list.getFirstVisiblePosition(), Math.max(6, list.getChildCount()));
    }

    private void updateHeadings() {
        heading.setText(query.isEmpty() ? categoryLabel(category)
                : res(R.string.guide_heading_search, categoryLabel(category)));
        heading.setContentDescription(res(R.string.guide_heading_description,
                categoryLabel(category), sourceName, channels.size()));
        nowHeading.setText(timeline ? clock(timeAnchor)
                : later == 0 ? res(R.string.guide_now) : res(R.string.guide_later_by, later));
        nextHeading.setText(timeline ? clock(timeAnchor + 3600000L)
                : res(later == 0 ? R.string.guide_next : R.string.guide_following));
        nowHeading.setVisibility(timeline ? GONE : VISIBLE);
        nextHeading.setVisibility(timeline || narrow ? GONE : VISIBLE);
        if (ruler != null) {
            ruler.setVisibility(timeline ? VISIBLE : GONE);
            ruler.invalidate();
        }
    }

    void requestCardFocus() {
        list.post(() -> {
            if (!isShown()) return;
            if (!channels.isEmpty()) list.requestFocus();
            else if (retryButton.getVisibility() == VISIBLE) retryButton.requestFocus();
            else list.requestFocus();
            ensureVisible();
            updateRows();
            describe();
        });
    }

    void rememberContext() { remember(); }

    List<JSONObject> visibleChannels() { return new ArrayList<>(channels); }
    JSONObject focusedChannel() { return focused(); }
    String currentCategory() { return category; }
    List<String> categoryNames() { return new ArrayList<>(categories); }

    void openCategory(String value) {
        if (value == null || value.isEmpty() || value.equals(category) || !categories.contains(value)) return;
        remember(); category = value; query = ""; filterChannels();
    }

    /** Focuses a channel, switching to a category that contains it if needed. */
    void focusChannel(String id) {
        int target = indexOf(id);
        if (target < 0) {
            JSONObject destination = null;
            for (JSONObject channel : all)
                if (id(channel).equals(id)) { destination = channel; break; }
            if (destination == null) {
                for (JSONObject channel : host.elsewhere())
                    if (id(channel).equals(id)) { destination = channel; break; }
                if (destination != null) {
                    for (String group : host.myGroups())
                        if (host.myGroupOrder(group, id) >= 0) {
                            remember();
                            category = group;
                            query = "";
                            filterChannels();
                            target = indexOf(id);
                            break;
                        }
                }
            } else {
                remember();
                String group = destination.optString("group");
                category = categories.contains(group) ? group : "All channels";
                query = "";
                filterChannels();
                target = indexOf(id);
                if (target < 0 && !category.equals("All channels")) {
                    category = "All channels";
                    filterChannels();
                    target = indexOf(id);
                }
            }
            if (target < 0) return;
        }
        position = target;
        column = 0;
        resetTime();
        stopSlide();
        list.setSelectionFromTop(Math.max(0, target), 0);
        updateHeadings();
        updateRows();
        describe();
    }

    /** Focuses a channel and, on the timeline, the programme starting at {@code startSeconds}. */
    void focusProgramme(String id, long startSeconds) {
        focusChannel(id);
        if (timeline && startSeconds > 0) {
            timeAnchor = halfHour(focusTime = Math.max(System.currentTimeMillis(), startSeconds * 1000L));
            column = 1;
            updateHeadings();
            updateRows();
            describe();
            remember();
        }
    }

    private int indexOf(String id) {
        for (int i = 0; i < channels.size(); i++) if (id(channels.get(i)).equals(id)) return i;
        return -1;
    }

    /** Returns false when there was nothing to close. */
    boolean closePanel() {
        if (panel != null) { panel.dismiss(); return true; }
        if (categoryPanelOpen) { closeCategoryPanel(); return true; }
        return false;
    }

    /** Scrolls the focused row to the top, sliding the other rows when not scrolling fast. */
    private void ensureVisible() {
        if (channels.isEmpty()) return;
        int first = list.getFirstVisiblePosition(), last = list.getLastVisiblePosition();
        View visible = position >= first && position <= last ? list.getChildAt(position - first) : null;
        boolean slide = !fastScroll && list.getChildCount() > 0;
        stopSlide();
        if (visible != null && visible.getTop() == 0) return;
        if (!slide) { list.setSelectionFromTop(position, 0); return; }

        list.removeCallbacks(landRow);
        list.postDelayed(landRow, 250);
        slideFrom.clear();
        for (int i = 0; i < list.getChildCount(); i++) slideFrom.put(first + i, list.getChildAt(i).getTop());
        int target = position;
        list.setSelectionFromTop(position, 0);
        slideStart = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                list.getViewTreeObserver().removeOnPreDrawListener(this);
                slideStart = null;
                // Rows not on screen before take the travel of the first row that was.
                int base = list.getFirstVisiblePosition(), travel = 0;
                for (int i = 0; i < list.getChildCount(); i++) {
                    int position = base + i;
                    if (position != target && slideFrom.indexOfKey(position) >= 0) {
                        travel = slideFrom.get(position) - list.getChildAt(i).getTop();
                        break;
                    }
                }
                pinned = target;
                for (int i = 0; i < list.getChildCount(); i++) {
                    int position = base + i;
                    if (position == target) continue;
                    View row = list.getChildAt(i);
                    int delta = slideFrom.indexOfKey(position) >= 0 ? slideFrom.get(position) - row.getTop() : travel;
                    if (delta == 0) continue;
                    row.setTranslationY(delta);
                    row.animate().translationY(0).setDuration(110).setInterpolator(SLIDE);
                }
                return true;
            }
        };
        list.getViewTreeObserver().addOnPreDrawListener(slideStart);
    }

    private void stopSlide() {
        if (slideStart != null) { list.getViewTreeObserver().removeOnPreDrawListener(slideStart); slideStart = null; }
        if (pinned < 0) return;
        pinned = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            row.animate().cancel();
            row.setTranslationY(0);
        }
    }

    /** Row height in dp, grown with the font scale in steps of 4. */
    private int rowHeight() {
        int base = narrow ? 48 : 40;
        return Math.max(base, (int) Math.ceil(base * getResources().getConfiguration().fontScale / 4f) * 4);
    }

    private boolean channelKey(int key, KeyEvent event) {
        if (key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN
                && key != KeyEvent.KEYCODE_DPAD_LEFT && key != KeyEvent.KEYCODE_DPAD_RIGHT
                && key != KeyEvent.KEYCODE_DPAD_CENTER && key != KeyEvent.KEYCODE_ENTER
                && key != KeyEvent.KEYCODE_INFO && key != KeyEvent.KEYCODE_MENU
                && key != KeyEvent.KEYCODE_PAGE_DOWN && key != KeyEvent.KEYCODE_PAGE_UP) return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (key == KeyEvent.KEYCODE_INFO) { details(); return true; }
        if (key == KeyEvent.KEYCODE_MENU) { focusActions(); return true; }
        fastScroll = event.getRepeatCount() > 0;
        if (timeline && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)) {
            if (gridKey(key)) { updateHeadings(); updateRows(); describe(); remember(); }
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (timeline && column == 1) { returnToNow(); return true; }
            if (!timeline && column == 1 && later > 0) later--;
            else {
                if (column <= 0) { openCategoryPanel(); return true; }
                column--;
            }
        } else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (column < (narrow ? 1 : 2)) column++;
            else if (timeline) timeAnchor += WINDOW;
            else later++;
        } else if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
            if (!channels.isEmpty()) {
                if (column != 0 && (column != 1 || later != 0 || timeline)) details();
                else watch();
                return true;
            }
        } else {
            boolean paging = key == KeyEvent.KEYCODE_PAGE_DOWN || key == KeyEvent.KEYCODE_PAGE_UP;
            int step = paging ? Math.max(1, list.getChildCount() - 1)
                    : event.getRepeatCount() > 12 ? 5 : event.getRepeatCount() > 4 ? 2 : 1;
            boolean down = key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_PAGE_DOWN;
            if (down && position == channels.size() - 1) return true;
            if (!down && position == 0) { host.menu(); return true; }
            position = Math.max(0, Math.min(channels.size() - 1, position + (down ? step : -step)));
            ensureVisible();
        }
        updateHeadings();
        updateRows();
        describe();
        remember();
        return true;
    }

    private boolean optionsFor(int position) {
        if (!host.hasCategoryOptions() || position < 0 || position >= categoryMatches.size()) return false;
        String name = categoryMatches.get(position);
        return !name.equals("All channels") && !name.equals("Favourites")
                && !name.equals("Recently watched");
    }

    boolean openCategoryOptions() {
        if (!categoryPanelOpen || !optionsFor(categoryPosition)) return false;
        host.categoryOptions(categoryMatches.get(categoryPosition));
        return true;
    }

    private boolean categoryKey(int key, KeyEvent event) {
        if (key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN
                && key != KeyEvent.KEYCODE_DPAD_LEFT && key != KeyEvent.KEYCODE_DPAD_RIGHT
                && key != KeyEvent.KEYCODE_DPAD_CENTER && key != KeyEvent.KEYCODE_ENTER) return false;
        boolean ok = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
        if (ok && optionsFor(categoryPosition)) {
            // A held OK opens the category's options; a short press applies it.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    categoryHeld = true;
                    categoryLong = false;
                } else if (categoryHeld && !categoryLong) {
                    categoryLong = true;
                    openCategoryOptions();
                }
                return true;
            }
            boolean short_ = categoryHeld && !categoryLong;
            categoryLong = false;
            categoryHeld = false;
            if (short_ && !categoryMatches.isEmpty()) applyCategory(categoryMatches.get(categoryPosition));
            return true;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            closeCategoryPanel(); return true;
        }
        if (ok) {
            if (!categoryMatches.isEmpty()) applyCategory(categoryMatches.get(categoryPosition));
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_UP && categoryPosition == 0) {
            if (categorySearch.getVisibility() == VISIBLE) categorySearch.requestFocus();
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_DOWN
                && (categoryMatches.isEmpty() || categoryPosition == categoryMatches.size() - 1)) {
            sourceButton.requestFocus();
            return true;
        }
        categoryPosition = Math.max(0, Math.min(categoryMatches.size() - 1,
                categoryPosition + (key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1)));
        // Keep the selected category fully on screen.
        int firstVisible = sidebar.getFirstVisiblePosition(), last = sidebar.getLastVisiblePosition();
        View selected = categoryPosition >= firstVisible && categoryPosition <= last ? sidebar.getChildAt(categoryPosition - firstVisible) : null;
        if (categoryPosition < firstVisible || (selected != null && selected.getTop() < 0)) sidebar.setSelectionFromTop(categoryPosition, 0);
        else if (categoryPosition > last || (selected != null && selected.getBottom() > sidebar.getHeight()))
            sidebar.setSelectionFromTop(categoryPosition, Math.max(0, sidebar.getHeight() - dp(44)));
        updateCategories();
        return true;
    }

    /** Schedule timestamps are in seconds; everything here works in milliseconds. */
    private long stamp(JSONObject programme, String field) {
        return programme == null ? 0 : programme.optLong(field) * 1000L;
    }

    private String clock(long time) {
        return DateFormat.getTimeFormat(getContext()).format(new Date(time));
    }

    private String times(JSONObject programme) {
        return clock(stamp(programme, "start_timestamp")) + " \u2013 " + clock(stamp(programme, "stop_timestamp"));
    }

    /**
     * The programme shown in a table column: 1 is on now (or later, when moved
     * on), 2 the one after. On the timeline, the programme at the cursor.
     */
    private JSONObject programme(JSONObject channel, int slot) {
        String id = id(channel);
        JSONArray schedule = epg.get(id);
        if (schedule == null) return null;
        long now = System.currentTimeMillis();
        if (timeline) return programmeAt(id, column != 0 ? focusTime : now);
        long[] extent = times(id, schedule);
        int skip = later;
        if (slot == 1) skip--;
        for (int i = 0; i < schedule.length(); i++) {
            JSONObject programme = schedule.optJSONObject(i);
            if (programme == null) continue;
            if (slot == 1 && later == 0 && extent[i * 2] <= now && extent[i * 2 + 1] > now) return programme;
            if (extent[i * 2] <= now) continue;
            if (skip != 0) { skip--; continue; }
            return programme;
        }
        return null;
    }

    private JSONObject programmeAt(JSONObject channel, long time) {
        return programmeAt(id(channel), time);
    }

    /** The earliest programme starting at or after {@code time}. */
    private JSONObject programmeAfter(JSONObject channel, long time) {
        String id = id(channel);
        JSONArray schedule = epg.get(id);
        if (schedule == null) return null;
        long[] extent = times(id, schedule);
        int best = -1;
        for (int i = 0; i < schedule.length(); i++) {
            long start = extent[i * 2];
            if (start >= time && (best < 0 || start < extent[best * 2]) && schedule.optJSONObject(i) != null) best = i;
        }
        return best < 0 ? null : schedule.optJSONObject(best);
    }

    /** The latest programme ending at or before {@code time}. */
    private JSONObject programmeBefore(JSONObject channel, long time) {
        String id = id(channel);
        JSONArray schedule = epg.get(id);
        if (schedule == null) return null;
        long[] extent = times(id, schedule);
        int best = -1;
        for (int i = 0; i < schedule.length(); i++) {
            long stop = extent[i * 2 + 1];
            if (stop <= time && (best < 0 || stop > extent[best * 2 + 1]) && schedule.optJSONObject(i) != null) best = i;
        }
        return best < 0 ? null : schedule.optJSONObject(best);
    }

    /** Timeline keys; returns true when the view needs refreshing. */
    private boolean gridKey(int key) {
        JSONObject channel = focused();
        if (channel == null) return false;
        long now = System.currentTimeMillis();
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
            if (column == 0) { watch(); return false; }
            JSONObject at = programmeAt(channel, focusTime);
            if (at != null && (stamp(at, "start_timestamp") > now || stamp(at, "stop_timestamp") <= now)) details();
            else watch();
            return false;
        }
        if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (column == 0) { openCategoryPanel(); return false; }
            JSONObject at = programmeAt(channel, focusTime);
            JSONObject before = programmeBefore(channel, at != null ? stamp(at, "start_timestamp") : focusTime);
            long earliest = earliest(channel);
            if (before != null && stamp(before, "stop_timestamp") > earliest) {
                long start = stamp(before, "start_timestamp");
                if (start < timeAnchor) {
                    timeAnchor = Math.max(halfHour(earliest), halfHour(start));
                    pastBrowse = timeAnchor < halfHour(now);
                }
                long target = Math.max(start, timeAnchor);
                if (programmeAt(channel, target) == at && at != null) { column = 0; return true; }
                focusTime = target;
                return true;
            }
            column = 0;
            return true;
        }
        if (column == 0) { column = 1; clampFocus(); return true; }
        JSONObject at = programmeAt(channel, focusTime);
        JSONObject after = programmeAfter(channel, at != null ? stamp(at, "stop_timestamp") : focusTime + 1);
        if (after != null) {
            focusTime = stamp(after, "start_timestamp");
            // Keep the cursor within the first 90 minutes of the window.
            while (focusTime >= timeAnchor + 5400000L) timeAnchor += 1800000L;
            pastBrowse = timeAnchor < halfHour(now);
        }
        return true;
    }

    private JSONObject focused() {
        if (channels.isEmpty()) return null;
        return channels.get(Math.max(0, Math.min(position, channels.size() - 1)));
    }

    private void watch() {
        JSONObject focused = focused();
        if (focused != null) { remember(); host.select(id(focused)); }
    }

    /** Fills the hero summary and the list's spoken description from the cursor. */
    private void describe() {
        JSONObject channel = focused();
        if (channel == null) {
            eyebrow.setText("");
            timing.setText("");
            title.setText(categoryLabel(category));
            description.setText(catalogueError ? "" : res(query.isEmpty()
                    ? R.string.guide_choose_category : R.string.guide_no_matches_short));
            return;
        }
        int slot = column == 0 ? 1 : column;
        JSONObject airing = programme(channel, slot);
        long current = System.currentTimeMillis(), start = stamp(airing, "start_timestamp"),
                end = stamp(airing, "stop_timestamp");
        boolean upcoming = airing != null && end > current && start > current
                && start - current < 3_600_000L;
        String when = airing == null ? "" : end <= current
                ? (archived(channel, airing) ? res(R.string.guide_catchup) : res(R.string.guide_finished))
                : start > current ? (upcoming ? res(R.string.guide_starts_in, Math.max(1L, (start - current) / 60_000))
                : res(R.string.guide_later)) : res(R.string.guide_now);
        eyebrow.setText((ChannelNumbers.lead(channel, " · ") + GuideTokens.cleanTitle(channel.optString("name")) +
                (when.isEmpty() ? "" : " · " + (upcoming ? res(R.string.guide_next) : when))).toUpperCase(Locale.getDefault()));
        title.setText(airing == null ? GuideTokens.cleanTitle(channel.optString("name")) : airing.optString("title"));
        String timeRange = airing == null ? res(R.string.guide_no_listings_channel)
                : start <= current && end > current
                ? res(R.string.joined, times(airing),
                res(R.string.minutes_left, Math.max(1L, (end - current + 59_999) / 60_000)))
                : upcoming ? res(R.string.joined, times(airing), when) : times(airing);
        timing.setText(airing != null && start > current && host.reminded(id(channel), airing)
                ? res(R.string.joined, timeRange, res(R.string.guide_reminder_set)) : timeRange);
        description.setText(airing == null ? ""
                : host.description(id(channel), airing));
        list.setContentDescription(res(R.string.guide_cursor, GuideTokens.cleanTitle(channel.optString("name")),
                res(column == 0 ? R.string.guide_channel
                        : column == 1 && later == 0 ? R.string.guide_now : R.string.guide_next_or_later),
                title.getText(),
                res(column < 2 && later == 0 ? R.string.guide_ok_watches : R.string.guide_ok_details)));
    }

    /** Finishes a slide by snapping the focused row into place. */
    private void landRow() {
        if (!isShown() || channels.isEmpty()) return;
        boolean was = fastScroll;
        fastScroll = true;
        ensureVisible();
        fastScroll = was;
    }

    private void settleRow() {
        if (list.getChildCount() == 0) return;
        stopSlide();
        list.smoothScrollBy(0, 0);
        boolean was = fastScroll;
        fastScroll = true;
        ensureVisible();
        fastScroll = was;
    }

    /** The details dialog for the programme under the cursor. */
    void details() {
        JSONObject channel = focused();
        if (channel == null) return;
        settleRow();
        panelOrigin = getRootView().findFocus();
        JSONObject programme = programme(channel, column == 0 ? 1 : column);
        remember();
        long now = System.currentTimeMillis();
        long touched = touchAt;
        touchAt = 0;
        String about = programme == null ? "" : host.description(id(channel), programme);
        String body = programme == null ? res(R.string.guide_no_listings_dialog)
                : GuideTokens.cleanTitle(channel.optString("name")) + "\n" + times(programme) + (about.isEmpty() ? "" : "\n\n" + about);
        boolean live = !(!timeline && (column >= 2 || later != 0)
                || programme != null && (stamp(programme, "start_timestamp") > now
                || stamp(programme, "stop_timestamp") <= now));
        boolean finished = programme != null && stamp(programme, "stop_timestamp") <= now;
        boolean archived = archived(channel, programme);
        long start = stamp(programme, "start_timestamp");
        // A touched time is only offered inside an archived programme.
        if (!archived || touched <= start + 60000L
                || touched >= Math.min(now - 60000L, stamp(programme, "stop_timestamp"))) touched = 0;
        final long from = touched;
        String message = live ? body : body + "\n\n" + (finished
                ? res(archived ? R.string.guide_finished_catchup
                : host.catchupDays(channel) > 0 ? R.string.guide_finished_too_old : R.string.guide_finished_dialog)
                : res(R.string.guide_coming_up, clock(start))
                + (programme != null && host.reminded(id(channel), programme) ? " " + res(R.string.guide_reminder_is_set) : ""));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(programme == null ? GuideTokens.cleanTitle(channel.optString("name")) : programme.optString("title"))
                .setMessage(message);
        // Actions that open something else run after the dialog has closed.
        Runnable[] after = new Runnable[1];
        String watchFrom = from > 0 ? res(R.string.guide_watch_from, clock(from)) : null;
        boolean neutralTaken = false;
        if (live) {
            builder.setPositiveButton(res(R.string.watch_live), (d, w) -> watch());
            if (archived) {
                builder.setNeutralButton(from <= 0 ? res(R.string.guide_start_over) : watchFrom,
                        (d, w) -> after[0] = () -> host.watchCatchup(channel, programme, from <= 0 ? start : from));
                neutralTaken = true;
            }
        } else if (finished && archived) {
            builder.setPositiveButton(from <= 0 ? res(R.string.guide_watch) : watchFrom,
                    (d, w) -> after[0] = () -> host.watchCatchup(channel, programme, from <= 0 ? start : from));
            if (from > 0) {
                builder.setNeutralButton(res(R.string.guide_from_start),
                        (d, w) -> after[0] = () -> host.watchCatchup(channel, programme, start));
                neutralTaken = true;
            }
        } else if (!finished && programme != null && host.hasReminders()) {
            builder.setPositiveButton(res(host.reminded(id(channel), programme) ? R.string.guide_cancel_reminder
                    : R.string.guide_remind_me), (d, w) -> {
                host.toggleReminder(channel, programme);
                updateRows();
                describe();
            });
        }
        if (!neutralTaken) {
            if (host.hasChannelOptions()) {
                builder.setNeutralButton(res(R.string.guide_channel_options),
                        (d, w) -> after[0] = () -> host.channelOptions(channel));
            } else {
                builder.setNeutralButton(res(host.favouriteOf(id(channel)) ? R.string.guide_remove_favourite
                        : R.string.guide_add_favourite), (d, w) -> host.favourite(id(channel)));
            }
        }
        panel = builder.create();
        panel.setOnDismissListener(d -> {
            panel = null;
            restorePanelFocus();
            Runnable next = after[0];
            if (next != null) next.run();
        });
        panel.show();
        GuideTokens.dialog(panel);
    }

    void channelDisplayChanged() {
        fitChannelColumn();
        adapter.notifyDataSetChanged();
    }

    private void updateRows() {
        for (int i = 0; i < list.getChildCount(); i++) {
            Row row = (Row) list.getChildAt(i).getTag();
            if (row != null && row.index < channels.size()) row.bind(row.index, false);
        }
    }

    private void updateCategories() {
        for (int i = 0; i < sidebar.getChildCount(); i++) {
            int position = sidebar.getFirstVisiblePosition() + i;
            categoryAdapter.bind((TextView) sidebar.getChildAt(i), position);
        }
    }

    private CharSequence channelLabel(String name, boolean playing, boolean favourite) {
        String text = (playing ? "\u25b6 " : "") + name + (favourite ? " \u2605" : "");
        SpannableString styled = new SpannableString(text);
        if (playing) styled.setSpan(new ForegroundColorSpan(GuideTokens.BRAND), 0, 1, 0);
        if (favourite) styled.setSpan(new ForegroundColorSpan(GuideTokens.BRAND), text.length() - 1, text.length(), 0);
        return styled;
    }

    private CharSequence programmeLabel(JSONObject programme, boolean focused) {
        String title = programme.optString("title");
        String text = title + "   " + times(programme);
        SpannableString styled = new SpannableString(text);
        styled.setSpan(new ForegroundColorSpan(focused ? Color.rgb(58, 66, 82) : GuideTokens.SECONDARY), title.length(),
                text.length(), 0);
        styled.setSpan(new AbsoluteSizeSpan(13, true), title.length(), text.length(), 0);
        return styled;
    }

    private ForgeIcon icon(ForgeIcon.Name name, boolean focused) {
        String key = name + (focused ? "/focus" : "");
        ForgeIcon icon = icons.get(key);
        if (icon == null) icons.put(key, icon = new ForgeIcon(getContext(), name,
                focused ? (() -> GuideTokens.BACKGROUND) : (() -> GuideTokens.BRAND), 14));
        return icon;
    }
}
