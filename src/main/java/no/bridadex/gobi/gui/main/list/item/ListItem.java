/*
 * Base of every row model in the main story list. Each row carries an immutable type and section,
 * and getStableId packs them together with a subclass hash into one long for the list's stable
 * ids. Subclasses pass a TYPE_ constant to the constructor and may override computeHash. toString
 * names both the type and the section in words.
 */
package no.bridadex.gobi.gui.main.list.item;

/**
 * A row of the main story list, described by its type and its section.
 */
public abstract class ListItem {

    private final int type;

    private final int section;

    /**
     * Section codes; only their lowest 8 bits reach the stable id.
     */
    public static final int SECTION_UNSPECIFIED = 0;
    public static final int SECTION_PENDING = 1;
    public static final int SECTION_PRIVATE = 2;
    public static final int SECTION_PUBLIC = 3;
    public static final int SECTION_ACTIONS = 4;
    public static final int SECTION_OPENED = 5;

    /**
     * Row type codes; only their lowest 8 bits reach the stable id.
     */
    public static final int TYPE_STORY_LOCATION = 0;
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_CREATE_STORY = 2;
    public static final int TYPE_ADMINISTRATE_STORIES = 3;

    public static final int TYPE_PENDING_STORY = 5;
    public static final int TYPE_TAIL = 6;


    public ListItem(int type, int section) {
        this.type = type;
        this.section = section;
    }

    public int getSection() {
        return section;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{ListItem, ");

        // A type not listed here adds nothing to the label, while an unlisted section prints as
        // UNKNOWN.
        switch (getType()) {
            case TYPE_STORY_LOCATION:
                builder.append("Group, ");
                break;
            case TYPE_HEADER:
                builder.append("Header, ");
                break;
            case TYPE_PENDING_STORY:
                builder.append("Pending, ");
                break;
            case TYPE_CREATE_STORY:
                builder.append("Create, ");
                break;
            case TYPE_ADMINISTRATE_STORIES:
                builder.append("Administrate, ");
                break;
            case TYPE_TAIL:
                builder.append("Footer, ");
                break;

        }

        switch (getSection()) {
            case SECTION_UNSPECIFIED:
                builder.append("Unspecified section}");
                break;
            case SECTION_PENDING:
                builder.append("Pending section}");
                break;
            case SECTION_PRIVATE:
                builder.append("Private section}");
                break;
            case SECTION_PUBLIC:
                builder.append("Public section}");
                break;
            case SECTION_ACTIONS:
                builder.append("Actions section}");
                break;
            case SECTION_OPENED:
                builder.append("Opened section}");
                break;
            default:
                builder.append("UNKNOWN section}");
                break;
        }

        return builder.toString();
    }

    /**
     * Builds a stable id for the list: the type takes the top 8 bits, the section the next
     * 8 bits and the lower 48 bits come from {@link #computeHash()}.
     *
     * @return an id for use as stable item id in the list
     */
    public long getStableId() {
        // Example: a header (type 1) in the public section (3) with hash 0x1234 gives
        // 0x0103000000001234. A negative hash such as -1 keeps only its low 48 bits,
        // 0x0000FFFFFFFFFFFF, so it cannot overwrite the type or the section.
        long sectionNum = (((long) getSection()) << 48) & 0x00FF000000000000L;
        long type = (((long) getType()) << 56) & 0xFF00000000000000L;
        return type | sectionNum | (computeHash() & 0x0000FFFFFFFFFFFFL);
    }

    /**
     * The default of 0 makes the id depend on type and section alone, so two such rows of the same
     * type and section get the same id.
     */
    protected long computeHash() {
        return 0;
    }

}
