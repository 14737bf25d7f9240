/*
 * Exercises the AirposUpdater module against a fake update server and package installer. serve()
 * publishes a release, after which devices.expand fills the update.url, update.bytes and
 * update.sha256 placeholders in manifest() with the served values; any argument can be overridden
 * to make one field wrong. A release must be prepared, that is downloaded and checked, before
 * install runs, and the installer line decides whether installs are allowed and which outcome a
 * session reports. Status is read through the status call and from the airpos-updater
 * SharedPreferences that the result receiver writes.
 */
package com.zenroto

import android.content.Intent
import android.content.pm.PackageInstaller
import expo.modules.airposupdater.InstallResultReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdaterTest : HostTest() {
  private fun serve(extra: String = "") =
    line("""{"device":"updateServer","path":"/airpos.apk","content":"AirPOS build 2","versionCode":2$extra}""")

  /**
   * ${'$'} keeps the placeholders literal until expand replaces them.
   */
  private fun manifest(url: String = "${'$'}{update.url}", bytes: String = "${'$'}{update.bytes}", sha: String = "${'$'}{update.sha256}") =
    devices.expand("""{"url":"$url","bytes":$bytes,"sha256":"$sha","versionCode":2,"packageName":"com.zenroto"}""")

  private fun status() = host.call("AirposUpdater", "status") as Map<*, *>

  /**
   * Leaves a verified release ready and install permission granted.
   */
  private fun prepared() {
    serve()
    assertEquals(true, host.call("AirposUpdater", "prepare", manifest()))
    line("""{"device":"installer","allow":true}""")
  }

  @Test
  fun prepareDownloadsAndVerifiesTheRelease() {
    // Before any update the installed versionCode is 1 and no release is stored.
    assertEquals(listOf(1L, "idle", null), listOf("versionCode", "installStatus", "release").map { status()[it] })
    prepared()
    assertEquals(listOf("ready", true), listOf("installStatus", "canInstall").map { status()[it] })
    // Both sides go through JSONObject so formatting differences do not matter.
    assertEquals(JSONObject(manifest()).toString(), JSONObject(status()["release"] as String).toString())
  }

  @Test
  fun prepareRefusesInsecureMismatchedOrForeignUpdates() {
    serve()
    val zero = "0".repeat(64)
    // Each call breaks one field: the scheme, the hash format, the size and the hash value; a size
    // of 3 gives the mismatch message while 15 gives the verification one.
    assertEquals("Updates require a secure download URL.", failure("AirposUpdater", "prepare", manifest(url = "http://localhost/a.apk")))
    assertEquals("Invalid update manifest.", failure("AirposUpdater", "prepare", manifest(sha = "ABC")))
    assertEquals("The update size does not match.", failure("AirposUpdater", "prepare", manifest(bytes = "3")))
    assertEquals("The update download could not be verified.", failure("AirposUpdater", "prepare", manifest(bytes = "15")))
    assertEquals("The update download could not be verified.", failure("AirposUpdater", "prepare", manifest(sha = zero)))
    // An unsigned build and a build for another package are refused after the download.
    serve(""","signed":false""")
    assertEquals("The update signing certificate does not match AirPOS.", failure("AirposUpdater", "prepare", manifest()))
    serve(""","packageName":"com.other"""")
    assertEquals("The update is for a different app.", failure("AirposUpdater", "prepare", manifest()))
    // No refusal leaves a release ready.
    assertEquals("idle", status()["installStatus"])
  }

  @Test
  fun installCommitsASessionAndRecordsEachOutcome() {
    serve()
    host.call("AirposUpdater", "prepare", manifest())
    // Prepared, but installs are not yet allowed.
    assertEquals("Allow AirPOS to install updates in Android Settings first.", failure("AirposUpdater", "install"))
    line("""{"device":"installer","allow":true,"outcome":"confirmation"}""")
    // confirmInstall needs an install that stopped at confirmation.
    assertEquals("No installation confirmation is pending.", failure("AirposUpdater", "confirmInstall"))
    host.call("AirposUpdater", "install")
    assertEquals("confirmation", status()["installStatus"])
    host.call("AirposUpdater", "confirmInstall")
    // Confirming starts the system confirm-install activity.
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(host.app).nextStartedActivity.action)
    // Each later install takes the outcome from the latest installer line and records it as the
    // status.
    line("""{"device":"installer","outcome":"failed"}""")
    host.call("AirposUpdater", "install")
    assertEquals("failed", status()["installStatus"])
    line("""{"device":"installer","outcome":"installed"}""")
    host.call("AirposUpdater", "install")
    assertEquals("installed", status()["installStatus"])
  }

  @Test
  fun theReceiverIgnoresOtherSessionsAndAPromptWithoutIntentFails() {
    prepared()
    line("""{"device":"installer","outcome":"none"}""")
    host.call("AirposUpdater", "install")
    val prefs = host.app.getSharedPreferences("airpos-updater", 0)
    // The committed session id is stored so results for other sessions can be told apart.
    val session = prefs.getInt("session", -1)
    fun result(id: Int, status: Int) = InstallResultReceiver().onReceive(host.app, Intent()
      .putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS, status))
    // A success for another session leaves the status at installing.
    result(session + 1, PackageInstaller.STATUS_SUCCESS)
    assertEquals("installing", prefs.getString("status", null))
    // A pending-user-action result with no prompt intent marks the install failed.
    result(session, PackageInstaller.STATUS_PENDING_USER_ACTION)
    assertEquals("failed", prefs.getString("status", null))
  }

  @Test
  fun statusDropsAReleaseOnceInstalledAndAStaleInstallFails() {
    prepared()
    line("""{"device":"installer","outcome":"none"}""")
    host.call("AirposUpdater", "install")
    // A second install while the first session is open is refused.
    assertEquals("An installation is already in progress.", failure("AirposUpdater", "install"))
    val installer = host.app.packageManager.packageInstaller
    // Abandoning the session makes status report failed.
    installer.abandonSession(installer.allSessions.single().sessionId)
    assertEquals("failed", status()["installStatus"])
    // Raising the installed versionCode to the release's makes status drop the release, return to
    // idle and delete the downloaded APK.
    shadowOf(host.app.packageManager).getInternalMutablePackageInfo("com.zenroto").longVersionCode = 2
    assertEquals(listOf(2L, null, "idle"), listOf("versionCode", "release", "installStatus").map { status()[it] })
    assertFalse(java.io.File(host.app.filesDir, "apk-updates/ready.apk").exists())
  }

  @Test
  fun openPermissionShowsTheUnknownSourcesSetting() {
    assertEquals(true, host.call("AirposUpdater", "openPermission"))
    val started = shadowOf(host.app).nextStartedActivity
    assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES" to "package:com.zenroto", started.action to started.dataString)
    // Android requires NEW_TASK when an activity is started from a non-activity context such as
    // the application.
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }
}
