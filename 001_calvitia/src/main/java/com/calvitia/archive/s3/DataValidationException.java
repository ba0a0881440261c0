/*
 * Unchecked exception with a fixed message for data that fails checksum verification.
 */
package com.calvitia.archive.s3;

public class DataValidationException extends IllegalStateException {

	public DataValidationException() {
		super("Data failed checksum verifcation");
	}

}
