/*
 * Runs SSDP discovery on one chosen IPv4 interface and answers searches for the devices held in
 * configuration.httpServer. start picks the interface and then launches three workers: a listener
 * joined to the SSDP multicast group, a GenaServer announcer, and a datagram thread on an
 * ephemeral port that sends messages and also reads replies. Datagrams from either socket pass
 * through processPacket and dispatchMessage to the notify, search or search-response handlers.
 * Alive notifications and search responses for unknown devices start a DeviceDiscoveryTask, which
 * fetches the description tree and registers it. M-SEARCH requests start a SearchResponseTask that
 * unicasts replies after a random delay. start and stop take the write lock and senders take the
 * read lock, while background threads check the volatile running flag.
 */
package ssdp;

import android.text.TextUtils;

import app.upnp.gena.GenaServer;
import org.evdelix.control.Header;
import org.evdelix.control.Header.DeviceTypeStHeader;
import org.evdelix.control.Header.ExtHeader;
import org.evdelix.control.Header.ExtIfaceMacHeader;
import org.evdelix.control.Header.HeaderType;
import org.evdelix.control.Header.LocationHeader;
import org.evdelix.control.Header.ManHeader;
import org.evdelix.control.Header.MaxAgeHeader;
import org.evdelix.control.Header.MxHeader;
import org.evdelix.control.Header.RootStHeader;
import org.evdelix.control.Header.ServerHeader;
import org.evdelix.control.Header.ServiceTypeStHeader;
import org.evdelix.control.Header.UdnHeader;
import org.evdelix.control.Header.UsnDeviceTypeHeader;
import org.evdelix.control.Header.UsnDeviceTypeValue;
import org.evdelix.control.Header.UsnRootDeviceHeader;
import org.evdelix.control.Header.UsnServiceHeader;
import org.evdelix.control.Header.UsnServiceValue;
import org.evdelix.control.UpnpService;
import org.evdelix.http.DatagramMessage;
import org.evdelix.http.HttpHeaders;
import org.evdelix.http.HttpMessage;
import org.evdelix.http.HttpRequest;
import org.evdelix.http.HttpResponse;
import org.evdelix.http.HttpUtil;
import org.evdelix.http.RequestLine;
import org.evdelix.http.StatusLine;
import org.evdelix.model.DeviceDescriptor;
import org.evdelix.model.DeviceIdentity;
import org.evdelix.model.RemoteDevice;
import org.evdelix.model.Service;
import org.evdelix.model.ServiceDescriptor;
import org.evdelix.registry.Registration;
import org.evdelix.search.Discovery.SearchResult;
import org.evdelix.search.SearchInterface;
import org.evdelix.search.SearchInterface.SearchInfo;
import org.evdelix.types.Udn;
import org.evdelix.types.UpnpType.DeviceType;
import org.evdelix.types.UpnpType.ServiceType;
import org.evdelix.util.Util;
import org.evdelix.util.Util.DescriptorBindingException;
import org.evdelix.util.Util.DescriptorFetchException;
import org.evdelix.util.Util.HeaderParseException;
import org.evdelix.util.Util.ValidationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class SsdpService {

    /**
     * Extends IOException, so a caller of start that only catches IOException also catches this
     * case. The private constructor means only SsdpService creates it.
     */
    public static class NoNetworkInterfaceException extends IOException {

        private NoNetworkInterfaceException(String message) {
            super(message);
        }
    }

    /**
     * Owns the unicast socket, bound to the chosen local address. It sends outgoing requests and
     * responses, and its run loop processes datagrams that arrive back on the same port, such as
     * unicast replies to M-SEARCH requests sent from it.
     */
    private class DatagramIoThread extends SocketThread {
        /**
         * Port 0 lets the system pick a free ephemeral port on the given address.
         */
        DatagramIoThread(Inet4Address address) throws RuntimeException, IOException {
            super("Datagram IO", new MulticastSocket(new InetSocketAddress(address, 0)));
            // A time-to-live of 4 limits how many router hops multicast datagrams sent from this
            // socket may cross.
            socket.setTimeToLive(4);
            socket.setReceiveBufferSize(262_144);// 256k
        }

        /**
         * Builds the wire text as the start line, then the header block, then an empty CRLF line
         * that ends the message. A SocketException, which a socket closed by stop can raise, is
         * dropped without output; any other failure is only printed, so callers never see a send
         * error.
         */
        private void sendDatagram(DatagramMessage datagramMessage, String m) {
            m += datagramMessage.headers.toString() + "\r\n";

            byte[] data;
            try {
                // US-ASCII encoding sends one byte per character.
                data = m.getBytes("US-ASCII");

                DatagramPacket sp = new DatagramPacket(
                        data,
                        data.length,
                        datagramMessage.address,
                        datagramMessage.port
                );

                socket.send(sp);
            } catch (SocketException se) {
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Synchronized together with sendResponseMessage, so sends on this socket run one at a
         * time, even though many callers may hold the shared read lock at once.
         */
        synchronized void sendRequestMessage(DatagramMessage datagramMessage, RequestLine requestLine) {
            // Version 1 gives a start line such as "M-SEARCH * HTTP/1.1" followed by CRLF; the
            // request target is always "*".
            String m = requestLine.getMethodName() + " * HTTP/1." + requestLine.version + "\r\n";
            sendDatagram(datagramMessage, m);
        }

        synchronized void sendResponseMessage(DatagramMessage datagramMessage, StatusLine statusLine) {
            // For version 1, code 200 and reason OK, this yields "HTTP/1.1 200 OK" followed by
            // CRLF.
            String m = "HTTP/1." + statusLine.version + " " + statusLine.code + " " + statusLine.reason + "\r\n";
            sendDatagram(datagramMessage, m);
        }

        /**
         * Loops until the socket is closed. The SocketException thrown by receive after close ends
         * the loop, parse failures are skipped, and any other exception ends the thread as a
         * RuntimeException.
         */
        @Override
        public void run() {
            byte[] receiveData;
            DatagramPacket datagramPacket;

            while (true) {
                try {
                    // Each receive uses a new 640-byte buffer. A datagram longer than that is cut
                    // to its first 640 bytes by receive.
                    receiveData = new byte[640];
                    datagramPacket = new DatagramPacket(receiveData, receiveData.length);
                    socket.receive(datagramPacket);

                    // Parsing and handler dispatch run on this thread, so a slow handler delays
                    // the next receive.
                    processPacket(datagramPacket);
                }
                catch (SocketException ignored) {
                    break;
                }
                catch (HeaderParseException ex) {
                    // Ignore invalid packets.
                }
                catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }

            // Closes the socket if the loop ended for a reason other than an external close.
            try {
                if (!socket.isClosed()) {
                    socket.close();
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Fetches a remote device's description document and all of its service documents on its own
     * thread, then registers the populated device in configuration.httpServer or removes the
     * partial descriptor on failure.
     */
    private class DeviceDiscoveryTask extends Thread {
        private final DeviceIdentity device;
        private final URL descriptionUrl;
        /**
         * Passed unchanged to the descriptor parser; scheduleDiscovery supplies the interface MAC
         * header value, which may be null.
         */
        private final byte[] signature;

        DeviceDiscoveryTask(DeviceIdentity device, URL descriptionUrl, byte[] signature) {
            super("Device discovery");
            this.device = device;
            this.descriptionUrl = descriptionUrl;
            this.signature = signature;
        }

        /**
         * The URL stays in discoveringUrls for the whole fetch, and the finally block removes it
         * even when the fetch throws. This keeps scheduleDiscovery from starting a second task for
         * the same URL and lets hasPendingDiscovery report that work is still in flight.
         */
        @Override
        public void run() {
            try {
                synchronized (discoveringUrls) {
                    discoveringUrls.add(descriptionUrl);
                }
                fetchDescription(descriptionUrl);
            }
            finally {
                synchronized (discoveringUrls) {
                    discoveringUrls.remove(descriptionUrl);
                }
            }
        }

        /**
         * Stops quietly on an invalid request, no response, an error status or an empty body. The
         * running check follows the network round trip so that a service stopped meanwhile
         * registers nothing. Any path that gets a parsed descriptor but no populated tree,
         * including the case where stopping makes fetchDeviceTree return null, removes that
         * descriptor from httpServer. A ValidationException is dropped without output, while
         * binding and fetch errors are printed.
         */
        private void fetchDescription(URL descriptionUrl) {
            HttpRequest request;
            HttpResponse response;
            try {
                request = new HttpRequest(RequestLine.Method.GET, descriptionUrl);
                response = configuration.handleMessage(request);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            }

            if (response == null ||
                    response.status.isError() ||
                    TextUtils.isEmpty(response.getBody())) {
                return;
            }

            if (!running) {
                return;
            }

            DeviceDescriptor descriptor = null;
            try {
                final UpnpService cfg = configuration;
                descriptor = cfg.parser.parseDescriptor(cfg, device, descriptionUrl, signature, response.getBody());
                if (descriptor != null) {
                    // Returns null when the service stopped during the fetch. Exceptions thrown
                    // from any nested service binding abort the whole tree.
                    DeviceDescriptor populated = fetchDeviceTree(descriptor);
                    if (populated != null) {
                        configuration.httpServer.add(populated);
                        return;
                    }
                }
            } catch (DescriptorBindingException ex) {
                ex.printStackTrace();
            } catch (ValidationException ex) {
            } catch (DescriptorFetchException ex) {
                ex.printStackTrace();
            }

            if (descriptor != null) {
                configuration.httpServer.remove(descriptor);
            }
        }

        /**
         * Resolves the SCPD path against the owning device's URL and GETs it. It returns null, so
         * that the caller drops this one service, when the URL can't be resolved, no response
         * comes back, the status is an error or the body is empty. Binding errors propagate.
         */
        private ServiceDescriptor fetchService(ServiceDescriptor descriptor) throws ValidationException, DescriptorBindingException {
            URL serviceDescriptionUrl;
            try {
                serviceDescriptionUrl = descriptor.getDevice().resolveUrl(descriptor.scpdPath);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }

            HttpRequest request = new HttpRequest(RequestLine.Method.GET, serviceDescriptionUrl);
            HttpResponse response = configuration.handleMessage(request);

            if (response == null) {
                return null;
            }

            if (response.status.isError() || TextUtils.isEmpty(response.getBody())) {
                return null;
            }

            return configuration.binder.bindService(descriptor, response.getBody());
        }

        /**
         * Fetches the services in each device first and then recurses into the embedded devices,
         * depth first. A service or embedded device that yields null is left out rather than
         * failing the parent. The running check sits after all the fetching, so a stop at any
         * depth makes each level return null up to fetchDescription.
         */
        private DeviceDescriptor fetchDeviceTree(DeviceDescriptor descriptor) throws ValidationException, DescriptorBindingException {
            // bind services
            List<Service> boundServices = new ArrayList<>();
            if (descriptor.services != null) {
                for (final Service service : descriptor.services) {
                    // Assumes every service of a parsed descriptor is a ServiceDescriptor; any
                    // other type throws ClassCastException.
                    ServiceDescriptor boundService = fetchService((ServiceDescriptor) service);
                    if (boundService != null) {
                        boundServices.add(boundService);
                    }
                }
            }

            // descend into embedded devices
            List<DeviceDescriptor> populatedEmbeddedDevices = new ArrayList<>();
            if (descriptor.embeddedDevices != null) {
                for (final RemoteDevice embeddedDevice : descriptor.embeddedDevices) {
                    DeviceDescriptor populatedDevice = fetchDeviceTree((DeviceDescriptor) embeddedDevice);

                    if (populatedDevice != null) {
                        populatedEmbeddedDevices.add(populatedDevice);
                    }
                }
            }

            if (!running) {
                return null;
            }

            // Builds a new descriptor from the bound services; an empty embedded list is passed as
            // null rather than as an empty array.
            return descriptor.copyWith(
                    descriptor.version,
                    descriptor.details,
                    descriptor.icons,
                    RemoteDevice.toServiceArray(boundServices),
                    populatedEmbeddedDevices.isEmpty() ? null : populatedEmbeddedDevices.toArray(new RemoteDevice[populatedEmbeddedDevices.size()]));
        }
    }

    private GenaServer announcer;
    private DatagramIoThread sendingThread;
    private SsdpListenerThread listenerThread;

    /**
     * Fair ordering, so a waiting start or stop is not starved by a steady stream of senders
     * holding the read lock.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    private final Lock readLock = lock.readLock();
    /**
     * Protected so that subclasses can use the same exclusion that start and stop use.
     */
    protected final Lock writeLock = lock.writeLock();

    /**
     * Volatile because receive threads and discovery tasks read it without taking the lock. Only
     * start and stop change it, under the write lock.
     */
    private volatile boolean running;
    private volatile Inet4Address localAddress;
    /**
     * Guarded by its own monitor, not by the read/write lock, and holds the description URLs whose
     * fetch is in progress.
     */
    private final Set<URL> discoveringUrls = new HashSet<>();

    public final UpnpService configuration;

    public void shutdown() throws InterruptedException {
        stop();
    }

    /**
     * Returns false if the service was not running. Otherwise it stops the announcer, then the
     * listener, then the sending thread. Closing each socket makes the blocked receive throw
     * SocketException, which ends that thread's loop. The service can be started again afterwards.
     */
    public boolean stop() throws InterruptedException {
        Util.lockInterruptibly(writeLock);
        try {
            if (!running) {
                return false;
            }
            if (announcer != null) {
                announcer.stop();
                announcer = null;
            }
            if (listenerThread != null) {
                listenerThread.close();
                listenerThread = null;
            }
            if (sendingThread != null) {
                sendingThread.close();
                sendingThread = null;
            }
            localAddress = null;
            running = false;
        }
        finally {
            writeLock.unlock();
        }
        return true;
    }

    public SsdpService(UpnpService cfg) {
        configuration = cfg;
    }

    /**
     * Returns false if the service is already running. It throws NoNetworkInterfaceException when
     * no wlan or eth interface has a non-loopback IPv4 address. It also returns false after any
     * other IOException, once stop has torn down whatever was already created.
     */
    public boolean start() throws InterruptedException, NoNetworkInterfaceException {
        Util.lockInterruptibly(writeLock);
        try {
            if (running) {
                return false;
            }
            try {
                NetworkInterface ni = null;
                InetAddress ia;

                // Stays null when enumeration fails, which leads to the no-interface exception
                // below.
                Enumeration<NetworkInterface> nis = null;
                try {
                    nis = NetworkInterface.getNetworkInterfaces();
                } catch (SocketException ex) {
                    // not available
                }

                // every IPv4 address is scanned; a wlan interface always wins,
                // an eth interface only while nothing was chosen yet
                if (nis != null) {
                    while (nis.hasMoreElements()) {
                        NetworkInterface currentNi = nis.nextElement();
                        for (InterfaceAddress ifAddr : currentNi.getInterfaceAddresses()) {
                            ia = ifAddr.getAddress();
                            if (ia.isLoopbackAddress() || !(ia instanceof Inet4Address)) {
                                continue;
                            }

                            String nisName = currentNi.getName().toLowerCase(Locale.US);
                            if (!nisName.startsWith("wlan") && !(ni == null && nisName.startsWith("eth"))) {
                                continue;
                            }

                            ni = currentNi;
                            localAddress = (Inet4Address) ia;
                        }
                    }
                }

                // localAddress is only meaningful when ni is non-null.
                if (ni == null) {
                    throw new NoNetworkInterfaceException("No usable network interface and/or addresses available");
                }

                // Set before the workers start, so that processPacket doesn't drop datagrams
                // arriving as soon as the listener runs.
                running = true;

                // The listener, announcer and sender are created in this order. A failure part way
                // through reaches the IOException handler with running already true, so stop can
                // close the pieces already built.
                listenerThread = new SsdpListenerThread(ni);
                listenerThread.start();

                announcer = new GenaServer(this);
                announcer.startServer();

                sendingThread = new DatagramIoThread(localAddress);
                sendingThread.start();

                return true;
            } catch (NoNetworkInterfaceException ex) {
                throw ex;
            } catch (IOException ex) {
                // The write lock is reentrant, so calling stop while still holding it does not
                // deadlock.
                stop();
                ex.printStackTrace();
            }
        }
        finally {
            writeLock.unlock();
        }
        return false;
    }

    /**
     * Holds the read lock so that stop cannot close the sending thread part way through a send.
     * When the service is not started the message is dropped without notice.
     */
    public void sendRequest(DatagramMessage datagramMessage, RequestLine requestLine) throws InterruptedException {
        Util.lockInterruptibly(readLock);
        try {
            if (sendingThread != null) {
                sendingThread.sendRequestMessage(datagramMessage, requestLine);
            }
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     * Returns null unless the service is running with an announcer; otherwise it pairs the local
     * address with the announcer's port.
     */
    public org.evdelix.search.SearchInterface getSearchInterface() throws InterruptedException {
        Util.lockInterruptibly(readLock);
        try {
            return running && announcer != null ? new org.evdelix.search.SearchInterface(localAddress, announcer.port) : null;
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     * Like getSearchInterface, but also carries the hardware address of the interface that owns
     * localAddress, which may be null.
     */
    public SearchInfo getSearchInfo() throws InterruptedException {
        Util.lockInterruptibly(readLock);
        try {
            if (!running || (announcer == null)) {
                return null;
            }

            byte[] iExtHwAddr = getHardwareAddress(localAddress);
            return new SearchInfo(localAddress, announcer.port, iExtHwAddr);
        }
        finally {
            readLock.unlock();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Reads under the same monitor that the discovery tasks use to add and remove URLs.
     */
    public boolean hasPendingDiscovery() {
        synchronized (discoveringUrls) {
            return !discoveringUrls.isEmpty();
        }
    }

    /**
     * Any failure, or an address that belongs to no interface, yields null.
     */
    private static byte[] getHardwareAddress(Inet4Address value) {
        byte[] hardwareAddress = null;
        try {
            NetworkInterface ni = NetworkInterface.getByInetAddress(value);
            if (ni != null) {
                hardwareAddress = ni.getHardwareAddress();
            }
        }
        catch (Throwable t) {
        }
        return hardwareAddress;
    }

    /**
     * Returns null when the extension MAC header is absent.
     */
    private static byte[] getInterfaceMac(HttpHeaders headers) {
        Header<byte[]> hdr = (ExtIfaceMacHeader) headers.getHeader(HeaderType.EXT_IFACE_MAC, ExtIfaceMacHeader.class);
        if (hdr != null) {
            return hdr.getValue();
        }
        return null;
    }

    private static URL getLocation(HttpHeaders headers) {
        Header<URL> hdr = (LocationHeader) headers.getHeader(HeaderType.LOCATION, LocationHeader.class);
        if (hdr != null) {
            return hdr.getValue();
        }
        return null;
    }

    /**
     * -1 marks a missing header or an empty value; scheduleDiscovery skips devices whose maxAge
     * equals -1, so such announcements are never fetched.
     */
    private static int getMaxAge(HttpHeaders headers) {
        Header<Integer> hdr = (MaxAgeHeader) headers.getHeader(HeaderType.MAX_AGE, MaxAgeHeader.class);
        if (hdr != null) {
            Integer value = hdr.getValue();
            if (value != null) {
                return value;
            }
        }
        return -1;
    }

    private static InetAddress getMulticastAddress() {
        try {
            return InetAddress.getByName("239.255.255.250");
        } catch (UnknownHostException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Tries the USN forms in a fixed order: root device, bare UDN, device type, then service. The
     * first form that parses supplies the UDN, and null means no form matched.
     */
    private static Udn getDeviceIdentifier(HttpHeaders headers) {
        Header<?> hdr = headers.getHeader(HeaderType.USN, UsnRootDeviceHeader.class);
        if (hdr != null) {
            return (Udn) hdr.getValue();
        }

        hdr = headers.getHeader(HeaderType.USN, UdnHeader.class);
        if (hdr != null) {
            return (Udn) hdr.getValue();
        }

        hdr = headers.getHeader(HeaderType.USN, UsnDeviceTypeHeader.class);
        if (hdr != null) {
            return ((UsnDeviceTypeValue)hdr.getValue()).identifier;
        }

        hdr = headers.getHeader(HeaderType.USN, UsnServiceHeader.class);
        if (hdr != null) {
            return ((UsnServiceValue)hdr.getValue()).identifier;
        }

        return null;
    }

    /**
     * Only ssdp:alive and ssdp:byebye are acted on, and other NTS values are ignored. An alive
     * message needs a LOCATION and a device that httpServer does not yet know, while byebye
     * removes the device by UDN whether or not it was known.
     */
    private void handleNotify(HttpHeaders headers) {
        Udn udn = getDeviceIdentifier(headers);
        if (udn == null) {
            return;
        }

        URL url = getLocation(headers);
        DeviceIdentity device = new DeviceIdentity(udn, getMaxAge(headers));
        String nts = headers.getValue(HeaderType.NTS.headerName);

        if ("ssdp:alive".equals(nts)) {
            if (url == null) {
                return;
            }
            if (configuration.httpServer.isKnown(device)) {
                return;
            }
            scheduleDiscovery(device, url, getInterfaceMac(headers));
        }
        else if ("ssdp:byebye".equals(nts)) {
            configuration.httpServer.removeByUdn(udn);
        }
    }

    /**
     * Drops the search unless MAN is ssdp:discover and both ST and MX parse. The reply is produced
     * asynchronously by a SearchResponseTask, so this receive thread is not held up by the delay.
     */
    private void handleSearch(ReceivedDatagram datagram, HttpHeaders headers) {
        if (!isDiscoverRequest(headers)) {
            return;
        }

        Header<?> hdr = headers.findHeader(HeaderType.ST);
        if (hdr == null) {
            return;
        }

        Header<Integer> mx = (MxHeader) headers.getHeader(HeaderType.MX, MxHeader.class);
        if (mx == null) {
            return;
        }

        int maxWaitSeconds = mx.getValue();
        // MX bounds the reply delay in seconds. For example, 5 is kept, while 0, a negative value
        // or 200 becomes 3, so the bound passed to nextInt is always between 1000 and 120000.
        if (maxWaitSeconds > 120 || maxWaitSeconds <= 0) {
            maxWaitSeconds = 3;
        }

        try {
            SearchInfo info = getSearchInfo();
            // Null when the service stopped or has no announcer, in which case nothing is sent.
            if (info == null) {
                return;
            }
            new SearchResponseTask(datagram, hdr, info, maxWaitSeconds).start();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles unicast replies to this node's own searches. It needs non-empty ST and USN headers,
     * an EXT header, a UDN, a LOCATION and a device that httpServer does not yet know before it
     * schedules a fetch.
     */
    private void handleSearchResponse(HttpHeaders headers) {
        if (!isValidNotification(headers)) {
            return;
        }

        Udn udn = getDeviceIdentifier(headers);
        if (udn == null) {
            return;
        }

        URL url = getLocation(headers);
        if (url == null) {
            return;
        }

        DeviceIdentity device = new DeviceIdentity(udn, getMaxAge(headers));
        if (configuration.httpServer.isKnown(device)) {
            return;
        }

        scheduleDiscovery(device, url, getInterfaceMac(headers));
    }

    private static boolean isDiscoverRequest(HttpHeaders headers) {
        ManHeader manHeader = (ManHeader) headers.getHeader(HeaderType.MAN, ManHeader.class);
        return manHeader != null && manHeader.getValue().equals("ssdp:discover");
    }

    private static boolean isValidNotification(HttpHeaders headers) {
        String st = headers.getString(HeaderType.ST);
        String usn = headers.getString(HeaderType.USN);
        String ext = headers.getString(HeaderType.EXT);

        // EXT only has to be present, because its value is normally empty.
        return !TextUtils.isEmpty(st) && !TextUtils.isEmpty(usn) && (ext != null);
    }

    /**
     * Datagrams that arrive while the service is not running are dropped. Any exception in parsing
     * or in the dispatched handler is wrapped as HeaderParseException, which both receive loops
     * skip, so one bad datagram never ends a receive thread.
     */
    private void processPacket(DatagramPacket datagramPacket) throws HeaderParseException {
        if (!running) {
            return;
        }

        HttpHeaders headers;

        try {
            InputStream is = new ByteArrayInputStream(
                    datagramPacket.getData(),
                    0,
                    datagramPacket.getLength()
            );

            String start = HttpUtil.readStartLine(is);

            // The start line is split on single spaces. A response line of "HTTP/1.1 200 OK" gives
            // the tokens HTTP/1.1, 200 and OK, while a request line of "M-SEARCH * HTTP/1.1" puts
            // the method first and the version third.
            String[] tokens = start.split(" ");

            headers = new HttpHeaders(is);

            if (tokens[0].startsWith("HTTP/1.")) {
                boolean isMinorVersion1 = tokens[0].toUpperCase(Locale.US).equals("HTTP/1.1");
                // Only the third token is kept as the reason. Too few tokens or a non-numeric code
                // throw, and the catch below turns that into a parse failure.
                StatusLine statusLine = new StatusLine(isMinorVersion1 ? 1 : 0, Integer.valueOf(tokens[1]), tokens[2]);

                dispatchMessage(datagramPacket, headers, statusLine);
                return;
            }

            // Any version other than HTTP/1.1, compared without regard to case, is recorded as
            // minor version 0.
            boolean isMinorVersion1 = tokens[2].toUpperCase(Locale.US).equals("HTTP/1.1");
            RequestLine.Method method = RequestLine.Method.fromString(tokens[0]);
            RequestLine requestLine = new RequestLine(isMinorVersion1 ? 1 : 0, method);

            dispatchMessage(datagramPacket, headers, requestLine);
        } catch (Exception ex) {
            throw new HeaderParseException("Could not parse headers: " + ex.getMessage(), ex);
        }
    }

    /**
     * Requests go by method: NOTIFY and M-SEARCH are handled and every other method is ignored.
     * Every status line, whatever its code, is treated as a search response.
     */
    private void dispatchMessage(DatagramPacket datagramPacket, HttpHeaders headers, Object lineVersion) {
        ReceivedDatagram datagram = new ReceivedDatagram(datagramPacket.getAddress(), datagramPacket.getPort(), headers);

        if (lineVersion instanceof RequestLine) {
            RequestLine r = (RequestLine) lineVersion;
            switch (r.method) {
                case NOTIFY:
                    handleNotify(headers);
                    break;
                case MSEARCH:
                    handleSearch(datagram, headers);
                    break;
            }
            return;
        }
        if (!(lineVersion instanceof StatusLine)) {
            throw new AssertionError();
        }
        handleSearchResponse(headers);
    }

    /**
     * Skips devices without a usable max-age and URLs that are already being fetched. The URL is
     * added to discoveringUrls by the task when its thread runs, not here.
     */
    private void scheduleDiscovery(DeviceIdentity device, URL url, byte[] signature) {
        if (device.maxAge == -1) {
            return;
        }
        synchronized (discoveringUrls) {
            if (discoveringUrls.contains(url)) {
                return;
            }
        }
        new DeviceDiscoveryTask(device, url, signature).start();
    }

    /**
     * Records the sender's address and port so that search replies can be unicast back to it.
     */
    private static final class ReceivedDatagram extends HttpMessage {
        final InetAddress address;
        final int port;

        ReceivedDatagram(InetAddress address, int port, HttpHeaders headers) {
            super(headers);
            this.address = address;
            this.port = port;
        }
    }

    /**
     * Answers one M-SEARCH request on its own thread. The kind of ST header decides which devices
     * from httpServer are reported and in what form, and an ST of any other kind sends nothing.
     */
    private class SearchResponseTask extends Thread {
        final SearchInfo searchInfo;
        final ReceivedDatagram receiver;
        final int maxWaitSeconds;
        final Header<?> searchType;

        SearchResponseTask(ReceivedDatagram receiver, Header<?> searchType, SearchInfo info, int maxWaitSeconds) {
            super("ReceivingSearch");
            this.receiver = receiver;
            this.searchType = searchType;
            this.searchInfo = info;
            this.maxWaitSeconds = maxWaitSeconds;
        }

        @Override
        public void run() {
            // answer after a random delay within the requested MX window
            int delay = new Random().nextInt(maxWaitSeconds * 1000);
            try {
                Thread.sleep(delay);
                Collection<RemoteDevice> devices = configuration.httpServer.getDevices();

                // ssdp:all answers each device that is not filtered with its root, UDN and device
                // type replies, the same for each direct embedded device, and one reply per
                // service type of the device itself.
                if (searchType instanceof Header.AllStHeader) {
                    for (RemoteDevice device : devices) {
                        if (isFiltered(device)) {
                            continue;
                        }
                        respondWithDevice(receiver, device, searchInfo);

                        if (device.embeddedDevices != null) {
                            for (RemoteDevice childDeviceOfType : device.getEmbeddedDevices()) {
                                respondWithDevice(receiver, childDeviceOfType, searchInfo);
                            }
                        }

                        for (ServiceType serviceType : device.getServiceTypes()) {
                            SearchResult result = buildSearchResult(searchInfo, device);
                            respondWithServiceType(receiver, result, device, serviceType);
                        }
                    }
                    return;
                }
                // The root search sends a root reply for every device that getDevices returns and
                // that is not filtered, without checking isRoot.
                if (searchType instanceof Header.RootStHeader) {
                    for (RemoteDevice device : devices) {
                        if (isFiltered(device)) {
                            continue;
                        }
                        respondWithRoot(receiver, buildSearchResult(searchInfo, device), device);
                    }
                    return;
                }
                // A lookup by UDN sends at most one reply.
                if (searchType instanceof Header.UdnHeader) {
                    RemoteDevice device = configuration.httpServer.getDevice(((Udn) searchType.getValue()), false);
                    if (device != null) {
                        if (isFiltered(device)) {
                            return;
                        }
                        respondWithUuid(receiver, buildSearchResult(searchInfo, device), device);
                    }
                    return;
                }
                if (searchType instanceof Header.DeviceTypeStHeader) {
                    DeviceType searchedDeviceType = (DeviceType) searchType.getValue();
                    for (RemoteDevice device : configuration.httpServer.getDevicesOfType(searchedDeviceType)) {
                        if (isFiltered(device)) {
                            continue;
                        }
                        respondWithDeviceType(receiver, buildSearchResult(searchInfo, device), device);
                    }
                    return;
                }
                if (searchType instanceof Header.ServiceTypeStHeader) {
                    ServiceType serviceType = (ServiceType) searchType.getValue();
                    for (RemoteDevice device : configuration.httpServer.getServicesOfType(serviceType)) {
                        if (isFiltered(device)) {
                            continue;
                        }
                        respondWithServiceType(receiver, buildSearchResult(searchInfo, device), device, serviceType);
                    }
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Uses the device's base URL from the router as the advertised location; a malformed URL
         * becomes an IllegalArgumentException that ends this task's thread.
         */
        private SearchResult buildSearchResult(SearchInfo info, RemoteDevice device) {
            try {
                return new SearchResult(info, configuration.router.getBaseUrl(device));
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }

        /**
         * Skips devices whose registration exists but is no longer alive; a device with no
         * registration is still answered.
         */
        private boolean isFiltered(RemoteDevice device) {
            final Registration registration = configuration.httpServer.getRegistration(device.identity.udn);
            return registration != null && !registration.alive;
        }

        /**
         * A root device gets three replies (root, UDN and device type), and a non-root device gets
         * the last two.
         */
        private void respondWithDevice(ReceivedDatagram receiver, RemoteDevice device, SearchInfo info) throws InterruptedException {
            SearchResult result = buildSearchResult(info, device);

            if (device.isRoot()) {
                respondWithRoot(receiver, result, device);
            }

            respondWithUuid(receiver, result, device);
            respondWithDeviceType(receiver, result, device);
        }

        private void respondWithDeviceType(ReceivedDatagram receiver, SearchResult result, RemoteDevice device)
                throws InterruptedException {
            sendSearchResponse(receiver, result, device,
                    new DeviceTypeStHeader(device.version),
                    new UsnDeviceTypeHeader(device.identity.udn, device.version));
        }

        private void respondWithRoot(ReceivedDatagram receiver, SearchResult result, RemoteDevice device)
                throws InterruptedException {
            sendSearchResponse(receiver, result, device, new RootStHeader(), new UsnRootDeviceHeader(device.identity.udn));
        }

        private void respondWithServiceType(ReceivedDatagram receiver, SearchResult result, RemoteDevice device,
                                            ServiceType serviceType) throws InterruptedException {
            sendSearchResponse(receiver, result, device,
                    new ServiceTypeStHeader(serviceType),
                    new UsnServiceHeader(device.identity.udn, serviceType));
        }

        /**
         * For a UDN search the ST and USN headers both carry the device UDN.
         */
        private void respondWithUuid(ReceivedDatagram receiver, SearchResult result, RemoteDevice device)
                throws InterruptedException {
            sendSearchResponse(receiver, result, device, new UdnHeader(device.identity.udn), new UdnHeader(device.identity.udn));
        }

        /**
         * Builds one unicast 200 OK reply addressed to the searcher's source address and port,
         * then sends it under the read lock. The reply is dropped if stop has already cleared the
         * sending thread.
         */
        private void sendSearchResponse(ReceivedDatagram initiator, SearchResult result, RemoteDevice device,
                                        Header<?> searchTypeHeader, Header<?> uniqueServiceNameHeader) throws InterruptedException {
            DatagramMessage send = new DatagramMessage(initiator.address, initiator.port);
            send.headers.put(HeaderType.MAX_AGE, new MaxAgeHeader(device.identity.maxAge));
            send.headers.put(HeaderType.LOCATION, new LocationHeader(result.location));
            send.headers.put(HeaderType.SERVER, new ServerHeader());
            send.headers.put(HeaderType.EXT, new ExtHeader());

            // The MAC header is added only when this system property is exactly "true" and a
            // hardware address was found.
            if ("true".equals(System.getProperty("org.cling.network.announceMACAddress"))) {
                byte[] iExtHwAddr = result.macAddress;
                if (iExtHwAddr != null) {
                    send.headers.put(HeaderType.EXT_IFACE_MAC, new ExtIfaceMacHeader(iExtHwAddr));
                }
            }

            send.headers.put(HeaderType.ST, searchTypeHeader);
            send.headers.put(HeaderType.USN, uniqueServiceNameHeader);

            Util.lockInterruptibly(readLock);
            try {
                if (sendingThread != null) {
                    sendingThread.sendResponseMessage(send, new StatusLine(StatusLine.Status.OK));
                }
            } finally {
                readLock.unlock();
            }
        }
    }

    /**
     * Receives multicast SSDP traffic on port 1900 through the chosen interface. Its run loop
     * follows the same rules as the datagram thread's loop.
     */
    private class SsdpListenerThread extends SocketThread {
        private final InetSocketAddress multicastAddress;
        private final NetworkInterface networkInterface;

        SsdpListenerThread(NetworkInterface networkInterface) throws IOException {
            super("SSDP", new MulticastSocket(1900));
            this.networkInterface = networkInterface;

            final InetAddress address = getMulticastAddress();
            multicastAddress = new InetSocketAddress(address, 1900);

            socket.setReuseAddress(true);
            socket.setReceiveBufferSize(32_768);//32k
            // Membership is tied to the chosen interface, so multicast traffic arriving on other
            // interfaces is not received through this group.
            socket.joinGroup(multicastAddress, networkInterface);
        }

        /**
         * Leaves the multicast group before closing. A failure to leave is printed, and the socket
         * is still closed. An already closed socket makes this a no-op, so repeated calls are
         * harmless.
         */
        @Override
        synchronized void close() {
            if (!socket.isClosed()) {
                try {
                    socket.leaveGroup(multicastAddress, networkInterface);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                super.close();
            }
        }

        @Override
        public void run() {
            byte[] receiveData;
            DatagramPacket datagramPacket;

            while (true) {
                try {
                    receiveData = new byte[640];
                    datagramPacket = new DatagramPacket(receiveData, receiveData.length);
                    socket.receive(datagramPacket);

                    processPacket(datagramPacket);

                } catch (SocketException se) {
                    break;
                }
                catch (HeaderParseException ex) {
                    // Ignore invalid packets.
                }
                catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }

            try {
                if (!socket.isClosed()) {
                    socket.close();
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Gives each worker its socket and a close that can be called more than once.
     */
    private abstract static class SocketThread extends Thread {
        final MulticastSocket socket;

        SocketThread(String name, MulticastSocket socket) {
            super(name);
            this.socket = socket;
        }

        synchronized void close() {
            if (!socket.isClosed()) {
                socket.close();
            }
        }
    }
}
