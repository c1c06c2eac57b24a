/*
 * Runs a dedicated OpenGL ES thread that draws camera-style frames from a SurfaceTexture onto the
 * window surface it was built with. The constructor only stores the surface, size, shader source
 * and optional Updater. All GL work happens in run, in order: EGL setup, creating an external
 * texture wrapped in a SurfaceTextureMultiplexer, handing that texture to the listener, building
 * the program, then a draw loop. The loop keeps going until requestStop clears running, and then
 * it tears everything down. The frame callback, the listener and the stop flag are the only state
 * shared with other threads, through an atomic flag, a lock and a volatile field.
 */
package no.bridadex.gobi.graphics.opengl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;

import timber.log.Timber;
import no.bridadex.gobi.graphics.egl.EglConfigWrapper;
import no.bridadex.gobi.graphics.egl.EglCore;
import no.bridadex.gobi.graphics.egl.EglWindowSurface;
import no.bridadex.gobi.graphics.opengl.geometry.FullScreenQuad;
import no.bridadex.gobi.graphics.opengl.shader.ProgramSource;
import no.bridadex.gobi.graphics.opengl.shader.ShaderProgram;
import no.bridadex.gobi.graphics.opengl.shader.Updater;
import no.bridadex.gobi.graphics.opengl.shader.filter.PassthroughFilter;
import no.bridadex.gobi.graphics.texture.SurfaceTextureMultiplexer;

public class GlRenderThread extends Thread {

    /**
     * onSurfaceAvailable receives the texture that producers should write into, and returning true
     * forces one draw before any frame arrives; onRelease is called on the render thread after the
     * loop ends and before that texture is released.
     */
    public static interface SurfaceListener {
        public boolean onSurfaceAvailable(SurfaceTexture surfaceTexture, int width, int height);

        public void onRelease();
    }

    /**
     * Both setListener and run take this lock, and onSurfaceAvailable is invoked while it is held,
     * so a setListener call from another thread waits until that callback returns.
     */
    private final Object listenerLock = new Object();
    @GuardedBy("surfaceTextureListenerLock")
    private SurfaceListener listener;
    /**
     * Set by the frame callback and cleared by compareAndSet in the loop, so several frames that
     * arrive between two passes collapse into a single updateTexImage and a single draw.
     */
    private final AtomicBoolean frameAvailable = new AtomicBoolean(false);

    /**
     * Starts as true, requestStop clears it, and the loop exits on its next pass.
     */
    private volatile boolean running = true;

    /**
     * May fire on a thread other than the render thread, so it only flips the flag; the GL work is
     * left to the thread that owns the context.
     */
    private final SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            frameAvailable.set(true);
        }
    };

    private final Updater updater;
    private EglCore eglContext;
    private EglWindowSurface eglSurface;
    private SurfaceTexture surfaceTexture;
    private SurfaceTexture initialSurface;
    private int height;
    private int width;
    /**
     * Read once in run to build the program and then cleared, so the sources and their pixel
     * buffers are not kept alive for the thread's lifetime.
     */
    private volatile ProgramSource source;

    /**
     * Makes no GL calls, because the EGL context has to be created on the render thread itself; as
     * a daemon thread it does not keep the process alive.
     */
    public GlRenderThread(SurfaceTexture surface, int width, int height, ProgramSource source, Updater updater) {
        super("GlRenderThread - " + System.currentTimeMillis());
        setDaemon(true);

        this.initialSurface = surface;
        this.height = height;
        this.width = width;
        this.source = source;

        this.updater = updater;

        Timber.d("Render thread created with surface dimensions %d x %d", width, height);
    }

    /**
     * A listener set before run publishes the surface receives onSurfaceAvailable; one set later
     * only ever gets onRelease, because the surface is announced just once.
     */
    public void setListener(SurfaceListener listener) {
        synchronized (listenerLock) {
            this.listener = listener;
        }
    }

    @Override
    public void run() {

        final int textureId;

        synchronized (this) {
            initEgl(initialSurface);

            // Selecting unit 0 before createTexture binds the new texture puts the external
            // texture on unit 0, which is the unit u_sampler is pointed at further down.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            textureId = createTexture();
            SurfaceTexture surfaceTexture = new SurfaceTextureMultiplexer(textureId);
            // Sizes the producer's buffers to the same width and height used for the viewport.
            surfaceTexture.setDefaultBufferSize(width, height);
            surfaceTexture.setOnFrameAvailableListener(frameListener);

            // Publish
            this.surfaceTexture = surfaceTexture;

            synchronized (listenerLock) {
                if (listener != null) {
                    // A true result sets frameAvailable, so the first loop pass draws immediately
                    // instead of waiting for the first frame.
                    if (listener.onSurfaceAvailable(surfaceTexture, width, height)) {
                        frameAvailable.set(true);
                    }
                }
            }
        }

        ShaderProgram program;
        try {
            // If the supplied shaders fail to build, the passthrough filter is used instead; if
            // that also fails, the first failure is rethrown and run ends here.
            program = ShaderProgram.create(source);
        } catch (OpenGlException ex) {
            Timber.e(ex, "Failed to compile program. Using fallback");
            try {
                program = ShaderProgram.create(PassthroughFilter.getInstance());
            } catch (OpenGlException ex1) {
                Timber.e(ex1, "Failed to compile basic shader. OpenGL doesnt seem to work properly!");
                throw ex;
            }
        }

        // Init shader variables
        Timber.d("Getting shader variables");
        final int programId = program.getId();
        // These calls return -1 for any name the linked program does not declare.
        final int a_texCoord = GLES20.glGetAttribLocation(programId, "a_texCoord");
        final int a_position = GLES20.glGetAttribLocation(programId, "a_position");
        final int u_sampler = GLES20.glGetUniformLocation(programId, "u_sampler");

        FullScreenQuad quad = new FullScreenQuad();
        eglSurface.makeCurrent();

        Timber.d("Activating shader");
        program.use();

        Timber.d("Activating texture unit GL_TEXTURE0");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        int type = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        Timber.d("Binding external texture %s", textureId);
        GLES20.glBindTexture(type, textureId);
        Timber.d("Setting external sampler %s to GL_TEXTURE0", u_sampler);
        // Sets the uniform on the program made current by use() above; 0 is the unit index, not
        // the GL_TEXTURE0 constant.
        GLES20.glUniform1i(u_sampler, 0);
        GlUtils.checkError("Failed to initialize external texture");

        this.source = null;

        if (updater != null) {
            // Called after program.use(), so any glUniform calls the updater makes apply to this
            // program.
            updater.init(program);
        }

        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0, 0, 0, 1);

        GlUtils.checkError("Failed to init updater, set viewport or clear color");

        // Passes repeat without blocking. A pass that has neither a new frame nor an updater
        // change skips clearing, drawing and swapping.
        while (true) {
            if (running) {
                boolean draw = false;

                if (frameAvailable.compareAndSet(true, false)) {
                    // Latches the newest frame into the external texture; it has to run on this
                    // thread, where the texture's context is current.
                    surfaceTexture.updateTexImage();
                    draw = true;
                }
                // update() runs on every pass, even when a new frame has already forced a draw, so
                // the updater advances at the same rate as the loop.
                if (updater != null && updater.update()) {
                    draw = true;
                }

                if (draw) {
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    quad.draw(a_position, a_texCoord);
                    eglSurface.swapBuffers();
                }
            } else {
                break;
            }
        }

        {
            // The listener is taken and cleared under the lock but called outside it, so onRelease
            // runs at most once and other threads calling setListener do not wait on it.
            SurfaceListener lsnr;
            synchronized (listenerLock) {
                lsnr = listener;
                listener = null;
            }
            if (lsnr != null) {
                lsnr.onRelease();
            }
        }

        // Release all
        surfaceTexture.release();
        // The SurfaceTexture is released before its texture name is deleted, and the EGL surface
        // and context go last; the surface passed to the constructor is released here as well.
        surfaceTexture = null;

        program.release();

        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);

        eglSurface.release();
        eglContext.release();
        initialSurface.release();
    }

    /**
     * Only clears the flag and returns at once; the listener callback and GL cleanup happen later
     * on the render thread, once the loop reaches its next check.
     */
    public void requestStop() {
        running = false;
    }

    /**
     * Binds to the external OES target on whichever unit is active; that target allows only
     * CLAMP_TO_EDGE wrapping, and linear filtering smooths scaling to the viewport.
     */
    private static int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int texId = textures[0];

        int type = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        GLES20.glBindTexture(type, texId);
        GLES20.glTexParameterf(type, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(type, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(type, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(type, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        return texId;
    }

    /**
     * Chooses a config, creates a context with it and a window surface on the given
     * SurfaceTexture, then makes them current so every later GL call in run targets this context.
     */
    private void initEgl(SurfaceTexture initialSurface) {
        eglContext = EglCore.create();
        EglConfigWrapper config = EglConfigWrapper.choose(eglContext);
        eglContext.createContext(config);
        eglSurface = EglWindowSurface.create(eglContext, config, initialSurface);
        eglSurface.makeCurrent();
    }

}
