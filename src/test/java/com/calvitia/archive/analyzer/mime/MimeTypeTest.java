/*
 * Checks that MimeType.valueOf maps known type names to their preferred export extension and
 * returns null for a name it has no entry for.
 */
package com.calvitia.archive.analyzer.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MimeTypeTest {

	@Test
	public void exportExtensionOfAKnownTypeAndNoneOfAnUnknownOne() {
		assertEquals("docx", MimeType.valueOf("application/vnd.openxmlformats-officedocument.wordprocessingml")
				.getPreferredExtension());
		assertEquals("jpg", MimeType.valueOf("image/jpeg").getPreferredExtension());
		assertNull(MimeType.valueOf("application/x-unheard-of"));
	}
}
