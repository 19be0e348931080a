package app.data.view;

/**
 * Models abjects referenced by Reference instances. 
 *   
 * @see Reference
 * 
 */
public interface Referent
{
	/**
	 * Used for adding a new Reference object to the list of referencers.
	 * 
	 * @see Reference
	 */
	public abstract void addReference();
	
	/**
	 * Drops one reference previously added with addReference.
	 */
	public abstract void releaseReference();
	
	public abstract boolean isReferenced();
}
