/*
 * Holds a status string and a list of Conversation entries, each naming a story, a user and a
 * newCount. No constructor or setter here assigns these fields, so they come from reflective
 * deserialization and otherwise stay null or 0.
 */
package no.bridadex.gobi.api.model;

import java.util.List;

public class ConversationsResult
{
    private String status;
    private List<Conversation> data;

    public String getStatus() {
        return status;
    }

    public List<Conversation> getData() {
        return data;
    }

    public static class Conversation
    {
        private String story;
        private String user;
        private int newCount;

        public String getStory() {
            return story;
        }

        public String getUser() {
            return user;
        }

        public int getNewCount() {
            return newCount;
        }
    }
}
