/*
 * Wraps a Java Class as a b_2 reference whose equality and hash use the boxed object type, so
 * references built from int and Integer compare equal.
 */
package kotlin.c.b

import kotlin.c.javaObjectType
import kotlin.f.b_2

class e(override val jClass: Class<*>) : d_2, b_2<Any> {
    override fun equals(other: Any?): Boolean = other is e && javaObjectType == other.javaObjectType

    override fun hashCode(): Int = javaObjectType.hashCode()

    override fun toString(): String = jClass.toString() + " (Kotlin reflection is not available)"
}
