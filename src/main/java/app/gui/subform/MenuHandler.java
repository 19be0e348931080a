/*
 * Applies menu changes sent as XML. save encodes the text, parses it with this object as the
 * listener, then closes the client windows. Each parsed "Menu" element sets the menus file of the
 * task it names.
 */
package app.gui.subform;

import android.util.Xml;

import app.client.ClientManager;
import app.command3.XmlParser;
import app.common.CommonUtils;
import app.common.Listener;
import app.common.Logger;

import com.prirara.java.elemnts.NamedValuesList;

public class MenuHandler implements Listener{
	private static MenuHandler instance = null;

	public static MenuHandler getInstance() {
		synchronized (MenuHandler.class) {
			if (instance == null) {
				instance = new MenuHandler();
			}
		}

		return instance;
	}
	
	/**
	 * 
	 * @param menuChanges Changes in menu
	 * @param encoding Encoding type
	 */
	public void save(String menuChanges, Xml.Encoding encoding){
		XmlParser xmlParser = new XmlParser(this);
		try {
			// The encoding's name picks the charset, and an unsupported name throws here.
			byte[] b = menuChanges.getBytes(encoding.toString());			
			xmlParser.parseBytes(b, true);
			// The windows are closed only after the whole text parses without an exception.
			ClientManager.getInstance().closeWindows();
		} catch (Exception e) {
			// Failures are logged and swallowed, so callers see no error.
			Logger.getInstance().logException(e);
		}
	}

	@Override
	public void onResult(String marker, String className, NamedValuesList result) {
		if(marker.equals("Menu")){
			String ctl = result.getJoinedValues("ctl_idx");
			int idx = Integer.parseInt(ctl);
			String menuURL = app.device.xml.XmlParser.unescape(result.getJoinedValues("MenuURL"));
			// The ctl_idx value is used as a task tag and searched across every MGData.
			Task t = DataManager.getInstance().getTask(idx);
			CommonUtils.assertTrue(t != null);
			t.setMenusFileName(menuURL);
		}		
	}
}
