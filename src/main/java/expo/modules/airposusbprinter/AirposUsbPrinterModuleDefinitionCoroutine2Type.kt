/*
 * Each invoke call builds and returns the non-null String KType through reified typeOf.
 */
package expo.modules.airposusbprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AirposUsbPrinterModuleDefinitionCoroutine2Type : Function0<KType> {
  override operator fun invoke(): KType = typeOf<String>()
}
