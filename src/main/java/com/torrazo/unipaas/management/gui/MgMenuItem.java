package com.torrazo.unipaas.management.gui;

import app.bridge.CallbackHub;
import app.bridge.RuntimeFacade;
import app.task.schedule.BaseTask;
import app.cache.store.CacheManager;
import app.common.CommonUtils;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.gui.GuiCommand;
import com.torrazo.unipaas.gui.MenuHolder;
import com.torrazo.unipaas.gui.MenuStyle;
import com.torrazo.unipaas.gui.low.CtrlDimension;

import java.util.Collection;
import java.util.Iterator;

/**
 * Menu item class definition.
 * Platform independent menu item.
 */
public class MgMenuItem extends MenuHolder implements Cloneable
{ 
	private MgMenu menu; // parent menu this item belongs to
	private String text; // reference name, compared with the text passed to updateStateByText
	private int order2; // number among the visible items of the parent, -1 when unset
	
	/**
	 * Constructor for MgMenuItem, Menu bar, Menu, Separator
	 * @param _kind
	 * @param _menu
	 */
	public MgMenuItem(MenuItemKind _kind, MgMenu _menu)
	{
		super();

		setKind(_kind);
		setMenu(_menu);
		// -1 marks the order as unset, so the first setOrderIfUnset call takes effect and later
		// calls leave the number alone.
		order2 = -1;
	}
	
	/**
	 * Set the title of this item
	 * @param _title
	 * @param withRepaint - should we add repaint onto the queue
	 */
	public void setTitle(String _title, boolean withRepaint)
	{
		title = _title;
		if (withRepaint)
		{
			// The name shown to clients is the formatted title, while title keeps the raw text so
			// refreshTitle can format it again later.
			setName(CallbackHub.formatText(_title));
			notifyItemsSkipNull(getAllItems(false), GuiCommand.PROP_SET_TEXT, getName());
		}
	}


	/**
	 * Return true if the item has the given priority, is shown in the toolbar and is checked.
	 */
	private boolean matchesIndex(final int _priority)
	{
		boolean retCode = true;
			// All three conditions must hold: same priority, shown in the toolbar, and checked;
			// failing any one of them gives false.
			if ((getPriority() != _priority) ||
				(!showsImageToolbar()) ||
				(isChecked() == false))
				retCode = false;
		return retCode;
	}
	
	/**
	 * This method should be called whenever a menu item changes its status.
	 * It renumbers the items of the parent group, or of the whole menu.
	 */
	private void updateMenuState()
	{
		// A parent of kind MENU is cast to MgMenuGroup, so only that group is renumbered; an item
		// with no such parent makes the whole menu renumber.
		if (getParent() != null && getParent().getKind() == MenuItemKind.MENU)
			((MgMenuGroup)getParent()).updateItemNumbers(false);
		else 
			menu.renumberItems(false);
	}
	
	/**
	 * Say if the item is supposed to be added to the toolbar
	 */
	private boolean showsImageToolbar()
	{
		boolean retCode = true;
		
		// Don't add menu as a toolbar button
		if (getKind() != MenuItemKind.MENU)
		{
			// The image mode must include the toolbar
			if ((getImageMode() != ImageMode.MENU_IMAGE_TOOLBAR) &&
				(getImageMode() != ImageMode.MENU_IMAGE_BOTH))
				retCode = false;	
			else if (getLabel() == null && getOrder() <= 0)
				retCode = false; // no name; no picture
		}
		else 
			retCode = false;
		return retCode;
	}

	/**
	 * Set the menu of this item and of all its sub items.
	 */
	public void setMenuRecursively(MgMenu _menu)
	{
		setMenu(_menu);
		if (this instanceof MgMenuGroup)
		{
			for (int i = 0; i < ((MgMenuGroup)this).items.size(); ++i)
			{
				MgMenuItem pMenuItem = ((MgMenuGroup)this).items.get(i);
				pMenuItem.setMenuRecursively(_menu);
				// The parent is reset on each child so that the tree stays consistent after the
				// group has been cloned or moved to another menu.
				pMenuItem.setParent(this);
			}
		}
	}

	/**
	 * Set the order only if it was not set before.
	 */
	public void setOrderIfUnset(int _order)
	{
		// Only an unset order (-1) is replaced, so numbers already given survive repeated
		// renumbering passes.
		if (order2 == -1)
			setOrder2(_order);
	}

	public void setOrder2(int _order2)
	{
		order2 = _order2;
	}

	/**
	 * Clone this item and initialize the base data.
	 */
	public Object copy() throws Exception
	{
		MgMenuItem result;
		try
		{
			// This is a shallow clone, so fields such as items and menu are shared with the source
			// item.
			result = (MgMenuItem) this.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			throw (new Exception (e.getCause()));
		}

		// initialize runs on the clone held in result, not on this instance.
		result.initialize();

		return result;
	}

	public String getText()
	{
		return text;
	}

	public int getOrder2()
	{
		return order2;
	}
	
	public MgMenu getMenu()
	{
		return menu;
	}
	
	/**
	 * Refresh title of this item.
	 */
	public void refreshTitle()
	{
		if (title != null)
		{
			String parsedTitle = CallbackHub.formatText(title); 
			// The clients are notified only when the formatted text actually changed, which avoids
			// needless layout flushes.
			if (parsedTitle.equals(getName()) == false)
			{
				setName(parsedTitle);
				// Update items dependent on this item, with the new name
				Collection items = getAllItems(false); 
				if (items.size() > 0)
					notifyItemsSkipNull(items, GuiCommand.PROP_SET_TEXT, getName());
			}
		}
	}

	public void setText(String _text)
	{
		text = _text;
	}

	private void notifyItems(Collection _items, GuiCommand _guiCommand, Object _commandValue)
	{
		if (_items != null)
		{
			for (Iterator it = _items.iterator(); it.hasNext();)
			{
				CtrlDimension clientMenu = (CtrlDimension)it.next();
				// The layout is flushed after every client rather than once at the end, so each
				// change is applied before the next client is notified.
				RuntimeFacade.notifyLayoutSource(_guiCommand, clientMenu, this, _commandValue);
				RuntimeFacade.flushLayout();
			}
		}
	}

	public void setMenu(MgMenu _menu)
	{
		menu = _menu;
	}

	/**
	 * set checked
	 */
	public void setChecked(boolean _val, boolean withRepaint)
	{
		flags.setChecked(_val);
		if (withRepaint)
		{
			Collection items = getAllItems(true);
			notifyItems(items, GuiCommand.PROP_SET_CHECKED, (Boolean)_val);			
		}
	}

	/**
	 * Update the state, using the form of the task.
	 */
	public void updateState(boolean _enable, boolean _skipUpdate, boolean _programLoadingTime, BaseTask _parent)
	{
		updateStateIn(_enable, _skipUpdate, _programLoadingTime, _parent, null);
	}

	/**
	 * Update the state and add the item to, or render it on, the given form.
	 */
	public void updateStateIn(boolean _enable, boolean _skipUpdate, boolean _programLoadingTime, BaseTask _parent, Form _form)
	{

		// The previous state is read before the current one is set; comparing them finds a
		// transition from disabled to enabled or back.
		boolean oldEnable = flags.isEnabled();
		flags.setEnabled(_enable);

		// When the program is not loading, only the flag is stored and nothing is rendered.
		if (!_programLoadingTime);
		else if (!_skipUpdate)
		{
			BaseTask parent = _parent;
			
			if (parent == null || parent.isMainProgram())
			{
				// The main program has no form of its own, so the current task, when there is one,
				// supplies the form.
				BaseTask currentTask = (BaseTask)CallbackHub.currentItem();
				if (currentTask != null)
					parent = currentTask; 
			}
			
			Form formToUpdate = _form;
			if (formToUpdate == null)
			{
				// Without a parent there is no form to update, so nothing is rendered; a parent form
				// is preferred over the task's own form.
				if (parent == null)
					return;
				formToUpdate = parent.getLayoutData();
				Form parentForm = parent.getLayoutData().getParentForm();
				if (parentForm != null)
					formToUpdate = parentForm;
			}

			// Nothing is rendered unless the enabled state really changes; setting the same state
			// twice does nothing here.
			if (!oldEnable && _enable)
			{
				updateMenuState();
				
				if (getParent() != null)
				{
					Object menuItem = getParent().getMenuItem(formToUpdate,
																	  MenuStyle.MENU_STYLE_PULLDOWN);
					if (_programLoadingTime == true)
						addToMenu(menuItem, MenuStyle.MENU_STYLE_PULLDOWN, formToUpdate, true);
				}
				else
				{
					if (_programLoadingTime == true)
						addToMenu(menu,
								  MenuStyle.MENU_STYLE_PULLDOWN,
								  formToUpdate,
								  true);
				}
			}
			else if (oldEnable && !_enable)
			{
				updateMenuState();
				if (_programLoadingTime == true)
					renderMenu(formToUpdate, MenuStyle.MENU_STYLE_PULLDOWN);
			}
			
		}
	}

	/**
	 * Update the state without a reference text.
	 * @param _enable
	 * @param _skipUpdate
	 * @param _recalculate
	 */
	public void updateStateSimple(boolean _enable, boolean _skipUpdate, boolean _recalculate)
	{
		updateStateByText(_enable, _skipUpdate, _recalculate, null, true);
	}
	
	/**
	 * Set enabled
	 * @param _enable - is enabled
	 * @param _skipUpdate - recursively update
	 * @param _recalculate - recalculate
	 * @param _text - text
	 * @param withRepaint - should we add repaint onto the queue
	 */
	public void updateStateByText(boolean _enable, boolean _skipUpdate, boolean _recalculate, String _text, boolean withRepaint)
	{
		updateStateByTextOnce(_enable, _skipUpdate, _recalculate, _text, false,
				withRepaint);		
	}
	
	/**
	 * updateStateByTextOnce
	 * 
	 * @param _enable
	 * @param _skipUpdate
	 * @param _recalculate
	 * @param _text
	 * @param _inSubMenu
	 */
	public void updateStateByTextOnce(boolean _enable, boolean _skipUpdate, boolean _recalculate, String _text,
								boolean _inSubMenu, boolean withRepaint)
	{

		boolean inSubMenu = _inSubMenu;
		boolean enable = _enable;

		final boolean skipUpdate = _skipUpdate;
		final boolean recalculate = _recalculate;
		if (skipUpdate)
		{
			// Update items recursively inside a menu 
			if (getKind() == MenuItemKind.MENU)
			{
				boolean recIsInSubMenu;
				// A submenu whose text differs from _text passes false to its children, so each
				// child is matched against _text on its own; once a match is found, the whole
				// subtree is treated as inside a matched submenu.
				if (!_inSubMenu && _text != null && (text == null || text.compareTo(_text) != 0))
					recIsInSubMenu = false;
				else
					recIsInSubMenu = true;
				for (int i = 0; i < ((MgMenuGroup)this).items.size(); ++i)
				{
					MgMenuItem pMenuItem = ((MgMenuGroup)this).items.get(i);
					pMenuItem.updateStateByTextOnce(enable, skipUpdate, recalculate, _text, recIsInSubMenu, withRepaint);
				}
			}

			// On recalculation, internal events outside the 219..238 range are left as they are
			if (this instanceof MgEventMenuItem)
			{
				// Internal events with ids from 219 to 238 inclusive are still recalculated; any
				// other internal event returns early, before found is computed and before any
				// client is notified.
				boolean skipEvent = (((MgEventMenuItem)this).getKind() == MenuItemKind.INTERNAL_EVENT &&
					(((MgEventMenuItem)this).getEventId() < 219 || ((MgEventMenuItem)this).getEventId() > 238)
					);
				if (recalculate && skipEvent)
					return;
			}

			// Determine if menu item should be disabled
			if (getKind() == MenuItemKind.PROGRAM)
			{
				MgProgramMenuItem progMenuItem = ((MgProgramMenuItem)this);
				if (progMenuItem.instanceCount <= 0)
					enable = false;
			}
			else if (getKind() == MenuItemKind.INTERNAL_EVENT)
			{
				MgEventMenuItem eventMenuItem = ((MgEventMenuItem)this);
				if (eventMenuItem.getEventId() == 0)
					enable = false;
			}
			else if (getKind() == MenuItemKind.USER_EVENT)
			{
				MgEventMenuItem eventMenuItem = ((MgEventMenuItem)this);
				if (eventMenuItem.eventCount == 0)
					enable = false;
			}
		}

		// The item is affected when it is a menu, no text is given, or its text matches
		boolean found;
		
		// Menus always count as found, so a group keeps its own enabled flag in step even when its
		// text differs.
		if (getKind() == MenuItemKind.MENU || _text == null || (text != null && text.compareTo(_text) == 0))
			found = true;
		else
			found = false;

		if (inSubMenu == true)
		{
			if (withRepaint == true)
			{
				Collection items = collectItems(null, true, true, true);
				// An item is enabled on the clients only when the forced flag is set; without it,
				// true becomes false, and false always stays false.
				boolean shouldBeEnabled = (enable == true ? (flags.isEnabled() == true ? enable : false) : enable);
				notifyItems(items, GuiCommand.PROP_SET_ENABLE, shouldBeEnabled);
			}
		}
		else
		{
			if (found)
			{
				// The flag is stored only for matched items outside a matched submenu; items
				// inside one are only repainted.
				flags.setEnabled(enable);
				if (withRepaint == true)
				{
					Collection items = getAllItems(true);				     
					notifyItems(items, GuiCommand.PROP_SET_ENABLE, enable);
				}
			}
		}
	}	
	
	/**
	 * Notify items, asserting on null values
	 * @param _items - items
	 * @param _guiCommand - gui command
	 * @param _commandValue - command value
	 */
	private void notifyItemsSkipNull(Collection _items, GuiCommand _guiCommand, Object _commandValue)
	{
		if (_items != null)
		{
			for (Iterator it = _items.iterator(); it.hasNext();)
			{
				CtrlDimension clientMenu = (CtrlDimension)it.next();
				if (clientMenu != null)
				{
					RuntimeFacade.notifyLayoutSource(_guiCommand, clientMenu, this, _commandValue);
					RuntimeFacade.flushLayout();					
				}
				else
				{
					// A null client is skipped, but it fails the assertion so the gap is noticed.
					CommonUtils.assertTrue(false);
				}
			}
		}
	}

	/**
	 * appendToolbarItem (Toolbar only)
	 * 
	 * @param _form
	 * @param _itemsBefore
	 * @return
	 */
	public boolean appendToolbarItem(Form _form, boolean _itemsBefore)
	{
		boolean retCode = false;
		// Separators always go to the toolbar, even though showsImageToolbar returns false for
		// them.
		if (showsImageToolbar() || getKind() == MenuItemKind.SEPARATOR)
		{
			createMenuItem(_form, MenuStyle.MENU_STYLE_TOOLBAR);
			menu.getControlMenu(_form);
			final boolean enabled = menu.canItemActivate(_form,
														 getPriority(),
														 getKind());
			if (_itemsBefore == true)
			{
				// the count of the items before is not used
				countItemsBefore(_form, getPriority(), this);
				int offset = 0;
				while (offset < getPriority())
					++offset;
			}

			// The item's state is queried even when it cannot be activated; onItemAction runs only
			// when it is enabled.
			menu.queryItemState(_form,
								getPriority(),
								getKind());

			if (enabled == true)
			{
				menu.onItemAction(_form,
								  getPriority(),
								  getKind());
			}
			retCode = true;
		}
		return retCode;
	}

	/**
	 * Add item to the menu
	 * @param _menuContainer - menu container
	 * @param _menuStyle - menu type
	 * @param _form - form
	 * @param _first - if this is the first
	 */
	public void addToMenu(Object _menuContainer, MenuStyle _menuStyle,
						  Form _form, boolean _first)
	{
		if (isChecked())
		{
			// Nothing is built for a pulldown on a form that is neither floating nor has a
			// toolbar.
			if (_menuStyle == MenuStyle.MENU_STYLE_CONTEXT || _form.isFloating() || _form.hasToolbar())
			{
				
				boolean isContextHandler = false;
				MenuStyle effectiveMenuStyle = _menuStyle;

				// A pulldown on a form that is not floating is built as a toolbar entry; a
				// floating form or a context menu registers shortcut items instead.
				if (_menuStyle == MenuStyle.MENU_STYLE_PULLDOWN && _form.isFloating() != true)
				{
					isContextHandler = false;
					effectiveMenuStyle = MenuStyle.MENU_STYLE_TOOLBAR;
				}
				else if (_menuStyle == MenuStyle.MENU_STYLE_CONTEXT ||
							 (_menuStyle == MenuStyle.MENU_STYLE_PULLDOWN && _form.isFloating() == true))
				{
					isContextHandler = true;
				}

				CtrlDimension clientMenu = createMenuItem(_form, effectiveMenuStyle);

				// Translate the label unless it is empty, starts with "@" or with the cache directory
				if (!TextUtils.isNullOrEmpty(getLabel()) && !getLabel().startsWith("@")  &&
					!getLabel().startsWith(CacheManager.getCacheDir()))
					setLabel(CallbackHub.decorateName(getLabel(), _form.getGuiContext()));

				// Determine if we should show this item in the toolbar.
				boolean showMenuItemInToolBar = false;
				if (getKind() != MenuItemKind.SEPARATOR
					&& (_menuStyle == MenuStyle.MENU_STYLE_PULLDOWN) && _form.hasToolbar())
				{
					showMenuItemInToolBar = appendToolbarItem(_form, _first);
				}

				// Add hierarchy to toolbar, menu and/or context menu
				if (this instanceof MgMenuGroup)
				{
					for (int i = 0; i < ((MgMenuGroup)this).items.size(); ++i)
					{
						MgMenuItem pMenuItem = ((MgMenuGroup)this).items.get(i);
						// Children are added under this item's client menu but with the original
						// _menuStyle, not the effective one.
						pMenuItem.addToMenu(clientMenu,
											  _menuStyle,
											  _form, _first);
					}
				}

				if (this instanceof MgEventMenuItem)
				{
					if (isContextHandler == true)
						menu.registerShortcutItem((MgEventMenuItem)this);
					
					if (showMenuItemInToolBar == true)
					{
						menu.registerContextItem((MgEventMenuItem)this);
					}
				}
				
				if (target != null)
					menu.registerItemByKey(this);
			}
		}
	}


	/**
	 * Render this item and its sub items for the given menu style.
	 * @param _form - form
	 * @param _menuStyle - menu type
	 */
	public void renderMenu(Form _form, MenuStyle _menuStyle)
	{

		// If this is an MgMenuGroup then use its children to create nodes under it.
		// Recursive function.
		if (this instanceof MgMenuGroup)
		{

			for (int i = 0; i < ((MgMenuGroup)this).items.size(); ++i)
			{
				MgMenuItem pMenuItem = ((MgMenuGroup)this).items.get(i);
				pMenuItem.renderMenu(_form, _menuStyle);
			}
		}
		
		onStyleApplied(_form, _menuStyle);

		// If menu item is a part of the toolbar then update it
		if ((_menuStyle == MenuStyle.MENU_STYLE_PULLDOWN) && _form.hasToolbar())
		{
			this.showToolbarItem(_form, true, false);
		}
	}


	/**
	 * Counts items before a given one in the pulldown menu of the form
	 * 
	 * @param _form
	 * @param _order
	 * @param _item
	 * @return
	 */
	private int countItemsBefore(Form _form, int _order, MgMenuItem _item)
	{
		int retCode = 0;
		Iterator menuItems;
		
		boolean rc_ = false;
		for (menuItems = _form.getMenu(MenuStyle.MENU_STYLE_PULLDOWN).iterateItems(); menuItems.hasNext();)
		{
			MgMenuItem menuItem = (MgMenuItem)menuItems.next();
			Holder rcRef = new Holder(rc_);
			// The Holder carries the stop flag out of the recursion; counting ends at the first
			// top-level entry that contains _item.
			retCode += menuItem.countItemsBeforeItem(_form, _order, _item, rcRef);
			rc_ = (Boolean)rcRef.value;
			if (rc_ == true)
				break;
		}
		return retCode;
	}


	/**
	 * countItemsBeforeItem
	 * @param _form - form
	 * @param _order - order
	 * @param _item - item
	 * @param _rc - set to true when the item is reached
	 * @return - items
	 */
	private int countItemsBeforeItem(Form _form, int _order, MgMenuItem _item, Holder<Boolean> _rc)
	{
		int retCode = 0;
		if (this == _item)
		{
			// Reached the item of interest - stop counting.
			_rc.value = true;
			retCode = 0;
		}
		else if (this instanceof MgMenuGroup)
		{
			for (int i = 0; i < ((MgMenuGroup)this).items.size(); ++i)
			{
				MgMenuItem pMenuItem = ((MgMenuGroup)this).items.get(i);
				retCode += pMenuItem.countItemsBeforeItem(_form, _order, _item, _rc);
				if ((Boolean)_rc.value == true)
					break;
			}
		}
		else if (matchesIndex(_order))
		{
			// Items under another parent always count; a sibling counts only if its order2 is
			// lower than that of _item.
			if (this.getParent() != _item.getParent() ||
				this.getOrder2() < _item.getOrder2())
			{
				retCode = 1;
			}
			else
			{
				// an item of the same parent is not expected after the given item
				CommonUtils.assertTrue(false);
			}
		}
		
		return retCode;
	}

	
	/**
	 * Show Toolbar Item.
	 * @param _form - form
	 * @param _defaultEnable - enable
	 * @param _itemsBefore - items before
	 */
	public void showToolbarItem(Form _form, boolean _defaultEnable, boolean _itemsBefore)
	{
		if (showsImageToolbar() || _itemsBefore)
		{
			_form.showToolbarButton(getPriority(), _defaultEnable);
		}
	}

	/**
	 * Called by renderMenu after the sub items; does nothing here.
	 * 
	 * @param _form
	 * @param _menuStyle
	 */
	public void onStyleApplied(Form _form, MenuStyle _menuStyle)
	{
	}
}
