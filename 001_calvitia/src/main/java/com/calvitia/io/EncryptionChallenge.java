package com.calvitia.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.login.FailedLoginException;

/**
 *
 * Generates a challenge that can be encrypted using a key, and validates such challenges.
 * 
 */
public class EncryptionChallenge {

    /**
     * Marker placed between the two random blocks and compared byte for byte by validateKey. Its
     * length is part of the layout.
     */
    private static final byte[] SECRET = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    /**
     * Keyed by algorithm name, always in CBC with PKCS5 padding. Ciphers hold state, so each call
     * borrows its own; at most 32 idle ones are kept per algorithm.
     */
    private static ObjectPoolMap<String, Cipher> cipherPool = new ObjectPoolMap<String, Cipher>(new ObjectPoolMap.MappedObjectFactory<String, Cipher>() {
        @Override
        public Cipher createObject(String key) {
            try {
                return Cipher.getInstance(key.concat("/CBC/PKCS5Padding"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }, 32);

    static SecureRandom random;

    static {
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            random = new SecureRandom();
        }
    }

    public static byte[] generateSalt(int len) {
        byte[] salt = new byte[len];
        random.nextBytes(salt);
        return salt;
    }

    /**
     * Generates a challenge that can be encrypted
     *
     * @param key The key to encrypt the challenge with. If no key is passed no encryption is used.
     * @return The encrypted challenge
     * @throws IOException If encryption fails for some reason.
     */
    public static byte[] generateChallenge(Key key) throws IOException {
        // All 32 bytes are written into the output. Only the first block-size bytes act as the IV.
        return generateChallenge(key, generateSalt(32));
    }

    /**
     * Generates a challenge that can be encrypted
     *
     * @param key The key to encrypt the challenge with. If no key is passed no encryption is used.
     * @param iv The initialization vector for the cipher of the specified size
     * @return The encrypted challenge
     * @throws IOException If encryption fails for some reason.
     */
    public static byte[] generateChallenge(Key key, byte[] iv) throws IOException {
        Cipher cipher = null;

        if (key != null) {
            cipher = cipherPool.borrowObject(key.getAlgorithm());
        }

        byte[] challenge = generateChallenge(key, iv, cipher);

        if (cipher != null) {
            cipherPool.returnObject(key.getAlgorithm(), cipher);
        }

        return challenge;
    }

    /**
     * Generates a challenge that can be encrypted
     *
     * @param key The key to encrypt the challenge with. If no key is passed no encryption is used.
     * @param iv The initialization vector for the cipher of the specified size
     * @param cipher The cipher to encrypt the key data with.
     * @return The encrypted challenge
     * @throws IOException If encryption fails for some reason.
     */
    protected static byte[] generateChallenge(Key key, byte[] iv, Cipher cipher) throws IOException {

        // Each random block is 37..125 bytes, so its length fits in one signed byte and reads back
        // positive.
        int len1 = random.nextInt(89) + 37;

        byte b1[] = new byte[len1];

        random.nextBytes(b1);

        int len2 = random.nextInt(89) + 37;

        byte b2[] = new byte[len2];

        random.nextBytes(b2);

        // Layout: len1, b1, SECRET, len2, b2. Example: with both lengths at the 37 minimum the
        // size is 37 + 37 + SECRET.length + 2.
        byte[] hint = new byte[len1 + len2 + SECRET.length + 2];

        // Write random length one, random one and secret and random length two, random two.
        hint[0] = (byte) len1;
        System.arraycopy(b1, 0, hint, 1, len1);
        System.arraycopy(SECRET, 0, hint, len1 + 1, SECRET.length);
        hint[len1 + SECRET.length + 1] = (byte) len2;
        System.arraycopy(b2, 0, hint, len1 + SECRET.length + 2, len2);

        // Optional encryption
        if (cipher != null) {
            try {
                IvParameterSpec ivspec = new IvParameterSpec(iv, 0, cipher.getBlockSize());
                cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
                hint = cipher.doFinal(hint);
            } catch (GeneralSecurityException e) {
                throw new IOException(e.getMessage());
            }
        }

        // Result = iv length, iv, encrypted data for private key. 
        byte[] output = new byte[hint.length + iv.length + 1];
        output[0] = (byte) iv.length;
        System.arraycopy(iv, 0, output, 1, iv.length);
        System.arraycopy(hint, 0, output, iv.length + 1, hint.length);

        return output;
    }

    /**
     * Validates that a key against a given key hint
     *
     * @param key The key to check this against, may be null if hint is not
     * encrypted
     * @param challenge The encrypted challenge
     * @return true if the key will decrypt the challenge, false if the challenge is missing or too short
     * @throws FailedLoginException if the key does not match
     */
    public static boolean validateKey(Key key, byte[] challenge) throws FailedLoginException {
        // Anything shorter cannot hold a length byte plus the smallest unencrypted payload.
        if (challenge == null || challenge.length < 93) {
            return false;
        }

        // Strip any encryption and validate
        if (key != null) {
            Cipher cipher = null;
            try {
                cipher = cipherPool.borrowObject(key.getAlgorithm());

                IvParameterSpec iv = new IvParameterSpec(challenge, 1, cipher.getBlockSize());
                cipher.init(Cipher.DECRYPT_MODE, key, iv);

                // Skips the length byte and the whole iv, not just one cipher block.
                int fi = challenge[0] + 1;
                challenge = cipher.doFinal(challenge, fi, challenge.length - fi);

                cipherPool.returnObject(key.getAlgorithm(), cipher);

            } catch (Exception e) {
                throw new FailedLoginException(e.getMessage());
            }
        } else {
            int fi = challenge[0] + 1;
            byte[] nc = new byte[challenge.length - fi];
            System.arraycopy(challenge, fi, nc, 0, nc.length);
            challenge = nc;
        }

        // Validate the secret is in it's place
        int len1 = ((int) challenge[0]);

        // The bound check comes before reading SECRET and len2, so short input is rejected instead
        // of indexing past the end.
        if (len1 < 37 || challenge.length < len1 + 2 + SECRET.length) {
            throw new FailedLoginException();
        }

        for (int i = 0; i < SECRET.length; i++) {
            if (SECRET[i] != challenge[i + len1 + 1]) {
                throw new FailedLoginException();
            }
        }

        int len2 = ((int) challenge[len1 + SECRET.length + 1]);

        // The exact length is required, so trailing bytes are rejected.
        if (len2 < 37 || challenge.length != len1 + SECRET.length + len2 + 2) {
            throw new FailedLoginException();
        } else {
            return true;
        }
    }

    /**
     * Encrypts a symmetric key using another key.
     *
     * @param toEncrypt The key you want to store
     * @param encryptWith The key to encrypt the first key with
     * @return The encrypted key
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public static byte[] encryptKey(Key toEncrypt, Key encryptWith) throws GeneralSecurityException, IOException {
        // Uses Java serialization of the Key. Without encryptWith the raw serialized bytes are
        // returned.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(toEncrypt);
        oos.close();
        byte[] rawKey = baos.toByteArray();

        if (encryptWith == null) {
            return rawKey;
        }

        Cipher cipher = cipherPool.borrowObject(encryptWith.getAlgorithm());

        // A random one-block IV is prefixed to the ciphertext; decryptKey reads it back from the
        // same place.
        byte[] salt = generateSalt(cipher.getBlockSize());

        IvParameterSpec iv = new IvParameterSpec(salt);
        cipher.init(Cipher.ENCRYPT_MODE, encryptWith, iv);
        byte[] enc = cipher.doFinal(rawKey);

        cipherPool.returnObject(encryptWith.getAlgorithm(), cipher);

        byte[] fin = new byte[salt.length + enc.length];
        System.arraycopy(salt, 0, fin, 0, salt.length);
        System.arraycopy(enc, 0, fin, salt.length, enc.length);
        return fin;
    }

    /**
     * Decrypts a symmetric key that was encrypted with another key.
     *
     * @param encryptedKey The encrypted key
     * @param decryptWith The key to decrypt the first key with, may be null if it is not encrypted
     * @return The decrypted key
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public static Key decryptKey(byte[] encryptedKey, Key decryptWith) throws GeneralSecurityException, IOException {
        // Expects encryptKey's layout: first block is the IV, the rest is ciphertext.
        if (decryptWith != null) {

            Cipher cipher = cipherPool.borrowObject(decryptWith.getAlgorithm());

            IvParameterSpec iv = new IvParameterSpec(encryptedKey, 0, cipher.getBlockSize());

            cipher.init(Cipher.DECRYPT_MODE, decryptWith, iv);
            encryptedKey = cipher.doFinal(encryptedKey, cipher.getBlockSize(), encryptedKey.length - cipher.getBlockSize());
            cipherPool.returnObject(decryptWith.getAlgorithm(), cipher);
        }
        // Now deserialize the symmetric key
        ByteArrayInputStream bais = new ByteArrayInputStream(encryptedKey);
        ObjectInputStream ois = new ObjectInputStream(bais);
        Key key;
        try {
            key = (Key) ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e.getMessage());
        }
        ois.close();

        return key;
    }
}
