/*
 * Reports single and double taps to an OnDoubleTapListener using a delayed message. A down that
 * does not complete a double tap copies itself into lastEvent and posts message 1 to fire after
 * the double-tap timeout. A down that arrives while that message is still queued, and is close
 * enough in time and space to the previous tap, becomes a double tap instead. When the message
 * fires, the single tap is confirmed at once if the finger is up; otherwise tapPending defers it
 * to the next up.
 */
package no.bridadex.gobi.sdk.camera2

import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewConfiguration

/**
 * Detector for single and double taps, with a minimum time between the taps of a double tap
 */
class DoubleTapDetector(context: Context, val listener: GestureDetector.OnDoubleTapListener) {
	private var tapPending = false
	private var stillDown = false
	private var doubleTapDetected = false
	private var previousUpEvent: MotionEvent? = null
	private var lastEvent: MotionEvent? = null
	private val doubleTapTimeout: Int = ViewConfiguration.getDoubleTapTimeout()
	/**
	 * Stays 0, so any gap up to the timeout counts as a double tap.
	 */
	private var minDoubleTapTime: Int = 0
	private val configuration: ViewConfiguration = ViewConfiguration.get(context)
	private val doubleTapSlop: Int
	/**
	 * Squared once so distances can be compared without a square root.
	 */
	private val doubleTapSlopSquare: Int
	private val handler: TapHandler = TapHandler()

	init {
		doubleTapSlop = configuration.scaledDoubleTapSlop
		doubleTapSlopSquare = doubleTapSlop * doubleTapSlop
	}

	fun onTouchEvent(ev: MotionEvent): Boolean {
		val action = ev.action

		when (action and MotionEvent.ACTION_MASK) {
			MotionEvent.ACTION_DOWN -> {
				stillDown = true

				// A queued message means the previous tap is still unconfirmed, and removing it
				// cancels that single-tap report.
				val hadTapMessage = handler.hasMessages(1)
				if (hadTapMessage) handler.removeMessages(1)

				if (hadTapMessage &&
						lastEvent != null && previousUpEvent != null &&
						isDoubleTap(lastEvent!!, previousUpEvent!!, ev)) {
					doubleTapDetected = true
					listener.onDoubleTap(lastEvent!!)
					// Returns early, so lastEvent keeps the first down and no new message is
					// posted.
					return true
				}

				lastEvent?.recycle()
				lastEvent = MotionEvent.obtain(ev)
				handler.sendEmptyMessageDelayed(1, doubleTapTimeout.toLong())
			}

			MotionEvent.ACTION_UP -> {
				stillDown = false

				val currentUpEvent = MotionEvent.obtain(ev)

				// The up that ends a double tap must not also report a single tap.
				if (!doubleTapDetected) {
					if (tapPending) {
						tapPending = false
						listener.onSingleTapConfirmed(ev)
					}
				}
				if (previousUpEvent != null) {
					previousUpEvent!!.recycle()
				}
				// Hold the event we obtained above
				previousUpEvent = currentUpEvent

				doubleTapDetected = false
			}
			MotionEvent.ACTION_CANCEL -> reset()
		}

		return true
	}

	private fun isDoubleTap(firstDown: MotionEvent, firstUp: MotionEvent, secondDown: MotionEvent): Boolean {
		val duration = secondDown.eventTime - firstUp.eventTime
		// With a 300 ms timeout, an up at 1000 and a second down at 1250 give 250, which passes.
		if (duration > doubleTapTimeout || duration < minDoubleTapTime) return false

		val deltaX = firstDown.x.toInt() - secondDown.x.toInt()
		val deltaY = firstDown.y.toInt() - secondDown.y.toInt()
		// A slop of 100 gives 10000, and offsets of 60 and 80 also sum to 10000, which is not
		// less, so the taps are rejected.
		return deltaX * deltaX + deltaY * deltaY < doubleTapSlopSquare
	}

	private fun reset() {
		handler.removeMessages(1)
		doubleTapDetected = false
		stillDown = false
		tapPending = false
	}

	private inner class TapHandler: Handler() {
		override fun handleMessage(msg: Message) {
			// The Handler is bound to the creating thread's looper, and lastEvent is always set
			// before message 1 is posted.
			if (!stillDown) listener.onSingleTapConfirmed(lastEvent!!) else tapPending = true
		}
	}
}
