/*
 * Provides one shared filter whose shaders copy the input texture onto the quad unchanged. It is
 * created lazily through a holder class: ShaderHolder is initialised once, on the first
 * getInstance call.
 */
package no.bridadex.gobi.graphics.opengl.shader.filter;

import no.bridadex.gobi.graphics.opengl.shader.ShaderFilter;
import no.bridadex.gobi.graphics.opengl.shader.ShaderSource;

public final class PassthroughFilter extends ShaderFilter
{

    private PassthroughFilter()
    {
        super(ShaderHolder.FRAGMENT_SHADER, ShaderHolder.VERTEX_SHADER);
    }

    public static PassthroughFilter getInstance()
    {
        return ShaderHolder.INSTANCE;
    }

    private static final class ShaderHolder
    {

        private static final ShaderSource FRAGMENT_SHADER = new ShaderSource(
                "100",
                "precision mediump float;",
                "uniform highp float u_time;\nvarying vec2 v_texCoord;",
                "gl_FragColor = texture2D(u_sampler, v_texCoord);\n",
                null
        );
        private static final ShaderSource VERTEX_SHADER = new ShaderSource(
                "100",
                null,
                "attribute vec2 a_position;\nattribute vec2 a_texCoord;\nvarying vec2 v_texCoord;\n",
                "gl_Position = vec4(a_position, 0, 1); \nv_texCoord = a_texCoord;",
                null
        );

        /**
         * INSTANCE comes after both sources because static fields initialise in textual order;
         * placed earlier, the constructor would receive null sources.
         */
        public static final PassthroughFilter INSTANCE = new PassthroughFilter();
    }

}
