// Stand-in for React Native's ReactNativeHost (host program, see README): the app's packages and
// settings; the packages are public here so that Expo's wrapper and the React host can read them.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  /**
   * The application is dropped here, while React Native's host keeps it.
   */
  protected ReactNativeHost(Application application) {
  }

  public abstract boolean getUseDeveloperSupport();

  protected String getJSMainModuleName() {
    return "index";
  }

  public abstract List<ReactPackage> getPackages();
}
