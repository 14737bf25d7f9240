/*
 * Supplies the reflected KType of Boolean each time it is invoked.
 */
package expo.modules.airposusbprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object BooleanTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<Boolean>()
}
