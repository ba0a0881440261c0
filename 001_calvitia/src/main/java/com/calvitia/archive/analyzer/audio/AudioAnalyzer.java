/*
 * Extracts tag metadata from archived audio items that match the audio content-type query. The
 * content sub-type picks a file suffix, and the item's bytes are copied to a temporary file with
 * that suffix. The tag library then reads title, artist, genre, album, track, year and encoder
 * from that file. Found values are set as item properties and joined into a summary, and the
 * temporary file is deleted however the method exits.
 */
package com.calvitia.archive.analyzer.audio;

import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.DataAnalyzer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.search.Query;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.FieldKey;

public class AudioAnalyzer extends DataAnalyzer {

	private Query query = CONTENT_TYPE.getQuery("audio");
	
	/**
	 * Maps a content sub-type to the temp file suffix; the tag library picks its format reader
	 * from the suffix, and a sub-type with no entry makes doAnalysis do nothing.
	 */
	private Map<String,String> extensions = new HashMap<>();
	
	public AudioAnalyzer() {
		extensions.put("mpeg", ".mp3");
		extensions.put("flac", ".flac");
		extensions.put("mp4", ".mp4");
		extensions.put("ogg", ".ogg");
	}
	
	@Override
	protected void doAnalysis(ArchivedData archivedData) throws Exception {
		
		String extension = extensions.get( archivedData.getValue(CONTENT_SUB_TYPE) );
		
		if( extension != null ) {
			// The whole item is copied and both streams are closed before the tag library opens
			// the file, so it reads a complete file.
			File tempFile = File.createTempFile("AudioAnalyzer", extension);
			try {
				FileOutputStream fos = new FileOutputStream(tempFile);
				try {
					InputStream is = archivedData.getInputStream();
					try {
						byte[] buf = new byte[4096]; 
						int c = 0;
						while( (c=is.read(buf))!=-1 ) fos.write(buf, 0, c);
					} finally {
				        is.close();
					}
				} finally {
					fos.close();
				}
					
				// get tag metadata
				StringBuilder summary = new StringBuilder(); 
				AudioFile audioFile = AudioFileIO.read(tempFile);
				Tag tag = audioFile.getTag();
				// A file with no tag sets no properties; the outer finally still deletes the temp
				// file.
				if( tag == null ) return;
				
				String title = tag.getFirst(FieldKey.TITLE);
				if( isNotEmpty(title) ) archivedData.setValue(TITLE, title); 
	
				String artist = tag.getFirst(FieldKey.ARTIST);
				if( isNotEmpty(artist) ) {
					summary.append(artist);
					archivedData.setValue(CREATOR, artist);
				}
	
				String genre = tag.getFirst(FieldKey.GENRE);
				if( isNotEmpty(genre) ) archivedData.setValue(SUBJECT, genre);
				
				// Example: artist Foo, album Bar, track 3 and year 1999 give the summary "Foo -
				// Bar - Track 3 - 1999"; a track number is only added when an album is present.
				String album = tag.getFirst(FieldKey.ALBUM);
				if( isNotEmpty(album) ) {
					if( summary.length()>0 ) summary.append(" - ");
					summary.append(album);
					archivedData.setValue(IS_PART_OF, album);
					
					String track = tag.getFirst(FieldKey.TRACK);
					if( isNotEmpty(track) ) summary.append(" - Track ").append(track);
				}
	
				String year = tag.getFirst(FieldKey.YEAR);
				if( isNotEmpty(year) ) {
					if( summary.length()>0 ) summary.append(" - ");
					summary.append(year);
					archivedData.setValue(YEAR, year);
				}
	
				if( isNotEmpty( tag.getFirst(FieldKey.ENCODER) ) ) {
					archivedData.setValue(GENERATOR, tag.getFirst(FieldKey.ENCODER) );
				}
				
				if( summary.length()>0 ) archivedData.setValue(SUMMARY, summary.toString() );
				
			} finally {
				// Deletion runs even when reading fails or the method returns early.
				tempFile.delete();
			}
		}
	}

	@Override
	protected Query getDataQuery() {
		return query;
	}
	
	@Override
	protected Integer getVersion() {
		return 1;
	}
}
