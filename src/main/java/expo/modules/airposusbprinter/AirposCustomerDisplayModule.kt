/*
 * Keeps a presentation window open on each valid presentation display other than the one the
 * current activity uses, and reports failures to JavaScript as onDisplayError events. Display
 * listener callbacks, lifecycle hooks and both async functions run on the main looper and lead
 * into reconcile. Reconcile closes windows whose display has gone or whose activity was replaced,
 * then opens windows where none is showing. The presentations map and the failedDisplays set are
 * shared state used only on that thread.
 */
package expo.modules.airposusbprinter

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.WindowManager
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AirposCustomerDisplayModule : Module() {
  private val main = Handler(Looper.getMainLooper())
  private val presentations = linkedMapOf<Int, CustomerPresentation>()
  /**
   * Ids that have already raised onDisplayError. Because add returns false for a repeat, each
   * display reports once until it shows successfully or is removed.
   */
  private val failedDisplays = mutableSetOf<Int>()
  private var manager: DisplayManager? = null
  /**
   * Set only in OnDestroy. Reconcile and the presentation callback check it so nothing reopens or
   * emits after teardown.
   */
  private var destroyed = false

  private val listener = object : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) = reconcile()
    override fun onDisplayRemoved(displayId: Int) {
      remove(displayId)
      failedDisplays.remove(displayId)
    }

    override fun onDisplayChanged(displayId: Int) = reconcile()
  }

  /**
   * The map entry is removed before dismiss, so the dismiss listener's identity check fails and it
   * neither releases twice nor posts another reconcile.
   */
  private fun remove(displayId: Int) {
    presentations.remove(displayId)?.let {
      it.dismiss()
      it.release()
    }
  }

  private fun clear() {
    // The keys are copied because remove changes the map while it is iterated.
    presentations.keys.toList().forEach(::remove)
  }

  private fun reconcile() {
    if (destroyed) return
    val activity = appContext.currentActivity ?: return
    if (activity.isFinishing || activity.isDestroyed) return
    val displayManager = manager ?: return
    val all = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION) ?: return
    // The activity's own display is excluded so a presentation never covers the cashier UI.
    val cashier = activity.windowManager.defaultDisplay.displayId
    val customer = all.filter { it.isValid && it.displayId != cashier }
    val ids = customer.map(Display::getDisplayId).toSet()

    presentations.keys.toList().filterNot(ids::contains).forEach(::remove)

    customer.forEach { display ->
      val id = display.displayId
      // A presentation belongs to the activity that built it. After the activity is recreated, the
      // old window is dropped and rebuilt for the new one.
      if (presentations[id]?.owner !== activity) remove(id)
      if (presentations[id]?.isShowing == true) return@forEach
      // This also drops an entry that exists but is no longer showing.
      remove(id)

      var failure: Exception? = null
      val presentation = try {
        CustomerPresentation(activity, display) {
          // Reports the restart message at most once per display, and never after destroy.
          if (!destroyed && failedDisplays.add(id)) {
            sendEvent("onDisplayError", mapOf("message" to "The customer screen could not be opened. Restart AirPOS."))
          }
        }
      } catch (error: Exception) {
        failure = error
        null
      }
      if (presentation != null) {
        try {
          presentation.setOnDismissListener {
            // Acts only if this window is still the registered one. The posted reconcile reopens a
            // window that was dismissed from outside this module.
            if (presentations[id] === presentation) {
              presentations.remove(id)
              presentation.release()
              main.post { reconcile() }
            }
          }
          presentation.show()
          // Stretch the presentation window over the whole customer display.
          presentation.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
          )
          // The window is stored only after show succeeds. Any exception falls through to the
          // cleanup and error report below.
          presentations[id] = presentation
          failedDisplays.remove(id)
          return@forEach
        } catch (error: Exception) {
          failure = error
        }
      }

      presentation?.dismiss()
      presentation?.release()
      Log.w("AirposCustomerDisplay", "Cannot show display $id", failure)
      if (failedDisplays.add(id)) {
        sendEvent("onDisplayError", mapOf("message" to "The customer screen could not be opened. Check the device's display settings."))
      }
    }
  }

  override fun definition() = ModuleDefinition {
    Name("AirposCustomerDisplay")
    Events("onDisplayError")
    OnCreate {
      // Setup is posted to the main thread, where all other state access happens. Destroyed is
      // rechecked in case teardown was already handled.
      main.post {
        if (destroyed) return@post
        manager = appContext.reactContext?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        manager?.registerDisplayListener(listener, main)
        reconcile()
      }
    }
    OnActivityEntersForeground { main.post { reconcile() } }
    OnActivityDestroys { main.post { clear() } }
    OnDestroy {
      main.post {
        destroyed = true
        manager?.unregisterDisplayListener(listener)
        manager = null
        clear()
      }
    }
    AsyncFunction("setLogo") { logoUrl: String? ->
      if (logoUrl != null && (logoUrl.length > 600_000 ||
          (!logoUrl.startsWith("https://") && !Regex("""data:image/(png|jpeg);base64,[A-Za-z0-9+/=]+""").matches(logoUrl)))
      ) {
        throw IllegalArgumentException("Unsupported customer display logo.")
      }
      reconcile()
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("getDisplays") {
      // This is null when there is no activity, in which case no display is marked as cashier.
      val cashier = appContext.currentActivity?.windowManager?.defaultDisplay?.displayId
      val presentationDisplayIds = manager
        ?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        ?.map(Display::getDisplayId)
        ?.toSet()
        .orEmpty()
      // Lists every display, not only presentation ones. It returns an empty list while manager is
      // unset, before setup runs or after destroy.
      manager?.getDisplays()?.map { display ->
        mapOf(
          "id" to display.displayId,
          "name" to display.name,
          "width" to display.mode.physicalWidth,
          "height" to display.mode.physicalHeight,
          "state" to display.state,
          "cashier" to (cashier == display.displayId),
          "presentationSupported" to presentationDisplayIds.contains(display.displayId),
          "showingLogoScreen" to (presentations[display.displayId]?.isShowing == true)
        )
      } ?: emptyList()
    }.runOnQueue(Queues.MAIN)
  }
}
