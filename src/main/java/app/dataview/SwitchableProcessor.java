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
        dataViewProcessor.setSourceData(ClientManager.getInstance().getCacheManager());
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
}
