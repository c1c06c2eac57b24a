/*
 * Mutable holder for network, action and target strings set through public fields; toString quotes
 * each, showing null when unset.
 */
package no.bridadex.gobi.analytics2;

public final class SocialNetworkEvent {
    public String network;
    public String action;
    public String target;

    @Override public String toString() {
        return "SocialNetworkEvent{" +
                "network='" + network + '\'' +
                ", action='" + action + '\'' +
                ", target='" + target + '\'' +
                '}';
    }
}
