package no.bridadex.gobi.model;

/**
 * Utility class that attaches an id to a value
 */
public abstract class IdentifiedValue<T> {
    private final int id;
    public final T value;

    public IdentifiedValue(int id, T value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    /**
     * Subclasses define the timestamp. Nothing here derives it from id or value.
     */
    public abstract long getTimestamp();
}
