// Stand-in for React Native's ReactApplication (host program, see README).
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost
}
