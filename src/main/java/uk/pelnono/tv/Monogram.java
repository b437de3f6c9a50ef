package uk.pelnono.tv;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.Locale;

/**
 * A logo placeholder: the name's initials on a colour picked from the name.
 * The colour is a stable hash of the name, so the same entry always gets the
 * same tile.
 */
final class Monogram extends Drawable {

    /** Tile colours, muted enough to sit behind white type. */
    private static final int[] TONES = {
            -14725492, -7590087, -13735089, -9814132,
            -7579105, -14717062, -11907236, -8769686
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final String letters;

    Monogram(String name) {
        letters = initials(name);
        paint.setTypeface(GuideTokens.font(700));
        paint.setTextAlign(Paint.Align.CENTER);
        // Cleaning and lowercasing first means names that differ only in case get the same tile
        // colour.
        String key = GuideTokens.cleanTitle(name == null ? "" : name)
                .toLowerCase(Locale.ROOT);
        // Masking the sign bit keeps the index non-negative even for a negative hash code.
        fill.setColor(TONES[(key.hashCode() & 0x7fffffff) % TONES.length]);
    }

    /**
     * The letters for a name: a short all-caps leading word is taken as
     * printed (up to three letters); otherwise the first letters of the first
     * two words. An empty name gives "TV".
     */
    static String initials(String name) {
        String clean = GuideTokens.cleanTitle(name == null ? "" : name);
        // Quality suffixes are not identity: "BBC One HD" is BBC One.
        clean = clean.replaceAll("(?i)(\\b(hd|fhd|uhd|4k|sd)|\\+1)\\b", "");
        // Punctuation becomes a space, so it splits words instead of joining them.
        clean = clean.replaceAll("[^\\p{L}\\p{N} ]", " ").trim();
        // A name made only of suffixes or punctuation also ends up as "TV".
        if (clean.isEmpty()) return "TV";
        String[] words = clean.split("\\s+");
        String first = words[0];
        // hasLetter stops an all-digit word from counting as all caps; "XYZ2 News" gives "XYZ".
        if (first.length() <= 4 && first.equals(first.toUpperCase(
                Locale.ROOT)) && hasLetter(first)) {
            return first.substring(0, Math.min(3, first.length()));
        }
        StringBuilder letters = new StringBuilder();
        for (String word : words) {
            // At most two letters are taken.
            if (letters.length() == 2) break;
            // Whole code points are taken, so letters outside the BMP are not split.
            letters.appendCodePoint(word.codePointAt(0));
        }
        // Upper-cased in the device locale, unlike the colour key.
        return letters.toString().toUpperCase(Locale.getDefault());
    }

    private static boolean hasLetter(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetter(text.charAt(i))) return true;
        }
        return false;
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        rect.set(bounds);
        // Corners round at 16% of the shorter side.
        float radius = Math.min(bounds.width(), bounds.height()) * 0.16f;
        canvas.drawRoundRect(rect, radius, radius, fill);
        paint.setColor(GuideTokens.TEXT);
        paint.setAlpha(paint.getAlpha() * fill.getAlpha() / 255);
        // Three letters get a smaller size so they fit the tile's width.
        paint.setTextSize(Math.min(bounds.height() * 0.62f,
                bounds.width() * (letters.length() > 2 ? 0.34f : 0.46f)));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs
        // vertically rather than their baseline.
        canvas.drawText(letters, bounds.exactCenterX(),
                bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2f, paint);
    }

    /**
     * Both paints take the alpha so the tile and its letters fade together.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); fill.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        fill.setColorFilter(filter);
    }
    @Override @SuppressWarnings("deprecation") public int getOpacity() {
        // Rounded corners leave transparent pixels, so the tile is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
