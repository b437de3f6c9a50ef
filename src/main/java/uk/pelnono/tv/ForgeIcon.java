/*
 * Renders one of a fixed set of line glyphs by scaling the canvas so a 32-unit grid fills the
 * drawable's bounds, then drawing the shapes chosen by a switch on the glyph name. The
 * constructors fix the bounds to a square of the given dp, and those bounds also serve as the
 * intrinsic size. The colour comes from a supplier read at every draw, and a state tint list
 * replaces it when one is set. One Paint is shared by all draws and fully reconfigured each time.
 * decorate picks a glyph from a TextView's label and attaches it as the leading drawable.
 */
package uk.pelnono.tv;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import java.util.function.IntSupplier;

/**
 * A drawn glyph: a thin rounded outline, 24dp unless told otherwise. Drawn on a fixed 32-unit
 * grid and scaled to whatever size it is bounded to.
 */
final class ForgeIcon extends Drawable {

    /**
     * Every constant has a case in draw's switch. The switch has no default, so a constant added
     * without a case would draw nothing.
     */
    enum Name {
        SEARCH, FAVOURITE, PLAY, INFO, SETTINGS, TV,
        PLAY_FILLED, PAUSE, BACK_30, FORWARD_30, REPLAY,
        BELL, MIC, SUBTITLES, AUDIO, SYNC, SPEED, STYLE, PICTURE,
        SLEEP, EXTERNAL, PIP, MULTI
    }

    /**
     * Reused across draws. Some cases switch it to FILL, which is why draw resets the style,
     * width, cap and join before every glyph.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Name name;
    /**
     * Read on every draw, so a colour that changes is picked up without building a new drawable.
     */
    private final IntSupplier colour;
    /**
     * When set, its colour for the current state overrides the supplier's colour, which remains
     * the fallback.
     */
    private ColorStateList tint;
    /**
     * The drawable's own alpha, 0 to 255, combined with the colour's alpha inside draw.
     */
    private int alpha = 255;

    ForgeIcon(Context context, Name name, IntSupplier colour, int dp) {
        this.name = name;
        this.colour = colour;
        // Width and height are the same dp value, so every glyph starts square.
        setBounds(0, 0, GuideTokens.dp(context, dp), GuideTokens.dp(context, dp));
    }

    ForgeIcon(Context context, Name name) {
        // The default colour is wrapped in a supplier, so it is read at draw time rather than
        // fixed here.
        this(context, name, () -> GuideTokens.TEXT, 24);
    }

    ForgeIcon(Context context, Name name, int colour) {
        this(context, name, colour, 24);
    }

    ForgeIcon(Context context, Name name, int colour, int dp) {
        this(context, name, () -> colour, dp);
    }

    /**
     * Derived from the bounds, so if a host re-bounds the drawable, the intrinsic size follows.
     */
    @Override public int getIntrinsicWidth() { return getBounds().width(); }
    @Override public int getIntrinsicHeight() { return getBounds().height(); }

    /**
     * Honours a tint list, so the stroke takes the colour for the drawable's current state.
     */
    @Override
    public void setTintList(ColorStateList tint) {
        this.tint = tint;
        invalidateSelf();
    }

    @Override
    public boolean isStateful() {
        // Reports stateful only when the tint actually varies by state, so the host sends state
        // changes only when they would change the colour.
        return tint != null && tint.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        invalidateSelf();
        // Returning true when a tint exists tells the host the appearance may have changed.
        return tint != null;
    }

    @Override public void draw(Canvas canvas) {
        // The saved count lets restoreToCount undo the translate and scale together with any save
        // made inside a case.
        int save = canvas.save();
        Rect b = getBounds();
        canvas.translate(b.left, b.top);
        // For example, 48px bounds give a scale of 1.5, so grid point 16 lands at 24px and the
        // 2-unit stroke becomes 3px. Bounds that are not square would stretch the glyph.
        canvas.scale(b.width() / 32f, b.height() / 32f);
        int colour = this.colour.getAsInt();
        paint.setColor(tint != null ? tint.getColorForState(getState(), colour) : colour);
        // setColor has just reset the paint's alpha to the colour's own alpha, so scaling doesn't
        // compound across draws. A colour alpha of 255 with a drawable alpha of 128 gives
        // 255*128/255 = 128.
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // A fresh path on each draw, shared by the cases that build outlines.
        Path path = new Path();
        switch (name) {
            case SEARCH:
                canvas.drawCircle(14, 14, 9, paint);
                canvas.drawLine(21, 21, 29, 29, paint);
                break;
            case INFO:
                canvas.drawCircle(16, 16, 13, paint);
                canvas.drawLine(16, 14, 16, 24, paint);
                // A radius-1 stroked circle reads as the dot of the "i".
                canvas.drawCircle(16, 9, 1f, paint);
                break;
            case PLAY:
                path.moveTo(9, 4);
                path.lineTo(28, 16);
                path.lineTo(9, 28);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case FAVOURITE:
                for (int i = 0; i < 10; i++) {
                    // A five-pointed star, alternating outer and inner points and starting at
                    // the top so a point stands upright.
                    double a = -Math.PI / 2 + i * Math.PI / 5;
                    // At i=0 the angle is -π/2, giving the outer top point (16, 2). Odd steps use
                    // radius 6 for the notches between points.
                    float r = i % 2 == 0 ? 14f : 6f;
                    float x = 16 + (float) Math.cos(a) * r;
                    float y = 16 + (float) Math.sin(a) * r;
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                path.close();
                canvas.drawPath(path, paint);
                break;
            case SETTINGS:
                canvas.drawCircle(16, 16, 9, paint);
                canvas.drawCircle(16, 16, 3f, paint);
                // Eight teeth at 45° steps, each running from radius 10 to 14, just outside the
                // ring of radius 9.
                for (int i = 0; i < 8; i++) {
                    double angle = i * Math.PI / 4;
                    canvas.drawLine(16 + (float) Math.cos(angle) * 10, 16 + (float) Math.sin(angle) * 10,
                            16 + (float) Math.cos(angle) * 14, 16 + (float) Math.sin(angle) * 14, paint);
                }
                break;
            case TV:
                canvas.drawRoundRect(3, 7, 29, 25, 1, 1, paint);
                canvas.drawLine(11, 29, 21, 29, paint);
                canvas.drawLine(16, 25, 16, 29, paint);
                break;
            case PLAY_FILLED:
                // FILL stays set for the rest of this draw, and the next draw resets it at the
                // stroke-style step.
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(9, 5);
                path.lineTo(27, 16);
                path.lineTo(9, 27);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case BELL: {
                // A bell body with a flared brim
                path.moveTo(6.5f, 23);
                path.lineTo(25.5f, 23);
                path.lineTo(23, 19.5f);
                path.lineTo(23, 14);
                path.cubicTo(23, 9.8f, 20, 7, 16, 7);
                path.cubicTo(12, 7, 9, 9.8f, 9, 14);
                path.lineTo(9, 19.5f);
                path.close();
                canvas.drawPath(path, paint);
                // The clapper under the brim, then the pin on the crown
                canvas.drawLine(13.5f, 27, 18.5f, 27, paint);
                canvas.drawLine(16, 4, 16, 7, paint);
                break;
            }
            case MIC:
                // A capsule, the pickup under it, and the stand.
                canvas.drawRoundRect(12, 3, 20, 19, 4, 4, paint);
                // Android angles grow clockwise with y pointing down, so 0 to 180 sweeps the lower
                // half: a cup below the capsule.
                canvas.drawArc(new RectF(7, 7, 25, 23), 0, 180, false, paint);
                canvas.drawLine(16, 23, 16, 28, paint);
                canvas.drawLine(11.5f, 28, 20.5f, 28, paint);
                break;
            case PAUSE:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(8, 6, 13.5f, 26, 1.5f, 1.5f, paint);
                canvas.drawRoundRect(18.5f, 6, 24, 26, 1.5f, 1.5f, paint);
                break;
            case SUBTITLES:
                canvas.drawRoundRect(3, 7, 29, 25, 3, 3, paint);
                canvas.drawLine(8, 15, 14, 15, paint);
                canvas.drawLine(18, 15, 24, 15, paint);
                canvas.drawLine(8, 20, 20, 20, paint);
                break;
            case AUDIO:
                // A speaker cone with two waves
                path.moveTo(4, 12.5f);
                path.lineTo(9, 12.5f);
                path.lineTo(15, 7);
                path.lineTo(15, 25);
                path.lineTo(9, 19.5f);
                path.lineTo(4, 19.5f);
                path.close();
                canvas.drawPath(path, paint);
                canvas.drawArc(new RectF(12, 10, 24, 22), -50, 100, false, paint);
                canvas.drawArc(new RectF(10, 5, 28, 27), -50, 100, false, paint);
                break;
            case SYNC: {
                // Six bars of uneven height, centred on the middle line
                float[] bars = {3, 7, 4, 10, 5, 2};
                for (int i = 0; i < bars.length; i++) {
                    float x = 6 + i * 4;
                    canvas.drawLine(x, 16 - bars[i], x, 16 + bars[i], paint);
                }
                break;
            }
            case SPEED:
                // A dial and its needle
                canvas.drawArc(new RectF(4, 7, 28, 31), 180, 180, false, paint);
                canvas.drawLine(16, 19, 22.5f, 12.5f, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(16, 19, 2f, paint);
                break;
            case STYLE: {
                // "Aa" inside a frame
                Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
                // A separate paint so the shared one keeps its stroke settings. It copies the
                // final colour, including the alpha already applied. Size 15 is in grid units, so
                // the text scales with the canvas.
                text.setColor(paint.getColor());
                text.setTextSize(15);
                text.setTypeface(GuideTokens.font(700));
                text.setTextAlign(Paint.Align.CENTER);
                canvas.drawRoundRect(3, 7, 29, 25, 3, 3, paint);
                canvas.drawText("Aa", 16, 21, text);
                break;
            }
            case PICTURE:
                // The four corners of a frame
                path.moveTo(4, 12); path.lineTo(4, 7); path.lineTo(9, 7);
                path.moveTo(23, 7); path.lineTo(28, 7); path.lineTo(28, 12);
                path.moveTo(28, 20); path.lineTo(28, 25); path.lineTo(23, 25);
                path.moveTo(9, 25); path.lineTo(4, 25); path.lineTo(4, 20);
                canvas.drawPath(path, paint);
                break;
            case MULTI:
                // A two-by-two grid of pictures
                canvas.drawRoundRect(3, 5, 29, 27, 3, 3, paint);
                canvas.drawLine(16, 5, 16, 27, paint);
                canvas.drawLine(3, 16, 29, 16, paint);
                break;
            case PIP:
                // A frame with a smaller picture sitting inside it
                canvas.drawRoundRect(3, 6, 29, 26, 3, 3, paint);
                canvas.drawRoundRect(15, 15, 26, 23, 1.5f, 1.5f, paint);
                break;
            case SLEEP: {
                // A crescent: one disc with a second disc carved out of it, drawn as a single
                // continuous outline.
                Path body = new Path();
                // Subtracting the offset disc from the larger one leaves one closed crescent
                // outline for the stroke.
                path.addCircle(15, 17, 11, Path.Direction.CW);
                body.addCircle(21, 11, 9, Path.Direction.CW);
                path.op(body, Path.Op.DIFFERENCE);
                canvas.drawPath(path, paint);
                break;
            }
            case EXTERNAL:
                // An open box with an arrow leaving it through the top-right corner.
                path.moveTo(14, 8);
                path.lineTo(5, 8);
                path.lineTo(5, 27);
                path.lineTo(24, 27);
                path.lineTo(24, 18);
                canvas.drawPath(path, paint);
                canvas.drawLine(13, 19, 27, 5, paint);
                canvas.drawLine(19, 5, 27, 5, paint);
                canvas.drawLine(27, 5, 27, 13, paint);
                break;
            case REPLAY:
            case BACK_30:
            case FORWARD_30:
                // A near-full circle with an arrowhead at its open end. Forward is the mirror
                // image of back and replay.
                boolean forward = name == Name.FORWARD_30;
                // A radius-11 circle centred on (16, 16), whose top point is (16, 5), where the
                // arrowhead meets the arc.
                RectF oval = new RectF(5, 5, 27, 27);
                canvas.save();
                // Mirroring about x = 16 leaves the circle in place and flips only its gap and
                // arrowhead.
                if (forward) canvas.scale(-1f, 1f, 16, 16); // mirror for forward
                // A negative sweep runs counter-clockwise from the top for 290°, leaving a 70° gap
                // just clockwise of the top.
                canvas.drawArc(oval, -90f, -290f, false, paint);
                // Arrowhead at the top of the circle, by the open gap
                canvas.drawLine(16, 5, 20, 1.5f, paint);
                canvas.drawLine(16, 5, 20, 8.5f, paint);
                // Restored before the centre content, so the play triangle and the numeral are
                // never mirrored.
                canvas.restore();
                if (name == Name.REPLAY) {
                    // A filled play triangle inside the circle
                    paint.setStyle(Paint.Style.FILL);
                    Path arrow = new Path();
                    arrow.moveTo(13, 11.5f);
                    arrow.lineTo(21, 16);
                    arrow.lineTo(13, 20.5f);
                    arrow.close();
                    canvas.drawPath(arrow, paint);
                } else {
                    // The step size set inside the circle
                    Paint numeral = new Paint(Paint.ANTI_ALIAS_FLAG);
                    numeral.setColor(paint.getColor());
                    numeral.setTextSize(9.5f);
                    numeral.setTypeface(GuideTokens.font(700));
                    numeral.setTextAlign(Paint.Align.CENTER);
                    // Centred horizontally on the grid's middle, with its baseline at 19.5.
                    canvas.drawText("30", 16, 19.5f, numeral);
                }
                break;
        }
        canvas.restoreToCount(save);
    }

    /**
     * The value stored in the field is what counts, because draw's setColor overwrites the paint's
     * alpha before combining it with this value.
     */
    @Override public void setAlpha(int alpha) { this.alpha = alpha; paint.setAlpha(alpha); }

    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }

    /**
     * Reported as translucent because the strokes leave most of the bounds uncovered.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    /**
     * Gives a text entry a leading glyph for the action its label names, or leaves it as it is
     * when the label is not recognised.
     */
    static void decorate(TextView entry, String label) {
        // Checked in order and the first match wins. Exact labels are tested before substring
        // ones, and every test is case-sensitive, so "Add to favourites" gets FAVOURITE but
        // "Favourites" gets nothing.
        Name name = null;
        if (label.equals("Search")) name = Name.SEARCH;
        else if (label.equals("Settings")) name = Name.SETTINGS;
        else if (label.contains("favourites")) name = Name.FAVOURITE;
        else if (label.contains("details") || label.equals("Info")) name = Name.INFO;
        else if (label.equals("Watch live")) name = Name.PLAY;
        if (name == null) return;
        // setCompoundDrawables uses the drawable's existing bounds, which the constructor has
        // already set to 24dp.
        entry.setCompoundDrawables(new ForgeIcon(entry.getContext(), name), null, null, null);
        entry.setCompoundDrawablePadding(GuideTokens.dp(entry.getContext(), 4));
    }

}
