/*
 * Checks the office analyzers on documents built in memory. OLE2 files are written with POI, and
 * Office Open XML and OpenDocument packages are assembled by zip from hand-written XML parts. Each
 * document carries a distinctive word. It is stored through AnalyzerFixture, found by a full-text
 * search for that word, and then checked for subtype, text, title, creator, keywords or date.
 */
package com.calvitia.archive.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchivedData;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;

public class OfficeFormatsTest implements ArchiveSchema {

	@Rule
	public AnalyzerFixture fx = new AnalyzerFixture();

	@Test
	public void ole2DocumentsByExtensionAndByMagic() throws Exception {
		// The same workbook content is stored once with the .xls extension and once with none, so
		// the second can only be recognized from its content.
		fx.store("sheet.xls", workbook("excel marmot"));
		fx.store("ledger", workbook("ledger tapir"));
		SlideShow show = new SlideShow();
		Slide slide = show.createSlide();
		TextBox box = new TextBox();
		box.setText("powerpoint lemur");
		slide.addShape(box);
		ByteArrayOutputStream ppt = new ByteArrayOutputStream();
		show.write(ppt);
		fx.store("talk.ppt", ppt.toByteArray());

		assertEquals("vnd.ms-excel", fx.findOne(fx.words(TEXT, "marmot")).getValue(CONTENT_SUB_TYPE));
		// no extension: the OLE2 magic gives "vnd.ms", refined by the application name
		assertEquals("vnd.ms-excel", fx.findOne(fx.words(TEXT, "tapir")).getValue(CONTENT_SUB_TYPE));
		assertEquals("vnd.ms-powerpoint", fx.findOne(fx.words(TEXT, "lemur")).getValue(CONTENT_SUB_TYPE));
	}

	private static byte[] workbook(String text) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		wb.createSheet().createRow(0).createCell(0).setCellValue(text);
		// The summary information must be created before its application name can be set. That
		// name is what refines the subtype of the file with no extension.
		wb.createInformationProperties();
		wb.getSummaryInformation().setApplicationName("Microsoft Excel");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	@Test
	public void officeOpenXml() throws Exception {
		// The text is split across two runs, 'docx' and ' kinkajou'. The core properties give a
		// title, a comma-separated keyword list and a UTC creation time.
		fx.store("report.docx", zip("word/document.xml", "<w:document xmlns:w=\"" + W + "\"><w:body><w:p><w:r>"
				+ "<w:t>docx</w:t></w:r><w:r><w:t> kinkajou</w:t></w:r></w:p></w:body></w:document>",
				"docProps/core.xml", "<cp:coreProperties xmlns:cp=\"" + CP + "\" xmlns:dc=\"" + DC + "\" "
				+ "xmlns:dcterms=\"http://purl.org/dc/terms/\"><dc:title>Kinkajou report</dc:title>"
				+ "<cp:keywords>fauna, night</cp:keywords><dcterms:created>2010-03-04T05:06:07Z</dcterms:created>"
				+ "</cp:coreProperties>"));
		// The sheets are written as sheet2 then sheet1. Cells point to shared strings by index: 0
		// is 'xlsx', and 1 is the two runs 'bin' and 'turong'.
		fx.store("book.xlsx", zip("xl/sharedStrings.xml", "<sst xmlns=\"" + S + "\"><si><t>xlsx</t></si>"
				+ "<si><r><t>bin</t></r><r><t>turong</t></r></si></sst>",
				"xl/worksheets/sheet2.xml", "<worksheet xmlns=\"" + S + "\"><sheetData><row><c t=\"s\"><v>1</v></c>"
				+ "</row></sheetData></worksheet>",
				"xl/worksheets/sheet1.xml", "<worksheet xmlns=\"" + S + "\"><sheetData><row><c t=\"s\"><v>0</v></c>"
				+ "<c><v>42</v></c></row></sheetData></worksheet>"));
		fx.store("deck.pptx", zip("ppt/slides/slide1.xml", "<p:sld xmlns:p=\"" + P + "\" xmlns:a=\"" + A + "\">"
				+ "<p:cSld><p:spTree><p:sp><p:txBody><a:p><a:r><a:t>pptx </a:t></a:r><a:r><a:t>galago</a:t></a:r>"
				+ "</a:p></p:txBody></p:sp></p:spTree></p:cSld></p:sld>"));

		ArchivedData docx = fx.findOne(fx.words(TEXT, "kinkajou"));
		assertEquals("vnd.openxmlformats-officedocument.wordprocessingml", docx.getValue(CONTENT_SUB_TYPE));
		assertEquals("Kinkajou report", docx.getValue(TITLE));
		// Expects one keyword value equal to 'night', taken from the comma-separated list.
		assertTrue(docx.getValues(KEYWORD).contains("night"));
		// The creation time is compared in milliseconds with the same instant parsed as UTC by
		// utc.
		assertEquals(utc("2010-03-04T05:06:07"), docx.getValue(DATE).getTime());
		// The expected text follows sheet number, not zip order. sheet1's row gives 'xlsx', a tab
		// and 42, then a CR LF pair, then sheet2's 'binturong' with its two runs joined.
		assertEquals("xlsx\t42\r\nbinturong", fx.findOne(fx.words(TEXT, "binturong")).getValue(TEXT));
		// The two runs 'pptx ' and 'galago' are joined with no extra separator.
		assertEquals("pptx galago", fx.findOne(fx.words(TEXT, "galago")).getValue(TEXT));
	}

	@Test
	public void openDocumentFoundByItsMimetypeEntry() throws Exception {
		// With no extension, the file can only be recognized from its 'mimetype' entry, which
		// comes first and is stored uncompressed by zip.
		fx.store("minutes", zip("mimetype", "application/vnd.oasis.opendocument.text",
				"content.xml", "<office:document-content xmlns:office=\"" + OFFICE + "\" xmlns:text=\"" + TEXTNS + "\">"
				+ "<office:body><office:text><text:h>Minutes</text:h><text:p>odt<text:s/>axolotl</text:p>"
				+ "</office:text></office:body></office:document-content>",
				"meta.xml", "<office:document-meta xmlns:office=\"" + OFFICE + "\" xmlns:meta=\"" + META + "\" "
				+ "xmlns:dc=\"" + DC + "\"><office:meta><dc:title>Axolotl minutes</dc:title>"
				+ "<meta:initial-creator>Ann</meta:initial-creator><dc:creator>Bob</dc:creator>"
				+ "<meta:keyword>amphibian</meta:keyword></office:meta></office:document-meta>"));

		ArchivedData odt = fx.findOne(fx.words(TEXT, "axolotl"));
		assertEquals("vnd.oasis.opendocument.text", odt.getValue(CONTENT_SUB_TYPE));
		// The heading and the paragraph are separated by a newline, and the text:s element becomes
		// one space.
		assertEquals("Minutes\nodt axolotl", odt.getValue(TEXT));
		assertEquals("Axolotl minutes", odt.getValue(TITLE));
		// The initial creator is expected as CREATOR and dc:creator as CONTRIBUTOR.
		assertEquals("Ann", odt.getValue(CREATOR));
		assertEquals("Bob", odt.getValue(CONTRIBUTOR));
		assertEquals("amphibian", odt.getValue(KEYWORD));
	}

	/**
	 * Namespace URIs of the standard document formats, used when building the XML parts.
	 */
	static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	static final String S = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
	static final String P = "http://schemas.openxmlformats.org/presentationml/2006/main";
	static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";
	static final String CP = "http://schemas.openxmlformats.org/package/2006/metadata/core-properties";
	static final String DC = "http://purl.org/dc/elements/1.1/";
	static final String OFFICE = "urn:oasis:names:tc:opendocument:xmlns:office:1.0";
	static final String TEXTNS = "urn:oasis:names:tc:opendocument:xmlns:text:1.0";
	static final String META = "urn:oasis:names:tc:opendocument:xmlns:meta:1.0";

	/** A zip of (name, content) pairs; the entry "mimetype" is stored uncompressed, as OpenDocument wants. */
	static byte[] zip(String... entries) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(out);
		// Arguments come in name and content pairs; an odd count ends in an index error at
		// entries[i + 1].
		for (int i = 0; i < entries.length; i += 2) {
			byte[] content = entries[i + 1].getBytes("UTF-8");
			ZipEntry entry = new ZipEntry(entries[i]);
			// ZipOutputStream requires a STORED entry's size and CRC to be set before
			// putNextEntry, because it writes them in the entry header instead of computing them.
			if (entries[i].equals("mimetype")) {
				CRC32 crc = new CRC32();
				crc.update(content);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(content.length);
				entry.setCrc(crc.getValue());
			}
			zos.putNextEntry(entry);
			zos.write(content);
			zos.closeEntry();
		}
		zos.close();
		return out.toByteArray();
	}

	/**
	 * Parses a date that has no zone as UTC, whatever the machine's default time zone, and returns
	 * its epoch milliseconds.
	 */
	private static long utc(String date) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return format.parse(date).getTime();
	}
}
