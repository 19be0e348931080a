/*
 * Loads expressions from the client XML reader into a map keyed by expression id, for
 * getExpression to look up.
 */
package app.expression;

import android.util.SparseArray;

import app.client.ClientManager;
import app.common.Logger;
import app.device.xml.XmlParser;
import app.gui.subform.Task;

public class ExpTable {

	private final SparseArray<Expression> expressions = new SparseArray<Expression>();

	public final void load(Task row) {
		XmlParser reader = ClientManager.getInstance().getXmlReader();
		String tagName;
		while (loadTag(reader, tagName = reader.readTagName(), row));
	}

	/**
	 * Each exp tag yields a new Expression filled from the reader, and append keeps the latest
	 * entry for a repeated id. The exptable tag skips past its '>', /exptable ends the scan, and
	 * any other tag is logged and also ends it.
	 */
	private boolean loadTag(XmlParser reader, String tagName, Task task) {
		if (tagName == null) {
			return false;
		} else if (tagName.equals("exp")) {
			Expression exp = new Expression();
			exp.fillData(task);
			expressions.append(exp.getId(), exp);
		} else if (tagName.equals("exptable")) {
			reader.setPosition(reader.getXml().indexOf(">", reader.getPosition()) + 1);
		} else if (tagName.equals("/exptable")) {
			reader.skipTagEnd();
			return false;
		} else {
			Logger.getInstance().logErrorDetailed("There is no such tag in ExpTable.initInnerObjects(): " + tagName);
			return false;
		}

		return true;
	}

	public final Expression getExpression(int id) {
		// Returns null for an id that was never loaded.
		return expressions.get(id);
	}
}
