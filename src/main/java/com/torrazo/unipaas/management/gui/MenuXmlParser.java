/*
 * Builds menu objects from element callbacks delivered by its base XmlParser: pushElement runs for
 * each element start and endElement for each end. A Menu element creates an MgMenu, adds it to the
 * caller's list and pushes it. A MenuType element creates the entry object for the kind given,
 * pushes it, and adds it to the menu or group on top of the stack. Property elements then write to
 * currentMenu or currentEntry, chosen by the parse state. Flags and key fields carry context
 * across nested Event, AccessKey and Argument elements until their end tags, and closing a menu or
 * entry pops the stack and restores the enclosing scope.
 */
package com.torrazo.unipaas.management.gui;

import app.bridge.CallbackHub;
import app.device.xml.XmlParser;
import com.prirara.java.elemnts.NamedValuesList;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.gui.MenuHolder.ImageMode;
import com.torrazo.unipaas.gui.MenuHolder.MenuItemKind;
import com.torrazo.unipaas.gui.ModifierKey;
import com.torrazo.unipaas.gui.ShowCommand;

import java.util.ArrayList;
import java.util.Stack;

public class MenuXmlParser extends app.command3.XmlParser {

    // Menu parsing is done with a stack of objects. At any moment there is a
    // single top scope object of each minimal UI container type: menu, menu
    // group (supermenu). The current property field indicates to which object
    // the data fields belong:
    // Menu / SuperMenu / State.Menu => currentMenu
    // MenuEntry / SuperMenu / State.Entry => currentEntry

    private ArrayList<MgMenu> menus;
    /**
     * Holds the open MgMenu and MgMenuItem objects, innermost on top; the top decides where a new
     * entry is added and what becomes current after a pop.
     */
    private Stack scopeStack;

    private MgMenu currentMenu;
    private MgMenuItem currentEntry;

    /**
     * Menu or entry?
     */
    private ParseState state;

    /**
     * Two sentinel instances compared by identity, standing in for an enum of the parse states.
     */
    private static class ParseState {
        public static ParseState MENU = new ParseState();
        public static ParseState ENTRY = new ParseState();
    }

    /**
     * The menus list belongs to the caller, and each parsed menu is appended to it. keyCode -1 and
     * MODIFIER_NONE mean that no key has been read yet.
     */
    public MenuXmlParser(ArrayList<MgMenu> menus) {
        this.menus = menus;
        this.scopeStack = new Stack();
        inEvent = false;
        inAccessKey = false;
        modifier = ModifierKey.MODIFIER_NONE;
        keyCode = -1;
        openedDeepLevel = 0;
    }

    /**
     * After the pop, an MgMenu on top becomes currentMenu and clears currentEntry; an item on top
     * becomes currentEntry while currentMenu keeps its value; an empty stack clears both.
     */
    private void popScope() {
        scopeStack.pop();

        // the scope that was popped off might have been the current menu or
        // group so make the top of the scope stack the current menu (group)
        if (scopeStack.size() == 0) {
            currentMenu = null;
            currentEntry = null;
        } else if (scopeStack.peek() instanceof MgMenu) {
            currentMenu = (MgMenu) scopeStack.peek();
            currentEntry = null;
        } else {
            currentEntry = (MgMenuItem) scopeStack.peek();
        }
    }

    @Override
    public void pushElement(String nameIn, NamedValuesList attributes) {
        String name = nameIn;
        // Menu and MenuEntry are tested in separate ifs before the main chain, and neither name
        // matches anything in that chain.
        if (name.equals("Menu")) {
            MgMenu menu = new MgMenu();
            currentMenu = menu;
            openMenu(menu);
            this.menus.add(menu);
            openedDeepLevel++;
        }

        // MenuEntry only switches to entry state; its MenuType element later creates and pushes
        // the entry object.
        if (name.equals("MenuEntry")) {
            state = ParseState.ENTRY;
            openedDeepLevel++;
        }

        if (name.equals("Name")) {
            // Name and the other dual-purpose elements go to the menu while in menu state and to
            // the current entry otherwise.
            if (isMenuState()) {
                currentMenu.setTitle(attributes.getJoinedValues("val"));
            } else {
                currentEntry.setText(attributes.getJoinedValues("val"));
            }
        } else if (name.equals("MenuType")) {
            // Only handled inside an entry. The code chooses the class: 1 group, 2 program, 3
            // event, 4 OS command, 5 separator, which is made visible at once. Any other code
            // creates and pushes nothing.
            if (!isMenuState()) {
                int menuType = readInt(attributes);
                MgMenuItem newEntry = null;
                switch (menuType) {
                case 2:
                    newEntry = new MgProgramMenuItem(currentMenu);
                    break;
                case 4:
                    newEntry = new MgOsCommandMenuItem(currentMenu);
                    break;
                case 3:
                    newEntry = new MgEventMenuItem(currentMenu);
                    break;
                case 1:
                    newEntry = new MgMenuGroup(currentMenu);
                    break;
                case 5:
                    newEntry = new MgMenuItem(MenuItemKind.SEPARATOR, currentMenu);
                    newEntry.updateState(true, true, false, null);
                }
                if (newEntry != null) {
                    // A menu on top of the stack means the entry belongs directly to it; otherwise
                    // the top is the group held in currentEntry. The stack must not be empty here,
                    // or peek throws EmptyStackException.
                    if (scopeStack.peek() instanceof MgMenu) {
                        currentMenu.addItem(newEntry);
                    } else {
                        // current scope is a super menu
                        ((MgMenuGroup)currentEntry).addItem(newEntry);
                    }
                    // Pushing makes the new entry current, so later properties apply to it,
                    // including the nested entries of a group.
                    openEntry(newEntry);
                }
            }
        } else if (name.equals("MenuUid")) {
            if (isMenuState()) {
                currentMenu.onSelectionChanged(readInt(attributes));
            } else {
                currentEntry.setMenuId(readInt(attributes));
            }
        } else if (name.equals("Checked")) {
            // Flags read with readBool are true only for the value Y.
            boolean isChecked = readBool(attributes);
            currentEntry.setChecked(isChecked, true);
        } else if (name.equals("VISIBLE")) {
            boolean isVisible = readBool(attributes);
            currentEntry.updateState(isVisible, true, false, null);
        } else if (name.equals("Enabled")) {
            boolean enabled = readBool(attributes);
            currentEntry.updateStateSimple(enabled, false, false);
        } else if (name.equals("ImageFor")) {
            String targetMenu = attributes.getJoinedValues("val");
            // B selects both, M the menu only, and any other value the toolbar.
            if (targetMenu.equals("B")) {
                currentEntry.setImageMode(ImageMode.MENU_IMAGE_BOTH);
            } else if (targetMenu.equals("M")) {
                currentEntry.setImageMode(ImageMode.MENU_IMAGE_MENU);
            } else {
                currentEntry.setImageMode(ImageMode.MENU_IMAGE_TOOLBAR);
            }
        } else if (name.equals("Icon")) {
            String icon = attributes.getJoinedValues("val");
            // The icon text passes through CallbackHub.transformText before it becomes the entry's
            // label.
            icon = CallbackHub.transformText(icon);
            currentEntry.setLabel(icon);
        } else if (name.equals("ToolNumber")) {
            currentEntry.setOrder(readInt(attributes));
        } else if (name.equals("ToolGroup")) {
            currentEntry.setPriority(readInt(attributes));
        } else if (name.equals("Tooltip_U")) {
            currentEntry.setCaption(attributes.getJoinedValues("val"));
        } else if (name.equals("Description_U")) {
            if (isMenuState()) {
                currentMenu.setDescription(attributes.getJoinedValues("val"));
            } else {
                currentEntry.setTitle(attributes.getJoinedValues("val"), true);
            }
        } else if (name.equals("Help")) {
            // The obj attribute goes to a field chosen by the entry class: eventType for events,
            // timeout for OS commands, openMode for programs; other entry classes ignore it. A
            // missing or empty attribute reads as 0.
            int val = readIntAttr(attributes, "obj"); // field of int by type in
                                                      // different menu
                                                      // entries

            if (currentEntry instanceof MgEventMenuItem) {
                ((MgEventMenuItem) currentEntry).eventType = val;
            } else if (currentEntry instanceof MgOsCommandMenuItem) {
                ((MgOsCommandMenuItem) currentEntry).timeout = val;
            } else if (currentEntry instanceof MgProgramMenuItem) {
                ((MgProgramMenuItem) currentEntry).openMode = val;
            }

        } else if (name.equals("Prompt")) {
            String eventDescription = attributes.getJoinedValues("val");
            if (currentEntry instanceof MgEventMenuItem) {
                ((MgEventMenuItem) currentEntry).eventDescription = eventDescription;
            } else if (currentEntry instanceof MgOsCommandMenuItem) {
                ((MgOsCommandMenuItem) currentEntry).workingDirectory = eventDescription;
            } else if (currentEntry instanceof MgProgramMenuItem) {
                ((MgProgramMenuItem) currentEntry).programLibrary = eventDescription;
            }
        } else if (name.equals("DestinationContext")) {
            String destinationContext = attributes.getJoinedValues("val");
            if (currentEntry instanceof MgEventMenuItem) {
                ((MgEventMenuItem) currentEntry).eventLibrary = destinationContext;
            }
        } else if (name.equals("SourceContext")) {
            String programType = attributes.getJoinedValues("val");
            // The trimmed integer becomes a single character that is stored as the program type,
            // e.g. a value of 65 stores 'A'.
            programType = Character.toString((char) XmlParser.parseIntTrimmed(programType));
            ((MgProgramMenuItem) currentEntry).programType = programType.toCharArray()[0];
        } else if (name.equals("FieldID")) {
            String paramCount = attributes.getJoinedValues("val");
            int native_paramCount = XmlParser.parseIntTrimmed(paramCount);
            // The count is kept as a char holding the integer, e.g. 3 becomes the character with
            // code 3.
            char cc = (char) native_paramCount;
            ((MgProgramMenuItem) currentEntry).paramCount = cc;
        } else if (name.equals("Program")) {
            ((MgProgramMenuItem) currentEntry).instanceCount = readIntAttr(attributes, "obj");
            ((MgProgramMenuItem) currentEntry).startLine = readIntAttr(attributes, "comp");
            ((MgProgramMenuItem) currentEntry).paramLimit = readIntAttr(attributes, "ObjIsn");
            ((MgProgramMenuItem) currentEntry).paramOffset = readIntAttr(attributes, "CtlIndex");
            // Once the four call attributes are stored (each 0 when missing), the state is
            // refreshed, keeping the entry's current enabled flag.
            currentEntry.updateStateSimple(currentEntry.isEnabled(), true, false);
        } else if (name.equals("PublicName")) {
            ((MgProgramMenuItem) currentEntry).programName = attributes.getJoinedValues("val");
        } else if (name.equals("COPY_GLOBAL_PARAMS")) {
            String copyGlobalParams = attributes.getJoinedValues("val");
            // Only Y marks the program as copying global parameters.
            boolean hasParams = copyGlobalParams.equals("Y");
            ((MgProgramMenuItem) currentEntry).hasParams = hasParams;
        } else if (name.equals("Arguments")) {
            // Creates a fresh argument list for program or event entries. Arguments must come
            // before any Variable or Skip, because those add to this list.
            if (currentEntry instanceof MgProgramMenuItem) {
                ((MgProgramMenuItem) currentEntry).arguments = new ArrayList<String>();
            } else if (currentEntry instanceof MgEventMenuItem) {
                ((MgEventMenuItem) currentEntry).eventArgs = new ArrayList<String>();
            }
        } else if (name.equals("Argument")) {
            // Stays set until the Argument end tag, so Variable and Skip add values only while
            // inside an argument.
            inArgument = true;
        } else if (name.equals("Variable")) {
            if (inArgument)
            {
                if (currentEntry instanceof MgProgramMenuItem) {
                    ((MgProgramMenuItem) currentEntry).arguments.add(attributes.getJoinedValues("val"));
                } else if (currentEntry instanceof MgEventMenuItem) {
                    ((MgEventMenuItem) currentEntry).eventArgs.add(attributes.getJoinedValues("val"));
                }
            }

        } else if (name.equals("Skip")) {
            if (inArgument)
            {
                String skip = attributes.getJoinedValues("val");
                // A skipped argument is recorded as the literal Skip, which keeps later arguments
                // at their positions.
                if (skip.equals("Y")) {
                    if (currentEntry instanceof MgProgramMenuItem) {
                        ((MgProgramMenuItem) currentEntry).arguments.add("Skip");
                    } else if (currentEntry instanceof MgEventMenuItem) {
                        ((MgEventMenuItem) currentEntry).eventArgs.add("Skip");
                    }
                }
            }

        } else if (name.equals("Ext")) {
            String command = attributes.getJoinedValues("val");
            ((MgOsCommandMenuItem) currentEntry).command = command;
        } else if (name.equals("Wait")) {
            boolean waitForExit = readBool(attributes);
            ((MgOsCommandMenuItem) currentEntry).waitForExit = waitForExit;
        } else if (name.equals("Show")) {
            String showMode = attributes.getJoinedValues("val");
            // The value is trimmed and parsed to an integer before ShowCommand.fromValue maps it.
            showMode = XmlParser.parseIntTrimmed(showMode) + "";
            ((MgOsCommandMenuItem) currentEntry).showMode = ShowCommand.fromValue(Integer.parseInt(showMode));
        } else if (name.equals("EventType")) {
            String eventType = attributes.getJoinedValues("val");
            if (eventType.equals("U")) {
                currentEntry.setKind(MenuItemKind.USER_EVENT);
            } else if (eventType.equals("I")) {
                currentEntry.setKind(MenuItemKind.INTERNAL_EVENT);
            } else if (eventType.equals("S")) {
                currentEntry.setKind(MenuItemKind.SYSTEM_EVENT);
            }
        } else if (name.equals("Event")) {
            // Parent, PublicObject, Modifier, Key and InternalEventID are read for the event only
            // while this flag is set.
            inEvent = true;
        } else if (name.equals("Parent")) {
            if (inEvent) {
                ((MgEventMenuItem) currentEntry).eventName = attributes.getJoinedValues("val");
            }
        } else if (name.equals("PublicObject")) {
            if (inEvent) {
                // Count and level come from obj and comp only for user events.
                if (currentEntry.getKind() == MenuItemKind.USER_EVENT) {
                    ((MgEventMenuItem) currentEntry).eventCount = readIntAttr(attributes, "obj");
                    ((MgEventMenuItem) currentEntry).eventLevel = readIntAttr(attributes, "comp");
                }
            }
        } else if (name.equals("Modifier")) {
            // Key data is taken inside a system event or an access key and held in modifier and
            // keyCode until the enclosing element ends; the modifier comes from the value's first
            // character.
            if ((inEvent && currentEntry.getKind() == MenuItemKind.SYSTEM_EVENT) || inAccessKey) {
                String ch = attributes.getJoinedValues("val");
                modifier = ModifierKey.fromValue(ch.charAt(0));
            }
        } else if (name.equals("Key")) {
            if ((inEvent && currentEntry.getKind() == MenuItemKind.SYSTEM_EVENT) || inAccessKey) {
                keyCode = readInt(attributes);
            }
        } else if (name.equals("InternalEventID")) {
            if (inEvent) {
                if (currentEntry.getKind() == MenuItemKind.INTERNAL_EVENT) {
                    // Only internal events take an event id, after which the state is refreshed
                    // with the current enabled flag.
                    int intVal = readInt(attributes);
                    ((MgEventMenuItem) currentEntry).setEventId(intVal);
                    currentEntry.updateStateSimple(currentEntry.isEnabled(), true, false);
                }
            }

        } else if (name.equals("AccessKey")) {
            // Lets Modifier and Key count toward the access key until AccessKey ends.
            inAccessKey = true;
        } else if (name.equals("PrgDescription")) {
            ((MgProgramMenuItem) currentEntry).programPath = attributes.getJoinedValues("val");
        } else if (name.equals("PrgFlow")) {
            // The run mode is the first character of the value; an empty value throws
            // StringIndexOutOfBoundsException.
            String code = attributes.getJoinedValues("val");
            ((MgProgramMenuItem) currentEntry).runMode = code.charAt(0);
        }  
    }

    private int readInt(NamedValuesList attributes) {
        // Shorthand for the common val attribute.
        return readIntAttr(attributes, "val");
    }

    @Override
    public void endElement(String path, String name) {
        // Menu and entry ends match by suffix, so any path ending in Menu pops a scope, while
        // Event and AccessKey must equal the path exactly.
        if (path.endsWith("Menu") || path.endsWith("MenuEntry")) {
            popScope();
        } else if (path.equals("Event")) {
            // A keyboard item is built only if a key or modifier was read, e.g. Key 13 alone gives
            // KeyboardItem(13, MODIFIER_NONE). Both fields are then reset so the next event or
            // access key starts empty.
            if (keyCode != -1 || modifier != ModifierKey.MODIFIER_NONE) {
                KeyboardItem keyboardItem = new KeyboardItem(keyCode, modifier);
                ((MgEventMenuItem) currentEntry).eventHandler = keyboardItem;
                keyCode = -1;
                modifier = ModifierKey.MODIFIER_NONE;
            }
            // The state is refreshed for every event entry, whether or not a key was set.
            currentEntry.updateStateSimple(currentEntry.isEnabled(), true, false);
            inEvent = false;

        } else if (path.endsWith("Argument")) {
            inArgument = false;
        } else if (path.equals("AccessKey")) {
            if (keyCode != -1 || modifier != ModifierKey.MODIFIER_NONE) {
                KeyboardItem keyboardItem = new KeyboardItem(keyCode, modifier);
                // Access keys go to the entry's target rather than to an event handler.
                currentEntry.target = keyboardItem;
                keyCode = -1;
                modifier = ModifierKey.MODIFIER_NONE;
            }
            inAccessKey = false;
        }
    }

    /**
     * Makes the menu current and switches to menu state, so Name, MenuUid and Description_U go to
     * it.
     */
    private void openMenu(MgMenu menu) {
        currentMenu = menu;
        scopeStack.push(menu);
        state = ParseState.MENU;
    }

    /**
     * Makes the item current and switches to entry state, so the shared property elements go to
     * it.
     */
    private void openEntry(MgMenuItem item) {
        currentEntry = item;
        scopeStack.push(item);
        state = ParseState.ENTRY;
    }

    private boolean isMenuState() {
        return state == ParseState.MENU;
    }

    private boolean readBool(NamedValuesList attributes) {
        String valueOfBoolean = attributes.getJoinedValues("val");
        return valueOfBoolean.equals("Y");
    }

    /**
     * A missing or empty attribute gives 0; any other non-integer text throws
     * NumberFormatException.
     */
    private int readIntAttr(NamedValuesList attributes, String attributeName) {
        String val = attributes.getJoinedValues(attributeName);
        if (val == null || val.isEmpty()) {
            return 0;
        }
        return Integer.parseInt(val);
    }

    private int openedDeepLevel;
    /**
     * Context flags set by the Event, AccessKey and Argument starts and cleared by their ends;
     * keyCode and modifier collect key data between those points.
     */
    private boolean inEvent;
    private boolean inAccessKey;
    private boolean inArgument;
    private int keyCode;
    private ModifierKey modifier;


}
