/*
 * Routes GUI events by type to a handler. The static dispatchEvent sends events aimed at a
 * TableControl to the TableEventHandler singleton and all other targets to the EventDispatcher
 * singleton. Subclasses implement dispatch, and each named helper such as click or press forwards
 * one fixed EventType to it. handleViewPress uses the view's Activatable flag to decide whether a
 * press is dispatched or swallowed.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import com.torrazo.controls.TableControl;

import app.common.CommonUtils;

import Controls.com.torrazo.support.Activatable;

public abstract class EventHandler {

	public abstract void dispatch(EventType eventType, Object target, Object data);

	public enum EventType {
		NONE,
		MOUSE_DOWN,
		MOUSE_UP,
		CLOSING,
		CLOSED,
		DISPOSED,
		GOT_FOCUS,
		LOST_FOCUS,
		MOUSE_MOVE,
		MOUSE_ENTER,
		MOUSE_HOVER,
		MOUSE_LEAVE,
		MOUSE_WHEEL,
		MOUSE_DBLCLICK,
		RESIZE,
		KEY_DOWN,
		KEY_PRESS,
		KEY_UP,
		CLICK,
		PREVIEW_KEY_DOWN,
		ACTIVATED,
		MDI_CHILD_ACTIVATED,
		PAINT,
		SPLITTER_MOVING,
		SPLITTER_MOVED,
		DISPOSE_ITEM,
		PAINT_ITEM,
		DROP_DOWN_CLOSED,
		ERASE_ITEM,
		AFTER_COLUMN_TRACK,
		SCROLL,
		PLACEMENT_LAYOUT,
		SELECTED_INDEX_CHANGED,
		CHECK_STATE_CHANGED,
		MOVE,
		STATUS_TEXT_CHANGED,
		BEFOR_EXPAND,
		BEFOR_COLLAPSE,
		LABEL_EDIT,
		BEFORE_SELECT,
		SELECT,
		COLUMN_CLICK,
		
		MENU_OPENING,
		MENU_ITEM_SELECTED,

		NODE_MOUSE_HOVER,
		REORDER_STARTED,
		REORDER_ENDED,

		LOAD,
		LINK_CLICKED,
		EXTERNAL_EVENT,

		ENABLED_CHANGED,

		SIZING,
		SELECTING,
		DRAG_DROP,
		DRAG_OVER,
		IME_EVENT,
		RESIZE_BEGIN,
		RESIZE_END,
		GIVE_FEEDBACK,
		BEFORE_REORDER,
		NCMOUSE_DOWN,
		PRESS,
		CTRL_MODIFY,
		CTRL_STEP_IN,
		RETURN_KEY_PRESSED,
		BACK_PRESSED
	}

	/**
	 * Exceptions thrown by either handler are caught here, printed and reported through a failed
	 * assertion instead of reaching the caller.
	 */
	public static void dispatchEvent (EventType eventType, Object target, Object data) {
		try {

			if (target instanceof TableControl) {
				TableEventHandler.getInstance().dispatch(eventType, target, data);
			} else {
				EventDispatcher.getInstance().dispatch(eventType, target, data);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtils.assertWithMessage("Unexpected exception occurred.", false);
		}

	}
	public void checkStateChanged (Object target, Object data) {
		this.dispatch(EventType.CHECK_STATE_CHANGED, target, data);
	}
	

	public void press (Object target, Object data) {
		this.dispatch(EventType.PRESS, target, data);
	}

	public void click (Object target, Object data) {
		this.dispatch(EventType.CLICK, target, data);
	}
	
	public void resizeEnd (Object target, Object data) {
		this.dispatch(EventType.RESIZE_END, target, data);
	}
	
	public void columnClick (Object target, Object data) {
		this.dispatch(EventType.COLUMN_CLICK, target, data);
	}
	
	public void gotFocus (Object target, Object data) {
		this.dispatch(EventType.GOT_FOCUS, target, data);
	}
	
	/**
	 * Returns true only when a press was dispatched. An active view is reset to inactive without
	 * dispatching, so the next press goes through. A view that is not Activatable makes the cast
	 * throw ClassCastException.
	 */
	public boolean handleViewPress(View view) {
		//we suppress one press event coming after downward scroll
		boolean performEvent = false;
		Activatable activatable = (Activatable)view;
		if (!activatable.isActive()){
			performEvent = true;
			try {
				this.press(view, null);
			} catch (Exception e) {
				// A failing press is only printed, and the method still returns true because the
				// event was attempted.
				e.printStackTrace();
			}
		} else {
			activatable.setActive(false);
		}
		return performEvent;
	}

}
