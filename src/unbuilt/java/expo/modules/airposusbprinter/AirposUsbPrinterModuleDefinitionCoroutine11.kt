package expo.modules.airposusbprinter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

 /**
 * Runs the module's block for the given arguments on the IO dispatcher and returns its result.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun AirposUsbPrinterModuleDefinitionCoroutine11(holder: AirposUsbPrinterModule, components: Array<Any?>): Any? =
 withContext(Dispatchers.IO, `AirposUsbPrinterModule$definition$1$10$1`(holder, components[0] as String?, components[1] as List<Int>?, null) as suspend CoroutineScope.() -> Any?)
