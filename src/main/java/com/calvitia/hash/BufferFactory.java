package com.calvitia.hash;

/**
 * Hands out a reusable copy buffer per thread. The buffer must not be used by two loops of one thread at once.
 */
public class BufferFactory {
	private static final int BUFFER_SIZE = 65536;

	private static final ThreadLocal<byte[]> localBuffer = new ThreadLocal<byte[]>() {
		@Override
		public byte[] initialValue() {
			return new byte[BUFFER_SIZE];
		}
	};

	public static byte[] getThreadLocal() {
		return localBuffer.get();
	}
}
