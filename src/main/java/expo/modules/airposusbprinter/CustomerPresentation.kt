/*
 * Shows the React component AirposCustomerDisplay fullscreen on a second Display, as a
 * Presentation of the owner Activity. onCreate creates and starts the surface. A main-thread
 * runnable then waits for the start task and calls onError if that task faulted or was cancelled.
 * release ends the polling and stops the surface.
 */
package expo.modules.airposusbprinter

import android.app.Activity
import android.app.Presentation
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.View
import android.view.WindowManager

import com.facebook.react.ReactApplication
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.uimanager.DisplayMetricsHolder

internal class CustomerPresentation(
  val owner: Activity,
  display: Display,
  val onError: () -> Unit,
) : Presentation(
  owner,
  display,
  android.R.style.Theme_Material_Light_NoActionBar_Fullscreen,
) {
  /**
   * The watchdog runs on the main thread through this handler, and release clears the handler's
   * queue.
   */
  private val main = Handler(Looper.getMainLooper())
  private var surface: ReactSurface? = null
  /**
   * Set once by release. The watchdog checks it first, so nothing fires after release.
   */
  private var released = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window?.setBackgroundDrawable(ColorDrawable(Color.WHITE))
    window?.addFlags(
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
    )
    window?.decorView?.systemUiVisibility = (
      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      )
    setCancelable(false)

    // Throws IllegalStateException from onCreate if the application is not a ReactApplication or
    // has no reactHost.
    val host =
      (owner.application as? ReactApplication)?.reactHost ?: error("React host unavailable for customer display")

    val customerSurface = host.createSurface(owner, "AirposCustomerDisplay", Bundle())

    // Logged with the owner's font scale to compare the scaling on this display against the main
    // screen.
    val renderingDensity = customerSurface.context.resources.displayMetrics.density
    val hostDensity = DisplayMetricsHolder.getScreenDisplayMetrics().density
    val fontScale =
      owner.resources.configuration.fontScale

    Log.i(
      "AirposCustomerDisplay",
      "display=${display.displayId} renderingDensity=$renderingDensity hostDensity=$hostDensity fontScale=$fontScale",
    )

    surface = customerSurface
    setContentView(requireNotNull(customerSurface.view) { "Customer display root unavailable" })

    val started = customerSurface.start()
    // Polls the surface start task until it completes and reports a failed start.
    val watchdog =
      object : Runnable {
        override fun run() {
          if (released) {
            return
          }

          // Rechecks every 100 ms. For example, a start that ends at 250 ms is seen on the check
          // near 300 ms.
          if (!started.isCompleted) {
            main.postDelayed(this, 100)
            return
          }

          // Success simply ends the polling. Only a fault or cancellation calls onError, and only
          // once.
          if (started.isFaulted || started.isCancelled) {
            Log.w(
              "AirposCustomerDisplay",
              "Customer surface failed",
              started.error,
            )
            onError()
          }
        }
      }
    main.post(watchdog)
  }

  fun release() {
    // Repeat calls return here, so the surface is stopped at most once.
    if (released) {
      return
    }
    released = true
    main.removeCallbacksAndMessages(null)
    surface?.stop()
    surface = null
  }
}
