/*
 * Static GL helpers. checkError turns the pending GL error flag into an OpenGlException.
 * loadTexture decodes an asset image into a GlFilter and caches it by path in a 6 MiB LRU cache
 * shared by all callers, so a repeated path is not decoded again.
 */
package no.bridadex.gobi.graphics.opengl;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import timber.log.Timber;
import no.bridadex.gobi.graphics.opengl.shader.GlFilter;

public final class GlUtils {
    private static final BitmapFactory.Options decodeOptions;
    private static final LruCache<String, GlFilter> textureCache;

    static {
        decodeOptions = new BitmapFactory.Options();
        // Keeps images at their pixel size in the file, with no density scaling.
        decodeOptions.inScaled = false;
        // The limit is counted in bytes because sizeOf reports buffer capacity; for example, a 512
        // x 512 ARGB_8888 image takes 1,048,576 bytes, so about six of them fit before the oldest
        // is evicted.
        final int maxsize = 6 * 1024 * 1024;
        textureCache = new LruCache<String, GlFilter>(maxsize) {
            @Override
            protected int sizeOf(String key, GlFilter value) {
                return textureSize(key, value);
            }

            protected int textureSize(String key, GlFilter texture) {
                int textureSize = texture.getBuffer().capacity();
                return textureSize;
            }
        };
    }

    /**
     * glGetError returns one queued error per call, so this reports only the first; the message is
     * onErr followed by the numeric code and GLU's text for it.
     */
    public static void checkError(String onErr) throws OpenGlException {
        int err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            throw new OpenGlException(String.format(Locale.ENGLISH, "%s. Error: %d (%s)", onErr, err, GLU.gluErrorString(err)));
        }
    }

    /**
     * The lock makes concurrent requests for the same path decode it only once. The cache key is
     * the path alone, so the format and sampler name from the first load stay attached to every
     * later hit.
     */
    public static GlFilter loadTexture(AssetManager assets, String texturePath, int format, String samplerName) throws IOException{
        synchronized (textureCache) {
            GlFilter texture = textureCache.get(texturePath);
            if (texture == null) {
                Timber.d("Texture cache miss: %s", texturePath);
                InputStream stream = assets.open(texturePath);
                try {
                    Bitmap b = BitmapFactory.decodeStream(stream, null, decodeOptions);
                    texture = new GlFilter(format, samplerName, b);
                    // GlFilter has already copied the pixels into its own direct buffer, so the
                    // bitmap's memory can be freed straight away.
                    b.recycle();
                } finally {
                    stream.close();
                }
                textureCache.put(texturePath, texture);
            } else {
                Timber.d("Texture cache hit: %s ", texturePath);
                // On a hit the cached name wins, so a caller passing a different sampler name
                // still gets a filter bound to the first name.
                if (!texture.getName().equals(samplerName))
                    Timber.w("Equal texture file paths, but different sampler names");
                // Rewind the cached pixel buffer before it is uploaded again
                texture.getBuffer().position(0);
            }

            return texture;
        }
    }

}
