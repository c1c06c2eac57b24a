/*
 * Pairs a vertex and a fragment ShaderSource, fragment first in the constructor, and gives
 * ShaderProgram.create both generated sources and the textures the two shaders need.
 */
package no.bridadex.gobi.graphics.opengl.shader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProgramSource {
    private final ShaderSource fragment;
    private final ShaderSource vertex;

    public ProgramSource(ShaderSource fragment, ShaderSource vertex) {
        this.fragment = fragment;
        this.vertex = vertex;
    }

    public String getVertexSource() {
        return vertex.toSource();
    }

    public String getFragmentSource() {
        return fragment.toSource();
    }

    /**
     * Filters equal by target and name are merged, so a sampler listed in both shaders is uploaded
     * once; HashSet order is unspecified, so the order in which units are reserved is not fixed.
     */
    public Set<GlFilter> getTextures() {
        List<GlFilter> vertexTex = vertex.getTextures();
        List<GlFilter> fragmentTex = fragment.getTextures();
        Set<GlFilter> textures = new HashSet<>(vertexTex.size() + fragmentTex.size());
        textures.addAll(vertexTex);
        textures.addAll(fragmentTex);
        return textures;
    }

}
