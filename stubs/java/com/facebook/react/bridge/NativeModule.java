// Stand-in for React Native's NativeModule (host program, see README).
package com.facebook.react.bridge;

public interface NativeModule {
  /**
   * Only the name is declared here, while React Native's interface also has initialize and
   * invalidate.
   */
  String getName();
}
