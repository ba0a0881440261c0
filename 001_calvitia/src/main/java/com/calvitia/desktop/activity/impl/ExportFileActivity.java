/*
 * Copies archived items into a directory on disk and mirrors referenced collections as
 * subdirectories. prepare flattens the selected hashes once into exports, where each directory
 * entry is followed by its contents and then a null marker that closes it. hasConflicts and
 * doActivity walk that list the same way, keeping a stack of target directories and a stack of
 * directory dates, so a caller can ask hasConflicts first and doActivity reuses the same list. An
 * existing file whose modification time, cut to whole seconds, and length match the item is left
 * alone. Otherwise numbered names are tried, and the deleting and overwriting flags decide whether
 * stale entries are removed and existing files replaced.
 */
package com.calvitia.desktop.activity.impl;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.Archived;
import com.calvitia.archive.ArchivedCollection;
import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.ArchivedReference;
import com.calvitia.archive.analyzer.mime.MimeType;
import com.calvitia.desktop.activity.AbstractActivity;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.hash.Hash;
import com.calvitia.metadata.Property;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportFileActivity extends AbstractActivity implements ArchiveSchema {
	private static final Logger log = LoggerFactory.getLogger(ExportFileActivity.class);
	/**
	 * Top-level hashes chosen for export; prepareExports expands each one.
	 */
	List<Hash> items;
	private File dir;
	private Archive archive;

	/**
	 * Metadata read from a data item in a single getValueMap call, used to name, date and size its
	 * export file.
	 */
	private List<Property> dataProperties = Arrays.asList(
		NAME,
		EXTENSION,
		TITLE,
		DATE,
		CONTENT_LENGTH,
		CONTENT_TYPE,
		CONTENT_SUB_TYPE);

	public ExportFileActivity(File dir, List<Hash> items, ArchivePanel panel) {
		super(panel);
		this.items = items;
		this.dir = dir;
		this.archive = panel.getArchive();
	}

	/**
	 * Removes children depth first before the file itself, because File.delete does not remove a
	 * non-empty directory; failures are ignored.
	 */
	private void delete(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for(File f : children) {
					delete(f);
				}
			}
		}
		file.delete();
	}

	/**
	 * Keeps every export path inside parent: after normalizing, a name such as "../x" lands
	 * outside the parent directory and an IOException is thrown.
	 */
	private File resolve(File parent, String name) throws IOException {
		File file = new File(parent, name);
		Path base = parent.getAbsoluteFile().toPath().normalize();
		if (!file.getAbsoluteFile().toPath().normalize().startsWith(base)) {
			throw new IOException("Invalid export file name: " + name);
		}
		return file;
	}

	/**
	 * One entry of the flattened export list; directory entries carry no hash, and file entries
	 * carry the content length and a date in milliseconds, which is 0 when the archive gives none.
	 */
	private class ExportItem {
		private Archived archived;
		private Hash hash;
		private String name;
		private boolean dir = false;
		private long date;
		private long size;

		/**
		 * Equality and hash code follow the archived hash alone.
		 */
		@Override
		public int hashCode() {
			return hash.hashCode();
		}
		@Override
		public boolean equals(Object o) {
			if (o instanceof ExportItem) {
				return ((ExportItem)o).hash.equals(hash);
			}
			return false;
		}
	}

	private List<ExportItem> exports;
	private boolean deleting = false;
	private boolean overwriting = false;
	/**
	 * Set once exports has been built, so hasConflicts and doActivity both work from the same
	 * list.
	 */
	private volatile boolean prepared = false;

	private void prepare() throws IOException, GeneralSecurityException {
		if (!prepared) {
			exports = new ArrayList<ExportItem>();

			for(Hash hash : items) {
				prepareExports(hash, exports);
			}
			prepared = true;
		}
	}

	/**
	 * Dry run of doActivity's walk that changes nothing on disk and returns true at the first
	 * conflict: an existing directory where one is to be made, a leftover child of a finished
	 * directory other than the export version file when deleting is set, or an existing file that
	 * differs from its item with no identical numbered copy beside it.
	 */
	public boolean hasConflicts() throws IOException, GeneralSecurityException {
		prepare();
		HashSet<File> exportFiles = new HashSet<File>();
		Stack<File> context = new Stack<File>();
		Stack<Long> dateContext = new Stack<Long>();
		context.push(dir);
		items: for(ExportItem item : exports) {
			// A null marker closes the innermost directory; exportFiles then holds every path
			// claimed in it so far.
			if (item == null) {
				File finished = context.pop();
				if (deleting) {
					File[] children = finished.listFiles();
					if (children != null) {
						for(File child : children) {
							if (!SyncActivity.EXPORT_VERSION_FILE_NAME.equals(child.getName()) && !exportFiles.contains(child)) {
								return true;
							}
						}
					}
				}
				continue;
			}
			File file = context.peek();
			if (item.name != null) {
				file = resolve(file, item.name);
			}
			if (item.dir) {
				if (file.exists()) {
					return true;
				}
				context.push(file);
				dateContext.push(item.date);
			} else {
				if (file.exists()) {
					long fileMod = file.lastModified();
					// Cuts the time to whole seconds, e.g. 12345 becomes 12000, so it can be
					// compared with the item date.
					fileMod -= fileMod % 1000;
					if (fileMod == item.date && file.length() == item.size) {
						exportFiles.add(file);
						continue;
					}
					int i = 1;
					// Tries name-1, name-2 and so on, with the number placed before the last dot
					// (report.pdf becomes report-1.pdf); an identical numbered copy counts as
					// already exported.
					while (file.exists() && (!isOverwriting() || exportFiles.contains(file))) {
						if (fileMod == item.date && file.length() == item.size) {
							exportFiles.add(file);
							continue items;
						}
						int p = item.name.lastIndexOf('.');
						String name;
						if (p > 0) {
							name = item.name.substring(0, p) + "-" + i + item.name.substring(p);
						} else {
							name = item.name + "-" + i;
						}
						file = resolve(context.peek(), name);
						fileMod = file.lastModified();
						fileMod -= fileMod % 1000;
						i++;
					}
					// Reached when the file differs from its item, whether or not a free numbered
					// name was found.
					return true;
				}
			}
			exportFiles.add(file);
		}
		return false;
	}


	/**
	 * Writes each item in list order and reports progress as bytes written out of the total size
	 * of all file items.
	 */
	@Override
	protected Object doActivity() throws Exception {
		prepare();
		long goal = 0;
		for(ExportItem item : exports) {
			if (item != null && !item.dir) {
				goal += item.size;
			}
		}
		long progress = 0;

		byte[] buffer = new byte[32*1024];
		HashSet<File> exportFiles = new HashSet<File>();
		Stack<File> context = new Stack<File>();
		Stack<Long> dateContext = new Stack<Long>();
		context.push(dir);
		items: for(ExportItem item : exports) {
			if (item == null) {
				File finished = context.pop();
				if (deleting) {
					File[] children = finished.listFiles();
					if (children != null) {
						for(File child : children) {
							if (!SyncActivity.EXPORT_VERSION_FILE_NAME.equals(child.getName()) && !exportFiles.contains(child)) {
								delete(child);
							}
						}
					}
				}
				// A directory's date is set only after its contents are written, because creating
				// files inside it changes its time again; the root export directory has no date on
				// the stack.
				if (!dateContext.isEmpty()) {
					long prevMod = 0;
					if (log.isDebugEnabled()) {
						prevMod = finished.lastModified();
					}
					long dc = dateContext.pop();
					finished.setLastModified(dc);
					if (log.isDebugEnabled()) {
						long curMod = finished.lastModified();
						log.debug("Set last modified of " + finished.getPath() + " to " + dc
								+ " from " + prevMod + ", came out " + curMod);
					}
				}
				continue;
			}
			String message = "Exporting " + item.name;
			setProgress((float) progress / (float) goal, message);
			File file = context.peek();
			if (item.name != null) {
				file = resolve(file, item.name);
			}
			if (item.dir) {
				if (!file.exists()) {
					file.mkdirs();
				} else if (!isOverwriting()) {
					if (item.name != null && !exportFiles.contains(file)) {
						int i = 1;
						while (file.exists() && !exportFiles.contains(file)) {
							int p = item.name.lastIndexOf('/');
							String name;
							if (p > 0) {
								name = item.name.substring(0, p) + "-" + i + item.name.substring(p);
							} else {
								name = item.name + "-" + i;
							}
							file = resolve(context.peek(), name);
							i++;
						}
						if (!file.exists()) {
							file.mkdirs();
						}
					}
				}
				context.push(file);
				dateContext.push(item.date);
			} else {
				if (file.exists()) {
					long fileMod = file.lastModified();
					fileMod -= fileMod % 1000;
					if (fileMod == item.date && file.length() == item.size) {
						progress += item.size;
						exportFiles.add(file);
						continue;
					}
					int i = 1;
					// With overwriting, only names already written in this run are stepped past;
					// without it, the loop stops at the first free numbered name.
					while (file.exists() && (!isOverwriting() || exportFiles.contains(file))) {
						if (fileMod == item.date && file.length() == item.size) {
							progress += item.size;
							exportFiles.add(file);
							continue items;
						}
						int p = item.name.lastIndexOf('.');
						String name;
						if (p > 0) {
							name = item.name.substring(0, p) + "-" + i + item.name.substring(p);
						} else {
							name = item.name + "-" + i;
						}
						file = resolve(context.peek(), name);
						fileMod = file.lastModified();
						fileMod -= fileMod % 1000;
						i++;
					}
				}
				InputStream in = archive.getInputStream(item.hash);
				if (in != null) {
					try {
						// "rws" mode writes content and metadata synchronously; setLength sizes
						// the file up front and drops any longer old content.
						RandomAccessFile raf = new RandomAccessFile(file, "rws");
						try {
							raf.setLength(item.size);
							int c;
							while((c = in.read(buffer)) != -1) {
								// An interrupted export removes the partial file, so a later run
								// does not find a half-written copy.
								if (Thread.interrupted()) {
									raf.close();
									file.delete();
									throw new InterruptedException("Export interrupted");
								}
								raf.write(buffer, 0, c);
								progress += c;
								setProgress((float) progress / (float) goal, message);
							}
						} finally {
							raf.close();
						}
						long prevMod = 0;
						if (log.isDebugEnabled()) {
							prevMod = file.lastModified();
						}
						// Stamping the item's date lets a later run recognise the file as already
						// exported.
						file.setLastModified(item.date);
						if (log.isDebugEnabled()) {
							long curMod = file.lastModified();
							log.debug("Set last modified of " + file.getPath() + " to " + item.date
									+ " from " + prevMod + ", came out " + curMod);
						}
					} finally {
						in.close();
					}
				}
			}
			exportFiles.add(file);
		}

		return null;
	}

	/**
	 * Appends to exports depth first: a collection reached directly adds nothing, a reference
	 * becomes a named directory or file entry, and a bare data item becomes a file entry named
	 * from its metadata.
	 */
	private void prepareExports(Hash hash, List<ExportItem> exports)
	throws IOException, GeneralSecurityException {
		Archived archived = archive.getArchived(hash);
		ExportItem item = new ExportItem();
		if (archived instanceof ArchivedCollection) {
			// Collections themselves are not exported
		} else if (archived instanceof ArchivedReference) {
			ArchivedReference ref = (ArchivedReference)archived;
			Archived referent = archive.getArchived(ref.getReferentHash());
			item.date = ref.getDate().getTime();
			// Takes the last segment of the reference context and ignores its final character, so
			// "a/b/" gives "b/" and "a/c.txt" gives "c.txt"; a context with no slash before its
			// last character gives a null name, which exports into the current directory.
			int pos = ref.getContext().lastIndexOf("/", ref.getContext().length() - 2);
			if (ref.getContext().length() > 1 && pos >= 0) {
				item.name = ref.getContext().substring(pos + 1);
			} else {
				item.name = null;
			}
			if (referent instanceof ArchivedCollection) {
				item.dir = true;
				exports.add(item);
				for(Hash h : ((ArchivedCollection)referent)) {
					prepareExports(h, exports);
				}
				// Marker that closes the directory entry added above.
				exports.add(null);
			} else if (referent instanceof ArchivedData) {
				item.dir = false;
				item.hash = ref.getReferentHash();
				exports.add(item);
				item.size = referent.getValue(CONTENT_LENGTH);
			}
		} else if (archived instanceof ArchivedData) {
			item.hash = hash;
			Map<Property,List> meta = archived.getValueMap(dataProperties);
			// The name falls back from NAME to TITLE, URL-encoded so characters such as '/' become
			// escapes, and then to the hash text.
			String name = getValue(NAME, meta);
			if (name == null) {
				name = getValue(TITLE, meta);
				if (name != null) {
					name = URLEncoder.encode(name, "UTF-8");
				} else {
					name = hash.toString();
				}
			}
			// Only a name without any dot gets an extension, taken from EXTENSION or else from the
			// preferred extension of the MIME type built from content type and subtype.
			if (name.indexOf('.') < 0) {
				String extension = getValue(EXTENSION, meta);
				if (extension == null) {
					String ct = getValue(CONTENT_TYPE, meta);
					String st = getValue(CONTENT_SUB_TYPE, meta);
					if (ct != null && st != null) {
						MimeType type = MimeType.valueOf(ct + "/" + st);
						if (type != null) {
							extension = type.getPreferredExtension();
						}
					}
				}
				if (extension != null) {
					name = name + "." + extension;
				}
			}
			item.name = name;
			item.size = getValue(CONTENT_LENGTH, meta);
			Date date = getValue(DATE, meta);
			if (date != null) {
				item.date = date.getTime();
			}
			exports.add(item);
		}
	}
	/**
	 * Returns the first value recorded for property, or null when the list is missing or empty;
	 * the cast is unchecked.
	 */
	private <T> T getValue(Property<T> property, Map<Property,List> values) {
		List list = values.get(property);
		if (list != null && list.size() > 0) {
			return (T)list.get(0);
		}
		return null;
	}

	@Override
	protected String getDescription() {
		// Counts only the top-level selections, not the expanded files.
		return "Exporting " + items.size();
	}

	public void setDeleting(boolean deleting) {
		this.deleting = deleting;
	}

	public boolean isDeleting() {
		return deleting;
	}

	public void setOverwriting(boolean overwriting) {
		this.overwriting = overwriting;
	}

	public boolean isOverwriting() {
		return overwriting;
	}
}
