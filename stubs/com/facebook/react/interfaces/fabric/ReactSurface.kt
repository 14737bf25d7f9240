/*
 * Stand-in for React Native's ReactSurface: a plain view that would host the JavaScript component
 * `moduleName`. start() completes on a later pass of the main looper, faulted when no component
 * of that name is registered with the host; stop() empties the view.
 */
package com.facebook.react.interfaces.fabric

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.ReactHost
import com.facebook.react.interfaces.TaskInterface

class ReactSurface(val context: Context, val moduleName: String, private val host: ReactHost) {
  val view: ViewGroup? = FrameLayout(context).apply { contentDescription = moduleName }

  fun start(): TaskInterface<Void> {
    val task = TaskInterface<Void>()
    Handler(Looper.getMainLooper()).post {
      task.complete(if (moduleName in host.registeredComponents) null else IllegalStateException("\"$moduleName\" has not been registered."))
    }
    return task
  }

  fun stop(): TaskInterface<Void> {
    view?.removeAllViews()
    return TaskInterface<Void>().complete()
  }
}
