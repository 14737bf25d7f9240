/*
 * Stand-in for React Native's DisplayMetricsHolder: the metrics of the screen React lays out for.
 */
package com.facebook.react.uimanager

import android.content.res.Resources
import android.util.DisplayMetrics

object DisplayMetricsHolder {
  @JvmStatic
  fun getScreenDisplayMetrics(): DisplayMetrics = Resources.getSystem().displayMetrics
}
