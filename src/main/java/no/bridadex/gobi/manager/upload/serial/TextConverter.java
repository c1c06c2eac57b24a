/*
 * Converter specialised to map one string to another.
 */
package no.bridadex.gobi.manager.upload.serial;

public interface TextConverter extends Converter<String, String> {
}
