/*
 * Stand-in for the Flutter method channel: e sets the handler for calls from Dart, c sends a call
 * to Dart; d_2 is the reply a handler gives once.
 */
package t8;

public class k_2 {
    private final BinaryMessenger messenger;
    private final String name;

    public k_2(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void e(c_2 handler) {
        messenger.setHandler(name, handler);
    }

    public void c(String method, Object arguments) {
        messenger.toDart(name, new j_2(method, arguments));
    }

    public interface c_2 {
        void a(j_2 call, d_2 result);
    }

    public interface d_2 {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }
}
