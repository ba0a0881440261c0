package com.calvitia.btree;

import com.calvitia.io.RandomAccessWriter;
import com.calvitia.lookup.Lookup;
import com.calvitia.lookup.cache.SoftLookupCache;

import java.io.Closeable;
import java.io.IOException;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Disk-backed B-tree of fixed-length byte[] keys with optional fixed-length data. Pages are stored in blocks of the
 * writer's block size and cached in a {@link SoftLookupCache}; dirty pages are written on commit.
 */
public class BTree implements Closeable {
	private static Logger log = LoggerFactory.getLogger(BTree.class);

	protected static final ThreadLocal<ArrayList<Page>> localPageList = new ThreadLocal<ArrayList<Page>>() {
		@Override
		public ArrayList<Page> initialValue() {
			return new ArrayList<>();
		}
	};

	protected final ThreadLocal<Key> localKey = new ThreadLocal<Key>() {
		@Override
		public Key initialValue() {
			return new Key(null);
		}
	};

	/**
	 * Nulls sort after every key, so the unused null tail of KeySet.back keeps the whole array
	 * sorted for Arrays.binarySearch.
	 */
	protected static final Comparator<Key> keyComparator = new Comparator<BTree.Key>() {
		public int compare(Key o, Key o1) {
			if (o == null) {
				if (o1 == null) {
					return 0;
				} else {
					return 1;
				}
			} else if (o1 == null) {
				return -1;
			} else {
				return o.compareTo(o1);
			}
		}
	};

	protected final ReentrantLock ioLock = new ReentrantLock(true);
	protected final ReentrantReadWriteLock commitLock = new ReentrantReadWriteLock(true);

	protected final RandomAccessWriter writer;

	protected final int keySize;
	protected final int dataSize;
	protected final AtomicInteger lastPage = new AtomicInteger(-1);
	protected final AtomicBoolean backgroundCommit = new AtomicBoolean(false);

	protected int blockSize;
	protected int maxNodeCount;
	protected int maxLeafCount;
	protected int maxDirtyPages = 256;

	protected SoftLookupCache<Integer, Page> pageCache;
	protected Set<Page> dirtyPages = new HashSet<>(maxDirtyPages);

	private Node rootPage;
	private ThreadLocal<byte[]> localBuffer;
	private ExecutorService backgroundCommitExecutor = Executors.newSingleThreadExecutor();

	private Runnable backgroundCommitRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				commit();
			} catch (Exception e) {
				log.error("BTree commit error", e);
			} finally {
				backgroundCommit.set(false);
			}
		}
	};

	public BTree(RandomAccessWriter writer, int keySize, int dataSize) throws IOException, Exception {
		this.writer = writer;
		this.keySize = keySize;
		this.dataSize = dataSize;
		this.blockSize = writer.getBlockSize();
		// Each node entry is a key plus a 4-byte page pointer after the 2-byte header. For
		// example, blockSize 4096 and keySize 16 give 4094 / 20 = 204 entries.
		this.maxNodeCount = (int) ((blockSize - 2) / ((float) keySize + 4F));
		// Each leaf entry is a key plus its data after the 2-byte header. For example, blockSize
		// 4096, keySize 16 and dataSize 8 give 4094 / 24 = 170 entries.
		this.maxLeafCount = (int) ((blockSize - 2) / ((float) keySize + (float) dataSize));

		this.pageCache = new SoftLookupCache<>(new PageLookup());

		this.localBuffer = new ThreadLocal<byte[]>() {
			@Override
			public byte[] initialValue() {
				return new byte[blockSize];
			}
		};

		if (log.isDebugEnabled()) {
			log.debug("BTree block size " + blockSize + " key size " + keySize + " dataSize " + dataSize
					+ " maxNodesPerBlock " + maxNodeCount + " maxLeavesPerBlock " + maxLeafCount);
		}

		long len = writer.length();
		// The root is always page 0. A file of 10 blocks of 4096 bytes (40960) sets lastPage to 9;
		// a file of at most one block starts a fresh root.
		if (len > blockSize) {
			rootPage = (Node) pageCache.lookup(0);
			lastPage.set((int) (len / blockSize - 1));
		} else {
			rootPage = new Node();
			rootPage.dirty();
			pageCache.put(0, rootPage);
		}
	}

	/**
	 * Remove all entries from this collection and truncate the file to a single block holding the empty root page.
	 */
	public void clear() throws IOException {
		commitLock.writeLock().lock();
		try {
			rootPage.keys.clear();
			dirtyPages.clear();
			lastPage.set(0);
			// A new cache drops every cached page, and the root is registered again at page 0.
			pageCache = new SoftLookupCache<>(new PageLookup());
			pageCache.put(0, rootPage);
			rootPage.dirty();
			ioLock.lock();
			try {
				writer.setLength(blockSize);
				writePage(rootPage);
				writer.sync();
			} finally {
				ioLock.unlock();
			}
		} finally {
			commitLock.writeLock().unlock();
		}
	}

    /**
	 * Tests if the tree is empty.
	 *
	 * @return <tt>true</tt> if the tree is empty, <tt>false</tt> otherwise.
	 */
	public boolean isEmpty() {
		commitLock.readLock().lock();
		try {
			return rootPage.keys.isEmpty();
		} finally {
			commitLock.readLock().unlock();
		}
	}

	/**
	 * Commits all dirty pages that are awaiting to be stored on disk.
	 */
	public void commit() throws Exception {
		boolean ioLocked = false;
		commitLock.writeLock().lock();
		try {
			if (dirtyPages.isEmpty()) {
				return;
			}

			// remember the current file length
			long oldLen;
			ioLock.lock();
			try {
				oldLen = writer.length();
			} finally {
				ioLock.unlock();
			}

			ArrayList<Page> empties = new ArrayList<>();
			ArrayList<Page> pi = new ArrayList<>(dirtyPages);
			Collections.sort(pi);

			for (Page page : pi) {
				// Empty pages other than the root are not written; their slots are reused below.
				// The root at position 0 is kept even when empty.
				if (page.keys.isEmpty() && page.position > 0) {
					empties.add(page);
					dirtyPages.remove(page);
				}
			}

			// move pages from the end of the file into empty slots
			Page toMove;
			// Each pass shrinks the file by one page. An empty last page is simply dropped; a
			// non-empty one is moved into the lowest free slot, since empties is in position
			// order.
			while (lastPage.get() > 0
					&& ((toMove = pageCache.lookup(lastPage.get())).keys.isEmpty() || empties.size() > 0)) {
				if (!toMove.keys.isEmpty()) {
					Page empty = empties.remove(0);
					relocatePage(toMove, empty.position);
				} else {
					// The empty last page lies past the new end, so its slot must not be handed
					// out again.
					empties.remove(toMove);
				}
				lastPage.decrementAndGet();
			}

			// Sort so we write sequentially
			ioLock.lock();
			ioLocked = true;
			pi.clear();
			pi.addAll(dirtyPages);
			Collections.sort(pi);

			// Allocate space for the whole of this write
			int newLen = (lastPage.get() + 1) * blockSize;
			if (newLen > oldLen) {
				writer.setLength(newLen);
			}

			for (Page page : pi) {
				writePage(page);
			}

			dirtyPages.clear();

			// Truncate off the end of the file
			if (newLen < oldLen) {
				writer.setLength(newLen);
			}
		} finally {
			// The commit lock is released first, but sync and the io lock release still run in
			// order, so no other I/O interleaves with the sync.
			commitLock.writeLock().unlock();
			try {
				writer.sync();
			} finally {
				if (ioLocked) {
					ioLock.unlock();
				}
			}
		}
	}

	protected void relocatePage(Page page, int newPosition) throws Exception {
		if (page.position != newPosition) {
			// find the page that links to this one
			Key key = page.keys.first();
			// The path to the page's first key runs through the page, and the entry just before it
			// is its parent. This must run before position changes, because equals compares
			// positions.
			List<Page> path = getLeafPath(rootPage, key);

			Page pointing = null;
			for (Page p : path) {
				if (p.equals(page)) {
					break;
				}
				pointing = p;
			}

			int oldPosition = page.position;
			page.position = newPosition;
			page.dirty();

			// The page is registered under the new position before the parent is re-pointed and
			// the old entry dropped, so a lookup never misses it.
			pageCache.put(newPosition, page);
			((Node) pointing).changePointer(key, newPosition);
			pageCache.remove(oldPosition);
		}
	}

	protected void commitIfNecessary() throws Exception {
		if (dirtyPages.size() >= maxDirtyPages) {
			// compareAndSet keeps at most one background commit queued; the runnable clears the
			// flag when it finishes.
			if (backgroundCommit.compareAndSet(false, true)) {
				backgroundCommitExecutor.submit(backgroundCommitRunnable);
			}
		}
	}

	private void writePage(Page page) throws IOException {
		if (page.dirty) {
			byte[] block = localBuffer.get();
			if (page instanceof Leaf) {
				writeLeaf((Leaf) page, block);
			} else if (page instanceof Node) {
				writeNode((Node) page, block);
			}

			// The multiply is done in long so offsets past 2 GB do not overflow.
			writer.seek(((long) page.position) * blockSize);
			writer.write(block);
			page.dirty = false;
		}
	}

	/** Gets a page number that can be used for writing a leaf or node at */
	public int nextPage() {
		return lastPage.incrementAndGet();
	}

	private void writeLeaf(Leaf leaf, byte[] block) {
		int count = leaf.keys.size();

		// Set marker bit for leaf
		block[0] = (byte) (((count >>> 8) & 0xff) | 0x80);
		block[1] = (byte) ((count >>> 0) & 0xff);

		int offset = 2;
		for (int x = 0; x < count; x++) {
			System.arraycopy(leaf.keys.back[x].key, 0, block, offset, keySize);
			offset += keySize;
			if (dataSize > 0) {
				System.arraycopy(((DataKey) leaf.keys.back[x]).data, 0, block, offset, dataSize);
				offset += dataSize;
			}
		}
	}

	private Leaf readLeaf(int position, byte[] block, int keyCount) {
		Leaf leaf = new Leaf(keyCount);
		leaf.position = position;

		byte[] keyBuf, dataBuf = null;
		int offset = 2;
		for (int x = 0; x < keyCount; x++) {
			keyBuf = new byte[keySize];
			System.arraycopy(block, offset, keyBuf, 0, keySize);
			offset += keySize;
			if (dataSize > 0) {
				dataBuf = new byte[dataSize];
				System.arraycopy(block, offset, dataBuf, 0, dataSize);
				offset += dataSize;
			}
			leaf.keys.back[leaf.keys.pointer++] = new DataKey(keyBuf, dataBuf);
		}
		return leaf;
	}

	private void writeNode(Node node, byte[] block) {
		int count = node.keys.size();

		// Clear marker bit for non-leaf
		block[0] = (byte) (((count >>> 8) & 0xff) & 0x7F);
		block[1] = (byte) ((count >>> 0) & 0xff);

		int sp = 2;
		PointerKey kp;
		for (int x = 0; x < count; x++) {
			kp = (PointerKey) node.keys.back[x];
			if (sp > block.length - keySize) {
				log.error("Node write Way off - " + sp + " + " + keySize + " in " + block.length + " at pointer " + x
						+ " of " + count);
			}
			System.arraycopy(kp.key, 0, block, sp, keySize);
			sp += keySize;
			// The pointer is stored as 4 big-endian bytes; readNode reassembles it in the same
			// order.
			block[sp++] = (byte) ((kp.pointer >>> 24) & 0xff);
			block[sp++] = (byte) ((kp.pointer >>> 16) & 0xff);
			block[sp++] = (byte) ((kp.pointer >>> 8) & 0xff);
			block[sp++] = (byte) ((kp.pointer >>> 0) & 0xff);
		}

		// The per-thread buffer is reused across pages, so the tail is zeroed to keep bytes of an
		// earlier page out of this block.
		while (sp < block.length) {
			block[sp++] = 0;
		}
	}

	private Node readNode(int position, byte[] block, int keyCount) {
		Node node = new Node(keyCount);
		node.position = position;
		byte[] key;
		PointerKey kp;
		int sp = 2, pointer;
		for (int x = 0; x < keyCount; x++) {
			key = new byte[keySize];
			if (sp > block.length - keySize) {
				log.error("Node read Way off - " + sp + " + " + keySize + " in " + block.length + " at pointer " + x
						+ " of " + keyCount);
			}
			System.arraycopy(block, sp, key, 0, keySize);
			sp += keySize;
			pointer = (((block[sp++] & 0xff) << 24) + ((block[sp++] & 0xff) << 16) + ((block[sp++] & 0xff) << 8) + ((block[sp++] & 0xff) << 0));
			kp = new PointerKey(key, pointer);
			node.keys.back[node.keys.pointer++] = kp;
		}
		return node;
	}

	/**
	 * Gets the list of pages from the start page down to the leaf for the key
	 **/
	private List<Page> getLeafPath(Page start, Key key) throws Exception {
		// The list is shared per thread and across all trees, so the next call on the same thread
		// overwrites the returned list.
		List<Page> pages = localPageList.get();
		pages.clear();
		pages.add(start);

		// floor returns the first entry for keys below every entry, so descent only stops early at
		// a node with no entries.
		while (start != null) {
			if (start instanceof Leaf) {
				break;
			}
			Node n = (Node) start;
			start = n.getChild(key);
			if (start != null) {
				pages.add(start);
			}
		}

		return pages;
	}

	/**
	 * Puts a key with its data into the BTree. Returns true if the key was newly added or its data changed, false
	 * otherwise.
	 */
	public boolean put(byte[] key, byte[] data) throws Exception {
		Key dataKey = new DataKey(key, data);
		commitLock.writeLock().lock();
		try {
			// path to the leaf
			List<Page> pages = getLeafPath(rootPage, dataKey);

			Leaf leaf;
			// no path found
			if (pages.size() == 0) {
				if (log.isDebugEnabled()) {
					log.debug("Creating root page");
				}
				leaf = new Leaf();
				pages.add(rootPage);
				pages.add(leaf);
			} else {
				Page page = pages.get(pages.size() - 1);
				if (page instanceof Leaf) {
					leaf = (Leaf) page;
				} else {
					// An empty root has no child, so a new leaf is appended; update then adds the
					// root's pointer to it.
					leaf = new Leaf();
					pages.add(leaf);
				}
			}

			// put the key in the leaf
			if (leaf.keys.add(dataKey)) {
				leaf.dirty();
				update(pages);
				return true;
			} else {
				// The key already exists, so only its data is replaced; this returns false when
				// the data is unchanged.
				return leaf.putData(dataKey, data);
			}
		} finally {
			commitLock.writeLock().unlock();
			// Runs after the write lock is released, since the background commit needs that lock.
			commitIfNecessary();
		}
	}

	/**
	 * Update the parent pointers along the path and split pages that overflow
	 */
	private void update(List<Page> path) throws IOException {
		update(path, path.size() - 1);
	}

	/**
	 * Update the parent pointers along the path and split pages that overflow, starting at the given depth
	 */
	private void update(List<Page> path, int depth) throws IOException {
		Page page = path.get(depth);
		Page parent = depth > 0 ? path.get(depth - 1) : null;

		Page newPage = null;
		int max = page instanceof Leaf ? maxLeafCount : maxNodeCount;

		// updatePointer returns false when the parent has no entry for this page yet, which
		// happens for a newly created page.
		if (parent != null && !updatePointer(path, page.position, page.keys.first().key, depth - 1)) {
			// we added a new page so add a pointer
			PointerKey pk = new PointerKey(page.keys.first().key, page.position);
			parent.keys.add(pk);
			parent.dirty();
		}

		// split this page
		if (page.keys.size() > max) {
			// For example, 171 keys give median 85: this page keeps 85 and the new page takes 86.
			int median = page.keys.size() / 2;

			if (page instanceof Leaf) {
				newPage = new Leaf();
			} else {
				newPage = new Node();
			}

			page.keys.split(median, newPage.keys);
			page.dirty();
			// dirty() assigns the new page its position, which the pointer added to the parent
			// below depends on.
			newPage.dirty();

			if (parent != null) {
				// we have a parent: add this new page to the parent and bubble up
				parent.keys.add(new PointerKey(newPage.keys.first().key, newPage.position));
				parent.dirty();
				update(path, depth - 1);
			} else {
				// we don't have a parent: so split this page again and create two new children
				Node newNode2 = new Node();
				page.keys.split(0, newNode2.keys);
				newNode2.dirty();

				page.keys.add(new PointerKey(newPage.keys.first().key, newPage.position));
				page.keys.add(new PointerKey(newNode2.keys.first().key, newNode2.position));
			}
		}
	}

	/**
	 * Tests if the key exists in the tree.
	 */
	public boolean contains(byte[] bytes) throws Exception {
		Key key = localKey.get();
		key.key = bytes;
		commitLock.readLock().lock();
		try {
			List<Page> pages = getLeafPath(rootPage, key);
			if (pages.size() > 0) {
				return pages.get(pages.size() - 1).keys.contains(key);
			}
			return false;
		} finally {
			commitLock.readLock().unlock();
		}
	}

	/**
	 * Gets the data for the key if it is there
	 */
	public byte[] get(byte[] bytes) throws Exception {
		if (dataSize <= 0)
			return null;

		Key key = localKey.get();
		key.key = bytes;
		commitLock.readLock().lock();
		try {
			List<Page> pages = getLeafPath(rootPage, key);
			if (pages.size() > 0 && pages.get(pages.size() - 1) instanceof Leaf) {
				Leaf leaf = (Leaf) pages.get(pages.size() - 1);
				return leaf.getData(key);
			}

			return null;
		} finally {
			commitLock.readLock().unlock();
		}
	}

	/**
	 * Attempt to remove the key, returns true if the key was removed, false otherwise.
	 */
	public boolean remove(byte[] bytes) throws Exception {
		boolean rval = false;
		Key key = localKey.get();
		key.key = bytes;
		commitLock.writeLock().lock();
		try {
			List<Page> pages = getLeafPath(rootPage, key);
			if (pages.size() > 0) {
				rval = remove(pages, key, pages.size() - 1);
			}
			commitIfNecessary();
		} finally {
			commitLock.writeLock().unlock();
		}

		return rval;
	}

	/** @param pages Is the list of pages from root to leaf. */
	private boolean remove(List<Page> pages, Key key, int depth) throws IOException {
		Page page = pages.get(depth);
		// The write lock is reentrant, so taking it again here and during the recursion below does
		// not block.
		commitLock.writeLock().lock();
		try {
			// remove the key from the page
			if (page.keys.remove(key)) {
				page.dirty();
				if (depth > 0) {
					if (page.keys.isEmpty()) {
						// if the page now has no keys left remove the page with a recursive call
						remove(pages, key, depth - 1);
					} else {
						// update the parent with the first key in this page if necessary
						updatePointer(pages, page.position, page.keys.first().key, depth - 1);
					}
				}
				return true;
			} else {
				return false;
			}
		} finally {
			commitLock.writeLock().unlock();
		}
	}

	/**
	 * Updates the key pointer for the page number with the key given.
	 *
	 * @return true if it found the pointer, false otherwise.
	 */
	private boolean updatePointer(List<Page> pages, int pointer, byte[] newKey, int depth) throws IOException {
		Node node = (Node) pages.get(depth);
		PointerKey pk;
		for (int i = 0; i < node.keys.pointer; i++) {
			pk = (PointerKey) node.keys.back[i];
			if (pk.pointer == pointer) {
				// we have found the pointer: if it has changed update it and recurse
				if (!Arrays.equals(newKey, pk.key)) {
					pk.key = newKey;
					node.dirty();
					if (i == 0 && depth > 0) {
						updatePointer(pages, node.position, newKey, depth - 1);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Iterates over all data keys of the leaves in key order. hasNext() advances to the next key, next() returns it.
	 */
	public Iterator<DataKey> iterator() {
		// Depth-first walk with a stack of page iterators. hasNext() does the advancing, and
		// next() repeats the last key if hasNext() is not called in between.
		final List<Iterator<Key>> iterators = new ArrayList<>();
		final List<Page> pages = new ArrayList<>();
		iterators.add(rootPage.keys.iterator());
		pages.add(rootPage);
		return new Iterator<BTree.DataKey>() {
			DataKey currentKey = null;
			Page currentPage;

			@Override
			public boolean hasNext() {
				if (iterators.size() > 0) {
					Iterator<Key> current = iterators.get(iterators.size() - 1);
					currentPage = pages.get(pages.size() - 1);
					if (currentPage instanceof Leaf) {
						if (current.hasNext()) {
							currentKey = (DataKey) current.next();
							return true;
						} else {
							iterators.remove(iterators.size() - 1);
							pages.remove(pages.size() - 1);
							return hasNext();
						}
					} else if (currentPage instanceof Node) {
						if (current.hasNext()) {
							Key k = null;

							// Iterators are not thread safe so we need to be
							// pessimistic when reading and grab the lock
							// make sure that the key hasn't just moved to a new
							// page
							try {
								// The read lock is held only while the child pointer is read and
								// the page loaded.
								commitLock.readLock().lock();
								Page page;
								try {
									k = current.next();
									page = pageCache.lookup(((PointerKey) k).pointer);
								} finally {
									commitLock.readLock().unlock();
								}
								pages.add(page);
								iterators.add(page.keys.iterator());
								return hasNext();
							} catch (Exception e) {
								log.error("Error loading page " + ((PointerKey) k).pointer + " under "
										+ pages.get(pages.size() - 2).position, e);
								throw new RuntimeException(e);
							}
						} else {
							iterators.remove(iterators.size() - 1);
							pages.remove(pages.size() - 1);
							return hasNext();
						}
					}
				}
				return false;
			}

			@Override
			public DataKey next() {
				return currentKey;
			}

			@Override
			public void remove() {
				try {
					BTree.this.remove(pages, currentKey, pages.size() - 1);
					commitIfNecessary();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	public class Page implements Comparable<Page> {
		KeySet keys;
		int position = -1;
		boolean dirty = false;

		public Page() {
			keys = new KeySet();
		}

		public Page(int numKeys) {
			keys = new KeySet(numKeys);
		}

		/** Equality based only on position */
		@Override
		public boolean equals(Object o) {
			// Pages without a position (-1) compare equal, but every page in dirtyPages has one
			// assigned by dirty().
			if (o == this) {
				return true;
			}
			return o instanceof Page && ((Page) o).position == position;
		}

        @Override
		public int hashCode() {
			return position;
		}

        @Override
		public int compareTo(Page page) {
			// Positions are non-negative, so the subtraction cannot overflow. Sorting by it gives
			// ascending file offsets.
			return position - page.position;
		}

		public void dirty() throws IOException {
			if (!dirty) {
				if (position == -1) {
					// A page gets its number and cache entry on first dirtying, so lookups find it
					// before it is ever written.
					position = nextPage();
					pageCache.put(position, this);
				}
				dirty = true;
				BTree.this.dirtyPages.add(this);
			}
		}
	}

	public class Leaf extends Page {
		public Leaf() {
			super();
		}

		public Leaf(int numkeys) {
			super(numkeys);
		}

		public byte[] getData(Key key) {
			DataKey pk = (DataKey) keys.get(key);
			if (pk == null)
				return null;
			return pk.data;
		}

		public boolean putData(Key key, byte[] data) throws IOException {
			DataKey pk = (DataKey) keys.get(key);
			if (pk != null && !Arrays.equals(pk.data, data)) {
				pk.data = data;
				dirty();
				return true;
			}
			return false;
		}
	}

	public class Node extends Page {

		public Node() {
			super();
		}

		public Node(int numkeys) {
			super(numkeys);
		}

		public Page getChild(Key key) throws Exception {
			PointerKey pk = getPointerKey(key);
			return pk != null ? pageCache.lookup(pk.pointer) : null;
		}

		private PointerKey getPointerKey(Key key) {
			return (PointerKey) keys.floor(key);
		}

		public void changePointer(Key key, Integer pointer) throws IOException {
			getPointerKey(key).pointer = pointer;
			dirty();
		}
	}

	/** Key with a byte[] value */
	public class Key implements Comparable<Key> {
		public volatile byte[] key;

		public Key(byte[] key) {
			this.key = key;
		}

        @Override
		public int compareTo(Key pagePointer) {
			// Compares the first keySize bytes as unsigned values; shorter arrays throw.
			for (int i = 0; i < keySize; i++) {
				int d = (key[i] & 0xFF) - (pagePointer.key[i] & 0xFF);
				if (d != 0) {
					return d;
				}
			}
			return 0;
		}

        @Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			return o instanceof Key && Arrays.equals(((Key) o).key, key);
		}

        @Override
		public int hashCode() {
			// Built from the bytes like equals, so equal keys hash alike.
			int hash = 3;
			for (int i = 0; i < key.length; i++) {
				hash = hash + ((int) key[i] * i);
				hash *= 2;
			}
			return hash;
		}
	}

	/** Key with a page pointer */
	public class PointerKey extends Key {
		volatile Integer pointer;

		public PointerKey(byte[] key, Integer pointer) {
			super(key);
			this.pointer = pointer;
		}
	}

	/** Data Key */
	public class DataKey extends Key {
		public volatile byte[] data;

		public DataKey(byte[] key) {
			super(key);
		}

		public DataKey(byte[] key, byte[] data) {
			super(key);
			this.data = data;
		}
	}

	/** Lookup class for the Soft Cache */
	public class PageLookup implements Lookup<Integer, Page> {
		@Override
		public Page lookup(Integer i) throws Exception {
			// Read the correct block into local buffer
			byte[] block = localBuffer.get();
			ioLock.lock();
			try {
				writer.seek(((long) blockSize) * i);
				writer.readFully(block);
			} catch (IOException e) {
				log.error("Cannot read block at " + (((long) blockSize) * i) + " in file size " + writer.length());
				throw e;
			} finally {
				ioLock.unlock();
			}
			boolean isleaf = (block[0] & 0x80) == 0x80;
			short count = (short) (((block[0] & 0x7f) << 8) + ((block[1] & 0xff) << 0));
			if (isleaf) {
				return readLeaf(i, block, count);
			} else {
				return readNode(i, block, count);
			}
		}
	}

	public class KeySet extends AbstractSet<Key> {
		/** The actual values in the set */
		protected volatile Key[] back;
		/** Pointer to the end of the elements in the slot */
		protected volatile int pointer = 0;

		public KeySet() {
			this(32);
		}

		public KeySet(int numkeys) {
			back = new Key[numkeys];
		}

        @Override
		public boolean contains(Object key) {
			if (key instanceof Key) {
				// The search covers the full array, null tail included; this relies on
				// keyComparator ordering nulls last.
				return Arrays.binarySearch(back, (Key) key, keyComparator) >= 0;
			}
			return false;
		}

		public Key get(Key key) {
			int index = Arrays.binarySearch(back, key, keyComparator);
			if (index >= 0) {
				return back[index];
			} else
				return null;
		}

        @Override
		public boolean add(Key key) {
			int index = Arrays.binarySearch(back, key, keyComparator);
			// new key to add to this set
			if (index < 0) {
				int insertIndex = -index - 1;
				Key[] dest = back;
				// A full array doubles, for example 32 to 64. The prefix is copied here and the
				// tail is copied shifted by one below.
				if (pointer == back.length) {
					dest = new Key[pointer + back.length];
					System.arraycopy(back, 0, dest, 0, insertIndex);
				}
				try {
					System.arraycopy(back, insertIndex, dest, insertIndex + 1, pointer - insertIndex);
				} catch (ArrayIndexOutOfBoundsException e) {
					log.error("Can't fit " + insertIndex + " into " + pointer);
					throw e;
				}
				dest[insertIndex] = key;
				back = dest;
				pointer++;
				return true;
			}
			return false;
		}

        @Override
		public boolean remove(Object key) {
			if (key instanceof Key) {
				int index = Arrays.binarySearch(back, (Key) key, keyComparator);
				if (index >= 0) {
					removeIndex(index);
					return true;
				}
			}
			return false;
		}

		private void removeIndex(int index) {
			pointer--;
			if (index < pointer) {
				System.arraycopy(back, index + 1, back, index, pointer - index);
			}
			back[pointer] = null;
		}

        @Override
		public boolean isEmpty() {
			return pointer == 0;
		}

        @Override
		public int size() {
			return pointer;
		}

		public Key first() {
			if (pointer > 0) {
				return back[0];
			}
			return null;
		}

		public Key floor(Key key) {
			int index = Arrays.binarySearch(back, key, keyComparator);
			if (index < 0)
				index = -index - 2;
			if (index >= 0) {
				return back[index];
			} else if (pointer > 0) {
				return back[0];
			}
			return null;
		}

		public void split(int from, KeySet set) {
			// For example, pointer 171 and from 85 move 86 keys; from 0 moves them all.
			int len = pointer - from;
			if (set.back.length < len) {
				set.back = new Key[len];
			}
			System.arraycopy(back, from, set.back, 0, len);

			int c = from;
			while (c < pointer) {
				back[c++] = null;
			}

			set.pointer = len;
			pointer = from;
		}

        @Override
		public Iterator<Key> iterator() {
			return new Iterator<BTree.Key>() {
				int p = 0;
				// The iterator takes a snapshot, so later adds and removes on the set do not
				// disturb it.
				final Key[] iback = new Key[pointer];
				{
					System.arraycopy(back, 0, iback, 0, pointer);
				}
				public boolean hasNext() {
					return p < iback.length;
				}

				public Key next() {
					return iback[p++];
				}

				public void remove() {
				}
			};
		}
	}

    @Override
	public void close() throws IOException {
		try {
			// Queued background commits are cancelled, and the final commit runs on this thread
			// before the writer closes.
			backgroundCommitExecutor.shutdownNow();
			commit();
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		} finally {
			writer.close();
		}
	}
}
