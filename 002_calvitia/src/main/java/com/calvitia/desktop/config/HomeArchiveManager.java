/*
 * Keeps the application's own archive in a "home" folder under the user's home directory and holds
 * the settings stored in one record of it: which user archives exist, the cloud list, online S3
 * credentials, user name, default archive root, proxy and bandwidth settings. The constructor
 * prepares the directory and ArchiveManager and subscribes to shutdown events. init() loads the
 * home record, sorts every listed archive config into the open or closed list, builds the
 * CloudManager and BandwidthManager, and applies proxy and throttle settings. Most other methods
 * use fields that init() assigns, so it must run first. open, close and remove move configs
 * between the two lists and persist changes through store().
 */
package com.calvitia.desktop.config;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveManager;
import com.calvitia.archive.Archived;
import com.calvitia.archive.ArchivedCollection;
import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.s3.Cloud;
import com.calvitia.archive.s3.CloudManager;
import com.calvitia.archive.s3.S3Credentials;
import com.calvitia.desktop.activity.ActivityService;
import com.calvitia.desktop.activity.impl.AclUpdateActivity;
import com.calvitia.desktop.event.ShutdownEvent;
import com.calvitia.hash.Hash;
import com.calvitia.io.BandwidthManager;
import com.calvitia.io.BandwidthThrottle;
import com.calvitia.io.ProgressListener;
import com.calvitia.metadata.Property;
import com.calvitia.metadata.ValueType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.login.FailedLoginException;

import org.apache.http.client.ClientProtocolException;
import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.bushe.swing.event.annotation.EventSubscriber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the life cycle of the home archive. The home archive is where the
 * application stores its information. It is kept in the current user's home
 * directory.
 */
public class HomeArchiveManager {

	private static Logger log = LoggerFactory
			.getLogger(HomeArchiveManager.class);

	/**
	 * Key in the home record whose value is the hash string of the collection listing every user
	 * archive record; its name also yields HOME_ARCHIVES_HASH, the id of the home record itself.
	 */
	final static Property<String> HOME_ARCHIVES = new Property<String>(
			"com.calvitia.desktop.config.Archives", ValueType.KEYWORD);

	/**
	 * Key in the home record holding the hash string of the cloud collection returned by
	 * listClouds().
	 */
	final static Property<String> HOME_CLOUDS = new Property<String>(
			"com.calvitia.desktop.config.Clouds", ValueType.KEYWORD);

	/**
	 * The next three keys hold the S3Credentials fields inside the record at
	 * ONLINE_CREDENTIALS_HASH; USER_NAME is read from the record at USER_PROFILE_HASH.
	 */
	final static Property<String> ACCESS_KEY_ID = new Property<String>(
			"AccessKeyId", ValueType.KEYWORD);

	final static Property<String> SECRET_ACCESS_KEY = new Property<String>(
			"SecretAccessKey", ValueType.KEYWORD);

	final static Property<String> USET_TOKEN = new Property<String>(
			"UserToken", ValueType.KEYWORD);

	final static Property<String> USER_NAME = new Property<String>("UserName",
			ValueType.TEXT);

	/**
	 * Stored as an absolute path; when absent, getDefaultArchiveRoot() falls back to
	 * homeDirectory.
	 */
	private static Property<String> DEFAULT_ARCHIVE_ROOT = new Property<String>(
			"defaultArchiveRoot", ValueType.KEYWORD);

	final static String ONLINE_CREDENTIALS = "com.calvitia.desktop.config.CalviTiaOnlineCredentials";

	/**
	 * Fixed record id built from the constant string, so init() and setOnlineCredentials() address
	 * the same record.
	 */
	final static Hash ONLINE_CREDENTIALS_HASH = Hash
			.valueOf(ONLINE_CREDENTIALS);

	final static String USER_PROFILE = "com.calvitia.desktop.config.UserProfile";

	final static Hash USER_PROFILE_HASH = Hash.valueOf(USER_PROFILE);

	final static Hash HOME_ARCHIVES_HASH = Hash
			.valueOf(HomeArchiveManager.HOME_ARCHIVES.getName());

	final static String ARCHIVE_CONFIG = "com.calvitia.desktop.config.ArchiveConfig";

	/**
	 * homeArchiveDirectory is derived from this once at class load, so reassigning this field
	 * later does not move the home archive.
	 */
	public static File homeDirectory = new File(System
			.getProperty("user.home"), "calvitia");

	protected static File homeArchiveDirectory = new File(homeDirectory, "home");

	ArchiveManager manager;

	Archive archive;

	ArchivedData homeData;

	/**
	 * Holds the hashes of the ArchivedData records that back each ArchiveConfig; its own hash is
	 * saved under HOME_ARCHIVES.
	 */
	ArchivedCollection archives;

	ArchivedCollection clouds;

	/**
	 * open, close, remove and init keep each config in at most one of these two lists.
	 */
	List<ArchiveConfig> openArchives = new ArrayList<ArchiveConfig>();

	List<ArchiveConfig> closedArchives = new ArrayList<ArchiveConfig>();

	private S3Credentials onlineCredentials;

	private String userName;

	/**
	 * Makes init() run its load only once; changeEncryption resets it to force a reload.
	 */
	private boolean inited = false;

	private File defaultArchiveRoot;

	private CloudManager cloudManager;

	private BandwidthManager bandwidthManager;

	public HomeArchiveManager() throws FileNotFoundException {
		if (!homeArchiveDirectory.exists()) {
			homeArchiveDirectory.mkdirs();
		}

		manager = new ArchiveManager(homeArchiveDirectory);

		// Registers this instance's @EventSubscriber method so registerShutdown receives
		// ShutdownEvent from the named event service.
		AnnotationProcessor.process(this);
	}


	public byte[] getSalt() throws IOException {
		return manager.getSalt();
	}

	public byte[] getSalt(final ArchiveManager.ArchiveDirectory directory) throws IOException {
		return manager.getSalt(directory);
	}

	/**
	 * Stores pending collection hashes before re-keying so they are included, then clears both
	 * lists before rerunning init(); without the clear, init would append every config a second
	 * time.
	 */
	public void changeEncryption(final Key newKey,
			final ArchiveManager.ArchiveDirectory directory) throws GeneralSecurityException,
			IOException {
		store();
		manager.changeEncryption(newKey, directory);
		openArchives.clear();
		closedArchives.clear();
		inited = false;
		init();
	}
	
	public void updateEncryption(final ProgressListener listener) throws IOException, GeneralSecurityException, InterruptedException {
		manager.updateEncryption(listener);
	}

	public ArchiveManager.ArchiveDirectory newDirectory() throws IOException {
		return manager.newDirectory();
	}

	public void setKey(Key encryption) throws FailedLoginException, IOException {
		this.manager.setKey(encryption);
	}

	public boolean isAuthenticated() {
		return manager.isAuthenticated();
	}

	/**
	 * Does nothing after a successful run; if it throws before inited is set, a later call repeats
	 * the whole load.
	 */
	public void init() throws IOException, GeneralSecurityException {

		if (!inited) {
			archive = manager.getArchive();

			homeData = archive.createArchivedData(HOME_ARCHIVES_HASH);

			String open = homeData.getValue(HOME_ARCHIVES);
			String cl = homeData.getValue(HOME_CLOUDS);
			String dar = homeData.getValue(DEFAULT_ARCHIVE_ROOT);

			if (dar != null) {
				defaultArchiveRoot = new File(dar);
			}

			// Without a stored hash, or when the stored hash no longer resolves, a new empty
			// collection is used, so archives is never null after this block.
			if (open == null) {
				archives = archive.createArchivedCollection();
			} else {
				archives = archive
						.getArchivedCollection(new Hash(open));
				if (archives == null) {
					archives = archive.createArchivedCollection();
				}
			}

			if (cl == null) {
				clouds = archive.createArchivedCollection();
			} else {
				clouds = archive.getArchivedCollection(new Hash(cl));
			}

			// Each listed hash is loaded; only ArchivedData entries become configs, and the saved
			// state decides which list they join.
			for (Hash o : archives) {
				Archived ad = archive.getArchived(o);
				if (ad instanceof ArchivedData) {
					ArchiveConfig config = new ArchiveConfig(this);
					config.setArchived(ad);
					if (config.getState() == com.calvitia.desktop.config.ArchiveConfig.State.OPEN) {
						openArchives.add(config);
					} else {
						closedArchives.add(config);
					}
				}
			}

			// When the credentials record is absent, onlineCredentials stays null and the
			// CloudManager below is built with null.
			if (archive.contains(ONLINE_CREDENTIALS_HASH)) {
				Archived creds = archive.getArchived(ONLINE_CREDENTIALS_HASH);
				onlineCredentials = new S3Credentials();
				onlineCredentials.setAccessKeyId(creds.getValue(ACCESS_KEY_ID));
				onlineCredentials.setSecretAccessKey(creds
						.getValue(SECRET_ACCESS_KEY));
				onlineCredentials.setUserToken(creds.getValue(USET_TOKEN));

			}
			cloudManager = new CloudManager(onlineCredentials);

			// Must exist before setBandwidthThrottles() runs, which dereferences it.
			bandwidthManager = new BandwidthManager();

			cloudManager.setBandwidthManager(bandwidthManager);

			if (archive.contains(USER_PROFILE_HASH)) {
				Archived profile = archive.getArchived(USER_PROFILE_HASH);
				userName = profile.getValue(USER_NAME);
			}

			archive.setAutoCommit(true);

			// Proxy settings are applied as JVM-wide system properties, so they affect every HTTP
			// connection in the process.
			setSystemProxies(getProxyConfiguration());
			setBandwidthThrottles(getBandwidthConfiguration());

			inited = true;

			// restart ACL updates that are still in progress
			new Thread(new Runnable() {
				public void run() {
					try {
						// Runs on its own thread so listing clouds does not hold up init(); any
						// exception is swallowed, so a failure here never reaches the caller.
						List<Cloud> clouds = cloudManager.listMyClouds();
						for (Cloud cloud : clouds) {
							if (cloud.getMetadata().isAclUpdating()) {
								ActivityService.instance
										.submit(new AclUpdateActivity(cloud,
												null));
							}
						}
					} catch (Exception e) {
						//do nothing
					}
				}
			}).start();
		}

	}

	public ArchiveManager getManager() {
		return manager;
	}

	/**
	 * Static check on the fixed directory; needs no instance or key.
	 */
	public static boolean exists() {
		return ArchiveManager.isArchive(homeArchiveDirectory);
	}

	/**
	 * Returns false when already open. A config from the closed list is just moved; an unknown one
	 * has its record hash added to archives and store() persists the new collection hash. The OPEN
	 * state is then saved on the config.
	 */
	public boolean open(final ArchiveConfig config) throws IOException,
			GeneralSecurityException {
		if (!openArchives.contains(config)) {
			if (closedArchives.contains(config)) {
				closedArchives.remove(config);
			} else {
				Archived archived = config.getArchived();
				archives.add(archived.getHash());
				store();
			}

			openArchives.add(config);
			config.setState(com.calvitia.desktop.config.ArchiveConfig.State.OPEN);
			config.store();
			return true;
		}
		return false;
	}

	/**
	 * Returns false unless open. The key is dropped before config.store() unless the config is set
	 * to remember it, and the CLOSED state is saved.
	 */
	public boolean close(final ArchiveConfig config) throws IOException,
			GeneralSecurityException {
		if (openArchives.contains(config)) {
			openArchives.remove(config);
			if (!closedArchives.contains(config)) {
				closedArchives.add(config);
			}

			config
					.setState(com.calvitia.desktop.config.ArchiveConfig.State.CLOSED);

			if (!config.isRememberKey()) {
				config.forgetKey();
			}

			config.store();
			return true;
		}
		return false;
	}

	/**
	 * Deletes the config's own record, then scans archives for its hash; the loop stops at the
	 * first match after removing it and storing the collection.
	 */
	public void remove(final ArchiveConfig config) throws IOException,
			GeneralSecurityException {
		openArchives.remove(config);
		closedArchives.remove(config);
		archive.remove(config.getArchived().getHash());
		for (Hash a : archives) {
			if (a.equals(config.getArchived().getHash())) {
				archives.remove(a);
				store();
				break;
			}
		}
	}

	/**
	 * Goes through createArchivedData, so any id yields a record object even if nothing is stored
	 * under it yet.
	 */
	public Archived getArchived(byte[] id) {
		Hash hash = new Hash(id);
		return archive.createArchivedData(hash);
	}

	/**
	 * Unmodifiable views over the live lists, so they reflect later open/close calls.
	 */
	public List<ArchiveConfig> listOpen() {
		return Collections.unmodifiableList(openArchives);
	}

	public List<ArchiveConfig> listClosed() {
		return Collections.unmodifiableList(closedArchives);
	}

	/**
	 * Returns the collection object itself; changes made through it reach storage only when
	 * store() runs.
	 */
	public List<Hash> listClouds() {
		return clouds;
	}

	/**
	 * A stored collection may get a new hash. For example, after open() adds an entry, archives
	 * goes from hash H1 to H2, HOME_ARCHIVES becomes H2's string, the home record is stored, and
	 * only then is H1 removed, so a failure before that leaves H1 still present. If store()
	 * returns false or the hash is unchanged, nothing is removed.
	 */
	private void store() throws IOException, GeneralSecurityException {

		Hash oldArchivesHash = null;
		Hash oldCloudsHash = null;

		if (archives != null) {
			Hash oldHash = archives.getHash();
			if (archives.store()) {
				Hash newHash = archives.getHash();
				if (!newHash.equals(oldHash)) {
					homeData.setValue(HOME_ARCHIVES, newHash.toString());
					oldArchivesHash = oldHash;
				}
			}
		}

		if (clouds != null) {
			Hash oldHash = clouds.getHash();
			if (clouds.store()) {
				Hash newHash = clouds.getHash();
				if (!newHash.equals(oldHash)) {
					homeData.setValue(HOME_CLOUDS, newHash.toString());
					oldCloudsHash = oldHash;
				}
			}
		}

		if (homeData != null) {
			// Mirrors the current root into the home record, the same way setDefaultArchiveRoot
			// does.
			if (defaultArchiveRoot != null) {
				homeData.setValue(DEFAULT_ARCHIVE_ROOT, defaultArchiveRoot
						.getAbsolutePath());
			} else {
				homeData.remove(DEFAULT_ARCHIVE_ROOT);
			}
			
		}
		
		homeData.store();

		if (oldArchivesHash != null) {
			archive.remove(oldArchivesHash);
		}

		if (oldCloudsHash != null) {
			archive.remove(oldCloudsHash);
		}

	}

	@EventSubscriber(eventClass = ShutdownEvent.class, eventServiceName = "CalviTiaEventService")
	public void registerShutdown(ShutdownEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("Shutting down home archive collection");
		}
		try {

			// Every open config is closed before the collections and home record are stored; any
			// failure is logged and not rethrown.
			for (ArchiveConfig config : openArchives) {
				config.close();
			}
			store();
		} catch (Exception e) {
			log
					.error("Error storing home archive maanger at shutdown", e);
		}
	}

	/**
	 * Without credentials this answers false without calling the CloudManager; otherwise
	 * cloudManager.validate() decides.
	 */
	public boolean isOnlineAuthorized() throws ClientProtocolException,
			IOException, URISyntaxException {
		if (onlineCredentials != null) {
			return cloudManager.validate();
		}
		return false;
	}

	public S3Credentials getOnlineCredentials() {
		return onlineCredentials;
	}

	public CloudManager getCloudManager() {
		return cloudManager;
	}

	/**
	 * A non-null value overwrites the three fields in the fixed credentials record; null deletes
	 * that record. The field is set first, so memory changes even if storing fails. Either way the
	 * CloudManager is replaced and reuses the existing bandwidthManager, so current throttles
	 * carry over.
	 */
	public void setOnlineCredentials(final S3Credentials onlineCredentials) {
		try {
			this.onlineCredentials = onlineCredentials;
			if (onlineCredentials != null) {

				Archived creds = archive
						.createArchivedData(ONLINE_CREDENTIALS_HASH);
				creds.setValue(USET_TOKEN, onlineCredentials.getUserToken());
				creds.setValue(ACCESS_KEY_ID, onlineCredentials
						.getAccessKeyId());
				creds.setValue(SECRET_ACCESS_KEY, onlineCredentials
						.getSecretAccessKey());
				creds.store();
			} else {
				archive.remove(ONLINE_CREDENTIALS_HASH);
			}
			cloudManager = new CloudManager(onlineCredentials);
			cloudManager.setBandwidthManager(bandwidthManager);

		} catch (Exception ex) {
			log.error("Error storing S3 Credentials", ex);
		}

	}

	/**
	 * Builds a new object from the home record on each call; edits to it take effect only through
	 * setProxyConfiguration.
	 */
	public ProxyConfiguration getProxyConfiguration() throws IOException {
		ProxyConfiguration pc = new ProxyConfiguration();
		pc.read(homeData);
		return pc;
	}

	public BandwidthConfiguration getBandwidthConfiguration() throws IOException {
		BandwidthConfiguration bc = new BandwidthConfiguration();
		bc.read(homeData);
		return bc;
	}

	/**
	 * When proxying is off, every property is set to "" rather than cleared. A port of -1 also
	 * becomes "", while 8080 becomes "8080"; a null non-proxy list becomes "".
	 */
	private void setSystemProxies(final ProxyConfiguration config) {
		String httpHost = config.isProxying() ? config.getHttpProxyHost() : "";
		System.setProperty("http.proxyHost", httpHost);

		String httpPort = config.isProxying() ? (config.getHttpProxyPort() == -1 ? ""
				: config.getHttpProxyPort()
						+ "")
				: "";

		System.setProperty("http.proxyPort", httpPort);

		String httpsHost = config.isProxying() ? config.getHttpsProxyHost() : "";
		System.setProperty("https.proxyHost", httpsHost);

		String httpsPort = config.isProxying() ? config.getHttpsProxyPort() == -1 ? ""
				: config.getHttpsProxyPort()
						+ ""
				: "";

		System.setProperty("https.proxyPort", httpsPort);

		String nonProxyHosts = config.isProxying() ? config.getNonProxyHosts() : "";
		System.setProperty("http.nonProxyHosts", nonProxyHosts != null ? nonProxyHosts : "");
	}

	/**
	 * A disabled limit yields a null throttle, so the manager is cleared for that direction; with
	 * only upload limited, download gets null and upload gets a new throttle at the configured
	 * rate.
	 */
	private void setBandwidthThrottles(final BandwidthConfiguration config) {

		BandwidthThrottle downloadThrottle = null;
		if (config.isLimitDownload()) {
			downloadThrottle = new BandwidthThrottle();
			downloadThrottle.setBytesPerMilli(config.getLimitDownloadRate());
		}

		BandwidthThrottle uploadThrottle = null;
		if (config.isLimitUpload()) {
			uploadThrottle = new BandwidthThrottle();
			uploadThrottle.setBytesPerMilli(config.getLimitUploadRate());
		}

		bandwidthManager.setDownloadThrottle(downloadThrottle);
		bandwidthManager.setUploadThrottle(uploadThrottle);
	}

	public BandwidthManager getBandwidthManager() {
		return bandwidthManager;
	}

	/**
	 * Writes to the home record and applies at once; persisting the record is left to
	 * storeConfiguration().
	 */
	public void setProxyConfiguration(final ProxyConfiguration config)
			throws IOException {
		config.write(homeData);
		setSystemProxies(config);
	}

	public void setBandwidthConfiguration(final BandwidthConfiguration config)
			throws IOException {
		config.write(homeData);
		setBandwidthThrottles(config);
	}

	public void storeConfiguration() throws IOException, GeneralSecurityException {
		homeData.store();
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * The field is set before storing, so a failed store is only logged and the in-memory name
	 * still changes.
	 */
	public void setUserName(String userName) {
		try {
			this.userName = userName;
			Archived profile = archive.createArchivedData(USER_PROFILE_HASH);
			profile.setValue(USER_NAME, userName);
			profile.store();
		} catch (Exception ex) {
			log.error("Error storing user name", ex);
		}
	}

	/**
	 * null removes the stored key, after which getDefaultArchiveRoot() returns homeDirectory;
	 * store failures are logged only.
	 */
	public void setDefaultArchiveRoot(File defaultArchiveRoot) {
		this.defaultArchiveRoot = defaultArchiveRoot;
		
		try {
			if (defaultArchiveRoot != null) {
				homeData.setValue(DEFAULT_ARCHIVE_ROOT, defaultArchiveRoot
						.getAbsolutePath());
			} else {
				homeData.remove(DEFAULT_ARCHIVE_ROOT);
			}
			homeData.store();
		} catch (Exception e) {
			log.error("Error setting default archive root", e);
		}
	}

	public File getDefaultArchiveRoot() {
		if (defaultArchiveRoot == null) {
			return homeDirectory;
		}
		return defaultArchiveRoot;
	}

}
