/*
 * Stand-in for Expo modules core's AppContext: the host gives each module the React context (here
 * the application), the current activity and where the events that modules send go.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module

class AppContext(
  val reactContext: Context?,
  var currentActivity: Activity?,
  val onEvent: (module: Module, name: String, body: Map<String, Any?>) -> Unit,
)
