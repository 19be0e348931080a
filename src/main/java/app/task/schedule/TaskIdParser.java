/*
 * Turns taskDefinitionId elements of an XML document into TaskId objects and passes each one to
 * the listener given at construction. parse runs an XmlParser with this object as its listener,
 * and onResult ignores every other element.
 */
package app.task.schedule;

import app.bridge.CallbackHub;
import app.common.Listener;
import app.command3.XmlParser;

import com.prirara.java.elemnts.NamedValues;
import com.prirara.java.elemnts.NamedValuesList;

public class TaskIdParser implements Listener {

    public interface TaskIdListener {
        void onTaskId(TaskId taskId);
    }

    private final TaskIdListener listener;

    public TaskIdParser(TaskIdListener _listener) {
        listener = _listener;
    }

    public void parse(byte[] xml) {
        XmlParser parser = new XmlParser(this);
        parser.parseDocument(xml);
    }

    @Override
    public void onResult(String tag, String text, NamedValuesList attrs) {
        // Value comparison: this matches any string equal to the element name, interned or not.
        if ("taskDefinitionId".equals(tag)) {
            // Attributes that are missing keep 0 or false.
            int ctlIdx = 0, programIsn = 0, taskIsn = 0;
            boolean isPrg = false;
            for (NamedValues nv : attrs) {
                String attr = nv.getName();
                if (attr.equals("ctl_idx")) {
                    // A non-numeric value throws NumberFormatException, and no TaskId is delivered
                    // for that element.
                    ctlIdx = Integer.parseInt(attrs.getJoinedValues(attr));
                } else if (attr.equals("programIsn")) {
                    programIsn = Integer.parseInt(attrs.getJoinedValues(attr));
                } else if (attr.equals("taskIsn")) {
                    taskIsn = Integer.parseInt(attrs.getJoinedValues(attr));
                } else if (attr.equals("isPrg")) {
                    // Only the value 1 marks a program; any other number gives a task.
                    isPrg = Integer.parseInt(attrs.getJoinedValues(attr)) == 1;
                } else {
                    CallbackHub.logFine("There is no such tag in TaskDefinitionIdTable class. Insert case to TaskDefinitionIdTable.endElement() for: " + attr);
                }
            }
            // One listener call is made for each matching element, even one with no attributes,
            // which yields an id of all zeros that is not a program.
            TaskId taskId = new TaskId(ctlIdx, programIsn, taskIsn, isPrg);
            listener.onTaskId(taskId);
        }
    }
}
