/*
 * Supplies the KType for a non-null List of non-null Int, keeping its type argument.
 */
package expo.modules.airposusbprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AirposUsbPrinterModuleDefinitionCoroutine10Type : Function0<KType> {
  override operator fun invoke(): KType = typeOf<List<Int>>()
}
