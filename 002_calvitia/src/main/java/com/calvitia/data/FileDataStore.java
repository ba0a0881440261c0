package com.calvitia.data;

import com.calvitia.hash.Hash;
import com.calvitia.io.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;

import javax.security.auth.login.FailedLoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple DataStore implementation.
 * <br/>Stores all data in files by writing the data to a temp file. Once
 * finished writing to the temp file it renames that temp file as a file
 * named by the hash in the form
 *   FILE_CACHE/[first 2 chars]/[remaining chars]
 * <br/>  See DataStoreOutputStream for information on dealing with temp files
 */
public class FileDataStore extends DataStore implements Iterable<Hash>
{
  static final Logger log = LoggerFactory.getLogger(FileDataStore.class);

  /** The expected file system version. If this doesn't match it is written to the filesystem. */
  private final static String FILESYSTEM_VERSION = "FileDataStore";

  /**
   * Sorting both the two-character directories and the files inside them by name makes iteration
   * follow the string order of the full hash, because each hash is its directory name followed by
   * its file name.
   */
  private final static Comparator<File> FILE_COMPARATOR = new Comparator<File>(){
    public int compare(File o1, File o2)
    {
      String n1 = o1.getName();
      String n2 = o2.getName();
      return n1.compareTo(n2);
    }};

  private final static FileFilter DIRECTORY_FILTER = new FileFilter(){
    public boolean accept(File dir)
    {
      // Skips hidden directories and the temp directory, so half-written temp files are never
      // listed as stored entries.
      return dir.isDirectory() && ! dir.getName().startsWith(".")
          && ! dir.getName().equals("temp");
    }};

  private final static FileFilter FILE_FILTER = new FileFilter(){
    public boolean accept(File file)
    {
      return file.isFile() && ! file.getName().startsWith(".");
    }};

  protected File fileRoot;
  protected File tempDir;
  protected Random random = new Random();

  protected FileDataStore()
  {
  }

  /**
   * An alternative constructor if you wish to set the encryption key.
   */
  public FileDataStore(File fileRoot, Key encryptKey) throws IOException, FailedLoginException
  {
    construct(fileRoot, encryptKey);
  }

  /**
   * A constructor for an unencrypted datastore.
   */
  public FileDataStore(File fileRoot) throws IOException, FailedLoginException
  {
    construct(fileRoot, null);
  }

  protected void construct(File fileRoot, Key encryptKey) throws IOException, FailedLoginException
  {
    this.encryptKey = encryptKey;
    this.fileRoot = fileRoot;
    // init runs before mkdirs so that a missing fileRoot fails with an IOException instead of
    // being silently created by tempDir.mkdirs().
    init();
    tempDir = new File(fileRoot, "temp");
    tempDir.mkdirs();
    checkFilesystemVersion();
  }

  protected void init() throws IOException, FailedLoginException
  {
    if(! fileRoot.exists())
      throw new IOException("Directory not found at " + fileRoot);
    if(fileRoot.isFile())
      throw new IOException("Data Store must be created with a directory, not a file");
    super.init();
  }

  protected void checkFilesystemVersion() throws IOException
  {
    // check versions
    if(! FILESYSTEM_VERSION.equals(getFilesystemVersion()))
      setFilesystemVersion(FILESYSTEM_VERSION);
  }

  protected String getFilesystemVersion() throws IOException
  {
    File file = getVersionFile();
    return FileUtil.read(file, "UTF-8");
  }

  protected void setFilesystemVersion(String version) throws IOException
  {
    File file = getVersionFile();
    FileUtil.write(version, "UTF-8", file);
  }

  private File getVersionFile()
  {
    return new File(fileRoot, ".calvitia_fs_version");
  }

  private File getEncryptionFile()
  {
    return new File(fileRoot, ".calvitia_encryption_hint");
  }

  /**
   * List all the files in the storage directory (folders). The directories
   * are expected to be 2 char names.
   */
  protected Iterator<File> listFiles(File root)
  {
    final File[] dirs = root.listFiles(DIRECTORY_FILTER);
    if(dirs == null)
      throw new RuntimeException("The directory " + root + " was not found");
    Arrays.sort(dirs, FILE_COMPARATOR);
    // hasNext advances the position and next returns the file it found, so every hasNext call
    // consumes one file. remove deletes the file last found. Empty directories are skipped by the
    // loop.
    return new Iterator<File>() {
      int dirpointer = 0;
      int filepointer = 0;
      File[] files;
      File nextFile;

      public boolean hasNext()
      {
        while(files == null || filepointer == files.length)
        {
          if(dirpointer == dirs.length)
            return false;
          files = dirs[dirpointer++].listFiles(FILE_FILTER);
          filepointer = 0;
          Arrays.sort(files, FILE_COMPARATOR);
        }
        nextFile = files[filepointer++];
        return true;
      }
      public File next()
      {
        return nextFile;
      }
      public void remove(){
        nextFile.delete();
      }};
  }

  /**
   * This is the main place files are added to the cache directory.
   * Once DataStoreOutputStream has closed the stream it calls here with the
   * hash that was written.  We see if that file already exists, if so
   * we delete the tempFile, if not, we move the file to the cache directory.
   * An existing empty file is replaced unless the hash is EMPTY_FILE_HASH.
   */
  protected void finishStore(File file, Hash hash) throws IOException, GeneralSecurityException
  {
    File objFile = getLocalFile(hash);
    boolean exists = objFile.exists();
    // A zero-length file marks a removed entry. Storing that hash again replaces it.
    // EMPTY_FILE_HASH is the exception because its real content is empty.
    if(exists && ! EMPTY_FILE_HASH.equals(hash) && objFile.length() == 0)
    {
      objFile.delete();
      exists = false;
    }
    if(! exists)
    {
      mkdirs(objFile);
      // If the rename fails, the data is copied and the temp file deleted, so the temp directory
      // is left empty either way.
      if(! file.renameTo(objFile))
      {
        // fall back to copying when the rename fails
        FileUtil.copy(file, objFile);
        file.delete();
      }
      // Entries are named by their hash and never rewritten in place. removeReadOnlyFile deletes
      // the file and creates a new empty one.
      objFile.setReadOnly();
    }else{
      file.delete();
    }
  }

  /**
   * If the parent directory does not exist this creates it.
   */
  protected void mkdirs(File file)
  {
    File parentDir = file.getParentFile();
    if(! parentDir.exists())
    {
      // Only one level is created. This is enough because the parent of the hash directory is
      // fileRoot, which init has checked exists.
      parentDir.mkdir();
    }
  }

  /**
   * Get the local File for a hash.
   */
  @Override
  protected File getFile(Hash hash) throws IOException, GeneralSecurityException
  {
    return getLocalFile(hash);
  }

  /** Get the local File for a hash. */
  protected File getLocalFile(Hash hash) throws IOException
  {
    return getFile(fileRoot, hash);
  }

  /**
   * The local files are loaded into a direcory with the first 2 hash chars
   * for the directory name then the remaining chars as the file name.
   */
  protected File getFile(File root, Hash hash) throws IOException
  {
    String hashed = hash.toString();
    // The hash string must have at least 2 characters. For example, a hash "ab12..." maps to
    // fileRoot/ab/12....
    File dir = new File(root, hashed.substring(0,2));
    return new File(dir, hashed.substring(2));
  }

  /** Get the Hash value for a file using the file name. */
  protected static Hash getHash(File file) throws IOException, GeneralSecurityException
  {
    // This is the inverse of getFile(File, Hash): the directory name plus the file name gives back
    // the hash string.
    Hash hash = new Hash(file.getParentFile().getName()
        .concat(file.getName()));
    return hash;
  }

  /**
   * Remove an entry.
   */
  protected boolean removeInternal(Hash hash) throws IOException, GeneralSecurityException
  {
    File file = getFile(hash);
    // An entry that is already empty counts as absent, so removing the same hash twice returns
    // false the second time.
    if(file.exists() && file.length() > 0)
    {
      removeReadOnlyFile(file);
      return true;
    }
    return false;
  }

  /** Deletes a file and leaves an empty file in its place. */
  protected void removeReadOnlyFile(File file) throws IOException
  {
    // The empty file left behind is the removal marker. FileHashIterator.deleted() and finishStore
    // both rely on it.
    file.delete();
    if(! file.createNewFile())
      System.out.println("Could not create new file after deleting " + file);
  }

  /** Returns true if the hash exists in this store. */
  protected boolean containsInternal(Hash hash) throws IOException, GeneralSecurityException
  {
    File file = getLocalFile(hash);
    // File.length() is 0 for a missing file, so any non-empty file means the entry is present. A
    // zero-length file counts only for EMPTY_FILE_HASH.
    return file.length() > 0 || EMPTY_FILE_HASH.equals(hash) && file.exists();
  }

  protected DataIterator iteratorInternal()
  {
    final Iterator<File> files = listFiles(fileRoot);
    return new FileHashIterator(files);
  }

  protected static class FileHashIterator implements DataIterator
  {
    File file;
    Iterator<File> files;
    Hash hash;
    /**
     * -1 means the length has not been read yet. hasNext resets it for each file, so size() reads
     * it at most once per entry.
     */
    long size = -1l;

    public FileHashIterator(Iterator<File> files)
    {
      this.files = files;
    }

    public boolean hasNext()
    {
      if(files.hasNext())
      {
        file = files.next();
        size = -1l;
        try
        {
          hash = getHash(file);
        }catch(Exception e){
          throw new RuntimeException("Error retrieving hash ", e);
        }
        return true;
      }
      hash = null;
      return false;
    }

    public Hash next()
    {
      return hash;
    }

    public void remove()
    {
      files.remove();
    }

    public void close()
    {
    }

    public long size()
    {
      if(size == -1)
        size = file.length();
      return size;
    }

    public long date()
    {
      return file.lastModified();
    }

    public boolean deleted()
    {
      // removed entries are left as empty files; EMPTY_FILE_HASH is legitimately empty
      return size() == 0 && ! EMPTY_FILE_HASH.equals(hash);
    }

  }

  protected byte[] getEncryptionHint() throws IOException
  {
    File encFile = getEncryptionFile();
    return FileUtil.read(encFile);
  }

  protected void storeEncryptionHint(byte[] encryptionHint) throws IOException
  {
    File encFile = getEncryptionFile();
    FileUtil.write(encryptionHint, encFile);
    encFile.setReadOnly();
  }

  @Override
  protected File createTempFile() throws IOException
  {
    File file = null;
    // Picks random names until one is not already in tempDir, so two concurrent writers do not
    // share a temp file.
    while(file == null || file.exists())
      file = new File(tempDir, "bct" + random.nextLong());
    return file;
  }

}
