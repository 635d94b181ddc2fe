/*
 * Holds an optional input and output stream. Both close methods swallow close errors and null the
 * field, so repeated calls do nothing and the getters then return null.
 */
package com.selrevan.ssh;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamPair {

    /**
     * input is nulled in finally even if its close throws, and the output is then closed as well.
     */
    public void close() {
        try {
            InputStream inputStream = this.input;
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception ignored) {
            /* ignore */
        } finally {
            this.input = null;
        }
        closeOutput();
    }

    public final InputStream getInput() {
        return this.input;
    }

    public final OutputStream getOutput() {
        return this.output;
    }

    /**
     * Can be called alone to end the output side while input stays readable.
     */
    public final void closeOutput() {
        try {
            OutputStream outputStream = this.output;
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception ignored) {
            /* ignore */
        } finally {
            this.output = null;
        }
    }

    public final void setInput(InputStream inputStream) {
        this.input = inputStream;
    }

    public final void setOutput(OutputStream outputStream) {
        this.output = outputStream;
    }

    private InputStream input;
    private OutputStream output;

}
