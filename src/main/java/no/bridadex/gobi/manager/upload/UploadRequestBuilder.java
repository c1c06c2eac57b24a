/*
 * Collects raw upload fields through chained setters and, when build() runs, converts them into
 * the string and integer forms UploadRequest expects. Stories and overlay text are encoded through
 * the injected converters. MediaUploader fills in the metadata, a preparer then adds the media
 * bodies, and build() is called last.
 */
package no.bridadex.gobi.manager.upload;

import java.util.List;

import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.manager.upload.serial.StoryListConverter;
import no.bridadex.gobi.manager.upload.serial.TextConverter;
import no.bridadex.gobi.sdk.MetaData;

import okhttp3.RequestBody;

class UploadRequestBuilder {
    private final StoryListConverter storyConverter;
    private final TextConverter textEncoder;
    private List<StoryToSendTo> stories;
    private String username;
    private String token;
    private RequestBody image;
    private RequestBody video;
    private RequestBody thumbnail;
    /**
     * Left unset, duration stays 0 and is sent as "0.0".
     */
    private float duration;
    private boolean ghostMode;
    private String stickerJson = null;
    /**
     * Defaults to BACK, which is sent as 0.
     */
    private MetaData.CameraPosition cameraPosition = MetaData.CameraPosition.BACK;
    private String overlayText = null;

    public UploadRequestBuilder(final StoryListConverter storySerializer, final TextConverter textEncoder) {
        this.storyConverter = storySerializer;
        this.textEncoder = textEncoder;
    }

    public UploadRequestBuilder setUsername(final String username) {
        this.username = username;
        return this;
    }

    public UploadRequestBuilder setToken(final String token) {
        this.token = token;
        return this;
    }

    public UploadRequestBuilder setImage(final RequestBody image) {
        this.image = image;
        return this;
    }

    public UploadRequestBuilder setVideo(final RequestBody video) {
        this.video = video;
        return this;
    }

    /**
     * Returns void, so it cannot be chained like the other setters.
     */
    public void setThumbnail(final RequestBody thumbnail) {
        this.thumbnail = thumbnail;
    }

    public UploadRequestBuilder setDuration(final float duration) {
        this.duration = duration;
        return this;
    }

    public UploadRequestBuilder setStories(final List<StoryToSendTo> storyNames) {
        this.stories = storyNames;
        return this;
    }

    public UploadRequestBuilder setStickerJson(final String stickerJson) {
        this.stickerJson = stickerJson;
        return this;
    }

    public UploadRequestBuilder setGhostMode(final boolean ghostMode) {
        this.ghostMode = ghostMode;
        return this;
    }

    public UploadRequestBuilder setCameraPosition(final MetaData.CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
        return this;
    }

    public UploadRequestBuilder setOverlayText(final String overlayText) {
        this.overlayText = overlayText;
        return this;
    }

    public UploadRequest build() {
        // FRONT becomes 1; BACK and any other value, including null, become 0.
        final int cameraPositionCode = cameraPosition == MetaData.CameraPosition.FRONT ? 1 : 0;
        final int ghostModeCode = ghostMode ? 1 : 0;
        // Float formatting: a duration of 3.5f becomes "3.5", and 10f becomes "10.0".
        final String duration = String.valueOf(this.duration);
        final String stories = storyConverter.convert(this.stories);

        String text = overlayText;
        // Only non-null overlay text is converted; null is passed on unchanged.
        if (text != null) {
            text = textEncoder.convert(text);
        }

        // The video field fills UploadRequest's image argument and the image field fills its video
        // argument, so a body set through setVideo arrives as the image; the constructor throws
        // IllegalArgumentException when required values are missing.
        return new UploadRequest(username, token, video, image, thumbnail, duration,
                stories, stickerJson, ghostModeCode, cameraPositionCode, text);
    }
}
