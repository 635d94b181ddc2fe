/*
 * Creates and holds the shared UPnP components: the registry, descriptor parser and binder, a
 * namespace rooted at "/upnp", the HTTP server and an Android transport. It also provides SSDP
 * searching and shutdown. The HTTP server and transport receive this instance in their
 * constructors, so they are built last, after the other fields and the server header string.
 * startSearch runs a background thread that multicasts M-SEARCH requests through the transport a
 * given number of times. shutdown stops the HTTP server before shutting down the transport.
 */
package org.evdelix.control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import org.evdelix.control.model.ServerHeaderValue;
import org.evdelix.control.model.event.EventMessage;
import org.evdelix.control.model.message.HttpRequest;
import org.evdelix.control.model.message.HttpResponse;
import org.evdelix.control.model.message.OutgoingDatagram;
import org.evdelix.control.model.message.UpnpRequest;

import java.net.InetAddress;

public class UpnpService {

    public final org.evdelix.control.core.registry.Registry registry;

    public final org.evdelix.control.core.Transport transport;

    public final org.evdelix.control.binding.xml.DescriptorParser parser;

    public final org.evdelix.control.binding.xml.DescriptorBinder binder;

    public final org.evdelix.control.model.Namespace router;

    public final org.evdelix.control.http.UpnpHttpServer httpServer;

    private final String serverInfo;

    public UpnpService(Context context, String friendlyName, String modelName) {
        registry = new org.evdelix.control.core.DefaultRegistry();
        parser = new org.evdelix.control.binding.xml.DefaultDescriptorParser();
        binder = new org.evdelix.control.binding.xml.DescriptorBinder();
        router = new org.evdelix.control.model.Namespace("/upnp");
        // Sets the XmlPull SAX2 driver for the whole process. SAX readers created through
        // XMLReaderFactory without an explicit driver class will use it.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

        ServerHeaderValue headerValue = new ServerHeaderValue("Android");
        headerValue.friendlyName = friendlyName;
        headerValue.modelName = modelName;
        headerValue.osVersion = Build.VERSION.RELEASE;
        // Computed once, and handleMessage passes it to every response it creates.
        serverInfo = headerValue.toString();

        httpServer = new org.evdelix.control.http.UpnpHttpServer(this);
        transport = new org.evdelix.control.transport.AndroidTransport(this, context);
    }

    /**
     * Prefers the system's active network. Failing that, it tries Wi-Fi, mobile, WiMAX and
     * Ethernet in that order and returns the first that is both available and connected, or null
     * when none is.
     */
    public static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected()) {
            return activeNetworkInfo;
        }
        activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected()) {
            return activeNetworkInfo;
        }
        activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected()) {
            return activeNetworkInfo;
        }
        activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected()) {
            return activeNetworkInfo;
        }
        activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected()) {
            return activeNetworkInfo;
        }
        return null;
    }

    public static int getDefaultTimeout() {
        return 3000;
    }

    /**
     * Sends the same M-SEARCH datagram repeatedly, then runs the callback once on this thread.
     */
    private static class SearchThread extends Thread {

        private final org.evdelix.control.UpnpHeader<?> searchTarget;
        private final int maxWaitSeconds;
        private final int repeatCount;
        private final int intervalMs;

        private final Runnable callback;
        private final UpnpService owner;

        private SearchThread(UpnpService owner, org.evdelix.control.UpnpHeader<?> searchTarget, int maxWaitSeconds, int repeatCount, int intervalMs, Runnable runnable) {
            super("SendingSearch");
            this.owner = owner;
            this.repeatCount = repeatCount;
            this.intervalMs = intervalMs;
            this.callback = runnable;

            // Rejects a header whose class is not valid for the ST field, so a bad target fails in
            // the constructor before the thread can start.
            if (!org.evdelix.control.UpnpHeader.Type.ST.isValidHeaderClass(searchTarget.getClass())) {
                throw new IllegalArgumentException(
                        "Given search target instance is not a valid header class for type ST: " + searchTarget.getClass()
                );
            }

            this.searchTarget = searchTarget;
            this.maxWaitSeconds = maxWaitSeconds;
        }

        @Override
        public void run() {
            // Standard SSDP multicast group; discovery requests go to it on port 1900.
            InetAddress ssdpMulticastAddress = NetUtil.toInetAddress("239.255.255.250");
            OutgoingDatagram multicastRequest = new OutgoingDatagram(ssdpMulticastAddress, 1900);
            multicastRequest.headers.add(UpnpHeader.Type.MAN, new org.evdelix.control.UpnpHeader.ManHeader("ssdp:discover"));
            // MX gives responders the maximum number of seconds they may delay their reply.
            multicastRequest.headers.add(UpnpHeader.Type.MX, new org.evdelix.control.UpnpHeader.MxHeader(maxWaitSeconds));
            multicastRequest.headers.add(UpnpHeader.Type.ST, searchTarget);
            multicastRequest.headers.add(UpnpHeader.Type.HOST, new org.evdelix.control.UpnpHeader.HostHeader());
            UpnpRequest msearch = new UpnpRequest(UpnpRequest.Method.MSEARCH);
            // A sleep follows every send, including the last. For example, count 3 and delay 1000
            // send three times and run the callback after about three seconds. A count of 0 or
            // less sends nothing. An interrupt ends the loop early, but the callback still runs.
            for (int i = 0; i < repeatCount; i++) {
                try {
                    owner.transport.send(multicastRequest, msearch);
                    Thread.sleep(intervalMs);
                } catch (InterruptedException ex) {
                    break;
                }
            }
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Searches with a default SearchTargetHeader. mx is the MX value in seconds, count is the
     * number of sends, and delay is the pause in milliseconds after each send. Returns the started
     * thread so the caller can interrupt or join it.
     */
    public Thread startSearch(int mx, int count, int delay, Runnable callback) {
        org.evdelix.control.UpnpHeader.SearchTargetHeader searchTarget = new org.evdelix.control.UpnpHeader.SearchTargetHeader();
        SearchThread sendingSearch = new SearchThread(this, searchTarget, mx, count, delay, callback);
        sendingSearch.start();
        return sendingSearch;
    }

    /**
     * An interruption while shutting down the transport is printed and not rethrown.
     */
    private void waitForTransport() {
        try {
            transport.shutdown();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public HttpResponse handleMessage(HttpRequest message) {
        return message.createResponse(this.serverInfo);
    }

    public boolean onEvent(EventMessage.Notification event) {
        throw null;
    }

    /**
     * Synchronized, so concurrent shutdown calls run one after another.
     */
    public final synchronized void shutdown() {
        httpServer.stop();
        waitForTransport();
    }
}
