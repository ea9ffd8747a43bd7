/*
 * Exposes ShenAIView to React Native under the name ShenaiSdkView and builds a new view for each
 * instance.
 */
package ai.peldaria.shenai_sdk_react_native;

import ai.peldaria.shenai_sdk.ShenAIView;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class ShenaiSdkViewManager extends SimpleViewManager<ShenAIView> {
  public static final String REACT_CLASS = "ShenaiSdkView";

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  protected ShenAIView createViewInstance(ThemedReactContext reactContext) {
    return new ShenAIView(reactContext);
  }

  @Override
  public void onDropViewInstance(ShenAIView view) {
    super.onDropViewInstance(view);
    // Pausing saves the camera mode, turns the camera off and stops rendering for the dropped
    // view.
    view.activityPaused();
  }
}
