package io.branch.indexing;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

/**
 * Stand-in for Branch's content object (see io.branch.referral.Branch): generateShortUrl builds a
 * plain link on Branch.LINK_BASE whose query holds the metadata, the link properties, the
 * identifier, title and description, so that Branch.initSession reads them back from a launching
 * intent.
 */
public class BranchUniversalObject {
    public enum CONTENT_INDEX_MODE { PUBLIC, PRIVATE }

    private final Map<String, String> metadata = new LinkedHashMap<>();
    private String canonicalIdentifier;
    private String title;
    private String description;

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public BranchUniversalObject setContentDescription(String description) {
        this.description = description;
        return this;
    }

    /** Links here are never indexed, so the mode changes nothing. */
    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE indexMode) {
        return this;
    }

    public BranchUniversalObject addContentMetadata(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    public void generateShortUrl(Context context, LinkProperties linkProperties, Branch.BranchLinkCreateListener callback) {
        Uri.Builder link = Uri.parse(Branch.LINK_BASE).buildUpon();
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            if (entry.getValue() != null) {
                link.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        if (linkProperties != null && linkProperties.getChannel() != null) {
            link.appendQueryParameter("~channel", linkProperties.getChannel());
        }
        if (linkProperties != null && linkProperties.getFeature() != null) {
            link.appendQueryParameter("~feature", linkProperties.getFeature());
        }
        if (canonicalIdentifier != null) {
            link.appendQueryParameter("$canonical_identifier", canonicalIdentifier);
        }
        if (title != null) {
            link.appendQueryParameter("$og_title", title);
        }
        if (description != null) {
            link.appendQueryParameter("$og_description", description);
        }
        // The callback runs at once, on the calling thread, always with a null error, unlike
        // Branch, which asks its servers for a short link and answers later.
        callback.onLinkCreate(link.build().toString(), null);
    }
}
