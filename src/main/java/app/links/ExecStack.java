/*
 * Stack of ExecStackEntry records with value comparison, reversal, bulk push and XML output. The
 * copy constructor clones the underlying Stack. Because of that, equals, reverse and pushAll pop
 * only from copies and never from their argument. appendXml pops this stack itself and leaves it
 * empty.
 */
package app.links;

import java.util.Stack;

public class ExecStack 
{
	
	private Stack stack;

	public ExecStack() 
	{
		stack = new Stack();
	}

	public final void push(ExecStackEntry entry) 
	{
		stack.push(entry);
	}

	public final boolean isEmpty() 
	{
		return stack.empty();
	}

	// getter for stack
	public final Stack getStack() 
	{
		// This is the live Stack, so changes made through it change this object.
		return stack;
	}

	public final ExecStackEntry pop() 
	{
		return (ExecStackEntry)stack.pop();
	}

	/**
	 * The copy pops its top first, so bottom-to-top A,B,C becomes C,B,A.
	 */
	public final void reverse() 
	{
		ExecStack reversed = new ExecStack(this);
		clear();
		
		while (false == reversed.isEmpty()) {
			push(reversed.pop());
		}
	}

	/**
	 * Entries are compared pairwise from the top down on copies of both stacks. Different sizes
	 * return false before any entry is compared.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		ExecStack thisStack = new ExecStack(this);
		ExecStack anotherStack = new ExecStack((ExecStack)obj);
		boolean result = false;
		int size1 = thisStack.size();
		int size2 = anotherStack.size();
		
		if (size1 != size2) {
			return false;
		}

		result = true;
		while (!thisStack.isEmpty() && result) {
			ExecStackEntry entry1 = thisStack.pop();
			ExecStackEntry entry2 = anotherStack.pop();

			if (false == entry1.equals(entry2)) {
				result = false;
			}
		}

		return result;
	}

	public final int size() 
	{
		return stack.size();
	}

	@Override
	public int hashCode() 
	{
		// Hashes the entries that equals compares, in their order.
		return stack.hashCode();
	}

	public final void pushEntry(String taskId, String handlerId, int offset) 
	{
		ExecStackEntry entry = new ExecStackEntry(taskId, handlerId, offset);
		stack.push(entry);
	}

	/**
	 * The clone holds the same entry objects, so the two stacks share their entries.
	 */
	public ExecStack(ExecStack stack) 
	{
		ExecStack repeatedExec = stack;
		this.stack = (Stack)repeatedExec.getStack().clone();
	}

	public final void clear() 
	{
		stack.clear();
	}

	/**
	 * Entries of exec are popped from its copy, so they land reversed. This X plus exec
	 * bottom-to-top A,B gives X,B,A.
	 */
	public final void pushAll(ExecStack exec) 
	{
		ExecStack copy = new ExecStack(exec);
		
		while (false == copy.isEmpty()) {
			ExecStackEntry entryVal = copy.pop();
			stack.push(entryVal);
		}
	}

	public final void appendXml(StringBuilder xml) 
	{
		ExecStackEntry entry = null;
		StringBuilder historyRec = new StringBuilder();
		
		while (stack.size() != 0) {
			entry = (ExecStackEntry)stack.pop();
			long myentryTask = Long.parseLong(entry.getTaskId());
			// An entry whose task id exceeds 1000000000 discards every element written so far and
			// is itself skipped. Each task id must parse as a long.
			if (myentryTask > 1000000000) {
				historyRec.delete(0, historyRec.length());
				continue;
			}
			historyRec.append("\n <execstackentry");
			historyRec.append(" taskid=\"" + entry.getTaskId() + "\"");
			historyRec.append(" handlerid=\"" + entry.getHandlerId() + "\"");
			historyRec.append(" operidx=\"" + entry.getOperIdx() + "\"");
			historyRec.append(" />");
		}
		
		xml.append(historyRec);
	}
}
