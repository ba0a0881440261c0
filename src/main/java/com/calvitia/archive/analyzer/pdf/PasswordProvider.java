package com.calvitia.archive.analyzer.pdf;

import com.calvitia.archive.ArchivedData;

/**
 * Supplies the password that opens an encrypted PDF, or null if none is known.
 */
public interface PasswordProvider
{
	String getPassword(ArchivedData archivedData);
}
