package org.evdelix.control.model.message;

import java.io.IOException;
import java.io.InputStream;

public final class MessageUtil {

    private MessageUtil() {
    }

    /**
     * Reads one line of a message head, up to LF; a CR before the LF is dropped. Bytes are taken
     * as ISO-8859-1. Returns null at end of stream when nothing was read.
     */
    public static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder(64);
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int last = sb.length() - 1;
                if (last >= 0 && sb.charAt(last) == '\r') sb.setLength(last);
                return sb.toString();
            }
            sb.append((char) c);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
