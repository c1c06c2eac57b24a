/*
 * Gets a shareable invite link for a group as an Observable of LinkResult. fetchInviteLink first
 * asks the server for an existing link. If that fails or reports a status other than "success", it
 * asks the server to initiate one, turns the reply into a Branch short URL with buildBranchLink,
 * and saves that URL back with storeLink. Each server call keeps only its first emission.
 * shareText is separate and hands any text to the system share chooser.
 */
package no.bridadex.gobi.util.invite;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import io.branch.referral.util.LinkProperties;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.model.InviteLinkResponse;
import no.bridadex.gobi.api.model.InviteLinkResult;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.auth.ShareLink;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;
import rx.Single;
import rx.SingleEmitter;
import timber.log.Timber;

public class InviteLinks {
    /**
     * Never signals an error downstream. A successful Result gives status 1, an unsuccessful
     * Result or any failure gives status 2 with the throwable, and a call that completes without
     * emitting gives status 0 through defaultIfEmpty.
     */
    static Observable<LinkResult> storeLink(String userId, String authToken, ShareLink link) {
        return ApiClient.getService()
                .addInviteLink(userId, authToken, link.getId(), link.getGroup(), link.getUrl())
                .first()
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return checkStored((Result) o);
                    }

                    public LinkResult checkStored(Result result) {
                        if (!result.isSuccess()) {
                            // Throwing here routes the failure into onErrorReturn below, so
                            // callers get a status 2 result instead of an error.
                            throw new RuntimeException("Failed storing invite link on server");
                        }
                        return new LinkResult(link, 1);
                    }
                }).defaultIfEmpty(new LinkResult(link, 0))
                .onErrorReturn(new Func1() {
                    @Override
                    public Object call(Object throwable) {
                        return wrapError((Throwable) throwable);
                    }

                    public LinkResult wrapError(Throwable throwable) {
                        return new LinkResult(link, throwable);
                    }
                });
    }

    /**
     * Wraps Branch's callback-based short URL creation in a Single, so a link is generated per
     * subscription. It emits a ShareLink with the new URL, result's id, the group and the display
     * name, or fails with a RuntimeException holding the Branch error text.
     */
    static Single<ShareLink> buildBranchLink(String userId, final String group, final String displayName, final InviteLinkResult result, final Context context) {
        return Single.fromEmitter(new Action1() {
            @Override
            public void call(Object o) {
                generateLink((SingleEmitter<ShareLink>) o);
            }

            public void generateLink(final SingleEmitter<ShareLink> subscriber) {
                // The identifier uses the HTML-escaped group, so a group named a&b gives
                // group/a&amp;b, while the group metadata below keeps the raw name.
                final io.branch.indexing.BranchUniversalObject properties = new io.branch.indexing.BranchUniversalObject()
                        .setCanonicalIdentifier("group/" + TextUtils.htmlEncode(group))
                        .setTitle("Storyloop")
                        .setContentDescription("Join " + group + " on Storyloop!")
                        .setContentIndexingMode(io.branch.indexing.BranchUniversalObject.CONTENT_INDEX_MODE.PRIVATE);
                properties.addContentMetadata("action", "groupAdd");
                properties.addContentMetadata("group", group);
                properties.addContentMetadata("username", userId);
                // id stays the text "false" unless result reports "success", in which case the
                // server id overwrites it.
                properties.addContentMetadata("id", "false");
                properties.addContentMetadata("story_display_name", displayName);
                LinkProperties branchPanel = new LinkProperties().setChannel("sms").setFeature("share");
                if ("success".equals(result.getStatus())) {
                    properties.addContentMetadata("id", result.getId());
                }
                properties.generateShortUrl(context, branchPanel, new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError error) {
                        onBranchResult(url, error);
                    }

                    public void onBranchResult(String url, BranchError error) {
                        if (error == null) { // no error
                            subscriber.onSuccess(new ShareLink(url, result.getId(), group, displayName));
                        } else {
                            subscriber.onError(new RuntimeException("Branch error: " + error.toString()));
                        }
                    }
                });
            }
        });
    }

    /**
     * A lookup that fails or emits nothing is logged and replaced by a "failed" response, which
     * falls through to creating a link. Errors from initiateInviteLink or buildBranchLink reach
     * the subscriber as errors, while storeLink turns its own into status 2.
     */
    public static Observable<LinkResult> fetchInviteLink(final Context context, final String userId, final String authToken,
                                                  final String group, final String displayName) {
        return ApiClient.getService()
                .getInvitelinkForStory(userId, authToken, group)
                .first()
                .toSingle()
                .onErrorReturn(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return failedResponse((Throwable) o);
                    }

                    public InviteLinkResponse failedResponse(Throwable throwable) {
                        Timber.w(throwable, "Error while trying to get invite link from server");
                        return new InviteLinkResponse("failed", null);
                    }
                })
                .flatMapObservable(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return resolveResponse((InviteLinkResponse) o);
                    }

                    public Observable<LinkResult> resolveResponse(InviteLinkResponse response) {
                        // An existing link is returned at once as status 1 with a null id, with
                        // nothing built or stored.
                        if (response.getStatus().equals("success")) {
                            ShareLink link = new ShareLink(response.getUrl(), null, group, displayName);
                            return Observable.just(new LinkResult(link, 1));
                        }
                        return ApiClient.getService()
                                .initiateInviteLink(userId, authToken, group)
                                .first()
                                .toSingle()
                                .flatMap(new Func1() {
                                    @Override
                                    public Object call(Object o) {
                                        return buildLinkFromResult((InviteLinkResult) o);
                                    }

                                    public Single<ShareLink> buildLinkFromResult(InviteLinkResult result) {
                                        return buildBranchLink(userId, group, displayName, result, context);
                                    }
                                })
                                .flatMapObservable(new Func1() {
                                    @Override
                                    public Object call(Object o) {
                                        return storeLink((ShareLink) o);
                                    }

                                    public Observable<LinkResult> storeLink(ShareLink link) {
                                        // Qualified because this inner method's name hides the
                                        // static storeLink, so an unqualified three-argument call
                                        // would not resolve to it.
                                        return InviteLinks.storeLink(userId, authToken, link);
                                    }
                                });
                    }
                });
    }

    /**
     * The chooser is always shown, titled with chooserText, instead of letting a default app take
     * the text.
     */
    public static void shareText(Context context, String chooserText, String content) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, content);
        share.setType("text/plain");
        context.startActivity(Intent.createChooser(share, chooserText));
    }

    /**
     * Status 1 means a link is ready, 2 means error holds a failure for the attempted link, and 0
     * means the store call emitted nothing; only the link has a getter.
     */
    public static class LinkResult {
        private ShareLink link;
        private Throwable error;
        private int status;

        LinkResult(ShareLink link, Throwable error) {
            this.error = error;
            this.link = link;
            this.status = 2;
        }

        LinkResult(ShareLink stored, int status) {
            this.link = stored;
            this.status = status;
        }

        public ShareLink getLink() {
            return link;
        }
    }
}
