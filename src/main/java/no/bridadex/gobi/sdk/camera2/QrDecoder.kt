/*
 * Reads a QR code from a raw luminance frame with ZXing and returns its text, or null when nothing
 * decodes. A new reader is made for each call and reset in finally.
 */
package no.bridadex.gobi.sdk.camera2

import com.google.zxing.BinaryBitmap
import com.google.zxing.ReaderException
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.common.HybridBinarizer
import debug.log.Logger
import no.bridadex.gobi.sdk.camera.ByteArrayLuminanceSource

object QrDecoder {
	fun decode(rawYuv: ByteArray, dataWidth: Int, dataHeight: Int): String? {
		val reader = QRCodeReader()

		var message: String? = null
		try {
			// HybridBinarizer turns the luminance source into the binary bitmap that the reader
			// scans.
			val result = reader.decode(BinaryBitmap(HybridBinarizer(ByteArrayLuminanceSource(rawYuv, dataWidth, dataHeight))))
			if (result != null) {
				message = result.text
				Logger.e("DECODED $message")
			}
		} catch (ex: ReaderException) {
			// Nothing could be decoded
		} catch (npe: NullPointerException) {
			npe.printStackTrace()
		} finally {
			reader.reset()
		}

		return message
	}
}
