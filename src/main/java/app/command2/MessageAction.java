/*
 * Shows a message for a task, either as a blocking message box or in the task's own message
 * display. It can also log the message as an error, and by default it acknowledges through the
 * task's data source. The task is looked up by this action's task id, then by the calling task,
 * and last the client's current or default task is used. prepareMessage and applyDialogResult are
 * hooks that DialogAction overrides to set the title and style and to use the chosen button.
 */
package app.command2;

import app.client.ClientManager;
import app.data.query.TableForm;
import app.links.AttributeSetter;
import app.client.SyncSession.TaskMode;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.command3.CsvUtil;
import app.bridge.RuntimeFacade;
import app.common.Logger;
import app.common.MessageCatalog;
import app.device.xml.XmlParser;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;

public class MessageAction extends BaseTaskAction {

	public MessageAction() {
		super();
	}

	char display = '\0';
	char mode = '\0';
	protected String title;
	boolean errorLogAppend;
	String text;
	boolean ack = true;
	String callingTask;

	@Override
	public void setArgs(AttributeSetter currentTask) {
		final DataManager dm = DataManager.getInstance();
		Task task;
		if ((Task) dm.findTask(this.getName())!=null){
			task = (Task) dm.findTask(this.getName());
		} else {
			task = (Task) dm.findTask(callingTask);
		}
		if (task==null){
			task = ClientManager.getInstance().getCurrentTaskOrDefault();
		}
		// Logging happens before the empty-text check, so an empty text is still logged.
		if (errorLogAppend) { 
			Logger.getInstance().logErrorDetailed(text + ", program : " + 
					ClientManager.getInstance().getProgramName());
		}
		if (!TextUtils.isNullOrEmpty(text)){
			// 'B' shows a message box and 'S' uses the task's message display. Any other display
			// character shows nothing.
			if (display=='B'){
				String brackedMode = ClientManager.getInstance().getLanguageData().translate(text);
				TableForm form = null;
				if (task!=null && task.hasDisplayForm()) {
					form = (TableForm) task.getDisplayForm(); 
				} 
				// The holders start as 0 and an empty title, and prepareMessage fills them in
				// place.
				Holder<Integer> buttonStyle = new Holder<Integer>(0); 
				Holder<String> title = new Holder<String>(""); 
				prepareMessage(task, title, buttonStyle);
				int result = RuntimeFacade.messageBox(form, title.value, brackedMode, buttonStyle.value);
				applyDialogResult(task, result);
			} else if (display=='S'){
				if (task!=null) {
					task.showMessage(text);
				}
			}
		}
		// ack defaults to true and is cleared only by an ack attribute that parses to 0.
		if (ack){
			task.getDataSource().send(TaskMode.NO_TASKS_OR_COMMANDS);
		}
	}

	protected void applyDialogResult(Task task, int result) {
	}

	protected void prepareMessage(Task task, Holder<String> title , Holder<Integer> buttonStyle) {
		this.title = CsvUtil.getField(ClientManager.getInstance().resolveValue(MessageCatalog.brktabStopModeTitle),"EW",mode);
		String check = ClientManager.getInstance().getLanguageData().translate(this.title);
		title.value = check; 
		buttonStyle.value = 0;
		// Mode 'E' gives style 16; every other mode gives 48.
		buttonStyle.value |= (mode=='E')? 16:48;
	}

	@Override
	public void setAttribute(String attr, String value) {
		if (attr.equals("title")) {
			this.title = value;
		} else if (attr.equals("callingtask")){
			this.callingTask = value;
		} else if (attr.equals("errorLogAppend")) {
			this.errorLogAppend = XmlParser.toBoolean(value);
		} else if (attr.equals("text")){
			// an empty text comes as a single blank (XmlParser.splitTokens)
			this.text = value.equals(" ") ? "" : XmlParser.unescape( value);
		} else if (attr.equals("display")){
			this.display = value.charAt(0);
		} else if (attr.equals("mode")){
			this.mode = value.charAt(0);
		} else if (attr.equals("ack")){
			this.ack = XmlParser.parseIntTrimmed(value)!=0;
		} else 
			super.setAttribute(attr, value);
	}

}
