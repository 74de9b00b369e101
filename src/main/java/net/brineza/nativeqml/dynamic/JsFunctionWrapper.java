/*
 * Holds a native handle to a script function and lets Java call it through an interface, using
 * dynamic proxies. One factory maps interface method names to separate wrappers, and the other
 * sends every method to a single wrapper. Each proxied call hands its arguments to invokeFunction
 * and returns null, so no value comes back to the Java caller. The native handle is released
 * through deleteFunctionWrapper when the collector finalizes the wrapper.
 */
package net.brineza.nativeqml.dynamic;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

public class JsFunctionWrapper {
    private long m_nativePtr;

    JsFunctionWrapper(long nativePtr) {
        this.m_nativePtr = nativePtr;
    }

    /**
     * The handle stays valid while any proxy that captured this wrapper is reachable, because the
     * proxy's handler holds a reference to the wrapper.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        deleteFunctionWrapper(m_nativePtr);
    }

    public static Object getInterfaceProxy(
        final Map<String, JsFunctionWrapper> functionMap,
        final Class<?> interfaceClass)
    {
        return Proxy.newProxyInstance(
            JsFunctionWrapper.class.getClassLoader(),
            new Class<?>[] { interfaceClass },
            new InvocationHandler() {
                // The args array is null for interface methods without parameters, and it is
                // passed to invokeFunction unchanged.
                public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable
                {
                    String methodName = method.getName();
                    // A method with no entry in the map, or with a null entry, does nothing and
                    // returns null. For example, an interface with onClick and onLongClick, given
                    // only onClick, ignores onLongClick calls.
                    if (functionMap.containsKey(methodName)) {
                        JsFunctionWrapper functionWrapper = functionMap.get(methodName);
                        if (functionWrapper != null)
                            invokeFunction(functionWrapper.m_nativePtr, args);
                    }
                    return null;
                }
            }
        );
    }

    public static Object getInterfaceProxy(
        final JsFunctionWrapper function,
        final Class<?> interfaceClass)
    {
        return Proxy.newProxyInstance(
            JsFunctionWrapper.class.getClassLoader(),
            new Class<?>[] { interfaceClass },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable
                {
                    // Every method of the interface, whatever its name, calls the same function.
                    invokeFunction(function.m_nativePtr, args);
                    return null;
                }
            }
        );
    }

    public static native void deleteFunctionWrapper(long nativePtr);
    public static native void invokeFunction(long nativePtr, Object[] args);
}
