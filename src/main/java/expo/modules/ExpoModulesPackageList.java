/*
 * Tells Expo which module classes to load: an immutable single-element list that holds only
 * IncomingCallModule, so callers cannot add to it.
 */
package expo.modules;

import expo.modules.kotlin.modules.Module;

import java.util.Collections;
import java.util.List;

import life.phila.mobile.incomingcall.IncomingCallModule;

/**
 * The app's autolinked Expo modules.
 */
public class ExpoModulesPackageList {
  public static List<Class<? extends Module>> getModulesList() {
    return Collections.singletonList(IncomingCallModule.class);
  }
}
