/*
 * Routes control events for Android views. One shared handler wires long-press and touch listeners
 * onto views. dispatch runs a step that depends on the event type, then always forwards the event
 * to EventDispatcher with the control reference found in ControlRegistry. For placement layout, a
 * form whose tag has no layout yet is retried every 100 ms, and a subform is marked dirty.
 * Closing, disposal and resize are reported to CallbackHub, and a back press goes to the client
 * event pump.
 */
package com.torrazo.unipaas.gui.low;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.torrazo.controls.ControlView;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.Subform;
import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.gui.ModifierKey;
import com.torrazo.unipaas.management.gui.Form;

import app.client.ClientManager;
import app.data.query.ControlData;
import app.bridge.CallbackHub;
import app.layout.PlacementLayout;

public class ControlEventHandler extends EventHandler {

	private ControlEventHandler() {
	}

	private static ControlEventHandler instance;

	public static ControlEventHandler getInstance() {
		// Created on the first call; every later call returns the same object.
		if (instance == null) {
			instance = new ControlEventHandler();

		}
		return instance;
	}

	public void attachListeners(View view) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return handleViewPress(v);
			}
		});

		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch before the view's own touch handling, which
				// also stops the long-click path; touches pass through only while the filter's
				// cursor is visible.
				return !CoreApplication.getInstance().getFilter().isCursorVisible();
			}
		});
	}

	@Override
	public void dispatch(EventType type, Object source, Object data) {
		ControlRegistry cr = ControlRegistry.getInstance();
		// ref is null for a source with no registered control, and then form is null too.
		ControlRef ref = cr.getControlFor(source);
		ControlData form = ref != null ? ref.getForm() : null;
		// The cast runs before the switch for every event type, so a source that is not a
		// ControlView throws ClassCastException here.
		ControlView view = (ControlView) source;
		switch (type) {
		case PLACEMENT_LAYOUT: {
			View v = (View) source;
			ViewTag tag = (ViewTag) v.getTag();
			PlacementLayout layout = tag.getTextStyle();
			if (layout != null)
				layout.layout(source, data);
			else if (source instanceof MyForm) {
				// no layout yet, retry shortly
				final MyForm vv = (MyForm) source;
				// Re-dispatches the same event with null data after 100 ms, repeating until the
				// form's tag has a layout; each retry also reaches EventDispatcher.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ControlEventHandler.getInstance().dispatch(EventType.PLACEMENT_LAYOUT, vv, null);
					}
				}, 100);
			} else if (source instanceof Subform) {
				((Subform) source).dirty = true;
			}
		}
			break;
		case CLOSING:
			CallbackHub.isControlReady(form);
			break;
		case BACK_PRESSED:
			try {
				ClientManager.getInstance().getEventPump()
						.onControlCreate((Form) form, null, ModifierKey.MODIFIER_NONE, 27, 0, 0, null, null, false, "-1", 2003);
			} catch (Exception x) {
				x.printStackTrace();
			}
			break;
		case DISPOSED:
			CallbackHub.notifyControlChange(form);
			break;
		case RESIZE_END:
			// Only the form currently shown notifies CallbackHub; other views' resize ends still
			// reach EventDispatcher below.
			if (GuiUtils.getCurrentForm() == view) {
				CallbackHub.notifyControlEvent(form);
			}
			break;
		default:
			break;
		}
		// Runs for every event type, including default, with a ref that may be null.
		EventDispatcher.getInstance().dispatchEvent(type, source, data, ref);

	}

}
