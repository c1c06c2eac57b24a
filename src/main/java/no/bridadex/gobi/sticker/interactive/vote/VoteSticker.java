/*
 * Pairs a sticker rectangle with its vote data under the type "vote". When the data map is filled,
 * it adds the vote's text and count after the base class has added its own entries.
 */
package no.bridadex.gobi.sticker.interactive.vote;

import java.util.HashMap;

import no.bridadex.gobi.sticker.interactive.InteractiveSticker2;
import no.bridadex.gobi.sticker.interactive.model.geometry.StickerRect;

public class VoteSticker extends InteractiveSticker2 {

    private VoteData vote;

    public VoteSticker(StickerRect rect, VoteData vote) {
        super(rect, "vote");
        this.vote = vote;
    }

    public VoteData getVote() {
        return vote;
    }

    @Override
    public void putData(HashMap<String, Object> data) {
        // Base entries go in first, so a "text" or "votes" key set there is overwritten by the
        // vote's values.
        super.putData(data);
        data.put("text", vote.getText());
        data.put("votes", vote.getVotes());
    }
}
