/*
 * Holds one screen name fixed at construction; toString quotes it, and a null name prints as null.
 */
package no.bridadex.gobi.analytics2;

public final class ScreenViewEvent {
    public final String screenName;

    public ScreenViewEvent(String screenName) {
        this.screenName = screenName;
    }

    @Override public String toString() {
        return "ScreenViewEvent{" +
                "screenName='" + screenName + '\'' +
                '}';
    }
}
