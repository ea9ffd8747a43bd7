/*
 * Stores the back-pressed dispatcher owner on the view under tag key r_2.b.
 */
package androidx.activity;

import android.view.View;

public abstract class t_2 {
  public static final void a(View view, OnBackPressedDispatcherOwner onBackPressedDispatcherOwner) {
    view.setTag(r_2.b, onBackPressedDispatcherOwner);
  }
}
