package expo.modules.airposusbprinter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the module's block on the IO dispatcher and returns its result.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun AirposUsbPrinterModuleDefinitionCoroutine1(holder: AirposUsbPrinterModule): Any? =
 withContext(Dispatchers.IO, `AirposUsbPrinterModule$definition$1$2$1`(holder, null) as suspend CoroutineScope.() -> Any?)
