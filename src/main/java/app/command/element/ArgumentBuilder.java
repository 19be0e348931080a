/*
 * Collects XML attribute text for one command in a single buffer: every append writes name="value"
 * with a leading space, and build returns all text written so far. Helper methods either translate
 * task ids through DataManager or skip their attribute on a sentinel: ditidx at Integer.MIN_VALUE,
 * realRefresh at StartMode.NONE, closeSubformOnly when false.
 */
package app.command.element;

import app.common.StartMode;
import app.gui.subform.DataManager;
import com.prirara.java.elemnts.Holder;

import java.util.Map;

class ArgumentBuilder {
    /**
     * Shared by every append call; build does not clear it, so a second build returns the same
     * text plus anything appended in between.
     */
    StringBuilder buffer = new StringBuilder();

    public String build() {
        return buffer.toString();
    }

    public void appendFieldId(int fieldId) {
        appendAttribute("fieldid", fieldId);
    }

    public void appendKey(int gid) {
        appendAttribute("key", gid);
    }

    public void appendMagicEvent(int eventId) {
        appendAttribute("magicevent", eventId);
    }

    public void appendTaskId(String taskId) {
        appendAttribute("taskid", DataManager.getInstance().translate(taskId));
    }

    public void appendDitIdx(int ditIdx) {
        // Integer.MIN_VALUE means no index; any larger value is written, including 0 or -1, e.g.
        // ditidx="0".
        if (ditIdx > Integer.MIN_VALUE) {
            appendAttribute("ditidx", ditIdx);
        }
    }

    public void appendCacheFiles(Map<String, String> cacheFiles,
                                 Holder<Boolean> requiresPreprocessing,
                                 boolean enableHttps) {
        if (enableHttps) {
            buffer.append(" isAccessingServerUsingHTTPS=\"Y\"");
        }

        // With at least one entry the builder ends the opening tag, writes one cacheFileInfo child
        // per entry and starts "</command" without its ">"; setting the holder makes
        // XmlCommand.toXml append that ">" instead of "/>".
        if (cacheFiles != null && cacheFiles.size() > 0) {
            requiresPreprocessing.value = true;
            buffer.append(" shouldPreProcess=\"Y\"");
            buffer.append(">\n");

            for (Map.Entry<String, String> entry : cacheFiles.entrySet()) {
                buffer.append("      <");
                buffer.append("cacheFileInfo ");
                buffer.append("serverPath=\"" + entry.getKey() + "\" ");
                buffer.append("timeStamp=\"" + entry.getValue() + "\"");
                buffer.append("/>\n");
            }

            buffer.append("   </command");
        }
    }

    public void appendRealRefresh(StartMode location) {
        if (location != StartMode.NONE) {
            appendAttribute("realRefresh", location.getCode());
        }
    }

    public void appendCloseSubform(boolean isSubformOnly) {
        if (isSubformOnly) {
            appendAttribute("closeSubformOnly", "1");
        }
    }

    public void appendAttribute(String name, String value) {
        buffer.append(" " + name + "=\"" + value + "\"");
    }

    public void appendAttribute(String name, int value) {
        buffer.append(" " + name + "=\"" + value + "\"");
    }

    public void appendAttribute(String name, char value) {
        buffer.append(" " + name + "=\"" + value + "\"");
    }
}
