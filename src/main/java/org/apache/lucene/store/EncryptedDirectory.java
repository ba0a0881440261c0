/*
 * Keeps Lucene's directory behavior for naming and locking while sending file contents through
 * encrypted readers and writers. Sizes are reported as decrypted data lengths, derived from
 * on-disk sizes with a cipher block size computed once per directory. Inputs buffer reads in
 * BufferedIndexInput and fetch each buffer from the reader at the current file pointer. Outputs
 * buffer writes and flush them at the writer's current position.
 */
package org.apache.lucene.store;

import com.calvitia.io.RandomAccessEncryptedFileReader;
import com.calvitia.io.RandomAccessEncryptedFileWriter;

import java.io.File;
import java.io.IOException;
import java.security.Key;

/**
 * A file system directory whose index files are kept encrypted with the archive key. File names, listing,
 * deleting, renaming and locking are those of {@link FSDirectory}; contents go through the encrypted file
 * reader and writer.
 */
public class EncryptedDirectory extends FSDirectory {

    private final Key key;

    /**
     * Computed once from the key, so fileLength needs no cipher setup on each call.
     */
    private final int cipherBlockSize;

    public EncryptedDirectory(File dir, Key key) throws IOException {
        // Locks are taken as native file system locks in the same directory.
        super(dir, new NativeFSLockFactory(dir));
        this.key = key;
        this.cipherBlockSize = RandomAccessEncryptedFileReader.getBlockSize(key);
    }

    public long fileLength(String name) {
        ensureOpen();
        // Converts the encrypted file's size on disk to the size of the data it holds.
        return RandomAccessEncryptedFileReader.getDecryptedDataLength(new File(directory, name).length(), cipherBlockSize);
    }

    public IndexOutput createOutput(String name) throws IOException {
        initOutput(name);
        return new EncryptedIndexOutput(new RandomAccessEncryptedFileWriter(new File(directory, name), key));
    }

    public IndexInput openInput(String name) throws IOException {
        return openInput(name, BufferedIndexInput.BUFFER_SIZE);
    }

    public IndexInput openInput(String name, int bufferSize) throws IOException {
        ensureOpen();
        return new EncryptedIndexInput(new RandomAccessEncryptedFileReader(new File(directory, name), key), bufferSize);
    }

    public String toString() {
        return getClass().getName() + "@" + directory;
    }

    static class EncryptedIndexInput extends BufferedIndexInput {
        private final RandomAccessEncryptedFileReader reader;
        private final long length;
        private boolean isClone;

        EncryptedIndexInput(RandomAccessEncryptedFileReader reader, int bufferSize) throws IOException {
            super(bufferSize);
            this.reader = reader;
            this.length = reader.length();
        }

        protected void readInternal(byte[] b, int offset, int len) throws IOException {
            // Clones share this reader, so the seek and the read happen under its lock; otherwise
            // another clone could move the position between the two calls.
            synchronized (reader) {
                reader.seek(getFilePointer());
                reader.readFully(b, offset, len);
            }
        }

        /**
         * Empty because readInternal seeks to the file pointer itself on every buffer fill.
         */
        protected void seekInternal(long pos) {
        }

        public long length() {
            return length;
        }

        public Object clone() {
            EncryptedIndexInput clone = (EncryptedIndexInput) super.clone();
            // Marks the copy so that closing it leaves the shared reader open; only the original
            // closes the reader.
            clone.isClone = true;
            return clone;
        }

        public void close() throws IOException {
            if (!isClone) {
                reader.close();
            }
        }
    }

    static class EncryptedIndexOutput extends BufferedIndexOutput {
        private final RandomAccessEncryptedFileWriter writer;
        private long length;

        EncryptedIndexOutput(RandomAccessEncryptedFileWriter writer) {
            this.writer = writer;
        }

        protected void flushBuffer(byte[] b, int offset, int len) throws IOException {
            writer.write(b, offset, len);
            // Keeps the furthest position written, so seeking back to rewrite earlier bytes does
            // not shrink the length.
            length = Math.max(length, writer.getPosition());
        }

        public void seek(long pos) throws IOException {
            // The superclass first flushes pending bytes at the old position; the writer then
            // moves so the next flush lands at pos.
            super.seek(pos);
            writer.seek(pos);
        }

        public long length() {
            return length;
        }

        public void close() throws IOException {
            try {
                // Closing flushes the buffer, and the writer is closed even if that flush throws.
                super.close();
            } finally {
                writer.close();
            }
        }
    }
}
