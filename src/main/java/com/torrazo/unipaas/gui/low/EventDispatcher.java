/*
 * Turns widget events into runtime calls. dispatchEvent takes the ControlRef passed in, or else
 * the one stored in the view's ViewTag, and wakes a thread waiting on the client lock for
 * user-input events. It then branches on the event type. Touch, focus, click and press events send
 * field values, item flags, code-block runs and selections through CallbackHub, while DISPOSED
 * unregisters the form or clears the view's registry slot. Views with no registered control cause
 * no action. handleKeyDown sends each key either to a validation with a key description or to a
 * validation with the text selection range.
 */
package com.torrazo.unipaas.gui.low;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bridge.CallbackHub;
import app.bridge.ClientManager;
import app.data.query.Control;
import app.data.query.ControlData;

import com.torrazo.controls.MgComboBox;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MyForm;
import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.gui.ModifierKey;

public class EventDispatcher extends EventHandler {
    private EventDispatcher() {
    }

    private static EventDispatcher instance = null;

    public static EventDispatcher getInstance() {
        if (instance == null)
            instance = new EventDispatcher();
        return instance;
    }

    /**
     * Gives the text "-1" for every sender and key code.
     */
    private String describeKey(View sender, int keyCode, ModifierKey modifier) {
        boolean dotnet = sender instanceof MgComboBox;

        return "" + (-1);
    }

    @Override
    public void dispatch(EventType type, Object sender, Object origin) {
        dispatchEvent(type, sender, origin, null);
    }

    /**
     * A non-null valid skips the lookup through the sender's tag; LayoutDispatcher passes its own
     * ctrl here. The sender is cast to View, and a null sender with a null valid ends with no
     * action.
     */
    public void dispatchEvent(EventType type, Object sender, Object origin,
            ControlRef valid) {
        ControlRegistry registry = ControlRegistry.getInstance();

        View view = (View)sender;
        ControlRef ctrl = valid == null ? registry.getControlFor(view) : valid;
        
        // Try not to cause any action for a non-existent ctrl
        if (ctrl == null) {
            return;
        }

        Control control = ctrl.getScreen();
        ControlData form = ctrl.getForm();

        // Waiters are woken before any handling, so a blocked thread resumes even if a later step
        // throws.
        notifyWaiters(type);

        Object[] additional = null;

        boolean consumed = false;

        switch (type) {
        case KEY_DOWN:
            handleKeyDown(view, control, form, (KeyEvent)origin);
            break;

        case GOT_FOCUS:
            // The host view is the form at g_FormNumber in g_Forms, and the ref is recorded there
            // as both the focused control and the data row. A ref without a Control records
            // nothing.
            if (control != null) {
                ViewGroup vhost = (ViewGroup)CoreApplication.getInstance().g_Forms
                        .get(CoreApplication.getInstance().g_FormNumber.intValue());
                ViewUtils.setFocusedControl(vhost, ctrl);
                // the control a touch gives the focus: its MOUSE_DOWN tells the runtime (2001)
                ViewUtils.setDataRow(vhost, ctrl);
            }
            break;

        case MOUSE_DOWN:
            // Integer.MIN_VALUE stands for "no row chosen yet".
            int row = Integer.MIN_VALUE;
            // Subforms and refs without a Control skip straight to runCodeBlock.
            if (control != null && !control.isSubform()) {
                // a tab's title tap or page swipe comes without a touch
                if (!control.isSubform() && control.isEditable() && origin instanceof MotionEvent) {
                    ViewUtils.handleTouch(ctrl, view,
                            (MotionEvent)origin);
                }

                if (!control.isDotnet()) {
                    MgTabControl tabView = null;
                    if (view instanceof MgTabControl) {
                        tabView = (MgTabControl)view;
                    }

                    if (tabView instanceof MgTabControl) {
                        MgTabControl tabControl = (MgTabControl)tabView;
                        // a pending tab request takes precedence over the pager's page
                        if (((ViewTag)tabControl.getTag()).getRowIndex() != Integer.MIN_VALUE) {
                            row = ((ViewTag)tabControl.getTag()).getRowIndex();
                            ((ViewTag)tabControl.getTag())
                                    .setRowIndex(Integer.MIN_VALUE);
                        } else {
                            row = tabControl.getViewPager().getCurrentItem();
                        }

                        String value = String.valueOf(row);
                        CallbackHub.setFieldValue(value, control,
                                ctrl.getPosition(), false);

                        // Marking the event consumed stops the layout-container fallback after
                        // runCodeBlock.
                        consumed = true;
                    }
                }

                // The item flag is sent when the ref is the form's data row, or for tree, image,
                // dotnet and label controls. A failure is only printed, and the form's control
                // handle is cleared in either case.
                boolean activeForm = ViewUtils.hasDataRow(
                         ViewUtils.findForm(view), ctrl);

                if (activeForm || control.isTree() || control.isImage() ||
                    control.isDotnet() || control.isLabel()) {
                    try {
                        CallbackHub.forwardItemFlag(control, ctrl.getPosition(),
                                true);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    ViewUtils.clearControlHandle(ViewUtils.findForm(view));

                    consumed = true;
                }

                // Only dotnet controls hand the raw sender and event to the code block; all others
                // pass null.
                if (control.isDotnet())
                    additional = new Object[] {
                        sender,
                        origin
                    };
            }

            // This runs for every MOUSE_DOWN, including refs without a Control.
            CallbackHub.runCodeBlock(form, control, additional, true,
                    ctrl.getPosition());

            // focus a layout container if nothing above handled the event
            if (
                control != null
                && !control.isSubform()
                && !consumed
                && control.isLayoutContainer()
                && CallbackHub.checkState()
            ) {
                try {
                    CallbackHub.forwardItemFlag(control, 0, false);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            break;

        case CLICK:
        case CHECK_STATE_CHANGED:
        case SELECTED_INDEX_CHANGED:
            if (control != null) {
                if (type == EventType.SELECTED_INDEX_CHANGED)
                    ViewUtils.setTagText(view,
                            ViewUtils.getControlText(view));

                String value = ViewUtils.getControlText(view);
                CallbackHub.setFieldValue(value, control, ctrl.getPosition(),
                        true);
                ViewUtils.setModified(view, false);
            }

            break;
        case DISPOSED:
            // A form ref removes the whole form key. Otherwise the tag is cleared before
            // clearSlot, so getControlFor on this view returns null afterwards; views whose tag is
            // still active are kept as they are.
            if (form != null) {
                // Remove global registration
                registry.removeKey(form);
            } else if (view != null) {
                if (!((ViewTag)view.getTag()).active) {
                    view.setTag(null);

                    registry.clearSlot(control, ctrl.getPosition());

                    view.setOnTouchListener(null);
                }
            }
            break;

        case PRESS:
            if (control != null && !control.isSubform()) {
                // PRESS builds an ACTION_DOWN at the current uptime at 0,0 so handleTouch runs as
                // for a real touch. The event comes from obtain, so it is recycled right after.
                MotionEvent clickEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0, 0, 0);
                ViewUtils.handleTouch(ctrl, view,
                        clickEvent);
                clickEvent.recycle();
            }

            // Here a failure is swallowed without a trace, and clearControlHandle is skipped when
            // forwardItemFlag throws.
            if (control != null && (ViewUtils.hasDataRow(
                    ViewUtils.findForm(view), ctrl) ||
                    control.isTree())) {
                try {

                    CallbackHub.forwardItemFlag(control, ctrl.getPosition(),
                            true);

                    ViewUtils.clearControlHandle(ViewUtils.findForm(view));
                }
                catch (Exception e) {
                }
            }

            // The selection is reported even when the ref has no Control.
            CallbackHub.notifySelection(form, control, ctrl.getPosition());
            break;

        default:
            break;
        }
    }

    private void handleKeyDown(View sender, Control control, ControlData form,
            KeyEvent event) {

        // a key already handled once is consumed here
        boolean keyAlreadyHandled = (sender.getTag() instanceof ViewTag && ((ViewTag)sender
                .getTag()).wrap);
        // Clearing the flag means only one key event is dropped each time it is set.
        if (keyAlreadyHandled) {
            ((ViewTag)sender.getTag()).wrap = false;
            return;
        }

        // Both validation paths receive MODIFIER_NONE as the modifier.
        ModifierKey activeKey = ModifierKey.MODIFIER_NONE;

        boolean handledByMagic =
                isKeyHandled(control, event.getKeyCode(),
                        sender,
                        activeKey);

        // Keys that isKeyHandled takes are validated with a text description: "-1" for dotnet
        // controls and describeKey's result for the rest.
        if (handledByMagic) {
            String description = control == null
                    || !control.isDotnet() ? describeKey(sender, event.getKeyCode(),
                    activeKey) : "-1";

            CallbackHub.validateField(
                    null,
                    control,
                    activeKey,
                    event.getKeyCode(),
                    description,
                    false
                    );

            onKey(event, sender);
        }
        else {

            // start and end stay 0 unless the sender is a TextView on a non-dotnet control. In
            // that case they take the current selection; a cursor after the third character gives
            // 3 and 3.
            int start = 0;
            int end = 0;

            if ((control == null || !control.isDotnet())) {
                // selection range is only known for text fields
                if (sender instanceof TextView) {

                    TextView txtField = (TextView)sender;
                    if (activeKey != ModifierKey.MODIFIER_NONE) {
                        ModifierKey shiftKey = ModifierKey.MODIFIER_SHIFT;
                    }

                    start = txtField.getSelectionStart();
                    end = txtField.getSelectionEnd();

                }

            }

            if (isKeyConsumed(event)){

                onKey(event, sender);
            }

            CallbackHub.validateFieldFull(
                    form,
                    control,
                    activeKey,
                    event.getKeyCode(),
                    start,
                    end,
                    null,
                    false,
                    "-1");
        }
    }

    /**
     * Only the listed user-input types wake a thread, at most one per call. notify runs inside the
     * lock's monitor, as Object.notify requires.
     */
    private void notifyWaiters(EventType type) {
        switch (type) {
        case KEY_DOWN:
        case MOUSE_DOWN:
        case CHECK_STATE_CHANGED:
        case CLICK:
        case SELECTED_INDEX_CHANGED:
        case CLOSED:
        case MOUSE_WHEEL:
        case MOUSE_DBLCLICK:
        case PREVIEW_KEY_DOWN:
        case SPLITTER_MOVED:
        case MOVE:
        case COLUMN_CLICK:
        case MENU_OPENING:
        case REORDER_STARTED:
        case LINK_CLICKED:
            // wake up a thread waiting on the client lock
            Object lockObject = ClientManager.getLock();
            synchronized (lockObject) {

                lockObject.notify();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Hands the keys that reach a form to onKey.
     */
    public void registerForm(MyForm form) {
        // The listener returns isKeyConsumed's result, so a false result lets the key reach the
        // form's other key handling.
        form.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                EventDispatcher.onKey(event, v);
                return isKeyConsumed(event);
            }
        });
    }

    public static void onKey(KeyEvent event, View sender){
    }
    
    private static boolean isKeyConsumed(KeyEvent event){
        return false;
    }
    
    private boolean isKeyHandled(Control control, int keyCode,
            View sender, ModifierKey activeKey){
        return false;
    }
}
