/* Stand-in for the vendor beauty-filter module com.bradanex.beauty (its native code and GL filters cannot load here), written from the app's calls. */
package com.bradanex.beauty.GPUImage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A shader program. There is no GL here: link() reads the declarations of the two shaders, and
 * attribute and uniform locations are the declaration order (vertex shader attributes; uniforms of
 * the vertex then the fragment shader), -1 for a name that is not declared.
 */
public class EcGPUImageProgram {
    private static final Pattern ATTRIBUTE = Pattern.compile("\\battribute\\s+\\w+\\s+(\\w+)\\s*;");
    private static final Pattern UNIFORM = Pattern.compile("\\buniform\\s+(?:\\w+\\s+)?\\w+\\s+(\\w+)\\s*;");

    private final String vertexShader;
    private final String fragmentShader;
    private final List<String> attributes = new ArrayList<>();
    private final List<String> uniforms = new ArrayList<>();
    private boolean linked;
    private boolean inUse;

    public EcGPUImageProgram(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public void link() {
        attributes.clear();
        uniforms.clear();
        collect(ATTRIBUTE, vertexShader, attributes);
        collect(UNIFORM, vertexShader, uniforms);
        collect(UNIFORM, fragmentShader, uniforms);
        linked = true;
    }

    public int attributeIndex(String name) {
        return attributes.indexOf(name);
    }

    public int uniformIndex(String name) {
        return uniforms.indexOf(name);
    }

    public void use() {
        inUse = linked;
    }

    public void destroy() {
        linked = false;
        inUse = false;
        attributes.clear();
        uniforms.clear();
    }

    private static void collect(Pattern pattern, String source, List<String> names) {
        if (source == null) {
            return;
        }
        Matcher matcher = pattern.matcher(source);
        while (matcher.find()) {
            if (!names.contains(matcher.group(1))) {
                names.add(matcher.group(1));
            }
        }
    }
}
