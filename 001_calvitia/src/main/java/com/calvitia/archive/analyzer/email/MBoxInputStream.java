package com.calvitia.archive.analyzer.email;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Presents each message of an mbox as its own stream ending at the next "From " line. Boundary
 * lines are removed and lone LF line ends become CRLF.
 */
public class MBoxInputStream extends BufferedInputStream {

	boolean hasMoreMessages = true;
	boolean cancel = false, end = false;
	
	private int last = -1;
	private int next = -1;
	
	public MBoxInputStream( InputStream in ) throws IOException {
		super(in);  
		
		// Consumes the first "From " line; input that does not start with "From " is rejected.
		if( !checkBoundary() ) throw new IOException("Not an mbox");
	}
	
	/*
	 * checks current stream starts with a message boundary
	 */
	private boolean checkBoundary() throws IOException {

		int read;
		if( (read=super.read())!=-1 && read=='F' ) {
			if( (read=super.read())!=-1 && read=='r' ) {
				if( (read=super.read())!=-1 && read=='o' ) {
					if( (read=super.read())!=-1 && read=='m' ) {
						if( (read=super.read())!=-1 && read==' ' ) {
							while( (read=super.read())!=-1 && read!='\n' ); // skip to end of line (or end of stream)
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/*
	 * returns the next byte or -1 if end of stream
	 * 
	 * returns unix line termination in CR+LF format and strips out
	 * message boundaries 
	 * 
	 */
	@Override
	public int read() throws IOException {
		
		// consume 'next' byte
		if( next!=-1 ) {
			int n = next;
			next = -1;
			return n;
		}
			
		if( end ) { // end of message?
			return -1;
			
		} else { // get next byte
			int r = super.read();
			if( r==-1 ) {
				hasMoreMessages = false;
			} else if( r=='\n' && (last=='\n' || last=='\r') ) { // possible message boundary
				// A mark of 6 bytes covers the "From " probe; when it fails, reset re-reads those
				// bytes as content.
				mark(6);
				if( checkBoundary() ) {
					// The '\n' just read is still returned, so the message keeps its final line
					// end.
					end = true; // found boundary! we're done!
				} else {
					reset();
				}				
			}
			
			// A lone LF is returned as CR and the LF is held back for the next call. This leaves
			// last as '\r', so in LF files a boundary is only probed after an empty line.
			if( r=='\n' && last!='\r' ) { // store next byte in next
				next = '\n';
				r = '\r';
			}
			
			last = r; 
			return r;
		}
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		for(int i=0; i<len; i++) {
			// Returns the count read before the message ended, or -1 only when nothing was read.
			int c; if( (c=read())==-1 ) return (i==0)?-1:i;
			b[off+i] = (byte)c;
		}
		return len;
	}
	
	@Override
	public void close() throws IOException {
		// Keeps the underlying stream open between messages, so closing one message does not end
		// the mbox.
		if( cancel || !hasMoreMessages ) super.close();
	}
	
	public void cancel() {
		cancel = true;
		end = true;
	}
	
	public void nextMessage() {
		// Has no effect after end of stream or cancel, so reads keep returning -1.
		if( hasMoreMessages && !cancel ) {
			end = false;
			last = -1;
			next = -1;
		}
	}
}
