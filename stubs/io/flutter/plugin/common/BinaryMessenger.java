/*
 * Stand-in for the Flutter binary messenger. It routes calls by channel name: the Dart side (the
 * start in example/ and the tests) sends a call with send and reads the reply, and every call the
 * app sends to Dart is kept in sentToDart until taken.
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public final class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** Each call the app sent to Dart, as "channel method arguments". */
    public final List<String> sentToDart = new ArrayList<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    synchronized void toDart(String channel, MethodCall call) {
        sentToDart.add(channel + " " + call);
    }

    /** Sends a call from Dart to the app's handler of the channel; an unknown channel answers not implemented. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** What the Dart side receives back for one call. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            if (!done) return "no reply yet";
            if (notImplemented) return "not implemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
            return "value " + show(value);
        }

        private static String show(Object v) {
            if (v instanceof byte[]) return "<" + ((byte[]) v).length + " bytes>";
            if (v instanceof List) {
                StringJoiner all = new StringJoiner(", ", "[", "]");
                for (Object item : (List<?>) v) all.add(show(item));
                return all.toString();
            }
            if (v instanceof Map) {
                StringJoiner all = new StringJoiner(", ", "{", "}");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) all.add(e.getKey() + "=" + show(e.getValue()));
                return all.toString();
            }
            return String.valueOf(v);
        }
    }
}
