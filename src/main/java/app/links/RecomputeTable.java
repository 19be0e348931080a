/*
 * Reads a recompute element from the shared client XML reader. refillRecompute first reads the
 * taskid attribute to find the task. fillTable then loops over the child tags, building a fresh
 * Recompute for each fld element. Parsing stops at the closing recompute tag, at a null tag name
 * or at an unknown tag.
 */
package app.links;

import app.client.ClientManager;
import app.common.Logger;
import app.device.xml.XmlParser;
import app.field.DataView;
import app.gui.subform.DataManager;
import app.gui.subform.Task;

import lombok.SneakyThrows;

import java.util.ArrayList;

public class RecomputeTable {
    public RecomputeTable() {
    }

    /**
     * Expects the reader at the recompute start tag. The attribute text runs from just after the
     * word recompute to the next ">".
     */
    private Task readTaskId(XmlParser xmlReader) {
        // Read the task id
        int tagEnd = xmlReader.getXml().indexOf(">", xmlReader.getPosition());
        int tagPos = xmlReader.getXml().indexOf("recompute", xmlReader.getPosition()) + "recompute".length();

        // iterate through the attributes and handle them
        ArrayList<String> tokens = XmlParser.splitTokensDefault( xmlReader.getXml().substring(tagPos, tagEnd), "\"");
        Task task = null;
        for (int i = 0; i < tokens.size(); i += 2) {
            String name = tokens.get(i);
            String value = tokens.get(i + 1);
            // Without a taskid attribute the task stays null, and refillRecompute then throws.
            if (name.equals("taskid")) {
                task = (Task) DataManager.getInstance().getTaskById(value);
            } else {
                Logger.getInstance().logErrorDetailed( String.format("Unrecognized attribute: '%s'", name));
            }
        }

        // move xmlReader to after the recompute start tag:
        xmlReader.setPosition(ClientManager.getInstance().getXmlReader().getXml().indexOf(">", ClientManager.getInstance().getXmlReader().getPosition()) + 1);

        return task;
    }

    /**
     * SneakyThrows lets the checked Exception escape without a throws clause, so a missing task
     * ends the refill with it.
     */
    @SneakyThrows
    public void refillRecompute() {
        Task task = readTaskId(ClientManager.getInstance().getXmlReader());

        if (task != null) {
            Logger.getInstance().logDev("goes to refill recompute", new Object[0]);
            fillTable((DataView)task.getDataView(), task);
        } else {
            throw new Exception("in RecomputeTable.fillData() invalid task id: ");
        }
    }

    public void fillTable(DataView table, Task task) {
        boolean result;
        XmlParser source = ClientManager.getInstance().getXmlReader();

        do {
            result = parseTableTag(source, source.readTagName(), table, task);
        } while (result);
    }

    private boolean parseTableTag(XmlParser source, String tagName, DataView table, Task task) {
        if (tagName == null)
            return false;
        else if (tagName.equals("recompute"))
            source.setPosition(source.getXml().indexOf(">", source.getPosition()) + 1);

        else if (tagName.equals("fld")) {
            // Each Recompute reads one fld element, and it is kept only through the field that
            // refill attaches it to via setDataLink.
            new Recompute().refill(table, task);
        }
        else if(tagName.equals("/recompute")) {
            source.skipTagEnd();
            return false;
        }
        else {
            Logger.getInstance().logErrorDetailed("There is no such tag in <recompute>, add case to RecomputeTable.initInnerObjects for "+ tagName);
            return false;
        }

        return true;

    }

}
