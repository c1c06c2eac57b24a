/*
 * Mutable holder for a category and action set through public fields, both quoted by toString.
 */
package no.bridadex.gobi.analytics2;

public final class GeneralEvent {
    public String category;
    public String action;

    @Override public String toString() {
        return "GeneralEventEvent{" +
                "category='" + category + '\'' +
                ", action='" + action + '\'' +
                '}';
    }
}
