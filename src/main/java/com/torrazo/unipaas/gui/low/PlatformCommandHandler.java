/*
 * Passes requests from worker threads to the Android GUI thread. Each public method stores a
 * command and its arguments in instance fields, hands the dispatcher Runnable to MainLoopHandler,
 * and then reads the answer back from the same fields. On the GUI thread, the dispatcher first
 * runs WindowHandler's queueRunner. It then switches on the command to a read, apply or open
 * helper, and finally sets and notifies MainLoopHandler's flag and lock. Flows that end in another
 * activity or dialog also hold a CoreApplication mutex and wait on it, and several of them publish
 * the result object through g_mg_value. Command, target, result and the argument fields are all
 * shared, so one request must finish before the next one sets them.
 */
package com.torrazo.unipaas.gui.low;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.torrazo.controls.MeasuredView;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.MgWebBrowser;
import com.torrazo.controls.ProgressDialog.Cancelable;
import com.torrazo.controls.ProgressDialog.ProgressDialogFactory;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.richclient.SegmentedControl.MgRadioPanel;
import com.torrazo.unipaas.env.Font2;
import com.torrazo.unipaas.gui.ControlInfo;
import com.torrazo.unipaas.gui.CursorType;
import com.torrazo.unipaas.gui.FloatPoint;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.unipaas.gui.TransitionType;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.common.CommonUtils;
import app.common.Logger;
import app.common.PermissionUtils;
import app.client.ClientManager;
import app.command3.FileUtil;
import app.data.query.Control;
import app.data.query.ControlData;
import shared.lib.util.DebugLog;
import app.link.CompositeKey;

/**
 * Abstract so that a platform subclass supplies executeBrowserScript, readBrowserText and
 * displayMessageBox; every other command is handled in this class.
 */
public abstract class PlatformCommandHandler {

	/**
	 * One value per request kind. The dispatcher switches on it, and a value with no case there
	 * skips straight to the completion signal.
	 */
	private enum CommandType {
		GET_FONT_METRICS,
		GET_RESOLUTION,
		GET_BOUNDS,
		GET_DESKTOP_BOUNDS,
		GET_VALUE,
		SET_BROWSER_TEXT,
		GET_BROWSER_TEXT,
		BROWSER_EXECUTE,
		GET_TOP_INDEX,
		MESSAGE_BOX,
		DIRECTORY_DIALOG_BOX,
		GET_CLIENT_BOUNDS,
		GET_BOUNDS_RELATIVE_TO,
		SET_EDIT_TEXT,
		SET_SELECTION,
		GET_SELECTION,
		GET_CARET_POS,
		CLIPBOARD_GET_CONTENT,
		CLIPBOARD_SET_CONTENT,
		CLIPBOARD_PASTE,
		POST_KEY_EVENT,
		SET_CURSOR,
		SET_CURRENT_CURSOR,
		GET_CURRENT_CURSOR,
		CHECK_AUTO_WIDE,
		DISPOSE_ALL_FORMS,
		GET_ROWS_IN_PAGE,
		IS_LAST_ROW_PARTIALLY_VISIBLE,
		FILE_OPEN_DIALOG_BOX,
		FILE_SAVE_DIALOG_BOX,
		CREATE_DIALOG,
		OPEN_DIALOG,
		CLOSE_DIALOG,
		ENABLE_FORMS,
		SET_GET_SUGGESTED_VALUE_FOR_CHOICE_CONTROL_ON_TAGDATA,
		REFLECTION_INVOKE,
		REFLECTION_SET,
		GET_LAST_WINDOW_STATE,
		GET_FRAMES_BOUNDS,
		GET_LINKED_PARENT_IDX,
		GET_FORM_BOUNDS,
		GET_COL_LAYER,
		GET_COL_WIDTH,
		GET_FORM_HANDLE,
		GET_CTRL_HANDLE,
		POINT_TO_CLIENT,
		GET_DROPPED_DATA,
		GET_DROPPED_POINT,
		GET_DROPPED_SELECTION,
		DROP_FORMAT_SUPPORTED,
		GET_IS_BEGIN_DRAG,
		SET_MARKED_TEXT_ON_RICH_EDIT,
		SEND_IME_MSG,
		CAN_FOCUS,
		INVOKE_OSCOMMAND,
		GET_SELECTED_INDICE,
		SET_SUGGESTED_VALUE,
		OPEN_CAMERA,
		OPEN_GALLERY,
		OPEN_IMAGE_CROPPING,
		GET_LOCATION,
		CREATE_ACTIVITY,
		CREATE_FORM,
		GET_DEVICE_CONFIG,
		REQUEST_PERMISSION,
		SHOW_TOAST_MESSAGE,
	}

	/**
	 * Set by each public method just before dispatch; it selects the helper that the dispatcher
	 * calls.
	 */
	private CommandType command;
	/**
	 * Its meaning depends on the command: it holds a Font2 for GET_FONT_METRICS, while
	 * readResolution uses it as a ControlRegistry key.
	 */
	private Object envContext;
	/**
	 * The control, form or component the current command acts on; most helpers look it up in
	 * ControlRegistry.
	 */
	protected Object target;
	/**
	 * Output of readBounds, which getBounds reads afterwards. It keeps its previous value when the
	 * target is not registered.
	 */
	protected Rect bounds;
	/**
	 * resultX and resultY carry number pairs in both directions: selection start and end into
	 * applySelection, and selection, digit size or display size back out.
	 */
	private float resultX;
	private float resultY;
	/**
	 * Shared input and output record, usually replaced by a fresh ControlInfo for each call. Its
	 * name, enabled, visible, height and location fields each mean something different per
	 * command.
	 */
	protected ControlInfo result;
	//true if window is popup (dialog)
    protected   boolean isPopup;
    
    //true if showTitleBar is true in property
    protected   boolean showTitleBar;
    
    //Specific boolean for when we have dialog as navigation drawer
    protected  boolean isNavigationDrawer;
    
    /**
     * Passed with target to ControlRegistry.getAt to choose which instance of the control a helper
     * works on.
     */
    private int controlIndex;
	/**
	 * Filled by readDeviceConfig with the screen size, long/notlong and density bucket names.
	 */
	private CompositeKey deviceConfig;
	/**
	 * Single string argument: a crop source path, toast text, permission name or form name,
	 * depending on the command.
	 */
	private String stringArg;
	//stringArg and intArg allow passing args basic callback
	private int intArg;
	/**
	 * Sent to the new EmptyWindow activity as the "keepAwake" extra.
	 */
	protected  boolean keepAwake;
	/**
	 * Holds the enter and exit TransitionType, in that order, for createActivity.
	 */
	private  Object[] enumArgs;
	
	 /**
	  * Scheduled by getLocation. When the timeout elapses, it stops location updates and notifies
	  * g_LocationMutex, so the waiting caller returns with whatever result.location holds.
	  */
	 Runnable locationTimeoutTask = new Runnable() {

		@Override
		public void run() {
			// notify() may only be called while holding the mutex; without the synchronized block
			// it would throw IllegalMonitorStateException.
			synchronized (CoreApplication.getInstance().g_LocationMutex) {
				try{
					CoreApplication.getInstance().g_locManager.removeUpdates(CoreApplication.getInstance().locationListener);
					CoreApplication.getInstance().g_LocationMutex.notify();
				} catch (SecurityException e) {
					Logger.getInstance().logError("Missing permission: "+e.getMessage());			}
			}
		}
	    };
    /** interface to be implemented by actual callers */
	public abstract void executeBrowserScript();        
   /**
    * Called on the GUI thread for GET_BROWSER_TEXT; getBrowserText returns result.name once this
    * has run.
    */
   public abstract void readBrowserText();
   /**
    * Called for MESSAGE_BOX with the title in result.description, the message in result.name and
    * the style in result.style; messageBox later returns result.height.
    */
   public abstract void displayMessageBox();
    
    //Whether to run the pending form task before dispatching a command
    private boolean callbackEnabled = true;
    
    /**
     * Runs a queued command on the GUI thread. Callers set the command and its argument fields,
     * then hand this to runSync or runOnUiThread, so every field read here is shared, unguarded state
     * owned by whichever call set it last.
     */
    Runnable dispatcher = new Runnable() {
        public void run() {
        	
        	// Runs WindowHandler's queued work on the same thread, ahead of the command.
        	if(callbackEnabled)  
        	{
	    		WindowHandler.getInstance().queueRunner.run();
        	}
        	
        	// An exception from any helper is printed and swallowed, so the completion signal
        	// below still runs and the waiting thread is released.
        	try {
        	switch (command) {
        	case GET_FONT_METRICS: {
        		readFontMetrics();
        		break;
        	}
        	case GET_RESOLUTION: {
        		readResolution();
        		break;
        	}
        	case GET_BOUNDS: {
        		readBounds();
        		break;
        	}
        	case GET_VALUE: {
        		readValue();
        		break;
        	}
        	case SET_BROWSER_TEXT: {
        		applyBrowserText();
        		break;
        	}
        	case GET_BROWSER_TEXT: {
        		readBrowserText();
        		break;
        	}
        	case BROWSER_EXECUTE: {
        		executeBrowserScript();
        		break;
        	}
        	case GET_TOP_INDEX: {
        		readTopIndex();
        		break;
        	}
        	case MESSAGE_BOX: {
        		displayMessageBox();
        		break;
        	}
        	case INVOKE_OSCOMMAND: {
        		invokeOsCommand();
        		break;
        	}
        	case SET_EDIT_TEXT: {
        		applyEditText();
        		break;
        	}
        	case SET_SELECTION: {
        		applySelection();
        		break;
        	}
        	case SET_SUGGESTED_VALUE: {
        		applySuggestedValue();
        		break;
        	}
        	case GET_SELECTION: {
        		readSelection();
        		break;
        	}
        	case CLIPBOARD_GET_CONTENT: {
        		readClipboard();
        		break;
        	}
        	case POST_KEY_EVENT: {
        		applyKeyEvent();
        		break;
        	}
        	case SET_CURSOR: {
        		applyCursor();
        		break;
        	}
        	case CHECK_AUTO_WIDE: {
        		checkAutoWide();
        		break;
        	}
        	case DISPOSE_ALL_FORMS: {
    			disposeAllForms();
    			break;
    		}
        	case GET_ROWS_IN_PAGE: {
        		readRowsInPage();
        		break;
        	}
        	case SET_GET_SUGGESTED_VALUE_FOR_CHOICE_CONTROL_ON_TAGDATA: {
        		applyChoiceSuggestedValue();
        		break;
        	}
        	case GET_CTRL_HANDLE: {
        		readCtrlHandle();
        		break;
        	}
        	case OPEN_CAMERA:{
        		openCamera();
        		break;
        		
        	}
        	case OPEN_GALLERY:{
        		openGallery();
        		break;
        		
        	}
        	case OPEN_IMAGE_CROPPING:{
        		openImageCropping();
        		break;
        		
        	}
        	case  SHOW_TOAST_MESSAGE:{
        		showToast();
        		break;
        	}
        	
        	case GET_LOCATION:{
        		startLocationUpdates();
        		break;
        	}
        	case CREATE_ACTIVITY: {
        		createActivity();
        		break;
        	}
        	case CREATE_FORM: {
        		buildForm();
        		break;
        	}
        	case GET_DEVICE_CONFIG: { 
        		readDeviceConfig();
        		break;
        	}
        	case REQUEST_PERMISSION: {
        		checkPermission();
        		break;
        	}     		
        	default: break; }
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	// Sets responded and wakes the thread waiting on MainLoopHandler.lock. It is skipped
        	// when responded is already true.
        	if (!MainLoopHandler.responded) {
	        	synchronized (MainLoopHandler.lock) {
	        		MainLoopHandler.responded = true;
	        		try {
	        			MainLoopHandler.lock.notify();
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        	}
        	}
        }
    };
	/**
	 * Publishes result through g_mg_value, then registers the shared locationListener with zero
	 * minimum time and distance so every update is delivered. GPS is used only when it is enabled
	 * and the warning flag (carried in showTitleBar) is false. Otherwise the network provider is
	 * used if it is enabled. If neither applies, no listener is registered and the caller waits
	 * until the timeout.
	 */
	private void startLocationUpdates() {
		try {
		CoreApplication.getInstance().g_mg_value = result;

		boolean showWarning = showTitleBar;
		if(CoreApplication.getInstance().g_locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)&& !showWarning)
		{
			CoreApplication.getInstance().g_locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f,CoreApplication.getInstance().locationListener);
		}else
			if(CoreApplication.getInstance().g_locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			{
				
				CoreApplication.getInstance().g_locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f,CoreApplication.getInstance().locationListener);
			}
		} catch (SecurityException e) {
			Logger.getInstance().logError("Missing permission: "+e.getMessage());			}
		
	}

	/**
	 * Reads the display size from the view registered under envContext. resultX and resultY stay
	 * unchanged when no view is registered.
	 */
	private void readResolution() {
		View rootView = (View) ControlRegistry.getInstance().get(envContext);
		if (rootView != null) {
			PointF pt = ViewUtils.getDisplaySize(rootView);
			resultX = pt.x;
			resultY = pt.y;
		}
	}

	/***
	 * get image by camera
	 */
    private void openCamera() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The photo goes to <external cache dir>/<app name>/camera.jpg. Any earlier file there is
		// deleted first, so an old image is not picked up.
		String path =CoreApplication.getInstance().getBaseContext().getExternalCacheDir()
				.toString();
		path=path+"/" +ClientManager.getInstance().getAppName()+"/"+"camera.jpg";
		FileUtil.deleteFile(path);

		// The camera app receives a FileProvider URI for a freshly ensured file. setFlags replaces
		// all intent flags with the read grant.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,CoreApplication.getInstance().getUriFromFileProvider(cameraIntent,FileUtil.ensureFile(path)));
		cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		CoreApplication.getInstance().g_mg_value = result;
		// Request code 0 marks the camera result; captureImage waits on g_CameraCropMutex until it
		// is notified.
		CoreApplication.getInstance().currentActivity.startActivityForResult(cameraIntent,
				0);
    }
        /**
     * Select image from device Gallery
     */
    private void openGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		CoreApplication.getInstance().g_mg_value = result;
		// Request code 1 marks the gallery result. The chooser is shown with an empty title.
		CoreApplication.getInstance().currentActivity.startActivityForResult(
				Intent.createChooser(intent, ""), 1);
    }
         /**
     * Cropping image
     */
    private void openImageCropping() {
		
		// stringArg holds the source image path set by cropImage.
		String path = stringArg;

		// by Crop library
		String sourceFile = path;//selected image
		String resultFile= CoreApplication.getInstance().getBaseContext().getExternalCacheDir()
				.toString();
		resultFile=resultFile+"/" +ClientManager.getInstance().getAppName()+"/"+"crop.jpg";//croped image location
		FileUtil.deleteFile(resultFile);
		Uri destination = Uri.fromFile(new File(resultFile));//croped image uri
		CoreApplication.getInstance().g_mg_value = result;
		// Starts a square crop from the source file into crop.jpg in the same cache folder, on the
		// current activity; cropImage waits on g_CameraCropMutex meanwhile.
		Crop.of(Uri.fromFile(new File(sourceFile)), destination).asSquare()
				.start(CoreApplication.getInstance().currentActivity);		
    }

    /**
     * result.visible marks a pending request. It is true when the permission was missing and a
     * request with code 201 was issued, and false when the permission is already granted;
     * requestPermission decides from it whether to wait.
     */
    private void checkPermission() {
		if (!PermissionUtils.isPermissionGranted(CoreApplication.getInstance().getApplicationContext(), stringArg)) {
			result.visible = true;
			PermissionUtils.requestPermissionsFor(((CoreApplication) CoreApplication.getInstance().getApplicationContext()).currentActivity, new String[] {stringArg}, 201);
		} else {
			result.visible = false;
		}
	}
  
    /**
     * Writes the selection start and end into resultX and resultY. If no text box is found, both
     * keep their previous values, and getSelection passes those on.
     */
    private void readSelection() {
		Control ctrl = (Control)target;
		MgTextBox textBox = (MgTextBox)ViewUtils.asTextView(ControlRegistry.getInstance().getAt(ctrl, controlIndex));
		if (textBox != null) {
			resultX = textBox.getSelectionStart();
			resultY = textBox.getSelectionEnd();
		}
	}

	/**
	 * Accepts either an MgTextBox or a GuiControl. For a GuiControl, the text is set on the
	 * control itself and also on its text box when isText returns one.
	 */
	private void applyEditText() {
		Control ctrl = (Control)target;
		MgTextBox textBox = null;
		Object c = ControlRegistry.getInstance().getAt(ctrl, controlIndex);
		if (c instanceof MgTextBox)
			textBox = (MgTextBox)c;
		else if (c instanceof GuiControl) {
			GuiControl guiControl = (GuiControl)c;
			textBox = (MgTextBox)guiControl.isText();
			guiControl.setText(result.name);
		}
		if (textBox != null) {
			// Magic text processing is switched off only around this setText, so the value is
			// stored as given, and then switched back on.
			textBox.setIgnoreMagicTextProcessing(true);
			textBox.setText(result.name);
			textBox.setIgnoreMagicTextProcessing(false);
		}
	}
	
	/**
	 * intArg is passed as the duration argument of Toast.makeText.
	 */
	private void showToast() {
		String message=stringArg;
		int size=intArg;
		
		Toast.makeText((CoreApplication.getInstance().getApplicationContext()), message, size).show();
		
	}

	/**
	 * Puts the display text of the indexed control into result.name, which getValue returns.
	 */
	private void readValue() {
		Object component = ControlRegistry.getInstance().getAt(target, controlIndex);
		String pic = ViewUtils.getControlText(component);
		result.name = pic;
	}
	
    /**
     * Stores the table's top index in intArg for getTopIndex. intArg keeps its prior value if the
     * view is not registered.
     */
    public void readTopIndex() {
		View view = (View)ControlRegistry.getInstance().get(target);
		if (view != null)
			intArg = ViewUtils.getTableControlTag(view).getTopIndex();
	}

    /**
     * Stores the tag's value (rows in page) in intArg for getRowsInPage. intArg is left unchanged
     * when the view is missing.
     */
    public void readRowsInPage() {
		View view = (View)ControlRegistry.getInstance().get(target);
		if (view != null)
			intArg = ViewUtils.getTableControlTag(view).getValue();
	}

    public void invokeOsCommand() {
		result.name = null;
    }

	/**
	 * Null clipboard text is turned into an empty string before getClipboardContent reads it.
	 */
	void readClipboard() {
		ClipboardManager clipMgr = (ClipboardManager)CoreApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence s = clipMgr.getText();
		if (s != null)
			result.name = s.toString();
		else result.name = "";
	}
	
	/**
	 * Passes the control, its text view and its current text to checkTextOverflow; targets that
	 * are not text views are skipped.
	 */
	public void checkAutoWide() {
		Control ctrl = (Control)target;
		Object c = ControlRegistry.getInstance().getAt(ctrl, controlIndex);
		TextView textView = ViewUtils.asTextView(c);
		if (textView != null)
			ViewUtils.checkTextOverflow(ctrl, textView, ViewUtils.getControlText(c));
	}

	/**
	 * Sets the view tag's wrap flag, then acts only on the "{BACKSPACE}" token by sending a DEL
	 * key-down; any other value causes no further change.
	 */
	public void applyKeyEvent() {
		Control ctrl = (Control)target;
		TextView editView = ViewUtils.asTextView(ControlRegistry.getInstance().getAt(ctrl, controlIndex));
		((ViewTag) editView.getTag()).wrap = true;
		if (result.name.equals ("{BACKSPACE}")) {
			// in case there is selected text, we don't want to delete only one character
			if (editView instanceof MgTextBox) {
				MgTextBox edit = (MgTextBox) editView;
				edit.setSelection(edit.getSelectionStart(),edit.getSelectionEnd());
				// For an MgTextBox, magic text processing is off while the DEL key event is
				// handled.
				edit.setIgnoreMagicTextProcessing(true);
				editView.dispatchKeyEvent (new KeyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				edit.setIgnoreMagicTextProcessing(false);
			}
			else
				editView.dispatchKeyEvent (new KeyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		}
	}

	/**
	 * Loads result.name as UTF-8 HTML with no base URL. result.enabled becomes true only when the
	 * target is an MgWebBrowser, and setBrowserText returns that flag.
	 */
	public void applyBrowserText() {
		Object webBrowser = ControlRegistry.getInstance().get(target);
		if (webBrowser instanceof MgWebBrowser) {
			((MgWebBrowser) webBrowser).loadDataWithBaseURL(null, result.name, "text/html", "utf-8", null);
			result.enabled = true;
		}
	}

	/**
	 * Turns intArg back into a CursorType and applies it to the application filter; result.enabled
	 * tells setCursor that this ran.
	 */
	void applyCursor() {
		CursorType cursor = CursorType.fromValue(intArg);
		CoreApplication.getInstance().getFilter().setCursor(cursor);
		result.enabled = true;
	}

	/**
	 * Positions the caret from resultX. An end of -1 is first replaced by the text length, and a
	 * start beyond the text is clamped: start 10 on a 4-character text puts the caret at 4.
	 * checkTextControl then runs on the text box and control.
	 */
	public void applySelection() {
		Control ctrl = (Control)target;
		AppCompatEditText editText = null;
		Object c = ControlRegistry.getInstance().getAt(ctrl, controlIndex);
		if (c instanceof MgTextBox)
			editText = (MgTextBox)c;
		else if (c instanceof GuiControl) {
			GuiControl guiControl = (GuiControl)c;
			editText = (MgTextBox)guiControl.isText();
		}
		if (editText != null) {
			if (resultY == -1)
				resultY = editText.getText().length();
			if (resultX > editText.length())
				resultX = editText.length();
			editText.setSelection ((int)resultX);
			ViewUtils.checkTextControl(editText, ctrl);
		}
	}

	/**
	 * Stores result.name as the tag value of the indexed view; the component must be a
	 * MeasuredView, or the cast fails.
	 */
	public void applySuggestedValue() {
		Control ctrl = (Control)target;
		Object c = ControlRegistry.getInstance().getAt(ctrl, controlIndex);
		ViewUtils.setTagValue((MeasuredView)c, result.name);
	}

	/**
	 * Here showTitleBar carries the refresh flag from setSuggestedValueForChoiceControl. Only
	 * radio panels are updated.
	 */
	public void applyChoiceSuggestedValue() {
		Control ctrl = (Control)target;
		Object c = ControlRegistry.getInstance().getAt(ctrl, controlIndex);
		if (c != null && c instanceof MgRadioPanel)
			ViewUtils.setChoiceSuggestedValue((MgRadioPanel)c, showTitleBar);
	}

	/**
	 * Closes every window through MainLoopHandler.finishAllWindows on the GUI thread.
	 */
	public void requestDisposeAllForms() {
		command = CommandType.DISPOSE_ALL_FORMS;
		MainLoopHandler.getInstance().runSync(dispatcher);
	}

	/**
	 * For a View, the tag bounds are used only when bounds was already set and the tag has bounds;
	 * otherwise the bounds in the window are computed. A GuiControl converts its own bounds. An
	 * unregistered target leaves bounds as it was.
	 */
	public void readBounds() {
		Object component = ControlRegistry.getInstance().get(target);
		if (component != null) {
			if (component instanceof View) {
				Rect r = ViewUtils.getTagBounds((View) component);
				if(bounds!=null && r!=null)
					bounds = r;
				else bounds =  ViewUtils.getBoundsInWindow((View) component);
			}
			else if (component instanceof GuiControl) {
				GuiControl ctrl = (GuiControl)component;
				bounds = ctrl.getBounds().toRect();
			}
		}
	}

	/**
	 * Copies bounds into dstRect. For example, Rect(10, 20, 110, 70) gives x 10, y 20, width 100
	 * and height 50.
	 */
	public void getBounds(Object component, Bounds dstRect) {
		command = CommandType.GET_BOUNDS;
		target = component;
		MainLoopHandler.getInstance().runSync(dispatcher);
		Rect r = bounds;
		dstRect.x = r.left;
		dstRect.y = r.top;
		dstRect.width = r.width();
		dstRect.height = bounds.height();
	}

	/**
	 * Uses envContext as the Font2 and writes the measured digit size into resultX and resultY.
	 */
	private void readFontMetrics() {
		View view = (View)ControlRegistry.getInstance().get(target);
		if (view != null) {
			Point digitSz = ViewUtils.getLocation(view, (Font2)envContext);
			resultX = digitSz.x;
			resultY = digitSz.y;
		}
	}

	public int getTopIndex(Control ctrl) {
		command = CommandType.GET_TOP_INDEX;
		target = ctrl;
		MainLoopHandler.getInstance().runSync(dispatcher);
		return intArg;
	}
	
	public int getRowsInPage(Control ctrl) {
		command = CommandType.GET_ROWS_IN_PAGE;
		target = ctrl;
		MainLoopHandler.getInstance().runSync(dispatcher);
		return intArg;
	}

	/**
	 * Returns the digit width and height measured on the GUI thread; if the component is not
	 * registered, the values from an earlier call are returned.
	 */
	public FloatPoint getFontMetrics(Font2 font2, Object component){
		command = CommandType.GET_FONT_METRICS;
		envContext = font2;
		target = component;
		MainLoopHandler.getInstance().runSync(dispatcher);
		return new FloatPoint(resultX, resultY);
	}

	/**
	 * A dispatch failure is logged, and result.name is returned as it stands.
	 */
	public String getClipboardContent() {
		command = CommandType.CLIPBOARD_GET_CONTENT;
		result = new ControlInfo();
		try {
			MainLoopHandler.getInstance().runSync(dispatcher);
		} catch (Exception e) {
			DebugLog.writeError("clipboardRead: " + e.getMessage());
		}
		return result.name;
	}

	/**
	 * A fresh CompositeKey is created on every call, so each caller receives its own filled key.
	 */
	public CompositeKey getDeviceConfig() {
		command = CommandType.GET_DEVICE_CONFIG;
		deviceConfig = new CompositeKey();
		MainLoopHandler.getInstance().runSync(dispatcher);
		return deviceConfig;
	}

	public boolean setCursor(CursorType cursorType) {
		command = CommandType.SET_CURSOR;
		intArg = cursorType.getValue();
		result = new ControlInfo();
		MainLoopHandler.getInstance().runSync(dispatcher);
		return result.enabled;
	}

	/**
	 * Holds g_GalleryMutex through dispatch and wait(). wait() releases the mutex until another
	 * thread notifies it, and result.name is read after the wakeup. Without storage permission,
	 * nothing is opened and the fresh ControlInfo's name is returned.
	 */
	public String pickImage() {
		boolean permissionGranted = CoreApplication.getInstance().requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
		result = new ControlInfo();
		if (permissionGranted) {
			synchronized (CoreApplication.getInstance().g_GalleryMutex) {
				command = CommandType.OPEN_GALLERY;
				MainLoopHandler.getInstance().runSync(dispatcher);
				try {
					CoreApplication.getInstance().g_GalleryMutex.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return result.name;
	}

	/**
	 * Opens the camera only after the CAMERA permission check passes, then waits on
	 * g_CameraCropMutex, the same mutex cropImage uses.
	 */
	public String captureImage() {
		if (PermissionUtils.checkOrRequestPermission(Manifest.permission.CAMERA))
		 {
			// capture image
			synchronized (CoreApplication.getInstance().g_CameraCropMutex) {
				
				command = CommandType.OPEN_CAMERA;
				result = new ControlInfo();
				MainLoopHandler.getInstance().runSync(dispatcher);
				try {
					CoreApplication.getInstance().g_CameraCropMutex.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}				
		return result.name;
	}
	
	
	
	/**
	 * stringArg carries the source path to openImageCropping; the cropped result is read from
	 * result.name after the wait ends.
	 */
	public String cropImage(String path){
		synchronized (CoreApplication.getInstance().g_CameraCropMutex) {
			command = CommandType.OPEN_IMAGE_CROPPING;
			result = new ControlInfo();
			stringArg=path;
			MainLoopHandler.getInstance().runSync(dispatcher);
			try {
				CoreApplication.getInstance().g_CameraCropMutex.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}				
		return result.name;
	}


	/**
	 * Returns once the dispatch is done; the toast then shows for its own duration.
	 */
	public void showToastMessage(String message, int length) {
		command = CommandType.SHOW_TOAST_MESSAGE;
		result= new ControlInfo();
		stringArg=message;
		intArg=length;
		MainLoopHandler.getInstance().runSync(dispatcher);
		
		
	}
	/**
	 * getLocationInProgress stays true for the whole call. A single-thread scheduler arms
	 * locationTimeoutTask for timeoutTime seconds (10 becomes 10000 ms) just before waiting. The
	 * wait therefore ends either on a notify from the location side or on the timeout. The warning
	 * flag travels to startLocationUpdates in showTitleBar.
	 */
	public Location getLocation(boolean showWarning,int timeoutTime){
		CoreApplication.getInstance().getLocationInProgress=true;
		ScheduledThreadPoolExecutor executor= new ScheduledThreadPoolExecutor(1);
		ScheduledFuture<?> future = null;
		if (CoreApplication.getInstance().requestPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {

			synchronized (CoreApplication.getInstance().g_LocationMutex) {
				command = CommandType.GET_LOCATION;
				result = new ControlInfo();
				showTitleBar=showWarning;
				MainLoopHandler.getInstance().runSync(dispatcher);
				try {
					future = executor.schedule(locationTimeoutTask, timeoutTime*1000, TimeUnit.MILLISECONDS);
					CoreApplication.getInstance().g_LocationMutex.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// cancel thread if still running
			if (!future.isDone()) {
                future.cancel(true);
            }
    	
		}
		// Shuts the executor down after the wait so its worker thread does not linger.
		executor.shutdown();
		CoreApplication.getInstance().getLocationInProgress=false;

		return result.location;
	}	
	
	public void setSuggestedValueForChoiceControl(Control control, int controlIndex, boolean bRefresh) {
		command = CommandType.SET_GET_SUGGESTED_VALUE_FOR_CHOICE_CONTROL_ON_TAGDATA;
		target = control;
		this.controlIndex = controlIndex;
		this.showTitleBar=bRefresh;
		MainLoopHandler.getInstance().runSync(dispatcher);

	}

	/**
	 * Reads the indexed control's text on the GUI thread and returns it.
	 */
	public String getValue(Object target, int controlIndex ) {
       command = CommandType.GET_VALUE;
       this.target = target;
       this.controlIndex = controlIndex;
       result = new ControlInfo();
     MainLoopHandler.getInstance().runSync(dispatcher);
       return  result.name;
       
   }

	/**
	 * Strips one leading '?', so "?<p>Hi</p>" becomes "<p>Hi</p>". content must not be null,
	 * because isEmpty is called on it.
	 */
	public boolean setBrowserText(Control control, String content) {
		command = CommandType.SET_BROWSER_TEXT;
		target = control;
		result = new ControlInfo();
		//handle content
		if(!content.isEmpty() && content.charAt(0) == '?') {
			content = content.substring(1);
		}
		
		result.name = content;
		MainLoopHandler.getInstance().runSync(dispatcher);
		return result.enabled;
	}

	public String getBrowserText(Control control) {
		command = CommandType.GET_BROWSER_TEXT;
		target = control;
		result = new ControlInfo();
		MainLoopHandler.getInstance().runSync(dispatcher);
		return result.name;
	}

	/**
	 * The script goes in result.name and the argument in result.data. With waitForResult false,
	 * the dispatcher is posted with runOnUiThread and the method returns at once.
	 */
	public void browserExecute(Control control, String script, boolean waitForResult, String argument) {
		command = CommandType.BROWSER_EXECUTE;
		target = control;
		ControlInfo info = new ControlInfo();
		result = info;
		info.name = script;
		info.data = argument;
		if (waitForResult)
			MainLoopHandler.getInstance().runSync(dispatcher);
		else
			MainLoopHandler.getInstance().runOnUiThread(dispatcher);
	}

	/**
	 * A null message becomes an empty string. DebugLog is flushed before the box is shown; the
	 * thread then waits on g_MessageMutex and returns result.height as left by the code that
	 * notifies it.
	 */
	public int messageBox(ControlData form, String title, String message, int style) {
		synchronized (CoreApplication.getInstance().g_MessageMutex) {
			command = CommandType.MESSAGE_BOX;
			ControlInfo info = new ControlInfo();
			result = info;
			target = form;
			info.description = title;
			info.name = message == null ? "" : message;
			result.style = style;
			DebugLog.flush();
			MainLoopHandler.getInstance().runSync(dispatcher);
			try {
				CoreApplication.getInstance().g_MessageMutex.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return result.height;
	}

	/**
	 * The text travels to applyEditText in result.name.
	 */
	public boolean setEditText(Control control, int controlIndex, String text) {
		command = CommandType.SET_EDIT_TEXT;
		target = control;
		this.controlIndex = controlIndex;
		result = new ControlInfo();
		result.name = text;
		MainLoopHandler.getInstance().runSync(dispatcher);
		return result.enabled;
	}

	/**
	 * The key token travels in result.name; applyKeyEvent acts only on "{BACKSPACE}".
	 */
	public void postKeyEvent(Control control, int controlIndex, String value, boolean callEnterKey) {
		command = CommandType.POST_KEY_EVENT;
		target = control;
		this.controlIndex = controlIndex;
		result = new ControlInfo();
		result.name = value;
		this.showTitleBar=callEnterKey;

		MainLoopHandler.getInstance().runSync(dispatcher);
	}

	/**
	 * The selection start is copied to column and the end to row.
	 */
	public void getSelection(Control control, int controlIndex, com.torrazo.unipaas.gui.IntPoint dstRect) {
		command = CommandType.GET_SELECTION;
		target = control;
		this.controlIndex = controlIndex;
		MainLoopHandler.getInstance().runSync(dispatcher);
		dstRect.column = (int)resultX;
		dstRect.row = (int)resultY;
	}

	/**
	 * selectionStart and selectionEnd travel in resultX and resultY, and caretPosition in
	 * result.height.
	 */
	public void setSelection(Control control, int controlIndex, int selectionStart, int selectionEnd, int caretPosition) {
		command = CommandType.SET_SELECTION;
		target = control;
		this.controlIndex = controlIndex;
		resultX = selectionStart;
		resultY = selectionEnd;
		result = new ControlInfo();
		result.height = caretPosition;
		MainLoopHandler.getInstance().runSync(dispatcher);
	}

	/**
	 * Bits 0 to 3 of the style choose the buttons: 0 OK, 1 OK/Cancel, 2 Abort/Retry/Ignore,
	 * 3 Yes/No/Cancel, 4 Yes/No, 5 Retry/Cancel.
	 */
	public int mapFlags(int style) {
		// Style 0x34, for example, gives 4 (Yes/No), dropping the icon bits.
		return style & 0x0f;
	}

	/**
	 * Bits 4 to 7 choose the icon: 16 error, 32 help, 48 warning and 64 about, each in a
	 * light-theme or dark variant. For example, style 0x24 gives 32, the help icon. Any other
	 * value returns 0, meaning no icon.
	 */
	public int getMessageBoxIcon(int style) {
		int mbType = style & 0xf0;
		if (GuiUtils.isLightTheme()) {
			if (mbType == 16) {
				return R.drawable.ic_action_error_light;
			}
			if (mbType == 32) {
				return R.drawable.ic_action_help_light;
			}
			if (mbType == 48) {
				return R.drawable.ic_action_warning_light;
			}
			if (mbType == 64) {
				return R.drawable.ic_action_about_light;
			}
		} else {
			if (mbType == 16) {
				return R.drawable.ic_action_error;
			}
			if (mbType == 32) {
				return R.drawable.ic_action_help;
			}
			if (mbType == 48) {
				return R.drawable.ic_action_warning;
			}
			if (mbType == 64) {
				return R.drawable.ic_action_about;
			}
		}
		return 0;
	}

	/**
	 * Must run on the GUI thread. It shows a dialog when showAnimation is true and none exists, or
	 * dismisses the current one when showAnimation is false. It returns true only when one of
	 * those happened, and false otherwise, including after an exception.
	 */
	public boolean toggleProgressDialog(boolean showAnimation,long cancelableTimeToShow)
	{
		Dialog progressDialog = null;
		CommonUtils.assertTrue(CommonUtils.isGuiThread());
		try{
			if(showAnimation && CoreApplication.getInstance().getProgressDialog()==null)
			{
				progressDialog = ProgressDialogFactory.createProgressDialog(CoreApplication.getInstance().currentActivity,cancelableTimeToShow,CoreApplication.getInstance().getDialogTitleAndMessage()[0], CoreApplication.getInstance().getDialogTitleAndMessage()[1]);
				// Keeps the soft keyboard hidden while the progress dialog is up.
				progressDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				CoreApplication.getInstance().setProgressDialog(progressDialog);
				return true;

			}
			else if(!showAnimation){
				Dialog currentDialog = CoreApplication.getInstance().getProgressDialog();
				if(currentDialog!=null)
				{
					currentDialog.dismiss();
					((Cancelable) currentDialog).cancelDelayedShow();
					CoreApplication.getInstance().setProgressDialog(null);
					return true;

				}

			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	// forms that need their own window get a new activity before the form is built
	public void createForm(ControlData form, boolean isPopup, boolean keepAwake, boolean isNavigationDrawer, boolean showTitleBar,
			TransitionType enterAnimation, TransitionType exitAnimation, String formName) {
		target = form;
		this.isNavigationDrawer = isNavigationDrawer;
		this.isPopup = isPopup;
		this.showTitleBar = showTitleBar;
		this.keepAwake = keepAwake;
		enumArgs = new TransitionType[] {enterAnimation, exitAnimation};
		stringArg = formName;
		// Every argument is stored in fields first, because createActivity and buildForm both read
		// them later on the GUI thread.
		com.torrazo.unipaas.management.gui.Form mgForm = (com.torrazo.unipaas.management.gui.Form) form;
		// A parentless main window or dialog-like form first gets its own EmptyWindow activity,
		// and the caller waits on g_CreateFormMutex until notified. CREATE_FORM then builds the
		// form. Other forms go straight to CREATE_FORM.
		if (!mgForm.hasParent() && (mgForm.isMainWindow() || mgForm.isDialogLike())) {
			synchronized (CoreApplication.getInstance().g_CreateFormMutex) {
				command = CommandType.CREATE_ACTIVITY;
				MainLoopHandler.getInstance().runSync(dispatcher);
				try {
					CoreApplication.getInstance().g_CreateFormMutex.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		command = CommandType.CREATE_FORM;
		MainLoopHandler.getInstance().runSync(dispatcher);
	}
	
	
	/**
	 * Passes the window options as extras, with the transitions sent by ordinal, and starts the
	 * activity with request code 2. A non-DEFAULT enter transition replaces the pending animation
	 * with its resource and uses no exit animation.
	 */
	private void createActivity() {

		Intent intent=new Intent(CoreApplication.getInstance().currentActivity,EmptyWindow.class);
		intent.putExtra("keepAwake", keepAwake);
		intent.putExtra("isNavigationDrawer", isNavigationDrawer);
		intent.putExtra("isPopup", isPopup);
		intent.putExtra("showTitleBar", showTitleBar);
		intent.putExtra("enterAnimation", ((TransitionType) enumArgs[0]).ordinal());
		intent.putExtra("exitAnimation", ((TransitionType) enumArgs[1]).ordinal());
		intent.putExtra("formName", stringArg);
		
		CoreApplication.getInstance().currentActivity.startActivityForResult(intent, 2);
		if((TransitionType) enumArgs[0]!= TransitionType.DEFAULT)
		{	
			CoreApplication.getInstance().currentActivity.overridePendingTransition(TransitionType.getAnimationResource((TransitionType) enumArgs[0],true), 0);
		}
		
	}
	
	
	/**
	 * Builds the form through WindowHandler, using the popup and title-bar flags stored by
	 * createForm.
	 */
	private void buildForm() {
		WindowHandler.getInstance().createForm((ControlData)target,this.isPopup,this.showTitleBar);

	}

    private void disposeAllForms() {
        MainLoopHandler.getInstance().finishAllWindows();
    }

    private void readCtrlHandle() {
	}
    /**
	 * Get a bunch of composite tags which points to UniPaaS configuration (screenLayout+orientation+density).
	 */
	private void readDeviceConfig() {
		// Reads the configuration of MainAct's window. A size or long value not listed below is
		// stored as a single space.
		int screenLayout = CoreApplication.getInstance().MainAct.getWindow().getContext().getResources().getConfiguration().screenLayout;
		int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (screenSize){
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			deviceConfig.first = "xlarge";
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			deviceConfig.first = "large";
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			deviceConfig.first = "normal";
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			deviceConfig.first = "small";
			break;
		default:
			deviceConfig.first = " ";
		}
		int orientation = screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
		switch (orientation){
		case Configuration.SCREENLAYOUT_LONG_NO:
			deviceConfig.second = "notlong";
			break;
		case Configuration.SCREENLAYOUT_LONG_YES:
			deviceConfig.second = "long";
			break;
		default:
			deviceConfig.second = " ";
		}
		double density = CoreApplication.getInstance().MainAct.getWindow().getContext().getResources().getDisplayMetrics().density;
		// Density is bucketed by upper bounds, so 1.5 maps to hdpi. Values above 2.1 map to xxdpi.
		if (density <= 0.85)
			deviceConfig.third = "ldpi";
		else if (density <= 1.1)
			deviceConfig.third = "mdpi";
		else if (density <= 1.6)
			deviceConfig.third = "hdpi";
		else if (density <= 2.1)
			deviceConfig.third = "xhdpi";
		else
			deviceConfig.third = "xxdpi";
	}
	
	/**
	 * When the permission is already granted, checkPermission leaves visible false and the method
	 * returns true without waiting. Otherwise it waits on g_PermissionMutex and returns
	 * result.enabled, which the notifying side can reach through g_mg_value.
	 */
	public boolean requestPermission(String permission) {

		synchronized (CoreApplication.getInstance().g_PermissionMutex) {
			result = new ControlInfo();
			CoreApplication.getInstance().g_mg_value = result;
			command = CommandType.REQUEST_PERMISSION;
			stringArg=permission;
			MainLoopHandler.getInstance().runSync(dispatcher);
			try {
				if (result.visible)
					CoreApplication.getInstance().g_PermissionMutex.wait();
				else 
					result.enabled = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}	
		return result.enabled;
	}
	
	/**
	 * Keeps the low four bits. Values 1 to 5 pass through unchanged and anything else gives 0, so
	 * 0x13 gives 3 and 0x0A gives 0.
	 */
	public int getActionType(int actionType) {
		int action;
		switch(actionType & 15) {
		case 1: 	action = 1; break;
		case 2: 	action = 2; break;
		case 3: 	action = 3; break;
		case 4: 	action = 4; break;
		case 5: 	action = 5; break;
		default:	action = 0;
		}
		return action;
	}

}
