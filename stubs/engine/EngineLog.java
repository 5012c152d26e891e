/*
 * Part of the native engine's stand-in (stubs/engine/engine.c): the C functions report each call
 * here. It prints "engine: name(args)" and keeps the calls so that a test or run can read them.
 */
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class EngineLog {
    /** One call the engine received: the native method's name and its arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            String a = Arrays.deepToString(args);
            return name + "(" + a.substring(1, a.length() - 1) + ")";
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    private EngineLog() {
    }

    /** Called by the C stand-in for every native method. */
    public static void record(String name, Object[] args) {
        Call call = new Call(name, args);
        System.out.println("engine: " + call);
        synchronized (calls) {
            calls.add(call);
            calls.notifyAll();
        }
    }

    /** Every call so far, as "name(args)". */
    public static List<String> calls() {
        List<String> out = new ArrayList<>();
        synchronized (calls) {
            for (Call c : calls)
                out.add(c.toString());
        }
        return out;
    }

    /** The calls of one native method, in order. */
    public static List<Call> calls(String name) {
        List<Call> out = new ArrayList<>();
        synchronized (calls) {
            for (Call c : calls)
                if (c.name.equals(name))
                    out.add(c);
        }
        return out;
    }

    /** Waits up to timeoutMs for a call of the named method and returns the last one, or null. */
    public static Call await(String name, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (calls) {
            while (true) {
                List<Call> found = calls(name);
                if (!found.isEmpty())
                    return found.get(found.size() - 1);
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return null;
                calls.wait(left);
            }
        }
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }
}
