/*
 * Base class for analyzers that stamp each archived item with their own version number, so that a
 * search can find the items still waiting for this analyzer. getAnalysisQuery matches the
 * subclass's data query, or every document, and leaves out any item already stamped at the current
 * version or higher. analyze runs doAnalysis only when the item has positive content length, but
 * always records the version afterwards. setArchive must be called before getMetadata.
 */
package com.calvitia.archive;

import com.calvitia.hash.Hash;
import com.calvitia.metadata.Metadata;
import com.calvitia.metadata.Property;
import com.calvitia.metadata.ValueType;

import java.io.IOException;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;

public abstract class DataAnalyzer implements ArchiveSchema {
	
	protected Archive archive;
	
	/**
	 * The key is the concrete subclass's name, so each analyzer keeps its own version field.
	 */
	protected Property<Integer> versionProperty = new Property<Integer>(getClass().getName(), ValueType.INTEGER);
	
	public Query getAnalysisQuery() {
		Integer version = getVersion();
		// A null or negative version turns analysis off by returning no query.
		if(version == null || version < 0)
			return null;
		BooleanQuery query = new BooleanQuery();
		Query dataQuery = getDataQuery();
		if(dataQuery == null)
			query.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		else
			query.add(dataQuery, BooleanClause.Occur.MUST);
		// Inclusive range from the current version up: with version 3, items stamped 3 or more are
		// excluded, while items stamped 2 or never stamped still match.
		Query preQuery = versionProperty.getRangeQuery(getVersion(), Integer.MAX_VALUE, true, true);
		query.add(preQuery, BooleanClause.Occur.MUST_NOT);
		return query;
	}
	
	protected abstract Query getDataQuery();
	
	/***
	 * analyze the archived data
	 * 
	 * @param archivedData
	 * @throws Exception
	 */
	public void analyze(ArchivedData archivedData) throws Exception {
		analyzeInternal(archivedData);
	}
	
	private void analyzeInternal(ArchivedData archivedData) throws Exception {
		Long cl = archivedData.getMetadata().getValue(CONTENT_LENGTH);
		if(cl != null && cl > 0)
			doAnalysis(archivedData);
		// Stamped even when the content was empty, so that item is not selected again.
		archivedData.setValue(versionProperty, getVersion());
	}
	
	protected abstract void doAnalysis(ArchivedData archivedData) throws Exception;
	
	protected abstract Integer getVersion();
	
	protected Metadata getMetadata(Hash hash) throws IOException {
		Metadata metadata = getArchive().getMetadata(hash);
		// When the archive has no entry for the hash, an empty Metadata for that hash is returned.
		if(metadata == null)
			metadata = new Metadata(hash);
		return metadata;
	}

	public void setArchive(Archive archive) {
		this.archive = archive;
	}

	public Archive getArchive() {
		return archive;
	}
	
	protected boolean isNotEmpty(String str) {
		// Strings that are whitespace only, or exactly "null", count as empty.
		return str != null && !"".equals(str.trim()) && !"null".equals(str);
	}
	
}
