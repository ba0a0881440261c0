package com.calvitia.archive.analyzer.rss;

import com.calvitia.archive.analyzer.xml.XMLHandler;

public class RSSHandler extends XMLHandler {
	
	public RSSHandler(boolean recordingAttributes) {
		super(recordingAttributes);
	}
	
	@Override
	protected boolean acceptElement(String uri, String localName)
	{
		// Only the local name is compared, so the namespace uri is ignored and matching is
		// case-sensitive.
		return 
		"title".equals(localName)||
		"description".equals(localName)||
		"author".equals(localName)||
		"copyright".equals(localName)||
		"rss".equals(localName)||
		"channel".equals(localName)||
		"item".equals(localName);
	}
}
