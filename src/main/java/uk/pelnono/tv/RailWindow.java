package uk.pelnono.tv;

/** Pure geometry shared by the browse rails. */
final class RailWindow {
  private RailWindow() {}

  /**
   * The [first, last] item indices covered by the focused span, widened by {@code window} cards on
   * each side and clamped to the items that exist; {0, -1} when there are no items or no card width.
   */
  static int[] range(
      int focusedLeft, int focusedWidth, int cardWidthPx, int realCount, int window) {
    if (realCount <= 0 || cardWidthPx <= 0) return new int[] {0, -1};
    // floorDiv rounds a negative left edge down, not toward zero. With left 450, width 300, card
    // 200 and window 2, first is 0 and last is 5 before clamping.
    int first = Math.floorDiv(focusedLeft, cardWidthPx) - window;
    int last = Math.floorDiv(focusedLeft + Math.max(0, focusedWidth), cardWidthPx) + window;
    return new int[] {Math.max(0, Math.min(realCount - 1, first)), Math.max(0, Math.min(realCount - 1, last))};
  }

  /**
   * The signed scroll delta that brings [tileLeft, tileRight] into view, exactly as far as the keep
   * margins require, clamped to the row's own [0, maxScrollX]. Already-clear tiles report 0;
   * a tile wider than the safe area is aligned by the edge that enters view first.
   */
  static int scrollDelta(
      int tileLeft,
      int tileRight,
      int scrollX,
      int viewWidth,
      int maxScrollX,
      int keepLeftPx,
      int keepRightPx) {
    final int safeLeft = scrollX + keepLeftPx;
    final int safeRight = scrollX + viewWidth - keepRightPx;
    final boolean tooWide = tileRight - tileLeft > safeRight - safeLeft;
    int delta;
    // The tile crosses only the right margin, or is too wide and starts right of the safe left
    // edge.
    if (tileRight > safeRight && tileLeft > safeLeft) {
      delta = tooWide ? tileLeft - safeLeft : tileRight - safeRight;
    } else if (tileLeft < safeLeft && tileRight < safeRight) {
      delta = tooWide ? tileRight - safeRight : tileLeft - safeLeft;
    } else {
      delta = 0;
    }
    // Keeps the new scroll position inside [0, maxScrollX]. At scrollX 100, a wanted delta of -300
    // becomes -100.
    return Math.max(-scrollX, Math.min(Math.max(0, maxScrollX) - scrollX, delta));
  }

  /** The next index, wrapping to 0 past the end; 0 when there is nothing to step through. */
  static int after(int index, int count) {
    // An index at or past the end also wraps to 0.
    return count <= 0 ? 0 : (index + 1 >= count ? 0 : index + 1);
  }
}
