package com.torrazo.unipaas.management.gui;

import app.bridge.CallbackHub;
import app.common.XmlLoader;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.gui.MenuHolder;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A collection of MgMenu objects parsed from menu XML.
 * 
 */
public class MenuCollection {
  public ArrayList<MgMenu> menus = new ArrayList<MgMenu>();

  /**
   * Builds the collection by parsing the given menu XML bytes
   */
  public MenuCollection(byte[] xmlBytes) {
    try {
      // Null or empty input leaves the collection empty.
      if (xmlBytes != null && xmlBytes.length > 0) {
        MenuXmlParser menuParser = new MenuXmlParser(menus);
        XmlLoader xmlParser = new XmlLoader(menuParser);
        xmlParser.parseBytes(xmlBytes);
      }
    } catch (Exception e) {
      // Parse errors are only logged; menus keeps whatever was added before the failure.
      CallbackHub.logInfo(e.getMessage() + ":" + e.toString());
    }

  }

  /**
   * Returns a specific menu from the array
   * 
   * @param id
   * @return Menu
   */
  public MgMenu getMenu(int id) {
    // Ids are 1-based: id 1 returns menus[0]; 0, negative or too-large ids return null.
    if (id > 0 && (menus.size() >= id)) {
      return menus.get(id - 1);
    }
    return null;
  }

  /**
   * Search all the menus, including their sub menus, for an item with the given id
   * 
   * @param id
   * @return Menu
   */
  public MgMenuItem findItemById(int id) {
    MgMenuItem ret = null;

    for (MgMenu menu : menus) {
      Iterator<MgMenuItem> iter = menu.iterateItems();
      while (iter.hasNext()) {
        MgMenuItem item = iter.next();
        if (item.getMenuId() == id) {
          return item;
        } else if (item.getKind() == MenuHolder.MenuItemKind.MENU) {
          ret = findSubItemById(item, id);
          // A miss in a submenu does not stop the search; siblings and later menus are still
          // checked.
          if (ret != null && ret.getMenuId() == id) {
            return ret;
          }
        }

      }
    }
    // Null when no item matches.
    return ret;
  }

  /**
   * Recurse into sub items of type menu looking for ID
   * 
   * @param startFrom
   * @param id
   * @return Menu item
   */
  private MgMenuItem findSubItemById(MgMenuItem startFrom, int id) {
    MgMenuItem ret = null;
    if (startFrom.getKind() == MenuHolder.MenuItemKind.MENU) {
      Iterator iter = ((MgMenuGroup) startFrom).itemsIterator();
      while (iter.hasNext()) {
        MgMenuItem item = (MgMenuItem) iter.next();
        if (item.getMenuId() == id) {
          return item;
        } else if (item.getKind() == MenuHolder.MenuItemKind.MENU) {
          ret = findSubItemById(item, id);
          if (ret != null && ret.getMenuId() == id) {
            return ret;
          }
        }

      }
    }
    return ret;

  }

  /**
   * Return an iterator over the menu collection
   * 
   * @return an iterator
   */
  public Iterator<MgMenu> iterateMenus() {
    return menus.iterator();
  }

  /**
   * Return a list of entries for all the menu items with the given name, or an empty list if none
   * match. Each entry tells whether its item comes from the supplied menu1.
   * 
   * @param itemName the name to search for
   * @param menu1 the menu to mark in the search results or null
   * @return a list of items
   */
  public ArrayList findItemsByName(String itemName, MgMenu menu1) {
    ArrayList matchingItems = new ArrayList();

    for (MgMenu currMenu : menus) {
      // Compared by reference; a null menu1 matches no menu.
      boolean isPreferredMenu = (currMenu == menu1);
      findItemsByNameHelper(itemName, currMenu.iterateItems(), isPreferredMenu, matchingItems);
    }

    // array list capacity = its size (saves memory space)
    matchingItems.trimToSize();

    return matchingItems;
  }

  private void findItemsByNameHelper(String itemName, Iterator itemsIter, boolean isFirstMenu,
                                     ArrayList matchingItems) {

    while (itemsIter.hasNext()) {
      MgMenuItem currItem = (MgMenuItem) itemsIter.next();

      String currItemName = currItem.getName();
      if (currItemName != null && TextUtils.compare(currItemName, itemName) == 0) {
        addMatch(matchingItems, isFirstMenu, currItem);
      }

      // Searches a group's children after checking the group itself, so a group and its children
      // can both match.
      if (currItem.getKind() == MenuHolder.MenuItemKind.MENU) {
        findItemsByNameHelper(itemName, ((MgMenuGroup) currItem).itemsIterator(), isFirstMenu,
                              matchingItems);
      }
    }
  }

  /**
   * The raw list from findItemsByName holds MenuEntry objects, not MgMenuItem.
   */
  private void addMatch(ArrayList<MenuEntry> matchingItems, boolean isFromFirstMenu, MgMenuItem matchingItem) {
    MenuEntry entry = new MenuEntry();
    entry.flag = isFromFirstMenu;
    entry.item = matchingItem;
    matchingItems.add(entry);
  }

  // refresh the enabled state of the menus.
  public void refreshEnabled(Form contextForm) {
    for (int i = 0; i < menus.size(); i++) {
      menus.get(i).updateEnabledStates(contextForm);
    }
  }

  public int findMenuIndex(String menuTitle, boolean selectFirstIfMatch) {
    int count = 1;
    int ret = 0;
    // When selectFirstIfMatch is true the title is ignored and 0 is returned.
    if (selectFirstIfMatch) {
      count = 0;
      ret = 0;
    } else {

      Iterator<MgMenu> menuIter = menus.iterator();
      while (menuIter.hasNext()) {
        MgMenu menu = menuIter.next();
        String psTitle = menu.getTitle();
        if (psTitle != null && TextUtils.compare(psTitle, menuTitle) == 0) {
          // The result is 1-based, so the first menu gives 1; 0 means no title matched, the same
          // form that getMenu takes.
          ret = count;
          break;
        }
        ++count;
      }
    }

    return ret;
  }

  public void registerAll() {
    Iterator<MgMenuItem> iter = null;
    for (MgMenu menu : menus) {
      iter = menu.iterateItems();
      while (iter.hasNext()) {
        resetItem(iter.next());
      }
    }

  }

  /**
   * Refreshes the item's title; if the item type is MENU, calls this function for each of its
   * children
   * 
   * @param currItem current menu item to handle
   */
  public void resetItem(MgMenuItem currItem) {
    // Refreshes the parent's title before its children, depth first.
    currItem.refreshTitle();
    if (currItem.getKind() == MenuHolder.MenuItemKind.MENU) {
      Iterator iter = ((MgMenuGroup) currItem).itemsIterator();
      while (iter.hasNext()) {
        resetItem((MgMenuItem) iter.next());
      }
    }
  }

  /**
   * Called when the current menu index changes; nothing is done here.
   * 
   * @param index the index of the menu
   */
  public void onIndexChanged(int index) {
  }

  public void disposeAll(Form task) {
    for (int i = 0; i < menus.size(); ++i) {
      menus.get(i).disposeMenu(task);
    }
  }

}
