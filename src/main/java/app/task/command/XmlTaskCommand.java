/*
 * Gathers what is needed to open a task from its XML source: a layout id, arguments, keys, tag
 * list, editor field and row index. These are set one by one through setters and
 * execute(ArgumentList), which only stores the arguments. run loads the layout's source, builds a
 * task URL and sends a single data command carrying all these values through TaskCommand.execute.
 * If the source cannot be loaded, an error status is shown on the parent of the task named by the
 * XML id.
 */
package app.task.command;

import app.task.schedule.TaskId;
import app.client.ClientManager;
import app.links.ArgumentList;
import app.command.element.CommandFactory;
import app.field.FieldDefinition;
import app.schema.load.SourceCache;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.common.MessageCatalog;

/**
 * A task command that opens a task by its xml source.
 */
public class XmlTaskCommand extends TaskCommand {

    private TaskId layout;

    private ArgumentList result;

    private boolean finished;
    private String taskKey;
    private String xmlId;
    private String tagList;

    private FieldDefinition editor;
    private int index;

    public XmlTaskCommand(TaskId id) {
        setLayout(id);
        setFinished(false);
        // Integer.MIN_VALUE means no row index was set.
        index = Integer.MIN_VALUE;
    }

    public void setLayout(TaskId id) {
        layout = id;
    }

    public ArgumentList getResult() {
        return result;
    }

    protected String getTaskKey() {
        return taskKey;
    }

    protected boolean isFinished() {
        return finished;
    }

    public FieldDefinition getEditor() {
        return editor;
    }

    public String getXmlId() {
        return xmlId;
    }

    public String getTagList() {
        return tagList;
    }

    public int getIndex() {
        return index;
    }

    public TaskId getLayout() {
        return layout;
    }

    /**
     * Shares only its name with TaskCommand.execute; this version stores the arguments and sends
     * nothing.
     */
    public void execute(ArgumentList result) {
        this.result = result;
    }

    public void setXmlId(String xmlId) {
        this.xmlId = xmlId;
    }

    public void setTagList(String name) {
        tagList = name;
    }

    public void setEditor(FieldDefinition field) {
        editor = field;
    }

    protected void setFinished(boolean finished) {
        this.finished = finished;
    }

    protected void setTaskKey(String key) {
        taskKey = key;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void run() {
        // Open the task if its source is available, else show an error on the parent task
        if (ClientManager.getInstance().getStateHolder().getSession().getSourceCache().ensureLoaded(getLayout())) {
            String taskUrl = buildTaskUrl(ClientManager.getInstance().getStateHolder().getSession().getSourceCache(), getLayout());
            // When no URL can be built, null is handed to execute in place of a data command.
            super.execute(taskUrl != null ? CommandFactory.createDataCommand(taskUrl, getResult(), getEditor(), isFinished(), getTaskKey(), getXmlId(), getIndex(), getTagList()) : null);
        } else {
            app.bridge.ClientManager.showStatus((Task) ((Task) DataManager.getInstance().getTask(getXmlId())).getParent(), MessageCatalog.cstioStrErr2, ClientManager.isStartedFromStudio());
        }
    }

    /**
     * Returns null when the cache has no name for the layout. Otherwise it wraps the name and the
     * cached content in a taskURL element; for example, name "A" and content "B" give <taskURL
     * xmlId="A" tagList="B"></taskURL>.
     */
    public static String buildTaskUrl(SourceCache cache, TaskId layout) {
        String xmlId = cache.getName(layout);
        if (xmlId == null) {
            return null;
        }
        return "<taskURL xmlId=\"" + xmlId + "\" tagList=\"" + cache.getContent(layout) + "\"></taskURL>";
    }

}
