package app.data.view;

import app.PaddedList;
import app.command3.Task;

import java.util.Iterator;

/**
 * Models a list of {@link Reference} instances.
 */
public class ReferenceList implements Task, Iterable<Reference>
{
	PaddedList references = new PaddedList();

	
	public ReferenceList()
	{
	}

	/**
	 * Add a reference to the list.
	 * 
	 * @param obj
	 */
	public void addReference(Reference obj)
	{
		references.add(obj);
	}

	/**
	 * Returns the reference object at the given index.
	 * 
	 * @param index
	 */
	public Reference get(int index)
	{
		return (Reference)references.get(index);
	}
	
	@Override
	public Iterator<Reference> iterator()
	{
		return references.iterator();
	}

	@Override
	public void execute()
	{
		// Executing the list disposes every reference in order; the list itself keeps them.
		for (int i = 0; i < references.size(); i++)
		{
			((Task)references.get(i)).execute();
		}
	}

	@Override
	public ReferenceList clone()
	{
		ReferenceList result = new ReferenceList(); 

		for (int i = 0; i < references.size(); i++) 
		{
			// Each clone is a new Reference, so its constructor adds another count to the same
			// referent.
			result.addReference(get(i).clone());
		}
		
		return result;
	}
};
