/*
 * Stand-in for the Sunmi printer library's InnerPrinterManager: binds the built-in printer
 * service, which only a device with that printer has (a service answering SERVICE_ACTION), and
 * hands its SunmiPrinterService to the callback.
 */
package com.sunmi.peripheral.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import java.util.concurrent.ConcurrentHashMap

class InnerPrinterManager private constructor() {
  private val connections = ConcurrentHashMap<InnerPrinterCallback, ServiceConnection>()

  fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
    val service = context.packageManager.queryIntentServices(Intent(SERVICE_ACTION), 0)
      .firstOrNull()?.serviceInfo ?: return false
    val intent = Intent(SERVICE_ACTION).setComponent(ComponentName(service.packageName, service.name))
    val connection = object : ServiceConnection {
      override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        val printer = binder?.queryLocalInterface(SunmiPrinterService.DESCRIPTOR) as? SunmiPrinterService
        if (printer == null) callback.onDisconnected() else callback.onConnected(printer)
      }

      override fun onServiceDisconnected(name: ComponentName?) = callback.onDisconnected()
    }
    if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) return false
    connections[callback] = connection
    return true
  }

  fun unBindService(context: Context, callback: InnerPrinterCallback) {
    connections.remove(callback)?.let(context::unbindService)
  }

  /** A bound service is the built-in printer's, so the device has one. */
  fun hasPrinter(service: SunmiPrinterService?): Boolean = service != null

  companion object {
    const val SERVICE_ACTION = "com.sunmi.peripheral.printer.BUILT_IN_PRINTER"
    private val instance = InnerPrinterManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
