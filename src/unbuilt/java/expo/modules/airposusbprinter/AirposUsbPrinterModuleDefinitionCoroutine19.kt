package expo.modules.airposusbprinter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

 /**
 * Runs the module's block for the given argument on the IO dispatcher; its result is discarded.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun AirposUsbPrinterModuleDefinitionCoroutine19(holder: AirposUsbPrinterModule, components: Array<Any?>) {
 // A non-null components[0] that is not a String throws ClassCastException; the block's result is
 // dropped, so this returns Unit.
 withContext(Dispatchers.IO, `AirposUsbPrinterModule$definition$1$14$1`(holder, components[0] as String?, null) as suspend CoroutineScope.() -> Any?)
}
