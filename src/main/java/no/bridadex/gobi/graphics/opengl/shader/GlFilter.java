/*
 * Copies a bitmap's pixels into a direct buffer and records the width, height, formats, target and
 * sampler name that glTexImage2D needs, so the bitmap can be recycled afterwards. The target is
 * always GL_TEXTURE_2D. Equality uses only the target and the sampler name, so two filters with
 * different pixels but the same name count as the same texture.
 */
package no.bridadex.gobi.graphics.opengl.shader;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import timber.log.Timber;

public class GlFilter {
    private final String name;
    private final Buffer buffer;

    public final int height;
    public final int width;
    public final int internalFormat, format, type;
    public final int target;

    public GlFilter(int targetFormat, String samplerName, Bitmap bitmap) {
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        // The internal format comes from the bitmap, while format comes from the caller, and
        // glTexImage2D rejects combinations that do not match.
        this.internalFormat = GLUtils.getInternalFormat(bitmap);
        this.format = targetFormat;
        this.type = GLUtils.getType(bitmap);
        this.target = GLES20.GL_TEXTURE_2D;
        this.name = samplerName;

        // Load bitmap into buffer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later the allocation size can exceed the pixel byte count, so the
            // buffer may be larger than the data copied into it.
            buffer = ByteBuffer.allocateDirect(bitmap.getAllocationByteCount());
        } else {
            buffer = ByteBuffer.allocateDirect(bitmap.getByteCount());
        }
        bitmap.copyPixelsToBuffer(buffer);
        Timber.d("Loaded %s bytes into %s", buffer.position(), samplerName);
        // copyPixelsToBuffer leaves the position at the end of the copied data, and it is rewound
        // so the upload starts at the first pixel.
        buffer.position(0);
    }

    public String getName() {
        return name;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    /**
     * Ignores the pixel data, so ProgramSource.getTextures keeps only one filter per target and
     * sampler name.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        GlFilter that = (GlFilter)obj;
        return this.target == that.target &&
                this.name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return 31 * target + name.hashCode();
    }

}
