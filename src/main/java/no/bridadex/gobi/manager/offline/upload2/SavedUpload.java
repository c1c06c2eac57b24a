/*
 * Records which files belong to one queued upload: a video flag and up to three paths. Equality
 * and hashCode compare all four fields by value, and removeStories uses that equality to find the
 * upload whose stories it must remove.
 */
package no.bridadex.gobi.manager.offline.upload2;

public class SavedUpload {

    private boolean isVideo;
    private String videoPath;
    private String imagePath;
    private String overlayPath;

    public SavedUpload(boolean isVideo, String videoPath, String imagePath, String overlayPath) {
        this.isVideo = isVideo;
        this.videoPath = videoPath;
        this.imagePath = imagePath;
        this.overlayPath = overlayPath;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getOverlayPath() {
        return overlayPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SavedUpload that = (SavedUpload) o;

        if (isVideo != that.isVideo) return false;
        if (videoPath != null ? !videoPath.equals(that.videoPath) : that.videoPath != null)
            return false;
        // imagePath has no null check here or in hashCode, so it must be set; both queue methods
        // always fill it.
        if (!imagePath.equals(that.imagePath)) return false;
        return overlayPath != null ? overlayPath.equals(that.overlayPath) : that.overlayPath == null;

    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the factor 31, so equal objects always share a
        // hash code.
        int result = (isVideo ? 1 : 0);
        result = 31 * result + (videoPath != null ? videoPath.hashCode() : 0);
        result = 31 * result + imagePath.hashCode();
        result = 31 * result + (overlayPath != null ? overlayPath.hashCode() : 0);
        return result;
    }
}
