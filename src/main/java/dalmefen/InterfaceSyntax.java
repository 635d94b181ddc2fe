/*
 * Lists the RPC interface and transfer syntax identifiers. Each constant carries a display name,
 * an identifier byte array, and a major and minor version, which callers read through the getters.
 */
package dalmefen;

public enum InterfaceSyntax {
    SRVSVC_V3_0(
            "srvsvc interface",
            new byte[]{},
            3,0),

    NDR_32BIT_V2(
            "NDR transfer syntax identifier",
            new byte[]{},
            2,0);

    InterfaceSyntax(String name, byte[] data, int majorVersion, int minorVersion) {
        this.name = name;
        this.data = data;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    private final String name;

    private final byte[] data;

    private final int majorVersion;

    private final int minorVersion;

    public final int getMajorVersion() {
        return majorVersion;
    }

    public final int getMinorVersion() {
        return minorVersion;
    }

    public final String getName() {
        return name;
    }

    /**
     * Returns the enum's own array rather than a copy, so a caller that writes into it changes the
     * constant for every later user.
     */
    public final byte[] getData() {
        return data;
    }
}
