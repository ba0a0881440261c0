/*
 * Checks Hash's 32-byte digest against fixed bytes, its text form's length, case, parse-back and
 * order, encryption that is deterministic and reversible, and Base32Encoder round trips.
 */
package com.calvitia.hash;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class HashTest {

	@Test
	public void isSha256() {
		byte[] b = Hash.valueOf(new byte[0]).getBytes();
		assertEquals(32, b.length);
		assertEquals((byte) 0xe3, b[0]);
		assertEquals((byte) 0xb0, b[1]);
		assertEquals((byte) 0x55, b[31]);
	}

	@Test
	public void textFormParsesBackAndSortsLikeBytes() {
		List<Hash> byBytes = new ArrayList<Hash>();
		List<String> byText = new ArrayList<String>();
		for (int i = 0; i < 200; i++) {
			Hash h = Hash.valueOf("name" + i);
			String s = h.toString();
			// 52 characters is consistent with 256 bits written at 5 bits per character, since
			// 51.2 rounds up to 52.
			assertEquals(52, s.length());
			assertEquals(s.toLowerCase(), s);
			assertEquals(h, new Hash(s));
			byBytes.add(h);
			byText.add(s);
		}
		// Sorting the hashes and sorting their strings separately must give the same order, so the
		// text form keeps the hashes' own ordering.
		Collections.sort(byBytes);
		Collections.sort(byText);
		for (int i = 0; i < byBytes.size(); i++) {
			assertEquals(byText.get(i), byBytes.get(i).toString());
		}
	}

	@Test
	public void encryptIsDeterministicAndReversible() throws Exception {
		SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
		Hash h = Hash.valueOf("data");
		Hash e = h.encrypt(key);
		assertFalse(h.equals(e));
		assertEquals(e, h.encrypt(key));
		assertEquals(h, e.decrypt(key));
	}

	@Test
	public void directoryNamesRoundTrip() {
		byte[] salt = { (byte) 0xff, 0, 1, (byte) 0x80, 42 };
		String name = Base32Encoder.encode(salt);
		// Five bytes, which is 40 bits, give exactly 8 characters; the salt includes 0xff, 0 and
		// 0x80, so bytes with the high bit set and zero bytes must survive the round trip.
		assertEquals(8, name.length());
		assertArrayEquals(salt, Base32Encoder.decode(name));
	}
}
