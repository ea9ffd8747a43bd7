/*
 * Stores the fully-drawn reporter owner on the view under tag key r_2.a.
 */
package androidx.activity;

import android.view.View;

public abstract class s_2 {
  public static final void a(View view, FullyDrawnReporterOwner fullyDrawnReporterOwner) {
    view.setTag(r_2.a, fullyDrawnReporterOwner);
  }
}
