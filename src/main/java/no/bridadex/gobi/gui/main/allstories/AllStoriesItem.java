/*
 * Wraps one list row, either a story or a group header, and answers name, display name and privacy
 * from the source its view type selects. A story row reads all three from its StoryStatus, while a
 * header uses the fields set by its constructor.
 */
package no.bridadex.gobi.gui.main.allstories;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.StoryStatus;

public class AllStoriesItem{

    /**
     * Stays null for header rows, so getStory returns null for them.
     */
    private StoryStatus story;
    private int viewType;

    private String name;
    private String headerName;
    private boolean isPrivateFlag;

    public AllStoriesItem(StoryStatus story) {
        this.story = story;
        viewType = R.layout.list_item_all_stories;
    }

    public AllStoriesItem(String headerName, boolean isPrivateFlag) {
        this.viewType = R.layout.list_item_all_stories_header;
        this.name = headerName;
        this.headerName = headerName;
        this.isPrivateFlag = isPrivateFlag;
    }

    public int getViewType(){
        return viewType;
    }

    public String getName() {
        if(getViewType() == R.layout.list_item_all_stories) {
            return story.getStoryName();
        }
        else {
            return name;
        }
    }

    public String getDisplayName() {
        if(getViewType() == R.layout.list_item_all_stories) {
            return story.getStoryDisplayName();
        }
        else {
            return headerName;
        }
    }

    public boolean isPrivate() {
        if(getViewType() == R.layout.list_item_all_stories) {
            return story.getStoryType() == 1;
        }
        else {
            return isPrivateFlag;
        }
    }

    public boolean equals(Object o){
        // A story and a header are never equal, since their view types differ, but two headers
        // with the same label and privacy are.
        return (o instanceof  AllStoriesItem) && (getName().equals(((AllStoriesItem) o).getName())) && (getViewType() == ((AllStoriesItem) o).getViewType()) && (isPrivate() == ((AllStoriesItem) o).isPrivate());
    }

    public StoryStatus getStory() {
        return story;
    }
}
