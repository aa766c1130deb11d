/*
 * Stand-in for the device's EGL binding, on the test classpath only: Robolectric has no EGL,
 * and the platform's EGL10 builds native GL objects when it loads. It declares just what
 * ImageManager uses.
 */
package javax.microedition.khronos.egl;

public interface EGL10 extends EGL {

    Object EGL_DEFAULT_DISPLAY = null;
    int EGL_MAX_PBUFFER_WIDTH = 0x302C;

    EGLDisplay eglGetDisplay(Object nativeDisplay);

    boolean eglInitialize(EGLDisplay display, int[] majorMinor);

    boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig);

    boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value);

    boolean eglTerminate(EGLDisplay display);
}
