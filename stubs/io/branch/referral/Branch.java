package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Branch's deep-link SDK (served, but its sessions and links need Branch's servers):
 * initSession hands the launching link's query parameters to the callback at once, with
 * "+clicked_branch_link" true when there is a link and false when there is none. Links come from
 * BranchUniversalObject.generateShortUrl, which writes its parameters into a plain URL on
 * LINK_BASE. Nothing is sent anywhere.
 */
public class Branch {
    /** Where the links this stand-in builds point. */
    public static final String LINK_BASE = "https://link.gobi.test/";

    private static Branch instance;

    private Branch() {
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public static synchronized Branch getInstance() {
        return getAutoInstance(null);
    }

    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        try {
            params.put("+clicked_branch_link", data != null);
            if (data != null && data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onInitFinished(params, new BranchError(e.getMessage(), BranchError.ERR_BRANCH_INVALID_REQUEST));
            }
            return false;
        }
        if (callback != null) {
            callback.onInitFinished(params, null);
        }
        return true;
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }
}
