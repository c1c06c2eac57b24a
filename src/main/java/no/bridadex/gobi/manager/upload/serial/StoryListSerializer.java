/*
 * Joins the story ids of a StoryToSendTo list into one comma-separated string, passing each id
 * through the injected StringEncoder first.
 */
package no.bridadex.gobi.manager.upload.serial;

import java.util.List;

import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.util.encoding.StringEncoder;

public class StoryListSerializer implements StoryListConverter {

    private final StringEncoder encoder;

    public StoryListSerializer(StringEncoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public String convert(List<StoryToSendTo> storyToSendToList) {
        StringBuilder value = new StringBuilder();

        for (int i = 0, count = storyToSendToList.size(); i < count; ++i) {
            StoryToSendTo item = storyToSendToList.get(i);

            // Null items and items with no story are skipped without leaving an empty slot, so
            // stories a, null, b give "enc(a),enc(b)". An empty list gives "".
            if (null != item && null != item.getStory()) {
                if (value.length() > 0) {
                    value.append(",");
                }

                String storyId = item.getStory();

                storyId = encoder.encode(storyId);

                value.append(storyId);
            }
        }

        return value.toString();
    }
}
