// Stand-in for React Native's ReactContextBaseJavaModule (host program, see README).
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  /**
   * The context is dropped here, while React Native's base class keeps it for
   * getReactApplicationContext.
   */
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
  }
}
