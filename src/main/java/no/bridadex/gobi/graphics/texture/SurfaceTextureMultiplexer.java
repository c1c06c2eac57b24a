package no.bridadex.gobi.graphics.texture;

import android.graphics.SurfaceTexture;
import android.os.Handler;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;
import net.jcip.annotations.ThreadSafe;

/**
 * A SurfaceTexture wrapper that allows multiple listeners to receive {@link SurfaceTexture.OnFrameAvailableListener#onFrameAvailable(SurfaceTexture)} events.
 * <p>
 * Use in the same way as a standard {@link SurfaceTexture}.
 * Use the {@link #setOnFrameAvailableListener(OnFrameAvailableListener)} method to register additional listeners
 */
@ThreadSafe
public class SurfaceTextureMultiplexer extends SurfaceTexture {
    private final ListenerDispatcher dispatcher = new ListenerDispatcher();
    private final AtomicBoolean attached = new AtomicBoolean(false);

    public SurfaceTextureMultiplexer(int texName) {
        super(texName);
    }

    /**
     * Register a callback to be invoked when a new image frame becomes available to the SurfaceTexture.
     *
     * @param listener The {@link SurfaceTexture.OnFrameAvailableListener} callback.
     */
    @Override
    public void setOnFrameAvailableListener(OnFrameAvailableListener listener) {
        // compareAndSet attaches the dispatcher to the superclass only once, even with concurrent
        // callers; later calls only add listeners.
        if (attached.compareAndSet(false, true)) {
            super.setOnFrameAvailableListener(dispatcher);
        }

        this.dispatcher.addListener(listener);
    }

    /**
     * Register a callback to be invoked when a new image frame becomes available to the SurfaceTexture.
     *
     * @param listener The {@link SurfaceTexture.OnFrameAvailableListener} callback.
     * @param handler The {@link android.os.Handler} on which the listener should be invoked.
     */
    @Override
    public void setOnFrameAvailableListener(OnFrameAvailableListener listener, Handler handler) {
        // Only the first registration's handler is used; handlers passed later are ignored, so
        // every listener runs on that first handler.
        if (attached.compareAndSet(false, true)) {
            super.setOnFrameAvailableListener(dispatcher, handler);
        }

        this.dispatcher.addListener(listener);
    }

    /**
     * <p>Forwards {@link SurfaceTexture.OnFrameAvailableListener#onFrameAvailable(SurfaceTexture)} to all added listeners</p>
     */
    @ThreadSafe
    private static final class ListenerDispatcher implements SurfaceTexture.OnFrameAvailableListener {
        /**
         * Copy-on-write set: dispatch iterates a snapshot, so adding listeners from another thread
         * can't disturb it, and a listener added twice is kept once.
         */
        private final Set<OnFrameAvailableListener> listeners = new CopyOnWriteArraySet<>();

        /**
         * Dispatches the invocation to all registered listeners
         * @param surfaceTexture The {@link SurfaceTexture} for which a new frame is available
         */
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Listeners run in insertion order; an exception from one stops those after it.
            for (OnFrameAvailableListener listener : listeners) {
                listener.onFrameAvailable(surfaceTexture);
            }
        }

        /**
         * Add a FrameAvailableListener
         * @param listener The {@link SurfaceTexture.OnFrameAvailableListener} to add
         */
        public void addListener(OnFrameAvailableListener listener) {
            Timber.d("Adding listener");
            listeners.add(listener);
        }
    }
}
