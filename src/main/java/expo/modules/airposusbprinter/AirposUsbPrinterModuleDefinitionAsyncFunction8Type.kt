/*
 * Returns typeOf String on each call, so callers get a non-null String KType.
 */
package expo.modules.airposusbprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AirposUsbPrinterModuleDefinitionAsyncFunction8Type :  Function0<KType> {
  override operator fun invoke(): KType = typeOf<String>()

}
