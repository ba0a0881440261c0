/*
 * Splits an archived mbox into individual messages through MBoxInputStream. Each message is stored
 * as a new rfc822 item linked to the mailbox by hash and analyzed by the nested EmailAnalyzer. The
 * mailbox then gets a message count summary and, if it has no title yet, the first title any
 * message yielded.
 */
package com.calvitia.archive.analyzer.email;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.DataAnalyzer;

import java.io.InputStream;

import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MBoxAnalyzer extends DataAnalyzer implements EmailSchema {

	private static Logger log = LoggerFactory.getLogger(MBoxAnalyzer.class);
	
	private static Query query = CONTENT_SUB_TYPE.getQuery("mbox");
	
	private EmailAnalyzer emailAnalyzer = new EmailAnalyzer();
	
	@Override
	protected void doAnalysis(ArchivedData archivedData) throws Exception {
		
		String title = null;
		int messageCount = 0;
		
		// process each message in the mbox
		InputStream is = archivedData.getInputStream();
		try {
			MBoxInputStream mbis = new MBoxInputStream(is);
			// nextMessage clears the per-message end state so each createArchivedData call reads
			// on from the last boundary; a message that throws is logged and the loop continues.
			while( mbis.hasMoreMessages ) {
				mbis.nextMessage();
				try {
					ArchivedData message = archivedData.getArchive().createArchivedData(mbis);
					message.setValue(CONTENT_TYPE, "message");
					message.setValue(CONTENT_SUB_TYPE, "rfc822");

					message.addValue(EmailSchema.IS_PART_OF, archivedData.getHash().toString());
					
					// Storing before analysis means the message item exists even when
					// EmailAnalyzer fails.
					message.store();
					
					try {
						emailAnalyzer.analyze(message);
					} catch( Exception e ) {
						log.error("Error analyzing message", e);
					}
					
					message.store(); // analyzer might have modified the object
					
					if( title==null ) title = message.getValue(TITLE);
					messageCount++;

				} catch( Exception e ) {
					log.error("Error extracting message from mbox", e);
				}
			}
			
			// The count covers only messages that did not throw, e.g. "Mailbox with 3 messages"
			// when one of four failed.
			archivedData.setValue(SUMMARY, "Mailbox with "+messageCount+" messages");
			if( title!=null && !archivedData.hasValue(TITLE) ) archivedData.setValue(TITLE, title);

		} finally {
			is.close();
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

	@Override
	public void setArchive(Archive archive) {
		super.setArchive(archive);
		
		emailAnalyzer.setArchive(archive); // pass the archive on to the child analyzer
	}
}
