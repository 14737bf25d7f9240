package com.zenroto.example

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import com.zenroto.MainApplication
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.time.Duration
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays the Expo host under Robolectric: creates the modules that expo-module.config.json lists
 * with the application and an activity, runs their lifecycle, calls their functions by name (off
 * the main thread, or on it for runOnQueue(Queues.MAIN)) and collects the events they send.
 */
class Host(private val print: (String) -> Unit = {}) : AutoCloseable {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  private var controller: ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()
  val activity: Activity get() = controller.get()
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  val devices = Devices(app, ::settle, print)
  private val workers = Executors.newCachedThreadPool()
  private var last: Any? = null

  init {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    // The JavaScript bundle registers the customer display's component.
    app.reactHost.registeredComponents += "AirposCustomerDisplay"
  }

  /** The app starts at the first call or lifecycle event, so earlier device lines are there for OnCreate. */
  private val modules by lazy {
    val modules = linkedMapOf<String, Pair<Module, ModuleDefinitionData>>()
    val config = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    val context = AppContext(app, activity) { module, name, body ->
      val owner = modules.values.first { it.first === module }.second.name
      synchronized(events) { events += "$owner.$name" to body }
      print("event $owner.$name ${JSONObject(body)}")
    }
    for (index in 0 until config.length()) {
      val module = Class.forName(config.getString(index)).getDeclaredConstructor().newInstance() as Module
      module.appContext = context
      val definition = module.definition()
      modules[definition.name] = module to definition
    }
    modules.values.forEach { it.second.emit("create") }
    modules.also { settle() }
  }

  fun module(name: String): Module = modules.getValue(name).first.also { settle() }

  /** Calls a module function; its error is thrown as it was raised. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val target = requireNotNull(modules.getValue(module).second.functions[function]) { "No function $module.$function" }
    if (target.queue == Queues.MAIN) return target.call(args.toList()).also { settle() }
    val pending = workers.submit<Any?> { target.call(args.toList()) }
    while (!pending.isDone) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(5)
    }
    settle()
    return try { pending.get() } catch (error: ExecutionException) { throw error.cause ?: error }
  }

  /** The activity's lifecycle as the host reports it: foreground, destroyed, or a new activity. */
  fun activity(event: String) {
    when (event) {
      "foreground" -> emit("foreground")
      "destroyed" -> { controller.pause().stop().destroy(); emit("activityDestroyed") }
      "recreate" -> controller = Robolectric.buildActivity(Activity::class.java).setup().also {
        (modules.values.first().first.appContext).currentActivity = it.get()
      }
      else -> error("Unknown activity event $event")
    }
    settle()
  }

  private fun emit(event: String) = modules.values.forEach { it.second.emit(event) }

  /** Lets the main looper and the devices' threads run for a moment. */
  fun settle(milliseconds: Long = 150) {
    repeat((milliseconds / 50).toInt().coerceAtLeast(1)) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
      Thread.sleep(50)
    }
  }

  /** Runs one line of a calls file and prints what came back. */
  fun line(raw: String) {
    if (raw.isBlank() || raw.trimStart().startsWith("#")) return
    val line = JSONObject(devices.expand(raw))
    when {
      line.has("module") -> {
        val name = "${line.getString("module")}.${line.getString("function")}"
        val args = line.optJSONArray("args") ?: JSONArray()
        try {
          val result = call(line.getString("module"), line.getString("function"), *value(args).toTypedArray())
          devices.vars["last"] = if (result is List<*>) JSONArray(result).toString() else json(result)
          last = result
          print("call $name -> ${json(result)}")
        } catch (error: Throwable) {
          print("call $name !! ${error.message}")
        }
      }
      line.has("activity") -> activity(line.getString("activity")).also { print("activity ${line.getString("activity")}") }
      line.has("sleep") -> settle(line.getLong("sleep"))
      line.has("png") -> File(line.getString("png")).also { file ->
        @Suppress("UNCHECKED_CAST")
        val picture = Devices.raster(last as List<Int>)
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        print("png ${file.path} ${picture.width}x${picture.height}")
      }
      else -> devices.line(line)
    }
  }

  override fun close() {
    if (workers.isShutdown) return
    modules.values.forEach { it.second.emit("destroy") }
    settle()
    workers.shutdownNow()
    devices.close()
  }

  companion object {
    /** JavaScript values as Expo hands them over: whole numbers as Int, arrays as lists. */
    fun value(value: Any?): List<Any?> = (value as JSONArray).let { array -> List(array.length()) { convert(array.get(it)) } }

    private fun convert(value: Any?): Any? = when (value) {
      JSONObject.NULL -> null
      is JSONArray -> value(value)
      is JSONObject -> value.keys().asSequence().associateWith { convert(value.get(it)) }
      is Number -> if (value.toDouble() == Math.rint(value.toDouble()) && value.toDouble() in -2e9..2e9) value.toInt() else value.toDouble()
      else -> value
    }

    fun json(value: Any?): String = when (value) {
      null, Unit -> "null"
      is Map<*, *> -> JSONObject(value).toString()
      is List<*> -> if (value.size > 64 && value.all { it is Int }) "[${value.size} bytes]" else JSONArray(value).toString()
      is String -> JSONObject.quote(value)
      else -> value.toString()
    }
  }
}
