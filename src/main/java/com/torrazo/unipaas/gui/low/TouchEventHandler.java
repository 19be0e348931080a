/*
 * Singleton that feeds touch input on picture boxes into the event pipeline. A finger lift is
 * dispatched as MOUSE_DOWN, and a long click goes to handleViewPress. dispatch applies the
 * wallpaper on RESIZE, then forwards every event to EventDispatcher.
 */
package com.torrazo.unipaas.gui.low;

import android.view.MotionEvent;
import android.view.View;

import com.torrazo.controls.MgPictureBox;

// This class handles touch events.
public class TouchEventHandler extends EventHandler {

	private static TouchEventHandler instance;

	private TouchEventHandler() {
	}

	public static TouchEventHandler getInstance() {
		if (instance == null)
			instance = new TouchEventHandler();

		return instance;
	}

	public void setTouchListeners(MgPictureBox picture) {
		picture.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					dispatch(EventType.MOUSE_DOWN, v, event);
				// Returning false leaves the touch unconsumed, so the view's own handling,
				// long-click detection included, still runs.
				return false;
			}
		});

		picture.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				return handleViewPress(view);
			}
		});
	}

	@Override
	public void dispatch(EventType eventType, Object target, Object extra) {
		switch (eventType) {
		case RESIZE:
			ViewUtils.applyWallpaper((Object) (View) target);
			break;
		default:
			break;
		}
		EventDispatcher.getInstance().dispatch(eventType, target, extra);
	}

}
