package no.bridadex.gobi.sticker.interactive.vote;

/**
 * State of one vote sticker: its text and count, where it lives (sticker type, image, issue id)
 * and whether this user has voted on it (hasInteracted 1 means yes).
 */
public class VoteData {

    private int votes;
    private final String text;
    private final String stickerType;
    private final String image;
    private final String issueId;
    private boolean interacted;

    public VoteData(int votes, String text, String stickerType, String image, String issueId, int hasInteracted) {
        this.votes = votes;
        this.text = text;
        this.stickerType = stickerType;
        this.image = image;
        this.issueId = issueId;
        this.interacted = hasInteracted == 1;
    }

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public String getText() {
        return text;
    }

    public String getStickerType() {
        return stickerType;
    }

    public String getImage() {
        return image;
    }

    public String getIssueId() {
        return issueId;
    }

    public boolean hasInteracted() {
        return interacted;
    }

    public void setInteracted(boolean interacted) {
        this.interacted = interacted;
    }
}
