/*
 * Creates an IndexedEntry for a selected row index, otherwise a CachedRecompute.
 */
package app.links;

import app.gui.subform.Task;

public class TableEntryFactory 
{
	
	public TableEntry create(Task project, int type) 
	{
		return project.isRowSelected(type) ? 
				new IndexedEntry(project, type) : 
				new CachedRecompute(project);
	}

}
