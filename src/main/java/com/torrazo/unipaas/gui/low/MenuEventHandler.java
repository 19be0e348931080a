/*
 * Singleton that links menu view events to the menu model through CallbackHub. A selected item is
 * reported against the form of the view that raised it. An opening menu clears the form's control
 * handle when CallbackHub.checkItem accepts the control. A disposed, registered MyForm resets each
 * distinct menu among three lookups for its form model, and other event types are ignored.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import app.bridge.CallbackHub;
import app.data.query.ControlData;
import com.torrazo.controls.MgNavigationDrawer;
import com.torrazo.controls.MyForm;
import com.torrazo.core.EmptyWindow;
import com.torrazo.unipaas.gui.MenuHolder;
import com.torrazo.unipaas.gui.MenuStyle;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.unipaas.management.gui.MgMenuItem;

import java.util.Iterator;

// this class handles menu events with relation to underlying model
public class MenuEventHandler extends EventHandler {

  private static MenuEventHandler instance;

  public static MenuEventHandler getInstance() {
    if (instance == null)
      instance = new MenuEventHandler();

    return instance;
  }

  /**
   * Reads the menu holder from the ViewTag stored as the sender's tag, so the sender must be a
   * View whose tag is a ViewTag. Returns early when that holder is null.
   */
  private void handleMenuItemSelected(Object sender) {
    MenuHolder menuHolder = ((ViewTag) ((View) sender).getTag()).getEventSource();
    if (menuHolder == null)
      return;

    // findEventView picks the view for the registry lookup, and getControlForView must hold an
    // entry for it.
    View target = findEventView(sender);
    CallbackHub.notifyControlFlag(menuHolder,
        ControlRegistry.getInstance().getControlForView(target).getForm(), false);
  }

  @Override
  public void dispatch(EventType eventType, Object target, Object extra) {
    switch (eventType) {
      case MENU_ITEM_SELECTED:
        handleMenuItemSelected(target);
        break;
      case MENU_OPENING:
        ControlRegistry controlRegistry = ControlRegistry.getInstance();
        View curView = (View) target;
        ControlRef controlRef = controlRegistry.getControlFor(curView);
        // The handle is cleared on the form enclosing the opened view, not on the view itself.
        if ((controlRef != null) && CallbackHub.checkItem(controlRef.getScreen(), controlRef.getPosition()))
          ViewUtils.clearControlHandle(ViewUtils.findForm(curView));
        break;

      case DISPOSED:
        // Targets unknown to the registry are ignored.
        if (ControlRegistry.getInstance().getControlFor(target) == null)
          break;

        if (target instanceof MyForm) {
          MyForm myForm = (MyForm) target;
          // The form's context is cast to EmptyWindow, and its form model keys all three menu
          // lookups.
          EmptyWindow emptyWindow = (EmptyWindow) myForm.getContext();
          MgMenu mgMenu = (MgMenu) CallbackHub.mapObjectToGuiForEdit(emptyWindow.getFormModel());
          MgMenu cachedMenu = (MgMenu) CallbackHub.mapObjectToGui(emptyWindow.getFormModel());
          // The lookups can return the same menu object, so the identity checks below reset each
          // distinct menu once.
          MgMenu formMenu = (MgMenu) CallbackHub.mapObjectForControl(emptyWindow.getFormModel());

          if (mgMenu != null) {
            for (Iterator<MgMenuItem> iterator = mgMenu.iterateItems(); iterator.hasNext();)
              iterator.next().onStyleApplied(emptyWindow.getFormModel(), MenuStyle.MENU_STYLE_CONTEXT);
            mgMenu.hasMenuFor(emptyWindow.getFormModel(), (MenuStyle) null);
          }

          // Skipped when it is the same object as mgMenu, which is already reset.
          if ((cachedMenu != null) && (cachedMenu != mgMenu)) {
            for (Iterator<MgMenuItem> iterator = cachedMenu.iterateItems(); iterator.hasNext();)
              iterator.next().onStyleApplied(emptyWindow.getFormModel(), MenuStyle.MENU_STYLE_CONTEXT);
            cachedMenu.hasMenuFor(emptyWindow.getFormModel(), (MenuStyle) null);
          }

          // Skipped when it matches either earlier menu.
          if ((formMenu != null) && ((formMenu != mgMenu) && (formMenu != cachedMenu))) {
            for (Iterator<MgMenuItem> iterator = formMenu.iterateItems(); iterator.hasNext();)
              iterator.next().onStyleApplied(emptyWindow.getFormModel(), MenuStyle.MENU_STYLE_CONTEXT);
            formMenu.hasMenuFor(emptyWindow.getFormModel(), (MenuStyle) null);
          }
        }
        break;

      default:
        break;
    }
  }

  private View findEventView(Object sender) {
    View result;
    // A MyForm is itself the result, a navigation drawer yields its form, and any other View
    // yields its parent. A non-View goes through its registry entry's dimension mode to a view
    // whose parent is used. MyForm is tested before View so a form is not replaced by its parent.
    if (sender instanceof MyForm)
      result = (View) sender;
    else if (sender instanceof MgNavigationDrawer)
      result = ((MgNavigationDrawer) sender).getForm();
    else if (sender instanceof View)
      result = (View) ((View) sender).getParent();
    else {
      ControlRegistry reg = ControlRegistry.getInstance();
      result = (View) ((View) reg.get(reg.getControlFor(sender).getDimension().getMode())).getParent();
    }
    return result;
  }

}
