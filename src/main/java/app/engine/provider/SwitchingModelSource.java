/*
 * Holds one SubformHandler and one DefaultTaskHandler, both built with the object, and picks
 * between them on each call from ClientStarter's current mode.
 */
package app.engine.provider;

import app.client.ClientStarter;
import app.client.ClientStarter.ClientMode;
import app.common.CommonUtils;
import app.gui.subform.DefaultTaskHandler;
import app.gui.subform.SubformHandler;
import app.gui.subform.TaskHandler;

public class SwitchingModelSource implements ModelSource {
    private TaskHandler localModel = new SubformHandler();
    private TaskHandler remoteModel = new DefaultTaskHandler();


    @Override
    public TaskHandler getModel() {
        // The mode must already be set when this runs. REMOTE gets the DefaultTaskHandler and any
        // other mode the SubformHandler.
        CommonUtils.assertTrue(ClientStarter.getMode()!=ClientMode.UNINITIALIZED);

        return ClientStarter.getMode() == ClientMode.REMOTE
            ? remoteModel
            : localModel;
    }
}
