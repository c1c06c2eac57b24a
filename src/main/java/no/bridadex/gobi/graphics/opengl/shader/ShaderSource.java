/*
 * Holds the parts of one GLSL shader, with null strings replaced by empty ones and a null texture
 * list by an empty list. toSource joins them around fixed lines that enable external images and
 * declare u_sampler.
 */
package no.bridadex.gobi.graphics.opengl.shader;

import java.util.ArrayList;
import java.util.List;

public class ShaderSource {
    private final String version;
    private final String extensions;
    private final String declarations;
    private final String body;
    private final List<GlFilter> textures;

    public ShaderSource(String version, String extensions, String declarations, String body, List<GlFilter> textures) {
        this.version  = version     != null ? version     : "";
        this.extensions = extensions != null ? extensions : "";
        this.declarations = declarations != null ? declarations : "";
        this.body = body != null ? body : "";
        this.textures = textures != null ? textures : new ArrayList<>(0);
    }

    public String getVersion() {
        return version;
    }

    public String getExtensions() {
        return extensions;
    }

    public String getDeclarations() {
        return declarations;
    }

    public String getBody() {
        return body;
    }

    /**
     * Emits, in order: the version line, the external-image extension, the caller's extensions,
     * the u_sampler declaration, the declarations, and the body wrapped in main. For example,
     * version "100" with body "x;" gives "#version 100" and ends with "void main(void){\nx;\n}".
     */
    public String toSource() {
        return "#version " + getVersion() +
            "\n#extension GL_OES_EGL_image_external : require\n" + getExtensions() +
            "\nuniform samplerExternalOES u_sampler;\n" +
            getDeclarations() +
            "\nvoid main(void){\n" + getBody() + "\n}\n";
    }

    public List<GlFilter> getTextures() {
        return textures;
    }

}
