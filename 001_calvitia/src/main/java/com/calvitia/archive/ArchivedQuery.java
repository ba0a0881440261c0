/*
 * Persists a Lucene query and optional sort as an archive entry and runs it against the archive.
 * The stored form is a signature, then Java serialization of the query, a boolean saying whether a
 * sort follows, and the sort if present. The search methods and getResults pass the current query
 * and sort to the archive, choosing the sort-aware call only when a sort is set.
 */
package com.calvitia.archive;

import com.calvitia.hash.Hash;
import com.calvitia.metadata.TopHashes;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.List;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

public class ArchivedQuery extends BaseArchived {

	private static final byte[] sig = "application/vnd.calvitia.archive.query ".getBytes();
	private static final ThreadLocal<byte[]> localSkipBuffer = new ThreadLocal<byte[]>(){
		protected byte[] initialValue() {
			return new byte[sig.length];
		}
	};
	private Query query;
	private Sort sort;

	protected ArchivedQuery(Archive archive) {
		super(archive);
	}

	@Override
	public boolean store() throws IOException, GeneralSecurityException {
		if (isDirty()) {
			Hash oldhash = getHash();
			archive.storeArchivedQuery(this);
			setDirty(false);
			return !getHash().equals(oldhash);
		}
		return false;
	}

	protected void writeTo(OutputStream out) throws IOException {
		out.write(sig);
		ObjectOutputStream dos = new ObjectOutputStream(out);
		dos.writeObject(query);
		// The flag tells read() whether a Sort object follows the query.
		dos.writeBoolean(getSort()!=null);
		if(getSort()!=null) dos.writeObject(getSort());
		dos.flush();
	}

	protected static ArchivedQuery read(Archive archive, InputStream is) throws IOException {
		ArchivedQuery archivedQuery = new ArchivedQuery(archive);
		readFully(is, localSkipBuffer.get());
		ObjectInputStream ois = new ObjectInputStream(is);
		try {
			archivedQuery.query = (Query) ois.readObject();
			// setSort marks the entry dirty, so a query read back with a sort reports isDirty()
			// true while one without a sort does not.
			if(ois.readBoolean())
				archivedQuery.setSort((Sort) ois.readObject());
		} catch (ClassNotFoundException e) {
			throw new IOException(e.getMessage());
		}
		return archivedQuery;
	}

	public void setQuery(Query query) {
		setDirty(true);
		this.query = query;
	}

	public Query getQuery() {    
		return query;
	}
	
	public TopHashes search(int maxResults) throws IOException {
		// A null sort falls back to the archive's unsorted search for the top maxResults hits.
		if(sort==null) {
			return archive.search(query, maxResults);
		} else {
			return archive.search(query, getSort(), maxResults);
		}
	}

	public TopHashes search(int maxResults, int offset) throws IOException {
		// Same choice as above, with offset passed straight through to the archive.
		if(sort==null) {
			return archive.search(query, maxResults, offset);
		} else {
			return archive.search(query, sort, maxResults, offset);
		}
	}

	public List<Hash> getResults() {
		// Builds a new list each call from the current query and sort; later setQuery or setSort
		// calls do not alter a list already returned.
		return new ArchiveSearchList(archive, query, sort);
	}

	public void setSort(Sort sort) {
		setDirty(true);
		this.sort = sort;
	}

	public Sort getSort() {    
		return sort;
	}

}
