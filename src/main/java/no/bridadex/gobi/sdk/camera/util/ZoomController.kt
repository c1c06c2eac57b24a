/*
 * Turns a vertical drag into a zoom factor between 1 and maxZoom, reported through onZoomed.
 * startZoom records the touch point, updateZoom adds the drag to the zoom held at the last
 * stopZoom, and clearZoom returns to 1.
 */
package no.bridadex.gobi.sdk.camera.util

import timber.log.Timber

class ZoomController(
    private val dragRange: Float,
    private val maxZoom: Float,
    private val zoomSteps: Int,
    private var isZooming: Boolean,
    private val onZoomed: (Float) -> Unit
) {

    private var touchStart: Float = 0f
    private var zoom: Float = 1f
    private var baseZoom: Float = 1f

    fun startZoom(yPos: Float) {
        Timber.d("zoom* startZoomInteraction")
        touchStart = yPos
        isZooming = true
    }

    /**
     * With dragRange 500, maxZoom 8 and zoomSteps 4, dragging 250 down gives a signal of 0.5 and
     * adds 2 × 0.5 = 1; changes of 0.01 or less are dropped.
     */
    fun updateZoom(yPos: Float) {
        if (isZooming) {
            val zoomSignal = (yPos - touchStart) / dragRange
            val newZoom = clampZoom(baseZoom + ((maxZoom / (zoomSteps)) * zoomSignal))
            if (Math.abs(zoom - newZoom) > 0.01f) {
                Timber.d("zoom* newZoom: $newZoom")
                zoom = newZoom
                onZoomed(zoom)
            }
        }
    }

    fun stopZoom() {
        Timber.d("zoom* stopZoomInteraction")
        baseZoom = zoom
        isZooming = false
    }

    fun clearZoom() {
        Timber.d("zoom* cam*  clearZoom")
        baseZoom = 1f
        zoom = 1f
    }

    private fun clampZoom(value: Float) = when {
        value < 1 -> 1f
        value > maxZoom -> maxZoom
        else -> value
    }
}
