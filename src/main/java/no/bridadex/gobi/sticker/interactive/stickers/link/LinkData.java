/*
 * Holds a link's url, its text and a stream of preview states; LinkPresenter renders those states
 * and LinkSticker reads back the last one when saving.
 */
package no.bridadex.gobi.sticker.interactive.stickers.link;

import rx.Observable;

/**
 * Represents remote data for interactive stickers. This particular one holds a url, its text
 * and the state of a preview image.
 */
public class LinkData {
    private String url;
    private String text;
    /**
     * Transient, so Java serialization skips the stream.
     */
    private transient Observable<LinkPreview> previewObservable;

    public LinkData(String url, String text, String previewUrl) {
        this.url = url;
        this.text = text;
        // A known preview url becomes a one-item stream that completes at once with status 1, the
        // state LinkPresenter loads as an image.
        this.previewObservable = Observable.just(new LinkPreview(1, previewUrl));
    }

    public LinkData(String url, String text, Observable<LinkPreview> previewObservable) {
        this.url = url;
        this.text = text;
        // cache() runs the source once and replays every emitted state to later subscribers, so
        // the presenter and LinkSticker.putData's blocking read see the same states.
        this.previewObservable = previewObservable.cache();
    }

    public static final class LinkPreview {
        public final int status;
        private String previewUrl;

        public LinkPreview(int status) {
            this(status, null);
        }

        public LinkPreview(int status, String previewUrl) {
            this.status = status;
            this.previewUrl = previewUrl;
        }

        public int getStatus() {
            return status;
        }
        public String getPreviewUrl() {
            return previewUrl;
        }
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }

    public Observable<LinkPreview> getPreviewObservable() {
        return previewObservable;
    }
}
