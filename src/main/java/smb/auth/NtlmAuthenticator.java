/*
 * Runs a two-step NTLM exchange wrapped in SPNEGO. The first authenticate call returns a negotiate
 * token. The second parses the server's challenge, derives the NTLMv2 proof and session key,
 * stores the key in the signing session and returns the authenticate token, and every later call
 * returns null. The initialized and complete flags only move from false to true, so one instance
 * serves one exchange. The nested companion holds the builders that serialize both tokens.
 */
package smb.auth;

import smb.protocol.Capabilities;
import smb.protocol.SmbBuffer;
import smb.protocol.connection.signing.SigningSession;
import smb.protocol.ntlm.NtlmCrypto;
import smb.protocol.ntlm.messages.AvId;
import smb.protocol.ntlm.messages.ChallengeMessage;
import smb.protocol.ntlm.messages.NtlmAuthenticate;
import smb.protocol.ntlm.messages.NtlmNegotiate;
import smb.protocol.ntlm.messages.NtlmNegotiateFlag;
import smb.protocol.spnego.DerWriter;
import smb.protocol.spnego.SpnegoToken;

import j.b.a.m;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.Random;

public final class NtlmAuthenticator implements Authenticator {
    /**
     * Holds the token builders; the access$ bridges let the outer class reach its private methods.
     */
    public static final class NtlmCompanion {
        /**
         * Holds the base value from which the outer static block derives ntlmOid; it is created
         * once, when the holder class is first used.
         */
        public static final class OidHolder {
            private static final m oid;
            public static final OidHolder INSTANCE;

            static {
                INSTANCE = new OidHolder();
                oid = new m("1.3.6.1.4.1.311");
            }

            private OidHolder() {
                super();
            }

            public final m getOid() {
                return OidHolder.oid;
            }
        }

        private NtlmCompanion() {
            super();
        }

        public NtlmCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public static final byte[] access$runAuthenticate(NtlmCompanion companion, NtlmAuthenticate message, byte[] challengeToken) {
            return companion.buildAuthenticate(message, challengeToken);
        }

        /**
         * Rethrows an IOException from buildNegotiate unchecked, so authenticate still passes it
         * on to its caller.
         */
        public static final byte[] access$runNegotiate(NtlmCompanion companion) {
            try {
                return companion.buildNegotiate();
            }
            catch(Throwable e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * Writes the received challenge token and then the encoded authenticate message into one
         * DER structure and returns its bytes.
         */
        private final byte[] buildAuthenticate(NtlmAuthenticate message, byte[] challengeToken) {
            DerWriter writer = new DerWriter();
            writer.writeBytes(challengeToken);
            SmbBuffer buffer = new SmbBuffer();
            message.writeTo(buffer);
            writer.writeBytes(buffer.toByteArray());
            buffer = new SmbBuffer();
            writer.writeTo(buffer);
            return buffer.toByteArray();
        }

        /**
         * Encodes the fixed negotiate message and wraps it in an SPNEGO token tagged with ntlmOid;
         * the result depends on no instance state.
         */
        private final byte[] buildNegotiate() throws IOException {
            m oid = NtlmAuthenticator.access$getNtlmOid$cp();
            Intrinsics.d(oid, "NTLMSSP");
            SmbBuffer buffer = new SmbBuffer();
            NtlmNegotiate.INSTANCE.write(buffer);
            SpnegoToken token = new SpnegoToken(oid, buffer.toByteArray());
            buffer = new SmbBuffer();
            token.writeTo(buffer);
            return buffer.toByteArray();
        }

        // Rethrows a checked exception without declaring it
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public static final NtlmCompanion Companion;
    private static final byte[] EMPTY_BYTES;
    private static final m ntlmOid;
    /**
     * Set once the authenticate token has been built; from then on authenticate returns null.
     */
    private boolean complete;
    /**
     * Set by the first call, which separates the negotiate step from the challenge step.
     */
    private boolean initialized;
    /**
     * The one SecureRandom feeds both the client blob and any exchanged session key.
     */
    private final Random random;

    static {
        Companion = new NtlmCompanion(null);
        EMPTY_BYTES = new byte[0];
        ntlmOid = NtlmCompanion.OidHolder.INSTANCE.getOid().p("2.2.10");
    }

    public NtlmAuthenticator() {
        super();
        this.random = new SecureRandom();
    }

    public static final m access$getNtlmOid$cp() {
        return NtlmAuthenticator.ntlmOid;
    }

    /**
     * Advances the exchange one step per call: securityBlob is ignored on the first call and must
     * hold the server's challenge on the second.
     */
    @Override
    public byte[] authenticate(AuthContext context, byte[] securityBlob, SigningSession signingSession) throws IOException {
        Intrinsics.e(context, "context");
        Intrinsics.e(signingSession, "session");
        byte[] bytes;
        if(this.complete) {
            return null;
        }

        if(!this.initialized) {
            this.initialized = true;
            return NtlmCompanion.access$runNegotiate(NtlmAuthenticator.Companion);
        }

        // The received blob stays in writer because it is parsed here and then reused both as MIC
        // input and as the prefix of the outgoing token.
        DerWriter writer = new DerWriter();
        if(securityBlob != null) {
            writer.putBytes(securityBlob);
        }

        ChallengeMessage challenge = new ChallengeMessage(new SmbBuffer(writer.toBytes()));
        NtlmCrypto.CryptoCompanion crypto = NtlmCrypto.Companion;
        // The response key comes from the context's three values and keys the proof over the
        // server challenge and a fresh client blob built from the challenge's target info.
        byte[] responseKey = crypto.ntowfv2(context.getDomain(), context.getUsername(), context.getWorkstation());
        byte[] hashedKey = crypto.computeNtProof(responseKey, challenge.getServerChallenge(), new NtlmCrypto(this.random).createBlob(challenge.getTargetInfo()));
        // ntProof is the first 16 bytes of the proof; a shorter proof leaves the tail zero-filled.
        byte[] ntProof = new byte[16];
        System.arraycopy(hashedKey, 0, ntProof, 0, Math.min(hashedKey.length, 16));
        // The session base key is the HMAC chain over ntProof, keyed by the response key.
        byte[] sessionBaseKey = crypto.hmacMd5Chain(responseKey, new byte[][]{ntProof});
        Collection flags = challenge.getFlags();
        // With key exchange, a random session key is sent encrypted with the base key
        if(flags.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_KEY_EXCH)
                && (flags.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_SIGN)
                || flags.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_SEAL)
                || flags.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_ALWAYS_SIGN))) {
            // The signing session keeps the plain random key, while the message carries the RC4
            // result of the base key and that random key.
            byte[] sessionKey = new byte[16];
            this.random.nextBytes(sessionKey);
            bytes = crypto.rc4(sessionBaseKey, sessionKey);
            signingSession.setSessionKey(sessionKey);
        }
        else {
            // Without key exchange the base key both signs and fills the message's key field.
            signingSession.setSessionKey(sessionBaseKey);
            bytes = sessionBaseKey;
        }

        // Marked complete before the message is built, so if a later step throws, the next call
        // returns null and does not retry.
        this.complete = true;
        Object msvAvFlags = challenge.getAvPair(AvId.MsvAvFlags);
        // A MIC is added when bit 0x2 of MsvAvFlags is set
        boolean packetSign = msvAvFlags instanceof Long && (((Number)msvAvFlags).longValue() & 2) > 0;
        NtlmAuthenticate message = new NtlmAuthenticate(NtlmAuthenticator.EMPTY_BYTES, hashedKey, context.getUsername(), context.getWorkstation(), null, bytes, Capabilities.Companion.fromFlags(flags), packetSign);
        if(packetSign) {
            // The MIC covers the received token followed by the server challenge, keyed by the
            // session base key; the copies keep the buffer apart from both arrays.
            SmbBuffer micInput = new SmbBuffer();
            byte[] token = writer.toBytes();
            micInput.putRawBytes(Arrays.copyOf(token, token.length));
            byte[] serverChallenge = challenge.getServerChallenge();
            micInput.putRawBytes(Arrays.copyOf(serverChallenge, serverChallenge.length));
            message.setMicInput(micInput);
            message.setMic(crypto.hmacMd5Chain(sessionBaseKey, new byte[][]{micInput.toByteArray()}));
        }

        // The second call's token is the received challenge bytes followed by the encoded message.
        return NtlmCompanion.access$runAuthenticate(NtlmAuthenticator.Companion, message, writer.toBytes());
    }

    /**
     * Because AuthContext is final, the class comparison holds for every non-null context.
     */
    @Override
    public boolean supports(AuthContext context) {
        Intrinsics.e(context, "context");
        return Intrinsics.areEqual(context.getClass(), AuthContext.class);
    }
}
