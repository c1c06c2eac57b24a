package no.bridadex.gobi.sticker.interactive;

import java.util.HashMap;

import no.bridadex.gobi.sticker.interactive.model.geometry.StickerRect;

/**
 * Base model for a placed sticker. Subclasses add their own fields through putData. Type and
 * position are never null, since the constructor and setPosition reject null.
 */
public class InteractiveSticker2 {

	/**
	 * The position of this sticker on the screen
	 */
	private StickerRect position;

	/**
	 * The type of sticker
	 */
	private String type;

	/**
	 * Create a sticker of the given type at the given position
	 * @param position position of this sticker on screen
	 */
	public InteractiveSticker2(StickerRect position, String type) {
		// Type is checked first, so if both are null the type message is thrown.
		if (type == null) throw new IllegalArgumentException("Null type not allowed");
		if (position == null) throw new IllegalArgumentException("Position can not be null");
		this.position = position;
		this.type = type;
	}

	/**
	 * Get position of this sticker on screen
	 *
	 * @return	Rectangle with position, size and rotation
	 */
	public StickerRect getPosition() {
		return position;
	}

	public void setPosition(StickerRect position) {
		if (position == null) throw new IllegalArgumentException("Null position not allowed");
		this.position = position;
	}

	/**
	 * Get type for this sticker.
	 *
	 * Should be used as id of sticker when serializing/deserializing. Must not be null.
	 *
	 * @return type of sticker.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Put data for this sticker into the given map. Adds nothing by default.
	 *
	 * @param data sticker data
	 */
	protected void putData(HashMap<String, Object> data) {
	}

}
