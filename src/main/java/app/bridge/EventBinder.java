/*
 * Connects CallbackHub's static callback slots to private handlers, which turn GUI events into
 * ControlHandler calls carrying numeric event codes. The constructor fills every slot and then
 * calls the subclass's init. Handlers cast the generic ControlData and Control arguments to Form
 * and ControlBase, and they reach the ControlHandler through ClientManager without a null check.
 * Most handlers, or the callbacks that wrap them, catch and print exceptions instead of passing
 * them back to CallbackHub's caller.
 */
package app.bridge;

import app.common.CommonUtils;
import app.common.Placeholder;
import app.data.query.Control;
import app.data.query.ControlData;
import app.data.query.TableForm;

import com.torrazo.unipaas.gui.ControlType;
import com.torrazo.unipaas.gui.MenuHolder;
import com.torrazo.unipaas.gui.MenuItemRegistry;
import com.torrazo.unipaas.gui.ModifierKey;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.Form;
import com.torrazo.unipaas.management.gui.MgMenu;

// Bridge between common code and concrete client UI.
public abstract class EventBinder {

    /**
     * init is abstract and runs inside this constructor, so a subclass's own field initializers
     * have not run yet when init executes.
     */
    public EventBinder() {
        registerCallbacks();
        init();
    }

    protected boolean doCharacters(ControlData lc2, Control control, ModifierKey key, int ch, int isRecordKeys,
            int isApplKeys, String isRecordAdditionalCondition, Placeholder gui_win, boolean calledFromJPressed, String lastReadValue, boolean isCommandSwitch) {

        ControlBase lc2cc = (ControlBase) control;
        Form form = (Form) lc2;
        // On a busy form every character except ESC (0x1B) is swallowed and the method returns
        // true.
        if(lc2cc != null && lc2cc.getForm() != null){
            boolean hasAtt = ((TableForm) lc2cc.getForm()).isBusy();
            if(hasAtt && ch != 0x1B /* ESC */)
                return true;
        }

        // lastReadValue must be non-null when the control is a choice, because equals is called on
        // it. A true result from isFlipped drops the character before it reaches the handler.
        if (lc2cc != null && (lc2cc.isText() || lc2cc.isMasked() || (lc2cc.isButton() && isCommandSwitch) || (lc2cc.isChoice() && !lastReadValue.equals("-1")))) 
        {
            boolean discard_char = isFlipped(form, lc2cc, key, ch, lastReadValue);
            if (discard_char) {
                return false;
            }
        }

        // Characters that are not discarded go to onControlCreate with code 2003, and the method
        // returns false either way.
        ClientManager.getControlHandler().onControlCreate(form, lc2cc, key, ch, isRecordKeys, isApplKeys,
                                isRecordAdditionalCondition, gui_win, calledFromJPressed, lastReadValue, 2003);
        return false;
    }

    protected void arrivedAtLastField(Control control) {
        ControlBase lc2cc = (ControlBase) control;
        // Forwards code 544 with 0 as the extra value.
        ClientManager.getControlHandler().onControlChange(lc2cc, 544, 0);
    }

    private boolean updateForm(ControlData lc2) {
        Form form = null;
        form = (Form) lc2;

        try {
            // A closing context sends 28 and a form that is not busy sends 13. Only a busy, shown
            // form returns true; any other case, or an exception, returns false.
            if (form.getGuiContext().isClosing()) {
                ClientManager.getControlHandler().dispatchEvent(form.getGuiContext(), 28);
            } else {
                if (!((TableForm) form).isBusy()) {
                    ClientManager.getControlHandler().dispatchEvent(form.getGuiContext(), 13);
                } else if (form.isShown()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void handlePrint(ControlData lc2, Control control, Object[] oldVal, boolean isCalledFromJPressed, int event2Fire) {
        ControlBase cc = (ControlBase) control;
        // With no control the form's context gets event 245; this path asserts that lc2 is
        // present.
        if (cc == null) {
            CommonUtils.assertTrue(lc2 != null);
            ClientManager.getControlHandler().dispatchEvent(((Form) lc2).getGuiContext(), 245);
            return;
        }

        // A pending refresh is run and the handler returns, so no change events fire in that call.
        if (cc.hasPendingRefresh()) {
            cc.refreshIfNeeded(true);
            return;
        }

        // Both 242 and 302 can fire in one call: 242 when the control is modified, and 302 when
        // the call came from JPressed and the control is neither a button nor a checkbox.
        if (cc.isModified()) {
            ClientManager.getControlHandler().onControlChange(cc, 242, event2Fire);
        }

        if (isCalledFromJPressed && cc.getCtrlType() != ControlType.CTRL_TYPE_BUTTON
                && cc.getCtrlType() != ControlType.CTRL_TYPE_CHECKBOX) {
            ClientManager.getControlHandler().onControlChangeArgs(cc, 302, event2Fire, oldVal);
        }
    }

    private void doChange(Control lc2, int isNewValid, String newVal) {
        ControlBase cc = (ControlBase) lc2;
        ClientManager.getControlHandler().onControlText(cc, isNewValid, newVal);
    }

    private void doDoEnableEffect(MenuHolder menu, ControlData lc2, boolean isFormActive) {
        // This path has no try block, so exceptions from showMenu reach the caller of bindGuiFlag.
        ClientManager.getClientFactory().showMenu(menu, lc2, isFormActive);
    }

    private void doHandleEvent(MenuItemRegistry menu, ControlData lc2) {
        MgMenu mgMenu = (MgMenu) menu;
        Form form = (Form) lc2;
        // A null menu is skipped; errors from updateEnabledStates are printed.
        if (mgMenu != null) {
            try {
                mgMenu.updateEnabledStates(form);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private MenuItemRegistry getFormMenuSet(Object handle) {
        // A handle that is not a Form throws ClassCastException, which the calling callback
        // catches before returning null.
        Form form = (Form) handle;
        return form.getPulldownMenu();
    }

    private MenuItemRegistry getMenuSet(Object handle) {
        return ((Form) handle).getMenuByProp683(); // the action bar's options menu
    }

    private void sendFormEvent(ControlData lc2) {
        Form form = (Form) lc2;
        // Sends event 249 to the form's context.
        ClientManager.getControlHandler().dispatchEvent(form.getGuiContext(), 249);
    }

    private void registerCallbacks() {
        // Each slot is a static field on CallbackHub, so constructing another EventBinder replaces
        // the handlers of the previous one.
        CallbackHub.controlChecker = new CallbackHub.ControlChecker() {
            @Override
            public boolean checkControl(ControlData frame) {
                return updateForm(frame);
            }
        };
        CallbackHub.itemReadyHandler = new CallbackHub.FieldValidator() {
            @Override
            public boolean validate(ControlData newLc2, Control control, ModifierKey key, int ch, int isRecordKeys,
                                    int isApplKeys, String isRecordAdditionalCondition, Placeholder gui_win,
                                    boolean calledFromJPressed, String lastReadValue, boolean isCommandSwitch) {
                try {
                    doCharacters(newLc2, control, key, ch, isRecordKeys, isApplKeys, isRecordAdditionalCondition,
                            gui_win, calledFromJPressed, lastReadValue, isCommandSwitch);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returns false whatever doCharacters returned, including its true result for
                // swallowed characters.
                return false;
            }
        };
        CallbackHub.itemReadyNotifier = new CallbackHub.ItemReadyHandler() {
            @Override
            public void onItemReady(Control control) {
                try {
                    arrivedAtLastField(control);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        CallbackHub.codeBlockRunner = new CallbackHub.CodeBlockRunner() {
            @Override
            public void runCode(ControlData lc2, Control control, Object[] oldVal, boolean isCalledFromJPressed,
                    int event2Fire) {
                try {
                    handlePrint(lc2, control, oldVal, isCalledFromJPressed, event2Fire);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The three mappers pick different menus: the default one gives the control or form
        // context menu, the alt one gives getMenuByProp683, and the plain one gives the pulldown
        // menu. Each returns null on error.
        CallbackHub.guiMapperDefault = new CallbackHub.GuiMapperDefault() {
            @Override
            public MenuItemRegistry mapToGuiDefault(Object id) {
                try {
                    return getContextMenuOf(id);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
        CallbackHub.guiMapperAlt = new CallbackHub.GuiMapperAlt() {
            @Override
            public MenuItemRegistry mapToGuiAlt(Object id) {
                try {
                    return getMenuSet(id);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
        CallbackHub.guiMapper = new CallbackHub.GuiMapper() {
            @Override
            public MenuItemRegistry mapToGui(Object id) {
                try {
                    return getFormMenuSet(id);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
        CallbackHub.guiFlagBinder = new CallbackHub.GuiFlagBinder() {
            @Override
            public void bindGuiFlag(MenuHolder menuItem, ControlData lc2, boolean isFormActive) {
                doDoEnableEffect(menuItem, lc2, isFormActive);
            }
        };
        CallbackHub.textHandler = new CallbackHub.TextHandler() {
            @Override
            public void notifyLabel(Control control, int isNewValid, String newVal) {
                try {
                    doChange(control, isNewValid, newVal);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        CallbackHub.controlHandlerAlt = new CallbackHub.ControlHandler() {
            @Override
            public void changeControl(ControlData newLc2) {
                try {
                    sendFormEvent(newLc2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        CallbackHub.guiBinder = new CallbackHub.GuiBinder() {
            @Override
            public void bind(MenuItemRegistry menuInstance, ControlData lc2) {
                doHandleEvent(menuInstance, lc2);
            }
        };
        // Forwards to doDispatchC, which fires event 560 with the given value.
        CallbackHub.itemNotifierC = new CallbackHub.ItemNotifierC() {
            @Override
            public void notifyItemC(Control control, int value) {
                doDispatchC(control, value);
            }
        };
        CallbackHub.itemHandlerAlt = new CallbackHub.ItemNotifierB() {
            @Override
            public void notifyItemB(Control control, int wi) {
                doChangeB(control, wi);
            }
        };
        // itemNotifierD is an ItemNotifierA and fires event 2021; itemHandlerAlt (an ItemNotifierB) fires 2020.
        CallbackHub.itemNotifierD = new CallbackHub.ItemNotifierA() {
            @Override
            public void notifyItemA(Control control, int wi) {
                doChangeA(control, wi);
            }
        };
    }

    private void doChangeA(Control control, int wi) {
        ControlBase lc2cc = (ControlBase) control;
        try {
            ClientManager.getControlHandler().onControlChange(lc2cc, 2021, wi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doDispatchC(Control control, int i) {
        ControlBase lc2cc = (ControlBase) control;
        try {
            ClientManager.getControlHandler().onControlChange(lc2cc, 560, i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isFlipped(Form form, ControlBase mgCtl, ModifierKey key, int ch, String str) {
        // Returns false for every input, so the discard branch in doCharacters is not taken.
        return false;
    }

    private void doChangeB(Control control, int which) {
        ControlBase lc2cc = (ControlBase) control;
        try {
            ClientManager.getControlHandler().onControlChange(lc2cc, 2020, which);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Context menu of a control or of a form; null for any other handle
    private MenuItemRegistry getContextMenuOf(Object record) {
        // ControlBase is tested before Form; getContextMenu and getContextMenuFor are both called
        // with true.
        return record instanceof ControlBase ? ((ControlBase) record).getContextMenu(true)
                : record instanceof Form ? ((Form) record).getContextMenuFor(true) : null;
    }

    /**
     * Called at the end of the constructor, after all callbacks are registered.
     */
    protected abstract void init();
}
