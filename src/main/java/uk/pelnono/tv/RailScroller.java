package uk.pelnono.tv;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A HorizontalScrollView that scrolls just enough to bring a focused rail tile inside its keep
 * margins. It also wraps focus at a rail's ends, both directions.
 */
final class RailScroller extends HorizontalScrollView {
  private final int keepLeft;
  private final int keepRight;

  /**
   * keepLeft and keepRight are the pixel margins a focused tile is kept inside, measured from this
   * view's left and right edges.
   */
  RailScroller(Context context, int keepLeft, int keepRight) {
    super(context);
    this.keepLeft = keepLeft;
    this.keepRight = keepRight;
  }

  @Override
  protected int computeScrollDeltaToGetChildRectOnScreen(Rect r) {
    if (getChildCount() == 0) return 0;
    // The furthest the row can scroll. For a 3000 px child in a 1920 px view with no padding, this
    // is 1080. When the child is narrower than the view it goes negative, and scrollDelta treats
    // that as 0.
    int maxScroll = getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight());
    return RailWindow.scrollDelta(
        r.left, r.right, getScrollX(), getWidth(), maxScroll, keepLeft, keepRight);
  }

  /**
   * Consumes DPAD_LEFT on a row's first child and DPAD_RIGHT on its last; on key-down, focus moves
   * to the row's other end when the row holds more than one child.
   */
  static boolean wrap(View focused, int keyCode, KeyEvent event) {
    if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
    if (!(focused.getParent() instanceof LinearLayout)) return false;
    LinearLayout row = (LinearLayout) focused.getParent();
    int last = row.getChildCount() - 1;
    boolean forward = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    int pos = row.indexOfChild(focused);
    if (!(forward ? pos == last : pos == 0)) return false;
    // The key is consumed even on key-up and on a one-tile row, so focus never escapes past the
    // rail's ends.
    if (event.getAction() == KeyEvent.ACTION_DOWN && last > 0) {
      row.getChildAt(forward ? 0 : last).requestFocus();
    }
    return true;
  }
}
