package no.bridadex.gobi.bus;

/**
 * Posted when a deep link has stored an invite to a group.
 */
public class GroupJoinEvent {
    public final String user;
    public final String group;
    public final String id;

    public GroupJoinEvent(String user, String group, String id) {
        this.user = user;
        this.group = group;
        this.id = id;
    }
}
