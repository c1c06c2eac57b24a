/*
 * Holds a status and a list of Highlight groups, each with a name, a description and an ArrayList
 * of Episode entries. No constructor assigns any field, so values come from reflective
 * deserialization and otherwise stay null, false or 0.
 */
package no.bridadex.gobi.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HighlightsResult
{
    private String status;
    private List<Highlight> highlights;

    public String getStatus() {
        return status;
    }

    public List<Highlight> getHighlights() {
        return highlights;
    }

    /**
     * This is a non-static inner class, so each instance keeps a reference to an enclosing
     * HighlightsResult.
     */
    public class Highlight
    {
        private String name;
        private String description;
        private ArrayList<Episode> episodes;

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public ArrayList<Episode> getEpisodes() {
            return episodes;
        }
    }

    public class Episode implements Serializable
    {
        private String name;
        private String storyName;
        private String thumbnail;
        /**
         * watched and recent default to false when the input leaves them out.
         */
        private boolean watched;
        private boolean recent;
        private Date date;

        public String getName() {
            return name;
        }

        public String getStoryName() {
            return storyName;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public boolean isWatched() {
            return watched;
        }

        public boolean isRecent() {
            return recent;
        }

        public Date getDate() {
            return date;
        }
    }
}
