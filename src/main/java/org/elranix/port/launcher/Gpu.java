/*
 * Finds the GPU vendor, renderer and supported compressed texture formats by creating a throwaway
 * 1×1 off-screen OpenGL ES 2 context and reading its strings. get caches the result in a static
 * field under the class lock, so the EGL work runs at most once per process. An EGL call that
 * fails, a runtime exception or a linkage error yields a Gpu with empty names and null formats
 * instead of throwing. version packs a dotted version string into Vulkan's integer form.
 */
package org.elranix.port.launcher;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

/** The device's GPU as OpenGL ES names it, asked once per process. */
final class Gpu {
    /**
     * Cached answer; null until the first get.
     */
    private static Gpu asked;

    final String vendor;
    final String renderer;
    /** The compressed texture formats the GPU takes, as TextureFormats bits; null when unknown. */
    final Long formats;

    private Gpu(String vendor, String renderer, Long formats) {
        this.vendor = vendor;
        this.renderer = renderer;
        this.formats = formats;
    }

    boolean qualcomm() {
        // True when the vendor mentions Qualcomm or the renderer mentions Adreno, ignoring case;
        // the empty names from a failed probe give false.
        return vendor.toLowerCase(java.util.Locale.ROOT).contains("qualcomm")
                || renderer.toLowerCase(java.util.Locale.ROOT).contains("adreno");
    }

    static synchronized Gpu get(Context context) {
        // Synchronized, so callers arriving together on the first call do not each create an EGL
        // context.
        if (asked == null) asked = ask();
        return asked;
    }

    /** Vulkan's packed form of a version such as "1.1" or "1.3.250"; 0 when there is none. */
    static int version(String version) {
        String[] parts = version.split("\\.");
        int[] numbers = new int[3];
        try {
            // Missing parts stay 0 and parts past the third are ignored, so "1.1" packs as 1.1.0;
            // an empty string splits to one empty part, fails parsing and gives 0.
            for (int i = 0; i < parts.length && i < 3; i++) numbers[i] = Integer.parseInt(parts[i].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
        // Major sits at bit 22 and up, minor in bits 12 to 21 and patch in the low 12 bits;
        // 1.3.250 gives 4194304 + 12288 + 250 = 4206842.
        return numbers[0] << 22 | numbers[1] << 12 | numbers[2];
    }

    /** Makes a small off-screen ES 2 context and reads its strings. */
    private static Gpu ask() {
        EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Needs a config that supports ES 2 and pbuffer surfaces; without one there is no
            // context to query.
            if (!EGL14.eglInitialize(display, version, 0, version, 1)
                    || !EGL14.eglChooseConfig(display, new int[] {EGL14.EGL_RENDERABLE_TYPE,
                            EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                            EGL14.EGL_NONE}, 0, configs, 0, 1, count, 0)
                    || count[0] == 0) {
                return new Gpu("", "", null);
            }
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // A 1×1 pbuffer is enough because only strings are read and nothing is drawn.
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            try {
                if (!EGL14.eglMakeCurrent(display, surface, surface, context)) return new Gpu("", "", null);
                // String.valueOf makes a null result "null", so the contains checks below never
                // throw.
                String extensions = String.valueOf(GLES20.glGetString(GLES20.GL_EXTENSIONS));
                String es = String.valueOf(GLES20.glGetString(GLES20.GL_VERSION));
                // BC comes from the S3TC extension, ETC2 from any ES 3 context, where it is core,
                // and ASTC from its own extension.
                long formats = (extensions.contains("texture_compression_s3tc") ? TextureFormats.BC : 0)
                        | (es.startsWith("OpenGL ES 3") ? TextureFormats.ETC2 : 0)
                        | (extensions.contains("texture_compression_astc") ? TextureFormats.ASTC : 0);
                return new Gpu(String.valueOf(GLES20.glGetString(GLES20.GL_VENDOR)),
                        String.valueOf(GLES20.glGetString(GLES20.GL_RENDERER)), formats);
            } finally {
                // Unbinds the context before destroying it, so the context and surface can be
                // released.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, context);
            }
        } catch (RuntimeException | LinkageError e) {
            Log.w("Launcher", "GPU strings: " + e);
            return new Gpu("", "", null);
        } finally {
            // Terminates the display on every path once eglGetDisplay has returned one.
            if (display != EGL14.EGL_NO_DISPLAY) EGL14.eglTerminate(display);
        }
    }
}
