/*
 * Receives element callbacks from XmlLoader: pushElement stacks each start tag's parameters, and
 * endElement pops the innermost ones and hands them, with the tag name and text, to the listener.
 */
package app.command3;

import app.common.Listener;
import app.common.XmlLoader;

import com.prirara.java.elemnts.NamedValuesList;

import java.util.Stack;

public class XmlParser {
    public XmlParser() {
	handler = null;
    }

    public XmlParser(Listener handler) {
	this.handler = handler;
    }

    public final void parseDocument(byte[] data) {
	XmlLoader loader = new XmlLoader(this);
	loader.parse(data, false);
    }

    /**
     * disableJavaUTF8 goes straight to XmlLoader; parseDocument always passes false.
     */
    public void parseBytes(byte[] data, boolean disableJavaUTF8) {
	XmlLoader loader = new XmlLoader(this);
	loader.parse(data, disableJavaUTF8);
    }

    public void pushElement(String name, NamedValuesList params) {
	stack.push(new NamedValuesList(params));
    }

    /**
     * The stack is popped only when a listener is set.
     */
    public void endElement(String tagName, String text) {
	// process accumulated parameters and call listener
	if (handler != null)
	    handler.onResult(tagName, text, stack.pop());
    }

    private Stack<NamedValuesList> stack = new Stack<NamedValuesList>();
    private Listener handler;
}
