package no.bridadex.gobi.storage;

/**
 * Represents a single story by name, together with an edit action on it.
 */
public class StoryEntry {

    /**
     * The story name.
     */
    private String name;

    private EditAction action;

    /**
     * Leaves name and action null until the setters are called.
     */
    public StoryEntry() {

    }

    public StoryEntry(String name, EditAction action) {
        this.name = name;
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EditAction getAction() {
        return action;
    }

    public void setAction(EditAction action) {
        this.action = action;
    }

    /**
     * Which kind of edit the entry applies to the named story.
     */
    public enum EditAction {
        THUMBNAIL,
        STORY_NAME,
        DELETE
    }
}
