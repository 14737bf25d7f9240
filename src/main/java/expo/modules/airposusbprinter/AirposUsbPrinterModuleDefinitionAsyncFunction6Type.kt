/*
 * Supplies the non-null Boolean KType whenever this no-argument function object is invoked.
 */
package expo.modules.airposusbprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AirposUsbPrinterModuleDefinitionAsyncFunction6Type :  Function0<KType> {
  override operator fun invoke(): KType = typeOf<Boolean>()

}
