/*
 * Platform command handler for browser and message box commands. A script runs only when the
 * registry object for target is an MgWebBrowser. A message box maps result.style to buttons and an
 * icon, and stores result in CoreApplication before the dialog is shown.
 */
package com.torrazo.unipaas.gui.low;

import com.torrazo.controls.MgWebBrowser;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.DialogHelper;

public class WebBrowserMethods extends PlatformCommandHandler {

  @Override
  public void readBrowserText() { // TODO Add support in readBrowserText
  }

  @Override
  public void executeBrowserScript() {
    MgWebBrowser browser;
    Object p = ControlRegistry.getInstance().get(target);
    if (p instanceof MgWebBrowser)
      browser = (MgWebBrowser) p;
    else
      browser = null;
    if (browser != null)
      browser.runJavascript(result.name);
  }

  @Override
  public void displayMessageBox() {
    int buttons = mapFlags(result.style);
    int icon = getMessageBoxIcon(result.style);
    CoreApplication.getInstance().g_mg_value = result;
    try {
      DialogHelper.showMessageDialog(buttons, icon);
    } catch (Exception e) {
    }
  }
}
