/*
 * Invoked with no arguments, this object yields the non-null String KType from typeOf.
 */
package expo.modules.airposusbprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AirposUsbPrinterModuleDefinitionCoroutine14Type : Function0<KType> {
  override operator fun invoke(): KType = typeOf<String>()
}
