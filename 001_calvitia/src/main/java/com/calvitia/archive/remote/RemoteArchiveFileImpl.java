/*
 * Implements the remote archive on a directory tree. The root holds the id, map and description
 * files. Each named directory under it holds a data folder, a logs folder and a challenge file,
 * and the store getters return RemoteFileDataStore instances bound to those folders. The id and
 * the challenge are write-once and marked read-only, while the map and the description are
 * overwritten on each set.
 */
package com.calvitia.archive.remote;

import com.calvitia.data.RemoteDataStore;
import com.calvitia.data.RemoteFileDataStore;
import com.calvitia.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.security.Key;

import javax.security.auth.login.FailedLoginException;

public class RemoteArchiveFileImpl
	implements RemoteArchive
{
	private static String DATA_DIR = "data";
	private static String METADATA_LOG_DIR = "logs";
	private static String CHALLENGE = ".calvitia_challenge";
	private static String ID_FILE = ".calvitia_archive_id";
	private static String MAP_FILE = ".calvitia_archive_map";
	private static String META_FILE = ".calvitia_archive_meta";
	/**
	 * Archive root; every path in this class is resolved beneath it.
	 */
	File remoteDir;

	public RemoteArchiveFileImpl(File remoteDir)
		throws IOException
	{
		this.remoteDir = remoteDir;
	}

	/**
	 * Called by the challenge, id, map and description methods; the store getters and the delete
	 * methods do not call it.
	 */
	protected void checkRoot()
		throws IOException
	{
		if (!remoteDir.exists()) {
			throw new IOException("Directory not found " + remoteDir);
		}
	}

	public RemoteDataStore getDataStore(String directory, File localCache)
			throws IOException, FailedLoginException
	{
		// This method creates no directories; setEncryptionChallenge creates data and logs under
		// the directory.
		File dir = new File(remoteDir, directory);
		File remoteDataDir = new File(dir, DATA_DIR);
		return new RemoteFileDataStore(localCache, remoteDataDir);
	}

	public RemoteDataStore getDataStore(String directory, File localCache, Key encryption)
			throws IOException, FailedLoginException
	{
		File dir = new File(remoteDir, directory);
		File remoteDataDir = new File(dir, DATA_DIR);
		return new RemoteFileDataStore(localCache, remoteDataDir, encryption);
	}

	public RemoteDataStore getMetadataLogStore(String directory, File localCache)
			throws IOException, FailedLoginException
	{
		File dir = new File(remoteDir, directory);
		File remoteLogDir = new File(dir, METADATA_LOG_DIR);
		return new RemoteFileDataStore(localCache, remoteLogDir);
	}

	public RemoteDataStore getMetadataLogStore(String directory, File localCache, Key encryption)
			throws IOException, FailedLoginException
	{
		File dir = new File(remoteDir, directory);
		File remoteLogDir = new File(dir, METADATA_LOG_DIR);
		return new RemoteFileDataStore(localCache, remoteLogDir, encryption);
	}

	@Override
	public byte[] getEncryptionChallenge(String directory)
			throws IOException
	{
		checkRoot();
		File saltFile = new File(new File(remoteDir, directory), CHALLENGE);
		// A missing challenge file yields null rather than an exception.
		if (saltFile.exists()) {
			return FileUtil.read(saltFile);
		}
		return null;
	}

	@Override
	public void setEncryptionChallenge(String directory, byte[] salt)
			throws IOException
	{
		checkRoot();
		File dir = new File(remoteDir, directory);
		// Creates the directory and its logs and data folders before writing the challenge; an
		// existing folder is accepted, and a failed mkdirs throws.
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Could not create directory " + dir);
		}
		File logDir = new File(dir, METADATA_LOG_DIR);
		if (!logDir.exists() && !logDir.mkdirs()) {
			throw new IOException("Could not create directory " + logDir);
		}
		File dataDir = new File(dir, DATA_DIR);
		if (!dataDir.exists() && !dataDir.mkdirs()) {
			throw new IOException("Could not create directory " + dataDir);
		}
		File saltFile = new File(dir, CHALLENGE);
		// The challenge is write-once: an existing file makes the call throw, and a new file is
		// marked read-only after writing. The folders above may already have been created when
		// this throws.
		if (!saltFile.exists()) {
			FileUtil.write(salt, saltFile);
			saltFile.setReadOnly();
		} else {
			throw new IOException("Salt file exist and cannot be overwritten");
		}
	}

	@Override
	public byte[] getArchiveMap()
			throws IOException
	{
		checkRoot();
		File mapFile = new File(remoteDir, MAP_FILE);
		if (mapFile.exists()) {
			return FileUtil.read(mapFile);
		}
		return null;
	}

	@Override
	public byte[] getArchiveDescription()
			throws IOException
	{
		checkRoot();
		File mapFile = new File(remoteDir, META_FILE);
		if (mapFile.exists()) {
			return FileUtil.read(mapFile);
		}
		return null;
	}

	@Override
	public byte[] getId()
			throws IOException
	{
		checkRoot();
		File idFile = new File(remoteDir, ID_FILE);
		if (idFile.exists()) {
			return FileUtil.read(idFile);
		}
		return null;
	}

	@Override
	public void setArchiveMap(byte[] map)
			throws IOException
	{
		checkRoot();
		File mapFile = new File(remoteDir, MAP_FILE);
		// Unlike the id and the challenge, the map is overwritten on every call.
		FileUtil.write(map, mapFile);
	}

	@Override
	public void setArchiveDescription(byte[] desc)
			throws IOException
	{
		checkRoot();
		File descFile = new File(remoteDir, META_FILE);
		FileUtil.write(desc, descFile);
	}

	@Override
	public void setId(byte[] id)
			throws IOException
	{
		checkRoot();
		File idFile = new File(remoteDir, ID_FILE);
		// A second setId on the same root throws and leaves the first id in place.
		if (idFile.exists()) {
			throw new IOException("ID file already exists, cannot overwrite");
		}
		FileUtil.write(id, idFile);
		idFile.setReadOnly();
	}

	@Override
	public void deleteDirectory(String directory)
			throws IOException
	{
		File dir = new File(remoteDir, directory);
		if (dir.exists()) {
			// A missing directory is ignored, so a repeated delete does nothing.
			FileUtil.deleteRecursive(dir);
		}
	}

	@Override
	public void delete() throws IOException
	{
		if (remoteDir.exists()) {
			FileUtil.deleteRecursive(remoteDir);
		}
	}

	@Override
	public boolean isWritable()
	{
		// Reports writable without touching the file system.
		return true;
	}
}
