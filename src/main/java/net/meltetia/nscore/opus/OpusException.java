/*
 * Checked exception that keeps the native error code alongside the name of the failing call.
 */
package net.meltetia.nscore.opus;

public class OpusException extends Exception
{
	private int errorCode = 0;

	public OpusException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}
}
