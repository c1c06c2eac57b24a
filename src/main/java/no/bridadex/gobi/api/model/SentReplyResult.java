/*
 * Holds a status and a conversation string. No constructor or setter assigns them, so both come
 * from deserialization.
 */
package no.bridadex.gobi.api.model;

public class SentReplyResult
{
    private String status;
    private String conversation;

    public String getStatus() {
        return status;
    }

    public String getConversation() {
        return conversation;
    }
}
