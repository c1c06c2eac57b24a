/*
 * Turns a remote sticker record into a vote view. It reads the text, vote count, id and
 * interaction flag from the record's data map. It combines them with the record's image and the
 * type given at construction into VoteData, and wraps the resulting VoteSticker in a
 * VoteStickerView.
 */
package no.bridadex.gobi.sticker.interactive.vote;

import java.util.Map;

import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.sticker.interactive.StickerController;
import no.bridadex.gobi.sticker.interactive.converter.ConverterRegistry;
import no.bridadex.gobi.sticker.interactive.model.geometry.StickerRect;
import no.bridadex.gobi.sticker.interactive.model.remote.InteractiveSticker;

public class VoteStickerFactory implements ConverterRegistry.StickerConverter {

    private final String stickerType;

    public VoteStickerFactory(String stickerType) {
        this.stickerType = stickerType;
    }

    @Override
    public StickerController convert(InteractiveSticker stickerResponse, StickerRect rect, Image image) {
        final Map<String, Object> data = stickerResponse.getData();
        String text = (String) data.get("text");
        // The count arrives as a String, so a missing key or a non-numeric value makes
        // Integer.valueOf throw; the same holds for hasInteracted two lines below.
        int votes = Integer.valueOf((String) data.get("votes"));
        String issueId = (String) data.get("id");
        int hasInteracted = Integer.valueOf((String) data.get("hasInteracted"));
        VoteData voteData = new VoteData(votes, text, stickerType,image.getImage(), issueId, hasInteracted);
        final VoteSticker sticker = new VoteSticker(rect, voteData);
        return new VoteStickerView(sticker);
    }
    

    /**
     * Reports "vote" whatever stickerType was passed in; the constructor value only ends up inside
     * VoteData.
     */
    @Override
    public final String getType() {
        return "vote";
    }
}
