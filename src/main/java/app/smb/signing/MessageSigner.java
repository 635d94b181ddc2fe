package app.smb.signing;

import smb.protocol.Smb2Flags;
import smb.protocol.SmbBuffer;
import smb.protocol.crypto.MacCalculator;
import smb.protocol.smb2.AbstractSmb2Message;
import smb.protocol.smb2.Smb2Header;
import smb.protocol.smb2.Smb2Message;

/**
 * This class signs the messages sent to the other machine.
 */
public final class MessageSigner {
    private byte[] secretKey;
    private String algorithm;

    public MessageSigner() {
        algorithm = "HmacSHA256";
    }

    /**
     * Sets the client's session key. Must be called before {@link #wrap}.
     */
    public void setSecretKey(byte[] secretKey) {
        this.secretKey = secretKey;
    }

    public boolean hasSecretKey() {
        return secretKey != null;
    }

    /**
     * Provides a new {@link Smb2Message} that can sign the given packet.
     *
     * @param packet packet to be send afterwards
     */
    public Smb2Message wrap(final AbstractSmb2Message packet) {
        return new SigningPacket(packet);
    }

    private static final class MacFactory {
        private MacFactory() {
        }

        private MacCalculator initMac(byte[] secretKey, String algorithm) {
            try {
                MacCalculator mac = new MacCalculator(algorithm);
                mac.init(secretKey);
                return mac;
            } catch (Exception e) {
                // A checked exception from the MAC setup escapes unwrapped, so callers see the
                // original type even though write() declares none.
                throw MacFactory.<RuntimeException>sneakyThrow(e);
            }
        }

        // Rethrows the exception unchanged, without wrapping it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private final class SigningPacket implements Smb2Message {
        private final AbstractSmb2Message wrappedPacket;

        public SigningPacket(AbstractSmb2Message wrappedPacket) {
            this.wrappedPacket = wrappedPacket;
        }

        @Override
        public void write(final SmbBuffer buffer) {
            // Add sign flag
            wrappedPacket.getHeader().addFlag(Smb2Flags.SMB2_FLAGS_SIGNED);

            // Start of the message in the buffer
            int signingMarker = buffer.position();

            // Every byte written goes into both the MAC and the real buffer
            final MacCalculator mac = macFactory.initMac(secretKey, algorithm);

            // Only writeByte and writeBytes are mirrored, so the packet must write through these
            // two methods for its bytes to be both hashed and sent.
            SmbBuffer signingBuffer = new SmbBuffer() {
                @Override
                public void writeByte(byte b) {
                    mac.update(b);
                    buffer.writeByte(b);
                }

                @Override
                public void writeBytes(byte[] buf, int off, int len) {
                    mac.update(buf, off, len);
                    buffer.writeBytes(buf, off, len);
                }
            };

            // The signature field is hashed as it was written, and the computed value is written
            // over it afterwards.
            wrappedPacket.write(signingBuffer);

            // The 16 byte signature field lies 48 bytes into the header
            byte[] sig = mac.doFinal();
            // Copies only the first 16 bytes of the MAC, e.g. 16 of the 32 bytes HmacSHA256
            // yields, into the header at message start plus 48.
            System.arraycopy(sig, 0, buffer.getArray(), signingMarker + 48, 16);
        }

        @Override
        public int getMaxSize() {
            return wrappedPacket.getMaxSize();
        }

        @Override
        public Smb2Header getHeader() {
            return wrappedPacket.getHeader();
        }
    }

    private static final MacFactory macFactory = new MacFactory();
}
