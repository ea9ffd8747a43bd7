/*
 * Registers the SDK with React Native as a native module that is found under NAME, which getName
 * returns; the module keeps no state beyond its React context.
 */
package ai.peldaria.shenai_sdk_react_native;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * The SDK's native module, registered with React Native under {@link #NAME}.
 */
public class ShenaiSdkModule extends ReactContextBaseJavaModule {
  public static final String NAME = "ShenaiSdk";

  public ShenaiSdkModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }
}
