/*
 * Wraps a GradientDrawable whose colours come from a supplier polled on each draw, so colour
 * changes show on the next redraw without rebuilding the drawable. Alpha and colour filter pass
 * straight to the inner gradient.
 */
package uk.pelnono.tv;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.Arrays;
import java.util.function.Supplier;

final class LiveGradient extends Drawable {
    private final GradientDrawable gradient;
    private final Supplier<int[]> colours;
    private int[] last;

    LiveGradient(GradientDrawable.Orientation orientation, Supplier<int[]> colours) {
        this.colours = colours;
        last = colours.get();
        // The clone keeps the gradient from sharing the supplier's array.
        gradient = new GradientDrawable(orientation, last.clone());
    }

    @Override
    public void draw(Canvas canvas) {
        int[] current = colours.get();
        // Arrays.equals compares contents, so a fresh but equal array leaves the gradient alone;
        // only real changes call setColors.
        if (!Arrays.equals(current, last)) {
            last = current;
            gradient.setColors(current.clone());
        }
        gradient.setBounds(getBounds());
        gradient.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        gradient.setBounds(bounds);
    }

    @Override public void setAlpha(int alpha) {
        gradient.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        gradient.setColorFilter(filter);
        invalidateSelf();
    }

    @Override @SuppressWarnings("deprecation")
    public int getOpacity() {
        // Always reported translucent because supplied colours may carry alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
