/*
 * Holds an ordered list of MgMenuItem objects, a title, and lookup tables. Those tables index
 * event items by event id (shortcut and context) and index items by key code plus modifier.
 * buildMenu creates the menu on the owning task's form when the given form has a parent, lets each
 * item add itself, and then announces the binding through registerWith. updateEnabledStates later
 * pushes the task's enabled states onto the items registered through registerShortcutItem.
 * duplicate yields a copy with copied items and empty tables, so the copy starts with no
 * registrations.
 */
package com.torrazo.unipaas.management.gui;

import app.bridge.CallbackHub;
import app.bridge.RuntimeFacade;
import app.task.schedule.BaseTask;
import app.data.query.ControlData;
import com.torrazo.unipaas.gui.GuiCommand;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.gui.MenuHolder;
import com.torrazo.unipaas.gui.MenuItemRegistry;
import com.torrazo.unipaas.gui.MenuStyle;
import com.torrazo.unipaas.gui.low.CtrlDimension;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class MgMenu extends MenuItemRegistry implements Cloneable {
    /**
     * List order is display order: insertItem places an item at a position and addItem appends.
     */
    private ArrayList<MgMenuItem> items = new ArrayList<MgMenuItem>();
    private String title;
    private String description;
    // menu object per form
    private Hashtable controlMenus = new Hashtable();
    /**
     * Maps an Integer event id to every MgEventMenuItem registered for it; items whose event id is
     * zero or less are never added.
     */
    private Hashtable shortcutsById = new Hashtable();
    private Hashtable contextItemsById = new Hashtable();
    /**
     * Maps the key text built in registerItemByKey to all items bound to that key and modifier
     * pair; several items may share one entry.
     */
    private Hashtable itemsByKey = new Hashtable();
    // index of the selected menu
    private int selectedIndex = 0;

    /**
     * Set the index of the selected menu
     *
     * @param i
     */
    public void setSelectedIndex(int i) {
        selectedIndex = i;
    }

    /**
     * Object.clone is shallow, so the copy would share items and every table with this menu;
     * replacing them keeps later registrations on the copy away from this menu. If cloning or any
     * item copy throws, the exception is only printed and null is returned.
     */
    public Object duplicate() {
        MgMenu menu = null;

        try {
            menu = cloneMenu();
            menu.items = cloneItems();

            // also reset the various sub tables of registered items
            menu.initTables();
            menu.controlMenus = new Hashtable();
            menu.shortcutsById = new Hashtable();
            menu.contextItemsById = new Hashtable();
            menu.itemsByKey = new Hashtable();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return menu;
    }

    /**
     * @return index of the selected menu
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public MgMenu() {
        super();
        new Hashtable();
        selectedIndex = 0;
    }

    public MgMenu cloneMenu() throws Exception {
        try {
            return (MgMenu) this.clone();
        } catch (java.lang.CloneNotSupportedException cnse) {
            cnse.printStackTrace();
            throw new Exception(cnse.getCause());
        }
    }

    /**
     * Copies each item with copy() into a list presized to the current count, keeping the original
     * order.
     */
    private ArrayList<MgMenuItem> cloneItems() throws Exception {
        ArrayList<MgMenuItem> clonedItems = new ArrayList<MgMenuItem>(items.size());

        Iterator<MgMenuItem> iter = items.iterator();
        while (iter.hasNext()) {
            MgMenuItem item = iter.next();
            clonedItems.add((MgMenuItem) item.copy());
        }

        return clonedItems;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Checks only the top-level items, not the items inside groups.
     */
    public boolean hasCheckedItem() {
        for (int j = 0; j < items.size(); j++) {
            MgMenuItem item = items.get(j);
            if (item.isChecked())
                return true;
        }
        return false;
    }

    public Iterator<MgMenuItem> iterateItems() {
        return items.iterator();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void registerWith(Form form, MenuStyle style) {
        CallbackHub.notifyGuiBind(this, form);
    }

    public void insertItem(MgMenuItem item, int position) {
        items.add(position, item);
    }

    /**
     * Update the enabled states of the shortcut items from the item registry of the form's task.
     *
     * @param form
     */
    public void updateEnabledStates(Form form) {
        // Read before form is reassigned below, so enabled states come from the task of the form
        // passed in.
        BaseTask guiContext = form.getGuiContext();
        Enumeration shortcuts = shortcutsById.keys();

        // A form with a parent resolves to its parent control's form, moved up once more if that
        // is an MDI child; the result becomes parentForm and form becomes null. An MDI child
        // without a parent keeps itself as form, with its parent form as parentForm. Any other
        // form becomes parentForm, and form becomes null.
        Form parentForm;
        if (form.hasParent()) {
            form = form.getParentControl().getForm();

            if (form.isMdiChildWindow())
                form = form.getParentForm();
            parentForm = form;
            form = null;
        } else if (form.isMdiChildWindow()) {
            parentForm = form.getParentForm();
        } else {
            parentForm = form;
            form = null;
        }

        while (shortcuts.hasMoreElements()) {
            int id = (Integer) shortcuts.nextElement();
            // setItemsEnabled takes the resolved parentForm first and the possibly null form last.
            setItemsEnabled(parentForm, id, guiContext.getStateHolder().isEnabled(id), form);
        }
    }

    public void removeItemAt(int index, Form form) {
        MgMenuItem itemToRemove = items.get(index);
        // The item is rendered with the pulldown style before it leaves the list; an index out of
        // range makes get throw before anything changes.
        itemToRemove.renderMenu(form, MenuStyle.MENU_STYLE_PULLDOWN);
        items.remove(index);
    }

    public void buildMenu(Form form, MenuStyle style) {
        Form tmpForm = form;

        if (form.hasParent()) {
            tmpForm = form.getParentControl().getTask().getForm();
        }

        // This is the inherited registry overload taking ControlData and a style, not
        // addItem(MgMenuItem); it runs before CREATE_MENU is sent and before any item adds itself.
        addItem((ControlData) tmpForm, style);

        RuntimeFacade
                .notifyLayoutControl(GuiCommand.CREATE_MENU, null, tmpForm, style, this, true,
                                     tmpForm.isShown());

        tmpForm.setMenu(this, style);
        for (int i = 0; i < items.size(); i++) {
            MgMenuItem item = items.get(i);
            item.addToMenu(this, style, tmpForm, false);
        }
        // Binding uses the form passed in, not tmpForm.
        registerWith(form, style);
    }

    public void addItem(MgMenuItem item) {
        items.add(item);
    }

    public void onSelectionChanged(int selIndex) {
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int queryItemState(Form form, int id, MenuHolder.MenuItemKind type) {
        return 0;
    }

    public boolean canItemActivate(Form form, int id, MenuHolder.MenuItemKind type) {
        return false;
    }

    public void onItemAction(Form form, int id, MenuHolder.MenuItemKind type) {
    }

    /**
     * Looks up the inherited registry with the form cast to ControlData; a null entry means no
     * menu for that style.
     */
    public boolean hasMenuFor(Form form, MenuStyle style) {
        return getItem((ControlData) form, style) != null;
    }

    public CtrlDimension getControlMenu(Form form) {
        CtrlDimension ctrl = null;
        prepareMenu(form);
        ctrl = (CtrlDimension) controlMenus.get(form);
        return ctrl;
    }

    // returns an array of menu items for a given on command ID
    public ArrayList<MgEventMenuItem> getShortcutItems(int id) {
        // Returns null, not an empty list, when nothing was registered under id; the int is
        // autoboxed to match the Integer keys.
        return (ArrayList<MgEventMenuItem>) shortcutsById.get(id);
    }

    private void prepareMenu(Form form) {
    }

    public void registerContextItem(MgEventMenuItem item) {
        // Items with an event id of zero or less are ignored. The list is put back on every call,
        // which is what stores a newly created list.
        if (item.getEventId() > 0) {
            ArrayList<MgEventMenuItem> items = (ArrayList<MgEventMenuItem>) contextItemsById.get(item
                    .getEventId());
            if (items == null) {
                items = new ArrayList<MgEventMenuItem>();
            }
            items.add(item);
            contextItemsById.put(item.getEventId(), items);
        }
    }

    public void registerShortcutItem(MgEventMenuItem item) {
        if (item.getEventId() > 0) {
            ArrayList<MgEventMenuItem> items = (ArrayList<MgEventMenuItem>) shortcutsById.get(item
                    .getEventId());
            if (items == null) {
                items = new ArrayList<MgEventMenuItem>();
            }
            items.add(item);
            shortcutsById.put(item.getEventId(), items);
        }
    }

    public void registerItemByKey(MgMenuItem item) {
        // Items without a keyboard target, and internal-event items, are not indexed by key.
        if (item.target != null)
            if (item.getKind() != MenuHolder.MenuItemKind.INTERNAL_EVENT) {
                // The key is the key code as decimal text followed by the modifier's enum name,
                // e.g. "65MODIFIER_CTRL", so no two key code and modifier pairs share a key.
                String keyCode = "" + item.target.getKeyCode()
                        + item.target.getModifier();
                ArrayList<MgMenuItem> items =
                        (ArrayList<MgMenuItem>) itemsByKey.get(keyCode);

                if (items == null)
                    items = new ArrayList<MgMenuItem>();

                items.add(item);
                itemsByKey.put(keyCode, items);
            }
    }

    public ArrayList<MgMenuItem> getItemsByKey(KeyboardItem key) {
        // Builds the same text as registerItemByKey, so only an identical key code and modifier
        // pair matches; returns null when none does.
        String keyCode = "" + key.getKeyCode() + key.getModifier();
        return (ArrayList<MgMenuItem>) itemsByKey.get(keyCode);
    }

    public void disposeMenu(Form form) {
        // Only the context-style menu registered for this form is disposed; when there is none,
        // nothing happens.
        CtrlDimension ctrl = getItem((ControlData) form, MenuStyle.MENU_STYLE_CONTEXT);
        if (ctrl != null) {
            RuntimeFacade
                    .notifyLayoutWith(GuiCommand.DISPOSE_OBJECT, ctrl);
        }
    }

    // sets the enabled flag on shortcut menu items for given CMD ID
    public void setItemsEnabled(Form form, int id, boolean on, Form parentForm) {
        ArrayList<MgEventMenuItem> items = getShortcutItems(id);

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                MgEventMenuItem item = items.get(i);
                if (item.getEventId() == id) {
                    // Sets the enabled flag from on and passes false for both other flags.
                    item.updateStateSimple(on, false, false);
                }
            }
        }
    }

    // re-number checked menu items; the others get -1
    public void renumberItems(boolean clearGaps) {
        MgMenuItem item = null;
        // Only checked items advance the counter: checked, unchecked, checked passes 1, -1 and 2
        // to setOrderIfUnset. Nested groups are renumbered only when clearGaps is true.
        int itemNumber = 0;
        Iterator<MgMenuItem> iter = iterateItems();
        while (iter.hasNext()) {
            item = iter.next();
            if (item.isChecked()) {
                ++itemNumber;
                item.setOrderIfUnset(itemNumber);
            } else {
                item.setOrderIfUnset(-1);
            }
            if (clearGaps && item.getKind() == MenuHolder.MenuItemKind.MENU) {
                ((MgMenuGroup) item).updateItemNumbers(clearGaps);
            }
        }
    }
}
