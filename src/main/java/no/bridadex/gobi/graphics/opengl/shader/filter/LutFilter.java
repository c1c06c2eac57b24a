/*
 * Generates a GLSL ES 1.00 fragment shader that recolours each pixel through one of several
 * lookup-table textures, each laid out as an 8 by 8 grid of tiles indexed by the blue channel, and
 * pairs it with a full-screen vertex shader. The table used at a pixel depends on its horizontal
 * texture coordinate minus u_lut_position. The LutPositionUniform returned by getLutPosition can
 * therefore slide the split between tables across the screen.
 */
package no.bridadex.gobi.graphics.opengl.shader.filter;

import java.util.List;

import no.bridadex.gobi.graphics.opengl.shader.GlFilter;
import no.bridadex.gobi.graphics.opengl.shader.ShaderFilter;
import no.bridadex.gobi.graphics.opengl.shader.ShaderSource;
import no.bridadex.gobi.graphics.opengl.shader.uniform.LutPositionUniform;

public class LutFilter extends ShaderFilter
{

    private static final ShaderSource BASE_SHADER = new ShaderSource(
        "100",
        "precision mediump float;\n",
        """
            attribute vec2 a_position;
            attribute vec2 a_texCoord;
            varying vec2 v_texCoord;
            uniform highp float u_lut_position;
            varying float lutLeft;
            varying float lutRight;
            """,
        "gl_Position = vec4(a_position, 0, 1);\nv_texCoord = a_texCoord;\n",
        null
    );
    private final LutPositionUniform lutPosition;

    public LutFilter(final List<GlFilter> luts, final int lutSize)
    {
        // buildShader is static because it runs inside the super call, before any field of this
        // object is set.
        super(buildShader(luts, lutSize), BASE_SHADER);
        if (luts.size() == 0)
        {
            throw new IllegalArgumentException("Must use 1 or more LUT textures");
        }
        // This name must match the uniform that buildShader declares, or bind finds no location
        // for it.
        lutPosition = new LutPositionUniform("u_lut_position");
    }

    public LutPositionUniform getLutPosition()
    {
        return lutPosition;
    }

    private static ShaderSource buildShader(final List<GlFilter> luts, final int lutSize)
    {
        final int lutCount = luts.size();
        if (lutCount == 0)
        {
            throw new IllegalArgumentException("Must use 1 or more LUT textures");
        }

        final StringBuilder uniformBuilder = new StringBuilder();
        uniformBuilder.append("varying vec2 v_texCoord;\n");
        uniformBuilder.append("uniform float ").append("u_lut_position").append(";\n");
        for (final GlFilter lut : luts)
        {
            uniformBuilder.append("uniform sampler2D ").append(lut.getName()).append(";\n");
        }

        // The blue channel, scaled to 0..63, picks the tile. For blue 0.5, blueColor is 31.5:
        // floor 31 gives quad1 (7, 3) and ceil 32 gives quad2 (0, 4). Red and green then pick the
        // point inside each tile, inset by 0.5/512 on each side, and the two samples are later
        // mixed by fract(blueColor), here 0.5.
        String mainFunc = """
            vec3 textureColor = texture2D(u_sampler, v_texCoord).rgb;
            float blueColor = textureColor.b * 63.0;
            vec2 quad1;
            quad1.y = floor(floor(blueColor) / 8.0);
            quad1.x = floor(blueColor) - (quad1.y * 8.0);
            vec2 quad2;
            quad2.y = floor(ceil(blueColor) / 8.0);
            quad2.x = ceil(blueColor) - (quad2.y * 8.0);
            vec2 texPos1;
            texPos1.x = (quad1.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);
            texPos1.y = (quad1.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);
            vec2 texPos2;
            texPos2.x = (quad2.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);
            texPos2.y = (quad2.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);
            float border = fract(u_lut_position);
            float selectedLut = floor(mod(v_texCoord.x - u_lut_position, %s.0));
            vec4 newColor1;
            vec4 newColor2;
            if (selectedLut <= 0.5) {
                newColor1 = texture2D(%s, texPos1);
                newColor2 = texture2D(%s, texPos2);
            }\s""".formatted(
                lutCount,
                luts.get(0).getName(),
                luts.get(0).getName()
        );

        // selectedLut is a whole number from 0 to count - 1, so the chain maps 0 to the first
        // texture, i to texture i, and the final else to the last. With one texture, mod(..., 1.0)
        // always floors to 0 and only the first branch is generated. With three textures, x 0.3
        // and position 0.6 give mod(-0.3, 3.0) = 2.7, which floors to 2, the third texture.
        if (luts.size() > 2) {
            final int maxIndex = luts.size() - 1;
            for (int i = 1; i < maxIndex; i++) {
                mainFunc += """
                    else if (selectedLut <= %s.5) {
                        newColor1 = texture2D(%s, texPos1);
                        newColor2 = texture2D(%s, texPos2);
                    }\s
                    """.formatted(
                        i,
                        luts.get(i).getName(),
                        luts.get(i).getName()
                );
            }
            mainFunc += """
                else {
                    newColor1 = texture2D(%s, texPos1);
                    newColor2 = texture2D(%s, texPos2);
                }
                """.formatted(
                    luts.get(maxIndex).getName(),
                    luts.get(maxIndex).getName()
            );
        } else if (luts.size() == 2) {
            mainFunc += """
                else {
                    newColor1 = texture2D(%s, texPos1);
                    newColor2 = texture2D(%s, texPos2);
                }
                """.formatted(
                    luts.get(1).getName(),
                    luts.get(1).getName()
            );
        }

        // Blends the samples from the two neighbouring tiles by the fractional blue index and
        // forces alpha to 1.
        mainFunc += """

            vec4 newColor = mix(newColor1, newColor2, fract(blueColor));
            newColor.a = 1.0;
            gl_FragColor = newColor;
            """;

        final String constants = """
            precision highp float;
            const int lutSize = %s;
            """.formatted(
            lutSize
        );

        return new ShaderSource("100", constants, uniformBuilder.toString(), mainFunc, luts);
    }

}
