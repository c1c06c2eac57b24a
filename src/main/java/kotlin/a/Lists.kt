/*
 * Returns a list's last element, or throws NoSuchElementException when the list is empty.
 */
package kotlin.a

public fun <T> List<T>.last(): T {
    if (this.isEmpty()) {
        throw NoSuchElementException("List is empty.")
    } else {
        return this[this.lastIndex]
    }
}
