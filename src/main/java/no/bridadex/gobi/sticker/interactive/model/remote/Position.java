package no.bridadex.gobi.sticker.interactive.model.remote;

/**
 * Bounding box of a remote sticker, as fractions of the image: x, y, width (w) and height (h).
 * Read by Gson from the "position" object that StickerJsonWriter writes.
 */
public class Position {
    public float x;
    public float y;
    public float w;
    public float h;

    @Override
    public String toString() {
        return "Position{x=" + x + ", y=" + y + ", w=" + w + ", h=" + h + '}';
    }
}
