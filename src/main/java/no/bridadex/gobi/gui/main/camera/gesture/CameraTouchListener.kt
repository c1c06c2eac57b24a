/*
 * Turns touches on the capture button into camera actions. A press and a release each animate the
 * button over 15 ms and stop zoom, and a release also stops capture if needed. Moving the finger
 * away from the button sends a distance to the capture controller's zoom. Each event also goes to
 * a GestureDetector for taps and long presses. On page 0 of the pager a tap takes a picture, and
 * on other pages a tap or long press slides the pager back to page 0, or flags a pending camera
 * resume while the camera is flipping. Tall screens bypass all of this.
 */
package no.bridadex.gobi.gui.main.camera.gesture

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import jonathanfinerty.once.Once
import timber.log.Timber
import no.bridadex.gobi.R
import no.bridadex.gobi.gui.main.activity.MainActivity
import no.bridadex.gobi.gui.main.stories.MainListFragment
import no.bridadex.gobi.sdk.camerascreen.CameraFragment
import no.bridadex.gobi.view.LayeredPager

/**
 * Handles touch interactions on the camera.
 */
class CameraTouchListener(private val mCaptureButton: Button,
 private val mCameraFragment: CameraFragment,
 private val pager: LayeredPager?,
 private val controller: MainListFragment?,
 private val activity: MainActivity?) : View.OnTouchListener {

    /**
     * The listener is an inner class, so its callbacks read the same pager, controller and
     * activity fields.
     */
    private val mDetector: GestureDetector = GestureDetector(mCaptureButton.context, GestureListener())

    override fun onTouch(v: View, event: MotionEvent): Boolean {

        // Returning before the detector runs means tall screens get no taps or long presses
        // either.
        if (mCameraFragment.isTallScreen) {
            return false
        }

        // The detector runs before the branch below, so it sees every event, MOVE included.
        mDetector.onTouchEvent(event)

        when {
            event.action == MotionEvent.ACTION_DOWN -> {
                Timber.d("touch* cam* ACTION_DOWN")
                val animX = mCaptureButton.animate().scaleX(1.2f).scaleY(1.2f)
                animX.setDuration(15).start()
                mCaptureButton.setBackgroundResource(R.drawable.button_action)
                mCameraFragment.captureController?.stopZoom()
            }
            event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL -> {
                val anim = mCaptureButton.animate().scaleX(1.0f).scaleY(1.0f)
                anim.setDuration(15)
                mCaptureButton.setBackgroundResource(R.drawable.button_action)
                mCameraFragment.stopCaptureIfNeeded()
                mCameraFragment.captureController?.stopZoom()
            }
            event.action == MotionEvent.ACTION_MOVE -> {
                val x = event.getX(0)
                val y = event.getY(0)
                // The circle is sized for the 1.2x scaled button and centred on the width for both
                // axes: a 100 px wide view gives centre 60, radius 42, min 18 and max 102.
                val circleCenter = v.width * 1.2f / 2.0f
                val radius = v.width * 1.2f * 0.35f
                val min = circleCenter - radius
                val max = circleCenter + radius

                val distance: Float

                // Touches over the button count as distance 0, others are measured to the circle border
                if (y > min && x > min && x < max) {
                    distance = 0.0f
                } else {
                    // With that 100 px view, a touch at (60, 0) fails the y test, so distance =
                    // sqrt(0 + 3600) - 42 = 18.
                    distance = distanceFromCircle(radius, circleCenter, circleCenter, x, y)
                }
                val captureController = mCameraFragment.captureController
                if (captureController != null) {
                    captureController.updateZoom(distance)
                    // The move still returns false, leaving the event unconsumed.
                    return false
                }
            }
        }
        // Each path returns false.
        return false
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onDown(e: MotionEvent): Boolean {
            // Returning true from onDown keeps the detector reporting the later tap and long-press
            // callbacks.
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            Timber.d("touch* cam* onSingleTapConfirmed")
            // pager!! throws NullPointerException when the listener was built without a pager.
            val n = pager!!.activePage
            if (n == 0) {
                // Only the first tap ever hides the button container, because Once records the tag
                // as done.
                if (Once.needToDo("firstOpenTakePicture")) {
                    mCameraFragment.hideCameraButtonContainer()
                    Once.markDone("firstOpenTakePicture")
                }
                if (!mCameraFragment.isTallScreen) {
                    mCameraFragment.takePicture()
                }
            } else {
                if (!mCameraFragment.isFlipping) {
                    pager.animateToPage(0)
                } else {
                    // activity!! throws NullPointerException when no activity was passed.
                    activity!!.setResumeCameraPending(true)
                }
            }
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            Timber.e("touch* cam* onLongPress")
            // If any of the three is missing, a long press only stops capture.
            if (controller == null || pager == null || activity == null) {
                mCameraFragment.stopCapture()
                return
            }
            val current = pager.activePage
            if (current == 0) {
                mCameraFragment.stopCapture()
                return
            } else {
                if (!mCameraFragment.isFlipping) {
                    pager.animateToPage(0)
                } else {
                    activity.setResumeCameraPending(true)
                }
            }
            // Reached only off page 0, after the pager is sent back or a resume is flagged.
            mCameraFragment.stopCapture()
        }
    }

    // Distance from the touch point to the circle's edge, negative inside the circle
    private fun distanceFromCircle(radius: Float, midWidth: Float, midHeight: Float, eventX: Float, eventY: Float): Float {
        // At centre (60, 60) with radius 42, a point at (60, 0) is 60 away, giving 18. A point at
        // the centre gives -42.
        val distance = Math.sqrt(((midWidth - eventX) * (midWidth - eventX) + (midHeight - eventY) * (midHeight - eventY)).toDouble()).toFloat()
        return distance - radius
    }
}
