/*
 * Copies an input stream into the archive as new data, commits, and returns that data. The stream
 * is closed in every case. Progress labels carry the byte count so far because no total length is
 * known.
 */
package com.calvitia.archive;

import com.calvitia.hash.BufferFactory;
import com.calvitia.io.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Date;

public class StreamArchiver implements Archiver<InputStream, ArchivedData>, ArchiveSchema {

    @Override
    public Class<InputStream> getType() {
        return InputStream.class;
    }

	@Override
	public ArchivedData store(InputStream in, Archive archive, ProgressListener listener) throws IOException, GeneralSecurityException, InterruptedException {
	    if (listener != null) {
	        listener.setProgress(-1f, "0");
	    }

	    ArchivedData data;
		ArchiveOutputStream aos = archive.getOutputStream();
		try {
			byte[] buffer = BufferFactory.getThreadLocal();
			int c;
			int progress = 0;
			try {
				while ((c = in.read(buffer)) != -1) {
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
					
					aos.write(buffer, 0, c);
					progress += c;
					if (listener != null) {
					    listener.setProgress(-1, String.valueOf(progress));
					}
				}
			} finally {
				in.close();
			}
			aos.close(false);

			data = aos.getArchivedData();
			if (!data.hasValue(DATE)) {
			    data.setValue(DATE, new Date());
			}
			// Every stored stream is filed under the fixed ancestor "clip:". DATE is set to the
			// current time only if the data has none.
			data.addValue(ANCESTOR, "clip:");
			data.store();
			archive.commit();
			
			if (listener != null) {
			    listener.setProgress(1f, String.valueOf(progress));
			}

		} catch (IOException e) {
			// A read or write failure cancels the output stream before rethrowing.
			aos.cancel();
			throw e;
		}
        return data;
	}

}
