/*
 * Creates an interactive sticker for a picked item and attaches it, in edit mode, to the host's
 * overlay container. Stickers that need input wait on one of the three Singles given at
 * construction: a url for link stickers, a text for vote stickers and a story id for join
 * stickers. Their handlers build the sticker on the main thread, attach it, dismiss the fragment
 * and unsubscribe. The like/dislike sticker needs no input and is attached right away by the
 * shared code at the end of bind.
 */
package no.bridadex.gobi.sticker.picker.render;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.model.UrlThumbnailResponse;
import no.bridadex.gobi.sticker.interactive.StickerController;
import no.bridadex.gobi.sticker.interactive.model.geometry.StickerRect;
import no.bridadex.gobi.sticker.interactive.stickers.join.JoinPresenter;
import no.bridadex.gobi.sticker.interactive.stickers.join.JoinSticker;
import no.bridadex.gobi.sticker.interactive.stickers.join.StoryData;
import no.bridadex.gobi.sticker.interactive.stickers.likedislike.LikeDislikeData;
import no.bridadex.gobi.sticker.interactive.stickers.likedislike.LikeDislikePresenter;
import no.bridadex.gobi.sticker.interactive.stickers.likedislike.LikeDislikeSticker;
import no.bridadex.gobi.sticker.interactive.stickers.link.LinkData;
import no.bridadex.gobi.sticker.interactive.stickers.link.LinkPresenter;
import no.bridadex.gobi.sticker.interactive.stickers.link.LinkSticker;
import no.bridadex.gobi.sticker.interactive.vote.VoteData;
import no.bridadex.gobi.sticker.interactive.vote.VoteSticker;
import no.bridadex.gobi.sticker.interactive.vote.VoteStickerView;
import no.bridadex.gobi.sticker.picker.model.StickerItem;
import no.bridadex.gobi.sticker.picker.ui.StickerCollectionFragment;

import timber.log.Timber;

import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;
import rx.functions.Func1;

/**
 * Presenter class for stickers which require data to be set to be added to the overlay, such as join, vote, link, likedislike
 */
public class InteractiveStickerPresenter {

    /**
     * Each Single is subscribed again on every matching bind, so what it emits, and when, depends
     * on how the caller built it.
     */
    final Single<String> urlObservable;

    Single<String> storyIdObservable;

    Single<String> voteIdObservable;

    public InteractiveStickerPresenter(Single<String> storyIdObservable,
                                       Single<String> urlObservable,
                                       Single<String> voteIdObservable) {
        this.storyIdObservable = storyIdObservable;
        this.urlObservable = urlObservable;
        this.voteIdObservable = voteIdObservable;
    }

    public void bind(final StickerCollectionFragment.StickerHost stickerHost, final StickerItem item,
                     final StickerCollectionFragment fragment) {

        final ViewGroup overlayContainer = stickerHost.getOverlayContainer();
        final Context context = fragment.getContext();

        // Every sticker made here starts from the same rect: x and y are 0.25, width and height
        // are 0.5, and rotation is 0.
        final StickerRect rect = new StickerRect(0.25F, 0.25F, 0.5F, 0.5F, 0F);
        StickerController view = null;
        // The asynchronous cases return early, so the fragment is dismissed only once their value
        // arrives; an error leaves it open.
        switch (item.getName()) {
            case "likeDislike":
                // Starts with both counts at 0 and goes through the shared attach and dismiss
                // below.
                final LikeDislikeSticker stickerObject = new LikeDislikeSticker(rect, new LikeDislikeData(0, 0));
                view = new LikeDislikePresenter(stickerObject);
                break;
            case "like":
                // Returns before the shared dismiss, so the picker stays open after the toast.
                Timber.e("LIKE is not implemented");
                Toast.makeText(context, "That's an error, mate!", Toast.LENGTH_SHORT).show();
                return;
            case "link2":
                // Because of subscribeOn, the map runs on the main thread. It only builds the
                // preview chain and does not subscribe to it here.
                urlObservable.map(new Func1<String, LinkData>() {
                    @Override
                    public LinkData call(String s) {
                        // Only the url's host, not its full path, is sent to the thumbnail
                        // service.
                        final String host = Uri.parse(s).getHost();

                        // Fetch preview
                        Observable<UrlThumbnailResponse> domain = ApiClient.getService().getThumbnailForUrl(host);
                        final Observable<LinkData.LinkPreview> preview = domain
                                .map(new Func1<UrlThumbnailResponse, LinkData.LinkPreview>() {
                                    @Override
                                    public LinkData.LinkPreview call(UrlThumbnailResponse urlThumbnailResponse) {
                                        // Preview codes: 1 with the thumbnail url when the status
                                        // is "success", and -1 for any other status or for an
                                        // error.
                                        if ("success".equals(urlThumbnailResponse.getStatus())) {
                                            return new LinkData.LinkPreview(1, urlThumbnailResponse.getUrl());
                                        } else {
                                            return new LinkData.LinkPreview(-1);
                                        }
                                    }
                                })
                                .onErrorReturn(new Func1<Throwable, LinkData.LinkPreview>() {
                                    @Override
                                    public LinkData.LinkPreview call(Throwable throwable) {
                                        return new LinkData.LinkPreview(-1);
                                    }
                                })
                                .subscribeOn(rx.schedulers.Schedulers.io());
                        // The preview stream first emits code 0 immediately, then the code from
                        // the fetch, which runs on the io scheduler.
                        final Observable<LinkData.LinkPreview> previewObservable = Observable.just(new LinkData.LinkPreview(0))
                                .concatWith(preview);

                        // The LinkData keeps the full url, a null second argument and the preview
                        // stream.
                        return new LinkData(s, null, previewObservable);
                    }
                })
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleSubscriber<LinkData>() {
                            @Override
                            public void onSuccess(LinkData linkData) {
                                Timber.d("Got url %s", linkData);

                                // Uses the same order as the shared path: edit mode is entered
                                // before the view is attached.
                                LinkSticker stickerObject = new LinkSticker(rect, linkData);
                                LinkPresenter linkView = new LinkPresenter(stickerObject);
                                linkView.enterEditMode();
                                linkView.attach(context, LayoutInflater.from(context), overlayContainer);

                                fragment.dismiss();

                                // A Single delivers only one result, so the subscriber is released
                                // as soon as that result is handled.
                                unsubscribe();
                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.i(e, "No url given");
                                unsubscribe();
                            }
                        });


                return;
            case "vote":
                // No subscribeOn is set here, so the Single does its work on whatever scheduler it
                // was built with; only the result is moved to the main thread.
                voteIdObservable
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleSubscriber<String>() {
                            @Override
                            public void onSuccess(String s) {
                                // The emitted string becomes the vote text, with a count of 0 and
                                // an interacted flag of 0.
                                final VoteSticker issue = new VoteSticker(rect, new VoteData(0, s, "", "", "", 0));
                                VoteStickerView vote = new VoteStickerView(issue);
                                vote.enterEditMode();
                                vote.attach(context, LayoutInflater.from(context), overlayContainer);

                                fragment.dismiss();
                                unsubscribe();
                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.i(e, "No story selected");
                                unsubscribe();
                            }
                        });

                return;
            case "join":

                // As with voting, only observeOn is applied, so the result is handled on the main
                // thread.
                storyIdObservable.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleSubscriber<String>() {
                            @Override
                            public void onSuccess(String s) {
                                // The emitted id is wrapped in StoryData for the join sticker.
                                final JoinSticker stickerView = new JoinSticker(rect, new StoryData(s));
                                final JoinPresenter view = new JoinPresenter(stickerView);
                                view.enterEditMode();
                                view.attach(context, LayoutInflater.from(context), overlayContainer);

                                fragment.dismiss();

                                unsubscribe();
                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.i(e, "No story selected");
                                unsubscribe();
                            }
                        });

                return;

            default:
                // Unknown names are logged and nothing is attached, but the fragment is still
                // dismissed below.
                Timber.e("No interactive sticker found for sticker: %s", item);
                view = null;
        }

        // Only likeDislike and unknown names reach this point; every other case has already
        // returned.
        if (view != null) {
            view.enterEditMode();
            view.attach(context, LayoutInflater.from(context), overlayContainer);
        }

        fragment.dismiss();

    }
}
