package kotlin.g

/**
 * Chooses exact or case-insensitive comparison from the ignoreCase flag. Two nulls are equal, and
 * a null receiver never equals a non-null other.
 */
public fun String?.a(other: String?, ignoreCase: Boolean): Boolean {
    return if (this == null) other == null else (if (!ignoreCase) this == other else (this as java.lang.String).equalsIgnoreCase(other))
}

/**
 * Both branches use Java's regionMatches, which returns false rather than throwing when an offset
 * or length falls outside either string.
 */
public fun String.regionMatches(thisOffset: Int, other: String, otherOffset: Int, length: Int, ignoreCase: Boolean): Boolean {
    return if (!ignoreCase) (this as java.lang.String).regionMatches(thisOffset, other, otherOffset, length) else (this as java.lang.String).regionMatches(ignoreCase, thisOffset, other, otherOffset, length)
}
