/*
 * Finds the device's IPv4 address on a private network and describes it by address, block size,
 * adapter name and a rank taken from the interface name. findLocalAddress first scans every
 * network interface and keeps addresses that are not loopback or multicast, are IPv4, and fall in
 * a private range at one of the prefix lengths it checks. It returns the candidate with the
 * highest rank. If there is no candidate, or a SocketException occurs, it falls back to the Wi-Fi
 * DHCP data. It returns null when the Wi-Fi service or its data is missing or the DHCP address is
 * zero. Addresses are ints with the first octet in the high byte; formatAddress and parseIpv4
 * convert between that form and dotted text. The outer static methods just forward to the
 * Companion.
 */
package com.elnerel.Xplorf.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

public final class NetworkAddress {
    public static final Companion Companion = new Companion(null);
    /**
     * Rank is the index of the first prefix the interface name starts with, or -1 when none
     * matches. The comparator prefers higher indexes, so a wlan interface (5) wins over eth (2) or
     * usb (0).
     */
    private static final String[] interfacePrefixes = {"usb", "rndis", "eth", "ap", "swlan", "wlan"};
    private final String adapterName;
    private final int address;
    /**
     * Number of addresses in the block, 2 to the power of (32 minus the prefix length); a /24
     * gives 256.
     */
    private final int size;
    private final int typeRank;

    /**
     * Bit 3 of the mask (value 8) marks typeRank as omitted, which then defaults to 0.
     */
    public NetworkAddress(int i, int i2, String str, int i3, int i4, DefaultConstructorMarker defaultConstructorMarker) {
        this(i, i2, str, (i4 & 8) != 0 ? 0 : i3);
    }

    public NetworkAddress(int i, int i2, String str, int i3) {
        Intrinsics.checkNotNullParameter(str, "adapterName");
        this.address = i;
        this.size = i2;
        this.adapterName = str;
        this.typeRank = i3;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Matches only these exact prefix lengths: first octet 10 at /24, first octet 172 with a
         * second octet of 16 to 31 at /20, first octet 192 at /24, and 192.168 at /16. Any other
         * prefix length is rejected.
         */
        private final boolean isPrivateAddress(List<Integer> list, int i) {
            return (i == 24 && list.get(0).intValue() == 10) || (i == 20 && list.get(0).intValue() == 172 && (list.get(1).intValue() & 240) == 16) || ((i == 24 && list.get(0).intValue() == 192) || (i == 16 && list.get(0).intValue() == 192 && list.get(1).intValue() == 168));
        }

        public final int parseIpv4(String str) throws Exception {
            Intrinsics.checkNotNullParameter(str, "s");
            List listSplit$default = StringsKt.split(str, new char[]{'.'}, false, 0);
            try {
                if (listSplit$default.size() != 4) {
                    throw new NumberFormatException();
                }
                int i = 0;
                Iterator it = listSplit$default.iterator();
                while (it.hasNext()) {
                    i = (i << 8) | (Integer.parseInt((String) it.next()) & 255);
                }
                return i;
            } catch (NumberFormatException unused) {
                throw new IllegalArgumentException("Invalid IPV4 address");
            }
        }

        public final NetworkAddress findLocalAddress(Context context) {
            Intrinsics.checkNotNullParameter(context, "ctx");
            try {
                ArrayList arrayList = new ArrayList();
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                if (networkInterfaces != null) {
                    while (networkInterfaces.hasMoreElements()) {
                        NetworkInterface networkInterfaceNextElement = networkInterfaces.nextElement();
                        Intrinsics.checkNotNullExpressionValue(networkInterfaceNextElement, "nI");
                        if (networkInterfaceNextElement.getName() != null) {
                            Iterator it = networkInterfaceNextElement.getInterfaceAddresses().iterator();
                            while (it.hasNext()) {
                                InterfaceAddress interfaceAddress = (InterfaceAddress) it.next();
                                Intrinsics.checkNotNullExpressionValue(interfaceAddress, "ia");
                                InetAddress inetAddressAddress = interfaceAddress.getAddress();
                                Intrinsics.checkNotNullExpressionValue(inetAddressAddress, "iA");
                                // Candidates are non-multicast, non-loopback, 4-byte IPv4
                                // addresses.
                                if (!inetAddressAddress.isMulticastAddress() && !inetAddressAddress.isLoopbackAddress() && (inetAddressAddress instanceof Inet4Address)) {
                                    byte[] address = inetAddressAddress.getAddress();
                                    if (address.length == 4) {
                                        Intrinsics.checkNotNullExpressionValue(address, "address");
                                        ArrayList<Integer> arrayList2 = new ArrayList<>(address.length);
                                        for (byte b : address) {
                                            arrayList2.add(Integer.valueOf(b & 255));
                                        }
                                        short networkPrefixLength = interfaceAddress.getNetworkPrefixLength();
                                        // Packs the octets with the first one in the high byte,
                                        // the same layout parseIpv4 returns.
                                        int i2 = (arrayList2.get(0).intValue() << 24) | (arrayList2.get(1).intValue() << 16) | (arrayList2.get(2).intValue() << 8) | arrayList2.get(3).intValue();
                                        if (Companion.isPrivateAddress(arrayList2, networkPrefixLength)) {
                                            String[] interfacePrefixes = NetworkAddress.getInterfacePrefixes();
                                            int length = interfacePrefixes.length;
                                            int i3 = -1;
                                            int i4 = 0;
                                            while (true) {
                                                if (i4 >= length) {
                                                    break;
                                                }
                                                String str = interfacePrefixes[i4];
                                                String name = networkInterfaceNextElement.getName();
                                                Intrinsics.checkNotNullExpressionValue(name, "nI.name");
                                                if (StringsKt.startsWith(name, str, false)) {
                                                    i3 = i4;
                                                    break;
                                                }
                                                i4++;
                                            }
                                            String name2 = networkInterfaceNextElement.getName();
                                            Intrinsics.checkNotNullExpressionValue(name2, "nI.name");
                                            // Block size from the prefix length: a /24 gives (-1
                                            // >>> 24) + 1 = 256, and a /16 gives 65536.
                                            NetworkAddress networkAddress = new NetworkAddress(i2, (-1 >>> networkPrefixLength) + 1, name2, i3);
                                            arrayList.add(networkAddress);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (!arrayList.isEmpty()) {
                    // The sort is stable and puts the highest rank first. Candidates with equal
                    // rank stay in the order the interfaces were listed, so the first one found
                    // wins a tie.
                    return (NetworkAddress) CollectionsKt.first((Iterable) CollectionsKt.sortedWith(arrayList, AddressComparator.INSTANCE));
                }
            } catch (SocketException unused) {
            }
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
            if (wifiManager == null) {
                return null;
            }
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo == null || dhcpInfo.ipAddress == 0) {
                return null;
            }
            // DhcpInfo stores the first octet in the low byte, so reversing the bytes matches the
            // layout above. For example, 0x0501A8C0 becomes 0xC0A80105.
            int iReverseBytes = Integer.reverseBytes(dhcpInfo.ipAddress);
            int iReverseBytes2 = (~Integer.reverseBytes(dhcpInfo.netmask)) + 1;
            return new NetworkAddress(iReverseBytes, iReverseBytes2 == 0 ? 255 : iReverseBytes2, "wlan", 0, 8, null);
        }

        /**
         * Returns 0 when no address is found, and otherwise the packed form from toPackedLong.
         */
        public final long findLocalAddressLong(Context context) {
            Intrinsics.checkNotNullParameter(context, "ctx");
            NetworkAddress localAddress = findLocalAddress(context);
            if (localAddress != null) {
                return localAddress.toPackedLong();
            }
            return 0L;
        }

        /**
         * The local address (packed as findLocalAddressLong gives it) and the name of the Wi-Fi
         * network, or null when the device has no local address.
         */
        public final Connection of(Context context) {
            Intrinsics.checkNotNullParameter(context, "ctx");
            long ip = findLocalAddressLong(context);
            if (ip == 0L) {
                return null;
            }
            String ssid = null;
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
            if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                ssid = wifiManager.getConnectionInfo().getSSID();
                // Removes the surrounding double quotes when both are present, so the quoted form
                // of Home becomes Home; other values are kept as given.
                if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
            }
            return new Connection(ip, ssid);
        }

        public final String formatAddress(int i) {
            return CollectionsKt.joinToString(new IntRange(0, 3), ".", "", "", -1, "...", (Function1) new OctetFormatter(i));
        }

        static final class OctetFormatter extends Lambda<CharSequence> implements Function1<Integer, CharSequence> {
            final int address;

            OctetFormatter(int i) {
                super(1);
                this.address = i;
            }

            public final CharSequence formatOctet(int i) {
                return String.valueOf((this.address >>> ((3 - i) * 8)) & 255);
            }

            @Override
            public CharSequence invoke(Integer num) {
                return formatOctet(num.intValue());
            }
        }

        /**
         * Orders by descending typeRank. Ranks run from -1 to 5, so the subtraction cannot
         * overflow.
         */
        static final class AddressComparator<T> implements Comparator<NetworkAddress> {
            public static final AddressComparator INSTANCE = new AddressComparator();

            AddressComparator() {
            }

            public final int compare(NetworkAddress networkAddress, NetworkAddress networkAddress2) {
                return NetworkAddress.typeRankOf(networkAddress2) - NetworkAddress.typeRankOf(networkAddress);
            }
        }
    }

    public static final class Connection {
        private final long ipAddress;
        private final String ssid;

        public Connection(long ipAddress, String ssid) {
            this.ipAddress = ipAddress;
            this.ssid = ssid;
        }

        public final long getIpAddress() {
            return this.ipAddress;
        }

        public final String getSsid() {
            return this.ssid;
        }
    }

    public static NetworkAddress findLocalAddress(Context context) {
        return Companion.findLocalAddress(context);
    }

    public static Connection of(Context context) {
        return Companion.of(context);
    }

    public static String formatAddress(int address) {
        return Companion.formatAddress(address);
    }

    public static int parseIpv4(String s) throws Exception {
        return Companion.parseIpv4(s);
    }

    public static final String[] getInterfacePrefixes() {
        return interfacePrefixes;
    }

    public static final int typeRankOf(NetworkAddress networkAddress) {
        return networkAddress.typeRank;
    }

    public final String getAdapterName() {
        return this.adapterName;
    }

    public final int getAddress() {
        return this.address;
    }

    public final int getSize() {
        return this.size;
    }

    public String toString() {
        return CollectionsKt.joinToString(new IntRange(0, 3), ".", "", (CharSequence) (" (" + this.adapterName + ')'), -1, "...", (Function1) new OctetText());
    }

    final class OctetText extends Lambda<CharSequence> implements Function1<Integer, CharSequence> {
        OctetText() {
            super(1);
        }

        public final CharSequence formatOctet(int i) {
            return String.valueOf((NetworkAddress.this.getAddress() >>> (8 * (3 - i))) & 255);
        }

        @Override
        public CharSequence invoke(Integer num) {
            return formatOctet(num.intValue());
        }
    }

    /**
     * Block size goes in the high 32 bits and the address in the low 32. The mask stops a negative
     * address from sign-extending over the size. Size 256 with address 0xC0A80105 gives
     * 0x00000100C0A80105.
     */
    public final long toPackedLong() {
        return (((long) this.size) << 32) | (this.address & 4294967295L);
    }

    /**
     * Equality and hashing cover all four fields, including rank and adapter name.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof NetworkAddress) && this.address == ((NetworkAddress) other).address && this.size == ((NetworkAddress) other).size && Intrinsics.areEqual((Object) this.adapterName, (Object) ((NetworkAddress) other).adapterName) && this.typeRank == ((NetworkAddress) other).typeRank;
    }

    public int hashCode() {
        int iHashCode = (Integer.hashCode(this.address) * 31) + Integer.hashCode(this.size);
        String str = this.adapterName;
        return (((iHashCode * 31) + (str != null ? str.hashCode() : 0)) * 31) + Integer.hashCode(this.typeRank);
    }
}
