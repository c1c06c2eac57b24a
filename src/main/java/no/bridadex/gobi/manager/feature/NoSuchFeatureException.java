package no.bridadex.gobi.manager.feature;

/**
 * It is unchecked, so callers need not declare it; it carries no message.
 */
public class NoSuchFeatureException extends RuntimeException {
}
