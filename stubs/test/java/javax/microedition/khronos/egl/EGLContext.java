/*
 * Stand-in for the device's EGL binding, on the test classpath only: getEGL answers like a
 * device with one config whose largest pbuffer is 2048 pixels wide.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

public abstract class EGLContext {

    private static final int MAX_PBUFFER_WIDTH = 2048;

    public static EGL getEGL() {
        return (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "eglGetDisplay":
                    return null;
                case "eglGetConfigs":
                    ((int[]) args[3])[0] = 1;
                    return true;
                case "eglGetConfigAttrib":
                    ((int[]) args[3])[0] = (Integer) args[2] == EGL10.EGL_MAX_PBUFFER_WIDTH ? MAX_PBUFFER_WIDTH : 0;
                    return true;
                default:
                    return true;
            }
        });
    }
}
