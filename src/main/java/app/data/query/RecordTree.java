/*
 * Maintains a tree of nodes over a task's data view, where each node carries a record id and an
 * index maps every record id to the node indexes showing it. Nodes made by createNode or
 * createChildNode register in that index and RecordNode.unregister removes them, keeping map and
 * tree in step. The tree reads and drives the task's form: it builds comma-separated strings along
 * the path from the root to a node, moves the form's current row while removing subtrees, and
 * falls back to the nearest displayed ancestor when a record is missing. Visitors carry out
 * removal and search.
 */
package app.data.query;

import app.bridge.ClientManager;
import app.common.CommonUtils;
import app.common.FieldType;
import app.common.Logger;
import app.common.MessageCatalog;
import app.data.view.RecordException;
import app.field.FieldDefinition;
import app.task.schedule.BaseTask;
import app.gui.subform.Task;

import com.torrazo.unipaas.gui.SearchResult;
import com.torrazo.unipaas.management.gui.NodeTree;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

public class RecordTree extends NodeTree {
	/**
	 * A record can appear under several nodes, so a list may hold many indexes; getLineOfRec and
	 * getFirstChildId take its first entry.
	 */
	private Hashtable<Integer, ArrayList<Integer>> children = new Hashtable<Integer, ArrayList<Integer>>(); // map from record id's to node id's

	public RecordTree(BaseTask context) {
		super(context);
	}

	@Override
	protected NodeTree.TreeNode createNode(NodeTree.TreeNode parent, NodeTree.TreeNode node) {
		return new RecordNode(this, parent, node);
	}

	/**
	 * Appends without checking for duplicates; unregister drops the key once a list empties.
	 */
	public void addChild(int nodeIdx, int recordId) {
		ArrayList<Integer> childList = children.get(recordId);
		if (childList == null) {
			children.put(recordId, childList = new ArrayList<Integer>());
		}
		childList.add(nodeIdx);
	}

	public void setSelection(int first, int last) {
		bounds = new IntPair(first, last);
	}

	public void lastUnfoldedRoot() {
		if (current == null) {
			// Only when no current node is set, so a load that put nodes under an existing node
			// does not recount rows or refresh.
			updateRowCount();
			((TableForm) context.getForm()).refreshDisplay('R');
		}
	}

	// false while nodes are removed: the form's record then moves without moving the tree's line
	private boolean active = true;

	@Override
	public void onStateChanged(boolean selected) {
		active = selected;
	}

	public boolean isActive() {
		return active;
	}

	/** The first node showing the record with the given id, or 0 when no node shows it. */
	public int getLineOfRec(int recordId) {
		ArrayList<Integer> childList = children.get(recordId);
		return (childList != null && childList.size() > 0) ? childList.get(0) : 0;
	}

	public boolean hasSelection() {
		return bounds != null;
	}

	public void clearSelection() {
		bounds = null;
	}

	/**
	 * Builds a tree with no roots and an empty id index and node table, copying the selection and
	 * current node, then rebuilds every node through NodeCopier so the new tree's roots and
	 * children map are filled by createNode.
	 */
	public NodeTree copy() {
		RecordTree tree;
		try {
			// A shallow clone shares the source's maps and roots, which is why each shared
			// structure is reset below before rebuilding.
			tree = (RecordTree) clone();
		} catch (CloneNotSupportedException e) {
			tree = new RecordTree(context);
		}
		tree.firstRoot = null;
		tree.nodesById = new Hashtable<>();
		// A new map keeps the copy's node registrations out of the source's index; current and
		// bounds below are shared by reference.
		tree.children = new Hashtable<Integer, ArrayList<Integer>>();
		tree.count = 0;
		tree.current = current;
		tree.bounds = bounds;
		tree.lastRoot = null;
		NodeTree.TreeNode root = firstRoot;
		if (root != null) {
			root.accept(new NodeCopier(tree));
		}
		return tree;
	}

	public int getFirstChildId(int idx) {
		// idx is a data-view row, not a node index: it maps to a record id, then to the first node
		// showing that record, or 0.
		int id = context.getDataView().getRecByIdx(idx).getId(); // recordId
		ArrayList<Integer> childList = children.get(id);
		return (childList != null && childList.size() > 0) ? childList.get(0) : 0;
	}

	public String getFlags(int idx) {
		NodeTree.TreeNode node = getNode(idx);
		StringBuilder flags = new StringBuilder();
		if (null != node) {
			// The stack holds the node and its ancestors, so popping runs from the top ancestor
			// down to the node.
			Stack<NodeTree.TreeNode> stack = toStack(node);
			// One leading flag from the tree control, then one per node on the path; a node two
			// levels below its root gives four characters such as "1010".
			flags.append(((FormControl) context.getForm().getTreeControl()).hasActiveProp(1) ? "1" : "0");
			for (; stack.size() != 0;) {
				NodeTree.TreeNode tmpNode = stack.pop();
				flags.append(((FormControl) context.getForm().getTreeControl()).selectRadio(tmpNode.index) ? "1" : "0");
			}
		}
		return flags.toString();
	}

	public String getFieldValues(int idx) {
		RecordNode node = (RecordNode) getNode(idx);
		StringBuilder fields = new StringBuilder();
		if (null != node) {
			Stack<NodeTree.TreeNode> stack = toStack(node);
			fields.append(((FormControl) context.getForm().getTreeControl()).clearItems(context.getDataView().getRecordIdx(((RecordNode) firstRoot).recordId)));
			for (; stack.size() != 0;) {
				fields.append(",");
				RecordNode tmpNode = (RecordNode) stack.pop();
				fields.append(((FormControl) context.getForm().getTreeControl()).refreshItems(context.getDataView().getRecordIdx(tmpNode.recordId)));
			}
		}
		return fields.toString();
	}

	public String getRecordIds(int idx) {
		RecordNode node = (RecordNode) getNode(idx);
		StringBuilder fields = new StringBuilder();
		if (null != node) {
			Stack<NodeTree.TreeNode> stack = toStack(node);
			// Example: a node with record 9 under a root with record 5 yields "-2147483648,5,9".
			fields.append(Integer.toString(Integer.MIN_VALUE)); // record id of root node
			for (; stack.size() != 0;) {
				fields.append(",");
				RecordNode currNode = (RecordNode) stack.pop();
				fields.append(Integer.toString(currNode.recordId));
			}
		}
		return fields.toString();
	}

	public int getRecordIndex(int idx) {
		RecordNode node = (RecordNode) getNode(idx);
		if (node == null)
			return SearchResult.NOT_FOUND.getValue();
		return context.getDataView().getRecordIdx(node.recordId);
	}

	/**
	 * Start with idx node and go backwards to the root, looking for the first non NOT_FOUND value
	 */
	public boolean findRecord(int idx) {
		int realIdx = idx;
		int tmpIdx = getParentIndex(realIdx);

		// Climbs from idx's parent; prevIdx trails one step, so it is the child of the first
		// displayed ancestor on the way back to idx.
		while (tmpIdx != -1) {
			int prevIdx = realIdx;
			realIdx = tmpIdx;
			if (((TableForm) context.getForm()).toDisplayIndex(realIdx) == SearchResult.NOT_FOUND.getValue()) {
				tmpIdx = getParentIndex(tmpIdx);
			} else {
				try {
					((TableForm) context.getForm()).setCurrRow(realIdx, true, true);
					((TableForm) context.getForm()).refreshDisplay('F');
					((TableForm) context.getForm()).updateGuiCurrentRow();
					// Once the form sits on the displayed ancestor, the branch under it that holds
					// idx is removed.
					removeNode(prevIdx);
					return true;
				} catch (RecordException e) {
					Logger.getInstance().logException(e);
					// The RecordException is logged and replaced by a generic exception thrown
					// unchecked.
					throw sneakyThrow(new Exception("in handleNoRecordException() invalid exception"));
				}
			}
		}
		// Reached when no ancestor is displayed: an empty data view drops node 1, otherwise the
		// view is marked empty if the task property allows it, or a message is shown.
		if (tmpIdx == -1) {
			if (context.getDataView().isEmptyDataview()) {
				removeNode(1);
			} else {
				if (context.checkProp(463, true)) {
					context.getDataView().setEmptyDataview(true);
				} else {
					((Task) context).showMessage(MessageCatalog.rtStrNoCreateOnTree);
				}
			}
		}
		return false;
	}

	public void collapseNode(int idx) {
		NodeTree.TreeNode node = getNode(idx);
		if (node != null) {
			NodeTree.TreeNode firstChild = node.firstChild;
			if (firstChild != null) {
				// Removal starts at the first child, so the node itself stays; current is cleared
				// even when idx has no node.
				removeNode2(firstChild.index);
				setFlags(idx, true, true);
			}
		}
		current = null;
	}

	public int indexOfCurrent(int recordId) {
		// Requires setSelection first; the new node goes under bounds.first, with bounds.second as
		// parent id.
		CommonUtils.assertTrue(bounds != null);
		return createChildNode(bounds.first, bounds.second, recordId);
	}

	public NodeTree.TreeNode createNode(NodeTree.TreeNode parent, int recordId, boolean folded, boolean marked, int idx) {
		NodeTree.TreeNode node = super.insertNode(parent, folded, marked, idx);
		((RecordNode) node).recordId = recordId;
		addChild(node.index, recordId);
		return node;
	}

	public int createChildNode(int parentIndex, int parentId, int recordId) {
		NodeTree.TreeNode node = super.addNode(parentIndex, parentId, true);
		((RecordNode) node).recordId = recordId;
		addChild(node.index, recordId);
		return node.index;
	}

	public void removeNode2(int idx) {
		// Deactivates the tree while RemoveVisitor moves the form's row node by node, then
		// restores the row saved before removal and reactivates.
		onStateChanged(false);
		int oldRow = context.getForm().getCurrentRow();
		updateRowCount();
		NodeTree.TreeNode node = getNode(idx);
		if (node != null) {
			RemoveVisitor visitor = new RemoveVisitor(this);
			node.accept(visitor);
		}
		((TableForm) context.getForm()).restoreCurrRow(oldRow);
		onStateChanged(true);
	}

	private Stack<NodeTree.TreeNode> toStack(NodeTree.TreeNode node) {
		Stack<NodeTree.TreeNode> stack = new Stack<NodeTree.TreeNode>();

		for (; node != null; node = node.parent) {
			stack.push(node);
		}
		return stack;
	}

	public int search(String name, boolean exactly, FieldType type) {
		FindVisitor visitor = new FindVisitor(this, name, exactly, type);
		NodeTree.TreeNode root = firstRoot;
		if (root != null)
			root.accept(visitor);
		return visitor.foundIndex;
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private class NodeCopier extends NodeTree.NodeVisitor {
		private RecordTree tree;
		private Stack stack;

		public NodeCopier(RecordTree tree) {
			this.tree = tree;
			stack = new Stack();
		}

		@Override
		public void onEnter(NodeTree.TreeNode node, int level) {
			stack.pop();
		}

		@Override
		public void onExit(NodeTree.TreeNode node, int level) {
			NodeTree.TreeNode parent = stack.size() == 0 ? null : (NodeTree.TreeNode) stack.peek();
			NodeTree.TreeNode clone = this.tree.createNode(parent, ((RecordNode) node).recordId, node.folded, node.marked, node.index);
			stack.push(clone);
		}
	}

	public class RemoveVisitor extends NodeTree.NodeVisitor {
		private NodeTree tree;

		public RemoveVisitor(NodeTree tree) {
			this.tree = tree;
		}

		@Override
		public void onEnter(NodeTree.TreeNode node, int level) {
		}

		@Override
		public void onExit(NodeTree.TreeNode node, int level) {
			node.onDetach();
			node.onFlagChanged();
			// A RecordException while moving the row is printed and skipped, so the remaining
			// nodes are still detached.
			try {
				((TableForm) this.tree.context.getForm()).setCurrRow(node.index, false, true);
				this.tree.context.getForm().getTreeControl().refreshIfNeeded(true);
			} catch (RecordException e) {
				CommonUtils.printException(e, System.err);
			}
		}
	}

	public class FindVisitor extends NodeTree.NodeVisitor {
		private NodeTree tree;
		private String name;
		private boolean exact;
		private FieldType filter;
		private FieldDefinition matcher;
		private int foundIndex;

		public FindVisitor(NodeTree tree, String name, boolean exact, FieldType filter) {
			this.tree = tree;
			this.name = name;
			this.exact = exact;
			this.filter = filter;
			foundIndex = -1;
			matcher = (FieldDefinition) tree.context.getForm().getTreeControl().getBoundField();
		}

		@Override
		public void onEnter(NodeTree.TreeNode node, int level) {
		}

		@Override
		public void onExit(NodeTree.TreeNode node, int level) {
			// Undisplayed nodes are skipped; the match is tested at the display index but the node
			// index is reported.
			int index = ((TableForm) tree.context.getForm()).toDisplayIndex(node.index);
			if (index != SearchResult.NOT_FOUND.getValue()) {
				if (matcher.isEqualAt(name, exact, filter, index)) {
					foundIndex = node.index;
					stopped = true; // stop traversal
				}
			}
		}
	}

	public class RecordNode extends NodeTree.TreeNode {
		private int recordId;

		public RecordNode(NodeTree tree, NodeTree.TreeNode parent, NodeTree.TreeNode node) {
			super(tree, parent, node);
		}

		@Override
		public void unregister() {
			super.unregister();
			RecordTree tree = (RecordTree) owner;
			int recordId = this.recordId;
			ArrayList<Integer> childList = tree.children.get(recordId);
			// Integer.valueOf makes this remove by value; an int argument would remove by
			// position.
			childList.remove(Integer.valueOf(index));
			if (childList.size() == 0)
				tree.children.remove(recordId);
		}
	}
}
