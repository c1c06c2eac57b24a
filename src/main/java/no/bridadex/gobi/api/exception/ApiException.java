/*
 * Declares an unchecked exception that has only the default no-argument constructor, so it carries
 * no message or cause.
 */
package no.bridadex.gobi.api.exception;

public class ApiException extends RuntimeException
{
}
