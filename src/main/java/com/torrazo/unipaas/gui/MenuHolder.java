/*
 * Holds one menu entry's settings together with the UI items built for it, kept in three
 * hashtables keyed by ControlData, one per menu style: pulldown, context and toolbar.
 * createMenuItem builds a CtrlDimension for a control and files it under its style. getMenuItem
 * and removeMenuItem look it up or drop it under the same style, and collectItems gathers items
 * across styles, either for one control or for all. Enabled and checked state live in a MenuFlags
 * object that is read through isEnabled and isChecked.
 */
package com.torrazo.unipaas.gui;

import app.bridge.CallbackHub;
import app.common.CommonUtils;
import app.data.query.ControlData;
import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.gui.low.CtrlDimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

public class MenuHolder
{
	
	/**
	 * Stores the enabled and checked state; MenuHolder reads these fields directly.
	 */
	public  class MenuFlags
	{
		private boolean enabled;
		private boolean checked;

		protected MenuFlags()
		{  				
		}
		
		public void setChecked(boolean checked)
		{
			this.checked = checked;
		}

		public boolean isEnabled() {
			return enabled;
		}
		
		public boolean isChecked() {
			return checked;
		}
		
		public void applyFlag(boolean flag)
		{
			
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}
	
	public enum ImageMode
	{
		MENU_IMAGE_TOOLBAR,
		MENU_IMAGE_MENU,
		MENU_IMAGE_BOTH
	}
	
	public enum MenuItemKind
	{
		MENU,
		PROGRAM,
		OSCOMMAND,
		SEPARATOR,
		SYSTEM_EVENT,
		INTERNAL_EVENT,
		USER_EVENT,
		WINDOW_MENU_ENTRY;
		
		/**
		 * The code is the ordinal, so reordering or inserting constants changes every stored code
		 * after that point.
		 */
		public int getCode()
		{
			return  this.ordinal();
		}
		
		public static MenuItemKind fromCode(int code)
		{
			// Indexes values() by code, e.g. 3 gives SEPARATOR; a code below 0 or above 7 throws
			// ArrayIndexOutOfBoundsException.
			return MenuItemKind.values()[code];
		}
	}
		
	protected MenuFlags flags = new MenuFlags(); 

	private MenuItemKind kind;

	private int priority;

	private String label;

	private ImageMode imageMode;

	private MenuHolder parent;

	public KeyboardItem target;
			
	/**
	 * Each table maps a ControlData to the CtrlDimension built for it in that style; they are raw
	 * types, so the getters cast the values back.
	 */
	protected Hashtable pulldownItems;
	protected Hashtable contextItems;

	protected Hashtable toolbarItems;

	private String name;
	private int order;
	private int menuId;
	private String caption;
	private String captionKey;
	protected String title;

	public MenuHolder()
	{
		// Runs the overridable initialize, which creates the item tables; a subclass override runs
		// before the subclass's own field initializers.
		initialize();
	}
	
	public void setParent(MenuHolder parent)
	{
		this.parent = parent;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public int getOrder()
	{
		return order;
	}
	
	public ImageMode getImageMode()
	{
		return this.imageMode;
	}

	public MenuHolder getParent()
	{
		return this.parent;
	}

	public String getName()
	{
		return name;
	}

	public boolean isEnabled()
	{
		return flags.enabled;
	}
	
	public boolean isChecked()
	{
		return flags.checked;
	}
	/**
	 * Resets the parent and target and replaces the three tables with empty ones, dropping any
	 * items already held.
	 */
	protected void initialize()
	{
		parent = null;
		this.target = null;
		pulldownItems = new Hashtable();
		contextItems = new Hashtable();
		toolbarItems = new Hashtable();
	}

	public MenuItemKind getKind()
	{
		return this.kind;
	}

	public int getMenuId()
	{
		return menuId;
	}

	public void setImageMode(ImageMode imageMode)
	{
		this.imageMode = imageMode;
	}


	public void setOrder(int order)
	{
		this.order = order;
	}

	public void setMenuId(int menuId)  
	{
		this.menuId  = menuId ;
	}


	public String getLabel()
	{
		return label;
	}

	public int getPriority()
	{
		return priority;
	}

	protected CtrlDimension createMenuItem(ControlData controlData, MenuStyle menuStyle)
	{				
		// Each call builds a new item; a second call with the same ControlData and style replaces
		// the earlier entry in that table.
		CtrlDimension item = new CtrlDimension(controlData);
		
		// A style other than the three handled ones fails the assertion, and the item is returned
		// without being stored.
		if (menuStyle == MenuStyle.MENU_STYLE_PULLDOWN)
		  pulldownItems.put(controlData, item);
		else if (menuStyle == MenuStyle.MENU_STYLE_CONTEXT)
		  contextItems.put(controlData, item); 
		else if (menuStyle == MenuStyle.MENU_STYLE_TOOLBAR)
		  toolbarItems.put(controlData, item);
		else
		  CommonUtils.assertTrue(false);		
		
		return item;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void removeMenuItem(ControlData controlData, MenuStyle menuStyle)
	{
		// Unlike createMenuItem, any other style is ignored without an assertion.
		if (menuStyle == MenuStyle.MENU_STYLE_PULLDOWN)
			pulldownItems.remove(controlData);
		else if (menuStyle == MenuStyle.MENU_STYLE_CONTEXT)
			contextItems.remove(controlData);
		else if (menuStyle == MenuStyle.MENU_STYLE_TOOLBAR)
			toolbarItems.remove(controlData);
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public void setKind(MenuItemKind kind)
	{
		this.kind = kind;
	}
	
	public CtrlDimension getMenuItem(ControlData controlData, MenuStyle menuStyle)
	{
		CtrlDimension item;
		
		if (menuStyle == MenuStyle.MENU_STYLE_PULLDOWN)
		  item = (CtrlDimension)pulldownItems.get(controlData);
		else if (menuStyle == MenuStyle.MENU_STYLE_CONTEXT)
		  item = (CtrlDimension)contextItems.get(controlData); 
		else if (menuStyle == MenuStyle.MENU_STYLE_TOOLBAR)
		  item = (CtrlDimension)toolbarItems.get(controlData);
		else
		{
		  // An unhandled style fails the assertion and, if execution continues, yields null.
		  CommonUtils.assertTrue(false);
		  item = null;
		}			
		
		return item;
	}

	public void setCaption(String value)
	{
		this.caption = value;
		
		// Keeps the raw caption and also stores the text that CallbackHub.formatText produces from
		// it.
		this.captionKey = CallbackHub.formatText(value);
	}

	public Collection getItemsByStyle(MenuStyle menuStyle)
	{
		Collection     items;
		
		// Returns the table's live values view, so later puts and removes show up in it; an
		// unhandled style gives null.
		if (menuStyle == MenuStyle.MENU_STYLE_PULLDOWN)
		  items = pulldownItems.values();
		else if (menuStyle == MenuStyle.MENU_STYLE_CONTEXT)
		  items = contextItems.values();
		else if (menuStyle == MenuStyle.MENU_STYLE_TOOLBAR)
		  items = toolbarItems.values();
		else
		  items = null;
		
		return items;  		
	}
	
	public Collection getAllItems(boolean valueAddToolbarItems)
	{
		// A null control selects every item: pulldown and context items always, toolbar items only
		// when asked.
		return collectItems(null, valueAddToolbarItems, true, true);
	}
	
	public Collection collectItems(ControlData controlData, boolean valueAddToolbarItems, boolean valueAddPulldownItems, boolean valueAddContextItems)
	{
		ArrayList result = new ArrayList();
				    
		// With no control, whole tables are copied; with a control, at most one item per requested
		// style is added.
		if (controlData == null)
		{  	
			// Results come in pulldown, context, toolbar order even though toolbar is the first
			// flag; e.g. collectItems(ctl, true, true, false) yields ctl's pulldown item, then its
			// toolbar item.
			if (valueAddPulldownItems)
		    {	
		      Collection pulldownGroup = getItemsByStyle(MenuStyle.MENU_STYLE_PULLDOWN);

		      if (pulldownGroup != null)
		        CoreApplication.AddRange(result, pulldownGroup);
		    }

		    if (valueAddContextItems)
		    {	
		      Collection contextGroup = getItemsByStyle(MenuStyle.MENU_STYLE_CONTEXT);
		      
		      if (contextGroup != null)
		        CoreApplication.AddRange(result, contextGroup);
		    }

		    if (valueAddToolbarItems)
		    {
		      Collection toolbarGroup = getItemsByStyle(MenuStyle.MENU_STYLE_TOOLBAR);
		      
		      if (toolbarGroup != null)
		        CoreApplication.AddRange(result, toolbarGroup);
		    }
		}
		else
		{
		    if (valueAddPulldownItems)
		    {	
		      CtrlDimension item = (CtrlDimension)getMenuItem(controlData, MenuStyle.MENU_STYLE_PULLDOWN);
		      if (item != null)
		        result.add(item);
		    }	      		  
		  
		    if (valueAddContextItems)
		    {
		      CtrlDimension item = (CtrlDimension)getMenuItem(controlData, MenuStyle.MENU_STYLE_CONTEXT);
		      if (item != null)
		        result.add(item);
		    }	      		  
		  
		    if (valueAddToolbarItems)
		    {
		      CtrlDimension item = (CtrlDimension)getMenuItem(controlData, MenuStyle.MENU_STYLE_TOOLBAR);
                      if (item != null)
		        result.add(item);
              }	      		
		}
		
		
		// Always a new ArrayList, possibly empty, never null.
		return result;
	}
}
