/*
 * Reads and writes whole files as bytes or strings, streams an InputStream into a file through a
 * per-thread 8 KB buffer, copies files and deletes directory trees with retries. A missing file
 * reads as an empty array.
 */
package com.calvitia.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class FileUtil
{
	/**
	 * One buffer per thread, so concurrent writes never share it.
	 */
	private static ThreadLocal<byte[]> localBuffer = new ThreadLocal<byte[]>()
	{
		@Override
		public byte[] initialValue()
		{
			return new byte[8192];
		}
	};

	public static byte[] read(File file) throws IOException
	{
		// A missing file yields an empty array rather than an exception.
		if (file.exists())
		{
			FileInputStream fis = new FileInputStream(file);
			try
			{
				return StreamUtil.readFully(fis);
			}
			finally
			{
				fis.close();
			}
		}
		else
		{
			return new byte[0];
		}
	}

	public static String read(File file, String encoding) throws UnsupportedEncodingException, IOException
	{
		return new String(read(file), encoding);
	}

	public static void write(byte[] bytes, File file) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(file);
		try
		{
			fos.write(bytes);
		}
		finally
		{
			fos.close();
		}
	}

	public static void write(InputStream in, File file) throws IOException
	{
		// The outer finally closes in even when opening the output file fails.
		try
		{
			FileOutputStream fos = new FileOutputStream(file);
			try
			{
				byte[] buf = localBuffer.get();
				int c;
				while ((c = in.read(buf)) != -1)
				{
					fos.write(buf, 0, c);
				}
			}
			finally
			{
				fos.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	public static void write(String string, String encoding, File file) throws IOException
	{
		write(string.getBytes(encoding), file);
	}

	public static void deleteRecursive(File file)
	{
		// Children go first because a directory must be empty to be deleted.
		if (file.isDirectory())
		{
			File[] files = file.listFiles();
			if (files != null)
			{
				for (File s : files)
				{
					deleteRecursive(s);
				}
			}
		}
		int tries = 0;
		// Allows up to 11 delete attempts with 10 sleeps of 100 ms between them, then throws
		// RuntimeException; an interrupt during a sleep also ends with that exception.
		while (!file.delete())
		{
			if (++tries > 10)
				throw new RuntimeException("Unable to delete " + file);
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException("Unable to delete " + file);
			}
		}
	}

	public static void copy(File source, File destination) throws IOException
	{
		FileInputStream fis = new FileInputStream(source);
		// write closes fis once copying ends or fails.
		FileUtil.write(fis,destination);
	}
}
