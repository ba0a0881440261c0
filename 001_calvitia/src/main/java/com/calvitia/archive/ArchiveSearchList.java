/*
 * Presents the results of a Lucene query against an Archive as a read-only List of hashes, fetched
 * lazily one page at a time. Pages are cached under their start offset; size() comes from the
 * first page's total hit count, and refresh() or setSort() drops the cache so the next access
 * searches again.
 */
package com.calvitia.archive;

import com.calvitia.hash.Hash;
import com.calvitia.lookup.Lookup;
import com.calvitia.lookup.cache.SoftLookupCache;
import com.calvitia.metadata.TopHashes;

import java.util.AbstractList;
import java.util.List;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveSearchList extends AbstractList<Hash> implements List<Hash> {

    private static final Logger log = LoggerFactory.getLogger(ArchiveSearchList.class);

    private Query query;
    private Sort sort;
    private Archive archive;
    private int pageSize = 100;

    private SoftLookupCache<Integer, TopHashes> pageLookup = new SoftLookupCache<Integer, TopHashes>(
            new Lookup<Integer, TopHashes>() {

                // Runs on a cache miss with the page's start offset as key, using the sorted
                // search only when a Sort is set.
                public TopHashes lookup(Integer key) throws Exception {
                    if (sort != null) {
                        return archive.search(query, sort, pageSize, key);
                    }
                    return archive.search(query, pageSize, key);
                }
            });

    public ArchiveSearchList(Archive archive, Query query) {
        this.archive = archive;
        this.query = query;
    }

    public ArchiveSearchList(Archive archive, Query query, Sort sort) {
        this.archive = archive;
        this.query = query;
        this.sort = sort;
    }

    public Hash get(int index) {
        // Example: pageSize 100 and index 250 give page 2, key 200, and array slot 250 minus the
        // page's offset, 50.
        int pageNum = (int) Math.floor((double) index / (double) pageSize);

        try {
            TopHashes topHashes = pageLookup.lookup(pageNum * pageSize);
            return topHashes.scoreHashes[index - topHashes.offset].hash;
        } catch (Exception e) {
            // Checked failures become unchecked because List.get cannot declare them.
            throw new RuntimeException(e);
        }
    }

    public int size() {
        try {
            return pageLookup.lookup(0).totalHits;
        } catch (Exception e) {
            // A failed search is logged and reported as an empty list.
            log.error("Error getting list size", e);
            return 0;
        }
    }

    public void refresh() {
        pageLookup.clear();
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public Query getQuery() {
        return query;
    }

    public Sort getSort() {
        return sort;
    }

    public void setSort(Sort sort) {
        this.sort = sort;
        pageLookup.clear();
    }

    public int hashCode() {
        return query.hashCode();
    }

    /**
     * Equality and hashCode depend only on the query, not on sort or archive.
     */
    public boolean equals(Object o) {
        if (o instanceof ArchiveSearchList) {
            ArchiveSearchList other = (ArchiveSearchList) o;
            return query.equals(other.query);
        }
        return false;
    }

    public void setArchive(Archive archive) {
        this.archive = archive;
    }
}
