/*
 * Stand-in for the Flutter engine: k() gives its Dart executor, whose j() gives the binary
 * messenger that carries method calls between the app and the Dart side.
 */
package io.flutter.embedding.engine;

import t8.BinaryMessenger;

public class a_2 {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor k() {
        return dartExecutor;
    }

    public static final class DartExecutor {
        private final BinaryMessenger messenger = new BinaryMessenger();

        public BinaryMessenger j() {
            return messenger;
        }
    }
}
