/*
 * Builds and owns a linked GL program and the textures its samplers read. create compiles and
 * links the two shaders, deletes the shader objects, and then uploads each texture through
 * BoundTexture, deleting the program again if an upload fails. use makes the program current and
 * points each sampler at its unit, and release deletes the program and its textures. Every call
 * must be made on the thread whose GL context created it.
 */
package no.bridadex.gobi.graphics.opengl.shader;

import android.opengl.GLES20;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import timber.log.Timber;
import no.bridadex.gobi.graphics.opengl.GlUtils;
import no.bridadex.gobi.graphics.opengl.OpenGlException;

@NotThreadSafe
public class ShaderProgram {
    private final int programId;
    private final Map<String, BoundTexture> samplers;

    /**
     * Failures inside linkProgram clean up their own objects; a failure while loading textures
     * also deletes the already linked program before rethrowing.
     */
    public static ShaderProgram create(ProgramSource source) throws OpenGlException {
        int programId = linkProgram(source);
        Map<String, BoundTexture> samplers;
        try {
            samplers = createTextures(programId, source.getTextures());
        } catch (Exception ex) {
            GLES20.glDeleteProgram(programId);
            throw ex;
        }
        return new ShaderProgram(programId, samplers);
    }

    /**
     * Generates all texture names in one call and uses them in set order; i is advanced before
     * create, so each filter gets a distinct name. The map is keyed by sampler name.
     */
    private static Map<String, BoundTexture> createTextures(final int programId, Set<GlFilter> textures) {
        int texCount = textures.size();
        Map<String, BoundTexture> bound = new HashMap<>(texCount);

        if (texCount > 0) {
            int[] textureIds = new int[texCount];
            GLES20.glGenTextures(texCount, textureIds, 0);

            int i = 0;
            try {
                for (GlFilter texture : textures) {
                    int texId = textureIds[i];
                    i += 1;

                    BoundTexture boundTex = BoundTexture.create(programId, texture, texId);
                    Timber.d("Loaded texture %s %s", texture.getName(), texId);

                    bound.put(texture.getName(), boundTex);
                }
            } catch (Exception ex) {
                // Free resources
                Timber.e("Failed to load texture");
                // Releases only the textures bound so far, freeing their units and names before
                // the exception propagates.
                for (BoundTexture t : bound.values()) {
                    t.release();
                }
                throw ex;
            }
        }

        return bound;
    }

    private ShaderProgram(int programId, Map<String, BoundTexture> samplers) {
        this.programId = programId;
        this.samplers = samplers;
    }

    /**
     * glUniform1i acts on the current program, so glUseProgram has to come first.
     */
    public void use() {
        GLES20.glUseProgram(programId);

        if (samplers != null) {
            // Point each sampler at its texture unit
            for (Map.Entry<String, BoundTexture> entry : samplers.entrySet()) {
                // Converts the unit constant to the index a sampler uniform expects, for example
                // GL_TEXTURE2 becomes 2.
                int activeUnit = entry.getValue().getUnit() - GLES20.GL_TEXTURE0;
                int samplerLocation = entry.getValue().getLocation();
                Timber.d("Setting sampler %s to location %s", samplerLocation, activeUnit);
                GLES20.glUniform1i(samplerLocation, activeUnit);
                GlUtils.checkError("Failed to set sampler " + samplerLocation + " to locaiton " + activeUnit);
            }
        }
    }

    public int getId() {
        return programId;
    }

    public void release() {
        GLES20.glDeleteProgram(programId);

        // Release associated textures
        if (samplers != null) {
            for (BoundTexture t : samplers.values()) {
                t.release();
            }
            // Clearing the map means a second release frees no texture twice.
            samplers.clear();
        }
    }

    /**
     * Any type other than GL_VERTEX_SHADER is labelled fragment in messages. A zero handle means
     * creation failed. A failed compile logs the info log and the source, deletes the shader and
     * throws.
     */
    private static int compileShader(int shaderType, String shaderSource) throws OpenGlException {
        int shader;
        String shaderTypeString;
        if (shaderType == GLES20.GL_VERTEX_SHADER) {
            shaderTypeString = "vertex";
        } else {
            shaderTypeString = "fragment";
        }

        shader = GLES20.glCreateShader(shaderType);
        if (shader == 0)
            throw new OpenGlException("Failed to create " + shaderTypeString + " shader");

        GLES20.glShaderSource(shader, shaderSource);
        GlUtils.checkError("Failed to set " + shaderTypeString + " shader source");
        GLES20.glCompileShader(shader);
        GlUtils.checkError("Failed to compile " + shaderTypeString + " shader source");

        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == GLES20.GL_FALSE) {
            String source = shaderSource;
            Timber.d("Failed to compile %s shader: %s\n\n%s", shaderTypeString, GLES20.glGetShaderInfoLog(shader), source);
            GLES20.glDeleteShader(shader);
            GlUtils.checkError("Failed to delete shader " + shader);
            throw new OpenGlException("Failed to compile " + shaderTypeString + " shader");
        } else {
            Timber.d("Compiled %s shader: %s", shaderTypeString, GLES20.glGetShaderInfoLog(shader));
        }

        return shader;
    }

    /**
     * The vertex shader is compiled first and deleted if the fragment shader fails. The finally
     * block flags both shaders for deletion whether or not linking succeeds; GL frees attached
     * shaders only once the program itself is deleted.
     */
    private static int linkProgram(ProgramSource shaderSource) throws OpenGlException {
        // Compile shaders
        final String vertexShaderSource = shaderSource.getVertexSource();
        final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);

        int fragmentShader;
        final String fragmentShaderSource = shaderSource.getFragmentSource();
        try {
            fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
        } catch (Exception ex) {
            GLES20.glDeleteShader(vertexShader);
            throw ex;
        }

        // Create and link program
        int program;
        try {
            program = GLES20.glCreateProgram();
            if (program == 0)
                throw new OpenGlException("Failed to create program");

            GLES20.glAttachShader(program, vertexShader);
            GlUtils.checkError("Failed to attach vertex shader");
            GLES20.glAttachShader(program, fragmentShader);
            GlUtils.checkError("Failed to attach fragment shader");

            GLES20.glLinkProgram(program);
            GlUtils.checkError("Failed to link program");

            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            GlUtils.checkError("Failed to get program link status");
            if (linkStatus[0] == GLES20.GL_FALSE) {
                Timber.e(GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                GlUtils.checkError("Failed to delete program");
                throw new OpenGlException("Failed to link program");
            }
        } finally {
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
        }

        Timber.d("Compiled shader:\nVertex:\n%s\n\nFragment:\n%s", vertexShaderSource, fragmentShaderSource);
        return program;
    }

}
