package smb.protocol.smb2;

/**
 * SMB2 protocol constants shared by the header and message implementations.
 */
public interface Smb2Protocol {
    /**
     * Shared constants that every SMB2 message needs while encoding or decoding.
     */
    Constants CONSTANTS = Constants.INSTANCE;

    /**
     * Keeps the SMB2 literal bytes in one spot.
     */
    final class Constants {
        static final Constants INSTANCE = new Constants();
        /**
         * This array is returned directly by the getter, so callers must not modify it.
         */
        private static final byte[] PROTOCOL_ID = new byte[]{(byte) 0xFE, (byte) 0x53, (byte) 0x4D, (byte) 0x42};
        /**
         * Sixteen zero bytes fill the header's final field.
         */
        private static final byte[] ZEROS = new byte[16];

        private Constants() {
        }

        public byte[] getZeros() {
            return ZEROS;
        }

        public byte[] getProtocolId() {
            return PROTOCOL_ID;
        }
    }
}
