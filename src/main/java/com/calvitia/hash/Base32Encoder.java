/*
 * Converts between byte arrays and this base32 text by streaming bits through an int buffer, five
 * bits per character; decode also accepts uppercase and rejects any other character with
 * IllegalArgumentException.
 */
package com.calvitia.hash;

/**
 * Lowercase base32 codec without padding, using the base32hex alphabet (0-9a-v) so that the
 * order of encoded strings is the order of the encoded bytes.
 */
public class Base32Encoder {
	private static final char[] ALPHABET = "0123456789abcdefghijklmnopqrstuv".toCharArray();

	public static String encode(byte[] bytes) {
		// Capacity is the character count rounded up: 32 bytes give (256 + 4) / 5 = 52.
		StringBuilder sb = new StringBuilder((bytes.length * 8 + 4) / 5);
		int buffer = 0;
		int bits = 0;
		for (byte b : bytes) {
			// Older bits shift out of the int, which is harmless since only the low bits + 5 bits
			// are ever read.
			buffer = (buffer << 8) | (b & 0xff);
			bits += 8;
			while (bits >= 5) {
				bits -= 5;
				sb.append(ALPHABET[(buffer >>> bits) & 0x1f]);
			}
		}
		if (bits > 0) {
			// The 1 to 4 leftover bits are left-aligned and zero-filled into one last character;
			// for 32 bytes, one bit remains after 51 characters.
			sb.append(ALPHABET[(buffer << (5 - bits)) & 0x1f]);
		}
		return sb.toString();
	}

	public static byte[] decode(String text) {
		// Trailing bits that do not fill a byte are dropped: 52 characters hold 260 bits, giving
		// 32 bytes and 4 spare bits.
		byte[] bytes = new byte[text.length() * 5 / 8];
		int buffer = 0;
		int bits = 0;
		int pos = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = Character.toLowerCase(text.charAt(i));
			int v;
			if (c >= '0' && c <= '9') {
				v = c - '0';
			} else if (c >= 'a' && c <= 'v') {
				v = c - 'a' + 10;
			} else {
				throw new IllegalArgumentException("Not a base32 string: " + text);
			}
			buffer = (buffer << 5) | v;
			bits += 5;
			if (bits >= 8) {
				bits -= 8;
				if (pos < bytes.length) {
					bytes[pos++] = (byte) (buffer >>> bits);
				}
			}
		}
		return bytes;
	}
}
