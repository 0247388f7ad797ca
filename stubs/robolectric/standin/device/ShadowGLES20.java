// Stand-in for the GPU behind android.opengl.GLES20, whose natives answer defaults under
// Robolectric (so shaders would "fail to compile"). Registered in robolectric.properties: object
// names come from a counter, shaders compile and programs link, info logs are empty, framebuffers
// are complete; every other call keeps Robolectric's default (draws nothing).
package standin.device;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.IntBuffer;

/**
 * Hands out every object name, uniform location and attribute location from one shared static
 * counter, so values are unique across kinds and never reused, unlike a real driver, which may
 * reuse deleted names.
 */
@Implements(GLES20.class)
public class ShadowGLES20 {
    private static int names = 0;

    @Implementation
    protected static synchronized int glCreateShader(int type) {
        return ++names;
    }

    @Implementation
    protected static synchronized int glCreateProgram() {
        return ++names;
    }

    @Implementation
    protected static synchronized int glGetUniformLocation(int program, String name) {
        // Any uniform name gets a fresh positive location here, unlike real GLES20, which returns
        // -1 for a name the program lacks.
        return ++names;
    }

    @Implementation
    protected static synchronized int glGetAttribLocation(int program, String name) {
        return ++names;
    }

    private static synchronized void gen(int n, int[] out, int offset) {
        for (int i = 0; i < n; i++) out[offset + i] = ++names;
    }

    private static synchronized void gen(int n, IntBuffer out) {
        for (int i = 0; i < n; i++) out.put(out.position() + i, ++names);
    }

    @Implementation
    protected static void glGenTextures(int n, int[] out, int offset) {
        gen(n, out, offset);
    }

    @Implementation
    protected static void glGenTextures(int n, IntBuffer out) {
        gen(n, out);
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] out, int offset) {
        gen(n, out, offset);
    }

    @Implementation
    protected static void glGenBuffers(int n, IntBuffer out) {
        gen(n, out);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] out, int offset) {
        gen(n, out, offset);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, IntBuffer out) {
        gen(n, out);
    }

    @Implementation
    protected static void glGenRenderbuffers(int n, int[] out, int offset) {
        gen(n, out, offset);
    }

    @Implementation
    protected static void glGenRenderbuffers(int n, IntBuffer out) {
        gen(n, out);
    }

    /** COMPILE_STATUS and LINK_STATUS answer true; counts of active uniforms and attributes 0. */
    private static int status(int pname) {
        return pname == GLES20.GL_COMPILE_STATUS || pname == GLES20.GL_LINK_STATUS ? GLES20.GL_TRUE : 0;
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        params[offset] = status(pname);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        params.put(params.position(), status(pname));
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        params[offset] = status(pname);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        params.put(params.position(), status(pname));
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        return "";
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        return "";
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        return GLES20.GL_FRAMEBUFFER_COMPLETE;
    }

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_VERSION ? "OpenGL ES 2.0" : "";
    }
}
