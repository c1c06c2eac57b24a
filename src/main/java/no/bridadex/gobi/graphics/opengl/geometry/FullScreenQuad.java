/*
 * Builds a quad that covers all of clip space, from -1 to 1 on both axes, with matching texture
 * coordinates, and copies it once into direct native-order buffers in the constructor. draw feeds
 * those buffers to two attribute locations given by the caller and renders the quad as two indexed
 * triangles, so the caller must have its shader program in use first.
 */
package no.bridadex.gobi.graphics.opengl.geometry;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class FullScreenQuad
{

    private static final float[] VERTEX_POSITIONS = new float[] {
        1,  1,
        -1,  1,
        -1, -1,
        1, -1,
    };
    /**
     * The t coordinate runs opposite to y: vertex 0 at clip (1, 1) gets texture (1, 0), so the top
     * of the screen samples t = 0.
     */
    private static final float[] TEX_COORDS = new float[] {
        1, 0,
        0, 0,
        0, 1,
        1, 1,
    };
    /**
     * The triangles 0-1-2 and 0-2-3 share the diagonal from vertex 0 to vertex 2 and together
     * cover the square.
     */
    private static final short[] INDICES = new short[]
    {
        0, 1, 2,
        0, 2, 3,
    };

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private ShortBuffer indexBuffer;

    public FullScreenQuad()
    {
        // Each float takes four bytes, and GL reads these client arrays from native memory, so the
        // buffers are direct and in native byte order.
        final ByteBuffer bb = ByteBuffer.allocateDirect(VERTEX_POSITIONS.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(VERTEX_POSITIONS);
        vertexBuffer.position(0);

        final ByteBuffer ttb = ByteBuffer.allocateDirect(TEX_COORDS.length * 4);
        ttb.order(ByteOrder.nativeOrder());
        texCoordBuffer = ttb.asFloatBuffer();
        texCoordBuffer.put(TEX_COORDS);
        texCoordBuffer.position(0);

        ByteBuffer dlb = ByteBuffer.allocateDirect(INDICES.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        indexBuffer = dlb.asShortBuffer();
        indexBuffer.put(INDICES);
        indexBuffer.position(0);
    }

    public void draw(final int positionAttrib, final int texCoordAttrib)
    {
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);

        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

        // Draw the square
        GLES20.glDrawElements(
            GLES20.GL_TRIANGLES, INDICES.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer
        );

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
    }

}
