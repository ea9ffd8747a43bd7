/*
 * Registers the SDK with React Native: it supplies a single ShenaiSdkModule built on the app
 * context and a single view manager, so JavaScript can reach both the module and the ShenaiSdkView
 * component.
 */
package ai.peldaria.shenai_sdk_react_native;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShenaiSdkPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new ShenaiSdkModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Arrays.asList(new ShenaiSdkViewManager());
  }
}
