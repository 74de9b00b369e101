/*
 * Lets native code call methods and constructors, and read or write public fields, of a Java
 * object or class by name, using loosely typed arguments. The constructor indexes public methods
 * by name once: the non-static methods of the target's runtime class, plus the static methods of
 * the represented class when the target is itself a Class. invokeMethod and newInstance pick the
 * first overload whose arguments convert, run it on the current, UI or background thread, and
 * return the result through methodInvoked with the caller's callbackId. Field access runs
 * synchronously on the calling thread.
 */
package net.brineza.nativeqml.dynamic;

import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.qtproject.qt5.android.QtNative;

public class NativeObjectBridge {
    /**
     * Handle passed back with every methodInvoked callback.
     */
    private final long m_nativePtr;
    private Object m_target;
    private final Class<?> m_targetClass;
    /**
     * Non-static public methods of the target's runtime class, inherited ones included. For a
     * Class target this means the methods of java.lang.Class itself, not those of the represented
     * class.
     */
    private Map<String, List<Method>> m_allMethodsByName = new HashMap<>();
    /**
     * Static public methods of the class a Class target represents. It stays empty for other
     * targets, so static calls on them always log "not found".
     */
    private Map<String, List<Method>> m_allClassMethodsByName = new HashMap<>();
    /**
     * Creates threads as needed, so several background calls on one bridge may run at the same
     * time.
     */
    private Executor m_backgroundExecutor = Executors.newCachedThreadPool();

    public NativeObjectBridge(long nativePtr, Object target) {
        m_nativePtr = nativePtr;
        m_target = target;
        // The target must be non-null. Both maps are filled here only, once.
        m_targetClass = m_target.getClass();

        getMethods(m_targetClass, m_allMethodsByName, false);
        if (m_target instanceof Class)
            getMethods((Class)m_target, m_allClassMethodsByName, true);
    }

    private static void getMethods(
        Class<?> targetClass,
        Map<String, List<Method>> allMethodsByName,
        boolean isStatic)
    {
        // getMethods returns public methods only, inherited ones included, in no guaranteed order.
        // The flag keeps just one kind (static or non-static) per map. Overloads are tried in this
        // order, so when several fit, the order decides which one runs.
        Method[] allMethods = targetClass.getMethods();
        for (Method method: allMethods) {
            boolean methodIsStatic = (method.getModifiers() & Modifier.STATIC) != 0;
            if (methodIsStatic != isStatic)
                continue;

            String methodName = method.getName();

            List<Method> nameOverloads;
            if (!allMethodsByName.containsKey(methodName)) {
                nameOverloads = new ArrayList<>();
                allMethodsByName.put(methodName, nameOverloads);
            }
            else {
                nameOverloads = allMethodsByName.get(methodName);
            }

            nameOverloads.add(method);
        }
    }

    public Object getTarget() {
        return m_target;
    }

    /**
     * Nothing is returned here. The result, null on any failure, reaches native code through
     * methodInvoked with callbackId, later if threadType selects the UI or background thread.
     */
    public void invokeMethod(
        final String methodName,
        final Object parameters,
        final int threadType,
        final long callbackId,
        final boolean isStatic)
    {
        callRunnableOnThread(threadType, new Runnable() {
            public void run() {
                Object result = invokeMethodFrom(
                    methodName,
                    parameters,
                    isStatic ? m_allClassMethodsByName : m_allMethodsByName);
                methodInvoked(m_nativePtr, callbackId, result);
            }
        });
    }

    @Nullable
    private Object invokeMethodFrom(
        String methodName,
        Object parameters,
        Map<String, List<Method>> allMethodsByName)
    {
        // Get parameters as Java array.
        Object[] paramArray;
        // A List supplies the argument array. Any other value, null included, becomes a single
        // argument. A no-parameter method therefore matches only when an empty list is passed.
        if (parameters instanceof List<?>) {
            List<?> paramList = (List<?>) parameters;
            paramArray = paramList.toArray();
        } else {
            paramArray = new Object[] { parameters };
        }

        // Use the first method overload where all given parameters can be converted
        // to the expected formal parameter type.
        List<Method> methods = allMethodsByName.get(methodName);
        if (methods != null) {
            // The first overload with matching arity whose every argument converts is run. For
            // example, with overloads f(String) and f(long) and argument 5, the String overload
            // rejects it and the long overload gets 5L. If the chosen method throws, no later
            // overload is tried.
            for (Method method : methods) {
                Object[] actualParams = convertParams(method.getParameterTypes(), paramArray);
                if (actualParams != null) {
                    // Now call the method on the target object.
                    try {
                        boolean methodIsStatic = (method.getModifiers() & Modifier.STATIC) != 0;
                        // Static methods are called without a receiver and instance methods on
                        // m_target.
                        return methodIsStatic
                            ? method.invoke(null, actualParams)
                            : method.invoke(m_target, actualParams);
                    } catch (Exception e) {
                        Log.w("NativeObject", "Method " + method + " threw Exception.", e);
                        return null;
                    }
                }
            }

            Log.w("NativeObject",
                "No overload for method \"" + methodName
                    + "\" found in class \"" + m_targetClass.getName()
                    + "\" for given parameters.");
        } else {
            Log.w("NativeObject",
                "Method \"" + methodName
                    + "\" not found in class \"" + m_targetClass.getName() + "\".");
        }
        return null;
    }

    public void newInstance(
        final Object parameters,
        final int threadType,
        final long callbackId)
    {
        // Only Class targets can be instantiated: otherwise warn and schedule nothing.
        if (!(m_target instanceof Class)) {
            Log.w("NativeObject", "newInstance() can only be called on Class objects.");
            // No methodInvoked callback is made for this callbackId.
            return;
        }

        callRunnableOnThread(threadType, new Runnable() {
            public void run() {
                Object result = doCreateInstance(parameters);
                methodInvoked(m_nativePtr, callbackId, result);
            }
        });
    }

    private Object doCreateInstance(Object parameters)
    {
        // Get parameters as Java array.
        Object[] paramArray;
        if (parameters instanceof List<?>) {
            List<?> paramList = (List<?>) parameters;
            paramArray = paramList.toArray();
        } else {
            paramArray = new Object[] { parameters };
        }

        // Use the first matching constructor overload like above.
        Class<?> classType = (Class<?>)m_target;
        // Only public constructors are considered, in no guaranteed order.
        Constructor<?>[] constructors = classType.getConstructors();

        for (Constructor<?> ctor: constructors) {
            Object[] actualParams = convertParams(ctor.getParameterTypes(), paramArray);
            if (actualParams != null) {
                // Now create the object using the found constructor.
                try {
                    return ctor.newInstance(actualParams);
                } catch (Exception e) {
                    Log.w("NativeObject", "Constructor " + ctor + " threw Exception.", e);
                    // A throwing constructor ends the search, and the "No overload" warning is
                    // logged after the exception warning.
                    break;
                }
            }
        }
        Log.w("NativeObject",
            "No overload for constructor found in class \""
                + classType.getSimpleName() + "\" for given parameters.");
        return null;
    }

    public Object getField(String name)
    {
        // For a Class target m_targetClass is java.lang.Class, so use getStaticField to reach
        // fields of the represented class.
        return getFieldFrom(m_targetClass, name);
    }

    public Object getStaticField(String name)
    {
        // A non-Class target gives null with no warning, which looks the same as a field holding
        // null.
        if (!(m_target instanceof Class))
            return null;

        return getFieldFrom((Class)m_target, name);
    }

    private Object getFieldFrom(Class<?> targetClass, String name) {
        try {
            // getField finds public fields only, inherited ones included. Static fields are read
            // without a receiver and the rest from m_target, and each failure is logged and gives
            // null.
            Field javaField = targetClass.getField(name);
            boolean isStatic = (javaField.getModifiers() & Modifier.STATIC) != 0;
            return isStatic
                ? javaField.get(null)
                : javaField.get(m_target);
        } catch (NoSuchFieldException e) {
            Log.w("NativeObject",
                "No field \"" + name + "\" found in class \"" + targetClass.getName() + "\".");
        } catch (IllegalAccessException e) {
            Log.w("NativeObject",
                "Field \"" + name + "\" in class \"" + targetClass.getName() + "\" is not accessible.");
        }
        return null;
    }

    public void setField(String name, Object value) {
        setFieldFrom(m_targetClass, name, value);
    }

    public void setStaticField(String name, Object value) {
        if (!(m_target instanceof Class))
            return;

        setFieldFrom((Class)m_target, name, value);
    }

    private void setFieldFrom(Class<?> targetClass, String name, Object value) {
        try {
            Field javaField = targetClass.getField(name);
            // A null result means failure only when the value was non-null, so an explicit null is
            // still stored. For example, 2.5 set on an int field is stored as 2.
            Object converted = convert(value, javaField.getType());
            if (converted != null || value == null) {
                boolean isStatic = (javaField.getModifiers() & Modifier.STATIC) != 0;
                if (isStatic)
                    javaField.set(null, converted);
                else
                    javaField.set(m_target, converted);
            }
            else {
                Log.w("NativeObject",
                    "Value of type " + value.getClass().getSimpleName()
                        + " cannot be set to field of type "
                        + javaField.getType().getSimpleName() + ".");
            }
        } catch (NoSuchFieldException e) {
            Log.w("NativeObject",
                "No field \"" + name + "\" found in class \"" + targetClass.getName() + "\".");
        } catch (IllegalAccessException e) {
            Log.w("NativeObject",
                "Field \"" + name + "\" in class \"" + targetClass.getName()
                + "\" is not accessible.");
        }
    }

    private static Object[] convertParams(
        final Class<?>[] formalParams,
        final Object[] actualParams)
    {
        // Arity must match exactly: varargs and missing arguments are not handled.
        if (formalParams.length != actualParams.length)
            return null;

        Object[] result = new Object[actualParams.length];
        int index = 0;
        for (Class<?> formalParamType: formalParams) {
            // Check if the provided parameter is convertible to the needed parameter type.
            // We allow impedance mismatches in the parameter types to allow passing Integers to a
            // Java method expecting a short for example. But this code is still very strict to
            // avoid surprising semantics.
            Object actualParam = actualParams[index];
            Object converted = convert(actualParam, formalParamType);
            // A null argument is accepted for any parameter type. index walks both arrays in step.
            if (converted != null || actualParam == null) {
                result[index] = converted;
                ++index;
            } else {
                return null;
            }
        }
        return result;
    }

    private static Object convert(Object actualParam, Class<?> formalParamType) {
        // Null, and any value already assignable to the formal type, passes through unchanged
        // before any conversion is tried.
        if (actualParam == null || formalParamType.isAssignableFrom(actualParam.getClass())) {
            return actualParam;
        }
        // The xxxValue calls truncate and can wrap. For example, 300.7 for a byte parameter
        // becomes 300 and then 44. A number aimed at any other type, such as char or String, falls
        // through and is rejected unless the type is an interface.
        if (actualParam instanceof Number) {
            // The actual parameter is convertible to all number classes, so convert it
            // to the formal parameter.
            Number number = (Number) actualParam;
            if (formalParamType == int.class || formalParamType == Integer.class)
                return number.intValue();
            else if (formalParamType == long.class || formalParamType == Long.class)
                return number.longValue();
            else if (formalParamType == short.class || formalParamType == Short.class)
                return number.shortValue();
            else if (formalParamType == byte.class || formalParamType == Byte.class)
                return number.byteValue();
            else if (formalParamType == float.class || formalParamType == Float.class)
                return number.floatValue();
            else if (formalParamType == double.class || formalParamType == Double.class)
                return number.doubleValue();
        } else if (actualParam instanceof Boolean) {
            // A Boolean converts only to boolean types: no numeric or string form is accepted.
            if (formalParamType == boolean.class || formalParamType == Boolean.class)
                return actualParam;
        } else if (actualParam instanceof List<?>) {
            if (formalParamType.isArray()) {
                // Convert JS array to a Java object array.
                List<?> list = (List<?>) actualParam;
                try {
                    // Elements are copied into a new array of the component type. An element that
                    // does not fit throws and rejects the overload, and so does a primitive array
                    // type such as int[], because its array cannot be cast to Object[].
                    return list.toArray((Object[]) Array.newInstance(formalParamType.getComponentType(), 0));
                } catch (Exception e) {
                    return null;
                }
            }
        }

        // Only interface parameters take functions. A single function backs every method. A Map
        // keeps its function-valued entries keyed by their key strings and drops the rest, and a
        // map with no functions is rejected.
        if (formalParamType.isInterface()) {
            if (actualParam instanceof JsFunctionWrapper) {
                return JsFunctionWrapper.getInterfaceProxy(
                    (JsFunctionWrapper)actualParam, formalParamType);
            }
            else if (actualParam instanceof Map) {
                Map<String, JsFunctionWrapper> functionMap = new HashMap<>();
                for (Map.Entry<?, ?> entry: ((Map<?, ?>)actualParam).entrySet()) {
                    if (entry.getValue() instanceof JsFunctionWrapper) {
                        functionMap.put(entry.getKey().toString(),
                            (JsFunctionWrapper)entry.getValue());
                    }
                }
                if (functionMap.size() > 0) {
                    return JsFunctionWrapper.getInterfaceProxy(
                        functionMap, formalParamType);
                }
            }
        }

        // Incompatible types.
        return null;
    }

    private void callRunnableOnThread(int threadType, Runnable runnable) {
        // THREAD_CURRENT runs before the caller returns. THREAD_UI posts to the activity's UI
        // thread, and THREAD_BACKGROUND uses the shared pool. Any other value matches no case, so
        // the runnable never runs and no callback follows.
        switch (threadType) {
        case THREAD_CURRENT:
            runnable.run();
            break;

        case THREAD_UI:
            QtNative.activity().runOnUiThread(runnable);
            break;

        case THREAD_BACKGROUND:
            m_backgroundExecutor.execute(runnable);
            break;
        }
    }

    public static native void methodInvoked(long nativePtr, long callbackId, Object result);

    /**
     * The values accepted for threadType. Anything else is ignored by callRunnableOnThread.
     */
    private static final int THREAD_CURRENT = 0;
    private static final int THREAD_UI = 1;
    private static final int THREAD_BACKGROUND = 2;
}
