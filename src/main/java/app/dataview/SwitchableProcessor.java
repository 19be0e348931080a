package app.dataview;

import app.client.ClientManager;
import app.command.CommandMarker;
import app.server.session.CommandHandler;
import app.gui.subform.Task;
import app.gui.subform.TaskHandler;
import app.command3.ConfigValue;

/**
 * Passes commands to the simple processor, the data view processor or the task's default processor.
 */
public class SwitchableProcessor extends DataProcessor {

    /**
     * Flags that choose which processor receives the commands.
     */
    private boolean useDataView;
    private boolean useSimple;
    private boolean forwardOnly;
    private CommandHandler simpleProcessor;
    private RowController dataViewProcessor;

    public SwitchableProcessor(Task t) {
        super(t);
        simpleProcessor = new CommandHandler(t);
        dataViewProcessor = new RowController(t);
        dataViewProcessor.setSourceData(ClientManager.getInstance().getStateHolder());
    }

    private TaskHandler getNavigator() {
        return view.getView();
    }

    public void setUseDataView(boolean b) {
        useDataView = b;
    }

    public void setForwardOnly(boolean b) {
        forwardOnly = b;
    }

    public void setUseSimple(boolean b) {
        useSimple = b;
    }

    /**
     * The simple processor wins over the data view processor. With neither flag set, the
     * navigator's context processor is used.
     */
    public DataProcessor selectProcessor() {
        if (useSimple) {
            return simpleProcessor;
        }
        else if (useDataView) {
            return dataViewProcessor;
        }
        else {
            return defaultProcessor();
        }
    }

    public boolean isUseDataView() {
        return useDataView;
    }

    public boolean isForwardOnly() {
        return forwardOnly;
    }

    public RowController getDataViewProcessor() {
        return dataViewProcessor;
    }

    public CommandHandler getSimpleProcessor() {
        return simpleProcessor;
    }

    DataProcessor defaultProcessor() {
        return this.getNavigator().getContext(view);
    }

    @Override
    public ConfigValue execute(CommandMarker command) {
        return selectProcessor().execute(command);
    }

    /** The processor that runs the task's commands now. */
    public DataProcessor getProcessor() {
        return selectProcessor();
    }

    /** The processor that sends commands on to the server. */
    public DataProcessor getStore() {
        return simpleProcessor;
    }

    public DataProcessor getRemoteCommandsProcessor() {
        return simpleProcessor;
    }

    public DataProcessor getExecutor() {
        return selectProcessor();
    }

    /** The processor of the task's local data view. */
    public RowController getViewProcessor() {
        return dataViewProcessor;
    }

    public RowController getRowController() {
        return dataViewProcessor;
    }

    /** The task's data is its own, not a parent task's. */
    public boolean isRoot() {
        return view.isRoot();
    }

    /** Transactions are kept by the local data view. */
    public boolean isTransactional() {
        return selectProcessor() == dataViewProcessor;
    }

    public void addCommand(CommandMarker command) {
        execute(command);
    }

    public void dispatchCommand(CommandMarker command) {
        execute(command);
    }

    public int getCurrentIndex() {
        return getRowCount();
    }
}
