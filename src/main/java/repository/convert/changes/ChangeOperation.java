/*
 * Each implementation performs its change in apply and signals failure by throwing.
 */
package repository.convert.changes;

/**
 * A change to the local database that a repository conversion queues, applied by
 * RepositoryConverter.runChanges.
 */
public interface ChangeOperation
{
	void apply() throws Exception;
}
