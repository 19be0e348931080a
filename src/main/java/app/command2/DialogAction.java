/*
 * Extends the message flow with a dialog whose buttons, image and default button come from
 * attributes. The button the user chooses is written into a field resolved from the returnVal
 * reference.
 */
package app.command2;

import app.client.ClientManager;
import app.field.FieldDefinition;
import app.links.Operation;
import app.gui.subform.Task;
import app.device.xml.XmlParser;
import com.prirara.java.elemnts.Holder;

public class DialogAction extends MessageAction {

	public DialogAction() {
		super();
	}

	char buttons;
	char image;
	int defaultButton;
	String returnValue;
	FieldDefinition resolvedReturnValue;

	@Override
	protected void applyDialogResult(Task task, int result) {
		// Writes the result only when a task was found. The target field comes from
		// prepareMessage, which setArgs calls before this method.
		if (task!=null){
			Operation.setFieldInt (result, resolvedReturnValue);
		}
	}

	@Override
	protected void prepareMessage(Task task, Holder<String> title , Holder<Integer> buttonStyle) {
		title.value = ClientManager.getInstance().getLanguageData().translate(this.title);
		// The style is built by a bitwise OR of three parts, each taken from Operation: the button
		// code, the image code and the default-button flags.
		int code = buttonStyle.value = Operation.buttonsToCode(this.buttons);
		code |= Operation.imageCode(this.image);
		buttonStyle.value = code | Operation.defaultButtonFlags (this.defaultButton);
		// The return field is resolved only for a main-task reference. Otherwise
		// resolvedReturnValue keeps whatever value it held before.
		if (task!=null && Task.isMainTaskRef(this.returnValue)){
			resolvedReturnValue = Operation.dispatchTag(this.returnValue, task);
		}
	}


	@Override
	public void setAttribute(String attr, String value) {
		// For image and buttons, only the first character of the value is kept.
		if (attr.equals("image"))
			this.image = value.charAt(0);
		else if (attr.equals("buttons"))
			this.buttons = value.charAt(0);
		else if (attr.equals("defaultButton"))
			this.defaultButton = XmlParser.parseIntTrimmed(value);
		else if (attr.equals("returnVal"))
			this.returnValue = value;
		else 
			super.setAttribute(attr, value);
	}

}
