/*
 * Declares a logging callback that takes a priority and any number of message parts.
 */
package com.elnerel.Xplorf.FileSystem.wifi;

public interface Logger {
    final class Holder {
        static final Logger.Holder instance = new Logger.Holder();

        private Holder() {
        }
    }

    void log(int pri, Object... msg);
}
