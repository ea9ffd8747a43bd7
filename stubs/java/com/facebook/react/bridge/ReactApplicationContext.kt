// Stand-in for React Native's ReactApplicationContext (host program, see README).
package com.facebook.react.bridge

import android.content.Context

class ReactApplicationContext(context: Context) : ReactContext(context)
