/*
 * Draws a rounded rectangle whose fill and optional border colours are read from suppliers at each
 * draw, so they follow live changes. The corner radius is clamped to half the shorter side, and
 * getOutline uses the same clamped radius, so shadows and clipping match the drawn shape. Alpha is
 * applied by scaling each colour's own alpha instead of through the paint.
 */
package uk.pelnono.tv;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.function.IntSupplier;

final class LiveShape extends Drawable {
    private final IntSupplier fill;
    private final IntSupplier stroke;
    private final int strokePx;
    private final float radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private int alpha = 255;

    LiveShape(IntSupplier fill, IntSupplier stroke, int strokePx, float radius) {
        this.fill = fill;
        this.stroke = stroke;
        // A null stroke supplier forces the width to zero, so draw never calls it.
        this.strokePx = stroke == null ? 0 : strokePx;
        this.radius = radius;
    }

    private float corner() {
        // For a radius of 24 on a 100 × 30 box, min(24, 15) = 15 gives a pill shape.
        return Math.min(radius, Math.min(getBounds().width(), getBounds().height()) / 2F);
    }

    @Override
    public void draw(Canvas surface) {
        if (getBounds().isEmpty()) return;
        float radius = corner();
        box.set(getBounds());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(scaled(fill.getAsInt()));
        // Fully transparent fills are skipped.
        if (Color.alpha(paint.getColor()) > 0) {
            surface.drawRoundRect(box, radius, radius, paint);
        }
        if (strokePx > 0) {
            // Inset by half the stroke so the border stays inside the bounds.
            float inset = strokePx / 2F;
            box.inset(inset, inset);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokePx);
            paint.setColor(scaled(stroke.getAsInt()));
            // Shrinking the radius by the inset keeps the border's outer edge on the filled
            // corner; radius 15 with a 4 px stroke gives an inset of 2 and a border radius of 13.
            surface.drawRoundRect(box, Math.max(0F, radius - inset),
                    Math.max(0F, radius - inset), paint);
        }
    }

    private int scaled(int colour) {
        if (alpha == 255) return colour;
        // A colour alpha of 200 at drawable alpha 128 gives 200 × 128 / 255 = 100 with integer
        // division.
        return Color.argb(Color.alpha(colour) * alpha / 255,
                Color.red(colour), Color.green(colour), Color.blue(colour));
    }

    @Override
    public void getOutline(Outline outline) {
        outline.setRoundRect(getBounds(), corner());
    }

    @Override public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override @SuppressWarnings("deprecation")
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
