/*
 * Describes where a loading card sits: either an explicit rectangle, or filling its parent with
 * optional right and bottom margins. of picks between these from its flags, and fills tells
 * whether the card spans its parent.
 */
package uk.pelnono.tv;

import android.view.ViewGroup;

final class LoadingCardBounds {
    static final int FILL = ViewGroup.LayoutParams.MATCH_PARENT;
    static final LoadingCardBounds FULL = new LoadingCardBounds(0, 0, FILL, FILL, 0, 0);

    final int width;
    final int height;
    final int left;
    final int top;
    final int rightMargin;
    final int bottomMargin;

    private LoadingCardBounds(int left, int top, int width, int height, int rightMargin,
            int bottomMargin) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.rightMargin = rightMargin;
        this.bottomMargin = bottomMargin;
    }

    static LoadingCardBounds of(boolean positioned, boolean sized, int left, int top,
            int width, int height, int rightMargin, int bottomMargin) {
        // Unpositioned cards ignore every other argument and share the FULL instance.
        if (!positioned) return FULL;
        // A requested size is used only when both sides are positive; otherwise the card fills its
        // parent and negative margins clamp to 0.
        if (sized && width > 0 && height > 0) {
            return new LoadingCardBounds(left, top, width, height, 0, 0);
        }
        return new LoadingCardBounds(0, 0, FILL, FILL,
                Math.max(0, rightMargin), Math.max(0, bottomMargin));
    }

    boolean fills() {
        // True for FULL and for fill-with-margins bounds alike.
        return width == FILL && height == FILL;
    }
}
