package app.links;

import app.client.ClientManager;
import app.event.EventHandler;
import app.gui.subform.Task;

import java.util.ArrayList;

/**
 * Operations of one handler in read order, with block bounds resolved to table indexes after
 * loading.
 */
public class OperationTable 
{
	
	private ArrayList<Operation> operations;
	/**
	 * Stays MAX_VALUE when no type 97 or 5 operation exists, so the resolving loop runs zero
	 * times.
	 */
	private int firstBranchIndex = Integer.MAX_VALUE;

	public OperationTable()
	{
		operations = new ArrayList<Operation>();
	}

	public void load(Task Task, EventHandler eventHandler) 
	{
		while (parseOperation(ClientManager.getInstance().getXmlReader().readTagName(), Task, eventHandler)) {
		}

		Operation fbo;
		for (int linear = firstBranchIndex; linear < operations.size(); linear++) {
			fbo = operations.get(linear);
			int okind = fbo.getType();
			// operation types whose block bounds are resolved to table indexes
			if (okind == 97 || okind == 5 || okind == 98) {
				int nameId = fbo.getNextBlockId();
				// The next block is searched after this operation, and the block end from there
				// on; a -1 from the first search restarts the second at 0.
				int nestedOffset = findIndexById(nameId, linear + 1);
				fbo.setNextBlockIndex(nestedOffset);
				nameId = fbo.getBlockEndId();
				nestedOffset = findIndexById(nameId, nestedOffset < 0 ? 0 : nestedOffset);
				fbo.setBlockEndIndex(nestedOffset);
			}
		}
	}

	/**
	 * Returns the index of the first operation from startFrom on that has the given id, or -1.
	 */
	public int findIndexById(int id, int startFrom)
	{
		for (int i = startFrom; i < operations.size(); i++) {
			int localId = operations.get(i).getServerId();
			if (id == localId) {
				return i;
			}
		}

		return -1;
	}

	/*
	 * Reads one operation when the tag is "oper"
	 */
	private boolean parseOperation(String token, Task task, EventHandler handler) 
	{
		if (null != token && token.equals("oper")) {
			Operation operationItem = new Operation();
			operationItem.fillData(task, handler);
			operations.add(operationItem);
			// Type 98 does not set this start, so 98 operations before the first 97 or 5 are not
			// resolved.
			if (firstBranchIndex == Integer.MAX_VALUE && (operationItem.getType() == 97 || operationItem.getType() == 5)) {
				firstBranchIndex = operations.size() - 1;
			}
		} else {
			return false;
		}

		return true;
	}

	public int size() 
	{
		return operations.size();
	}

	public Operation getOperation(int i) 
	{
		try {
			if (i < 0 || i >= operations.size()) {
				// The checked exception is created only to be rethrown unchecked below.
				throw new Exception("in OperationTable.getOperation() index out of bounds: " + i);
			}
			return operations.get(i);
		} catch (Throwable error) {
			throw sneakyThrow(error);
		}
	}

	/**
	 * Returns index of the operation in the table, which has operation id
	 * greater than the specified.
	 * 
	 * @param reexecFrom
	 *            the operation id, beyond this the search should be conducted
	 * @param fromIndex
	 *            the index to start traversal from
	 * @return the wanted operation index , or -1 if no suitable record found
	 */
	public int findIndexAfter(int reexecFrom, int fromIndex) 
	{
		int localId;
		for (int index = fromIndex; index < operations.size(); index++) {
			localId = operations.get(index).getServerId();
			// Returns the first index whose id exceeds reexecFrom, assuming ids grow along the
			// table.
			if (reexecFrom < localId) {
				return index;
			}
		}

		return -1;
	}

	// rethrows the given exception unchanged, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T
	{
		throw (T) error;
	}
}
