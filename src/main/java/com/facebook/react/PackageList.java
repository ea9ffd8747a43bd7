/*
 * Supplies React Native with the app's packages, Expo's module package first and the SDK package
 * second, and builds a new mutable list on every getPackages call.
 */
package com.facebook.react;

import ai.peldaria.shenai_sdk_react_native.ShenaiSdkPackage;

import expo.modules.ExpoModulesPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's autolinked React Native packages: Expo's modules and the camera-measurement SDK bridge.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
        new ExpoModulesPackage(),
        new ShenaiSdkPackage()
    ));
  }
}
