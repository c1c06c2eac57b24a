/*
 * Holds one uploaded 2D texture together with the texture unit it occupies and the program's
 * sampler location for it. create reserves a unit from a per-thread table, uploads the pixels
 * there and looks up the sampler. ShaderProgram.use later points the sampler at that unit. release
 * deletes the texture and frees the unit's slot in the calling thread's table.
 */
package no.bridadex.gobi.graphics.opengl.shader;

import android.opengl.GLES20;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import timber.log.Timber;
import no.bridadex.gobi.graphics.opengl.GlUtils;
import no.bridadex.gobi.graphics.opengl.OpenGlException;

public class BoundTexture {
    // Per thread: texture unit -> texture targets already in use on that unit
    protected final static ThreadLocal<SparseArray<SparseBooleanArray>> unitUsage = new ThreadLocal<SparseArray<SparseBooleanArray>>() {
        @Override
        protected SparseArray<SparseBooleanArray> initialValue() {
            return createUsageTable();
        }

        protected SparseArray<SparseBooleanArray> createUsageTable() {
            final int textureUnits = 4;
            return new SparseArray<>(textureUnits);
        }
    };

    private final int unit;
    private final int location;
    private final int target;
    private final int textureId;

    /**
     * The returned unit is a GL_TEXTUREn constant, not an index, which is why the log subtracts
     * GL_TEXTURE0.
     */
    public static BoundTexture create(int program, GlFilter texture, int textureId) throws OpenGlException {
        int unit = reserveUnit(texture.target);
        Timber.d("Selected unit %s for texture %s", unit - GLES20.GL_TEXTURE0, texture.getName());

        // Upload the texture and get the sampler's uniform location
        int location = upload(program, texture, textureId, unit);
        return new BoundTexture(unit, location, texture.target, textureId);
    }

    /**
     * Uploads mip level 0 from the buffer's current position, so the buffer must be rewound first,
     * as loadTexture does on a cache hit; a sampler name missing from the program yields location
     * -1 rather than a GL error.
     */
    private static int upload(int program, GlFilter texture, int id, int unit) throws OpenGlException {
        int target = texture.target;
        String samplerName = texture.getName();

        Timber.d("Activating texture unit %s for sampler %s because of loading", unit - GLES20.GL_TEXTURE0, samplerName);
        GLES20.glActiveTexture(unit);
        GLES20.glBindTexture(target, id);
        GlUtils.checkError("Failed to bind texture id " + id + " to type " + target + " for sampler " + samplerName);

        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtils.checkError("Failed set parameters for texture id " + id + ", sampler " + samplerName);

        // Upload texture data
        Timber.d("glTexImage2D");
        GLES20.glTexImage2D(target, 0, texture.internalFormat, texture.width, texture.height, 0, texture.format, texture.type, texture.getBuffer());
        GlUtils.checkError("Failed to load TexImage2D for texture unit " + unit + ", type " + target);
        Timber.d("glTexImage2D done");

        int location = GLES20.glGetUniformLocation(program, samplerName);
        Timber.d("Sampler %s has location %s", samplerName, location);
        GlUtils.checkError("Failed to find sampler for " + samplerName);
        return location;
    }

    public BoundTexture(int unit, int location, int target, int textureId) {
        // Expects the enum constant, not an index: passing 3 instead of GL_TEXTURE0 + 3 throws.
        if (unit < GLES20.GL_TEXTURE0 || unit > GLES20.GL_TEXTURE31) {
            throw new IllegalArgumentException("Invalid texture unit " + unit);
        }
        this.unit = unit;
        this.location = location;
        this.target = target;
        this.textureId = textureId;
    }

    public int getUnit() {
        return unit;
    }

    public int getLocation() {
        return location;
    }

    /**
     * Looks up the unit in the calling thread's table, so it has to run on the thread that
     * reserved the unit.
     */
    public void release() {
        GLES20.glDeleteTextures(1 , new int[]{textureId}, 0);
        unitUsage.get().get(unit).put(target, false);
    }

    /**
     * Scans from GL_TEXTURE1, so unit 0 stays free for the render thread's external texture, and
     * returns the first unit whose slot for this target is unused. For example, two 2D textures
     * get GL_TEXTURE1 and GL_TEXTURE2, and after the first is released the next 2D texture gets
     * GL_TEXTURE1 again.
     */
    public static int reserveUnit(int target) {
        int textureUnit = 0;
        SparseArray<SparseBooleanArray> usageTable = unitUsage.get();
        for (int i = GLES20.GL_TEXTURE1; i <= GLES20.GL_TEXTURE31; ++i) {
            SparseBooleanArray textures = usageTable.get(i);
            if (textures == null) {
                textures = new SparseBooleanArray(4);
                usageTable.put(i, textures);
            }

            boolean used = textures.get(target);
            if (!used) {
                textureUnit = i;
                textures.put(target, true);
                break;
            }
        }

        // GL_TEXTURE1 and every later constant are nonzero, so 0 can only mean all 31 units
        // already hold this target.
        if (textureUnit == 0) {
            Timber.e("Out of texture units!");
            throw new OpenGlException("Out of texture units!");
        }

        return textureUnit;
    }
}
