/*
 * Stand-in for React Native's ReactHost. No JavaScript runs here: the components that the bundle
 * would register with AppRegistry are named in `registeredComponents`, and a surface for any other
 * name fails to start, as React Native's does.
 */
package com.facebook.react

import android.content.Context
import android.os.Bundle
import com.facebook.react.interfaces.fabric.ReactSurface

class ReactHost {
  val registeredComponents: MutableSet<String> = mutableSetOf()

  fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface =
    ReactSurface(context, moduleName, this)
}
