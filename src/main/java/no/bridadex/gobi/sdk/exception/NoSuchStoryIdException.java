/*
 * Unchecked exception with no message or fields, so callers need not declare it.
 */
package no.bridadex.gobi.sdk.exception;

public class NoSuchStoryIdException extends RuntimeException {}
