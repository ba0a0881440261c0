/*
 * Presents the hits of a search query on an archive as a read-only `List` of hashes, fetched
 * lazily one page at a time. Only the page containing the last requested index is cached. An index
 * outside it triggers a new `archive.search` for `pageSize` hits starting at that index. `size`
 * reports the total hit count carried by whichever page is loaded.
 */
package com.calvitia.archive;

import com.calvitia.hash.Hash;
import com.calvitia.metadata.TopHashes;

import java.io.IOException;
import java.util.AbstractList;
import java.util.List;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

public class ArchiveSearchList
  extends AbstractList<Hash>
  implements List<Hash> {

  private Query query;
  private Sort sort;
  private Archive archive;
  private TopHashes topHashes;
  private int pageSize;

  public ArchiveSearchList(Archive archive, Query query) {
    pageSize = 100;
    this.archive = archive;
    this.query = query;
  }

  public ArchiveSearchList(Archive archive, Query query, Sort sort) {
    pageSize = 100;
    this.archive = archive;
    this.query = query;
    this.sort = sort;
  }

  /**
   * With `pageSize` 100 and page 0..99 cached, index 250 loads a page starting at 250, and `index
   * - offset` is then 0.
   */
  public Hash get(int index) {
    loadTopHashes(index);
    try {
      return topHashes.scoreHashes[index-topHashes.offset].hash;
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  public int size() {
    if(topHashes == null) {
      loadTopHashes(0);
    }
    return topHashes.totalHits;
  }

  private void loadTopHashes(int index) {
    if((topHashes == null) ||
       (index < topHashes.offset) ||
       (index >= topHashes.offset+topHashes.scoreHashes.length)) {
      try {
        if(sort != null) {
          topHashes = archive.search(query, sort, pageSize, index);
        } else {
          topHashes = archive.search(query, pageSize, index);
        }
      } catch(IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Drops the cached page so the next access runs the query again and picks up new results.
   */
  public void refresh() {
    topHashes = null;
  }

  /**
   * Does not drop the cached page; the new size applies from the next fetch.
   */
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
    topHashes = null;
  }

  public int hashCode() {
    return query.hashCode();
  }

  /**
   * Equality and `hashCode` depend only on the query; sort and archive are ignored.
   */
  public boolean equals(Object o) {
    if(o instanceof ArchiveSearchList) {
      ArchiveSearchList other = (ArchiveSearchList)o;
      return query.equals(other.query);
    }
    return false;
  }

  public void setArchive(Archive archive) {
    this.archive = archive;
  }
}
