/*
 * Acts as a Function0 whose only result is the non-null String KType.
 */
package expo.modules.airposusbprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AirposUsbPrinterModuleDefinitionCoroutine18Type : Function0<KType> {
  override operator fun invoke(): KType = typeOf<String>()
}
