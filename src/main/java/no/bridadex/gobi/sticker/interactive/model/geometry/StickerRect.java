/*
 * Holds a sticker's position, size and rotation as plain floats. The five-argument constructor
 * takes rotation last, although the field is declared third, and getters return the position and
 * size.
 */
package no.bridadex.gobi.sticker.interactive.model.geometry;

public class StickerRect {
    private float x;
    private float y;
    private float rotation;
    private float width;
    private float height;

    public StickerRect() {
    }

    public StickerRect(float x, float y, float width, float height, float rotation) {
        this.x = x;
        this.y = y;
        this.rotation = rotation;
        this.width = width;
        this.height = height;
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }

    public float getY() {
        return y;
    }

    public float getX() {
        return x;
    }

}
