package no.bridadex.gobi.media;

import android.graphics.Bitmap;

/** <p>Contains data needed to display a story thumbnail</p> */
public class StoryThumbnail {
    public final String name;
    public final boolean hidden;
    public final boolean locked;
    public final boolean loaded;
    /**
     * Holds the caller's Bitmap object itself, so recycling that Bitmap elsewhere also affects
     * this instance.
     */
    public final Bitmap thumbnail;

    /**
     * @param name Name of the story
     * @param hidden Story is hidden
     * @param locked Story is locked
     * @param loaded Story is loaded
     * @param thumbnail Thumbnail image
     */
    public StoryThumbnail(String name, boolean hidden, boolean locked, boolean loaded, Bitmap thumbnail){
        this.name = name;
        this.hidden = hidden;
        this.locked = locked;
        this.loaded = loaded;
        this.thumbnail = thumbnail;
    }
}
