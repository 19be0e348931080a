/*
 * Checked exception that SourceManager.commit2 throws through sneakyThrow when renaming a staged
 * source fails.
 */
package app.source;

public class SourceCommitException extends Exception
{
	public SourceCommitException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
