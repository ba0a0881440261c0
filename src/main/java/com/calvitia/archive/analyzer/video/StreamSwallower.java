package com.calvitia.archive.analyzer.video;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a stream (the output of an external process) to its end and throws the data away,
 * so that the process does not block on a full pipe.
 */
public class StreamSwallower extends Thread
{
	private static Logger log = LoggerFactory.getLogger( StreamSwallower.class );

	InputStream is;

	public StreamSwallower( InputStream is )
	{
		this.is = is;
	}

	public void run()
	{
		try
		{
			byte[] buffer = new byte[ 4096 ];
			while( is.read( buffer ) != -1 )
			{
			}
		}
		catch( IOException ioe )
		{
			log.error( ioe.getMessage(), ioe );
		}
	}
}
