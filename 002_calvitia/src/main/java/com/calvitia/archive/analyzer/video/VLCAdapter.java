package com.calvitia.archive.analyzer.video;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locates a VLC executable and launches it with given arguments.
 */
public class VLCAdapter
{
	/**
	 * Decided once from the os.name property.
	 */
	private static boolean WINDOWS = System.getProperty ("os.name").toLowerCase (). startsWith ("windows");

	private final static Logger log = LoggerFactory.getLogger(VLCAdapter.class);

	private final static String[] vlcPaths =
	{
		"C:/Program Files/VideoLan/VLC/vlc.exe",
		"/Applications/VLC.app/Contents/MacOS/VLC",
		"vlc"
	};

	private static String vlcPath;

    static
    {
    	for(String vp : vlcPaths)
    	{
    		// Stops at the first candidate that works; later ones are not tried.
    		if(checkVLCPath(vp)) break;
    	}

    	if(vlcPath==null) log.info("VLC is NOT present");
    }

	private static boolean checkVLCPath(String path)
    {
		try
		{
			// check vlc path
			String command = WINDOWS ? "vlc://quit" : "--version";
			Process process = Runtime.getRuntime().exec(new String[] { path, command });
			StreamSwallower err = new StreamSwallower(process.getErrorStream());
			StreamSwallower info = new StreamSwallower(process.getInputStream());

			err.start();
			info.start();

			process.waitFor();

			if(process.exitValue()!=0) return false;

			vlcPath = path;
			log.info("VLC found at "+path);
			return true;
		}
		catch (Exception e)
		{
			// Any failure, such as a missing executable, just marks this candidate as unusable.
			return false;
		}
    }

	/**
	 * Set an override path to VLC.
	 * The path is only used if VLC runs successfully from it.
	 */
	public static void setVLCPath(String path)
	{
		// A failing path leaves any earlier vlcPath in place.
		checkVLCPath(path);
	}

	public static String getVLCPath()
	{
		return vlcPath;
	}

	public static boolean isVLCInstalled()
	{
		return vlcPath!=null;
	}

	public static Process runVLC(String[] args) throws IOException
	{
		if(vlcPath==null) throw new IOException("VLC not found");

		// The VLC path becomes the program name, followed by args in their order.
		String[] allArgs = new String[args.length+1];
		allArgs[0] = getVLCPath();
		for(int i=0; i<args.length; ++i) allArgs[i+1] = args[i];

		return Runtime.getRuntime().exec(allArgs);
	}
}
