package expo.modules.airposusbprinter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

 /**
 * Runs the module's block for the given argument on the IO dispatcher and returns its result.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun AirposUsbPrinterModuleDefinitionCoroutine17(holder: AirposUsbPrinterModule, components: Array<Any?>): Any? =
 withContext(Dispatchers.IO, `AirposUsbPrinterModule$definition$1$13$1`(holder, components[0] as String?, null) as suspend CoroutineScope.() -> Any?)
