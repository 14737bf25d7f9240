/*
 * Supplies the non-null Int KType whenever this no-argument function object is invoked.
 */
package expo.modules.airposusbprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AirposUsbPrinterModuleDefinitionAsyncFunction5Type :  Function0<KType> {
  override operator fun invoke(): KType = typeOf<Int>()

}
