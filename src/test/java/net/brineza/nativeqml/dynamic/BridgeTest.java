/*
 * Exercises NativeObjectBridge, which wraps a Java object or class under an id and lets QML call
 * methods, create instances and read or write fields. invokeMethod takes a method name, the
 * arguments as a list or a single value, a thread mode, a callback id and a static flag. Results
 * come back through the recorded methodInvoked call as bridge id, callback id and value. Target
 * supplies overloads, an array parameter, static members, a listener parameter and a throwing
 * method, and JsFunctionWrapper stands in for JavaScript functions passed where a Java interface
 * is expected.
 */
package net.brineza.nativeqml.dynamic;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.NativeHost;

import net.brineza.AppHarness;

import org.junit.Test;

import static org.junit.Assert.*;

public class BridgeTest extends AppHarness {
    /**
     * Thread modes for invokeMethod: run in the calling thread, post to the main looper, or run on
     * another thread; the value 7 in the thread test schedules nothing.
     */
    private static final int CURRENT = 0, UI = 1, BACKGROUND = 2;

    /**
     * Two methods, so that a map of functions can implement them by name and a single function can
     * implement both.
     */
    public interface Listener {
        void changed(String value);
        void closed();
    }

    /** A Java object as QML reaches it through the bridge. */
    public static class Target {
        /**
         * Static so a class bridge can read and write it; tests that change it set it back, since
         * it outlives the test.
         */
        public static String label = "start";
        public int count;
        public String name;
        public String thread;

        public Target() {}
        public Target(String name) { this.name = name; }

        public int add(int a, int b) { return a + b; }
        public String add(String a, String b) { return a + b; }
        public long twice(long value) { return 2 * value; }
        public String join(String[] parts) { return String.join("-", parts); }
        public String where() { return Thread.currentThread().getName(); }
        public static String hello(String name) { return "hello " + name; }
        public void notify(Listener listener) {
            listener.changed("new");
            listener.closed();
        }
        public void fail() { throw new IllegalStateException("fails"); }
    }

    /**
     * Searches the methodInvoked calls, whose arguments are bridge id, callback id and result, for
     * the given callback id.
     */
    private static Object result(long callbackId) {
        for (NativeHost.Call call : NativeHost.calls("methodInvoked")) {
            if (call.args.get(1).equals(callbackId))
                return call.args.get(2);
        }
        throw new AssertionError("no result for " + callbackId + " in " + NativeHost.calls());
    }

    @Test
    public void methodsAreChosenByArgumentsAndConverted() {
        NativeObjectBridge bridge = new NativeObjectBridge(50, new Target());
        // 2 and 3.9 pick the int overload, and 3.9 is truncated to 3, so the result is 5; two
        // strings pick the String overload.
        bridge.invokeMethod("add", Arrays.asList(2, 3.9), CURRENT, 1, false);
        bridge.invokeMethod("add", Arrays.asList("a", "b"), CURRENT, 2, false);
        // A single value not wrapped in a list is taken as the only argument, and the long result
        // arrives as a Long.
        bridge.invokeMethod("twice", 21, CURRENT, 3, false);
        // A nested list is converted to the String[] that join takes.
        bridge.invokeMethod("join", Collections.singletonList(Arrays.asList("x", "y")), CURRENT, 4, false);
        assertEquals(Arrays.asList(50L, 1L, 5), NativeHost.calls("methodInvoked").get(0).args);
        assertEquals("ab", result(2));
        assertEquals(42L, result(3));
        assertEquals("x-y", result(4));

        // No such overload or method, a throwing method: the result is null.
        bridge.invokeMethod("add", Arrays.asList(1, 2, 3), CURRENT, 5, false);
        bridge.invokeMethod("missing", null, CURRENT, 6, false);
        bridge.invokeMethod("fail", Collections.emptyList(), CURRENT, 7, false);
        assertNull(result(5));
        assertNull(result(6));
        assertNull(result(7));
    }

    @Test
    public void callsRunOnTheRequestedThread() throws Exception {
        NativeObjectBridge bridge = new NativeObjectBridge(51, new Target());
        String testThread = Thread.currentThread().getName();
        // Posted to the main looper, which here runs on the test thread, so it happens on idle.
        bridge.invokeMethod("where", Collections.emptyList(), UI, 1, false);
        idle();
        assertEquals(testThread, result(1));
        bridge.invokeMethod("where", Collections.emptyList(), BACKGROUND, 2, false);
        // The background call ends on its own thread; up to 500 waits of 10 ms are allowed for its
        // result.
        for (int i = 0; i < 500 && NativeHost.calls("methodInvoked").size() < 2; i++)
            Thread.sleep(10);
        assertNotEquals(testThread, result(2));
        // Mode 7 runs nothing, so the count stays at two.
        bridge.invokeMethod("where", Collections.emptyList(), 7, 3, false);
        idle();
        assertEquals(2, NativeHost.calls("methodInvoked").size());
    }

    @Test
    public void classTargetsGiveStaticMethodsNewInstancesAndStaticFields() {
        // Bridging a Class: the static flag lets hello run without an instance.
        NativeObjectBridge bridge = new NativeObjectBridge(52, Target.class);
        bridge.invokeMethod("hello", "qml", CURRENT, 1, true);
        assertEquals("hello qml", result(1));
        // A single String picks Target(String); two ints match no constructor and give null.
        bridge.newInstance("made", CURRENT, 2);
        assertEquals("made", ((Target) result(2)).name);
        bridge.newInstance(Arrays.asList(1, 2), CURRENT, 3);
        assertNull(result(3));
        assertEquals("start", bridge.getStaticField("label"));
        bridge.setStaticField("label", "changed");
        assertEquals("changed", Target.label);
        Target.label = "start";
    }

    @Test
    public void newInstanceOnAnInstanceSchedulesNothing() {
        // On an instance bridge newInstance neither runs nor posts anything, even in the UI mode.
        new NativeObjectBridge(55, new Target()).newInstance("made", UI, 1);
        idle();
        assertTrue(NativeHost.calls("methodInvoked").isEmpty());
    }

    @Test
    public void fieldsAreReadAndSetWithConversion() {
        Target target = new Target();
        NativeObjectBridge bridge = new NativeObjectBridge(53, target);
        // 7.0 is converted to the int field; a String that is no number leaves the field
        // unchanged.
        bridge.setField("count", 7.0);
        assertEquals(7, target.count);
        assertEquals(7, bridge.getField("count"));
        bridge.setField("count", "eight");
        assertEquals(7, target.count);
        // An unknown name gives null, and so does reading a static field through an instance
        // bridge.
        assertNull(bridge.getField("missing"));
        assertNull(bridge.getStaticField("label"));
    }

    @Test
    public void jsFunctionsServeAsJavaInterfaces() {
        NativeObjectBridge bridge = new NativeObjectBridge(54, new Target());
        // A single function given for a Listener serves every interface method: changed gets the
        // list [new] and closed gets null arguments.
        bridge.invokeMethod("notify", new JsFunctionWrapper(60), CURRENT, 1, false);
        Map<String, Object> functions = new HashMap<>();
        // A map implements methods by name: changed goes to 61, names that are not interface
        // methods are ignored, and a value that is no function leaves closed uncalled.
        functions.put("changed", new JsFunctionWrapper(61));
        functions.put("unknown", new JsFunctionWrapper(62));
        functions.put("closed", "not a function");
        bridge.invokeMethod("notify", functions, CURRENT, 2, false);
        List<NativeHost.Call> invoked = NativeHost.calls("invokeFunction");
        assertEquals("[invokeFunction[60, [new]], invokeFunction[60, null], invokeFunction[61, [new]]]", invoked.toString());
        // A map without any function fits no interface.
        bridge.invokeMethod("notify", Collections.singletonMap("closed", 1), CURRENT, 3, false);
        // The call still ends in methodInvoked, making three, and no further function was called.
        assertEquals(3, NativeHost.calls("methodInvoked").size());
        assertEquals(3, NativeHost.calls("invokeFunction").size());
    }

    @Test
    public void releasedFunctionIsDeletedOnTheNativeSide() throws Throwable {
        // finalize is called directly, as the garbage collector would, and sends
        // deleteFunctionWrapper with the wrapper's id.
        new JsFunctionWrapper(63).finalize();
        assertEquals(63L, lastCall("deleteFunctionWrapper").get(0));
    }
}
