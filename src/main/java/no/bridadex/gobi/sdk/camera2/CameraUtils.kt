package no.bridadex.gobi.sdk.camera2

import android.content.Context
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.hardware.camera2.params.MeteringRectangle
import android.util.Size
import android.view.Surface
import android.view.WindowManager
import no.bridadex.gobi.sdk.R
import no.bridadex.gobi.sdk.camera.util.CompareSizesByArea
import no.bridadex.gobi.sdk.camerascreen.CameraFragment
import no.bridadex.gobi.sdk.view.AutoFitTextureView
import java.util.ArrayList
import java.util.Collections
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * [CameraFragment] Utility class.
 */
object CameraUtils {
	/**
	 * Given [choices] of [Size]s supported by a camera, chooses the smallest one whose
	 * width and height are at least as large as the respective requested values, and whose aspect
	 * ratio matches with the specified value.
	 *
	 * @param choices The list of sizes that the camera supports for the intended output class
	 * @param width The minimum desired width
	 * @param height The minimum desired height
	 * @param aspectRatio The aspect ratio
	 * @return The optimal [Size], or the largest one if none were big enough
	 */
	private fun chooseOptimalSize(choices: List<Size>, width: Int, height: Int, aspectRatio: Size): Size {
		// Collect the supported resolutions that are at least as big as the requested size
		val bigEnough = ArrayList<Size>()
		val w = aspectRatio.width
		val h = aspectRatio.height
		for (option in choices) {
			// Integer math requires an exact ratio; at 16:9 a width of 1920 needs height 1080.
			if (option.height == option.width * h / w && option.width >= width && option.height >= height) {
				bigEnough.add(option)
			}
		}

		// Pick the smallest of those, assuming we found any
		return if (bigEnough.size > 0) {
			Collections.min(bigEnough, CompareSizesByArea())
		} else {
			// When nothing qualifies, the largest area wins even if its aspect ratio differs.
			Collections.max(choices, CompareSizesByArea())
		}
	}

	fun chooseOutputSize(fragment: CameraFragment, choices: Array<Size>): Size {
		// Retrieve our texture view for preview
		val view = fragment.view?.findViewById<AutoFitTextureView>(R.id.texture)

		val display = fragment.context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager

		// Calculate window ratio
		val windowPoint = Point()
		display.defaultDisplay?.getSize(windowPoint)
		// Always at least 1 in either orientation; 1080x1920 gives about 1.78.
		val windowRatio = max(windowPoint.x, windowPoint.y).toFloat() / min(windowPoint.x, windowPoint.y)

		var aspectRatio = Size(16, 9)
		val ratio43 = 4f / 3f
		// Only ratios within 0.1 of 4:3 (about 1.23 to 1.43) use 4:3 and 960; all others use 16:9
		// and 720.
		val maxTallResolution = if (abs(windowRatio - ratio43) < 0.1f) {
			aspectRatio = Size(4, 3)
			960
		} else 720

		val choicesList = choices.asList()

		if (view != null) {
			// Try to fit inside preview window
			if (view.width > 0 && view.height > 0) {
				val width = min(windowPoint.x, windowPoint.y)
				// The short window side is the width; 1080 at 16:9 gives height 607.
				val height = aspectRatio.height * width / aspectRatio.width
				fragment.previewSize = chooseOptimalSize(
						choicesList, width, height, aspectRatio)
			}
		}

		// Use a 9:16 size instead when the first choice is at least 1280 on both sides and the 9:16 one is not
		var outputSize = chooseOptimalSize(choicesList, 1280, maxTallResolution, aspectRatio)
		if (outputSize.width >= 1280 && outputSize.height >= 1280) {
			outputSize = chooseOptimalSize(choicesList, maxTallResolution, 1280, Size(9, 16))
			if (outputSize.width >= 1280 && outputSize.height >= 1280) {
				outputSize = chooseOptimalSize(choicesList, 1280, maxTallResolution, aspectRatio)
			}
		}

		// outputSize is used only if no preview size was chosen from the view, and the preview
		// size is what is returned.
		if (fragment.previewSize == null) {
			fragment.previewSize = outputSize
		}

		return fragment.previewSize!!
	}


	fun createTransformMatrix(viewWidth: Int,
	                          viewHeight: Int,
	                          rotation: Int,
	                          previewSize: Size?): Matrix {
		val matrix = Matrix()
		// Native preview direction is always landscape
		val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
		// Width and height are swapped because the buffer is landscape.
		val bufferRect = RectF(0f, 0f, previewSize!!.height.toFloat(), previewSize.width.toFloat())
		val centerX = viewRect.centerX()
		val centerY = viewRect.centerY()

		if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
			bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
			matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)

			// Scale the preview to fill the window
			val scale = max(viewHeight.toFloat() / previewSize.height, viewWidth.toFloat() / previewSize.width)
			matrix.postScale(scale, scale, centerX, centerY)
			// ROTATION_90 gives -90 degrees and ROTATION_270 gives 90 degrees.
			matrix.postRotate((90 * (rotation - 2)).toFloat(), centerX, centerY)
		} else if (Surface.ROTATION_180 == rotation) {
			matrix.postRotate(180f, centerX, centerY)
		}

		return matrix
	}


	/**
	 * Compute the [MeteringRectangle] for the coordinate provided
	 *
	 * @param x x in window coordinate system
	 * @param y y in window coordinate system
	 * @return [MeteringRectangle]
	 */
	fun computeMeteringRectangle(
			x: Float,
			y: Float,
			sensorOrientation: Int,
			pixelDensity: Float,
			viewWidth: Int,
			viewHeight: Int,
			sensorWidth: Int,
			sensorHeight: Int
	): MeteringRectangle {
		// The values returned by event are absolute pixel values in the screen.
		val isLandscape = 0 == sensorOrientation || 360 == sensorOrientation

		val relativeX = x / viewWidth / pixelDensity
		val relativeY = y / viewHeight / pixelDensity

		// Other orientations swap the axes and scale to the sensor size
		val xx = (if (isLandscape) sensorWidth * relativeX else sensorWidth * relativeY).roundToInt()
		val yy = (if (isLandscape) sensorHeight * relativeY else sensorHeight * relativeX).roundToInt()

		val halfTouchWidth = 200
		val halfTouchHeight = 200

		// Left and top clamp at 0 while the size stays 400 by 400, so near an edge the area shifts
		// rather than shrinks.
		return MeteringRectangle(
				// Left
				max(xx - halfTouchWidth, 0),
				// Top
				max(yy - halfTouchHeight, 0),
				halfTouchWidth * 2,
				halfTouchHeight * 2,
				MeteringRectangle.METERING_WEIGHT_MAX - 1
		)
	}
}
