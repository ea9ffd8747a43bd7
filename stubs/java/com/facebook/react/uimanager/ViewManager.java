// Stand-in for React Native's ViewManager (host program, see README): creates a view for a tag and
// is told when the view is dropped.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  /**
   * Unlike React Native's, this sets no initial props or event emitters.
   */
  public T createView(int reactTag, ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    view.setId(reactTag);
    return view;
  }

  public void onDropViewInstance(T view) {
  }
}
