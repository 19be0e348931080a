package com.torrazo.unipaas.management.gui;

import com.torrazo.unipaas.gui.MenuStyle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Menu item class definition. Composite part!
 * A MENU GROUP DERIVED FROM MgMenuItem which allows Menu Items creation hierarchy
 */
public class MgMenuGroup extends MgMenuItem {
	// item list
	public ArrayList<MgMenuItem> items; 
	
	/**
	 * constructor - initializes items as empty ArrayList
	 */
	public MgMenuGroup(MgMenu _menu) {
		super(MenuItemKind.MENU, _menu);
		items = new ArrayList<MgMenuItem>();
	}
	
	/**
	 * add new item to the array list
	 * @param _item
	 */
	public void addItem(MgMenuItem _item){
		// The parent is set before the add, so the item reports this group as its parent as soon
		// as it appears in items.
		_item.setParent(this);
		items.add(_item);
	}	

	/**
	 * Update numbers of the items.
	 * @param _recursive - recursively update
	 */
	public void updateItemNumbers(boolean _recursive)
	{
		Iterator menuItems;
		MgMenuItem menuItem;
		// Only checked items get numbers, starting from 1: for checked, unchecked, checked the
		// numbers are 1, unset, 2. Items already numbered keep their old number.
		int order2 = 0; // running number of the checked items

		for (menuItems = itemsIterator(); menuItems.hasNext();)
		{
			menuItem = (MgMenuItem)menuItems.next();
			if (menuItem.isChecked() == true)
			{
				order2++;
				menuItem.setOrderIfUnset(order2);
			}
			else
			{
				menuItem.setOrderIfUnset(-1);
			}

			if (_recursive == true)
			{
				if (menuItem.getKind() == MenuItemKind.MENU)
					((MgMenuGroup)menuItem).updateItemNumbers(_recursive);
			}
		}
	}

	public Iterator itemsIterator()
	{
		Iterator menuItems = items.iterator();
		return menuItems;
	}

	/**
	 * insertItem
	 * @param item - item
	 */
	public void insertItem(MgMenuItem item, int index)
	{
		item.setParent(this);
		// index must lie between 0 and items.size(), or ArrayList throws
		// IndexOutOfBoundsException.
		items.add(index, item); 
	}
	
	/**
	 * remove item at given position
	 * @param removeIndex
	 */
	public void removeItem(int removeIndex, Form form){
		// Remove the given item by its index (also from display)
		items.get(removeIndex).renderMenu(form, MenuStyle.MENU_STYLE_PULLDOWN);

		items.remove(removeIndex);
	}
}
