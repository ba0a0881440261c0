/*
 * Holds an ordered list of Hash values that can be written to and read back from an archive, and
 * tracks whether it has changed since the last store. On write, the signature text goes out first,
 * then an int count, then each hash. Reading skips as many bytes as the signature has, reads the
 * count, then reads that many hashes. Edits through list methods, iterators and sublists set the
 * dirty flag, and store() saves only while that flag is set.
 */
package com.calvitia.archive;

import com.calvitia.hash.Hash;
import com.calvitia.io.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ArchivedCollection extends BaseArchived  implements List<Hash>, Archived {

	private static final long serialVersionUID = 2147726032733252364L;
	private static final byte[] sig = "application/vnd.calvitia.archive.collection ".getBytes();
	/**
	 * A per-thread scratch buffer the size of the signature, so read can consume the header
	 * without allocating a new array on each call; its contents are discarded.
	 */
	private static final ThreadLocal<byte[]> localSkipBuffer = new ThreadLocal<byte[]>(){
		protected byte[] initialValue() {
			return new byte[sig.length];
		}
	};
	private ArrayList<Hash> backingList;
	// Hands out iterators and sublists whose changes go through this collection and so mark it dirty
	private final List<Hash> view = new AbstractList<Hash>() {
		public Hash get(int index) {
			return backingList.get(index);
		}
		public int size() {
			return backingList.size();
		}
		public Hash set(int index, Hash element) {
			return ArchivedCollection.this.set(index, element);
		}
		public void add(int index, Hash element) {
			ArchivedCollection.this.add(index, element);
		}
		public Hash remove(int index) {
			return ArchivedCollection.this.remove(index);
		}
	};

	protected ArchivedCollection(Archive archive) {
		super(archive);
		backingList = new ArrayList<Hash>();
		setDirty(true);
	}

	protected ArchivedCollection(Archive archive, int size) {
		super(archive);
		backingList = new ArrayList<Hash>(size);
		setDirty(true);
	}

	protected void writeTo(OutputStream out) throws IOException {
		out.write(sig);
		// The count is taken from the array copy, so the number written always matches the number
		// of hashes that follow.
		Hash[] hashes = backingList.toArray(new Hash[0]);
		StreamUtil.writeInt(hashes.length, out);
		for (int i=0; i<hashes.length; i++) {
			hashes[i].write(out);
		}
	}

	protected static ArchivedCollection read(InputStream is, Archive archive) throws IOException, GeneralSecurityException {
		StreamUtil.readFully(is, localSkipBuffer.get());
		int len = StreamUtil.readInt(is);
		// The constructor and each add() set the dirty flag, so a collection just read is dirty.
		// For example, with a count of 3, capacity 3 is reserved and three Hash.read calls follow.
		ArchivedCollection collection = new ArchivedCollection(archive, len);
		for (int i=0; i<len; i++) {
			collection.add(Hash.read(is));
		}
		return collection;
	}

	@Override
	public boolean store() throws IOException, GeneralSecurityException {
		if (isDirty()) {
			// Compares getHash() before and after handing this collection to the archive, and
			// returns true only if the two differ; when not dirty nothing is stored and false is
			// returned.
			Hash oldhash = getHash();
			archive.storeArchivedCollection(this);
			setDirty(false);
			return !getHash().equals(oldhash);
		}
		return false;
	}	

	public void setDirty() {
		setDirty(true);
	}
	public boolean add(Hash o) {
		setDirty(true);
		return backingList.add(o);
	}
	public void add(int index, Hash element) {
		setDirty(true);
		backingList.add(index, element);
	}
	/**
	 * Unlike remove, removeAll and retainAll, the addAll methods set the dirty flag only when the
	 * list actually changed, so adding an empty collection leaves it as it was.
	 */
	public boolean addAll(Collection<? extends Hash> c) {
		if (backingList.addAll(c)) {
			setDirty(true);
			return true;
		}
		return false;
	}
	public boolean addAll(int index, Collection<? extends Hash> c) {
		if (backingList.addAll(index, c)) {
			setDirty(true);
			return true;
		}
		return false;
	}
	public void clear() {
		setDirty(true);
		backingList.clear();
	}
	public boolean contains(Object o) {
		return backingList.contains(o);
	}
	public boolean containsAll(Collection<?> c) {
		return backingList.containsAll(c);
	}
	public Hash get(int index) {
		return backingList.get(index);
	}
	public int indexOf(Object o) {
		return backingList.indexOf(o);
	}
	public boolean isEmpty() {
		return backingList.isEmpty();
	}
	/**
	 * Iterator.remove and ListIterator.set/add on the view call back into remove, set and add
	 * here, so those edits mark the collection dirty.
	 */
	public Iterator<Hash> iterator() {
		return view.iterator();
	}
	public int lastIndexOf(Object o) {
		return backingList.lastIndexOf(o);
	}
	public ListIterator<Hash> listIterator() {
		return view.listIterator();
	}
	public ListIterator<Hash> listIterator(int index) {
		return view.listIterator(index);
	}
	public boolean remove(Object o) {
		setDirty(true);
		return backingList.remove(o);
	}
	public Hash remove(int index) {
		setDirty(true);
		return backingList.remove(index);
	}
	public boolean removeAll(Collection<?> c) {
		setDirty(true);
		return backingList.removeAll(c);
	}
	public boolean retainAll(Collection<?> c) {
		setDirty(true);
		return backingList.retainAll(c);
	}
	public Hash set(int index, Hash element) {
		setDirty(true);
		return backingList.set(index, element);
	}
	public int size() {
		return backingList.size();
	}
	public List<Hash> subList(int fromIndex, int toIndex) {
		return view.subList(fromIndex, toIndex);
	}
	/**
	 * ArrayList returns a new array, so changing its elements does not alter the list or its dirty
	 * flag.
	 */
	public Object[] toArray() {
		return backingList.toArray();
	}
	public <T> T[] toArray(T[] a) {
		return backingList.toArray(a);
	}

	
}
