/*
 * A Parcelable value that holds a clip's duration, camera position, interactive sticker JSON and
 * overlay text. writeToParcel packs the fields into a Bundle under fixed keys, and CREATOR reads
 * the same keys back into a new instance. Because of this, the key strings in the two methods must
 * stay identical. Ghost mode is written as false but never read back, and both isGhostMode and
 * toString report false.
 */
package no.bridadex.gobi.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MetaData implements Parcelable {

	private float duration;

	private CameraPosition cameraPosition;

	private String interactiveStickerJson;

	private String overlayText;

	public MetaData(String interactiveStickerJson, float duration, String overlayText, CameraPosition cameraPosition) {
		this.interactiveStickerJson = interactiveStickerJson;
		this.duration = duration;
		this.overlayText = overlayText;
		this.cameraPosition = cameraPosition;
	}

	public String getInteractiveStickerJson() {
		return interactiveStickerJson;
	}

	public float getDuration() {
		return duration;
	}

	public String getOverlayText() {
		return overlayText;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	@Override
	public String toString() {
		return "MetaData{" +
				"duration=" + duration +
				", cameraPosition=" + cameraPosition +
				", ghostMode=" + false +
				", interactiveStickerJson='" + interactiveStickerJson + '\'' +
				", overlayText='" + overlayText + '\'' +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The bundle carries this class's loader so it can resolve the classes it holds when it is
		// read in another process.
		Bundle bundle = new Bundle(getClass().getClassLoader());
		bundle.putFloat("duration", duration);
		// name() is called on the field, so cameraPosition must not be null when parcelling.
		bundle.putString("cameraPosition", cameraPosition.name());
		bundle.putBoolean("ghostMode", false);
		bundle.putString("stickerJson", interactiveStickerJson);
		bundle.putString("overlayText", overlayText);

		dest.writeBundle(bundle);
	}

	public static final Parcelable.Creator<MetaData> CREATOR = new Parcelable.Creator() {
		@Override
		public MetaData createFromParcel(Parcel source) {
			return readFromParcel(source);
		}

		@Override
		public MetaData[] newArray(int size) {
			return newArrayOf(size);
		}

		MetaData readFromParcel(Parcel source) {
			Bundle bundle = source.readBundle(getClass().getClassLoader());
			// getFloat returns 0 if the key is absent.
			float duration = bundle.getFloat("duration");
			// valueOf needs the exact stored name, FRONT or BACK. A missing key gives null, and
			// valueOf then throws.
			CameraPosition cameraPosition = CameraPosition.valueOf(bundle.getString("cameraPosition"));
			String stickerJson = bundle.getString("stickerJson");
			String overlayText = bundle.getString("overlayText");

			return new MetaData(stickerJson, duration, overlayText, cameraPosition);
		}

		MetaData[] newArrayOf(int size) {
			return new MetaData[size];
		}
	};

	@Deprecated
	public boolean isGhostMode() {
		return false;
	}

	public static enum CameraPosition {
		/**
		 * The serialized names equal the constant names, so Gson reads and writes "FRONT" and
		 * "BACK".
		 */
		@SerializedName("FRONT")
		FRONT, @SerializedName("BACK")
		BACK
	}
}
