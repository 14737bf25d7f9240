/*
 * Returns typeOf Int on each call, so callers get a non-null Int KType.
 */
package expo.modules.airposusbprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AirposUsbPrinterModuleDefinitionAsyncFunction9Type :  Function0<KType> {
  override operator fun invoke(): KType = typeOf<Int>()

}
