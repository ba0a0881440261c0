/*
 * Holds one archive's settings: the local and remote directories, encryption key, backup schedule
 * and status, label and import/export flags. setArchived loads the fields from an Archived record
 * and store writes them back, removing absent optional values. getArchiveManager lazily builds the
 * ArchiveManager from the directories; setEncryption, setLabel, getLabel and isBackupPossible go
 * through it. A listener on that manager and scheduleNextBackup drive the backup cycle by changing
 * backupStatus and submitting SyncActivity runs. close cancels the pending run and drops the
 * manager, so the next getArchiveManager call builds a new one.
 */
package com.calvitia.desktop.config;

import com.calvitia.archive.ArchiveDescription;
import com.calvitia.archive.ArchiveListener;
import com.calvitia.archive.ArchiveManager;
import com.calvitia.archive.Archived;
import com.calvitia.archive.remote.RemoteArchive;
import com.calvitia.archive.remote.RemoteArchiveFileImpl;
import com.calvitia.archive.s3.CloudArchive;
import com.calvitia.desktop.activity.ActivityService;
import com.calvitia.desktop.activity.impl.SyncActivity;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.io.URIContext;
import com.calvitia.metadata.Property;
import com.calvitia.metadata.ValueType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.FailedLoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveConfig implements URIContext {
	
	private static Logger log = LoggerFactory.getLogger(ArchiveConfig.class);

	/**
	 * Lifecycle state; it is persisted by name under STATE and restored with valueOf, so renaming
	 * a constant breaks records already stored.
	 */
	public static enum State { OPEN, CLOSED, ACTIVE};
	
	/**
	 * Backup lifecycle; the allowed moves between these values are enforced in setBackupStatus.
	 */
	public static enum BackupStatus { NO_BACKUP, BACKUP_NEEDED, BACKUP_IN_PROGRESS, BACKUP_COMPLETE};

	private static final long serialVersionUID = 5825389252325280259L;

	/**
	 * Keys under which each field is kept in the Archived record; setArchived and store must use
	 * the same key for each field.
	 */
	private static Property<String> LOCAL_DIRECTORY = 
		new Property<String>("localDirectory",ValueType.KEYWORD);
	
	private static Property<String> REMOTE_DIRECTORY = 
		new Property<String>("remoteDirectory",ValueType.KEYWORD);
	
	private static Property<String> WORKING_DIRECTORY = 
		new Property<String>("workingDirectory",ValueType.KEYWORD);

	private static Property<String> FILTER_SPEC = 
		new Property<String>("filterSpec",ValueType.KEYWORD);

	private static Property<Boolean> REMEMBER_KEY = 
		new Property<Boolean>("rememberKey",ValueType.BOOLEAN);

	private static Property<byte[]> ENCRYPTION = 
		new Property<byte[]>("encryption",ValueType.BYTE_ARRAY);

	private static Property<Long> BACKUP_INTERVAL = 
		new Property<Long>("backupInterval",ValueType.LONG);

	private static Property<Boolean> LAZY_RESTORE = 
		new Property<Boolean>("lazyRestore",ValueType.BOOLEAN);	

	private static Property<String> STATE = 
		new Property<String>("state",ValueType.KEYWORD);

	private static Property<String> BACKUP_STATUS = 
		new Property<String>("backupStatus",ValueType.KEYWORD);

	private static Property<String> LABEL = 
		new Property<String>("label",ValueType.KEYWORD);

	private static Property<Long> LAST_BACKUP_TIME = 
		new Property<Long>("lastBackupTime",ValueType.LONG);

	private static Property<String> LAST_BACKUP_ERROR = 
		new Property<String>("lastBackupError",ValueType.KEYWORD);
	
	private static Property<Boolean> FILTER_HIDDEN = 
		new Property<Boolean>("filterHidden",ValueType.BOOLEAN);
	
	private static Property<Boolean> AUTO_IMPORT = 
		new Property<Boolean>("autoImport",ValueType.BOOLEAN);

	private static Property<Boolean> AUTO_EXPORT = 
		new Property<Boolean>("autoExport",ValueType.BOOLEAN);

	private URI localDirectory;
	private URI remoteDirectory;
	private URI workingDirectory;
	private String filterSpec;
	private Key encryption;
	private boolean rememberKey;
	/**
	 * A value of zero or less means no periodic backup, because scheduleNextBackup schedules only
	 * when this is positive.
	 */
	private long backupInterval = -1;
	private boolean lazyRestore = true;
	private transient State state = State.OPEN;
	private transient BackupStatus backupStatus = BackupStatus.NO_BACKUP;
	private transient ArchiveManager manager;
	private transient String label = "";
	private transient long lastBackupTime;
	private transient String lastBackupError;
	/**
	 * Handle of the pending SyncActivity, kept so it can be cancelled when rescheduling or
	 * closing.
	 */
	private transient ScheduledFuture future;

	private Archived archived;	
	private HomeArchiveManager home;
	private boolean autoImport = false;
	private boolean autoExport = false;
	private boolean filterHidden = true;
	/**
	 * Volatile because it is read when scheduling backups, possibly from a thread other than the
	 * one that set it.
	 */
	private volatile ArchivePanel archivePanel;
	
	public ArchiveConfig(HomeArchiveManager home) {
		this.home = home;
	}
	/**
	 * Any failure, such as a missing boolean or long value that cannot be unboxed or a stored
	 * state name that valueOf does not know, is logged and rethrown as an IOException carrying
	 * only the message.
	 */
	public void setArchived(Archived archived)throws IOException {
		this.archived = archived;
		try {
			this.localDirectory = new URI(archived.getValue(LOCAL_DIRECTORY));
			if(archived.hasValue(REMOTE_DIRECTORY)) {
				this.remoteDirectory = new URI(archived.getValue(REMOTE_DIRECTORY));
			}
			rememberKey = archived.getValue(REMEMBER_KEY);
			if(rememberKey) {
				byte[] keyBytes = archived.getValue(ENCRYPTION);
				if(keyBytes!=null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(keyBytes);
					// The key is restored by Java deserialization, the reverse of the
					// ObjectOutputStream write in store.
					ObjectInputStream ois = new ObjectInputStream(bais);
					this.encryption = (Key)ois.readObject();
				}
			}
			this.backupInterval = archived.getValue(BACKUP_INTERVAL);
			this.lazyRestore = archived.getValue(LAZY_RESTORE);
			this.state = State.valueOf(archived.getValue(STATE));
			String bs = archived.getValue(BACKUP_STATUS);
			if(bs!=null)backupStatus = BackupStatus.valueOf(bs);
			// A status read from the record is corrected here: with no remote directory it becomes
			// NO_BACKUP, and a remote with NO_BACKUP becomes BACKUP_NEEDED.
			if(this.remoteDirectory==null) backupStatus = BackupStatus.NO_BACKUP;
			else if(this.backupStatus==BackupStatus.NO_BACKUP) backupStatus = BackupStatus.BACKUP_NEEDED;
			this.label = archived.getValue(LABEL);
			this.lastBackupTime = archived.getValue(LAST_BACKUP_TIME);
			this.lastBackupError = archived.getValue(LAST_BACKUP_ERROR);
			String wd = archived.getValue(WORKING_DIRECTORY);
			if(wd!=null) {
				workingDirectory = new URI(wd);
			}
			this.filterSpec = archived.getValue(FILTER_SPEC);
			this.autoImport = archived.getValue(AUTO_IMPORT);
			this.autoExport = archived.getValue(AUTO_EXPORT);
			this.filterHidden = archived.getValue(FILTER_HIDDEN);
		} catch (Exception e) {
			log.error("Error reading archive configuration",e);
			throw new IOException(e.getMessage());
		}
	}
	/**
	 * Two configs are equal when their local directories are equal or both are null; hashCode uses
	 * the same single field.
	 */
	@Override
	public boolean equals(Object o) {
		if(o==this) return true;
		if(o instanceof ArchiveConfig) {
			ArchiveConfig ac = (ArchiveConfig)o;
			if(localDirectory!=null) {
				if(!localDirectory.equals(ac.localDirectory)) return false;
			} else if(ac.localDirectory!=null) {
				return false;
			}
			return true;
		}
		return false;
	}
	/**
	 * Delay is measured from the last backup. For example, lastBackupTime 1000, interval 500 and
	 * now 1200 give 300 ms; an overdue backup (a negative delay) runs at once. When cancelOld is
	 * false, an existing future is replaced without being cancelled.
	 */
	public void scheduleNextBackup(boolean cancelOld) {
		if(cancelOld) {
			if(future!=null && !future.isDone()) {
				future.cancel(false);
				future = null;
			}
		}
		if(backupInterval > 0) {
			long delay = lastBackupTime + backupInterval - System.currentTimeMillis();
			if(delay < 0) delay = 0;
			if(getArchivePanel()==null) {
				log.error("Scheduling with null archive panel ");
			}
			future = ActivityService.instance.schedule(new SyncActivity(getArchivePanel(),this), delay, TimeUnit.MILLISECONDS);
		}
	}
	/**
	 * Loads the record from home on first use, keyed by the manager id, which may build the
	 * manager first.
	 */
	public Archived getArchived() throws FailedLoginException, IOException {
		if(archived==null) {
			archived = home.getArchived(getArchiveManager().getId());
		}
		return archived;
	}
	
	/**
	 * Optional values that are null are removed rather than written, so setArchived later finds
	 * them absent.
	 */
	public void store()throws IOException, GeneralSecurityException {
		Archived archived = getArchived();
		archived.setValue(LOCAL_DIRECTORY, localDirectory.toString());
		if(remoteDirectory!=null)archived.setValue(REMOTE_DIRECTORY, remoteDirectory.toString());
		else archived.remove(REMOTE_DIRECTORY);
		if(workingDirectory!=null)archived.setValue(WORKING_DIRECTORY, workingDirectory.toString());
		else archived.remove(WORKING_DIRECTORY);
		if(filterSpec!=null) archived.setValue(FILTER_SPEC,filterSpec);
		else archived.remove(FILTER_SPEC);
		archived.setValue(REMEMBER_KEY, rememberKey);
		// The key is kept only when rememberKey is set; otherwise any stored copy is deleted, so
		// forgetKey followed by store clears it from the record.
		if(rememberKey&&encryption!=null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(encryption);
			oos.close();
			archived.setValue(ENCRYPTION,baos.toByteArray());
		} else {
			archived.remove(ENCRYPTION);
		}
		archived.setValue(BACKUP_INTERVAL, backupInterval);
		archived.setValue(LAZY_RESTORE, lazyRestore);
		archived.setValue(BACKUP_STATUS, backupStatus.name());
		archived.setValue(STATE, state.name());
		if(label!=null)archived.setValue(LABEL, label);
		else archived.remove(LABEL);
		archived.setValue(LAST_BACKUP_TIME, lastBackupTime);
		if(lastBackupError!=null) {
			archived.setValue(LAST_BACKUP_ERROR, lastBackupError);
		} else {
			archived.remove(LAST_BACKUP_ERROR);
		}
		archived.setValue(AUTO_IMPORT, autoImport);
		archived.setValue(AUTO_EXPORT, autoExport);
		archived.setValue(FILTER_HIDDEN, filterHidden);
		
		// Persists the record; the setValue calls above only update it in memory.
		archived.store();
	}
	
	@Override
	public int hashCode() {
		int hc = -11;
		if(localDirectory!=null) hc+=localDirectory.hashCode();
		return hc;
	}
	public void setLocalDirectory(URI localDirectory) {
		this.localDirectory = localDirectory;
	}
	public URI getLocalDirectory() {
		return localDirectory;
	}
	/**
	 * Setting the same non-null URI changes nothing; a new non-null URI marks a backup as needed,
	 * and null turns backups off.
	 */
	public void setRemoteDirectory(URI remoteDirectory) {
		if(remoteDirectory==null || !remoteDirectory.equals(this.remoteDirectory)) {
			this.remoteDirectory = remoteDirectory;
			if(remoteDirectory==null) backupStatus = BackupStatus.NO_BACKUP;
			else {
				backupStatus = BackupStatus.BACKUP_NEEDED;
			}
		}
	}
	public URI getRemoteDirectory() {
		return remoteDirectory;
	}
	/**
	 * Builds the manager if needed, hands it the key, then cancels any pending backup and
	 * reschedules.
	 */
	public void setEncryption(Key encryption) throws IOException, FailedLoginException {
		this.encryption = encryption;
		getArchiveManager().setKey(encryption);
		scheduleNextBackup(true);
	}
	public Key getEncryption() {
		return encryption;
	}
	/**
	 * True only when a backup is pending and the manager reports the remote as writable; any error
	 * counts as not possible.
	 */
	public boolean isBackupPossible() {
		if(backupStatus == BackupStatus.BACKUP_NEEDED) {
			try {
				return getArchiveManager().isRemoteWritable();
			} catch (Exception e) {
				log.debug("Unable to determine writability",e);
				return false;
			}
		}
		return false;
	}
	/**
	 * Synchronized so concurrent callers share one manager.
	 */
	public synchronized ArchiveManager getArchiveManager() throws IOException, FailedLoginException {
		if(manager==null) {
			if(remoteDirectory!=null) {
				if(remoteDirectory.toString().indexOf("s3.amazonaws.com")>0) {
					CloudArchive remote = home.getCloudManager().getCloudArchive(remoteDirectory);
					manager = new ArchiveManager(new File(localDirectory),remote);
				} else {
					RemoteArchive remote = new RemoteArchiveFileImpl(new File(remoteDirectory));
					manager = new ArchiveManager(new File(localDirectory),remote);
				}
			}
			if(manager == null) manager = new ArchiveManager(new File(localDirectory));
			// After every commit a backup becomes needed and the config is saved, so the flag
			// survives a restart; setBackupStatus still ignores this while backups are off.
			manager.addListener(new ArchiveListener() {
				public void commitPerformed() {
					setBackupStatus(BackupStatus.BACKUP_NEEDED);
					try { ArchiveConfig.this.store(); } catch (Exception e) {
						log.error("Error storing backup required state",e);
					}
				}
			});
			// With a remembered key the salt is fetched before the key is set, and the first
			// backup is scheduled at once.
			if(rememberKey) {
				manager.getSalt();
				manager.setKey(encryption);
				scheduleNextBackup(true);
			}
		}
		return manager;
	}
	/**
	 * Clearing manager makes the next getArchiveManager call rebuild it from the current settings.
	 */
	public synchronized void close() throws IOException {
		if(manager!=null) {
			if(future!=null && !future.isDone()) {
				future.cancel(false);
				future = null;
			}
			manager.close();
			manager = null;
		}
	}
	public void setState(State state) {
		this.state=state;
	}
	public State getState() {
		return this.state;
	}
	/**
	 * The label is also written as the archive description title, which getLabel reads first.
	 */
	public void setLabel(String label) throws FailedLoginException, IOException {
		this.label = label;
		ArchiveManager manager = getArchiveManager();
		ArchiveDescription desc = manager.getArchiveDescription();
		desc.setTitle(label);
		manager.storeDescription();
	}
	/**
	 * Prefers a non-empty title from the archive description; on failure it falls back to the
	 * cached label. If that is empty too, it returns the last path segment, e.g. with separator
	 * "/" the path "/home/u/photos/" yields "photos". Paths of two characters or fewer return the
	 * label as it stands.
	 */
	public String getLabel() {
		try {
			String l = getArchiveManager().getArchiveDescription().getTitle();
			if(l!=null&&!"".equals(l)) label = l;
		} catch (Exception e) {
			log.error("Problem getting label",e);
		}
		if((label==null||"".equals(label))&&localDirectory!=null) {
			String path = localDirectory.getPath();
			if(path.length()>2) {
				int p = path.lastIndexOf(File.separator, path.length() - 2);
				if(p>=0) {
					path = path.substring(p + 1);
				}
				if(path.endsWith(File.separator)) {
					path = path.substring(0, path.length()-1);
				}
				return path;
			}
		}
		return label;
	}
	public void setRememberKey(boolean rememberKey) {
		this.rememberKey = rememberKey;
	}
	public boolean isRememberKey() {
		return rememberKey;
	}
	public long getBackupInterval() {
		return backupInterval;
	}
	public void setBackupInterval(long backupInterval) {
		this.backupInterval = backupInterval;
	}
	/**
	 * Never leaves NO_BACKUP, and accepts BACKUP_COMPLETE only from BACKUP_IN_PROGRESS; for
	 * example BACKUP_NEEDED followed by BACKUP_COMPLETE is ignored.
	 */
	public void setBackupStatus(BackupStatus status) {
		if(backupStatus != BackupStatus.NO_BACKUP) { // only change if doing backup
			if(status != BackupStatus.BACKUP_COMPLETE || backupStatus==BackupStatus.BACKUP_IN_PROGRESS) {
				this.backupStatus = status;
			}
		}
	}
	public BackupStatus getBackupStatus() {
		return backupStatus;
	}
	public boolean isLazyRestore() {
		return lazyRestore;
	}
	public void setLazyRestore(boolean lazyRestore) {
		this.lazyRestore = lazyRestore;
	}	
	/**
	 * Clears the key only in memory; store must run to remove it from the record.
	 */
	public void forgetKey() {
		rememberKey = false;
		encryption = null;
	}
	public String toString() {
		return getLabel();
	}
	public void setLastBackupTime(long lastBackupTime) {
		this.lastBackupTime = lastBackupTime;
	}
	public long getLastBackupTime() {
		return lastBackupTime;
	}
	public void setLastBackupError(String lastBackupError) {
		this.lastBackupError = lastBackupError;
	}
	public String getLastBackupError() {
		return lastBackupError;
	}
	public void setWorkingDirectory(URI homeDirectory) {
		this.workingDirectory = homeDirectory;
	}
	public URI getWorkingDirectory() {
		return workingDirectory;
	}
	public void setFilterSpec(String filterSpec) {
		this.filterSpec = filterSpec;
	}
	/**
	 * When unset this returns ".*", while store keeps the field absent.
	 */
	public String getFilterSpec() {
		if(filterSpec==null) return ".*";
		else return filterSpec;
	}
	public void setAutoImport(boolean autoImport) {
		this.autoImport = autoImport;
	}
	public boolean isAutoImport() {
		return autoImport;
	}
	public void setAutoExport(boolean autoExport) {
		this.autoExport = autoExport;
	}
	public boolean isAutoExport() {
		return autoExport;
	}
	public void setFilterHidden(boolean filterHidden) {
		this.filterHidden = filterHidden;
	}
	public boolean isFilterHidden() {
		return filterHidden;
	}
	public void setArchivePanel(ArchivePanel archivePanel) {
		this.archivePanel = archivePanel;
	}
	public ArchivePanel getArchivePanel() {
		return archivePanel;
	}
	/**
	 * Falls back to the user's home directory when no working directory is set.
	 */
	public URI getContext() {
		URI wd = getWorkingDirectory();
		if(wd!=null) return wd;
		String home = System.getProperty("user.home");
		File hf = new File(home);
		return hf.toURI();
	}
}
