/*
 * Stand-in for the host's C++ side (the Qt app's native code), which implements the project's
 * `native` methods. Robolectric shadows, listed in robolectric.properties, receive each native call
 * and keep it, in order, with its arguments, for the example and the tests to read.
 */
package host;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brineza.helper.NativeUtils;
import net.brineza.nativeqml.dynamic.DynamicNativeViewItem;
import net.brineza.nativeqml.dynamic.JsFunctionWrapper;
import net.brineza.nativeqml.dynamic.NativeObjectBridge;
import net.brineza.nativeqml.items.NativeButtonItem;
import net.brineza.nativeqml.items.NativeListViewItem;
import net.brineza.plugins.branch.BranchItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeHost {
    /** One native call: the method's name and its arguments. */
    public static class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object... args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    /** The class name that the QML side set for each DynamicNativeViewItem pointer. */
    public static final Map<Long, String> viewClassNames = new HashMap<>();

    static synchronized void record(String name, Object... args) {
        calls.add(new Call(name, args));
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The calls of one native method, in order. */
    public static synchronized List<Call> calls(String name) {
        List<Call> result = new ArrayList<>();
        for (Call call : calls) {
            if (call.name.equals(name))
                result.add(call);
        }
        return result;
    }

    public static synchronized void clear() {
        calls.clear();
        viewClassNames.clear();
    }

    @Implements(value = NativeUtils.class, isInAndroidSdk = false)
    public static class NativeUtilsNatives {
        @Implementation
        protected static void alertDialogCallback(long callbackId, boolean success) {
            record("alertDialogCallback", callbackId, success);
        }

        @Implementation
        protected static void alertSheetCallback(long callbackId, int clickedButtonIndex) {
            record("alertSheetCallback", callbackId, clickedButtonIndex);
        }

        @Implementation
        protected static void datePickerCallback(long callbackId, boolean success, int year, int month, int day) {
            record("datePickerCallback", callbackId, success, year, month, day);
        }

        @Implementation
        protected static void messageBoxCallback(long callbackReference, boolean buttonPressed) {
            record("messageBoxCallback", callbackReference, buttonPressed);
        }

        @Implementation
        protected static void textInputCallback(long callbackId, boolean buttonPressed, String input) {
            record("textInputCallback", callbackId, buttonPressed, input);
        }

        @Implementation
        protected static void cameraImageCallback(long callbackId, boolean success, String imagePath) {
            record("cameraImageCallback", callbackId, success, imagePath);
        }

        @Implementation
        protected static void photosPermissionGranted(long callbackId) {
            record("photosPermissionGranted", callbackId);
        }

        @Implementation
        protected static void contactsPermissionGranted(long callbackId) {
            record("contactsPermissionGranted", callbackId);
        }

        @Implementation
        protected static void storeContactsFinished(long callbackId) {
            record("storeContactsFinished", callbackId);
        }

        @Implementation
        protected static void phoneNumberPermissionGranted(long callbackId) {
            record("phoneNumberPermissionGranted", callbackId);
        }
    }

    @Implements(value = NativeButtonItem.class, isInAndroidSdk = false)
    public static class NativeButtonItemNatives {
        @Implementation
        protected static void onClicked(long nativePtr) {
            record("onClicked", nativePtr);
        }
    }

    @Implements(value = NativeListViewItem.class, isInAndroidSdk = false)
    public static class NativeListViewItemNatives {
        @Implementation
        protected static void listItemCreated(long nativePtr, int oldIndex, int newIndex) {
            record("listItemCreated", nativePtr, oldIndex, newIndex);
        }

        @Implementation
        protected static void listScrollOffsetChanged(long nativePtr, int index, int top) {
            record("listScrollOffsetChanged", nativePtr, index, top);
        }
    }

    @Implements(value = DynamicNativeViewItem.class, isInAndroidSdk = false)
    public static class DynamicNativeViewItemNatives {
        @Implementation
        protected static void viewCreated(long nativePtr, View view) {
            record("viewCreated", nativePtr, view);
        }

        @Implementation
        protected static String viewClassName(long nativePtr) {
            record("viewClassName", nativePtr);
            synchronized (NativeHost.class) {
                return viewClassNames.get(nativePtr);
            }
        }
    }

    @Implements(value = JsFunctionWrapper.class, isInAndroidSdk = false)
    public static class JsFunctionWrapperNatives {
        @Implementation
        protected static void deleteFunctionWrapper(long nativePtr) {
            record("deleteFunctionWrapper", nativePtr);
        }

        @Implementation
        protected static void invokeFunction(long nativePtr, Object[] args) {
            record("invokeFunction", nativePtr, args == null ? null : Arrays.asList(args));
        }
    }

    @Implements(value = NativeObjectBridge.class, isInAndroidSdk = false)
    public static class NativeObjectBridgeNatives {
        @Implementation
        protected static void methodInvoked(long nativePtr, long callbackId, Object result) {
            record("methodInvoked", nativePtr, callbackId, result);
        }
    }

    @Implements(value = BranchItem.class, isInAndroidSdk = false)
    public static class BranchItemNatives {
        @Implementation
        protected static void onReferralReceived(long cppPointer, Map<String, Object> referralParams) {
            record("onReferralReceived", cppPointer, referralParams);
        }
    }
}
