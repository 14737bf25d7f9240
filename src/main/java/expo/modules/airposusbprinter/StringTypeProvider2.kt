/*
 * Supplies the reflected KType of String each time it is invoked.
 */
package expo.modules.airposusbprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider2 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
