/*
 * Builds collections and lists from arrays or varargs, falling back to a() when no elements are
 * given.
 */
package kotlin.a

public fun <T> Array<out T>.asCollection(): Collection<T> {
    return a_2(this, false)
}

public fun <T> a(): List<T> {
    return kotlin.a.t
}

/**
 * An empty list gives -1.
 */
public inline val <T> List<T>.lastIndex: Int
    get() = this.size - 1

public fun <T> b(vararg elements: T): List<T> {
    return if (elements.size > 0) elements.asList() else a()
}
