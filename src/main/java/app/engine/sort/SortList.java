/*
 * Reads sort entries from ClientManager's shared XmlParser and keeps them in the order read. load
 * fetches tag names one at a time and hands each to parseTag until it returns false, which happens
 * at a null name or the closing sorts tag. Each sort element adds a SortEntry filled from its id
 * and dir attributes.
 */
package app.engine.sort;

import app.client.ClientManager;
import app.common.Logger;
import app.device.xml.XmlParser;
import app.gui.subform.Task;

import java.util.ArrayList;
import java.util.List;

public class SortList {
    private final List<SortEntry> sorts;

    public SortList() {
        sorts = new ArrayList<SortEntry>();
    }

    public void load(Task parent) {
        XmlParser reader
            = ClientManager.getInstance().getXmlReader();

        String tagName = reader.readTagName();
        while (parseTag(reader, tagName, parent))
            tagName = reader.readTagName();
    }

    public final boolean parseTag(XmlParser reader, String tagName,
        Task parent) {
        if (tagName == null)
            return false;

        // The opening tag only moves the reader just past its next '>'.
        if (tagName.equals("sorts")) {
            int pos = reader.getXml().indexOf(
                ">", reader.getPosition());
            reader.setPosition(++pos);
        } else if (tagName.equals("sort")) {
            // The entry is added before its attributes are read, so it stays in the list with
            // defaults even when no "/>" is found.
            SortEntry entry = new SortEntry();
            sorts.add(entry);

            int pos = reader.getXml().indexOf(
                "/>", reader.getPosition());
            if (pos != -1 && pos < reader.getXml().length()) {
                int token = reader.readText(pos).indexOf(
                    "sort");
                reader.skip("sort".length() + token);
                String result = reader.readText(pos);
                ArrayList<String> strings
                    = XmlParser.splitTokensDefault(result, "\"");
                applyAttributes(strings, entry);
                // Places the reader just after the "/>" closing this element.
                pos += 2;
                reader.setPosition(pos);
            }
        } else if (tagName.equals("/sorts")) {
            reader.skipTagEnd();
            return false;
        }
        // Tag names not handled above also return true, so loading goes on.
        return true;
    }

    /**
     * Takes tokens in name/value pairs: id="3" dir="D" gives id 3 and ascending false, since only
     * "A" counts as ascending; unknown names are logged and skipped.
     */
    private void applyAttributes(ArrayList<String> strings, SortEntry entry) {
        for (int i = 0; i < strings.size(); i += 2) {
            String key = strings.get(i);
            String name = strings.get(i + 1);

            if (key.equals("id")) {
                int id = XmlParser.parseIntTrimmed(name);
                entry.setId(id);
            } else if (key.equals("dir")) {
                entry.setAscending(name.equals("A"));
            } else {
                Logger.getInstance().logErrorDetailed(
                    String.format(
                        "Unrecognized attribute: '%1$s'",
                        key));
            }
        }
    }

    /**
     * An out-of-range index gives null rather than throwing: with two entries, index 2 or -1
     * returns null.
     */
    public final SortEntry getSort(int index) {
        return index < 0 || sorts == null || index >= sorts.size()
            ? null
            : sorts.get(index);
    }

    public final int size() {
        return sorts == null ? 0 : sorts.size();
    }

    public void addSort(SortEntry entry) {
        sorts.add(entry);
    }
}
