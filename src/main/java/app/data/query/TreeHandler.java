/*
 * Builds RecordTree nodes from parsed XML: a tree element selects the task's tree, and a stack of
 * parents makes each nested node element a child of the one enclosing it. A tree element must come
 * before its nodes, since node handling uses the tree it selects.
 */
package app.data.query;

import app.command3.XmlParser;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.task.schedule.BaseTask;

import com.prirara.java.elemnts.NamedValuesList;
import com.torrazo.unipaas.management.gui.NodeTree;

import java.util.Stack;

public class TreeHandler extends XmlParser {
	private RecordTree tree;
	private Stack stack2 = new Stack();

	@Override
	public void pushElement(String name, NamedValuesList attrs) {
		if (name.equals("tree")) {
			String taskId = attrs.getJoinedValues("taskid");
			BaseTask context = (Task) DataManager.getInstance().getTask(taskId);
			RecordTree tree = ((RecordTree) context.getForm().getNodeTree() != null) ? (RecordTree) context.getForm().getNodeTree() : new RecordTree(context);
			this.tree = tree;
			NodeTree.TreeNode node = tree.getCurrent();
			// Pushing the current node makes this load's top-level nodes its children; the tree
			// element's end pops it again.
			if (node != null)
				stack2.push(node);
		} else if (name.equals("node")) {
			NodeTree.TreeNode parent = (NodeTree.TreeNode) (stack2.size() == 0 ? null : stack2.peek());
			int recordId = getIntAttribute(attrs, "id");
			boolean marked = attrs.getJoinedValues("children_retrieved").equalsIgnoreCase("1");
			boolean folded = attrs.getJoinedValues("expand").equalsIgnoreCase("1");
			NodeTree.TreeNode node = tree.createNode(parent, recordId, folded, marked, -1);
			stack2.push(node);
		}
	}

	@Override
	public void endElement(String tagName, String data) {
		if (tagName.equals("node")) {
			stack2.pop();
		} else if (tagName.equals("tree")) {
			if (stack2.size() != 0)
				stack2.pop();
			tree.lastUnfoldedRoot();
		}
	}

	private static int getIntAttribute(NamedValuesList attrs, String name) {
		String t = attrs.getJoinedValues(name);
		// A missing id gives 0; a non-numeric value makes parseInt throw NumberFormatException.
		return t != null ? Integer.parseInt(t) : 0;
	}
}
