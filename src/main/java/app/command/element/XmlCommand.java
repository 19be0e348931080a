/*
 * Serializes a command as one command element: toXml writes the type, the subclass's attributes
 * and, by default, a focus list of open tasks, then closes the tag and adds an optional tail.
 * Subclasses supply getType and may override the hook methods to suppress output, drop the focus
 * list, add attributes or append text after the tag. A Holder passed to buildAttributes lets a
 * subclass ask for ">" instead of "/>" when it writes its own body.
 */
package app.command.element;

import app.client.ClientManager;
import app.command.CommandMarker;
import app.common.Logger;
import app.gui.subform.DataManager;
import app.gui.subform.MGData;
import app.gui.subform.Task;
import com.prirara.java.elemnts.Holder;

/**
 * Base class for commands serialized as XML.
 */
public abstract class XmlCommand implements CommandMarker {
    protected abstract String getType();
    protected boolean shouldEmit() { return true; }
    protected boolean hasFocusList() { return true; }
    protected String closingTail() { return ""; }
    protected String buildAttributes(Holder<Boolean> completeOutputTag) { return ""; }

    /**
     * Walks the tasks of the active data, skipping those without a form, those not cancelable and
     * offline ones, and joins the rest as name,focus pairs separated by '$', e.g.
     * focuslist="A,3$B,5"; when no task qualifies the attribute is omitted.
     */
    private String focusListXml() {
        StringBuilder xmlBuilder = new StringBuilder();
        try {
            MGData dataManager = DataManager.getInstance().getActiveData();
            int taskCount = dataManager.getTaskCount();
            Task currentTask = ClientManager.getInstance().getCurrentTaskOrDefault();
            boolean pre = false;

            for (int i = 0; i < taskCount; i++) {
                Task task = dataManager.getTask(i);

                if (task.getForm() == null || !task.isCancelable() || task.isOffline()) {
                    continue;
                }

                if (!pre) {
                    xmlBuilder.append(" focuslist=\"");
                    pre = true;
                } else {
                    xmlBuilder.append('$');
                }

                xmlBuilder.append(task.getName() + ",");
                xmlBuilder.append(task.getForm().getFocusValue());
            }

            if (pre) {
                xmlBuilder.append("\"");
            }

            if (currentTask != null && !currentTask.isOffline()) {
                xmlBuilder.append(" currFocusedTask=\"" + currentTask.getName() + "\"");
            }
        } catch (Exception e) {
            Logger.getInstance().logException(e);
        }

        return xmlBuilder.toString();
    }

    /**
     * Builds the XML representation of this command.
     * @return the XML string or null if this command should not be emitted
     */
    public String toXml() {
        if (!shouldEmit()) {
            return null;
        }

        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("\n   <command");
        xmlBuilder.append(" type=\"" + getType() + "\"");
        // Starts false; only a subclass setting it changes the ending to ">".
        Holder<Boolean> completeOutputTag = new Holder<>(false);
        xmlBuilder.append(buildAttributes(completeOutputTag));

        if (hasFocusList()) {
            xmlBuilder.append(focusListXml());
        }

        if (completeOutputTag.value) {
            xmlBuilder.append(">");
        } else {
            xmlBuilder.append("/>");
        }

        String tail = closingTail(); // null when there is none (ExecOperCommand without an execution stack)
        if (tail != null)
            xmlBuilder.append(tail);
        return xmlBuilder.toString();
    }
}
