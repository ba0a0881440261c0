/*
 * Analyzes archived video by running the external ffmpeg program as a child process. A probe run's
 * stderr is parsed into duration, frame size, frame rate and codecs, which are stored on the
 * archived data with a summary string joined by " - ". A second ffmpeg run emits a sequence of
 * JPEG frames, from which a small thumbnail and a 4x4 contact sheet are stored as derived archive
 * entries. Data is first piped through ffmpeg's stdin; when that yields no duration or no frames,
 * it is copied to a temp file that ffmpeg reads instead, and that file is deleted at the end.
 * Helper threads drain the child's output pipes while it runs.
 */
package com.calvitia.archive.analyzer.video;

import com.calvitia.archive.ArchiveOutputStream;
import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.DataAnalyzer;
import com.calvitia.archive.analyzer.image.ImageSchema;
import com.calvitia.archive.analyzer.image.ImageUtil;
import com.calvitia.image.resize.ImageResizeOp;
import com.calvitia.io.FileUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoAnalyzer extends DataAnalyzer implements ImageSchema, VideoSchema 
{
	private static Logger log = LoggerFactory.getLogger( VideoAnalyzer.class );
	
	/**
	 * Input "-" makes ffmpeg read stdin; with no output file given, the stream details land on
	 * stderr, which StreamBuilder collects for VideoInfo.
	 */
	private static String[] infoCommand = new String[] { "ffmpeg", "-i", "-" };

	/**
	 * Captures hours, minutes, seconds and hundredths, e.g. "Duration: 00:01:30.50" becomes 60000
	 * + 30000 + 500 = 90500 ms through the multipliers below.
	 */
	private static Pattern durationPattern = Pattern.compile( "(?s)Duration: (\\d\\d):(\\d\\d):(\\d\\d)\\.(\\d\\d)" );
	
	/**
	 * Groups: codec token after "Video: ", width, height, and the number just before " tbr", which
	 * is taken as the frame rate.
	 */
	private static Pattern videoPattern = Pattern.compile( "(?s)Video: ([^,\\s]+).*?, .*?(\\d+)x(\\d+).*?, .*?([\\.\\d]+(?= tbr))" );
	private static Pattern audioPattern = Pattern.compile( "(?s)Audio: ([^,\\s]+).*?, .*?(\\d+) Hz" );
	
	/**
	 * Contact-sheet cells are 372x279, three times the 124x93 thumbnail size set on thumbOp.
	 */
	private static int contactWidth = 124*3;
	private static int contactHeight = 93*3;
	private static float contactQuality = .83f;
	
	private static long hourMult = 60*60*1000;
	private static long minMult = 60*1000;
	private static long secMult = 1000;
	/**
	 * 10 ms per unit because the fourth duration field is hundredths of a second.
	 */
	private static long fracMult = 10;

	/**
	 * Set only by the static probe; while false, doAnalysis does nothing and getVersion returns
	 * null.
	 */
	static boolean ffmpeg = false;
	protected static ImageResizeOp thumbOp;
	
	static {
		try
		{
			// A zero exit code from "ffmpeg -version" counts as presence; if exec throws, the
			// catch leaves ffmpeg false and thumbOp null, which is harmless only because
			// doAnalysis then returns before using thumbOp.
			Process process = Runtime.getRuntime().exec( new String[] { "ffmpeg", "-version" } );
			StreamSwallower err = new StreamSwallower( process.getErrorStream() );
			StreamSwallower info = new StreamSwallower( process.getInputStream() );
	
			err.start();
			info.start();
			process.waitFor();
			
			if( process.exitValue() == 0 ) {
				ffmpeg = true;
				log.info( "FFMPeg is present" );
			} else {
				log.info( "FFMPeg is NOT present " + process.exitValue() );
			}
			
			// Fits the chosen frame into 124x93 while keeping its aspect ratio.
			thumbOp = new ImageResizeOp();
			thumbOp.setWidth( 124 );
			thumbOp.setHeight( 93 );
			thumbOp.setMaintainAspect( true );
		} catch( Exception e ) {
			log.info( "FFMPeg is NOT present" );
		}
	}
	
	/**
	 * @see com.calvitia.archive.DataAnalyzer#doAnalysis(com.calvitia.archive.ArchivedData)
	 */
	protected void doAnalysis( ArchivedData archivedData ) throws Exception
	{
		if( !ffmpeg ) return;
		
		File tempFile = null;
		
		try
		{
			InputStream is = archivedData.getInputStream();
			VideoInfo info;
			try
			{
				// The stdin probe comes first; the stream is closed whether or not probing fails.
				info = getVideoInfo( is );
			}
			finally
			{
				is.close();
			}
			
			// Zero means no Duration line was found in the piped probe, so the data is copied to a
			// temp file and probed by path; a non-null tempFile also sends frame sampling straight
			// to the file below.
			if( info.duration == 0 ) {
				tempFile = File.createTempFile( "bcvideo", "an" );
				
				if( log.isDebugEnabled() ) {
					log.debug( "Trying temp file for video info " + tempFile.getPath() );
				}
				
				FileUtil.write( archivedData.getInputStream(), tempFile );
				
				info = getVideoInfo( tempFile );
			}
			
			// E.g. "00:01:30 - 720 x 480 - 29.97 fps - h264 - 48000 Hz - aac"; parts with zero or
			// null values are omitted.
			StringBuilder summary = new StringBuilder();
			
			if( info.duration > 0 )
			{
				archivedData.setValue( DURATION, info.duration );

				// Whole seconds, truncated: 90500 ms gives 90 s, formatted as "00:01:30".
				long secs = info.duration / 1000;
				
				if( summary.length() > 0 ) summary.append( " - " );
				summary.append( String.format( "%02d:%02d:%02d", secs / 3600, (secs % 3600) / 60, (secs % 60) ) );
			}
			
			if( info.width > 0 && info.height > 0 )
			{
				if( summary.length() > 0 ) summary.append( " - " );
				summary.append( info.width ).append( " x " ).append( info.height );
			
				archivedData.setValue( WIDTH, info.width );
				archivedData.setValue( HEIGHT, info.height );
			}
				
			if( info.frameRate > 0 )
			{
				archivedData.setValue( FRAME_RATE, info.frameRate );
				
				if( summary.length() > 0 ) summary.append( " - " );
				summary.append( String.valueOf( info.frameRate ) ).append( " fps" );
			}
			
			if( info.codec != null ) {
				archivedData.setValue( VIDEO_CODEC, info.codec );
				
				if( summary.length() > 0 ) summary.append( " - " );
				summary.append( info.codec );
			}
			
			if( info.audioHz > 0 )
			{
				archivedData.setValue( AUDIO_HZ, info.audioHz );
				
				if( summary.length() > 0 ) summary.append( " - " );
				summary.append( info.audioHz ).append( " Hz" );
			}
			
			if( info.audioCodec != null ) {
				archivedData.setValue( AUDIO_CODEC, info.audioCodec );
				
				if( summary.length() > 0 ) summary.append( " - " );
				summary.append( info.audioCodec );
			}
			
			if( summary.length() > 0 ) archivedData.setValue( SUMMARY, summary.toString() );

			BufferedImage[] samples;
			
			if( tempFile == null )
			{
				log.debug( "Getting samples from stream" );
	
				StreamSource source = new ArchivedDataStreamSource( archivedData );
				
				// 17 samples make ffmpeg produce 18 frames; indices 1 to 16 fill the 4x4 sheet and
				// index 8 becomes the thumbnail.
				samples = getSamples( info, source, 17, contactWidth, contactHeight );
				
				boolean use = false;
				
				for( BufferedImage sample : samples )
				{
					if( sample != null )
					{
						use = true;
						break;
					}
				}
				
				// Every slot null means piping produced no frames, so sampling is retried from a
				// temp file.
				if( !use )
				{
					tempFile = File.createTempFile( "bcvideo", "an" );
					
					if( log.isDebugEnabled() ) {
						log.debug( "Trying temp file for video thumbs " + tempFile.getPath() );
					}
					
					FileUtil.write( archivedData.getInputStream(), tempFile );
					
					samples = getSamples( info, tempFile, 17, contactWidth, contactHeight );
				}
			}
			else
			{
				samples = getSamples( info, tempFile, 17, contactWidth, contactHeight );
			}

			// A failed JPEG write cancels the output stream and no thumbnail entry is recorded.
			if( samples[8] != null ) {
				BufferedImage thumbImage = thumbOp.filter( samples[8], null );
				
				ArchiveOutputStream aos = archive.getOutputStream();
				
				try {
					ImageUtil.writeJPEG( thumbImage, aos, 0.87f );
				} catch( Exception e ) {
					aos.cancel();
					aos = null;
				}
				
				if( aos != null ) {
					aos.close( false );
		
					ArchivedData thumbData = aos.getArchivedData();
					
					thumbData.setValue( CONTENT_TYPE, "image" );
					thumbData.setValue( CONTENT_SUB_TYPE, "jpeg" );
					thumbData.setValue( WIDTH, thumbImage.getWidth() );
					thumbData.setValue( HEIGHT, thumbImage.getHeight() );
					thumbData.setValue( FORMAT, "JPEG" );
					thumbData.setValue( IS_DERIVED, true );
					// The derived entry points back to the source hash, and the source records the
					// thumbnail's hash under THUMBNAIL.
					thumbData.addValue( IS_DERIVED_FROM, archivedData.getHash().toString() );
					
					thumbData.store();
		
					archivedData.setValue( THUMBNAIL, thumbData.getHash().toString() );
				}
			}

			boolean use = false;
			
			for( BufferedImage sample : samples )
			{
				if( sample != null )
				{
					use = true;
					break;
				}
			}

			if( use )
			{
				// With 372x279 cells and 5 px margins the sheet is 4*372 + 5*5 = 1513 by 4*279 +
				// 25 = 1141 pixels.
				BufferedImage contactSheet = drawContactSheet( samples, 4, 4, contactWidth, contactHeight, 5 );
				
				ArchiveOutputStream aos = archive.getOutputStream();
				
				try {
					ImageUtil.writeJPEG( contactSheet, aos, contactQuality );
				} catch( Exception e ) {
					aos.cancel();
					aos = null;
				}
				
				if( aos != null ) {
					aos.close( false );

					if( log.isDebugEnabled() ) {
						log.debug( "Stored contact sheet jpg " + contactSheet.getWidth() + "x" + contactSheet.getHeight() );
					}
						
					ArchivedData previewData = aos.getArchivedData();
					
					previewData.setValue( CONTENT_TYPE, "image" );
					previewData.setValue( CONTENT_SUB_TYPE, "jpeg" );
					previewData.setValue( WIDTH, contactSheet.getWidth() );
					previewData.setValue( HEIGHT, contactSheet.getHeight() );
					previewData.setValue( FORMAT, "JPEG" );
					previewData.setValue( IS_DERIVED, true );
					previewData.addValue( IS_DERIVED_FROM, archivedData.getHash().toString() );
					
					previewData.store();
		
					// Links the source to the stored contact sheet by hash.
					archivedData.setValue( PREVIEW, previewData.getHash().toString() );
				}
			}
		}
		finally
		{
			// The temp file is removed whether analysis finished or threw.
			if( tempFile != null ) tempFile.delete();
		}
	}
	
	/**
	 * @see com.calvitia.archive.DataAnalyzer#getDataQuery()
	 */
	protected Query getDataQuery()
	{
		return CONTENT_TYPE.getQuery( "video" );
	}
	
	/**
	 * @see com.calvitia.archive.DataAnalyzer#getVersion()
	 */
	protected Integer getVersion()
	{
		// Version 1 applies only when ffmpeg was found at class load.
		return ffmpeg ? 1 : null;
	}
	
	/**
	 * Builds a 4x4 sheet of 124x93 frames for each file listed in inFiles and writes it beside the
	 * file with a ".jpg" suffix.
	 */
	public static void main( String[] args )
	{
		try
		{
			new VideoAnalyzer();
			
			File[] inFiles = new File[] { 
				};
			
			for( File file : inFiles )
			{
				File outFile = new File( file.getPath() + ".jpg" );
				
				outFile.createNewFile();
				
				FileOutputStream fos = new FileOutputStream( outFile );
				
				try
				{
					BufferedImage contact = getContactSheet( file, 4, 4, 124, 93, 5 );
					
					ImageUtil.writeJPEG( contact, fos, .9f );
				}
				finally
				{
					fos.close();
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * @param stream
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static VideoInfo getVideoInfo( InputStream stream ) throws IOException, InterruptedException
	{
		// The source is copied to ffmpeg's stdin in 1 KB chunks; a copy error is logged at debug
		// level and does not stop the probe.
		Process process = Runtime.getRuntime().exec( infoCommand );
		
		OutputStream out = process.getOutputStream();
		StreamBuilder err = new StreamBuilder( process.getErrorStream() );
		StreamSwallower info = new StreamSwallower( process.getInputStream() );

		err.start();
		info.start();
		
		byte buf[] = new byte[ 1024 ];
		
		try
		{
			int c;
			while( (c = stream.read( buf )) != -1 ) out.write( buf, 0, c );
		}
		catch( Exception e )
		{
			log.debug( e.getMessage(), e );
		}
		finally
		{
			try
			{
				// Closing stdin signals end of input so ffmpeg can finish.
				out.close();
			}
			catch( IOException e )
			{
				log.debug( e.getMessage(), e );
			}
		}
		
		process.waitFor();
		// waitFor alone does not ensure the reader thread has consumed all of stderr, so joining
		// it makes the builder complete before parsing; the exit code is not checked.
		err.join();
		return new VideoInfo( err.builder );
	}
	
	/**
	 * @param file
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static VideoInfo getVideoInfo( File file ) throws IOException, InterruptedException
	{
		// Same probe, but ffmpeg opens the file by path, so nothing is piped.
		Process process = Runtime.getRuntime().exec( new String[] { "ffmpeg", "-i", file.getPath() } );
		
		StreamBuilder err = new StreamBuilder( process.getErrorStream() );
		StreamSwallower info = new StreamSwallower( process.getInputStream() );
	
		err.start();
		info.start();
		process.waitFor();
		err.join();
		
		return new VideoInfo( err.builder );
	}
	
	/**
	 * Fields whose pattern finds no match keep 0 or null, which callers treat as absent.
	 */
	public static class VideoInfo
	{
		long duration;
		int width;
		int height;
		float frameRate;
		String codec;
		
		String audioCodec;
		int audioHz;
		
		/**
		 * @param details
		 */
		public VideoInfo( CharSequence details )
		{
			Matcher matcher = durationPattern.matcher( details );
			if( matcher.find() )
			{
				duration += Long.parseLong( matcher.group( 1 ) ) * hourMult;
				duration += Long.parseLong( matcher.group( 2 ) ) * minMult;
				duration += Long.parseLong( matcher.group(  3) ) * secMult;
				duration += Long.parseLong( matcher.group( 4 ) ) * fracMult;
			}
			
			// find takes the first match only, so only the first Video and Audio lines count.
			matcher = videoPattern.matcher( details );
			if( matcher.find() )
			{
				codec = matcher.group( 1 );
				width = Integer.parseInt( matcher.group( 2 ) );
				height = Integer.parseInt( matcher.group( 3 ) );
				
				if( matcher.group( 4 ) != null ) {
					frameRate = Float.parseFloat( matcher.group( 4 ) );
				}
			}
			
			matcher = audioPattern.matcher( details );
			if( matcher.find() )
			{
				audioCodec = matcher.group( 1 );
				audioHz= Integer.parseInt( matcher.group( 2 ) );
			}
		}
		
		/**
		 * @see java.lang.Object#toString()
		 */
		public String toString()
		{
			return duration + " millis, " + width + "x" + height + ", " + frameRate + ", " + codec + ", Audio " + audioHz + " " + audioCodec;
		}
	}
	
	/**
	 * @param source
	 * @param rows
	 * @param cols
	 * @param frameWidth
	 * @param frameHeight
	 * @param margin
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static BufferedImage getContactSheet( StreamSource source, int rows, int cols, int frameWidth, int frameHeight, int margin ) throws IOException, InterruptedException, GeneralSecurityException
	{
		// The source is opened twice, once to probe and again for sampling, so each getInputStream
		// call must start from the beginning.
		InputStream is = source.getInputStream();
		
		VideoInfo info;
		
		try
		{
			info = getVideoInfo( is );
		}
		finally
		{
			is.close();
		}
		
		return getContactSheet( info, source, rows, cols, frameWidth, frameHeight, margin );
	}
	
	/**
	 * @param file
	 * @param rows
	 * @param cols
	 * @param frameWidth
	 * @param frameHeight
	 * @param margin
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static BufferedImage getContactSheet( File file, int rows, int cols, int frameWidth, int frameHeight, int margin ) throws IOException, InterruptedException, GeneralSecurityException
	{
		VideoInfo info = getVideoInfo( file );
		return getContactSheet( info, file, rows, cols, frameWidth, frameHeight, margin );
	}
	
	/**
	 * @param info
	 * @param source
	 * @param rows
	 * @param cols
	 * @param frameWidth
	 * @param frameHeight
	 * @param margin
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static BufferedImage getContactSheet( VideoInfo info, StreamSource source, int rows, int cols, int frameWidth, int frameHeight, int margin ) throws IOException, InterruptedException, GeneralSecurityException
	{
		// One extra sample because drawContactSheet skips index 0; getSamples then asks ffmpeg for
		// one frame more still.
		int samples = rows * cols + 1;
		
		BufferedImage[] images = getSamples( info, source, samples, frameWidth, frameHeight );

		return drawContactSheet( images, rows, cols, frameWidth, frameHeight, margin );
	}	
	
	/**
	 * @param info
	 * @param source
	 * @param rows
	 * @param cols
	 * @param frameWidth
	 * @param frameHeight
	 * @param margin
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static BufferedImage getContactSheet( VideoInfo info, File source, int rows, int cols, int frameWidth, int frameHeight, int margin ) throws IOException, InterruptedException, GeneralSecurityException
	{
		int samples = rows * cols + 1;
		
		BufferedImage[] images = getSamples( info, source, samples, frameWidth, frameHeight );

		return drawContactSheet( images, rows, cols, frameWidth, frameHeight, margin );
	}
	
	/**
	 * @param images
	 * @param rows
	 * @param cols
	 * @param frameWidth
	 * @param frameHeight
	 * @param margin
	 * @return
	 */
	public static BufferedImage drawContactSheet( BufferedImage[] images, int rows, int cols, int frameWidth, int frameHeight, int margin )
	{
		// Margins sit between cells and around the edges: cols cells plus cols + 1 gaps.
		int targetWidth = cols*frameWidth + margin*(cols+1);
		int targetHeight = rows*frameHeight + margin*(rows+1);
		
		BufferedImage target = new BufferedImage( targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB );
		
		Graphics2D graphics = target.createGraphics();
		
		try
		{
			graphics.setColor( Color.black );
			graphics.fillRect( 0, 0, targetWidth, targetHeight );
			
			// the first sample is skipped
			int current = 1;

			for( int r = 0; r < rows; r++)
			{
				for( int c = 0; c < cols; c++ )
				{
					// images needs at least rows * cols + 1 entries; a null entry leaves its cell
					// black.
					BufferedImage bi = images[ current ];
					
					if( bi != null )
					{
						// Frames smaller than the cell are centered within it.
						int xmarg = (frameWidth - bi.getWidth()) / 2;
						int ymarg = (frameHeight - bi.getHeight()) / 2;
						
						// For column 1 with margin 5 and width 372, x is 2*5 + 372 = 382 plus the
						// centering offset.
						graphics.drawImage( bi, (c+1)*margin + c*frameWidth + xmarg, (r+1)*margin + r*frameHeight + ymarg, bi.getWidth(), bi.getHeight(), null );
					}
					
					current++;
				}
			}
		}
		finally
		{
			graphics.dispose();
		}
		
		return target;
	}
	
	/**
	 * @param info
	 * @param source
	 * @param samples
	 * @param width
	 * @param height
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static BufferedImage[] getSamples( VideoInfo info, StreamSource source, int samples, int width, int height ) throws IOException, InterruptedException, GeneralSecurityException
	{
		// Seconds between samples, e.g. 90500 ms over 17 samples gives about 5.32 s and a rate
		// near 0.188 fps; -ss skips the first interval. With a zero duration, interval is 0 and
		// rate is Infinity.
		double interval = (double) info.duration / (1000 * samples);
		double rate = 1 / interval;
		
		// Frames are output at the probed source size, and resizing is done in Java by
		// ImageLoader; an unmatched Video line gives "0x0".
		String size = info.width + "x" + info.height;
		
		/*
		ffmpeg -i c:\dev\temp\context\video.mpg -bt 100000k -ss 2.35 -an -r 2.35 -vframes 17 -vcodec mjpeg -f rawvideo -s 720x480 -
		 */
		
		String[] thumbGen =
			new String[] {
				"ffmpeg",
				"-i",
				"-",
				"-bt",
				"100000k",
				"-ss",
				String.valueOf( interval ),
				"-an",
				"-r",
				String.valueOf( rate ),
				"-vframes",
				String.valueOf( samples + 1 ),
				"-vcodec",
				"mjpeg",
				"-f",
				"rawvideo",
				"-s",
				size,
				"-"
			};
		
		if( log.isDebugEnabled() ) {
			log.debug( "Output rate " + String.valueOf( rate ) + " from " + String.valueOf( interval ) );
		}
		
		Process process = Runtime.getRuntime().exec( thumbGen );
		
		OutputStream out = process.getOutputStream();
		StreamSwallower err = new StreamSwallower( process.getErrorStream() );
		
		// The loader runs alongside the stdin copy, reading the concatenated JPEG frames that
		// ffmpeg writes to stdout as the frames arrive.
		ImageLoader loader = new ImageLoader( process.getInputStream(), samples + 1, width, height );
		
		InputStream fis = source.getInputStream();
		
		err.start();
		loader.start();
		
		byte[] buf = new byte[ 4096 ];
		
		try
		{
			int b;
			while( ( b = fis.read( buf ) ) != -1 ) out.write( buf, 0, b );
		} catch( Exception e ) {}
		finally
		{
			try
			{
				out.close();
			}
			finally
			{
				fis.close();
			}
		}
		
		process.waitFor();
		// Joining the loader makes images complete before return; slots it never reached stay
		// null.
		loader.join();
		
		return loader.images;
	}
	
	/**
	 * @param info
	 * @param file
	 * @param samples
	 * @param width
	 * @param height
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static BufferedImage[] getSamples( VideoInfo info, File file, int samples, int width, int height ) throws IOException, InterruptedException, GeneralSecurityException
	{
		double interval = (double) info.duration / (1000 * samples);
		double rate = 1 / interval;
		
		String size = info.width + "x" + info.height;
		
		/*
		ffmpeg -i c:\dev\temp\context\video.mpg -bt 100000k -ss 2.35 -an -r 2.35 -vframes 17 -vcodec mjpeg -f rawvideo -s 720x480 -
		 */
		
		String[] thumbGen =
			new String[] {
				"ffmpeg",
				"-i",
				file.getPath(),
				"-bt",
				"100000k",
				"-ss",
				String.valueOf( interval ),
				"-an",
				"-r",
				String.valueOf( rate ),
				"-vframes",
				String.valueOf( samples + 1 ),
				"-vcodec",
				"mjpeg",
				"-f",
				"rawvideo",
				"-s",
				size,
				"-"
			};
		
		if( log.isDebugEnabled() ) {
			log.debug( "Output rate " + String.valueOf( rate ) + " from " + String.valueOf( interval ) );
		}
		
		Process process = Runtime.getRuntime().exec( thumbGen );
		
		// ffmpeg reads the file itself, so only its output and error streams need draining.
		StreamSwallower err = new StreamSwallower( process.getErrorStream() );
		
		ImageLoader loader = new ImageLoader( process.getInputStream(), samples + 1, width, height );
		
		err.start();
		loader.start();
		
		process.waitFor();
		loader.join();
		
		return loader.images;
	}
	
	/**
	 * Reads a stream to its end into builder; lines are appended with no separators, so the
	 * patterns see one long line.
	 */
	static class StreamBuilder extends Thread
	{
		InputStream is;
		
		StringBuilder builder = new StringBuilder();
		
		/**
		 * @param is
		 */
		StreamBuilder( InputStream is )
		{
			this.is = is;
		}
		
		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			try
			{
				InputStreamReader isr = new InputStreamReader( is );
				BufferedReader br = new BufferedReader( isr );
				
				String line = null;
				
				while( (line = br.readLine()) != null )
				{
					builder.append( line );
				}
			}
			catch( IOException ioe )
			{
				log.error( ioe.getMessage(), ioe );
			}
		}
	}
	
	/**
	 * Decodes successive JPEG images from one stream by index and resizes each to the given size.
	 * Any exception, including ffmpeg producing fewer frames than expected, ends loading silently
	 * and leaves the remaining slots null.
	 */
	static class ImageLoader extends Thread
	{
		InputStream is;
		
		BufferedImage[] images;
		
		ImageResizeOp resizer;
		
		ImageLoader( InputStream is, int num, int width, int height )
		{
			this.is = is;
			
			images = new BufferedImage[ num ];
			
			resizer = new ImageResizeOp();
			resizer.setWidth( width );
			resizer.setHeight( height );
		}
		
		public void run()
		{
			try
			{
				ImageReader reader = ImageIO.getImageReadersByFormatName( "jpeg" ).next();
				
				MemoryCacheImageInputStream mis = new MemoryCacheImageInputStream( is );
				
				reader.setInput( mis );
				
				for( int i = 0; i < images.length; i++ )
				{
					images[ i ] = resizer.filter( reader.read( i ), null );
				}
			}
			catch( Exception e )
			{
			}
		}
	}
	
	/**
	 * Copies the input to the output until end of stream and closes neither; errors are logged.
	 */
	static class StreamCopier extends Thread
	{
		InputStream is;
		OutputStream out;
		
		/**
		 * @param is
		 * @param out
		 */
		StreamCopier( InputStream is, OutputStream out )
		{
			this.is = is;
			this.out = out;
		}
		
		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			try
			{
				byte[] buf = new byte[ 4096 ];
				
				int c;
				
				while( ( c = is.read( buf ) ) != -1 )
				{
					out.write( buf, 0, c );
				}
			}
			catch( Exception ioe )
			{
				log.error( ioe.getMessage(), ioe );
			}
		}
	}
	
	/**
	 * Callers open the source more than once, each time expecting to read from the start.
	 */
	public interface StreamSource
	{
		InputStream getInputStream() throws IOException, GeneralSecurityException;
	}
	
	public static class FileStreamSource implements StreamSource
	{
		private File file;
		
		public FileStreamSource( File file )
		{
			this.file = file;
		}
		
		public InputStream getInputStream() throws FileNotFoundException
		{
			// Each call opens a new stream at the start of the file.
			return new FileInputStream( file );
		}
	}
	
	public static class ArchivedDataStreamSource implements StreamSource
	{
		private ArchivedData data;
		
		public ArchivedDataStreamSource( ArchivedData data )
		{
			this.data = data;
		}
		
		public InputStream getInputStream() throws IOException, GeneralSecurityException
		{
			// Delegates to the archived data, which getContactSheet and doAnalysis may ask for
			// more than once.
			return data.getInputStream();
		}
	}
}
