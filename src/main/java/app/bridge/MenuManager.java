package app.bridge;

import app.task.schedule.BaseTask;
import app.task.schedule.TaskFinder;
import app.task.schedule.TaskId;
import app.common.Logger;
import app.common.MessageCatalog;
import app.data.query.ControlData;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.gui.MenuHolder;
import com.torrazo.unipaas.gui.MenuItemRegistry;
import com.torrazo.unipaas.gui.MenuStyle;
import com.torrazo.unipaas.management.gui.Form;
import com.torrazo.unipaas.management.gui.MenuCollection;
import com.torrazo.unipaas.management.gui.MenuEntry;
import com.torrazo.unipaas.management.gui.MgEventMenuItem;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.unipaas.management.gui.MgMenuGroup;
import com.torrazo.unipaas.management.gui.MgMenuItem;
import com.torrazo.unipaas.management.gui.MgOsCommandMenuItem;
import com.torrazo.unipaas.management.gui.MgProgramMenuItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Manages the menus of tasks: caches menu sets and updates, moves and pastes menu items.
 */
public class MenuManager {
    private int mainMenuId;
    private Hashtable menuCache = new Hashtable();

    /**
     * Notifies dispatchers about the chosen menu item.
     *
     * @param source menu source item
     * @param context active control tied to the menu
     * @param viaShortcut indicates if the menu was triggered by a shortcut
     */
    public void showMenu(MenuHolder source, ControlData context, boolean viaShortcut) {
        try {
            // A context that is not a Form throws ClassCastException here. The catch below logs
            // it, and no dispatcher is notified.
            Form form = (Form) context;
            BaseTask owningTask = form.getGuiContext();
            // The active and main menu ids are recorded before any dispatcher runs, so handlers
            // see the chosen item's id.
            owningTask.getLayoutData().activeMenuId = source.getMenuId();
            this.setMainMenuId(source.getMenuId());

            if (source instanceof MgProgramMenuItem)
                CallbackHub.notifyManagement(owningTask.getSessionId(), (MgProgramMenuItem) source, context, viaShortcut);
            else if (source instanceof MgOsCommandMenuItem)
                CallbackHub.notifyManagementOnly(owningTask.getSessionId(), (MgOsCommandMenuItem) source, context);
            else if (source instanceof MgEventMenuItem) {
                MgMenu parent = ((MgEventMenuItem) source).getMenu();
                int selectedIndex = parent.getSelectedIndex();
                int eventLevel = ((MgEventMenuItem) source).eventLevel;
                // A positive event level on the item takes priority. Otherwise the menu's selected
                // index is passed on.
                int notifyValue = eventLevel > 0 ? eventLevel : selectedIndex;
                CallbackHub.notifyManagementInt(owningTask.getSessionId(), (MgEventMenuItem) source, context, notifyValue);
            }
        } catch (Exception ex) {
            CallbackHub.logInfo(ex.getMessage() + ":" + ex.toString());
        }
    }

    /**
     * Registers the owner form's menus of every style with the task's form.
     *
     * @param task provider task holding menu information
     */
    public void refreshMenuStyles(BaseTask task) {
        Form form = task.getForm();
        if (form != null) {
            Form ownerForm;
            // A nested form takes its menus from the form owning its parent control, going up one
            // more level when that is itself a child form.
            if (form.hasParent()) {
                ownerForm = form.getParentControl().getForm();
                if (ownerForm.isMdiChildWindow())
                    ownerForm = ownerForm.getParentForm();
            } else {
                ownerForm = form.getParentForm();
            }

            // The root form is the last fallback. Without any owner, nothing is registered.
            if (ownerForm == null)
                ownerForm = form.getRootForm();

            if (ownerForm != null) {
                MenuStyle[] styles = new MenuStyle[]{MenuStyle.MENU_STYLE_PULLDOWN, MenuStyle.MENU_STYLE_CONTEXT, MenuStyle.MENU_STYLE_TOOLBAR};
                for (int i = 0; i < styles.length; i++) {
                    MenuStyle style = styles[i];
                    MgMenu menu = ownerForm.getMenu(style);
                    if (menu != null)
                        menu.registerWith(task.getForm(), style);
                }
            }
        }
    }

    /**
     * For use by the APIs supplied to the UI. Fires an event for a menu item.
     *
     * @param screenTask the task issuing the command
     * @param id menu item id to fire
     * @return true
     */
    public boolean fireMenuEvent(BaseTask screenTask, String id, boolean controlOnly) {
        MgMenu menu = this.getPopupMenu(screenTask);
        ArrayList lst = this.findMenuItems(screenTask.getSessionId(), id, menu);
        if (lst != null) {
            Iterator enu = flattenEntries(lst).iterator();
            boolean hasInternalEvent = false;
            while (enu.hasNext()) {
                MenuEntry me = (MenuEntry) enu.next();
                MgMenuItem mi = me.item;
                // One internal-event item among the matches is enough to send the error-enable
                // value to the task once, after all items are updated.
                if (mi.getKind() == MenuHolder.MenuItemKind.INTERNAL_EVENT)
                    hasInternalEvent = true;
                mi.updateStateByText(controlOnly, true, true, id, me.flag);
            }

            if (hasInternalEvent)
                ClientManager.showStatusLabel(screenTask, MessageCatalog.menuStrErrorEnable, false);
        }
        return true;
    }

    /**
     * For use by the APIs supplied to the UI. Enables or disables a menu item.
     *
     * @param screenTask the task issuing the command
     * @param id menu item id to un/enable
     * @param enabled true If the menu item is to be enabled, false if it is to be disabled
     * @return true
     */
    public boolean setMenuItemEnabled(BaseTask screenTask, String id, boolean enabled) {
        MgMenu menu = this.getPopupMenu(screenTask);
        ArrayList menuItems = this.findMenuItems(screenTask.getSessionId(), id, menu);
        boolean notifyMenus = false;
        if (menuItems != null) {
            for (Iterator enu = flattenEntries(menuItems).iterator(); enu.hasNext();) {
                MenuEntry entry = (MenuEntry) enu.next();
                MgMenuItem menuItem = entry.item;
                if (entry.flag)
                    notifyMenus = true;
                menuItem.updateStateIn(enabled, false, entry.flag, screenTask, null);
            }
        }

        if (enabled && notifyMenus) {
            // Enabled states are refreshed only when enabling an item that had a flagged entry.
            // The menu set used belongs to the task at depth 0 of this session.
            MenuCollection menuSet = this.getMenuSet((BaseTask) ClientManager.getLayoutProvider().findTask(screenTask.getSessionId(), 0));
            Form form = screenTask.getLayoutData();
            // The owner form is preferred, so the refresh reaches the top-level window's menus.
            Form root = form.getParentForm();
            if (menuSet != null)
                menuSet.refreshEnabled(root != null ? root : form);
        }
        return true;
    }

    private MgMenu getPopupMenu(BaseTask screenTask) {
        Form form = screenTask.getLayoutData();
        // Uses the owner form when there is one. Returns null when the task has no layout form.
        Form root = form != null ? form.getParentForm() : null;
        if (root != null)
            form = root;
        MgMenu menu = form != null ? form.getPulldownMenu() : null;
        return menu;
    }

    private MgMenu getToolbarMenu(BaseTask screenTask) {
        Form form = screenTask.getLayoutData();
        Form root = form != null ? form.getParentForm() : null;
        if (root != null)
            form = root;
        // Returns the owner form's context menu, or null when the task has no layout form.
        MgMenu toolbar = form != null ? form.getContextMenu() : null;
        return toolbar;
    }

    /**
     * Retrieves an entire menu set for use by the UI task. Caches results by the
     * task's menus cache name.
     *
     * @param screenTask the task issuing the command
     * @return <code>MenuCollection</code> object with the menus
     */
    public MenuCollection getMenuSet(BaseTask screenTask) {
        // Menu sets are cached by the task's cache name, and later calls reuse the same
        // MenuCollection. A task without a cache name gets null.
        byte[] menus;
        MenuCollection menusXml = null;
        if (null == screenTask)
            return null;

        String menuId = screenTask.getMenusCacheName();
        if (menuId != null) {
            menusXml = (MenuCollection) this.menuCache.get(menuId);
            if (menusXml == null) {
                try {
                    menus = screenTask.getMenusXml();
                    menusXml = new MenuCollection(menus);
                    // Every menu in a freshly parsed set is renumbered and given the task's depth
                    // as its selected index, before it is cached.
                    int selectedIndex = screenTask.getDepth();
                    Iterator enu = menusXml.iterateMenus();
                    while (enu.hasNext()) {
                        MgMenu menu = (MgMenu) enu.next();
                        menu.renumberItems(true);
                        menu.setSelectedIndex(selectedIndex);
                    }
                    this.menuCache.put(menuId, menusXml);
                } catch (Exception excep) {
                    CallbackHub.logInfo(excep.getMessage() + ":" + excep.toString());
                }
            }
        }
        return menusXml;
    }

    public int getMainMenuId() {
        return this.mainMenuId;
    }

    /**
     * For use by the APIs supplied to the UI. Checks or unchecks a menu item.
     *
     * @param screenTask the task issuing the command
     * @param id menu item id to check or uncheck
     * @param checked true If the menu item is to be checked, false if it is to be unchecked
     * @return true
     */
    public boolean setMenuItemChecked(BaseTask screenTask, String id, boolean checked) {
        MgMenu menu = this.getPopupMenu(screenTask);
        ArrayList items = this.findMenuItems(screenTask.getSessionId(), id, menu);
        if (items != null) {
            for (Iterator enu = flattenEntries(items).iterator(); enu.hasNext();) {
                MenuEntry entry = (MenuEntry) enu.next();
                MgMenuItem menuItem = entry.item;
                menuItem.setChecked(checked, entry.flag);
            }
        }

        // Only top-level items are checked here. Matching one also sends the message text to the
        // task.
        if (menu != null && containsMenuItem(menu, id)) {
            String sDummy = "Check/UnCheck of top level menu item is not allowed";
            ClientManager.showStatus(screenTask, sDummy, false);
        }

        return true;
    }

    /**
     * For use by the APIs supplied to the UI. Moves a menu button to another position,
     * <code>targetId</code> marks the following menu button.
     *
     * @param screenTask the task issuing the command
     * @param otherScreenTask The task that will change menu
     * @param menuNumber Menu number to be moved
     * @param targetId id of the item we are moving before
     * @return <code>true</code> If the operation has succeeded
     * <code>false</code> in case of an error
     */
    public boolean moveMenuItem(BaseTask screenTask, BaseTask otherScreenTask, int menuNumber, String targetId) {
        MenuCollection menuSet = this.getMenuSet(screenTask);
        MgMenu fromMenu = menuSet != null ? menuSet.getMenu(menuNumber) : null;
        Form toForm = (otherScreenTask.getForm() == null) ? null : otherScreenTask.getForm().getRootForm();
        MgMenu toMenu = this.getToolbarMenu(otherScreenTask);
        boolean retVal = true;
        if (fromMenu != null && toMenu != null) {
            if (TextUtils.isNullOrEmpty(targetId)) {
                // With no target, moving a menu onto itself just makes entry 0 active and
                // deactivates the previously active entry. The active index is read first, because
                // setItemActive(0) may change it.
                if (fromMenu == toMenu) {
                    int iCurr = toForm.getActiveIndex();
                    toForm.setItemActive(0, true);
                    toForm.setItemActive(iCurr, false);
                } else
                    this.moveItemsByName(0, fromMenu, toMenu, toForm);
            } else if (targetId.indexOf("\\\\") < 0) {
                Integer index = Integer.valueOf(0);
                // Trailing spaces are trimmed before the path lookup, because item texts are
                // compared exactly.
                targetId = TextUtils.trimTrailing(targetId, Character.valueOf(' '));
                Holder parent = new Holder(null);
                Holder insertIndex = new Holder(index);
                retVal = MenuManager.findMenuPath(toMenu, targetId, parent, insertIndex);
                Object targetParent = parent.value;
                index = (Integer) insertIndex.value;
                if (retVal)
                    this.moveItemsByName(index.intValue(), fromMenu, targetParent, toForm);
                else
                    retVal = false;
            } else
                retVal = false;

        } else
            retVal = false;
        // Enabled states are recalculated only after a successful move.
        if (retVal && toMenu != null)
            toMenu.updateEnabledStates(toForm);
        return retVal;
    }

    /**
     * Retrieve the <code>MgMenu</code> object for the specified menu id and style.
     */
    public MgMenu getMenuForStyle(BaseTask screenTask, int menuId, MenuStyle menuStyle, Form activeForm, boolean doBuild) {
        MgMenu menu = null;
        if (screenTask.hasMenusXml()) {
            MenuCollection fullMenuSet = this.getMenuSet(screenTask);
            if (fullMenuSet != null) {
                menu = fullMenuSet.getMenu(menuId);
                // A menu is built only once per form and style. doBuild false returns the menu
                // unbuilt.
                if (doBuild && menu != null && !menu.hasMenuFor(activeForm, menuStyle)) {
                    if (menuStyle == MenuStyle.MENU_STYLE_CONTEXT) {
                        // a context menu is only built when the menu has a checked item
                        if (menu.hasCheckedItem() == false)
                            return null;
                        else
                            menu.buildMenu(activeForm, menuStyle);
                    } else
                        menu.buildMenu(activeForm, menuStyle);
                }
            }
        }

        return menu;
    }

    public void setMainMenuId(int menuId) {
        this.mainMenuId = menuId;
    }

    /**
     * Change the title of a specific menu item
     * @param screenTask the task issuing the command
     * @param menuLogicalName the logical name of the menu item
     * @param newTitle menu title
     * @return true If a menu item was changed, false otherwise
     */
    public boolean setMenuItemValue(BaseTask screenTask, String menuLogicalName, String newTitle) {
        MgMenu menu = this.getPopupMenu(screenTask);
        ArrayList menuItems = this.findMenuItems(screenTask.getSessionId(), menuLogicalName, menu);
        boolean itemChanged = false;
        if (menuItems != null) {
            for (Iterator enu = menuItems.iterator(); enu.hasNext();) {
                MenuEntry menuItem = null;
                Object mi = enu.next();
                if (mi instanceof MenuEntry)
                    menuItem = (MenuEntry) mi;
                else if (mi instanceof ArrayList) {
                    // For a list entry, the last MenuEntry it contains is the one whose title is
                    // set.
                    for (Iterator arrEnumerator = ((ArrayList) mi).iterator(); arrEnumerator != null && arrEnumerator.hasNext();) {
                        Object obj = arrEnumerator.next();
                        if (obj instanceof MenuEntry)
                            menuItem = (MenuEntry) obj;
                    }
                } else
                    return false;
                if (menuItem == null)
                    Logger.getInstance().logDev("This is an Error no menu value MenuManager:466", new Object[0]);
                menuItem.item.setTitle(newTitle, menuItem.flag);
                itemChanged = true;
            }
        }

        return itemChanged;
    }

    /**
     * For use by the APIs supplied to the UI. Gets the id of a specific menu item.
     *
     * @param screenTask the task issuing the command
     * @param targetId id of the menu item whose id we are interested in
     * @param matchCase whether case sensitive comparison should be performed
     * @return id of the menu item retrieved, or 0 if the task has no menus
     */
    public int getMenuItemId(BaseTask screenTask, String targetId, boolean matchCase) {
        int retVal = 0;
        MenuCollection menuSet = this.getMenuSet(screenTask);
        if (menuSet != null) {
            // The result is the menu set's index for the text. It is 0 when the task has no menu
            // set.
            int title = menuSet.findMenuIndex(targetId, matchCase);
            retVal = title;
        }
        return retVal;
    }

    /**
     * For use by the APIs supplied to the UI. Pastes a menu button to another position.
     *
     * @param screenTask the task issuing the command
     * @param otherScreenTask The task that will paste menu
     * @param menuNumber Menu number to be pasted
     * @param targetId id of the item we are inserting the menu
     * @return <code>true</code> If the operation has succeeded
     * <code>false</code> in case of an error
     */
    public boolean pasteMenuItem(BaseTask screenTask, BaseTask otherScreenTask, int menuNumber, String targetId) {
        int counter = 0;
        Boolean newMenu = false;
        MenuCollection menuSet = this.getMenuSet(screenTask);
        MgMenu sourceMenu = menuSet != null ? menuSet.getMenu(menuNumber) : null;
        MenuItemRegistry targetMenu = this.getToolbarMenu(otherScreenTask);
        Form otherForm = (otherScreenTask.getForm() == null) ? null : otherScreenTask.getForm().getRootForm();
        if (sourceMenu != null) {
            // Pasting into the target needs a toolbar menu and an existing active entry (index
            // above 0) that is not the menu being pasted. A form with no active entry is handled
            // below.
            if (targetMenu != null && otherForm.getActiveIndex() > 0 && menuNumber != otherForm.getActiveIndex()) {
                MgMenu topLevelMenu = (MgMenu) sourceMenu.duplicate();
                MgMenu toMenu = otherForm.getContextMenu();
                boolean onTopLevel = otherForm.containsMenu(toMenu);

                if (TextUtils.isNullOrEmpty(targetId)) {
                    // If the target form has no context item yet, the pasted menu is simply
                    // activated instead of having its items copied.
                    if (targetMenu.getItem(otherForm, MenuStyle.MENU_STYLE_CONTEXT) == null) {
                        otherForm.setItemActive(menuNumber, true);
                        newMenu = true;
                    } else {
                        // An untitled source menu pastes nothing, so newMenu stays false.
                        if (!TextUtils.isNullOrEmpty(topLevelMenu.getTitle())) {
                            MgMenuItem mi;
                            for (Iterator enu = topLevelMenu.iterateItems(); enu.hasNext();) {
                                mi = (MgMenuItem) enu.next();
                                toMenu.addItem(mi);
                                mi.setMenuRecursively(toMenu);
                                mi.setOrder2(-1);
                                MenuManager.refreshItemState(mi, onTopLevel, otherScreenTask);
                                enableInternalEvent(mi, otherScreenTask);
                            }
                            newMenu = true;
                        }
                    }
                } else if (targetId.indexOf("\\\\") < 0) {
                    if (!TextUtils.isNullOrEmpty(topLevelMenu.getTitle())) {
                        Integer index = Integer.valueOf(0);
                        targetId = TextUtils.trimTrailing(targetId, Character.valueOf(' '));

                        Holder parent = new Holder(null);
                        Holder insertIndex = new Holder(index);

                        newMenu = MenuManager.findMenuPath(toMenu, targetId, parent, insertIndex);
                        Object targetParent = parent.value;
                        index = (Integer) insertIndex.value;
                        if (newMenu) {
                            // add the new items to the list of items.
                            MgMenuItem item;
                            for (Iterator enu = topLevelMenu.iterateItems(); enu.hasNext();) {
                                item = (MgMenuItem) enu.next();
                                if (targetParent.getClass() == MgMenu.class) {
                                    // Adding counter keeps pasted items in source order. With
                                    // index 3 and three items, they land at 3, 4 and 5.
                                    toMenu.insertItem(item, index.intValue() + counter);
                                    item.setMenuRecursively(toMenu);
                                    item.setOrder2(-1);
                                    MenuManager.refreshItemState(item, onTopLevel, otherScreenTask);
                                    enableInternalEvent(item, otherScreenTask);
                                    counter++;
                                } else {
                                    // Inside a group, the item takes the group's menu and parent
                                    // before it is inserted.
                                    MgMenuItem it = (MgMenuItem) targetParent;
                                    item.setMenuRecursively(it.getMenu());
                                    item.setParent(it.getParent());
                                    item.setOrder2(-1);
                                    MgMenuGroup mng = (MgMenuGroup) targetParent;
                                    mng.insertItem(item, index.intValue() + counter);
                                    MenuManager.refreshItemState(item, onTopLevel, otherScreenTask);
                                    enableInternalEvent(item, otherScreenTask);
                                    counter++;
                                }
                            }
                        }
                    }
                }

            } else if (otherForm != null && otherForm.getActiveIndex() == 0) {
                // activate the menu when the form has no active one
                otherForm.setItemActive(menuNumber, true);
                newMenu = true;
            }
        }

        // The menu set is refreshed only when something was pasted or activated.
        if (newMenu && menuSet != null)
            menuSet.refreshEnabled(otherForm);
        return newMenu;
    }

    private static void refreshItemState(MgMenuItem mi, boolean onTopLevelMenu, BaseTask screenTask) {
        if (mi.isChecked()) {
            // Only checked items are re-stated after a paste, using the target task's top-level
            // flag.
            mi.updateState(false, true, false, null);
            mi.updateStateIn(true, false, onTopLevelMenu, screenTask, null);
        }
    }

    private void enableInternalEvent(MgMenuItem curItem, BaseTask screenTask) {
        if (curItem.getKind() == MenuHolder.MenuItemKind.INTERNAL_EVENT) {
            // Enables an internal-event item when the target task reports its event as enabled. It
            // never disables one.
            boolean enabled = screenTask.getStateHolder().isEnabled(((MgEventMenuItem) curItem).getEventId());
            if (enabled)
                curItem.updateStateSimple(true, false, false);

        }
    }

    /**
     * Walks a backslash-separated path of item texts, one level per part, starting at oCurrParent.
     * On success it returns true and fills parent and index with the insert position. A trailing
     * backslash means "inside the named menu, at the start". Otherwise the position is just after
     * the last matched item, within that item's container. For example, with "File\Open", where
     * Open is the third sub-item of File, parent becomes File and index becomes 3.
     */
    private static Boolean findMenuPath(Object oCurrParent, String menuId, Holder<Object> parent, Holder<Integer> index) {

        Boolean within = false;
        // Must be read from the raw string, because split drops trailing empty parts. "File\"
        // splits to just ["File"], so the trailing backslash would otherwise be lost.
        boolean useIndex = menuId.endsWith("\\");
        int currindex = 0;
        // reset for every path part, so a part without a match fails the whole path
        Boolean found = false;

        // The regex "\\\\" matches one literal backslash.
        String[] sMenuIds = menuId.split("\\\\");

        Iterator enu = null;
        Object oPrevParent = null;
        MgMenuItem item = null;
        for (String curMenuId : sMenuIds) {
            // An empty part ends the walk early and keeps whatever the earlier parts matched.
            if (TextUtils.isNullOrEmpty(curMenuId))
                break;

            found = false;
            // Compares exact classes, so only plain MgMenu and MgMenuGroup containers are
            // searched. Subclasses and leaf items stop the walk.
            if (oCurrParent.getClass() == MgMenu.class)
                enu = ((MgMenu) oCurrParent).iterateItems();
            else if (oCurrParent.getClass() == MgMenuGroup.class)
                enu = ((MgMenuGroup) oCurrParent).itemsIterator();
            else {
                currindex = 0;
                break;
            }

            // The position restarts for every level, because the index returned refers to the last
            // container searched.
            currindex = 0;
            while (enu.hasNext()) {
                item = (MgMenuItem) enu.next();
                String curItemName;
                curItemName = item.getText();
                // Items without text can never match a path part.
                if (curItemName == null)
                    found = false;
                else {
                    if (curItemName.equals(curMenuId)) {
                        found = true;
                        oPrevParent = oCurrParent;
                        oCurrParent = item;

                        // Leaving here keeps currindex at the matched item's position within its
                        // container.
                        break; // Counter continues
                    }
                }
                currindex++;
            }

            if (!found)
                break;
        }

        if (found) {
            // Only a MENU-kind item can receive items inside itself. A trailing backslash after a
            // leaf item therefore yields false.
            if (item.getKind() == MenuHolder.MenuItemKind.MENU) {
                if (useIndex) {
                    within = true;
                    index.value = Integer.valueOf(0);
                    parent.value = oCurrParent;
                } else {
                    within = true;
                    // Inserts after the matched item: a match at position 2 gives index 3 in the
                    // container that held it.
                    index.value = Integer.valueOf(currindex + 1);
                    parent.value = oPrevParent;
                }
            } else {
                if (useIndex) {
                    within = false;
                } else {
                    within = true;
                    index.value = Integer.valueOf(currindex + 1);
                    parent.value = oPrevParent;
                }
            }
        }

        return within;
    }

    /**
     * Get the menu path of the menu item that belongs to the target task.
     * @param screenTask the task whose menu set is searched
     * @param targetTask the task that owns the menu button
     * @return menu path for the menu button
     */
    public String getMenuPath(BaseTask screenTask, BaseTask targetTask) {
        MenuCollection allMenus = getMenuSet(screenTask);
        int findId = targetTask.getOwnerIdValue();
        // A task without an owner id falls back to the active menu id of its form's owner form. An
        // id of 0 gives an empty path.
        if (findId == 0 && targetTask.getForm().getParentForm() != null)
            findId = targetTask.getForm().getParentForm().activeMenuId;

        String path = "";
        if (allMenus != null && findId != 0) {
            MgMenuItem mi = allMenus.findItemById(findId);
            if (mi != null) {
                path = buildMenuPath(mi);

                // drop the trailing separator
                path = path.substring(0, path.length() - 1);
            }
        }
        return path;
    }

    /**
     * Recurses to the top-most parent first, so names run from outermost to innermost, each
     * followed by ';'.
     */
    private static String buildMenuPath(Object mip) {
        String path = "";

        if (mip != null) {
            MgMenuItem mi = (MgMenuItem) mip;
            MgMenuItem op = (MgMenuItem) mi.getParent();
            if (op != null)
                path = MenuManager.buildMenuPath(op);
            path = path + mi.getName();
            path = path + ";";
        }
        return path;
    }

    private ArrayList findMenuItems(long sessionId, String id, MgMenu popupMenu) {
        // Surrounding spaces are trimmed from the id before matching.
        String finalId = id.trim();
        ArrayList menuItems = new ArrayList();

        int counter = 0;
        TaskFinder tf = ClientManager.getLayoutProvider();
        BaseTask task = (BaseTask) tf.findTask(sessionId, 0);
        // Visits the session's tasks by depth, 0, 1, 2 and so on, until the finder returns null.
        // One result list is added per task that has matches, so the outer list is never null.
        while (task != null) {
            MenuCollection menuSet = this.getMenuSet(task);
            if (menuSet != null) {
                ArrayList menu = menuSet.findItemsByName(finalId, popupMenu);
                if (menu != null)
                    menuItems.add(menu);
            }

            counter++;
            task = (BaseTask) ClientManager.getLayoutProvider().findTask(sessionId, counter);
        }

        return menuItems;
    }

    private static ArrayList flattenEntries(ArrayList lists) {
        ArrayList entries = new ArrayList();
        for (Iterator it = lists.iterator(); it.hasNext();)
            entries.addAll((ArrayList) it.next());
        return entries;
    }

    private boolean containsMenuItem(MgMenu menu, String name) {
        Iterator mi = menu.iterateItems();
        boolean hasIt = false;
        // Searches only the direct items of the menu, and stops at the first text match.
        while (!hasIt && mi.hasNext()) {
            String curItem;
            curItem = ((MgMenuItem) mi.next()).getText();
            if (curItem != null) {
                if (TextUtils.compare(curItem, name) == 0)
                    hasIt = true;
            }

        }
        return hasIt;
    }

    /**
     * Remove menu entry on specified position from the provided parent
     */
    private void moveItemTo(int i, Object parentMenu, Form form) {
        // Exact class test. Anything other than a plain MgMenu is treated as an MgMenuGroup.
        if (parentMenu.getClass() == MgMenu.class)
            ((MgMenu) parentMenu).removeItemAt(i, form);
        else
            ((MgMenuGroup) parentMenu).removeItem(i, form);
    }

    /**
     * Looks up every item of <code>menuMain</code> by name in <code>parentMenu</code>,
     * starting at position <code>i</code>.
     *
     * @param i position within the parent menu to start from
     * @param menuMain menu containing all the items to look up
     * @param parentMenu menu or menu group searched for the items
     * @param form top-level form of the task
     */
    private void moveItemsByName(int i, MgMenu menuMain, Object parentMenu, Form form) {
        Iterator mi = menuMain.iterateItems();
        while (mi.hasNext()) {
            String boardItemId;
            boardItemId = ((MgMenuItem) mi.next()).getName();
            // A fresh iterator is taken for each source item, because moveItemTo changes the
            // parent's contents.
            Iterator otherMi = (parentMenu instanceof MgMenu) ? ((MgMenu) parentMenu).iterateItems() : ((MgMenuGroup) parentMenu)
                    .itemsIterator();
            this.moveItemIn(i, otherMi, boardItemId, parentMenu, form);
        }

    }

    /**
     * Skips the first <code>i</code> entries of <code>otherMi</code>, then seeks the item
     * named <code>boardItemId</code> and calls <code>moveItemTo</code> with the position reached.
     *
     * @param i position within the parent menu to start from
     * @param otherMi iterator over the items of the parent menu
     * @param boardItemId name of the menu item to find
     * @param oParentMenu menu or menu group holding the items
     * @param form top-level form
     * @return true if the item specified by <code>boardItemId</code>
     *      was found in the list specified by <code>otherMi</code>, otherwise false
     */
    private boolean moveItemIn(int i, Iterator otherMi, String boardItemId, Object oParentMenu, Form form) {
        boolean found = false;
        // Skips the first i entries without checking hasNext. If the parent holds fewer than i
        // items, next() throws NoSuchElementException.
        for (int counter = 0; counter < i; counter++)
            otherMi.next();
        while (!found && otherMi.hasNext()) {
            String curItemName;
            curItemName = ((MgMenuItem) otherMi.next()).getName();
            if (curItemName != null) {
                if (TextUtils.compare(curItemName, boardItemId) == 0) {
                    // i has been advanced once for every non-matching item, so here it is the
                    // matched item's position. For example, starting at 0 with a match on the
                    // third item gives i = 2.
                    moveItemTo(i, oParentMenu, form);
                    found = true;
                }
            }

            // i is only advanced on a miss, so it stays aligned with the iterator's position.
            if (!found)
                i++;
        }

        return found;
    }

    /**
     * Retrieve a <code>TaskId</code> object for the specified menu.
     *
     * @param menItemId id of the menu item
     * @param task the task issuing the command
     * @return task location of the specified menu item
     */
    public TaskId getMenuLocation(int menItemId, BaseTask task) {
        MenuCollection menuCol = this.getMenuSet(task);
        // The id must refer to a program menu item, since its parameter offset and limit build the
        // TaskId.
        MgProgramMenuItem menu = (MgProgramMenuItem) menuCol.findItemById(menItemId);
        TaskId cur = new TaskId(menu.paramOffset, menu.paramLimit, 0, true);
        return cur;
    }

    public void reset() {
    }

}
