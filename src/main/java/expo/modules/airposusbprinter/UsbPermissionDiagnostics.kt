/*
 * Keeps a bounded log of USB permission events and the last seen device list in private
 * SharedPreferences, so both survive process restarts. Construction reloads saved events and
 * records a start event with boot count, process ids and app version. observe encodes the attached
 * devices with their permission bits and logs per-device changes only when that encoding differs
 * from the stored one. snapshot turns the state into a JSON string held under a character limit.
 * The public methods are synchronized on the instance.
 */
package expo.modules.airposusbprinter

import android.content.Context
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class UsbPermissionDiagnostics(context: Context) {
  companion object {
    const val KEY = "usb-permission-diagnostics"
    const val MAX_EVENTS = 32
    const val MAX_SNAPSHOT_CHARS = 1750
  }

  private val prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE)
  private val events = ArrayDeque<String>()
  /**
   * Starts from the list saved by an earlier process, so the first observe reports changes since
   * then.
   */
  private var previous = prefs.getString("devices", "").orEmpty()
  private val boot = runCatching {
    Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT)
  }.getOrDefault(-1)
  private val apk = runCatching {
    context.packageManager.getPackageInfo(context.packageName, 0).versionName
  }.getOrNull()

  init {
    // Restore the most recent persisted events.
    runCatching {
      val saved = JSONArray(prefs.getString("events", "[]"))
      // Keeps only the newest MAX_EVENTS entries: with 40 saved, indexes 8 to 39 are loaded.
      for (index in maxOf(0, saved.length() - MAX_EVENTS) until saved.length()) {
        events.addLast(saved.getString(index).take(220))
      }
    }
    record(
      "module_start boot=$boot pid=${Process.myPid()} uid=${Process.myUid()} " +
        "uptime=${SystemClock.elapsedRealtime()} apk=$apk"
    )
  }

  @Synchronized
  fun record(event: String) = runCatching {
    // Each entry is wall-clock milliseconds, a colon, then at most 190 characters of the event;
    // runCatching swallows failures and the trailing let makes the result Unit.
    events.addLast("${System.currentTimeMillis()}:${event.take(190)}")
    while (events.size > MAX_EVENTS) events.removeFirst()
    prefs.edit().putString("events", JSONArray(events.toList()).toString()).apply()
  }.let {}

  @Synchronized
  fun observe(devices: Map<String, UsbDevice>, manager: UsbManager) = runCatching {
    // Sorting by name makes the string stable across calls; each entry reads
    // name:vendor/product:permission, with only the first eight devices kept.
    val encoded = devices.values.sortedBy { it.deviceName }.take(8).joinToString(";") {
      "${it.deviceName}:${it.vendorId}/${it.productId}:${if (manager.hasPermission(it)) 1 else 0}"
    }
    if (encoded != previous) {
      // Compare per device name against the last stored device list.
      val old = previous.split(';').filter(String::isNotEmpty).associateBy { it.substringBefore(':') }
      val current = encoded.split(';').filter(String::isNotEmpty).associateBy { it.substringBefore(':') }
      // Devices gone since the last encoding are logged with their old entry.
      for (name in old.keys.filterNot(current::containsKey)) record("observed_absent:${old[name]}")
      // New or changed devices are logged with their prior entry, or absent.
      for ((name, value) in current) if (old[name] != value) {
        record("observed:${value} previous=${old[name] ?: "absent"}")
      }
      previous = encoded
      prefs.edit().putString("devices", encoded).apply()
    }
  }.let {}

  @Synchronized
  @Throws(JSONException::class)
  fun snapshot(selected: String): String {
    val kept = events.toMutableList()
    var result = encodeSnapshot(selected, kept)
    // Drop the oldest events until the snapshot fits the size limit.
    while (result.length > MAX_SNAPSHOT_CHARS && kept.isNotEmpty()) {
      // Each pass re-encodes the whole object; once no events are left, the result is returned
      // even if still over the limit.
      kept.removeAt(0)
      result = encodeSnapshot(selected, kept)
    }
    return result
  }

  private fun encodeSnapshot(selected: String, kept: MutableList<String>) = JSONObject().apply {
    put("", 1)
    put("selected", selected.take(80))
    put("boot", boot)
    put("pid", Process.myPid())
    put("apk", apk)
    put("model", Build.MODEL.take(40))
    put("sdk", Build.VERSION.SDK_INT)
    // Holds the last encoding seen by observe, cut to 380 characters.
    put("devices", previous.take(380))
    put("events", JSONArray(kept))
  }.toString()
}
