/*
 * Signals that data read back hashes differently from the hash it was stored under; the message
 * names both hashes. As an IOException it passes through any method that declares IOException.
 */
package com.calvitia.data;

import com.calvitia.hash.Hash;

import java.io.IOException;

public class DataIntegrityException
extends IOException {
	private static final long serialVersionUID= 7680548854337897896L;

	public DataIntegrityException(Hash expected, Hash found) {
		super("Error: the hash of data retrieved does not match the hash of data stored; the underlying file may have been corrupted or compromised\n"
				+ "\tExpected " + expected.toString() + "\n"
				+ "\tFound " + found.toString());
	}
}
