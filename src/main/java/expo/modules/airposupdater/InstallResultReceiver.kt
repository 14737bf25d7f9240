/*
 * Records the outcome of a package-install session in preferences as status installed,
 * confirmation (with the confirm intent stored as a URI) or failed.
 */
package expo.modules.airposupdater

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

class InstallResultReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val prefs = preferences(context)
    val expected = prefs.getInt("session", -2)
    // The defaults differ (-2 vs -1), so a missing stored session or a missing extra never
    // matches.
    if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != expected) return
    // Clears any earlier confirmation so it exists only while user action is pending.
    val editor = prefs.edit().remove("confirmation")
    when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
      PackageInstaller.STATUS_SUCCESS -> editor.putString("status", "installed")
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        @Suppress("DEPRECATION")
        val action = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        editor.putString("status", if (action == null) "failed" else "confirmation")
        action?.let { editor.putString("confirmation", it.toUri(0)) }
      }
      else -> editor.putString("status", "failed")
    }
    editor.commit()
  }
}
