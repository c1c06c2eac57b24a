package no.bridadex.gobi.auth;

/**
 * An invite link of a group, with the server's invite id (null when the server already held it).
 */
public class ShareLink {
    private final String url;
    private final String id;
    private final String group;
    private final String displayName;

    public ShareLink(String url, String id, String group, String displayName) {
        this.url = url;
        this.id = id;
        this.group = group;
        this.displayName = displayName;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public String getGroup() {
        return group;
    }
}
