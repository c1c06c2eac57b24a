/*
 * Turns touches on the camera view into zoom and tap actions on a CameraFragment. While a camera
 * device is open and the screen is not tall, a first finger down resets zoom, a second finger
 * starts a pinch zoom, two-finger moves update it and a lifted finger stops it. Every event then
 * goes to a lazily built DoubleTapDetector. A double tap flips the camera and a confirmed single
 * tap is passed to the fragment, both only when camera permission is granted.
 */
package no.bridadex.gobi.gui.main.camera.gesture

import android.Manifest
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import debug.log.Logger
import no.bridadex.gobi.sdk.camera2.DoubleTapDetector
import no.bridadex.gobi.sdk.camerascreen.CameraFragment

class CameraTouchListener2(val cameraFragment: CameraFragment): View.OnTouchListener {
	private var firstX = 0f
	private var firstY = 0f

	private var secondX = 0f
	private var secondY = 0f

	/**
	 * Set when one finger lifts, so the next two-finger move records the finger positions again
	 * before updating zoom.
	 */
	private var rebasePending = false

	/**
	 * Built on first touch, so requireContext is only called once the fragment handles events.
	 */
	private val gestureDetector: DoubleTapDetector by lazy {
		val listener = object : GestureDetector.OnDoubleTapListener {
			override fun onDoubleTap(e: MotionEvent): Boolean {
				// The !! assumes the fragment is still attached when the delayed tap callback
				// runs.
				if (!cameraFragment.isTallScreen && ContextCompat.checkSelfPermission(
						cameraFragment.context!!,
						Manifest.permission.CAMERA
					)
					== PackageManager.PERMISSION_GRANTED
				) {
					cameraFragment.flipCamera(null)
				}
				return true
			}

			override fun onDoubleTapEvent(e: MotionEvent): Boolean {
				return true
			}

			override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
				if (!cameraFragment.isTallScreen && ContextCompat.checkSelfPermission(
						cameraFragment.context!!,
						Manifest.permission.CAMERA
					)
					== PackageManager.PERMISSION_GRANTED
				) {
					cameraFragment.dispatchTouch(event)
				}
				return true
			}
		}
		DoubleTapDetector(cameraFragment.requireContext(), listener)
	}

	override fun onTouch(v: View, event: MotionEvent): Boolean {
		cameraFragment.cameraDevice?.let {
			if (!cameraFragment.isTallScreen) {
				when (event.action and MotionEvent.ACTION_MASK) {
					MotionEvent.ACTION_DOWN -> {
						try {
							// A RuntimeException here is only logged, and the event still reaches
							// the tap detector.
							cameraFragment.resetZoom()
						} catch (e: RuntimeException) {
							Logger.e(e, "Failed to get parameters")
						}

					}
					MotionEvent.ACTION_UP -> {
						v.performClick()
					}
					MotionEvent.ACTION_POINTER_DOWN -> {
						rememberPositions(event)
						// Half the finger distance is used, so fingers at (0,0) and (300,400) are
						// 500 apart and give 250.
						val zoomOut = (distance(
								event.getX(0),
								event.getY(0),
								event.getX(1),
								event.getY(1)
						) / 2.0f)
						cameraFragment.captureController?.startZoom( zoomOut)
					}

					MotionEvent.ACTION_POINTER_UP -> {
						try {
							rebasePending = true
							cameraFragment.captureController?.stopZoom()
						} catch (e: RuntimeException) {

						}
					}

					// Moves with one pointer are ignored, so zoom only follows two-finger drags.
					MotionEvent.ACTION_MOVE -> if (event.pointerCount >= 2) {
						if (rebasePending) {
							rememberPositions(event)
							rebasePending = false
						}

						cameraFragment.captureController?.updateZoom((distance(
							event.getX(0),
							event.getY(0),
							event.getX(1),
							event.getY(1)
						) / 2.0f))
					}
				}
			}
		}

		// The detector returns true for every event, so this listener consumes all touches.
		return gestureDetector.onTouchEvent(event)
	}

	private fun distance(x0: Float,
	                     y0: Float,
	                     x1: Float,
	                     y1: Float
	): Float {
		val xDiff = x0 - x1
		val yDiff = y0 - y1

		return Math.sqrt((xDiff * xDiff + yDiff * yDiff).toDouble()).toFloat()
	}

	fun rememberPositions(event: MotionEvent) {
		firstX = event.getX(0)
		firstY = event.getY(0)

		secondX = event.getX(1)
		secondY = event.getY(1)
	}
}
