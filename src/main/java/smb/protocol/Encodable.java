package smb.protocol;

public interface Encodable {
    public void write(SmbBuffer buf);

    /** Default for encodables that cannot be written. */
    public final class DefaultEncodable {
        public static void write(Encodable encodable, SmbBuffer buf) {
            // Every caller relies on this to throw; nothing after it runs.
            throw new IllegalStateException("Not implemented".toString());
        }
    }
}
