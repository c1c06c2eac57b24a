/*
 * Drives vertical paging of a LayeredPager from raw touches, keeping all gesture state on the
 * pager itself: down and last positions, active pointer, dragging flag and velocity tracker. DOWN
 * records the start point. MOVE becomes a drag once vertical travel beats both the touch slop and
 * horizontal travel, then sends each y to dragOverlay. UP settles the overlay with the fling
 * velocity, and CANCEL reapplies the current page. Extra pointers take over as the active pointer.
 */
package no.bridadex.gobi.gui.main.camera.gesture

import android.support.v4.view.MotionEventCompat
import android.support.v4.view.VelocityTrackerCompat
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import no.bridadex.gobi.view.LayeredPager

class PagerTouchListener(private val pager: LayeredPager) : View.OnTouchListener {

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {

        // Disabled paging still consumes the event but does nothing with it.
        if (!pager.pagingEnabled) {
            return true
        }

        // The tracker is created on the first event and reused for later ones.
        if (pager.velocityTracker == null) {
            pager.velocityTracker = VelocityTracker.obtain()
        }

        // Every event is recorded, including those before a drag starts, so the fling velocity
        // covers the whole gesture.
        pager.velocityTracker.addMovement(event)

        when (MotionEventCompat.getActionMasked(event)) {
            MotionEvent.ACTION_DOWN -> {
                pager.cancelAnimation()
                // The pager's intercept has seen this DOWN: it set dragging for a caught overlay,
                // else the slop check below decides.

                pager.downY = event!!.y
                pager.downX = event.x
                // lastY starts at the down point, so the first slop check measures from there.
                pager.lastY = pager.downY
                pager.activePointerId = event.getPointerId(0)
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves with more than one pointer down are ignored.
                if (event!!.pointerCount == 1) {
                    try {
                        if (!pager.dragging) {
                            val pointerIndex = event.findPointerIndex(pager.activePointerId)
                            val offsetX = Math.abs(event.getX(pointerIndex) - pager.downX)
                            val endY = event.getY(pointerIndex)
                            val offsetY = Math.abs(endY - pager.lastY)
                            // With touchSlop 8, down at (100, 200) and a move to (103, 215),
                            // offsetX is 3 and offsetY is 15, so dragging starts.
                            if (offsetY > pager.touchSlop && offsetY > offsetX) {
                                pager.dragging = true
                                // lastY is set one slop past the down point toward the movement,
                                // 208 in that example, rather than to the current y.
                                pager.lastY = if (endY - pager.downY > 0)
                                    pager.downY + pager.touchSlop
                                else
                                    pager.downY - pager.touchSlop
                                pager.setScrollState(1)
                            }
                        }

                        if (pager.dragging) {
                            val activePointerIndex = event.findPointerIndex(pager.activePointerId)
                            // findPointerIndex gives -1 when the active pointer is not in this
                            // event, and then no drag step is sent.
                            if (activePointerIndex != -1) {
                                val y = event.getY(activePointerIndex)
                                pager.dragOverlay(y)
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception from this step is printed and the event is still consumed.
                        e.printStackTrace()
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                if (pager.dragging) {
                    val velocityTracker = pager.velocityTracker
                    // Units of 1000 give pixels per second, capped at the pager's
                    // maxFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000, pager.maxFlingVelocity.toFloat())
                    // Only the active pointer's vertical velocity is used, truncated to an Int
                    // before it is settled.
                    val initialVelocity = VelocityTrackerCompat.getYVelocity(velocityTracker, pager.activePointerId).toInt()
                    pager.settleOverlay(initialVelocity.toFloat())
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                if (pager.dragging) {
                    // Reapplies the current page and clears the active pointer to -1.
                    pager.setActivePage(pager.activePage)
                    pager.activePointerId = -1
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // The new pointer becomes active, and lastY moves to its y so the drag carries on
                // from there.
                val indexx = MotionEventCompat.getActionIndex(event)
                pager.lastY = event!!.getY(indexx)
                pager.activePointerId = event.getPointerId(indexx)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                pager.onPointerUp(event)
                // lastY is read from whichever pointer is active after onPointerUp.
                pager.lastY = event!!.getY(event.findPointerIndex(pager.activePointerId))
            }
        }
        // Every path ends in true, so this listener consumes each event it gets.
        return true
    }
}
