// Stand-in for React Native's ThemedReactContext (host program, see README): the context that views
// are created in.
package com.facebook.react.uimanager

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

/**
 * reactApplicationContext is ignored here, unlike React Native's, which keeps it.
 */
class ThemedReactContext(reactApplicationContext: ReactApplicationContext, base: Context) : ReactContext(base)
