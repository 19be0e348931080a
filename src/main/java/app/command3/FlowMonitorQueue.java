/*
 * Collects timestamped activity records in a queue and writes them out as XML. Each record method
 * first checks enabled and, except for information messages, one category flag, then queues an
 * ActivityRecord whose type letter, numeric id and message describe the event. fillData sets those
 * flags from a flwmtr_config element read through ClientManager's shared XmlParser. writeXml later
 * drains the queue into a flwmtr_msg element when reporting is on. One instance is shared through
 * getInstance until reset discards it.
 */
package app.command3;

import android.text.format.DateFormat;

import app.bridge.CharHandler;
import app.client.ClientManager;
import app.common.CommonUtils;
import app.common.DateUtils;
import app.common.Logger;
import app.device.xml.XmlParser;
import app.gui.subform.Direction;
import app.gui.subform.StepMode;
import app.links.Operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FlowMonitorQueue implements CharHandler {
    /**
     * Pending records; the record methods fill it and only writeXml drains it.
     */
    private final SyncQueue<ActivityRecord> queue;
    /**
     * taskEnabled gates onKeyPressed and recordEvent, taskFlowEnabled gates recordEventHandling,
     * recordPrefixSuffix and recordControlDetail, flowOpEnabled gates recordFlowOperation and
     * recordUpdate, and recomputeEnabled gates recordRecompute. All stay false until applyConfig
     * sets them.
     */
    private boolean taskEnabled, taskFlowEnabled, flowOpEnabled,
        recomputeEnabled;
    /**
     * Gates writeXml only; setEnabled keeps it equal to enabled, but setReporting can change it on
     * its own.
     */
    private boolean reporting;
    /**
     * Master switch checked by every record path, including information messages, which ignore the
     * category flags.
     */
    private boolean enabled;

    private FlowMonitorQueue() {
        queue = new SyncQueue<ActivityRecord>();
        new DateFormat();
    }

    private static FlowMonitorQueue instance;

    /**
     * Lazily creates the single instance, checking again inside the class lock so that two first
     * callers don't both construct one.
     */
    public static FlowMonitorQueue getInstance() {
        if (instance == null) {
            synchronized (FlowMonitorQueue.class) {
                if (instance == null) {
                    instance = new FlowMonitorQueue();
                }
            }
        }
        return instance;
    }

    /**
     * The next getInstance then builds a fresh object with an empty queue and every flag false;
     * records left in the old queue are not written by it.
     */
    public static void reset() {
        if (instance != null) {
            instance = null;
        }
    }

    @Override
    public final void onKeyPressed(Long num, char key) {
        if (!enabled || !taskEnabled)
            return;

        ActivityRecord record = new ActivityRecord(this, 'T', 8);

        String msg = null;
        switch (key) {
            case 'C':
                msg = "Task Mode Change - " + "Create";
                break;
            case 'D':
                msg = "Task Mode Change - " + "Delete";
                break;
            case 'M':
                msg = "Task Mode Change - " + "Modify";
                break;
            case 'E':
                msg = "Task Mode Change - " + "Query";
                break;
        }
        record.setInfo(msg);
        queue.add(record);
    }

    public boolean isReporting() {
        return reporting;
    }

    public final boolean isQueueEmpty() {
        return queue.isEmpty();
    }

    public void setReporting(boolean reporting) {
        this.reporting = reporting;
    }

    /**
     * Queues an 'R' record with id 31.
     */
    public final void recordRecompute(String value) {
        if (!enabled || !recomputeEnabled)
            return;

        ActivityRecord record =
            new ActivityRecord(this, 'R', 31);
        record.setInfo("Recomputes - " + value);
        queue.add(record);
    }

    /**
     * Passes straight to recordControlDetail, so it is gated by taskFlowEnabled: controlId picks
     * the message and id, and eventType 0 means start.
     */
    public final void recordControlEvent(int controlId, String value,
        int eventType) {
        recordControlDetail(controlId, value, eventType);
    }

    /**
     * Marker 0 gives a start message and 1 an end message; any other marker still queues an 'F' id
     * 20 record, just without info.
     */
    public final void recordEventHandling(String event, int marker) {
        if (!enabled || !taskFlowEnabled)
            return;

        ActivityRecord record
            = new ActivityRecord(this, 'F', 20);
        String info = null;
        switch (marker) {
            case 0:
                info = String.format("Starts handling event %s", event);
                break;
            case 1:
                info = String.format("Ends handling event %s", event);
                break;
        }

        if (info != null)
            record.setInfo(info);

        queue.add(record);
    }

    /**
     * Checks only enabled. Non-empty text gets the INFORMATION prefix, while empty text gives an
     * info attribute with an empty value, because setInfo skips only null.
     */
    private void appendInformation(String info) {
        if (!enabled)
            return;

        ActivityRecord record
            = new ActivityRecord(this, 'T', 41);
        StringBuilder sb = new StringBuilder("");
        boolean hasInfo = !info.equals("");

        if (hasInfo) {
            sb.append(" >> INFORMATION >> ");
            sb.append(info);
        }

        record.setInfo(sb.toString());
        queue.add(record);
    }

    public final void recordInformation(String info) {
        appendInformation(info);
    }

    /**
     * The element ends at the next "/>" after the reader's position. The reader skips past the tag
     * name, the text up to that end is split on double quotes into name/value tokens for
     * applyConfig, and the reader is then placed just after the "/>".
     */
    public final void fillData() {
        int pos;
        int token;

        final XmlParser reader = ClientManager.getInstance()
            .getXmlReader();

        pos
            = reader.getXml().indexOf("/>",
            reader.getPosition());
        // When no "/>" follows, the reader is not moved and only the error below is logged.
        if (pos != -1 && pos < reader.getXml().length()) {
            token = reader.readText(pos)
                .indexOf("flwmtr_config");
            reader.skip("flwmtr_config".length() + token);

            try {
                String text = reader.readText(pos);
                ArrayList<String> types = XmlParser.splitTokensDefault(
                    text, "\"");
                Logger.getInstance().logDev(
                    "in FlowMonitorQueue.FillData: " + CommonUtils.describeCollection(
                        types),
                    new Object[0]);

                applyConfig(types);
                pos += 2;
                reader.setPosition(pos);
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Logger.getInstance().logErrorDetailed(
            "in  FlowMonitorQueue.FillData() out of string bounds");
    }

    /**
     * Takes tokens in pairs, the name at an even index and its value at the next, so an odd count
     * makes the last get(i + 1) throw, which fillData catches. A later duplicate overrides an
     * earlier one, and enabled goes through setEnabled so that reporting follows it.
     */
    private void applyConfig(List<String> attrs) {
        for (int i = 0; i < attrs.size(); i += 2) {
            final String name = attrs.get(i);
            final String value = attrs.get(i + 1);
            Logger.getInstance().logDev(
                name + " value: " + value,
                new Object[0]);

            if (name.equals("task")) {
                taskEnabled = XmlParser.toBoolean(value);
            } else if (name.equals("taskflw")) {
                taskFlowEnabled = XmlParser.toBoolean(value);
            } else if (name.equals("recomp")) {
                recomputeEnabled = XmlParser.toBoolean(value);
            } else if (name.equals("flwop")) {
                flowOpEnabled = XmlParser.toBoolean(value);
            } else if (name.equals("enabled")) {
                setEnabled(XmlParser.toBoolean(value));
            } else {
                Logger.getInstance().logErrorDetailed(
                    "in FlowMonitorQueue"
                        + ".initElements(): unknown  attribute: "
                        + name);
            }
        }
    }

    /**
     * While the queue is empty or reporting is off, nothing is written and records stay queued.
     * Otherwise every queued record is drained into one flwmtr_msg element, each written as an act
     * element.
     */
    public final void writeXml(StringBuilder sb) {
        if (queue.isEmpty() || !isReporting())
            return;

        sb.append("\n   <flwmtr_msg>");
        ActivityRecord item;
        while (!queue.isEmpty()) {
            item = queue.take();
            item.appendXml(sb);
        }

        sb.append("</flwmtr_msg>");
    }

    /**
     * Also sets reporting to the same value and returns the previous enabled value so that callers
     * can restore it.
     */
    public final boolean setEnabled(boolean enable) {
        boolean prevValue = enabled;
        enabled = enable;
        setReporting(enable);
        return prevValue;
    }

    /**
     * Queues a 'T' id 7 record: markers 0 and 1 name the event, 2 reports propagation, and any
     * other marker leaves info out.
     */
    public final void recordEvent(String event, int marker) {
        if (!enabled || !taskEnabled)
            return;

        ActivityRecord record = new ActivityRecord(this, 'T', 7);
        String info = null;
        switch (marker) {
            case 0:
                info = ">>Starts " + event + " Event";
                break;
            case 1:
                info = "<<Ends Event" + event;
                break;
            case 2:
                info = "Event was propagated";
                break;
        }
        record.setInfo(info);
        queue.add(record);
    }

    /**
     * Marker 0 means start and any other value means end. For example, typeId 1002 with marker 1
     * queues an 'F' record with id 16 and "Ends Task Suffix"; an unknown typeId becomes the record
     * id itself, with no info.
     */
    public final void recordPrefixSuffix(int typeId, int marker) {
        if (!enabled || !taskFlowEnabled)
            return;

        int tag;
        String msg = null;

        switch (typeId) {
            case 1003:
                if (marker == 0) {
                    msg = "Starts Record Prefix";
                } else {
                    msg = "Ends Record Prefix";
                }
                tag = 15;
                break;
            case 1004:
                if (marker == 0) {
                    msg = "Starts Record Suffix";
                } else {
                    msg = "Ends Record Suffix";
                }
                tag = 16;
                break;
            case 1001:
                if (marker == 0) {
                    msg = "Starts Task Prefix";
                } else {
                    msg = "Ends Task Prefix";
                }
                tag = 15;

                break;
            case 1002:
                if (marker == 0) {
                    msg = "Starts Task Suffix";
                } else {
                    msg = "Ends Task Suffix";
                }
                tag = 16;
                break;
            default:
                tag = typeId;
                break;
        }

        ActivityRecord record = new ActivityRecord(this, 'F', tag);
        record.setInfo(msg);
        queue.add(record);
    }

    /**
     * markerId 1005 maps to id 18, 1006 and 1007 to 19, and 1008 to 119; any other markerId
     * becomes the id with no info. Only the start of a variable change gets the reason suffix:
     * 1008, "X" and 0 give "Starts Variable Change - X - Reason - Previous value".
     */
    public final void recordControlDetail(int markerId, String name,
        int marker) {
        if (!enabled || !taskFlowEnabled)
            return;

        String msg = null;
        int marker1;

        switch (markerId) {
            case 1005:
                if (marker == 0) {
                    msg = "Starts Control Prefix - ";
                } else {
                    msg = "Ends Control Prefix - ";
                }
                marker1
                    = 18;
                break;
            case 1006:
                if (marker == 0) {
                    msg = "Starts Control Suffix - ";
                } else {
                    msg = "Ends Control Suffix - ";
                }
                marker1
                    = 19;
                break;
            case 1007:
                if (marker == 0) {
                    msg = "Starts Control Verification for Control - ";
                } else {
                    msg = "Ends Control Verification for Control - ";
                }
                marker1
                    = 19;
                break;
            case 1008:
                if (marker == 0) {
                    msg = "Starts Variable Change - ";
                } else {
                    msg = "Ends Variable Change - ";
                }
                marker1
                    = 119;
                break;
            default:
                marker1 = markerId;
                break;
        }

        ActivityRecord record
            = new ActivityRecord(this, 'F', marker1);

        if (msg != null) {
            String info = msg + name;
            if (marker1 == 119
                && marker == 0) {
                info
                    = info
                    + " - Reason - Previous value";
            }
            record.setInfo(info);
        }

        queue.add(record);
    }

    /**
     * Builds "Flow - " plus op's description and a mode label. FAST and STEP label only the FORE
     * and BACK directions, so another direction adds nothing, and NONE is always labelled Step
     * Forward; an unknown mode is logged and nothing is queued.
     */
    public final void recordFlowOperation(Operation op, StepMode flowMode,
        Direction direction, boolean rulesPassed) {
        if (!enabled || !flowOpEnabled)
            return;

        final int tag = 41;

        ActivityRecord record = new ActivityRecord(this, 'T', tag);

        StringBuilder builder = new StringBuilder("Flow - ");
        op.describe(builder);
        builder.append(' ');

        switch (flowMode) {
            case FAST:
                if (direction == Direction.FORE) {
                    builder.append("(Fast Forward)");
                } else if (direction == Direction.BACK) {
                    builder.append("(Fast Backward)");
                }
                break;
            case STEP:
                if (direction == Direction.FORE) {
                    builder.append("(Step Forward)");
                } else if (direction == Direction.BACK) {
                    builder.append("(Step Backward)");
                }
                break;
            case NONE:
                builder.append("(Step Forward)");
                break;
            default:
                Logger.getInstance().logErrorDetailed(
                    "FlowMonitorQueue.addFlowFieldOperation"
                        + " unknown flow mode "
                        + flowMode);
                return;
        }

        // For example, "Flow - ... (Step Forward)[Not Executed]" when the rules did not pass.
        if (!rulesPassed)
            builder.append("[Not Executed]");

        record.setInfo(builder.toString());
        queue.add(record);
    }

    /**
     * Queues a 'T' id 41 record; marker 0 marks the start of an update and any other value the
     * end.
     */
    public final void recordUpdate(int marker) {
        if (!enabled || !flowOpEnabled)
            return;

        ActivityRecord msg
            = new ActivityRecord(this, 'T', 41);

        if (marker == 0)
            msg.setInfo("Starts Update");
        else
            msg.setInfo("Ends Update");

        queue.add(msg);
    }

    public final void recordInformationMessage(String info) {
        appendInformation(info);
    }

    /**
     * One queued entry holding a type letter, a numeric id, optional escaped info and the time it
     * was created, so the time shows when the event was recorded rather than when writeXml runs.
     */
    private class ActivityRecord {
        private String info;
        private int id;
        private String time;
        private char type;

        public ActivityRecord(FlowMonitorQueue queue, char type, int id) {
            this.type = type;
            this.id = id;
            stampTime();
        }

        private void stampTime() {
            // Hours, minutes, seconds and milliseconds only, with no date part.
            time = DateUtils.formatDate(new Date(), "HH:mm:ss:SSS");
        }

        /**
         * Escapes through XmlParser.escape before storing; null stays null, and appendXml then
         * omits the info attribute.
         */
        protected final void setInfo(String info) {
            this.info = info != null
                ? XmlParser.escape(info)
                : info;
        }

        public final void appendXml(StringBuilder sb) {
            sb.append("\n   ");
            sb.append("<act");
            sb.append(" type=\"").append(type).append("\"");
            sb.append(" id=\"").append(id).append("\"");
            if (info != null)
                sb.append(" info=\"").append(info).append("\"");
            sb.append(" time=\" ").append(time).append("\"");
            sb.append("/>");
        }
    }
}
