/*
 * Stores each piece of data as a file under a root directory, placed by its hash: the first two
 * characters of the hash string name a subdirectory and the rest name the file. New data is
 * written to a randomly named file in root/temp, then finishStore renames or copies it into place
 * and marks it read-only. Removing data leaves a zero-length placeholder, so contains treats it as
 * absent and the iterator reports it as deleted, except for the hash of empty data. Setup must go
 * through construct, which checks the root and the encryption hint before it creates the temp
 * directory and writes the version marker.
 */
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
 * This class implements a storage system based on the file system,
 * where each file is stored in a directory named by the first two characters of its hash,
 * under a file name made of the rest of the hash.
 */
public class FileDataStore extends DataStore implements Iterable<Hash> {
  
  final static Logger log = LoggerFactory.getLogger(FileDataStore.class);
  private static final String FILESYSTEM_VERSION = "FileDataStore";
  /**
   * Ordering by name makes iteration visit directories, and the files within each, in hash-string
   * order.
   */
  private static final Comparator<File> FILE_COMPARATOR = new Comparator<File>() { 
    public int compare(File o1, File o2) { 
      String n1 = o1.getName(); 
      String n2 = o2.getName(); 
      return n1.compareTo(n2); 
    } 
  };
  /**
   * Names starting with "." are skipped, so the version and encryption-hint files in the root are
   * never listed as data.
   */
  private static final FileFilter DIRECTORY_FILTER = new FileFilter() {
    public boolean accept(File dir) { 
      return dir.isDirectory() && ! dir.getName().startsWith(".");
    }
  };
  private static final FileFilter FILE_FILTER = new FileFilter() {
    public boolean accept(File file) {
      return file.isFile() && !file.getName().startsWith(".");
    }
  };
 
  protected File fileRoot;
  protected File tempDir;
  protected Random random = new Random();

  
  /**
   * Leaves fileRoot unset; a subclass must call construct before the store is used.
   */
  protected FileDataStore() {
  }
  /**
   * Creates a file data store for storing records organized by hash
   * @param fileRoot Directory to store the file data in
   * @throws IOException 
   * @throws FailedLoginException 
   */
  public FileDataStore(File fileRoot, Key encryptKey) throws IOException, FailedLoginException {
    construct(fileRoot, encryptKey);
  }
  public FileDataStore(File fileRoot) throws IOException, FailedLoginException {
    construct(fileRoot, null);
  }
  
  protected void construct(File fileRoot, Key encryptKey) throws IOException, FailedLoginException {
    this.encryptKey = encryptKey;
    this.fileRoot = fileRoot;
    // init runs first because it rejects a missing root or a root that is a plain file, before
    // anything is created under it.
    init();
    tempDir = new File(fileRoot, "temp");
    tempDir.mkdirs();
    checkFilesystemVersion();
  }
  protected void init() throws IOException, FailedLoginException {
    if(!fileRoot.exists()) {
      throw new IOException("Directory not found at " + fileRoot);
    }
    if(fileRoot.isFile()) {
      throw new IOException("Data Store must be created with a directory, not a file");
    }
    super.init();
  }

  /**
   * The version file is rewritten only when its content differs from FILESYSTEM_VERSION.
   */
  protected void checkFilesystemVersion() throws IOException {
    if(!FILESYSTEM_VERSION.equals(getFilesystemVersion())) {
      setFilesystemVersion(FILESYSTEM_VERSION);
    }
  }
  
  protected String getFilesystemVersion() throws IOException {
    File file = getVersionFile();
    return FileUtil.read(file, "UTF-8");
  }

  protected void setFilesystemVersion(String version) throws IOException {
    File file = getVersionFile();
    FileUtil.write(version, "UTF-8", file);
  }

  private File getVersionFile() {
    return new File(fileRoot, ".calvitia_fs_version");
  }
  private File getEncryptionFile() {
    return new File(fileRoot, ".calvitia_encryption_hint");
  }
  

  /**
   * Return an Iterator of every file in this filesystem or directory
   */
  protected Iterator<File> listFiles(File root) {
    
    final File[] dirs = root.listFiles(DIRECTORY_FILTER);
    // File.listFiles returns null when root is not a readable directory.
    if(dirs == null) {
      throw new RuntimeException("The directory " + root + " was not found");
    }
    Arrays.sort(dirs, FILE_COMPARATOR);

    return new Iterator<File>() {
      int dirpointer = 0;
      File[] files;
      int filepointer = 0;
      File nextFile;
      public boolean hasNext() {
        // Each hasNext call consumes one file and stores it in nextFile, and next only returns
        // that file, so callers must call hasNext exactly once before each next.
        while(files == null || filepointer == files.length) {
          if(dirpointer == dirs.length) return false;
          // ignore the temp dir
          if(tempDir.equals(dirs[dirpointer])) {
            dirpointer++;
            if(dirpointer == dirs.length) return false;
          }
          files = dirs[dirpointer++].listFiles(FILE_FILTER);
          filepointer = 0;
          Arrays.sort(files, FILE_COMPARATOR);
        }
        nextFile = files[filepointer++];
        return true;
      }
      public File next() {
        return nextFile;
      }
      public void remove() {
        nextFile.delete();
      }
    };
  }
  
  @Override
  protected boolean finishStore(File file, Hash hash) throws IOException, GeneralSecurityException {
    File objFile = getLocalFile(hash);
    boolean exists = objFile.exists();
    // A zero-length file under a non-empty hash is a removal placeholder, so it is deleted and the
    // new data takes its place.
    if(exists && !EMPTY_FILE_HASH.equals(hash) && objFile.length() == 0) {
      objFile.delete();
      exists = false;
    }
    if(!exists) {
      mkdirs(objFile);
      // renameTo can fail, for example across file systems, so the code falls back to copying and
      // then deleting the temp file.
      if(! file.renameTo(objFile)) {
        FileUtil.copy(file, objFile);
        file.delete();
      }
      objFile.setReadOnly();
      return true;
    } else {
      // The content is already stored, so the temp copy is dropped and false is returned;
      // DataStoreOutputStream turns this into isPreExisting.
      file.delete();
      return false;
    }
  }

  
  /**
   * Only the immediate parent is created; this is enough because init has already checked that the
   * root exists.
   */
  protected void mkdirs(File file) {   
    File dir1 = file.getParentFile();
    if(! dir1.exists()) {
      dir1.mkdir();
    }  
  }
  
  @Override
  protected File getFile(Hash hash) throws IOException, GeneralSecurityException {
    return getLocalFile(hash);
  }

  protected File getLocalFile(Hash hash) throws IOException {
    return getFile(fileRoot, hash);
  }
  
  /**
   * For a hash string "ab12cd", the data lives at root/ab/12cd; the string must be at least two
   * characters long.
   */
  protected File getFile(File root, Hash hash) throws IOException {
    String hashed = hash.toString();
    File dir1 = new File(root, hashed.substring(0, 2));
    return new File(dir1, hashed.substring(2));
  }

 /**
  * Get the hash associated with the supplied file
  */
  protected static Hash getHash(File file) throws IOException, GeneralSecurityException {
    // This reverses getFile: the directory name "ab" plus the file name "12cd" gives back
    // "ab12cd".
    return new Hash(file.getParentFile().getName().concat(file.getName()));
  }
  
  @Override
  protected boolean removeInternal(Hash hash) throws IOException, GeneralSecurityException {
    File file = getFile(hash);
    // A zero-length file has already been removed, or holds the empty hash, so it is not counted
    // as removable data.
    if(file.exists() && file.length() > 0) {
      removeReadOnlyFile(file);
      return true;
    } else {
      return false;
    }
  }
  
  protected void removeReadOnlyFile(File file) throws IOException {
    file.delete();
    if(! file.createNewFile()) {
      // A failed re-creation is only printed, and removeInternal still returns true.
      System.out.println("Could not create new file after deleting " + file);
    }
  }
  
  @Override
  protected boolean containsInternal(Hash hash) throws IOException, GeneralSecurityException {
    File file = getLocalFile(hash);
    // && binds tighter than ||. File.length returns 0 for a missing file, so a missing non-empty
    // hash yields false, and the empty hash must actually exist.
    return file.length() > 0 || EMPTY_FILE_HASH.equals(hash) && file.exists();
  }
  
  protected DataIterator iteratorInternal() {
    Iterator<File> files = listFiles(fileRoot);
    return new FileHashIterator(files);
  }

  protected static class FileHashIterator implements DataIterator {
    File file;
    Iterator<File> files;
    Hash hash;
    /**
     * -1 marks the length as not yet read; it is read at most once per file.
     */
    long size = -1;
    public FileHashIterator(Iterator<File> files) {
      this.files = files;
    }
    /**
     * The hash is parsed from the path inside hasNext, so next only returns the cached value.
     */
    public boolean hasNext() {
      if(files.hasNext()) {
        file = files.next();
        size = -1;  // clears the size cache
        try {
          this.hash = getHash(file);
          return true;
        } catch(Exception e) {
          throw new RuntimeException("Error retrieving hash ", e);
        }
      } else {
        hash = null;
        return false;
      }
    }
    public Hash next() {
      return hash;
    }
    public void remove() {
      files.remove();
    }
    public void close(){
    }
    public long size() {
      if(size == -1) {
        size = file.length();  
      }
      return size;
    }
    public long date() {
      return file.lastModified();
    }
    public boolean deleted() {
      // A zero-length file means a removal placeholder, unless the hash is that of empty data.
      return size() == 0 && !DataStore.EMPTY_FILE_HASH.equals(this.hash);
    }
  }
  
  protected byte[] getEncryptionHint() throws IOException {
    File encFile = getEncryptionFile();
    return FileUtil.read(encFile);
  }
  
  protected void storeEncryptionHint(byte[] encryptionHint) throws IOException {
    File encFile = getEncryptionFile();
    FileUtil.write(encryptionHint, encFile);
    // The hint is made read-only, as stored data files are.
    encFile.setReadOnly();
  }
  
  protected File createTempFile() throws IOException {
    File file = null;
    // Only a name is chosen; the file is not created here. A new random "bct" name is drawn until
    // it matches no existing file.
    while(file == null || file.exists()) {
      file= new File(tempDir, "bct"+random.nextLong()); 
    }
    return file;
  }
}
