/*
 * Keeps a tree of display rows for a task's form. Each TreeNode is linked to its parent, its first
 * and last child and both siblings, and is found by its integer index through nodesById. Nodes are
 * added through insertNode or addNode, which get the node from the subclass's createNode and then
 * number and register it. Removal goes through unlink, which also undoes the registration and may
 * lower count. Navigation walks rows in display order, entering a node's children only when its
 * folded flag is set, and page moves are measured against the form's current row and page count.
 * Subclasses react through the empty onDetach, onFlagChanged and onUnfold hooks.
 */
package com.torrazo.unipaas.management.gui;

import app.common.CommonUtils;
import app.task.schedule.BaseTask;

import java.util.Hashtable;

public abstract class NodeTree {
	/**
	 * Node chosen through setCurrent; clear expects it to be null already.
	 */
	public TreeNode current;
	protected TreeNode lastRoot;
	protected IntPair bounds;
	protected TreeNode firstRoot;
	/**
	 * Incremented on every insertion and used as the index of auto-numbered nodes; unlink lowers
	 * it only when the removed node holds exactly this index.
	 */
	protected int count;
	public BaseTask context;
	/**
	 * Maps each registered node's index to the node; a node dropped from here can no longer be
	 * reached by any index-based method.
	 */
	protected Hashtable<Integer,TreeNode> nodesById;

	/**
	 * Registers this tree with the task's form, when there is one, and as the controller of the
	 * task's container.
	 */
	public NodeTree(BaseTask context) {
		this.context = context;
		if (context.getForm() != null)
			this.context.getForm().setNodeTree(this);
		this.context.getContainer().setController(this);
		this.nodesById = new Hashtable<Integer,TreeNode>();
	}

	/**
	 * Returns the last row in display order: from the last root it follows lastChild while the
	 * node is folded and has children. Example: last root R is folded and its last child C is not,
	 * which gives C.
	 */
	private TreeNode lastUnfoldedRoot() {
		TreeNode node = lastRoot;
		while (node != null && node.folded) {
			TreeNode child = node.lastChild;
			if (child == null)
				break;
			node = child;
		}
		return node;
	}

	/**
	 * Walks forward from the node at markStart through at most pages + 1 rows and returns the step
	 * at which it meets the node of the form's current row; returns -1 if that node is not met or
	 * markStart has no node.
	 */
	private int indexOfCurrent(int markStart) {
		TreeNode start = getNode(markStart);
		TreeNode end = getNode(context.getForm().getCurrentRow());
		for (int i = 0; i < context.getForm().getPages() + 1 && start != null; ++i, start = start.nextNode()) {
			if (start == end)
				return i;
		}
		return -1;
	}

	/**
	 * Appends after the current last root or the parent's last child, with the given index (-1 for
	 * the next free one), and sets both flags directly without running the change hooks.
	 */
	public TreeNode insertNode(TreeNode parent, boolean folded, boolean marked, int index) {
		TreeNode node = this.insertAt(parent, (parent == null ? lastRoot : parent.lastChild), index);
		node.marked = marked;
		node.folded = folded;
		return node;
	}

	public int indexOfNeighbor(boolean forward) {
		int curIndex = context.getForm().getCurrentRow();
		return findNeighbor(forward, curIndex);
	}

	public int getCount () {
		return count;
	}

	/**
	 * Passes count + 1 to the default control's clearRow, so it must run after count changes.
	 */
	protected void updateRowCount() {
		this.context.getForm().getDefaultControl().clearRow(this.count + 1);
	}

	protected TreeNode getNode(int index) {
		return this.nodesById.get(index);
	}

	/**
	 * Returns -1 when the index is unknown or the node is a root.
	 */
	public int getParentIndex(int index) {
		TreeNode child = getNode(index);
		if (child != null) {
			TreeNode parent = child.parent;
			if (parent != null)
				return parent.index;
		}
		return -1;
	}

	/**
	 * Previous row in display order; returns 0, not -1, when there is none or the index is
	 * unknown.
	 */
	public int getPrevIndex(int index) {
		TreeNode child = getNode(index);
		if (child != null) {
			TreeNode node = child.prevNode();
			if (node != null)
				return node.index;
		}
		return 0;
	}

	public boolean hasChildren(int index) {
		TreeNode parent = getNode(index);
		return (parent != null && parent.firstChild != null);
	}

	public boolean isMarked(int index) {
		TreeNode node = getNode(index);
		return node.marked;
	}

	public boolean isFolded(int index) {
		TreeNode node = getNode(index);
		return (node != null ? node.folded : false);
	}

	public void setCurrent(int index) {
		this.current = getNode(index);
	}

	/**
	 * Runs UnfoldVisitor, calling onUnfold on the node and all its descendants; if the node is a
	 * first child or the first root, its later siblings and their subtrees are visited too.
	 */
	public void visitSubtree(int index) {
		TreeNode parent = getNode(index);
		if (parent != null)
			parent.accept(new UnfoldVisitor());
	}

	public TreeNode getCurrent() {
		return this.current;
	}

	/**
	 * Removes the node with its whole subtree; its later siblings stay.
	 */
	public void removeNode(int index) {
		TreeNode node = getNode(index);
		if (node != null)
			node.removeSubtree();
	}

	/**
	 * Sets folded on every ancestor from the parent up to the root and runs onUnfold for each
	 * ancestor whose flag was not already set; the node itself is left unchanged.
	 */
	public void foldFollowing(int index) {
		TreeNode node = getNode(index);
		while (node != null) {
			node = node.parent;
			if (node == null)
				break;
			if (node.folded == false)
				node.setFoldedAndVisit(true, true);
		}
	}

	/**
	 * Removes every child of the node, each with its subtree, because refreshIndices removes the
	 * first child and all siblings after it.
	 */
	public void refreshChildIndex(int index) {
		TreeNode node = getNode(index);
		if (node != null) {
			TreeNode child = node.firstChild;
			if (child != null)
				child.refreshIndices();
		}
	}

	/**
	 * Counts the node's ancestors: a root gives 0, a child of a root gives 1, and an unknown index
	 * gives 0.
	 */
	public int countSiblings(int index) {
		TreeNode child = getNode(index);
		int count = 0;
		while (child != null) {
			child = child.parent;
			if (child == null)
				break;
			count++;
		}
		return count;
	}

	/**
	 * createNode supplies the node; this method only numbers and registers it. With index -1 and
	 * count 4, the node gets index 5 and count becomes 5. An explicit index that is already in use
	 * replaces the older map entry.
	 */
	private TreeNode insertAt(TreeNode parent, TreeNode sibling, int index) {
		TreeNode node = createNode(parent, sibling);
		if (index == -1)
			index = this.count + 1;
		node.index = index;
		++this.count;
		this.nodesById.put(index,node);
		return node;
	}

	/**
	 * Sets the node's folded flag to the marked argument and runs onUnfold only when inactive is
	 * true.
	 */
	public void setFlags(int index, boolean marked, boolean inactive) {
		TreeNode node = getNode(index);
		if (node != null)
			node.setFoldedAndVisit(marked, inactive);
	}

	// scope: E = relatives of the start node, T = whole tree, P = current page, R = next/previous row
	public int navigate(char action, char scope, int startIndex) {
		// Returns the index of the target row, or of the start node when the move finds nothing;
		// returns -1 only when the start index has no node.
		TreeNode start;
		if (startIndex == 0)
			start = getNode(context.getForm().getCurrentRow());
		else
			start = getNode(startIndex);
		TreeNode result = null;
		if (start != null) {
			int formBlockPages = context.getForm().getPages();
			if (scope == 'E') {
				if (action == 'A') {
					result = start.parent;
				} else if (action == 'F') {
					result = start.firstChild;
				} else if (action == 'V') {
					result = start.prevSibling;
				} else if (action == 'X') {
					result = start.nextSibling;
				} else {
					CommonUtils.assertTrue(false);
				}
			} else if (scope == 'T') {
				if (action == 'B') {
					if (count > 0)
						result = firstRoot;
				} else if (action == 'E') {
					result = lastUnfoldedRoot();
				}
			} else if (scope == 'P') {
				// The form's current row is taken as the page's first row and its page count as
				// the page height. Example: with 10 rows per page and the current row at offset 9,
				// N walks 10 rows on from the start node; at any other offset it goes to the
				// page's last row, 9 rows after markStart.
				int markStart = context.getForm().getCurrentRow();
				int indexOfCurrent = indexOfCurrent(markStart);
				if (markStart > 0) {
					if (action == 'B') {
						result = getNode(markStart);
					} else if (action == 'E') {
						result = walk(getNode(markStart), 'N', formBlockPages - 1);
					} else if (action == 'N') {
						if (indexOfCurrent == formBlockPages - 1)
							result = walk(start, action, formBlockPages);
						else
							result = walk(getNode(markStart), 'N', formBlockPages - 1);
					} else if (action == 'P') {
						if (indexOfCurrent == 0)
							result = walk(start, action, formBlockPages);
						else
							result = getNode(markStart);
					}
				}
			} else if (scope == 'R') {
				if (action == 'N') {
					result = start.nextNode();
				} else if (action == 'P') {
					result = start.prevNode();
				}
			}
			// A missing parent, child, sibling or row falls back to the start node, so a found
			// start always yields a valid index.
			if (result == null)
				result = start;
			return result.index;
		}
		return -1;
	}

	/**
	 * Moves up to steps rows forward (N) or back (P) and stops at the last existing node when rows
	 * run out. Example: from A with steps 3 and only B after it, start becomes null on the second
	 * step and prev, which is B, is returned. Any other action trips the assertion and does not
	 * move.
	 */
	protected TreeNode walk(TreeNode start, char action, int steps) {
		TreeNode prev = start;
		for (int i = 0; i < steps; ++i) {
			if (start != null) {
				TreeNode node;
				if (action == 'N') {
					node = start.nextNode();
				} else if (action == 'P') {
					node = start.prevNode();
				} else {
					CommonUtils.assertTrue(false);
					prev = start;
					continue;
				}
				prev = start;
				start = node;
			}
		}
		
		if (start != null) {
			return start;
		} 

		return prev;
	}

	/**
	 * True only when the node at index is a strict ancestor of the node at otherIndex; a node does
	 * not count as its own descendant.
	 */
	public boolean isDescendantOf(int index, int otherIndex) {
		TreeNode child = getNode(otherIndex);
		while (child != null) {
			child = child.parent;
			if (child == null)
				break;
			if (child.index == index)
				return true;
		}
		return false;
	}

	public void setFolded(int index, boolean value) {
		getNode(index).setSelected(value);
	}

	/**
	 * Adds a node under parentIndex (0 or less means a root), right after afterIndex, or first
	 * among its siblings when afterIndex is 0 or less; afterIndex must share that parent. The node
	 * always gets the next free index and is marked. When visible, the parent is set folded with
	 * onUnfold run, and the node's own folded flag is cleared.
	 */
	public TreeNode addNode(int parentIndex, int afterIndex, boolean visible) {
		TreeNode parent = parentIndex > 0 ? getNode(parentIndex) : null;
		TreeNode insertAfter = null;
		if (afterIndex > 0) {
			insertAfter = getNode(afterIndex);
			CommonUtils.assertTrue(insertAfter.parent == parent);
		}
		TreeNode node = insertAt(parent, insertAfter, -1);
		node.onDetach();
		if (visible) {
			if (parent != null)
				parent.setFoldedAndVisit(true, true);
			node.setFoldedAndVisit(false, true);
		}
		node.setSelected(true);
		updateRowCount();
		return node;
	}

	/**
	 * Unregisters all descendants through RemoveVisitor, starting at the first child so that its
	 * siblings are covered too, then unlinks the node itself; the descendants stay linked but can
	 * no longer be found by index.
	 */
	public void deleteNode(int index) {
		TreeNode node = getNode(index);
		TreeNode child = node.firstChild;
		if (child != null)
			child.accept(new RemoveVisitor());
		node.unlink();
	}

	/**
	 * Forward tries the next sibling, then the previous sibling, then the parent; backward tries
	 * the previous sibling, then the parent, then the next sibling. Returns -1 when none exists.
	 */
	public int findNeighbor(boolean forward, int index) {
		TreeNode node = getNode(index);
		TreeNode neighbor;
		if (forward) {
			neighbor = node.nextSibling;
			if (neighbor == null)
				neighbor = node.prevSibling;
			if (neighbor == null)
				neighbor = node.parent;
		} else {
			neighbor = node.prevSibling;
			if (neighbor == null)
				neighbor = node.parent;
			if (neighbor == null)
				neighbor = node.nextSibling;
		}
		if (neighbor == null)
			return -1;
		return neighbor.index;
	}

	public void onStateChanged(boolean selected) {
	}

	/**
	 * Removes roots one by one, each with its subtree, until firstRoot is null, then resets count
	 * and refreshes the row count.
	 */
	public void clear() {
		TreeNode checkRoot;
		while ((checkRoot = firstRoot) != null)
			removeNode(checkRoot.index);
		count = 0;
		updateRowCount();
		firstRoot = null;
		lastRoot = null;
		CommonUtils.assertTrue(current == null);
		current = null;
		CommonUtils.assertTrue(bounds == null);
		bounds = null;
	}

	protected abstract TreeNode createNode(TreeNode parent, TreeNode insertAfter);

	public class IntPair {
		public int first;
		public int second;

		public IntPair(int first, int second) {
			this.first = first;
			this.second = second;
		}
	}
	
	/**
	 * Calls onUnfold on each visited node before its children are visited.
	 */
	public class UnfoldVisitor extends NodeVisitor {
		
		public UnfoldVisitor () {
		}
		
		@Override
		public void onExit(NodeTree.TreeNode node, int depth) {
			node.onUnfold();
		}

		@Override
		public void onEnter(NodeTree.TreeNode node, int depth) {
		}
	}

	/**
	 * Callbacks for acceptWithDepth; setting stopped ends the traversal at its next check.
	 */
	public abstract class NodeVisitor {
		public boolean stopped;

		public abstract void onEnter(NodeTree.TreeNode node, int depth);

		public abstract void onExit(NodeTree.TreeNode node, int depth);
	}

	/**
	 * Drops each visited node from nodesById without touching its links.
	 */
	public class RemoveVisitor extends NodeVisitor {

		public RemoveVisitor() {
		}

		@Override
		public void onExit(NodeTree.TreeNode node, int depth) {
		}

		@Override
		public void onEnter(NodeTree.TreeNode node, int depth) {
			node.unregister();
		}
	}

	public class TreeNode {
		public boolean marked;
		public boolean folded;
		public TreeNode firstChild;
		public TreeNode lastChild;
		public TreeNode nextSibling;
		public int index;
		public TreeNode parent;
		public TreeNode prevSibling;
		protected NodeTree owner;

		/**
		 * Links the node into the tree as soon as it is built, so owner must be set before
		 * insertInto runs.
		 */
		public TreeNode(NodeTree owner, TreeNode parent, TreeNode insertAfter) {
			this.owner = owner;
			this.insertInto(parent, insertAfter);
		}

		/**
		 * Links this node after insertAfter among the children of parent, or among the roots when
		 * parent is null; a null insertAfter puts it first. Updates firstChild and lastChild, or
		 * firstRoot and lastRoot, when the node lands at either end.
		 */
		public void insertInto(TreeNode parent, TreeNode insertAfter) {
			this.parent = parent;
			if (parent != null) {
				if (parent.firstChild == null) {
					parent.lastChild = this;
					parent.firstChild = this;
				} else {
					CommonUtils.assertTrue(parent.lastChild != null);
					if (insertAfter == null) {
						TreeNode firstChild = parent.firstChild;
						parent.firstChild = this;
						this.setNextSibling(firstChild);
					} else {
						TreeNode nextForInsert = insertAfter.nextSibling;
						insertAfter.setNextSibling(this);
						if (nextForInsert != null) {
							this.setNextSibling(nextForInsert);
						} else {
							parent.lastChild = this;
						}
					}
				}
			} else {
				NodeTree owner = this.owner;
				TreeNode firstRoot = owner.firstRoot;
				if (firstRoot == null) {
					owner.firstRoot = this;
					owner.lastRoot = this;
				} else if (insertAfter == null) {
					this.setNextSibling(firstRoot);
					owner.firstRoot = this;
				} else {
					CommonUtils.assertTrue(owner.lastRoot != null);
					TreeNode nextForInsert = insertAfter.nextSibling;
					insertAfter.setNextSibling(this);
					if (nextForInsert != null) {
						this.setNextSibling(nextForInsert);
					} else {
						owner.lastRoot = this;
					}
				}
			}
		}

		/**
		 * Detaches the node and drops it from the index map; count drops only when this node's
		 * index equals count. If the parent is left with no children, its folded flag is cleared
		 * and onUnfold runs.
		 */
		public void unlink() {
			this.detachFromSiblings();
			this.unregister();
			if (this.index == this.owner.count) {
				--this.owner.count;
				this.owner.updateRowCount();
			}
			TreeNode parent = this.parent;
			if (parent != null && parent.firstChild == null)
				parent.setFoldedAndVisit(false, true);
		}

		public void unregister() {
			int nodeId = this.index;
			this.owner.nodesById.remove(nodeId);
		}

		/**
		 * Removes this node and every later sibling, each with its subtree, because removeSubtree
		 * returns the next sibling.
		 */
		public void refreshIndices() {
			TreeNode node = this;
			while (node != null)
				node = node.removeSubtree();
		}

		/**
		 * Empties the children first: each pass removes the current first child with all its later
		 * siblings, then firstChild is checked again. Then it unlinks this node and returns its
		 * former next sibling.
		 */
		public TreeNode removeSubtree() {
			TreeNode child;
			for (; (child = this.firstChild) != null; child.refreshIndices())
				;
			TreeNode next = this.nextSibling;
			this.unlink();
			return next;
		}

		/**
		 * Rewires the neighbors and the parent's or owner's end pointers around this node; the
		 * node's own parent and sibling fields are kept, and unlink reads parent afterwards.
		 */
		private void detachFromSiblings() {
			if (this.parent != null) {
				if (this.prevSibling != null) {
					this.prevSibling.setNextSibling(this.nextSibling);
					if (this.nextSibling == null)
						this.parent.lastChild = this.prevSibling;
				} else {
					this.parent.firstChild = this.nextSibling;
					if (this.nextSibling == null) {
						this.parent.lastChild = null;
					} else {
						this.nextSibling.prevSibling = this.prevSibling;
					}
				}
			} else if (this.prevSibling != null) {
				this.prevSibling.setNextSibling(this.nextSibling);
				if (this.nextSibling == null)
					this.owner.lastRoot = this.prevSibling;
			} else {
				this.owner.firstRoot = this.nextSibling;
				if (this.nextSibling == null) {
					this.owner.lastRoot = null;
				} else {
					this.nextSibling.prevSibling = this.prevSibling;
				}
			}
		}

		/**
		 * First child if this node is folded and has children, else the next sibling, else the
		 * next sibling of the nearest ancestor that has one; null after the last row.
		 */
		public TreeNode nextNode() {
			if (this.folded) {
				TreeNode firstChild = this.firstChild;
				if (firstChild != null) {
					return firstChild;
				}
			}
			if (this.nextSibling != null) {
				return this.nextSibling;
			}
			for (TreeNode parent = this.parent; parent != null; parent = parent.parent) {
				if (parent.nextSibling != null) {
					return parent.nextSibling;
				}
			}
			return null;
		}

		/**
		 * The previous sibling's deepest last descendant reached through folded nodes, else the
		 * parent, else null.
		 */
		public TreeNode prevNode() {
			if (this.prevSibling != null) {
				TreeNode node = this.prevSibling;
				while (node.folded) {
					TreeNode lastChild = node.lastChild;
					if (lastChild == null)
						break;
					node = lastChild;
				}
				return node;
			}
			if (this.parent != null) {
				return this.parent;
			}
			return null;
		}

		/**
		 * Keeps the back-link consistent whenever a forward link is set.
		 */
		private void setNextSibling(TreeNode node) {
			this.nextSibling = node;
			if (node != null)
				node.prevSibling = this;
		}

		public void setFoldedAndVisit(boolean collapsed, boolean refresh) {
			this.folded = collapsed;
			if (refresh)
				this.onUnfold();
		}

		public void setSelected(boolean value) {
			this.marked = value;
			this.onFlagChanged();
		}

		public void accept(NodeVisitor visitor) {
			this.acceptWithDepth(visitor, 0);
		}

		/**
		 * Calls onExit before the children and onEnter after them. Only a first child or the first
		 * root loops over the later siblings, so each sibling is visited once at the same depth.
		 */
		protected void acceptWithDepth(NodeVisitor visitor, int depth) {
			boolean isFirstChild = this.parent != null && this == this.parent.firstChild || this == this.owner.firstRoot;
			if (visitor.stopped)
				return;
			visitor.onExit(this, depth);
			TreeNode child = this.firstChild;
			if (child != null)
				child.acceptWithDepth(visitor, depth + 1);
			if (visitor.stopped) {
				return;
			}
			visitor.onEnter(this, depth);
			if (visitor.stopped) {
				return;
			}
			if (isFirstChild) {
				TreeNode next = this.nextSibling;
				while (next != null) {
					if (visitor.stopped)
						break;
					next.acceptWithDepth(visitor, depth);
					next = next.nextSibling;
				}
			}
		}

		/**
		 * Subclass hooks; all three are empty here.
		 */
		public void onDetach() {
		}

		public void onFlagChanged() {
		}

		public void onUnfold() {
		}
	}
}
