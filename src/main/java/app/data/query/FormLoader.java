/*
 * Collects a task's form definitions and attaches the chosen one as its layout. load scans tags
 * from the style provider, storing each form element's text in order until the closing forms tag,
 * which also gives a subform view a state snapshot. openForm then picks a one-based version and
 * has the client XML reader parse that text while the task attaches its layout to the form
 * listener.
 */
package app.data.query;

import app.PaddedList;
import app.client.ClientManager;
import app.device.xml.XmlParser;
import app.gui.subform.Task;
import app.gui.subform.SubformHandler;
import com.torrazo.unipaas.management.gui.Form;

public class FormLoader {

	private Task row;
	/**
	 * Version n is stored at index n - 1; each load replaces the list.
	 */
	protected PaddedList forms;
	private Form listener;

	public FormLoader(Task row, Form listener) {
		this.row = row;
		this.listener = listener;
	}

	private void refreshItems()
	{
		// Only SubformHandler views get getStateSnapshot.
		if (row.getView() instanceof SubformHandler)
		{
			row.getStateSnapshot();		
		}
	}

	public void load() {
		// The loop runs until parseFormTag sees a null tag name or the closing forms tag.
		forms = new PaddedList();
		XmlParser reader = app.bridge.ClientManager.getStyleProvider();
		String tagName;
		while (parseFormTag(tagName = reader.readTagName()));			
	}
	
	public int getCount(){
		return forms.size();
	}

	public void openForm(int ver) {
		String formExp = getForm(1); // default form version
		// Out-of-range versions, including 0 and negatives, keep form 1: with three forms, 2 picks
		// the second and 5 falls back to the first. With no forms, formExp stays null and nothing
		// is attached.
		if (ver > 0 && ver <= getCount())
			formExp = getForm(ver);
		
		if (formExp != null) {
			// The reader's state is pushed so reset can point it at the form text, and popState
			// restores the outer parse afterwards.
			ClientManager.getInstance().getXmlReader().pushState();
			ClientManager.getInstance().getXmlReader().reset(formExp);
			row.attachLayoutTo(listener);
			ClientManager.getInstance().getXmlReader().popState();
		}
	}

	private boolean parseFormTag(String tagName) {
		if (tagName == null)
			return false;
		
		XmlParser reader = app.bridge.ClientManager.getStyleProvider();
		// The opening forms tag only moves past its '>' and then ends with true.
		if (tagName.equals("forms"))
			reader.setPosition(reader.getXml().indexOf(">", reader.getPosition()) + 1);

		if (tagName.equals("form")) {
			String formValue = ClientManager.getInstance().getXmlReader().readElement();
			forms.add(formValue);
		} else if (tagName.equals("/form")) {
			reader.skipTagEnd();
		} else if (tagName.equals("/forms")) {
			// Refresh failures are printed; the closing tag is still skipped and loading ends.
			try {
				refreshItems();
			} catch (Exception e) {
				e.printStackTrace();
			}
			reader.skipTagEnd();
			return false;
		}
		// Any other tag name is ignored and scanning continues.
		return true;
	}

	public String getForm(int ver) {
		return (ver > 0 && ver <= getCount()) ? (String) forms.get(ver - 1) : null;
	}

}
