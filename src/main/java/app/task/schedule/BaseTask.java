/*
 * Holds the state of one task as read from the client's XML stream: its identity and indexes, a
 * property table, a form layout, a data view, its windows and a packed flag word, with abstract
 * hooks that subclasses fill for creating the layout, reading and writing field values, and
 * refreshing. parseTask and applyFormAttribute both read through the shared style provider from
 * ClientManager and move its cursor forward. Task-tag attributes go to applyTaskAttribute and
 * nested sections go to applyFormAttribute; each returns false for names it does not handle.
 * Properties are read through getItem, which creates and caches defaults on first use. Fields of
 * other tasks are reached by level through the parent chain, and applyLayout pushes the finished
 * layout to the runtime for display.
 */
package app.task.schedule;

import android.util.Xml;

import app.bridge.CallbackHub;
import app.bridge.CharHandler;
import app.bridge.ClientManager;
import app.bridge.RuntimeFacade;
import app.link.AssemblyHandler;
import app.ui.control.ControlSettings;
import app.data.view.DataView;
import app.data.view.Field;
import app.data.view.TaskField;
import app.common.FieldType;
import app.common.Logger;
import app.common.XmlLoader;
import app.device.xml.XmlParser;
import app.data.query.Property;

import com.prirara.java.elemnts.Holder;
import com.torrazo.unipaas.gui.GuiCommand;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.ControlContext;
import com.torrazo.unipaas.management.gui.Form;
import com.torrazo.unipaas.management.gui.HelpTable;
import com.torrazo.unipaas.management.gui.PropTable;
import com.torrazo.unipaas.management.gui.ValueDefaults;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public abstract class BaseTask implements TaskDescriptor, ControlContext {

    /**
     * Set by setParentTask or by the toolkit_parent_task attribute; getItemAt and getAncestor walk
     * this chain upward.
     */
    protected BaseTask parentTask;
    private String title, taskId;
    private ControlBase window, parentWindow;
    protected ControlBase currentWindow;
    private char nullMode;

    private Form layout = null;
    private DataView container;
    protected TaskField menuState;

    private String iconFile, taskName, label;
    private PropTable menuHolder;
    /**
     * flags packs two 16-bit words (see packFlags); its start value -65536 is 0xFFFF0000, with
     * every high-word bit set and the low word zero. taskNumber stays -1 until setTaskInfo runs,
     * and a contextMenuIndex of 0 means no context menu index is applied.
     */
    private int ownerId, flags = -65536, taskNumber = -1, contextMenuIndex = 0;
    /**
     * Starts at 'T'; within this class setViewMode accepts only C, F, R and T, and resetViewMode
     * is the only way to reach 'N'.
     */
    protected char viewMode = 'T';
    private char returnMode = '\0', mode = ' ', alignChar = ' ';
    protected boolean needsRefresh;
    private boolean interactive, ready, hidden, parentLinked, mainProgram, openWin, program;
    private HelpTable helpTable;

    protected ControlSettings stateHolder;
    private byte[] menusXml;
    private int level, index;
    private long sessionId;

    protected CharHandler listener;

    protected BaseTask() {
        // Null mode defaults to 'U' until a nullArithmetic attribute replaces it, and the property
        // table is created here so getItem and setAttributeValue work before any XML has been
        // parsed.
        setNullMode('U');
        setMenuHolder(new PropTable(this));
        // The task is owned by the menu item chosen last; that id is used up by this task.
        setOwnerId(ClientManager.getClientFactory().getMainMenuId());
        ClientManager.getClientFactory().setMainMenuId(0);
    }

    public final int getGroupId() {
        // Gives -1 while no bound field has been stored through setCurrentWindow or setMenuState.
        return menuState != null ? menuState.getIndex() : -1;
    }

    public final ControlBase getWindow() {
        return window;
    }

    public ControlBase getParentWindow() {
        return parentWindow;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isParentLinked() {
        return parentLinked;
    }

    public final int getFlags() {
        return flags;
    }

    public final char getMode() {
        return mode;
    }

    public final ControlBase getCurrentWindow() {
        return currentWindow;
    }

    public final char getReturnMode() {
        return returnMode;
    }

    public final String getTitle() {
        return title;
    }

    public final int getOwnerIdValue() {
        return ownerId;
    }

    public byte[] getMenusXml() {
        return menusXml;
    }

    public String getMenusCacheName() {
        // Arrays use identity hash codes, so two arrays with equal bytes give different names; the
        // name follows the array instance, and a new array from parsing gives a new name.
        return menusXml != null ? String.format("nocache_%1$s_Menus.xml", menusXml.hashCode()) : null;
    }

    public final char getAlignChar() {
        return alignChar;
    }

    public final char getViewMode() {
        return viewMode;
    }

    public final String getLabel() {
        return label;
    }

    public final Form getLayoutData() {
        // Goes through getLayout to the root form, and gives null only while no layout is
        // attached.
        return layout != null ? getLayout().getRootForm() : null;
    }

    public final boolean isInteractive() {
        return interactive;
    }

    public final boolean isMainProgram() {
        return mainProgram;
    }

    public final boolean hasMode() {
        return getMode() != ' ';
    }

    public final boolean isOpenWin() {
        return openWin;
    }

    public boolean hasMenusXml() {
        return getMenusXml() != null;
    }

    public void clearMenusXml() {
        menusXml = null;
    }

    public final void resetViewMode() {
        viewMode = 'N';
    }

    protected final void setMenuHolder(PropTable value) {
        menuHolder = value;
    }

    public final boolean isOpenWinWhenSubtask() {
        // A main program reports false here whatever its OpenWin attribute said.
        return isMainProgram() ? false : isOpenWin();
    }

    @Override
    public final char getType() {
        // Reads property 197 through getItem, which may create and cache a default, and takes the
        // first character of its value; 'M' is used only when no property exists at all. An empty
        // value throws StringIndexOutOfBoundsException.
        Property p = getItem(197);
        return p != null ? p.getValue().charAt(0) : 'M';
    }

    public void setHidden(boolean value) {
        hidden = value;
    }

    public final void setType2(char value) {
        // When the type differs, the new character is written to property 197, the listener is
        // told with the session id and the new character, and the state holder then gets the
        // current window.
        boolean layoutChanged = false;

        if (getType() != value) {
            setAttributeValue(197, Character.valueOf(value).toString());
            layoutChanged = true;
            if (listener != null) {
                listener.onKeyPressed(sessionId, value);
            }
        }

        // stateHolder must be set whenever the type really changes; when the type already equals
        // value, nothing is written, the listener is not called and the state holder is left
        // alone.
        if (layoutChanged)
            stateHolder.setControl(getCurrentWindow());
    }

    @Override
    public final char getNullMode() {
        return nullMode;
    }

    public boolean canHandleItem(int index) {
        return false;
    }

    public final ControlBase getControlAt(int controlIndex) {
        // Requires a layout; until attachLayout, attachLayoutTo or the form section runs, layout
        // is null.
        return layout.getControlAt(controlIndex);
    }

    public final ControlSettings getStateHolder() {
        return stateHolder;
    }

    public final long getSessionId() {
        return sessionId;
    }

    public final DataView getContainer() {
        return container;
    }

    public final void setOwnerId(int value) {
        ownerId = value;
    }

    public final boolean isReady() {
        return ready;
    }

    protected final int getDepthLevel() {
        return level;
    }

    protected final Form getLayout() {
        return layout;
    }

    protected final boolean hasMainProgram() {
        return mainProgram;
    }

    protected final boolean isProgram() {
        return program;
    }

    protected final boolean isOpenWinSet() {
        return openWin;
    }

    protected final String getTaskIdRaw() {
        return taskId;
    }

    public boolean canClose() {
        return true;
    }

    public void onLayoutChanged(boolean change) {
    }

    public abstract String buildValueString(int fieldIndex, FieldType ft, int size, boolean repeat,
                                            FieldType forceFieldType);

    public abstract Form createLayout(Holder<Boolean> draggedItem);

    protected void parseTask() {
        // Looks for the next '>' from the shared cursor, reads the tag once to find the word task,
        // skips past that word, reads again so the token list holds only the attributes, and hands
        // each name/value pair to applyTaskAttribute.
        int curpos = ClientManager.getStyleProvider().getXml().indexOf(">", ClientManager.getStyleProvider().getPosition());

        if (curpos != -1 && curpos < ClientManager.getStyleProvider().getXml().length()) {
            String tag = ClientManager.getStyleProvider().readText(curpos);
            int pos = tag.indexOf("task");
            // 4 is the length of the word task, so the cursor lands just after it.
            ClientManager.getStyleProvider().skip(pos + 4);
            tag = ClientManager.getStyleProvider().readText(curpos);

            // attribute names and values alternate in the token list
            ArrayList<String> tokens = XmlParser.splitTokensDefault(tag, "\"");
            // An odd token count makes get(j + 1) throw IndexOutOfBoundsException on the last
            // name, after the earlier pairs have already been applied.
            for (int j = 0; j < tokens.size(); j += 2) {
                applyTaskAttribute(tokens.get(j), tokens.get(j + 1));
            }
            // Moves the shared cursor one past the next '>', so the next reader starts after this
            // tag.
            ClientManager.getStyleProvider().setPosition(ClientManager.getStyleProvider().getXml().indexOf(">", ClientManager.getStyleProvider().getPosition()) + 1);
        }
    }

    /** The name tasks are found and sent by (DataManager.getTaskByName, commands' taskid): the task id. */
    public final String getTaskName() {
        return taskId;
    }

    public final int getTaskNumber() {
        return taskNumber;
    }

    public final ControlBase getCurrentTaskWindow() {
        ControlBase rc = ClientManager.getFocusedControl();
        // The focused control is returned only when it belongs to this task; a control of another
        // task gives null, and so does having no focused control.
        return (rc == null || rc.getDisplayTable() == this) ? rc : null;
    }

    public final int getDepth() {
        return level;
    }

    public final TaskField getMenuState() {
        return menuState;
    }

    /**
     * Throws unless overridden (Task overrides it); the checked Exception escapes undeclared through sneakyThrow, so callers
     * cannot catch it as a checked type.
     */
    @Override
    public boolean isActive() {
        try {
            throw new Exception("NotImplementedException()");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void setOpenWin(String value) {
        openWin = (XmlParser.toBoolean(value));
    }

    public void setTaskId(String value) {
        taskId = value;
    }

    public final void setReady(boolean value) {
        ready = value;
    }

    public void setNullModeFromString(String nullArigthmethics) {
        nullMode = nullArigthmethics.charAt(0);
    }

    protected final void setContainer(DataView container) {
        this.container = container;
    }

    public final void updateFlag(int flag, boolean unset) {
        // The high word holds set flags and the low word holds unset ones, so each call moves the
        // flag bits from one word to the other. Example: starting from -65536, updateFlag(4, true)
        // gives a high word of -5 (0xFFFB after packing) and a low word of 4, so flags becomes
        // 0xFFFB0004. flag must fit in 16 bits.
        int high = getHighWord(getFlags());
        int low = getLowWord(getFlags());
        if (unset) {
            high &= ~flag;
            low |= flag;
        } else {
            high |= flag;
            low &= ~flag;
        }
        flags = packFlags(high, low);
    }

    private void setInteractive(String value) {
        interactive = XmlParser.toBoolean(value);
    }

    public final void setAlignChar(String value2) {
        alignChar = value2.charAt(0);
    }

    // layout indexes of the task's DOTNET controls, registered as they are created
    private final ArrayList<Integer> dotNetControls = new ArrayList<Integer>();

    public void registerDotNet(int layoutIndex) {
        // contains compares Integer values with equals, so each layout index is kept once; the
        // check scans the list.
        if (!dotNetControls.contains(layoutIndex))
            dotNetControls.add(layoutIndex);
    }

    public BaseTask getParentTask() {
        return parentTask;
    }

    /** The task the given number of generations up: 0 is this task, 1 its parent task. */
    public BaseTask getAncestor(int generation) {
        BaseTask task = this;
        for (int i = 0; i < generation && task != null; i++)
            task = task.parentTask;
        return task;
    }

    public void setParentTask(BaseTask task) {
        parentTask = task;
    }

    public final void setMode(char value) {
        mode = value;
    }

    protected final void attachLayout(Form layout) {
        this.layout = layout;
    }

    public final void setReturnMode(char mode) {
        returnMode = mode;
        // Only 'R' sets needsRefresh; any other mode leaves it as it was, without clearing it.
        if (mode == 'R')
            needsRefresh = true;
    }

    public final void setAlignChar(char value2) {
        alignChar = value2;
    }

    public final void setViewMode(char value) {
        // Any other character is ignored and the previous mode is kept.
        if (value == 'C' || value == 'F' || value == 'R' || value == 'T')
            viewMode = value;
    }

    public final Field getContainerItem(int itemIndex) {
        return getContainer().getField(itemIndex);
    }

    public final HelpTable.HelpItem getHelpItem(int index) {
        return helpTable != null ? helpTable.getItem(index) : null;
    }

    public final boolean hasFlag(int value) {
        // Tests value against all 32 bits, so a plain 16-bit flag tests the low (unset) word,
        // while a flag shifted left by 16 tests the high (set) word.
        return (value & getFlags()) != 0;
    }

    protected final void setNullMode(char nullMode) {
        this.nullMode = nullMode;
    }

    public boolean hasMenuItem(int index) {
        return menuHolder != null && menuHolder.getEntry(index) != null;
    }

    @Override
    public final Property getItem(int attrId) {
        // Looks the attribute up in the property table; on a miss it asks ValueDefaults for a
        // default of kind 'T', records its original value as studioValue and stores it, so later
        // calls find the entry directly. Gives null when there is no table or no default for
        // attrId.
        Property p = null;
        if (menuHolder != null) {
            p = menuHolder.getEntry(attrId);
            if (p == null) {
                p = ValueDefaults.createValueItem(attrId, 'T', this);
                if (p != null) {
                    // cache it, to prevent creating again next time
                    p.studioValue = p.getOriginalValue();
                    menuHolder.addEntry(p, false);
                }
            }
        }
        return p;
    }

    @Override
    public String formatItem(int itemIndex, FieldType forceType, int bufferSize,
                             boolean setNonPrimaryWidth, FieldType ft, boolean update, Holder<Boolean> numWidth) {
        // numWidth must be a non-null holder; it ends true only when the text comes from
        // buildValueString, which happens when update is set or the task is hidden, and otherwise
        // the result is null.
        numWidth.value = false;
        if (update || isHidden()) {
            String temp = buildValueString(itemIndex, forceType, bufferSize, setNonPrimaryWidth, ft);

            numWidth.value = true;
            return temp;
        }

        return null;

    }

    public void setMenusXml(byte[] value) {
        menusXml = value;
    }

    public Field getItemAt(int level, int index) {
        // Level 0 reads this task's own container, 32768 reads the task found for this session and
        // depth, and any other level moves one parent up per step. Example: level 2 calls
        // parent.getItemAt(1), which calls grandparent.getItemAt(0) and so reads the grandparent's
        // container.
        if (level == 0) {
            return getContainerItem(index);
        } else if (level == 32768) {
            // this level addresses the task found by session and own level
            BaseTask t = (BaseTask) ClientManager.getLayoutProvider().findTask(sessionId, getDepth());
            // findTask must return a BaseTask for this session and depth; null gives a
            // NullPointerException and another type gives a ClassCastException.
            Field rc = t.getContainerItem(index);
            return rc;
        } else if (parentTask != null) {
            // Running out of parents ends in null; a negative level also walks to the root and
            // gives null.
            level--;
            return parentTask.getItemAt(level, index);
        }

        return null;
    }

    protected boolean applyTaskAttribute(String attributeName, String attributeValue) {
        // Returns true for each attribute name it knows and false for anything else, so overriding
        // subclasses can fall back to this method and handle the names it rejects.
        if (attributeName.equals("toolkit_parent_task")) {
            // The value 0 skips the parent lookup yet still sets parentLinked; a non-numeric value
            // throws NumberFormatException.
            if (Integer.parseInt(attributeValue) != 0) {
                parentTask = (BaseTask) ClientManager.getLayoutProvider().findTask(attributeValue);
            }
            parentLinked = true;
        } else if (attributeName.equals("taskid")) {
            setTaskId(attributeValue);
            Logger.getInstance().logDev("TASK: " + taskId);
        } else if (attributeName.equals("ctl_idx")) {
            setIndices(attributeValue);
        } else if (attributeName.equals("mainprg")) {
            setMainProgram(attributeValue);
        } else if (attributeName.equals("nullArithmetic")) {
            setNullModeFromString(attributeValue);
        } else if (attributeName.equals("interactive")) {
            setInteractive(attributeValue);
        } else if (attributeName.equals("OpenWin")) {
            setOpenWin(attributeValue);
        } else if (attributeName.equals("isPrg")) {
            setProgramFlag(attributeValue);
        } else if (attributeName.equals("iconFileName")) {
            iconFile = attributeValue;
        }
        else if (attributeName.equals("systemContextMenu")) {
            // Kept for the MenusContent section of applyFormAttribute, which uses it only when it
            // is greater than 0; a non-numeric value throws NumberFormatException.
            contextMenuIndex = Integer.parseInt(attributeValue);
        } else
            return false;

        return true;
    }

    protected boolean applyFormAttribute(String attributeName, Form aForm) {
        // Handles one nested section, named by attributeName, at the shared cursor and returns
        // false for names it does not know.
        if (attributeName.equals("helptable")) {
            if (helpTable == null) {
                helpTable = new HelpTable();
            }
            helpTable.parse();
        } else if (attributeName.equals("dvheader")) {
            // The container must already be set through setContainer, otherwise this throws
            // NullPointerException.
            getContainer().fillHeaderData();
        } else if (attributeName.equals("prop")) {
            menuHolder.fill(this, 'T');
        } else if (attributeName.equals("form")) {
            layout = attachLayoutTo(aForm);
        } else if (attributeName.equals("assemblies")) {
            // Copies the raw XML from the current cursor through the end of the closing assemblies
            // tag, then parses that copy with an AssemblyHandler.
            int from = ClientManager.getStyleProvider().getPosition();
            int to = ClientManager.getStyleProvider().getXml().indexOf("/assemblies", ClientManager.getStyleProvider().getPosition());
            ClientManager.getStyleProvider().setPosition(to);
            ClientManager.getStyleProvider().skipTagEnd();

            String assemblies = ClientManager.getStyleProvider().getXml().substring(from, ClientManager.getStyleProvider().getPosition());

            try {
                XmlLoader xmlLoader = new XmlLoader(new AssemblyHandler());
                xmlLoader.parseBytes(assemblies.getBytes());
            } catch (Exception ex) {
                // Parse failures are only logged; the cursor has already moved past the section,
                // so reading goes on with what follows.
                CallbackHub.logInfo(ex.getMessage() + ":" + ex.toString());
            }

        } else if (attributeName.equals("MenusContent")) {
            // 12 is the length of MenusContent, and the extra 1 steps over the character after the
            // name, leaving the cursor at the start of the content.
            ClientManager.getStyleProvider().setPosition(ClientManager.getStyleProvider().getXml().indexOf("MenusContent", ClientManager.getStyleProvider().getPosition()) + 12 + 1);
            int endTagsPosition = ClientManager.getStyleProvider().getXml().indexOf("</MenusContent",
                    ClientManager.getStyleProvider().getPosition());
            try {
                // The text up to the closing tag is kept as UTF-8 bytes for getMenusXml,
                // hasMenusXml and getMenusCacheName; if the encoding were missing, menusXml would
                // keep its old value.
                menusXml = ClientManager.getStyleProvider().readText(endTagsPosition).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            // Called only after menusXml holds the new content.
            ClientManager.getClientFactory().getMenuSet(this);

            ClientManager.getStyleProvider().setPosition(endTagsPosition);
            ClientManager.getStyleProvider().skipTagEnd();

            // contextMenuIndex comes from the systemContextMenu task attribute, so it takes effect
            // here only if that attribute was parsed before this section.
            if (contextMenuIndex > 0) {
                ClientManager.getClientFactory().getMenuSet(this).onIndexChanged(contextMenuIndex);
            }
        } else
            return false;

        return true;
    }

    public static int packFlags(int high, int low) {
        // Shifts high into bits 16 to 31 and ORs in low; bits of high above 16 are dropped by the
        // shift. low must fit in 16 bits, since any higher bit would overlap the high word.
        // Example: packFlags(3, 4) is 0x00030004.
        return (high << 16) | low;
    }

    public static int getHighWord(int value) {
        // The shift is signed, so a word whose top bit is set comes back negative:
        // getHighWord(-65536) is -1, not 0xFFFF. packFlags drops those extra sign bits again.
        return (value & 0xFFFF0000) >> 16;
    }

    public static int getLowWord(int value) {
        return value & 0x0000FFFF;
    }

    public Form attachLayoutTo(Form parent) {
        boolean layoutCreated = false;
        // A layout is created only once; later calls reuse it, re-attach it to parent and attach
        // this task to it again.
        if (layout == null) {
            Holder<Boolean> draggedItem = new Holder<Boolean>(false);
            layout = createLayout(draggedItem);
            layoutCreated = draggedItem.value;
        }

        // When createLayout sets draggedItem to true, attachParentForm is skipped; an existing
        // layout is always attached to parent.
        if (!layoutCreated)
            layout.attachParentForm(parent);
        Logger.getInstance().logDev("form");
        layout.attachTask(this);
        return layout;
    }

    public final void setWindow(ControlBase ownerControlTable) {
        // Accepts null or a control that has a bound field; any other control is ignored and the
        // old window is kept.
        if (ownerControlTable == null || ownerControlTable.getBoundField() != null) {
            window = ownerControlTable;
        }
    }

    protected final void setTitle(String value) {
        // Only a non-empty value starting with a space, 'T' or 'R' is stored; anything else leaves
        // the old title.
        if (value != null && value.length() > 0) {
            char ch = value.charAt(0);
            if (ch == ' ' || ch == 'T' || ch == 'R') {
                title = value;
            }
        }
    }

    public final void setMenuState(TaskField value) {
        menuState = value;
    }

    public void setParentWindowRef(ControlBase stateOwner) {
        parentWindow = stateOwner;
    }

    public final Field getMenuItemByRef(String ref) {
        Field item = null;

        int p = ref.indexOf(",");
        // Expects "level,index", for example "1,5", which gives item 5 of the parent's container.
        // A missing comma or a leading comma gives null, and non-numeric parts throw
        // NumberFormatException.
        if (p > 0) {
            int level = Integer.parseInt(ref.substring(0, p));
            int index = Integer.parseInt(ref.substring(p + 1));
            item = level != 0 ? getItemAt(level, index) : getContainerItem(index);
        }

        return item;

    }

    public void setCurrentWindow(ControlBase ownerControl) {
        // The current window, the bound field used by getGroupId and the parent window all change
        // together, and null clears all three.
        currentWindow = ownerControl;
        menuState = ownerControl != null ? ownerControl.getBoundField() : null;
        setParentWindowRef(ownerControl);
    }

    public final boolean checkProp(int propertyId, boolean defaultValue) {
        return getBooleanProperty(propertyId, defaultValue);
    }

    public final boolean getBooleanProperty(int propertyId, boolean defaultValue) {
        // getItem may create and cache a default, so defaultValue is used only when neither a
        // stored property nor a default exists.
        Property prop = getItem(propertyId);
        return prop != null ? prop.getValueBoolean2() : defaultValue;
    }

    @Override
    public final Form getControl() {
        return layout;
    }

    public Form getForm() {
        return layout;
    }

    public DataView getDataView() {
        return container;
    }

    public String getTaskTag() {
        return taskId;
    }

    /** The component the task belongs to: the first part of its ctl_idx. */
    @Override
    public int getCompIdx() {
        return level;
    }

    @Override
    public int getCode() {
        // getCode and getComponentIndex both give the owner id taken in the constructor.
        return ownerId;
    }

    public int getComponentIndex() {
        return ownerId;
    }

    public void setOpenWinFlag(boolean value) {
        openWin = value;
    }

    public final String getTitleAt(int viewId) {
        // Gives an empty string when no task exists for viewId or that task has no current window.
        BaseTask task = (BaseTask) getTaskAt(viewId);
        if (task != null) {
            ControlBase window = task.currentWindow;
            return window != null ? window.getName() : "";
        }
        return "";
    }

    protected BaseTask applyLayout(boolean skinChanged, boolean isTaskAlreadyVisible) {
        // Without a layout nothing is sent and null is returned.
        if (layout == null) {
            return null;
        }

        layout.resetFlags();

        BaseTask modalTask = null;

        if (layout.getParentControl() != null) {
            // A nested layout has its parent's layout suspended and its visibility sent before the
            // view mode is read and refresh runs.
            RuntimeFacade.notifyLayoutFlag(GuiCommand.SUSPEND_LAYOUT, layout.getParentControl().getTarget(), true);
            RuntimeFacade.notifyLayoutOptions(GuiCommand.PROP_SET_VISIBLE, layout.getParentControl(), 0, false,
                    layout.isVisibleFlag());
        }

        // The view mode becomes 'R' or 'F' from the boolean value of layout property 130, before
        // the subclass refresh runs.
        setViewMode(layout.getItem(130).getValueBoolean2() ? 'R' : 'F');

        getLayout().resetLayoutFlags();

        refresh();

        RuntimeFacade.flushLayout();

        if (!layout.isPlaced())
            layout.placeWindow();

        // The task returns itself as modal only when it is neither interactive nor the main
        // program; otherwise the result is null.
        if (!isInteractive() && !mainProgram) {
            modalTask = this;
        }

        // The icon file goes to CallbackHub only while the task is not yet ready.
        if (!ready) {
            if (iconFile != null) {
                CallbackHub.formatText(iconFile);
            }
        }

        // A top-level layout gets bounds built from its property 24, while a nested one is
        // re-placed when the skin changed or the task is already visible, and then has its
        // visibility sent again.
        if (layout.getParentControl() == null) {
            int boundsId = layout.fromCoordinate(layout.getProperty(24).getValueInt(),
                    false);
            RuntimeFacade.notifyLayoutExtended(GuiCommand.PROP_SET_BOUNDS,
                    layout, 0, -999999,
                    -999999, -999999, boundsId, false, false);
        } else {
            if (skinChanged || isTaskAlreadyVisible) {
                RuntimeFacade.notifyLayoutFlag(GuiCommand.TRIGGER_PLACEMENT_LAYOUT, layout
                        .getParentControl(), false);
            }

            ControlBase pc = layout.getParentControl();

            RuntimeFacade.notifyLayoutOptions(GuiCommand.PROP_SET_VISIBLE, pc, 0, pc.isVisible(),
                    layout.isVisibleFlag());
        }

        // This second flush sends the bounds and visibility commands queued after the first flush.
        RuntimeFacade.flushLayout();

        return modalTask;
    }

    public void setIndices(String value) {
        int p = value.indexOf(",");
        // Without a comma it is a main program's component, its level and its index; parts that are
        // not numbers throw NumberFormatException.
        if (p > -1) {
            // Example: "3,7" gives level 3 and index 7, and "5" sets both to 5.
            level = Integer.parseInt(value.substring(0, p));
            index = Integer.parseInt(value.substring(p + 1, value.length()));
        } else
            level = index = Integer.parseInt(value);
    }

    @Override
    public final int getIndex() {
        return index;
    }

    public void setProgramFlag(String string) {
        program = (XmlParser.toBoolean(string));
    }

    public final void setAttributeValue(int attributeId, String value) {
        // Writes through the property table created in the constructor, with kind 'T' as getItem
        // uses.
        menuHolder.setEntry(attributeId, value, this, 'T');
    }

    public void setMainProgram(String value2) {
        mainProgram = XmlParser.toBoolean(value2);
    }

    @Override
    public final String getTaskId() {
        return taskId;
    }

    public final void setTaskInfo(String taskName, int taskDefId) {
        // The title changes only if taskName passes setTitle's first-character check; the name
        // field and the number are always stored.
        this.taskName = taskName;
        taskNumber = taskDefId;
        setTitle(taskName);
    }

    public abstract void setFieldValue(Field item, String text, boolean valueChanged);

    public abstract void getFieldValue(Field item, Holder<String> text, Holder<Boolean> isFullItemName);

    public boolean isRestricted() {
        return false;
    }

    public abstract TaskDescriptor getTaskAt(int viewId);

    public abstract TaskDescriptor getCurrentTask();

    public abstract int getItemCount();

    public abstract boolean isFieldValid(Field field);

    public abstract void setSelectedIndex(int controlIndex);

    public abstract void refresh();

    public abstract boolean isClosing();

    public abstract boolean isRefreshPending();

    public abstract boolean isRunning();

    public abstract boolean isStarted();

    public abstract boolean isSubform();

    public abstract void setLevel(char value);

    public abstract boolean isAcceptRequired();

    public abstract boolean isFilterActive();

    // throws the given throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
