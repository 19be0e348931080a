package app.data.view;

import app.command3.Task;
import app.common.Logger;

/**
 * Models an object that represents a specific reference to a Referent.
 * 
 * @see Referent
 * 
 */
public abstract class Reference implements Task
{	
	static int instanceCount;
	
	/**
	 * Ids start at 1 and grow per construction; the static counter is not synchronized.
	 */
	int referenceId = ++instanceCount;
	
	/**
	 * Indicates that this instance has disposed of its responsibility.
	 * 
	 * Set to true at the end of {@link #releaseReference}.
	 */
	boolean disposed = false;
	
	/** The referent to which this instance refers. */
	private Referent referent;
	 

	/**
	 * As a side effect, increments the number of references to the referent, 
	 * by a call to {@link Referent#addReference()}
	 * 
	 * @throws NullPointerException if the specified referent is null.
	 */
	protected Reference(Referent referent)
	{
		this.referent = referent;
		
		if (Logger.getInstance().getLevel().ordinal() >= Logger.LogLevel.DEVELOPMENT.ordinal())
		{
			Logger.getInstance().logDev("Creating " + toString());
		}
		
		// The reference is counted only after construction logging; a null referent throws here
		// after being stored.
		referent.addReference();
	}
	
	@Override
	public void execute()
	{
		Logger.getInstance().logDev("Disposing " + this);	
		releaseReference(true);
	}
	
	public Referent getReferent()
	{
		return referent;
	}

	/**
	 * Overrides {@link Object#finalize()}
	 */
	@Override protected void finalize() throws Throwable
	{
		Logger.getInstance().logDev("Finalizing " + this);	
		// Finalization releases the count too; the disposed flag makes execute and finalize
		// release it at most once between them.
		releaseReference(false);
		
		super.finalize();
	}
	
	@Override
	public abstract Reference clone();
	
	@Override 
	public String toString()
	{
		return "{Reference " + referenceId + " to: " + getReferent().toString() + "}";
	}
	
	/**
	 * Once the releaseReference method is called, the object can no more be used.
	 * Errors are printed, not thrown.
	 */
	private void releaseReference(boolean fromExecute)
	{
		try
		{			
			if (!disposed)
			{
				// Releasing when the referent already reports no references is printed as an error
				// and nothing is decremented.
				if (!getReferent().isReferenced())
				{
					if (Logger.getInstance().getLevel().ordinal() >= Logger.LogLevel.DEVELOPMENT.ordinal())
					{
						Logger.getInstance().logSupport(false, "Referent does not have any more references: " + getReferent());
					}
					
					throw new Exception("Referent does not have any more references. See DEV level log.");
				}
				getReferent().releaseReference();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Set even when releasing failed, so later calls never retry.
		disposed = true;
	}
};
