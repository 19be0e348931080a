/*
 * Holds client-wide state in static fields and wraps GUI calls that go through RuntimeFacade. The
 * state covers the current, focused and selected controls, the forms waiting to open, colour
 * tables indexed by id, the last click data and a text buffer. Forms move through
 * openPendingForms, which opens and activates each form that has become ready, and closeForm,
 * which disposes the task's menus and sends close or subform-removal commands. Both change the
 * shared open-forms counter on CoreApplication. The value, selection and focus helpers work on a
 * control at its current row.
 */
package app.bridge;

import app.PaddedList;
import app.client.bridge.ui.control.ControlHandler;
import app.task.schedule.BaseTask;
import app.task.schedule.TaskDescriptor;
import app.task.schedule.TaskFinder;
import app.ui.text.GlyphInfo;
import app.common.TextWidth;
import app.device.xml.XmlParser;
import app.data.query.Control;
import app.data.query.Property;
import app.gui.subform.Task;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.env.ColorTable;
import com.torrazo.unipaas.env.FontTable;
import com.torrazo.unipaas.gui.ControlType;
import com.torrazo.unipaas.gui.EditKeyHandler;
import com.torrazo.unipaas.gui.GuiCommand;
import com.torrazo.unipaas.gui.IntPoint;
import com.torrazo.unipaas.gui.MenuStyle;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.unipaas.gui.TableSource;
import com.torrazo.unipaas.gui.TextRange;
import com.torrazo.unipaas.gui.low.MainLoopHandler;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.FieldValidator;
import com.torrazo.unipaas.management.gui.Form;
import com.torrazo.unipaas.management.gui.FormList;
import com.torrazo.unipaas.management.gui.MenuCollection;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter;

import java.util.Locale;

// Shared client state and GUI helper calls.
public final class ClientManager {

    private static String appId;
    private static String appVersion;

    /**
     * Read by restoreStatus and compared by showStatus, but only setStatusText writes it; showing
     * a status does not store the text here.
     */
    private static String statusText;

    /**
     * Shared monitor handed out by getLock; no method in this class synchronizes on it.
     */
    private static final Object lock = new Object();

    private static boolean suppressEvents;

    private static GlyphInfo formEventHandler = null;

    /**
     * Read without a null check by every EventBinder callback, so setControlHandler must run
     * before those callbacks fire.
     */
    private static ControlHandler controlHandler = null;

    private static XmlParser styleProvider;

    private static TaskFinder layoutProvider;

    private static Form currentForm;

    private static ControlBase focusedControl;

    /**
     * Click text from the last setClickProps call, which clears it to "" when no click info is
     * given.
     */
    private static String pendingText = "";

    /**
     * Built up by appendText; flushTextBuffer hands it on but does not clear it, so later flushes
     * carry all earlier text as well.
     */
    private static String textBuffer = "";

    private static ControlBase selectedControl;

    // Forms waiting to be opened
    private static FormList pendingForms;

    /**
     * Menu factory created in the static initializer; closeForm and createMenu use it without a
     * null check.
     */
    private static MenuManager clientFactory;

    /**
     * Slots hold relY, isControlRelated, clickEventType and relX, in that order, as setClickProps
     * writes them; this is not the order of its parameters.
     */
    private static final int[] clickProps = { 0, 0, 0, 0 };

    private static FontTable environment = new FontTable();

    // Color tables, indexed by table number
    private static PaddedList _envTables = new PaddedList();

    private static boolean enabled;

    private static boolean useWindowsXpThemes;

    private static boolean logFileMissing;

    /**
     * Used by replaceSelection to put text into controls that are not plain text controls.
     */
    public static EditKeyHandler gestureDispatcher;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void toggleEnabled() {
        enabled = !enabled;
    }

    static {
        // Runs once at class load, after the field initializers above, so pendingForms,
        // clientFactory and gestureDispatcher are set before any static method can run.
        setPendingText("");
        setPendingForms(new FormList());
        enabled = true;
        setClientFactory(new MenuManager());
        gestureDispatcher = new EditKeyHandler();
    }

    public static void setPendingText(String text) {
        pendingText = text;
    }

    public static void setSuppressEvents(boolean suppressEvents) {
        ClientManager.suppressEvents = suppressEvents;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getPendingText() {
        return pendingText;
    }

    public static void setSelectedControl(ControlBase selectedControl) {
        ClientManager.selectedControl = selectedControl;
    }

    public static boolean isSuppressEvents() {
        return suppressEvents;
    }

    public static void refreshDisplay() {
        RuntimeFacade.flushLayout();
    }

    public static String getClipboardContent() {
        return RuntimeFacade.getClipboardContent();
    }

    /**
     * Returns true in every case and leaves textBuffer as it was.
     */
    public static boolean flushTextBuffer() {
        onTextChanged(null, textBuffer);
        return true;
    }

    public static void exitProgram() {
        MainLoopHandler.getInstance().exitProgram();
    }

    public static void requestFocus() {
        RuntimeFacade.notifyLayout(GuiCommand.FORM_REQUEST_FOCUS);
    }

    /**
     * Returns whatever setEnvTable stored at the index given by APPL_TBL's value.
     */
    public static ColorTable getApplTable() {
        return getEnvTable(TableSource.APPL_TBL);
    }

    public static ControlBase getSelectedControl() {
        return selectedControl;
    }

    public static String getStatusText() {
        return statusText;
    }

    public static Object getLock() {
        return lock;
    }

    public static GlyphInfo getFormEventHandler() {
        return formEventHandler;
    }

    public static ControlHandler getControlHandler() {
        return controlHandler;
    }

    public static FontTable getEnvironment() {
        return environment;
    }

    public static Form getCurrentForm() {
        return currentForm;
    }

    public static TaskFinder getLayoutProvider() {
        return layoutProvider;
    }

    public static XmlParser getStyleProvider() {
        return styleProvider;
    }

    public static void startMainLoop() {
        MainLoopHandler.getInstance().markStarted();
    }

    public static boolean isMainLoopStarted() {
        return MainLoopHandler.getInstance().isStarted();
    }

    public static MenuManager getClientFactory() {
        return clientFactory;
    }

    public static void onEnabledChanged(boolean enabled) {
    }

    /**
     * Grows the list so the table's id is a valid index, then stores the table there, replacing
     * any table that has the same id. Example: with size 2 and id 3, setSize(4) runs and the table
     * goes in slot 3.
     */
    public static void setEnvTable(ColorTable envTable) {
        if (envTable.getColortableId() >= _envTables.size())
            _envTables.setSize(envTable.getColortableId() + 1);

        _envTables.set(envTable.getColortableId(), envTable);
    }

    /**
     * The index is table.getValue(), so the table must have been registered under that id by
     * setEnvTable.
     */
    public static ColorTable getEnvTable(TableSource table) {
        return (ColorTable) _envTables.get(table.getValue());
    }

    public static int getIndentLevel(ControlBase cc) {
        return 0;
    }

    public static ControlBase getFocusedControl() {
        return focusedControl;
    }

    public static void onIndexChanged(ControlBase cc, int index) {
    }

    public static void setCurrentForm(Form form) {
        currentForm = form;
    }

    public static void setFormEventHandler(GlyphInfo msgHandler) {
        formEventHandler = msgHandler;
    }

    public static void setControlHandler(ControlHandler ctrlHandler) {
        controlHandler = ctrlHandler;
    }

    public static void setUseWindowsXpThemes(boolean value) {
        useWindowsXpThemes = value;
    }

    public static void setLogFileMissing(boolean value) {
        logFileMissing = value;
    }

    // Drops the forms still waiting to be opened
    public static void clearPending() {
        pendingForms.clear();
    }

    public static void setStatusText(String statusText) {
        ClientManager.statusText = statusText;
    }

    public static void setStyleProvider(XmlParser mgXmlMgr) {
        styleProvider = mgXmlMgr;
    }

    public static void setLayoutProvider(TaskFinder mgXmlMgr) {
        layoutProvider = mgXmlMgr;
    }

    public static void setFocusedControl(ControlBase gpr) {
        focusedControl = gpr;
    }

    public static void setControlText(ControlBase gpr, int index) {
    }

    public static void onControlUpdated(ControlBase gpr) {
    }

    public static String getEmptyValue() {
        return "";
    }

    public static String getDefaultText() {
        return "";
    }

    public static FormList getPendingForms() {
        return pendingForms;
    }

    private static void setPendingForms(FormList forms) {
        ClientManager.pendingForms = forms;
    }

    private static void setClientFactory(MenuManager clientFactory) {
        ClientManager.clientFactory = clientFactory;
    }

    // Opens every pending form that is ready and removes it from the pending list
    public static void openPendingForms(boolean activateTopMost) {
        // Works on the live list rather than a copy, so the removals below shrink pendingForms
        // itself.
        FormList forms = pendingForms;
        if (forms.size() > 0) {
            Form topMostForm = null;
            int i = 0;
            // i advances only when a form stays in the list. After a removal the next form shifts
            // down into index i, and continue re-checks that index. Example: with [A, B] and A
            // ready, A is opened and removed, then B is tested at index 0.
            while (i < forms.size()) {
                Form form = forms.get(i);
                // A sub-form is ready once the form that holds its parent control is shown. A
                // top-level form is ready once its GuiContext, cast to Task, reports ready.
                if (form.hasParent() ? form.getParentControl().getForm().isShown() : ((Task) form.getGuiContext()).isReady()) {
                    openForm(form);
                    activateForm(form);
                    // Only sub-forms set this, and a later ready sub-form overwrites it, so just
                    // one top-level form is activated.
                    if (activateTopMost && form.hasParent())
                        topMostForm = form.findTopLevelForm();
                    forms.remove(form);
                    continue;
                }
                i++;
            }
            // ACTIVATE_FORM is sent once, after the loop has finished, and only when a sub-form
            // was opened.
            if (activateTopMost && topMostForm != null)
                RuntimeFacade.notifyLayoutWith(GuiCommand.ACTIVATE_FORM, topMostForm);
        }
    }

    public static void setClickProps(String clickInfo, int clickEventType, int relX, int relY, int isControlRelated) {
        clickProps[0] = relY;
        clickProps[1] = isControlRelated;
        clickProps[2] = clickEventType;
        clickProps[3] = relX;

        // Cleared first, so a null or empty clickInfo wipes the previous click text instead of
        // leaving it in place.
        pendingText = "";
        if (!TextUtils.isNullOrEmpty(clickInfo))
            pendingText = clickInfo;
    }

    /**
     * An index outside 0..3 throws a checked Exception naming the index, not an array bounds
     * error.
     */
    public static int getClickProp(int index) throws Exception {
        if ((index < 0) || (index >= clickProps.length))
            throw new Exception("in ClientManager.getClickProp() illegal index: " + index);

        return clickProps[index];
    }

    public static void onTextChanged(ControlBase gpr, String clickText) {
    }

    public static int getCharIndexAt(BaseTask task, int message, String controlName) {

        // Stays 0 when the task has no form, the control is not found or the message matches no
        // case.
        int pos = 0;

        Form form = task.getForm();

        if (form != null)
        {
            if (controlName == null || controlName.length() == 0) // fall back to the task's focused control
            {
                Control control = task.getCurrentWindow();
                if (control == null)
                    return 0;

                controlName = control.getName();
            }

            // Uses the same form that was null-checked above; a name that matches nothing leaves
            // pos at 0.
            ControlBase gpr = task.getForm().findControl(controlName);

            if (gpr != null)
            {
                // An empty rectangle that RuntimeFacade.getBounds fills in place.
                Bounds controlBounds = new Bounds(0, 0, 0, 0);

                RuntimeFacade.getBounds(gpr, controlBounds);

                // x and width pass true to toCoordinate, and y and height pass false, so each
                // value is converted along its own axis.
                switch (message)
                {
                    case 567: // y
                        pos = task.getForm().toCoordinate(controlBounds.y, false);
                        break;

                    case 566: // x
                        pos = task.getForm().toCoordinate(controlBounds.x, true);
                        break;

                    case 249: // height
                        pos = task.getForm().toCoordinate(controlBounds.height, false);
                        break;

                    case 248: // width
                        pos = task.getForm().toCoordinate(controlBounds.width, true);
                        break;
                }
            }
        }
        return pos;
    }

    public static void openForm(Form form) {
        Form parentForm;
        // Flags are reset before the checks, so a form that is not opened here still has them
        // cleared.
        form.resetFlags();

        // Opens only a form that is not yet shown and whose task is active or whose context is
        // running. Otherwise the open-forms counter is incremented, but only when the context is
        // not active.
        if (!form.isShown() && (((Task) form.getGuiContext()).isActiveTask() || form.getGuiContext().isRunning())) {
            if (!form.hasParent() && form.isMdiChildWindow()) {
                parentForm = form.getParentForm();

                if (parentForm != null) {
                    parentForm.getItem(311).refreshDisplay(true);
                }
            }

            // Only top-level forms get OPEN_FORM; sub-forms are still marked opened below.
            if (!form.hasParent())
                RuntimeFacade.notifyLayoutDetail(GuiCommand.OPEN_FORM, form, form.isMdiChildWindow(), form.getFormName(), CoreApplication.getInstance().g_openForms);

            // A form is marked initialized only when it has a status bar.
            if (form.getStatusBar() != null) {
                form.getStatusBar().updateIndicator(1);
                form.setInitialized(true);
            }

            form.setOpened(true);

            RuntimeFacade.flushLayout();
        } else if (!form.getGuiContext().isActive())
            CoreApplication.getInstance().g_openForms++;
    }

    // Set the value of a specific GUI Control
    public static void setControlValue(ControlBase gpr, String text) {
        // Writes at getCurrentRow(true), the same row that getControlValue reads.
        RuntimeFacade.setEditText(gpr, gpr.getCurrentRow(true), text);
    }

    public static String getControlValue(ControlBase gpr) {
        return RuntimeFacade.getValue(gpr, gpr.getCurrentRow(true));
    }

    public static TextRange getSelection(ControlBase gpr) {
        // An empty range (0, 0) is returned for a null control or one without a GUI control.
        TextRange selection = new TextRange(0, 0);
        if (gpr != null && gpr.hasGuiControl()) {
            IntPoint point = new IntPoint(0, 0);
            RuntimeFacade.getSelection(gpr, gpr.getCurrentRow(true), point);
            // The point's column becomes the start and its row becomes the end.
            selection = new TextRange(point.column, point.row);
        }
        return selection;
    }

    public static String getSelectedText(ControlBase gpr) {
        if (gpr.hasGuiControl()) {
            TextRange selection = getSelection(gpr);
            // Returns null when there is no GUI control or the selection is empty.
            if (selection.start != selection.end) {
                String text = getControlValue(gpr);
                // For text controls the indices are applied to the converted value, not to the raw
                // value.
                String value = gpr.isText() ? app.common.TextUtils.convertIfNeeded(text) : text;
                int start = selection.start;
                // The end index works out to selection.end. Example: start 2 and end 5 give
                // substring(2, 5), which is three characters.
                return value.substring(start, start + (selection.end - start));
            }
        }
        return null;
    }

    /**
     * Returns false when there is no GUI control or nothing is selected. Text controls receive the
     * text as a posted key event and report true; other controls report what gestureDispatcher
     * returns.
     */
    public static boolean replaceSelection(ControlBase gpr, String text) {
        if (!gpr.hasGuiControl())
            return false;

        TextRange selection = getSelection(gpr);
        if (selection.start == selection.end)
            return false;

        boolean replaced = true;
        if (gpr.isText())
            RuntimeFacade.postKeyEvent(gpr, gpr.getCurrentRow(true), text, false);
        else
            replaced = gestureDispatcher.handleText(gpr, text);
        return replaced;
    }

    public static int getCaretPosition(Form form, char direction) {
        Bounds formBounds = new Bounds(0, 0, 0, 0);
        int pos = 0;

        // Bounds come from the parent control for a sub-form, from Property.computePlacement for a
        // form not yet shown, and from the live form otherwise.
        if (form.hasParent()) // a sub-form uses the bounds of its control
            RuntimeFacade.getBounds(form.getParentControl(), formBounds);
        else if (!form.isShown())
            formBounds = Property.computePlacement(form);
        else
            RuntimeFacade.getBounds(form, formBounds);

        try {
            // A letter other than Y, X, H or W, or an exception from toCoordinate, leaves pos at
            // 0.
            switch (direction) {
            case 'Y':
                pos = form.toCoordinate(formBounds.y, false);
                break;
            case 'X':
                pos = form.toCoordinate(formBounds.x, true);
                break;
            case 'H':
                pos = form.toCoordinate(formBounds.height, false);
                break;
            case 'W':
                pos = form.toCoordinate(formBounds.width, true);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pos;
    }

    public static void showStatusLabel(BaseTask task, String text, boolean noWaitingEntry) {
        // Decorates the text here, and showStatus decorates the result again.
        showStatus(task, CallbackHub.decorateLabel(text), noWaitingEntry);
    }

    public static boolean appendText(String text) {
        // Null text is ignored, and a null buffer is reset to "" before appending; the method
        // returns true in every case.
        if (text == null)
            return true;

        if (textBuffer == null)
            textBuffer = "";

        textBuffer += text;

        return true;
    }

    public static void restoreStatus(BaseTask task) {
        String text = getStatusText();
        // A new String is built so that the reference comparison in showStatus fails and the
        // stored text is shown again.
        showStatus(task, text != null ? new String(text) : null, false);
    }

    public static void showStatus(BaseTask task, String text, boolean noWaitingEntry) {
        // The != test compares references, so an equal but distinct string is still shown. The
        // decorated label is translated and shown in a message box, and the raw text is used when
        // decorateLabel returns null.
        if (text != null && text != getStatusText()) {
            try {
                String label = CallbackHub.decorateLabel(text);
                String shownText = label != null ? label : text;
                RuntimeFacade.messageBox(null, "", app.client.ClientManager.getInstance().getLanguageData().translate(shownText), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeForm(Form form, BaseTask task, boolean stayOpened) {
        Form mainForm;
        // Menus are looked up before the try block, so a failure in this lookup is not caught
        // below.
        MenuCollection mgMenus = clientFactory.getMenuSet(task);

        try {
            // mainForm first runs the root form's pending layout; it is then reused for the MDI
            // parent.
            mainForm = form.getRootForm(); // the top-most form, as the first commit named it

            if (mainForm.hasPendingLayout())
                mainForm.executeLayout();

            if (mgMenus != null)
                mgMenus.disposeAll(form);

            // Top-level forms get CLOSE_FORM with stayOpened. Sub-forms instead get
            // REMOVE_SUBFORM_CONTROLS for the frame control, if there is one, and then for the
            // parent control.
            if (form.getParentControl() == null) // the form is not a subform
            {
                if (form.isMdiChildWindow())
                {
                    mainForm = form.getParentForm();
                    if (mainForm != null) {
                        mainForm.getItem(311).refreshDisplay(false);
                    }
                }

                RuntimeFacade.notifyLayoutFlag(GuiCommand.CLOSE_FORM, form, stayOpened);
            } else {
                // for a sub-form
                if (form.getFrameControl() != null)
                    RuntimeFacade.notifyLayoutWith(GuiCommand.REMOVE_SUBFORM_CONTROLS, form.getFrameControl());

                RuntimeFacade.notifyLayoutWith(GuiCommand.REMOVE_SUBFORM_CONTROLS, form.getParentControl());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Balances the increment in openForm: the counter drops only when the context is neither
        // active nor running.
        if (!form.getGuiContext().isActive() && !form.getGuiContext().isRunning())
            CoreApplication.getInstance().g_openForms--;

        RuntimeFacade.flushLayout();
    }

    public static MgMenu createMenu(long parent, int itemType, int menuElementIndex, MenuStyle item, Form frame, boolean isForListbox) {
        BaseTask task;
        // CallbackHub resolves the task from the parent handle and item type; clientFactory then
        // builds the menu for that task.
        task = CallbackHub.findTask(parent, itemType); // get the appropriate task

        return clientFactory.getMenuForStyle(task, menuElementIndex, item, frame, isForListbox); // create and return menu
    }

    public static void setReadOnly(ControlBase gpr, boolean isCommandEnabled) {
        // Only rich edit, text and list controls are changed. A multibyte setting combined with
        // task property 486 set to true also returns without changes.
        if (!gpr.isRichEdit() && !gpr.isText() && !gpr.isList())
            return;

        try {
            if (TextWidth.isMultibyte() && gpr.getTask().getBooleanProperty(486, false))
                return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Uses getCurrentRow(false), unlike the value helpers, which pass true.
        RuntimeFacade.notifyLayoutOption(GuiCommand.PROP_SET_READ_ONLY, gpr, gpr.getCurrentRow(false), isCommandEnabled);

        RuntimeFacade.flushLayout();
    }

    public static void setControlBounds(ControlBase gpr, int x, int y, int width) {
        // Passes x, y and width to RuntimeFacade.setSelection at the current row, and only when a
        // GUI control exists.
        if (gpr.hasGuiControl())
            RuntimeFacade.setSelection(gpr, gpr.getCurrentRow(true), x, y, width) ;

    }

    public static void setControlPosition(ControlBase gpr, int x, int y) {
        // Both of the last two arguments are y + x. Example: x 2 and y 3 give
        // setControlBounds(gpr, 2, 5, 5).
        if (gpr.hasGuiControl())
            setControlBounds(gpr, x, y + (x), y + x);

    }

    public static void focusControl(ControlBase gpr, int entryNum) {
        setFocus(gpr.getTask(), gpr, entryNum);
    }

    public static void setFocus(TaskDescriptor taskRoot, ControlBase gpr, int entryNum) {
        BaseTask task = (BaseTask) taskRoot;

        // rich edit and rich text controls are skipped
        if ((gpr != null) && ((gpr.getCtrlType() == ControlType.CTRL_TYPE_RICH_EDIT) || (gpr.getCtrlType() == ControlType.CTRL_TYPE_RICH_TEXT))) {
            return;
        }

        // With a refresh pending nothing happens, not even the notifyResult call below.
        if (task.isRefreshPending())
            return;

        // Runs before the control checks, so it fires even when the control then turns out not to
        // be editable.
        CallbackHub.notifyResult(taskRoot, gpr);

        if (gpr != null) {
            if (!gpr.canEdit(true, false))
                return;

            if (gpr.isInvalidated())
                gpr.setInvalidated(false);

            // Any negative entryNum is replaced by getCurrentRow(false).
            if (entryNum < 0) // if the entry number is negative
                entryNum = gpr.getCurrentRow(false);

            RuntimeFacade.notifyLayoutPair(GuiCommand.SET_FOCUS, gpr, entryNum, 0);

            // Editable, unmasked text data controls get their value re-sent in a format that uses
            // a picture built from the field size. Example: a size of 30 gives the picture "30",
            // and Locale.US keeps the digits ASCII.
            if (gpr.isDataCtrl() && FieldValidator.isTextType(gpr.getDataType()) && gpr.isMasked() != true &&
                    gpr.isEditable() && gpr.canEdit(false, false)) {
                Picture picture = new Picture(String.format(Locale.US, "%d", gpr.getBoundField().getSize()), gpr.getDataType(), 0);

                String text = ValueFormatter.getInstance().formatTextWithFlag(gpr.getValue(), null, picture, false, 0, false);
                RuntimeFacade.notifyLayoutText(GuiCommand.PROP_SET_TEXT, gpr, entryNum, text, 0);
            }
        }
        else {
            // Without a control the focus goes to the subform control or to the form
            Object focusObject = task.isSubform() ? task.getForm().getParentControl() : task.getForm();

            // Both the entry and the extra argument are 0 when no control is given.
            RuntimeFacade.notifyLayoutPair(GuiCommand.SET_FOCUS, focusObject, 0, 0);
        }
    }

    public static void activateForm(Form form) {
        // The activated flag makes every call after the first a no-op for that form.
        if (form != null && !form.activated) {
            form.activated = true;
            form.onActivate();
        }
    }
}
