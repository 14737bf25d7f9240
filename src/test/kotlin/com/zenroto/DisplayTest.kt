/*
 * Checks the AirposCustomerDisplay module's presentations on fake secondary displays added with
 * JSON lines. add() creates a display and returns its id, showing() finds CustomerPresentation
 * dialogs currently shown, and displays() indexes getDisplays by id. Creating the module shows one
 * presentation per customer display, which then follows display changes, the activity lifecycle
 * and host shutdown.
 */
package com.zenroto

import android.view.View
import expo.modules.airposusbprinter.CustomerPresentation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class DisplayTest : HostTest() {
  /**
   * The "as" name stores the new display's id as a string variable, which is read back as an Int.
   */
  private fun add(name: String) = line("""{"device":"display","add":"$name","as":"$name"}""").let { devices.vars.getValue(name).toInt() }

  private fun showing() = ShadowDialog.getShownDialogs().filterIsInstance<CustomerPresentation>().filter { it.isShowing }

  @Suppress("UNCHECKED_CAST")
  private fun displays() = (host.call("AirposCustomerDisplay", "getDisplays") as List<Map<String, Any?>>).associateBy { it["id"] }

  @Test
  fun onCreateShowsTheSurfaceOnEachCustomerDisplay() {
    val customer = add("customer")
    host.module("AirposCustomerDisplay")
    val presentation = showing().single()
    assertEquals(customer, presentation.display.displayId)
    // The hosted React surface is found by its content description, and a presentation holds one.
    val hosted = ArrayList<View>().also { presentation.window!!.decorView.findViewsWithText(it, "AirposCustomerDisplay", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
    assertEquals(1, hosted.size)
    val info = displays()
    // Display 0 is the cashier screen and does not support presentations.
    assertEquals(listOf(true, false, false), listOf(0 to "cashier", 0 to "presentationSupported", 0 to "showingLogoScreen").map { (id, key) -> info.getValue(id)[key] })
    assertEquals(listOf("customer", 1024, 600, false, true, true),
      listOf("name", "width", "height", "cashier", "presentationSupported", "showingLogoScreen").map { info.getValue(customer)[it] })
  }

  @Test
  fun presentationsFollowTheDisplaysAndTheActivity() {
    val first = add("first")
    host.module("AirposCustomerDisplay")
    line("""{"device":"display","remove":$first}""")
    assertEquals(emptyList<Any>(), showing())
    val second = add("second")
    assertEquals(listOf(second), showing().map { it.display.displayId })
    // Destroying the activity dismisses presentations; recreating and foregrounding it shows them
    // again, owned by the new activity.
    host.activity("destroyed")
    assertEquals(emptyList<Any>(), showing())
    host.activity("recreate")
    host.activity("foreground")
    assertEquals(listOf(host.activity), showing().map { it.owner })
    host.close()
    assertEquals(emptyList<Any>(), showing())
  }

  @Test
  fun aFailingSurfaceIsReportedOnceUntilItsDisplayGoes() {
    // An empty component list makes the surface fail once it is shown on the customer display.
    line("""{"device":"react","components":[]}""")
    val customer = add("customer")
    host.module("AirposCustomerDisplay")
    host.activity("foreground")
    // Foregrounding does not repeat the report; removing the display and adding another reports a
    // second failure.
    assertEquals(1, events("AirposCustomerDisplay.onDisplayError").size)
    line("""{"device":"display","remove":$customer}""")
    add("again")
    assertEquals(2, events("AirposCustomerDisplay.onDisplayError").size)
  }

  @Test
  fun setLogoTakesHttpsAndPngOrJpegDataUrlsOnly() {
    for (logo in listOf("https://cdn.invalid/logo.png", "data:image/png;base64,iVBORw0KGgo=", "data:image/jpeg;base64,/9j/", null)) {
      host.call("AirposCustomerDisplay", "setLogo", logo)
    }
    // Plain http, a GIF data URL and a very long https URL are all refused with the same message.
    for (logo in listOf("http://cdn.invalid/logo.png", "data:image/gif;base64,R0lGOD==", "https://" + "a".repeat(600_000))) {
      assertEquals("Unsupported customer display logo.", failure("AirposCustomerDisplay", "setLogo", logo))
    }
  }
}
