/*
 * Gives the Java object type for a b_2 reference. It casts the reference to d_2 to read jClass,
 * and swaps a primitive class for its wrapper, so int becomes java.lang.Integer and void becomes
 * java.lang.Void. Classes that are not primitive pass through unchanged.
 */
package kotlin.c

import kotlin.reflection.bridge.d_2
import kotlin.f.b_2

@Suppress("UNCHECKED_CAST")
public val <T : Any> b_2<T>.javaObjectType: Class<T>
get() {
    // This cast throws ClassCastException for any receiver that does not implement d_2.
    var result = (this as d_2).jClass
    if (result.isPrimitive) {
        result = when (result.name) {
            "boolean" -> java.lang.Boolean::class.java
            "char" -> java.lang.Character::class.java
            "byte" -> java.lang.Byte::class.java
            "short" -> java.lang.Short::class.java
            "int" -> java.lang.Integer::class.java
            "float" -> java.lang.Float::class.java
            "long" -> java.lang.Long::class.java
            "double" -> java.lang.Double::class.java
            "void" -> java.lang.Void::class.java
            else -> result
        }
    }
    return result as Class<T>
}
