package io.branch.referral.util;

/**
 * Stand-in for Branch's link properties (see io.branch.referral.Branch): the channel and feature
 * a link is made for, written into the link as "~channel" and "~feature".
 */
public class LinkProperties {
    private String channel;
    private String feature;

    public LinkProperties setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public LinkProperties setFeature(String feature) {
        this.feature = feature;
        return this;
    }

    public String getChannel() {
        return channel;
    }

    public String getFeature() {
        return feature;
    }
}
