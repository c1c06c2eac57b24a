/*
 * Drives a GlRenderThread from a TextureView's surface callbacks and turns horizontal drags into
 * shifts of a LUT position uniform. When the surface appears, it keeps the width, builds a
 * LutFilter from the filters, keeps its position uniform as zoomController and starts a render
 * thread that first paints the background bitmap onto its input surface. Touch down freezes that
 * uniform and up or cancel unfreezes it; until a surface exists, touch leaves zoom untouched.
 */
package no.bridadex.gobi.graphics.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.List;

import timber.log.Timber;
import no.bridadex.gobi.graphics.opengl.GlRenderThread;
import no.bridadex.gobi.graphics.opengl.shader.GlFilter;
import no.bridadex.gobi.graphics.opengl.shader.filter.LutFilter;
import no.bridadex.gobi.graphics.opengl.shader.uniform.LutPositionUniform;

/**
 * <p>Controls a GlRenderThread using Touch input</p>
 *
 * <p>Allows horizontal touch input to zoom in and out on the image</p>
 */
public class TouchZoomSurfaceListener implements TextureView.SurfaceTextureListener, View.OnTouchListener {

    private final List<GlFilter> filters;
    private LutPositionUniform zoomController;
    private GlRenderThread renderer;
    private int surfaceWidth = 1;

    float touchDownX = 0;
    boolean dragging = false;
    int touchSlop = -1;

    final Bitmap background;

    public TouchZoomSurfaceListener(Bitmap background, List<GlFilter> filters) {
        this.background = background;
        this.filters = filters;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The slop needs a View context, so it is read on the first touch; -1 marks it unread.
        if (touchSlop == -1) {
            touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        }

        final int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            setPanning(true);
        } else if (action == MotionEvent.ACTION_MOVE) {
            float moveX = event.getX();
            // Delta runs from the last applied point. With slop 8 and down at 100, a move to 110
            // only starts dragging; a move to 120 then shifts by 20, slop included.
            float delta = moveX - touchDownX;
            if (dragging) {
                zoomBy(delta);
                touchDownX = moveX;
                return true;
            } else if (Math.abs(delta) > touchSlop) {
                dragging = true;
                // The zoomBy(delta) call above will only adjust the zoom-position if dragging == true.
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setPanning(false);
            if (dragging) {
                dragging = false;
                // True consumes the event only after a drag, so taps fall through to the view.
                return true;
            }
        }
        return false;
    }

    /**
     * Zooms across the images based on the relative (negative to positive) input
     */
    public void zoomBy(float delta) {
        if (zoomController != null) {
            // With width 1000, a 100-pixel drag shifts by 0.115; surfaceWidth starts at 1, so the
            // divisor is never zero.
            zoomController.shift(1.15f * delta / surfaceWidth);
        }
    }

    /**
     * Passes the touch state on to the zoom controller
     */
    public void setPanning(boolean panning) {
        if (zoomController != null) {
            zoomController.setFrozen(panning);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Timber.d("SurfaceTexture available");
        surfaceWidth = width;

        // An older renderer is stopped before the field is overwritten and it becomes unreachable.
        if (renderer != null) {
            // Somehow we have a previous renderer that is not cleaned up.
            renderer.requestStop();
        }

        LutFilter lutFilter = new LutFilter(filters, 64);
        zoomController = lutFilter.getLutPosition();

        renderer = new GlRenderThread(surfaceTexture, width, height, lutFilter, zoomController);
        renderer.setListener(new GlRenderThread.SurfaceListener() {
            @Override
            public boolean onSurfaceAvailable(SurfaceTexture surfaceTexture, int width, int height) {

                Timber.d("Input surface available. Rendering background bitmap");

                Surface surface = new Surface(surfaceTexture);
                Canvas canvas = surface.lockCanvas(null);
                // The bitmap is stretched over width by height, and the Surface wrapper is
                // released once posted.
                canvas.drawBitmap(background, null, new Rect(0, 0, width, height), null);
                surface.unlockCanvasAndPost(canvas);
                surface.release();

                return true;
            }

            @Override
            public void onRelease() {
                Timber.d("Input surface destroyed");
            }
        });
        renderer.start();
    }

    /**
     * Size changes are ignored, so zoom keeps the width from when the surface appeared.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (renderer != null) {
            renderer.requestStop();
            renderer = null;
        }

        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
