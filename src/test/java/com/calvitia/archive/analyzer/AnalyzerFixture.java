/*
 * A JUnit rule that prepares an archive with a full chain of data analyzers before each test and
 * tears it down afterwards. before creates its own temporary folder, points user.home into it,
 * opens a manager with a null key and installs the analyzers. after closes the manager and undoes
 * the rest. Tests store files through store, which archives a file and then runs the pending
 * analyses, and query the results through words, find and findOne.
 */
package com.calvitia.archive.analyzer;

import static org.junit.Assert.assertEquals;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveManager;
import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.DataAnalyzer;
import com.calvitia.archive.FileArchiver;
import com.calvitia.archive.analyzer.audio.AudioAnalyzer;
import com.calvitia.archive.analyzer.email.EmailAnalyzer;
import com.calvitia.archive.analyzer.email.MBoxAnalyzer;
import com.calvitia.archive.analyzer.encoding.CharacterEncodingAnalyzer;
import com.calvitia.archive.analyzer.html.HTMLAnalyzer;
import com.calvitia.archive.analyzer.image.ImageAnalyzer;
import com.calvitia.archive.analyzer.mime.MimeAnalyzer;
import com.calvitia.archive.analyzer.msoffice.MSOfficeAnalyzer;
import com.calvitia.archive.analyzer.openoffice.OpenOfficeAnalyzer;
import com.calvitia.archive.analyzer.pdf.PDFAnalyzer;
import com.calvitia.archive.analyzer.pdf.PasswordProvider;
import com.calvitia.archive.analyzer.rss.RSSAnalyzer;
import com.calvitia.archive.analyzer.rtf.RTFAnalyzer;
import com.calvitia.archive.analyzer.summary.SummaryAnalyzer;
import com.calvitia.archive.analyzer.text.TextAnalyzer;
import com.calvitia.archive.analyzer.title.TitleAnalyzer;
import com.calvitia.archive.analyzer.video.VideoAnalyzer;
import com.calvitia.archive.analyzer.xml.XMLAnalyzer;
import com.calvitia.metadata.Property;
import com.calvitia.metadata.ScoreHash;
import com.calvitia.metadata.TopHashes;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * An archive in a temporary home with the analyzer chain of desktop ArchivePanel.initialize; files are
 * archived through FileArchiver and analyzed as the desktop's AnalysisService does.
 */
public class AnalyzerFixture extends ExternalResource implements ArchiveSchema {

	/**
	 * Created and deleted by before and after, not by JUnit, because only the fixture itself is
	 * registered as a rule.
	 */
	public final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The password provider reads this field at call time, so a test sets it before storing an
	 * encrypted PDF.
	 */
	public String pdfPassword;
	public Archive archive;
	private ArchiveManager manager;
	private String home;

	@Override
	protected void before() throws Throwable {
		// The folder must exist before user.home and the archive folder are placed inside it.
		folder.create();
		home = System.getProperty("user.home");
		System.setProperty("user.home", folder.getRoot().getPath());
		manager = new ArchiveManager(folder.newFolder("archive"));
		manager.setKey(null);
		archive = manager.getArchive();
		archive.setAutoCommit(false);

		// The list is handed in this order to setDataAnalyzers.
		ArrayList<DataAnalyzer> analyzers = new ArrayList<DataAnalyzer>();
		analyzers.add(new MimeAnalyzer());
		analyzers.add(new CharacterEncodingAnalyzer());
		analyzers.add(new RTFAnalyzer());
		analyzers.add(new TextAnalyzer());
		analyzers.add(new HTMLAnalyzer());
		analyzers.add(new XMLAnalyzer());
		analyzers.add(new RSSAnalyzer());
		analyzers.add(new MSOfficeAnalyzer());
		analyzers.add(new OpenOfficeAnalyzer());
		analyzers.add(new AudioAnalyzer());
		analyzers.add(new ImageAnalyzer());
		PDFAnalyzer pdfa = new PDFAnalyzer();
		pdfa.setPasswordProvider(new PasswordProvider() {
			public String getPassword(ArchivedData archivedData) {
				return pdfPassword;
			}
		});
		analyzers.add(pdfa);
		analyzers.add(new EmailAnalyzer());
		analyzers.add(new MBoxAnalyzer());
		analyzers.add(new VideoAnalyzer());
		analyzers.add(new TitleAnalyzer());
		analyzers.add(new SummaryAnalyzer());
		archive.setDataAnalyzers(analyzers);
	}

	@Override
	protected void after() {
		try {
			// Restoring user.home and deleting the folder sit in finally, so they run even when
			// closing fails. A close failure is rethrown unchecked because after cannot throw
			// checked exceptions.
			manager.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			System.setProperty("user.home", home);
			folder.delete();
		}
	}

	/** Writes the file, archives it as an import does, and runs the analyses. */
	public ArchivedData store(String name, byte[] content) throws Exception {
		File file = new File(folder.getRoot(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		return store(file);
	}

	public ArchivedData store(File file) throws Exception {
		// The progress listener is null. The new reference's referent is cast to ArchivedData, and
		// performAnalyses then processes what is pending.
		Object referent = new FileArchiver().store(file, "/" + file.getName(), archive, null).getReferent();
		archive.performAnalyses();
		// The data is fetched again by hash, so the returned object is read after the analyses.
		return archive.getArchivedData(((ArchivedData) referent).getHash());
	}

	/** The words searched for in a field, as the search field does. */
	public Query words(Property<String> property, String words) throws Exception {
		return archive.getFullTextQuery(words, Arrays.asList(property));
	}

	/** The original (not derived) data found by all the queries; asserts there is exactly one. */
	public ArchivedData findOne(Query... queries) throws Exception {
		List<ArchivedData> found = find(queries);
		assertEquals(1, found.size());
		return found.get(0);
	}

	public List<ArchivedData> find(Query... queries) throws Exception {
		BooleanQuery query = new BooleanQuery();
		for (Query q : queries) {
			query.add(q, BooleanClause.Occur.MUST);
		}
		// Every search drops data marked as derived and returns at most 100 hits.
		query.add(IS_DERIVED.getQuery(true), BooleanClause.Occur.MUST_NOT);
		List<ArchivedData> found = new ArrayList<ArchivedData>();
		TopHashes top = archive.search(query, 100);
		for (ScoreHash sh : top.scoreHashes) {
			found.add(archive.getArchivedData(sh.hash));
		}
		return found;
	}
}
