package com.calvitia.io;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.login.FailedLoginException;

/**
 * A challenge wraps SECRET between two random byte runs. Decrypting it to that layout shows the
 * key matches the one used to build it.
 */
public class EncryptionChallenge {
	private static final byte[] SECRET = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };

	static SecureRandom random;
	static {
		try {			
			// Falls back to the default SecureRandom when SHA1PRNG is not available.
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
	 * Generate an encrypted challenge.
	 */
	public static byte[] generateChallenge(Key key) throws IOException {
		// All 32 bytes are written out as the IV, though the cipher uses only the first block.
		return generateChallenge(key, generateSalt(32));
	}

	/**
	 * Generate an encrypted challenge.
	 */
	public static byte[] generateChallenge(Key key,byte[] iv) throws IOException {
		Cipher cipher = null;
		if (key != null) {
			try {
				cipher = Cipher.getInstance(key.getAlgorithm() + "/CBC/PKCS5Padding");
			} catch (GeneralSecurityException e) {
				throw new IOException(e.getMessage());
			}
		}
		return generateChallenge(key,iv,cipher);
	}
	protected static byte[] generateChallenge(Key key,byte[] iv,Cipher cipher) throws IOException {
		// Lengths fall in 37..125, so the signed byte casts below read back unchanged.
		int len1 = random.nextInt(89) + 37;
		byte[] b1 = new byte[len1];
		random.nextBytes(b1);
		int len2 = random.nextInt(89) + 37;
		byte[] b2 = new byte[len2];
		random.nextBytes(b2);
		// build encryption challenge by encrypting an array containing:
		// a randomly-sized array of bytes
		// the secret key hidden above
		// another randomly-sized array of bytes
		// the lengths of the two randomly-sized arrays
		// we have to prepend the lengths because if we randomly fill
		// our own array we won't know how big each randomly-sized
		// array was
		// total min length is now 37+37+17+1+1 = 93 bytes
		byte[] hint = new byte[len1 + len2 + SECRET.length + 2];
		hint[0] = (byte) len1;
		System.arraycopy(b1, 0, hint, 1, len1);
		System.arraycopy(SECRET, 0, hint, len1 + 1, SECRET.length);
		hint[len1 + SECRET.length + 1] = (byte) len2;
		System.arraycopy(b2, 0, hint, len1 + SECRET.length + 2, len2);
	
		// With a null key the layout is left unencrypted but is still framed with the IV.
		if (cipher != null) {
			try {
				IvParameterSpec ivspec = new IvParameterSpec(iv, 0, cipher.getBlockSize());
				cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
				hint = cipher.doFinal(hint);
			} catch (GeneralSecurityException e) {
				throw new IOException(e.getMessage());
			}
		}
		// Output is [iv length][iv][hint]. The length byte is read back signed, so the IV must be
		// at most 127 bytes.
		byte[] output = new byte[hint.length + iv.length + 1];
		output[0] = (byte) iv.length;
		System.arraycopy(iv, 0, output, 1, iv.length);
		System.arraycopy(hint, 0, output, (iv.length + 1), hint.length);
		return output;
	}

	/**
	 * Determine if the challenge can be decrypted by key, returning true if it
	 * can, false if the challenge is missing or too short, and throwing a
	 * FailedLoginException if it cannot. Minimum length of a challenge is:
	 * <p>
	 * iv length byte (1 byte)<br>
	 * iv bytes<br>
	 * block containing:<br>
	 * length of first random block (1 byte)<br>
	 * at least 37 bytes of data <br>
	 * encoded secret key block (17 bytes)<br>
	 * length of second random block (1 byte)<br>
	 * at least 37 bytes of data<br>
	 * <p>
	 * Total minimum size is therefore 1 + iv block size + 17 + 1 + 37 + 1 + 37
	 * = 94+iv block size
	 * 
	 */
	public static boolean validateKey(Key key, byte[] challenge) throws FailedLoginException {

		if (challenge == null || challenge.length < 93) {
			return false;
		}
		if (key != null) {
			Cipher cipher = null;
			try {
				cipher = Cipher.getInstance(key.getAlgorithm() + "/CBC/PKCS5Padding");
				// The IV is read from offset 1, so the stored IV must be at least one cipher block
				// long.
				IvParameterSpec iv = new IvParameterSpec(challenge, 1, cipher.getBlockSize());

				cipher.init(Cipher.DECRYPT_MODE, key, iv);
				// Skips the length byte and the whole stored IV, including bytes beyond the first
				// block.
				int fi = challenge[0] + 1;
				challenge = cipher.doFinal(challenge, fi, challenge.length - fi);
			} catch (Exception e) {
				// Any decryption failure, including bad padding from a wrong key, becomes a login
				// failure.
				throw new FailedLoginException(e.getMessage());
			}
		} else {
			// No cipher, strip out the iv bytes
			int fi = challenge[0] + 1;
			byte[] nc = new byte[challenge.length - fi];
			System.arraycopy(challenge, fi, nc, 0, nc.length);
			challenge = nc;

		}
		// Checks the layout: len1 >= 37, SECRET just after the first run, len2 >= 37, and an exact
		// total. For example, len1 40 and len2 50 need 40+17+50+2 = 109 bytes.
		int len1 = challenge[0];
		if (len1 < 37 || challenge.length < (len1 + 2 + SECRET.length)) {
			throw new FailedLoginException();
		}
		for (int i = 0; i < SECRET.length; i++) {
			if (SECRET[i] != challenge[i + len1 + 1])
				throw new FailedLoginException();
		}
		int len2 = challenge[len1 + SECRET.length + 1];
		if (len2 < 37 || challenge.length != (len1 + SECRET.length + len2 + 2)) {
			throw new FailedLoginException();
		}
		return true;
	}
	/**
	 * Encrypt another key with this key. Derives a new Cipher using the key's
	 * algorithm, chains the data blocks and prepends the initialisation vector
	 * to the result. The key is encoded to the bytes using standard Java
	 * serialisation.
	 */
	public static byte[] encryptKey(Key toEncrypt, Key encryptWith) throws GeneralSecurityException, IOException {
		// Work out encoded data first
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(baos);
		oos.writeObject(toEncrypt);
		oos.close();
		byte[] rawKey = baos.toByteArray();
		// With no key the serialized bytes are returned as they are; decryptKey with a null key
		// reads them back.
		if (encryptWith == null) {
			return rawKey;
		}
		Cipher cipher = Cipher.getInstance(encryptWith.getAlgorithm() + "/CBC/PKCS5Padding");
		// A random one-block IV is prepended so decryptKey can read it from the first block.
		byte[] salt = generateSalt(cipher.getBlockSize());
		IvParameterSpec iv = new IvParameterSpec(salt);
		cipher.init(Cipher.ENCRYPT_MODE, encryptWith, iv);
		byte[] enc = cipher.doFinal(rawKey);
		byte[] fin = new byte[salt.length + enc.length];
		System.arraycopy(salt, 0, fin, 0, salt.length);
		System.arraycopy(enc, 0, fin, salt.length, enc.length);
		return fin;
	}

	/**
	 * Decrypt a key. This assumes the conventions of encryptKey(), i.e.
	 * the IV (one cipher block) is prepended to the encrypted data.
	 */
	public static Key decryptKey(byte[] encryptedKey, Key decryptWith) throws GeneralSecurityException, IOException {
		if (decryptWith != null) {
			Cipher cipher = Cipher.getInstance(decryptWith.getAlgorithm() + "/CBC/PKCS5Padding");
			IvParameterSpec iv = new IvParameterSpec(encryptedKey, 0, cipher.getBlockSize());
			cipher.init(Cipher.DECRYPT_MODE, decryptWith, iv);
			encryptedKey = cipher.doFinal(encryptedKey, cipher.getBlockSize(), encryptedKey.length - cipher.getBlockSize());
		}
		java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(encryptedKey);
		java.io.ObjectInputStream ois = new java.io.ObjectInputStream(bais);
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
