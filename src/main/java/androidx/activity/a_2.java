/*
 * Shared singleton whose short-named methods pass straight through to BackEvent's getters and
 * constructor. Callers must run on an API level where android.window.BackEvent exists.
 */
package androidx.activity;

// Accessors for android.window.BackEvent.
public final class a_2 {

  public static final a_2 a = new a_2();

  private a_2() {}

  public final float b(android.window.BackEvent backEvent) {
    return backEvent.getProgress();
  }

  public final int c(android.window.BackEvent backEvent) {
    return backEvent.getSwipeEdge();
  }

  public final float d(android.window.BackEvent backEvent) {
    return backEvent.getTouchX();
  }

  public final float e(android.window.BackEvent backEvent) {
    return backEvent.getTouchY();
  }

  public final android.window.BackEvent a(
      float touchX,
      float touchY,
      float progress,
      int swipeEdge
  ) {
    return new android.window.BackEvent(touchX, touchY, progress, swipeEdge);
  }
}
