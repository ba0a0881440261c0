/*
 * Checks that the PDF and mail analyzers extract text, subtype, title and summary from files built
 * in memory and stored through AnalyzerFixture. The PDFs are generated with PDFBox and can be
 * encrypted with a user password, which the fixture's password provider hands back during
 * analysis.
 */
package com.calvitia.archive.analyzer;

import static org.junit.Assert.assertEquals;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchivedData;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Rule;
import org.junit.Test;

public class DocumentFormatsTest implements ArchiveSchema {

	@Rule
	public AnalyzerFixture fx = new AnalyzerFixture();

	@Test
	public void pdfTextAndTitle() throws Exception {
		fx.store("paper.pdf", pdf("pdf pangolin", null));

		ArchivedData pdf = fx.findOne(fx.words(TEXT, "pangolin"));
		assertEquals("pdf", pdf.getValue(CONTENT_SUB_TYPE));
		// The expected title is the document information title, which pdf sets the same for every
		// file.
		assertEquals("Pangolin paper", pdf.getValue(TITLE));
	}

	@Test
	public void encryptedPdfOpensWithThePasswordProvidersPassword() throws Exception {
		// Set before storing, because the analysis runs inside store and asks the provider then.
		fx.pdfPassword = "secret";
		fx.store("locked.pdf", pdf("locked echidna", "secret"));

		assertEquals("pdf", fx.findOne(fx.words(TEXT, "echidna")).getValue(CONTENT_SUB_TYPE));
	}

	/**
	 * Builds one page with the text at (72, 700) in 12-point Helvetica. When a user password is
	 * given, the file is protected with the owner password 'owner' and default permissions.
	 */
	private static byte[] pdf(String text, String userPassword) throws Exception {
		PDDocument doc = new PDDocument();
		PDPage page = new PDPage();
		doc.addPage(page);
		PDPageContentStream content = new PDPageContentStream(doc, page);
		content.beginText();
		content.setFont(PDType1Font.HELVETICA, 12);
		content.moveTextPositionByAmount(72, 700);
		content.drawString(text);
		content.endText();
		content.close();
		doc.getDocumentInformation().setTitle("Pangolin paper");
		if (userPassword != null) {
			doc.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		doc.close();
		return out.toByteArray();
	}

	@Test
	public void emailAndMbox() throws Exception {
		fx.store("message.eml", ("From: Alice <alice@example.com>\r\nTo: bob@example.com\r\nSubject: Ocelot news\r\n"
				+ "Date: Mon, 4 Jan 2010 10:00:00 +0000\r\nMessage-ID: <1@example.com>\r\n\r\nemail ocelot\r\n")
				.getBytes("US-ASCII"));
		// The mailbox holds two messages, each opened by a line beginning 'From ' and separated by
		// a blank line.
		fx.store("inbox", ("From alice@example.com Mon Jan  4 10:00:00 2010\nFrom: alice@example.com\n"
				+ "Subject: First\n\nfirst gecko\n\nFrom bob@example.com Tue Jan  5 10:00:00 2010\n"
				+ "From: bob@example.com\nSubject: Second\n\nsecond gecko\n").getBytes("US-ASCII"));

		ArchivedData email = fx.findOne(fx.words(TEXT, "ocelot"));
		assertEquals("rfc822", email.getValue(CONTENT_SUB_TYPE));
		assertEquals("Ocelot news", email.getValue(TITLE));
		// Both mailbox messages are expected as rfc822 data that is not marked derived, and the
		// mailbox itself gets a summary counting them.
		List<ArchivedData> messages = fx.find(fx.words(TEXT, "gecko"), CONTENT_SUB_TYPE.getQuery("rfc822"));
		assertEquals(2, messages.size());
		assertEquals("Mailbox with 2 messages", fx.findOne(CONTENT_SUB_TYPE.getQuery("mbox")).getValue(SUMMARY));
	}
}
