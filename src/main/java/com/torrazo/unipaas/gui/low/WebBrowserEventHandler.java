/*
 * Singleton that reports focus from touches on an MgWebBrowser and turns browser events into
 * CallbackHub notifications. A touch-down on an unfocused browser raises gotFocus without
 * consuming the touch. dispatch ignores unregistered browsers. It sends GOT_FOCUS to CallbackHub
 * only, and passes title changes and external events on to the shared dispatcher after notifying
 * CallbackHub.
 */
package com.torrazo.unipaas.gui.low;

import android.view.MotionEvent;
import android.view.View;

import app.bridge.CallbackHub;
import app.data.query.Control;

import com.torrazo.controls.MgWebBrowser;

public class WebBrowserEventHandler extends EventHandler {

	private static WebBrowserEventHandler instance;

	/**
	 * Private constructor (this is a singleton)
	 */
	private WebBrowserEventHandler() {
	}

	/**
	 * 
	 * @return the single instance of {@link WebBrowserEventHandler}
	 */
	public static WebBrowserEventHandler getInstance() {
		if (instance==null)
			instance = new WebBrowserEventHandler();
		return instance;
	}

	public void attachTouchListener(MgWebBrowser mgWebBrowser) {
		mgWebBrowser.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN && !v.isFocused()) {
							try {
								WebBrowserEventHandler.getInstance().gotFocus(v, null);
							} catch (Exception e) {
								e.printStackTrace();
							}

				}
				// The touch is not consumed, so the browser still handles it itself.
				return false;
			}

		});

	}

	/**
	 * Override base class: dispatch the event
	 */
	@Override
	public void dispatch(EventType eventType, Object target, Object bundle) {
		ControlRegistry handler = ControlRegistry.getInstance();
		MgWebBrowser browser = (MgWebBrowser) target;
		Control control = null;
		ControlRef control_ref = handler.getControlFor(browser);
		if (control_ref==null)
			return;
		control = control_ref.getScreen();

		switch (eventType) {
			case GOT_FOCUS:
				// GOT_FOCUS returns here and is not passed to the shared dispatcher.
				CallbackHub.forwardItemFlag(control,0,false);
				return;
			case STATUS_TEXT_CHANGED:
				// The trimmed title is compared with the last one kept in the tag's errorText, so
				// only new, non-empty titles are reported; e.g. "Home " after "Home" sends
				// nothing.
				String title = browser.getTitle().trim();
				String tag = ((ViewTag) browser.getTag()).errorText;
				if (title.length()>0 && !title.equals(tag)) {
					((ViewTag) browser.getTag()).errorText = title;
					CallbackHub.notifyItemText(control,title);
				}
				break;
			case EXTERNAL_EVENT:
				// The bundle must be MgWebBrowser.ExternalEventArgs; only its Param is forwarded.
				CallbackHub.notifyItemEvent(control,((MgWebBrowser.ExternalEventArgs) bundle).Param);
				break;
			default:
				break;
		}

		// Reached by every event type except GOT_FOCUS, and by title changes even when nothing new
		// was reported.
		EventDispatcher.getInstance().dispatch(eventType, target, bundle);
	}

}
