/*
 * Checked exception that wraps the cause of a refused access.
 */
package com.calvitia.archive.s3;

public class AccessDeniedException extends Exception
{
	public AccessDeniedException(Throwable e)
	{
		super(e);
	}
}
