/*
 * Stand-in for the Flutter method call: a is the method name, b its arguments, and a(key) reads
 * one argument of the map.
 */
package t8;

import java.util.Map;

public final class j_2 {
    public final String a;
    public final Object b;

    public j_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }

    public Object a(String key) {
        return b instanceof Map ? ((Map<?, ?>) b).get(key) : null;
    }

    @Override
    public String toString() {
        return a + " " + b;
    }
}
