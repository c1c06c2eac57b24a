/*
 * Empty class: no fields or methods, so instances differ only by identity.
 */
package no.bridadex.gobi.storage;

public class CacheEntry {
}
