/*
 * Wraps one Java-serializable object so it can be stored as an archive entry. writeTo emits a
 * signature prefix followed by standard Java serialization of the object, and read reverses this;
 * store() hands the object to the archive only after setObject has marked it dirty.
 */
package com.calvitia.archive;

import com.calvitia.hash.Hash;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

public class ArchivedObject extends BaseArchived {
	
	private static final byte[] sig = "application/vnd.calvitia.archive.object ".getBytes();
	private static final ThreadLocal<byte[]> localSkipBuffer = new ThreadLocal<byte[]>(){
		protected byte[] initialValue() {
			return new byte[sig.length];
		}
	};
	private Object object;

	/**
	 * Starts clean, so neither a bare nor a freshly read object is written until setObject runs.
	 */
	protected ArchivedObject(Archive archive) {
		super(archive);
	}

	@Override
	public boolean store() throws IOException, GeneralSecurityException {
		if (isDirty()) {
			Hash oldhash = getHash();
			archive.storeArchivedObject(this);
			setDirty(false);
			return !getHash().equals(oldhash);
		}
		return false;
	}

	protected void writeTo(OutputStream out) throws IOException {
		out.write(sig);
		ObjectOutputStream dos = new ObjectOutputStream(out);
		dos.writeObject(object);
		// Flushed but not closed, which leaves the caller's stream open.
		dos.flush();
	}

	protected static ArchivedObject read(Archive archive, InputStream is) throws IOException {
		ArchivedObject archivedObject = new ArchivedObject(archive);
		// Discards the signature-length prefix without comparing it, then deserializes the object.
		readFully(is, localSkipBuffer.get());
		ObjectInputStream ois = new ObjectInputStream(is);
		try {
			archivedObject.object = ois.readObject();
		} catch (ClassNotFoundException e) {
			// Wrapped as IOException keeping only the message, so callers handle a single
			// exception type for unreadable entries.
			throw new IOException(e.getMessage());
		}
		return archivedObject;
	}

	public void setObject(Object object) {
		setDirty(true);
		this.object = object;
	}

	public Object getObject() {    
		return object;
	}

}
