/*
 * Downloads, checks and installs a newer APK of the running app through Android's
 * PackageInstaller, exposed to JavaScript as an Expo module. A caller runs prepare with a JSON
 * manifest, which streams the file to download.part, checks it with verify and renames it to
 * ready.apk. Install then verifies that file again and commits it in an install session whose
 * result goes to InstallResultReceiver. Progress is kept in shared preferences under release,
 * status, session and confirmation. Status, prepare and install run under one lock so their file
 * and preference changes don't interleave.
 */
package expo.modules.airposupdater

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.net.URL
import java.security.MessageDigest

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

/**
 * Every property here is a getter, so the context, folder and preferences are looked up again on
 * each use; context throws if React's context is gone.
 */
class AirposUpdaterModule : Module() {
  /**
   * Serializes status, prepare and install, whose bodies run on the IO dispatcher.
   */
  private val lock = Any()
  private val context: Context
    get() = requireNotNull(appContext.reactContext)

  /**
   * mkdirs runs on each access, so the folder exists before partial or ready files are written
   * into it.
   */
  private val directory: File
    get() = File(context.filesDir, "apk-updates").apply { mkdirs() }

  private val apk: File
    get() = File(directory, "ready.apk")

  private val prefs: SharedPreferences
    get() = preferences(context)

  /**
   * GET_SIGNATURES fills in the signatures that verify compares against the downloaded APK.
   */
  @Suppress("DEPRECATION")
  private fun installed(): PackageInfo =
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)

  /**
   * Before Android O there is no per-app install permission, so this returns true there.
   */
  private fun allowed(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

  private fun sha(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().buffered().use { input ->
      val buffer = ByteArray(65536)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Gives lower-case hex with two digits per byte, 64 characters in all, which is the form
    // prepare's regex demands of the manifest.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  @Suppress("DEPRECATION")
  private fun verify(file: File, release: JSONObject) {
    // Size and hash are checked before the more costly APK parse.
    if (file.length() != release.getLong("bytes") || sha(file) != release.getString("sha256"))
      throw IllegalArgumentException("The update download could not be verified.")
    val parsed = context.packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)
      ?: throw IllegalStateException("The update is not a valid APK.")
    val installedInfo = installed()
    // The APK's package must match both the running app and the manifest.
    if (parsed.packageName != context.packageName || parsed.packageName != release.getString("packageName"))
      throw IllegalArgumentException("The update is for a different app.")
    val candidate = version(parsed)
    // The APK version must equal the manifest's and be strictly higher than the installed one. For
    // example, installed 41, manifest 42 and APK 42 passes, but an APK of 41 fails.
    if (candidate != release.getLong("versionCode") || candidate <= version(installedInfo))
      throw IllegalArgumentException("The update version is invalid or already installed.")
    // A missing applicationInfo counts as Int.MAX_VALUE, so the check fails.
    if ((parsed.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE) > Build.VERSION.SDK_INT)
      throw IllegalArgumentException("This update requires a newer Android version.")
    val installedSigners = installedInfo.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
    val newSigners = parsed.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
    // The signer sets must be exactly equal, and an empty installed set is rejected so that two
    // empty sets can't match.
    if (installedSigners.isEmpty() || newSigners != installedSigners)
      throw IllegalArgumentException("The update signing certificate does not match AirPOS.")
  }

  override fun definition() = ModuleDefinition {
    Name("AirposUpdater")

    AsyncFunction("status") Coroutine {
      withContext(Dispatchers.IO) {
      synchronized(lock) {
        val installedInfo = installed()
        // A recorded session id of -1 or one that has ended yields null, and the status is then
        // reset from installing to failed.
        if (prefs.getString("status", "") == "installing" &&
          context.packageManager.packageInstaller.getSessionInfo(prefs.getInt("session", -1)) == null
        ) {
          // The recorded install session no longer exists.
          prefs.edit().putString("status", "failed").commit()
        }
        // Release JSON that can't be parsed is treated as no release.
        val saved = prefs.getString("release", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        val ready = saved != null && apk.exists() && saved.optLong("versionCode") > version(installedInfo)
        // A saved release at or below the installed version, as after a finished update, wipes the
        // file and every preference, so installStatus then reads idle.
        if (saved != null && saved.optLong("versionCode") <= version(installedInfo)) {
          apk.delete()
          prefs.edit().clear().commit()
        }
        mapOf(
          "packageName" to context.packageName,
          "versionCode" to version(installedInfo),
          "versionName" to installedInfo.versionName,
          "sdk" to Build.VERSION.SDK_INT,
          "canInstall" to allowed(),
          "release" to if (ready) saved.toString() else null,
          "installStatus" to prefs.getString("status", "idle"),
        )
      }
      }
    }

    AsyncFunction("openPermission") {
      // On O and later this opens this package's unknown-sources page; older versions open the
      // general security settings.
      val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
      } else {
        Intent(Settings.ACTION_SECURITY_SETTINGS)
      }
      // NEW_TASK is needed because the activity is started from a non-activity context.
      context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      true
    }

    AsyncFunction("prepare") Coroutine { manifestJson: String ->
      withContext(Dispatchers.IO) {
      synchronized(lock) {
        val manifest = JSONObject(manifestJson)
        val url = URL(manifest.getString("url"))
        // Only https URLs without user info are accepted.
        if (url.protocol != "https" || url.userInfo != null)
          throw IllegalArgumentException("Updates require a secure download URL.")
        val bytes = manifest.getLong("bytes")
        // Size must lie between 1 byte and 1 GiB, and the hash must be 64 lower-case hex
        // characters.
        if (bytes !in 1..(1024L * 1024L * 1024L) || !Regex("[a-f0-9]{64}").matches(manifest.getString("sha256")))
          throw IllegalArgumentException("Invalid update manifest.")
        // Free space must exceed twice the size plus 50 MiB. A 100 MiB update needs more than 250
        // MiB.
        if (directory.usableSpace <= bytes * 2 + 50L * 1024L * 1024L)
          throw IllegalArgumentException("Not enough storage to prepare this update.")
        val partial = File(directory, "download.part")
        val connection = url.openConnection() as HttpsURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        // Redirects aren't followed, so a 3xx reply fails the HTTP_OK check.
        connection.instanceFollowRedirects = false
        try {
          if (connection.responseCode != HttpsURLConnection.HTTP_OK)
            throw IllegalArgumentException("The update could not be downloaded.")
          connection.inputStream.use { input ->
            partial.outputStream().buffered().use { output ->
              val buffer = ByteArray(65536)
              var total = 0L
              while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // The download stops once it exceeds the declared size; a shorter body is caught
                // by verify's length check.
                if (total > bytes) throw IllegalArgumentException("The update size does not match.")
                output.write(buffer, 0, read)
              }
            }
          }
          verify(partial, manifest)
          // ready.apk is replaced only after verification has passed.
          if (!partial.renameTo(apk)) throw IllegalArgumentException("Could not save the prepared update.")
          // The raw manifest is stored as the release, and any old confirmation is dropped.
          prefs.edit()
            .putString("release", manifestJson)
            .putString("status", "ready")
            .remove("confirmation")
            .commit()
        } finally {
          connection.disconnect()
          // The partial file is deleted on every exit; after a successful rename it no longer
          // exists.
          partial.delete()
        }
        true
      }
      }
    }

    AsyncFunction("install") Coroutine {
      withContext(Dispatchers.IO) {
      synchronized(lock) {
        if (!allowed()) throw IllegalArgumentException("Allow AirPOS to install updates in Android Settings first.")
        // A second install is refused while status is installing; status() clears that state once
        // the session is gone.
        if (prefs.getString("status", "") == "installing")
          throw IllegalArgumentException("An installation is already in progress.")
        val saved = prefs.getString("release", null)
          ?: throw IllegalStateException("No update is ready.")
        val manifest = JSONObject(saved)
        try {
          // The stored APK is checked again before install; on failure the file and release are
          // discarded and status becomes failed.
          verify(apk, manifest)
        } catch (error: Exception) {
          apk.delete()
          prefs.edit().remove("release").putString("status", "failed").commit()
          throw error
        }
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
          setAppPackageName(context.packageName)
          setSize(apk.length())
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On S and later the session asks to install without a user prompt.
            setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
          }
        }
        val sessionId = installer.createSession(params)
        try {
          installer.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0, apk.length()).use { output ->
              apk.inputStream().use { it.copyTo(output) }
              // fsync flushes the written APK before the session is committed.
              session.fsync(output)
            }
            // The session id is saved before commit so status() can later ask whether that session
            // still exists.
            prefs.edit().putInt("session", sessionId).putString("status", "installing").remove("confirmation").commit()
            val result = Intent(context, InstallResultReceiver::class.java)
              .setAction("${context.packageName}.APK_INSTALL_RESULT")
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // Using the session id as request code gives each session its own PendingIntent.
            // FLAG_MUTABLE on S and later lets the installer add its result extras.
            val pending = PendingIntent.getBroadcast(context, sessionId, result, flags)
            session.commit(pending.intentSender)
          }
        } catch (error: Exception) {
          // A failed write or commit abandons the session and marks the status failed.
          installer.abandonSession(sessionId)
          prefs.edit().putString("status", "failed").commit()
          throw error
        }
        true
      }
      }
    }

    AsyncFunction("confirmInstall") {
      val saved = prefs.getString("confirmation", null)
        ?: throw IllegalStateException("No installation confirmation is pending.")
      // The stored string is parsed as an intent URI and started in a new task.
      context.startActivity(Intent.parseUri(saved, 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      true
    }
  }
}

/** The updater's state, shared by the module and InstallResultReceiver. */
internal fun preferences(context: Context): SharedPreferences =
  context.getSharedPreferences("airpos-updater", Context.MODE_PRIVATE)

/** The version code as a Long, on every SDK level. */
@Suppress("DEPRECATION")
internal fun version(info: PackageInfo): Long =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
