/*
 * Returns the reflected Kotlin type for String whenever this no-argument function object is
 * invoked.
 */
package expo.modules.airposusbprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object `AirposUsbPrinterModule$definition$lambda$40$$inlined$Coroutine$9` : () -> KType {
    override operator fun invoke(): KType
      { return typeOf<String>() } }
