/*
 * Declares nothing, so it adds no members beyond those of Object.
 */
package no.bridadex.gobi.storage;

public class CacheSlot {
}
