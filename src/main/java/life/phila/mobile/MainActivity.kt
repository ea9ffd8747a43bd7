package life.phila.mobile

import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  /**
   * Returns the name of the main component registered from JavaScript.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]: a [DefaultReactActivityDelegate] using
   * [fabricEnabled], inside a wrapper.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(this, true, object : DefaultReactActivityDelegate(this, getMainComponentName(), fabricEnabled
  ) {})

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set the theme before onCreate.
    setTheme(R.style.AppTheme)
    // Passing null discards any saved instance state, so the activity always starts fresh instead
    // of restoring views from an earlier process.
    super.onCreate(null)
  }

  // On Android 11 and below, move the task to the back instead; fall back to the default
  // handling if that fails.
  override fun invokeDefaultOnBackPressed() {
    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R) {
      // moveTaskToBack(false) moves the task only when this activity is its root and returns false
      // otherwise; only then does the default handling run.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
    } else {
      super.invokeDefaultOnBackPressed()
    }
  }
}
