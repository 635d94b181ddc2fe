/*
 * Runs a minimal HTTP/1.1 server. A daemon accept loop hands each socket to a ResponseThread. That
 * thread parses the request line and headers, wraps POST or NOTIFY bodies in a length-limited
 * stream, and passes them to the subclass's serve method. The returned Response supplies the
 * status, MIME type, length and extra headers. The thread then adds Accept-Ranges, Content-Length
 * and, for satisfiable Range requests, a 206 status with Content-Range, and streams the data.
 * start2 must be called after construction to begin accepting, and close ends the loop by closing
 * the listening socket. Each connection serves at most one request and is then closed.
 */
package org.evdelix.control;

import android.text.TextUtils;

import org.evdelix.control.model.message.MessageUtil;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Small embeddable HTTP server that answers each connection on its own thread.
 */
public abstract class HttpServer implements Closeable {
    /**
     * Bound in the constructor. Closing it makes accept throw, which ends the loop started by
     * start2.
     */
    private final ServerSocket serverSocket;
    /**
     * Set by start2 and cleared by close. close uses it to wait briefly for the accept loop to
     * finish.
     */
    private Thread serverThread;

    /**
     * HTTP response. Return one of these from serve().
     */
    public static abstract class Response {

        /**
         * Body of the response. An InputStream is streamed up to the computed length, and anything
         * else is printed through a PrintWriter. close2 closes it if it is Closeable.
         */
        final Object data;

        protected Response(Object data) {
            this.data = data;
        }

        /**
         * @return the MIME type of the content, or {@code null}
         */
        protected String getMimeType() {
            return null;
        }

        /**
         * @return the server status code.
         */
        protected int getStatusCode() {
            return 200;
        }

        /**
         * @return the server status text.
         */
        protected String getStatusText() {
            return "OK";
        }

        /**
         * @return the length of the content
         * <p>if known in advance, -1 if unknown.
         */
        protected long getContentLength() {
            // A value other than -1 becomes the Content-Length header and is used by
            // ResponseThread.run to check Range requests against the size.
            return -1;
        }

        /**
         * @return {@code true} if byte ranges can be supported
         */
        boolean supportsRanges() {
            // Package-private, so only subclasses in this package can enable it. When it is true
            // and the request has a Range header, run answers 206 with a Content-Range header.
            return false;
        }

        /**
         * @return map of additional header parameters
         * to be sent with the response, or {@code null}
         */
        protected Headers getHeaders() {
            return null;
        }

        /**
         * Closes the data if it is {@link Closeable}.
         */
        protected void close2() throws IOException {
            // ResponseThread.run calls this after closing the socket, so stream-backed responses
            // release their source even when sending failed.
            if (data instanceof Closeable) {
                ((Closeable) data).close();
            }
        }
    }

    /**
     * Exception thrown by {@link #serve(String, String,
     * long, Headers, InputStream)} allowing to return a custom status code
     * and message.
     */
    static class HttpStatusException extends IOException {
        /**
         * HTTP status code
         */
        int statusCode;

        /**
         * Status message
         */
        String message;

        Headers getErrorHeaders() {
            throw null;
        }
    }

    /**
     * Map of variable-value headers.
     */
    public static class Headers extends HashMap<String, String> {

        public Headers() {
        }

        /**
         * Takes alternating key and value arguments. For example, Headers("Accept-Ranges",
         * "bytes") yields one entry. An odd argument count throws ArrayIndexOutOfBoundsException
         * when the last key is read.
         */
        Headers(String... args) {
            for (int i = 0; i < args.length; i += 2) {
                put(args[i], args[i + 1]);
            }
        }
    }

    protected HttpServer(int port) throws IOException {
        // Binds at once, so the port is held from construction on. Port 0 lets the system pick a
        // free port, which getListeningPort then reports.
        serverSocket = new ServerSocket(port);
    }

    /**
     * @return listening port
     */
    public int getListeningPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Stops a server. Waits up to 500 ms for the server thread to terminate.
     */
    public void close() throws IOException {
        try {
            // Closing the socket first unblocks accept in the server thread so that join can
            // return. join waits at most 500 ms, and any exception, including interruption, is
            // only printed.
            serverSocket.close();
            if (serverThread != null) {
                serverThread.join(500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            serverThread = null;
        }
    }

    /**
     * Override this to customize the server.
     *
     * @param method  "GET", "POST" etc.
     * @param uri     URI as given in the request line
     * @param pos     start offset of a requested byte range, 0 if none
     * @param headers Header entries, keys in lower case
     * @param body    request body for POST and NOTIFY, otherwise {@code null}
     * @return HTTP response, see class Response for details
     */
    protected abstract Response serve(String method, String uri, long pos,
                                      Headers headers, InputStream body) throws IOException;


    private void handleSocket(final Socket socket) {
        // Each accepted connection gets its own daemon thread, so one slow client does not hold up
        // the accept loop.
        new ResponseThread(socket).start();
    }

    protected class ResponseThread extends Thread {

        final Socket socket;
        /**
         * Request headers with lower-cased names. readRequest fills this map, and
         * LimitedInputStream reads content-length from it.
         */
        final Headers headers = new Headers();
        /**
         * 64 KiB scratch buffer that copyBody reuses when it streams an InputStream response.
         */
        private final byte[] buffer = new byte[65536];
        private String uri;
        protected String method;
        /**
         * Set only for POST and NOTIFY and null otherwise. serve receives this value, and the
         * finally block in run closes it when it is set.
         */
        private InputStream body;

        ResponseThread(Socket socket) {
            super("Http response");
            this.socket = socket;
            setDaemon(true);
        }

        /**
         * Copies at most len bytes, reading no more than one buffer per call, and stops early at
         * end of stream. Example: with len 100000 and the 65536-byte buffer, it requests 65536 and
         * then 34464 bytes. Long.MAX_VALUE copies until end of stream.
         */
        private void copyBody(InputStream in, OutputStream out, byte[] tmpBuf, long len) throws IOException {
            int num;
            while (len > 0) {
                int size = len < tmpBuf.length ? (int) len : tmpBuf.length;
                num = in.read(tmpBuf, 0, size);
                if (num < 0) {
                    break;
                }
                out.write(tmpBuf, 0, num);
                len -= num;
            }
        }

        /**
         * Returns false when the request must not be served. In that case it has either sent an
         * error or, for an empty first line, simply lets run's finally block close the socket. The
         * first line needs at least a method and a URI token; any HTTP version token is ignored.
         */
        private boolean readRequest() {
            try {
                InputStream in = socket.getInputStream();

                // All later reads, including the POST body, must go through this buffer, because
                // it may already hold bytes past the headers.
                BufferedInputStream inBuf = new BufferedInputStream(in);
                String line = MessageUtil.readLine(inBuf);
                if (TextUtils.isEmpty(line)) return false;

                StringTokenizer tk = new StringTokenizer(line);

                if (!tk.hasMoreTokens()) {
                    sendError("400 Bad Request", "Syntax error", null);
                    return false;
                }
                method = tk.nextToken();

                if (!tk.hasMoreTokens()) {
                    sendError("400 Bad Request", "Missing URI", null);
                    return false;
                }
                uri = tk.nextToken();

                // Reading stops at the first empty line, or as soon as no bytes are immediately
                // available.
                while (inBuf.available() > 0) {
                    line = MessageUtil.readLine(inBuf);
                    if (TextUtils.isEmpty(line)) break;

                    // Lines without a colon are skipped. When a header name repeats, only its last
                    // value is kept.
                    int p = line.indexOf(':');
                    if (p < 0) {
                        continue;
                    }
                    // Names are lower-cased with Locale.US, so lookups such as "range" and
                    // "content-length" match whatever casing the client used and whatever the
                    // default locale is.
                    final String key = line.substring(0, p).trim().toLowerCase(Locale.US);
                    final String value = line.substring(p + 1).trim();
                    headers.put(key, value);
                }

                if (method.equals("POST") || method.equals("NOTIFY")) {
                    body = new LimitedInputStream(inBuf);
                    // Gives body reads a 30-second timeout. After that, a blocked read throws
                    // SocketTimeoutException.
                    socket.setSoTimeout(30000);
                }

                return true;
            } catch (IOException ioe) {
                // This includes the IOException that LimitedInputStream throws for a missing or
                // invalid content-length.
                sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: " + ioe.getMessage(), null);
                return false;
            }
        }

        /**
         * Stream that limits the number of bytes
         * from an InputStream to the request's content length.
         * Requests without a content length are rejected.
         */
        private class LimitedInputStream extends FilterInputStream {

            /**
             * Bytes of the body still to be returned. read reports end of stream once this reaches
             * 0, even if the socket holds more data.
             */
            long remaining;

            /**
             * A missing content-length is treated as chunked data and rejected. A non-numeric or
             * negative value is rejected as well. For example, "Content-Length: 12" allows 12
             * bytes in total.
             */
            LimitedInputStream(InputStream in) throws IOException {
                super(in);
                String slen = headers.get("content-length");
                if (slen != null) {
                    try {
                        remaining = Long.parseLong(slen);
                    } catch (NumberFormatException nfe) {
                        throw new IOException("invalid content length: " + slen);
                    }
                    if (remaining < 0) {
                        throw new IOException("invalid content length: " + slen);
                    }
                } else {
                    throw new IOException("chunked POST data not supported");
                }
            }

            @Override
            public int read(byte[] out, int offset, int len) throws IOException {
                if (remaining == 0) {
                    return -1;
                }
                // Clamps the request so reads never pass the declared length. The cast stays in
                // int range because remaining is then smaller than len.
                if (len > remaining) len = (int) remaining;
                int count = in.read(out, offset, len);
                if (count > 0) {
                    remaining -= count;
                }
                return count;
            }
        }

        /**
         * Send error response to the HTTP client.
         */
        private void sendError(String status,
                               String message, Headers headers) {
            // The error body is the plain message text. The length of 0 has no effect here,
            // because a String body is printed in full.
            sendResponse(status, new Response(message) {
                @Override
                protected String getMimeType() {
                    return "text/plain";
                }
            }, headers, 0);
        }

        /**
         * Send the response to the HTTP client.
         */
        private void sendResponse(String status, Response response,
                                  Headers headers, long length) {
            // Writes the status line, then Content-Type, the given headers, the response's own
            // headers, and finally the body. A name present in both header maps is written twice.
            // Write failures are discarded, and the socket is closed on every path.
            try {
                OutputStream out = socket.getOutputStream();

                PrintWriter pw = new PrintWriter(out);
                // status already holds the code and reason text, for example "206 Partial
                // Content".
                pw.print("HTTP/1.1 " + status + " \r\n");

                String mime = response.getMimeType();
                if (mime != null) {
                    pw.print("Content-Type: " + mime + "\r\n");
                }

                if (headers != null) {
                    writeHeaders(headers, pw);
                }
                Headers add = response.getHeaders();
                if (add != null) {
                    writeHeaders(add, pw);
                }
                pw.print("\r\n");
                // Flushes the header text before raw bytes go to the same stream, so the header
                // arrives ahead of the body.
                pw.flush();
                Object body = response.data;
                try {
                    if (body instanceof InputStream) {
                        InputStream input = (InputStream) body;
                        // An unknown length (-1) means copying until the stream ends.
                        if (length == -1) {
                            length = Long.MAX_VALUE;
                        }
                        copyBody(input, out, buffer, length);
                    } else {
                        pw.print(body);
                        pw.flush();
                    }
                } finally {
                    out.flush();
                    // Closing a socket's output stream also closes the socket.
                    out.close();
                }
            } catch (IOException ioe) {
            } finally {
                try {
                    socket.close();
                } catch (Throwable ignored) {
                }
            }
        }

        private void writeHeaders(Headers headers, PrintWriter pw) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String value = entry.getKey() + ": "
                        + entry.getValue() + "\r\n";
                pw.print(value);
            }
        }

        @Override
        public void run() {
            // Declared outside the try so the finally block can call close2 on whatever serve
            // returned.
            Response response = null;
            try {
                if (!readRequest()) {
                    return;
                }

                try {
                    long rangeStart = 0;
                    long rangeEnd = -1;
                    final String rangeHeader = headers.get("range");
                    if (rangeHeader != null) {
                        // Only the bytes unit is accepted. Any other Range header is answered with
                        // 416 before serve is called.
                        if (!rangeHeader.startsWith("bytes=")) {
                            sendError("416 Range not satisfiable",
                                    "Invalid range: " + rangeHeader, null);
                            return;
                        }
                        String rangeValue = rangeHeader.substring(6);
                        int rangeDash = rangeValue.indexOf('-');
                        // rangeDash > 0 requires a start value, so a suffix range such as
                        // "bytes=-500" keeps start 0 and end -1. "bytes=100-199" gives start 100
                        // and end 199. "bytes=100-" sets start 100, then the empty end fails to
                        // parse and end stays -1.
                        if (rangeDash > 0) {
                            // a malformed bound leaves the remaining defaults in place
                            try {
                                rangeStart = Long.parseLong(rangeValue.
                                        substring(0, rangeDash));
                                rangeEnd = Long.parseLong(rangeValue.
                                        substring(rangeDash + 1));
                            } catch (NumberFormatException nfe) {
                            }
                        }
                    }
                    // serve receives the range start so it can position its data. The range end is
                    // not passed to it and is used only for the headers.
                    response = serve(method, uri, rangeStart, headers, body);

                    final boolean ranges = response.supportsRanges();
                    final String statusPrefix;
                    final long responseSize = response.getContentLength();
                    long responseLength;
                    // The range is checked only when the size is known. A start at or beyond the
                    // size gets 416, and an open end becomes size - 1: size 1000 with "bytes=100-"
                    // gives end 999.
                    if (rangeHeader != null && responseSize != -1) {
                        if (rangeStart >= responseSize) {
                            sendError("416 Range not satisfiable", "Start offset "
                                    + rangeStart + " is greater than file size "
                                    + responseSize, null);
                            return;
                        }
                        if (rangeEnd < 0) {
                            rangeEnd = responseSize - 1;
                        }
                    }
                    // This local map shadows the request headers field from here on and holds only
                    // response headers.
                    Headers headers = new Headers("Accept-Ranges",
                            ranges ? "bytes" : "none");
                    if (rangeHeader != null && ranges) {
                        if (rangeEnd != -1) {
                            responseLength = rangeEnd - rangeStart + 1;
                            if (responseLength < 0) {
                                responseLength = 0;
                            }
                            headers.put("Content-Length", String.valueOf(responseLength));
                        } else {
                            responseLength = -1;
                        }
                        statusPrefix = "206 Partial Content";
                        String rangeVal = "bytes " + rangeStart + "-";
                        if (rangeEnd != -1) {
                            rangeVal += rangeEnd;
                        } else {
                            rangeVal += "*";
                        }
                        rangeVal += "/";
                        if (responseSize != -1) {
                            rangeVal += responseSize;
                        } else {
                            rangeVal += "*";
                        }
                        headers.put("Content-Range", rangeVal);
                    } else {
                        statusPrefix = response.getStatusCode()
                                + " " + response.getStatusText();
                        if (responseSize != -1) {
                            headers.put("Content-Length", String.valueOf(responseSize));
                            responseLength = responseSize;
                        } else {
                            responseLength = -1;
                        }
                    }
                    // responseLength limits how many bytes of a stream body are sent.
                    sendResponse(statusPrefix, response, headers, responseLength);
                } catch (FileNotFoundException fex) {
                    // Raised from serve, this turns a missing resource into a 404 rather than a
                    // 500.
                    sendError("404 Not Found", "File not found: " + uri, null);
                } catch (HttpStatusException ex) {
                    sendError(ex.statusCode + " " + ex.message,
                            ex.getMessage(), ex.getErrorHeaders());
                } catch (IOException ioe) {
                    sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: " + ioe.getMessage(), null);
                }
            } finally {
                // Runs on every exit path, including the early returns for a bad range.
                if (body != null) {
                    try {
                        body.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    socket.close();
                    if (response != null) {
                        response.close2();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Blocks the caller until the accept thread is running. start is called while the monitor is
     * held, so the thread's notify can only run after the caller's wait has released it. If the
     * caller is interrupted while waiting, the exception is printed and start2 returns.
     */
    public void start2() {
        serverThread = new Thread() {
            @Override
            public void run() {
                synchronized (HttpServer.this) {
                    HttpServer.this.notify();
                }

                try {
                    // Loops until accept throws, which happens once close closes the server
                    // socket.
                    while (true) {
                        Socket socket = serverSocket.accept();
                        handleSocket(socket);
                    }
                } catch (IOException ioe) {
                }
            }
        };

        serverThread.setName("HTTP server");
        serverThread.setDaemon(true);

        try {
            synchronized (HttpServer.this) {
                serverThread.start();
                HttpServer.this.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
