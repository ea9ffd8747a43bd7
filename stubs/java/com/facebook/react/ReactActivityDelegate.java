// Stand-in for React Native's ReactActivityDelegate (host program, see README): on create it hands
// the activity to the application's React host.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;

  /**
   * mainComponentName is dropped here, while React Native's delegate keeps it to start that
   * component.
   */
  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
  }

  public void onCreate(Bundle savedInstanceState) {
    ((ReactApplication) activity.getApplication()).getReactHost().onHostResume(activity);
  }
}
