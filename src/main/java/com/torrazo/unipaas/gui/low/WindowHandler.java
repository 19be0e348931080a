/*
 * Singleton dispatcher for window-level GUI commands. Only three commands act: startup position
 * and minimum size apply to MyForm controls, and setMenu installs a navigation drawer menu. Every
 * other override is empty, so those commands are accepted and dropped.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import app.common.CommonUtils;
import com.torrazo.controls.MyForm;
import com.torrazo.core.EmptyWindow;
import com.torrazo.unipaas.gui.GuiEnums.WindowPosition;
import com.torrazo.unipaas.gui.MenuStyle;
import com.torrazo.unipaas.management.gui.MgMenu;

public class WindowHandler extends GuiCommandDispatcher {
	private static WindowHandler instance;

	/**
	 * The lazy singleton accessor. It is not thread-synchronized.
	 */
	public static WindowHandler getInstance() {
		if (instance == null)
			instance = new WindowHandler();

		return instance;
	}

	private WindowHandler() {
		// init runs when getInstance first creates the instance.
		init();
	}

	@Override
	public void setStartupPosition(Command cmd) {
		// The control is found by target and view id, and any result that is not a form is
		// ignored.
		Object control = ControlRegistry.getInstance().getAt(cmd.target,
				cmd.viewId);
		if (control instanceof MyForm) {
			MyForm frm = (MyForm) control;
			// The form decides whether a startup position can still be applied; cmd.intValue is
			// mapped through WindowPosition.fromInt.
			if (frm.canApplyStartupPosition()) {
				// apply window position according to 'cmd'
				frm.setStartupPosistion(WindowPosition.fromInt(cmd.intValue));
			}
		}
	}

	@Override
	public void setMinSize(View control, int value, boolean isDialog, boolean primary) {
		if (control instanceof MyForm) {
			// primary chooses the dimension: true sets the minimum width, false the minimum
			// height.
			if (primary == true)
				control.setMinimumWidth(value);
			else
				control.setMinimumHeight(value);
		}
	}
	
	@Override
	public void deleteToolbar(Command cmd) {
	}

	@Override
	public void deleteToolbarItem(Command cmd) {
	}
	
	@Override
	public void deleteTreeNode(Command cmd) {	
	}
	
	@Override
	public void createTreeNode(Command cmd) {
	}
	
	@Override
	public void setHotTrack(Command cmd) {
	}

	@Override
	public void setExpanded(Command cmd) {	
	}

	@Override
	public void setShowButtons(Command cmd) {
	}

	@Override
	public void setLineVisible(Command cmd) {	
	}

	@Override
	public void setIconFileName(Command cmd) {
	}

	@Override
	public void moveTreeNode(Command cmd) {	
	}

	@Override
	public void setDefaultButton(Command cmd) {
	}
	
	@Override
	public void deleteMenuItem(Command cmd) {
	}
	
	@Override
	public void createMenu(Command cmd) {
	}
	
	@Override
	public void resetMenu(Command cmd) {	
	}
	
	@Override
	public void deleteMenu(Command cmd) {
	}
	
	@Override
	public void setTooltip(Command cmd) {	
	}

	@Override
	public void setChildrenRetrieved(Command cmd) {
	}
	
	@Override
	public void setStatusBarPaneWidth(Command cmd) {
		
	}
	
	@Override
	public void updateMenuVisibility(Command cmd) {
	}
	
	@Override
	public void createStatusBarItem(Command cmd) {
	}
	
	@Override
	public void createToolbar(Command cmd) {
	}
	
	@Override
	public void createToolbarItem(Command cmd) {	
	}
	
	@Override
	public void setMenu(Command cmd) {
		try {
			// Only navigation drawer menus are handled. The menu comes in cmd.listener, and the
			// source control's enclosing form supplies the EmptyWindow that owns the drawer.
			if (cmd.rowSource == MenuStyle.MENU_STYLE_NAVIGATION_DRAWER) {
				MyForm myForm = (MyForm) ViewUtils.findForm((View) ControlRegistry.getInstance().get(cmd.source));
				((EmptyWindow) myForm.getContext()).getNavigationDrawer().setNavigationDrawerMenu(
					(MgMenu) cmd.listener);
			}
		} catch (Exception e) {
			CommonUtils.printException(e,System.err);
			// The exception is printed to standard error, then rethrown to the caller.
			throw e;
		}
	}
	
	@Override
	public void setMenuEnable(Command cmd) {
		
	}

	@Override
	public void showFullRow(Command cmd) {
	}

	@Override
	public void executeLayout(Command cmd) {
	}
	
}
