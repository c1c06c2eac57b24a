/*
 * Has no state or behaviour; equality falls back to object identity.
 */
package no.bridadex.gobi.storage;

public class CacheKey {
}
