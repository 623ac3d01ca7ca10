/*
 * Runs a per-session Diffie-Hellman exchange and then encrypts bodies with AES-GCM. startSession
 * makes a key pair, stores its State and sends the public key. decrypt, on the peer's key message,
 * derives the AES key into that State, after which encrypt and decrypt can handle data bodies.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

/**
 * Each end of a session sends its Diffie-Hellman public key first (DHKeyMessage); both derive the
 * same secret and encrypt secure message bodies with AES (GCM, a random IV per message, whose tag
 * refuses a body changed on the way) under a 128-bit key hashed from it. Body layout: a kind byte,
 * then the key message or IV and cipher text.
 */
public class DHBlowfishProvider implements ISecurityProvider {

    private static final Logger log = Logger.getLogger(DHBlowfishProvider.class.getName());

    private static final byte KIND_KEY = 0;

    private static final byte KIND_DATA = 1;

    /**
     * Modulus size passed to the DH key pair generator.
     */
    private static final int DH_BITS = 2048;

    /**
     * 12-byte IV, the size GCM takes directly.
     */
    private static final int IV_BYTES = 12;

    private static final String CIPHER = "AES/GCM/NoPadding";

    /**
     * Full 16-byte authentication tag appended to every cipher text.
     */
    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();

    /**
     * Weak keys let a State go once its Session is no longer referenced. The synchronized wrapper
     * exists because WeakHashMap alone is not thread-safe.
     */
    private final Map<Session, State> states = Collections.synchronizedMap(new WeakHashMap<Session, State>());

    private static final class State {
        final KeyPair keyPair;

        final Runnable ready;

        /**
         * Volatile because decrypt sets it on the receiving side while encrypt may read it on
         * another thread. Null until the peer's key arrives.
         */
        volatile SecretKeySpec key;

        State(KeyPair keyPair, Runnable ready) {
            this.keyPair = keyPair;
            this.ready = ready;
        }
    }

    public void startSession(Session session, Runnable ready) throws MessageException {
        final KeyPair keyPair;
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(DH_BITS, random);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new MessageException("Unable to make a DH key pair", e);
        }
        // Stored before the key is sent, so a fast reply from the peer already finds the State.
        states.put(session, new State(keyPair, ready));
        // the key message is handled in decrypt; its delivery means the exchange is done
        session.setMessageReceiver(m -> state(m.getSession()).ready.run(), DHKeyMessage.class);
        session.sendMessage(new DHKeyMessage(keyPair.getPublic().getEncoded()));
    }

    private State state(Session session) {
        final State state = states.get(session);
        if (state == null) {
            throw new IllegalStateException("No key exchange started on " + session);
        }
        return state;
    }

    public byte[] encrypt(IMessage message) throws GeneralSecurityException, IOException {
        final byte[] plain = message.toBytes();
        // The key message travels unencrypted under kind 0. It is the only kind encrypt accepts
        // before the key exists.
        if (message instanceof DHKeyMessage) {
            return join(KIND_KEY, plain);
        }
        final SecretKeySpec key = state(message.getSession()).key;
        if (key == null) {
            throw new GeneralSecurityException("Key exchange not complete on " + message.getSession());
        }
        final byte[] iv = new byte[IV_BYTES];
        random.nextBytes(iv);
        final Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        // Example: a 100-byte plain body becomes 1 kind byte + 12 IV + 100 cipher + 16 tag = 129
        // bytes.
        return join(KIND_DATA, iv, cipher.doFinal(plain));
    }

    public byte[] decrypt(Session session, byte[] data) throws GeneralSecurityException, IOException {
        // An empty array has no kind byte, so it is refused before data[0] is read.
        if (data.length == 0) {
            throw new GeneralSecurityException("Empty secure body");
        }
        final State state = state(session);
        final byte[] body = Arrays.copyOfRange(data, 1, data.length);
        if (data[0] == KIND_KEY) {
            if (state.key != null) {
                throw new GeneralSecurityException("Second key exchange on " + session);
            }
            final DHKeyMessage keyMessage = new DHKeyMessage();
            keyMessage.fromBytes(body);
            final KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(state.keyPair.getPrivate());
            // The peer's X.509-encoded public key completes the single DH phase.
            agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(keyMessage.getPublicKey())), true);
            final byte[] hash = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
            // The first 16 bytes of the SHA-256 digest form the AES-128 key, the same on both
            // ends.
            state.key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
            log.fine("Key exchange complete on " + session);
            // Returns the key message bytes unchanged so they can still be delivered as a
            // DHKeyMessage, which runs the ready callback.
            return body;
        }
        // Refuses unknown kinds, as well as data bodies too short to hold an IV.
        if (data[0] != KIND_DATA || body.length < IV_BYTES) {
            throw new GeneralSecurityException("Unknown secure body kind " + data[0]);
        }
        if (state.key == null) {
            throw new GeneralSecurityException("Secure message before key exchange on " + session);
        }
        final Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, state.key, new GCMParameterSpec(TAG_BITS, body, 0, IV_BYTES));
        // doFinal checks the GCM tag and throws if IV, cipher text or tag were altered.
        return cipher.doFinal(body, IV_BYTES, body.length - IV_BYTES);
    }

    /**
     * Example: kind 1 with parts of 12 and 116 bytes gives a 129-byte array, with the kind at
     * index 0 and the parts copied in order from index 1.
     */
    private static byte[] join(byte kind, byte[]... parts) {
        int length = 1;
        for (byte[] part : parts) {
            length += part.length;
        }
        final byte[] out = new byte[length];
        out[0] = kind;
        int pos = 1;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, pos, part.length);
            pos += part.length;
        }
        return out;
    }
}
