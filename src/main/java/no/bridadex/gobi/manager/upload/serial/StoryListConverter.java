/*
 * Converter specialised to turn a list of StoryToSendTo into one string.
 */
package no.bridadex.gobi.manager.upload.serial;

import java.util.List;

import no.bridadex.gobi.api.model.StoryToSendTo;

public interface StoryListConverter extends Converter<List<StoryToSendTo>, String> {
}
