package com.torrazo.core;

import Controls.com.torrazo.support.ChangeNotifier;
import Controls.com.torrazo.support.FormObservable;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuItemImpl;

import app.bridge.CallbackHub;
import app.client.ClientManager;
import app.command3.FileUtil;
import app.common.CommonUtils;
import app.common.DefaultColors;
import app.common.Logger;
import app.common.PermissionUtils;
import app.data.query.FormControl;
import app.data.query.TableForm;

import com.prirara.java.elemnts.Point2;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.controls.MgGroupBox;
import com.torrazo.controls.MgHorizontalScroll;
import com.torrazo.controls.MgNavigationDrawer;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MgVerticalScroll;
import com.torrazo.controls.MgWebBrowser;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.Subform;
import com.torrazo.controls.TableControl;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.ImageStyle;
import com.torrazo.unipaas.gui.MenuHolder;
import com.torrazo.unipaas.gui.MenuStyle;
import com.torrazo.unipaas.gui.TransitionType;
import com.torrazo.unipaas.gui.ControlInfo;
import com.torrazo.unipaas.gui.low.ControlEventHandler;
import com.torrazo.unipaas.gui.low.ControlRef;
import com.torrazo.unipaas.gui.low.ControlRegistry;
import com.torrazo.unipaas.gui.low.EventHandler;
import com.torrazo.unipaas.gui.low.Filter;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ImageUtils;
import com.torrazo.unipaas.gui.low.TextBoxHandler;
import com.torrazo.unipaas.gui.low.MenuEventHandler;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.unipaas.management.gui.MgMenuItem;

import java.util.Iterator;

public class EmptyWindow extends AppCompatActivity {
	MyForm form;
	public Activity previousActivity;
	boolean paused;
	int savedOrientation;
	Uri galleryUri;
	TransitionType exitAnimation;
	MgMenu actionBarMenu;
	View contextMenuView = null;// keeps the view that the context menu was opened for
	MgWebBrowser webView = null;//current webview  

	public FormObservable formObservable = new FormObservable();
	public ChangeNotifier configHelper = new ChangeNotifier();
	public Point2 lastLayoutSize = new Point2();
	boolean widthChanged = false;
	boolean heightChanged = false;
	boolean pendingMenuRefresh = false;
	Menu  optionsMenu =null ;

	public boolean reserved = false;

	public FormControl formState = null;

	// when false, the action bar of the form is hidden
	private boolean titleBarVisible = true;

	MgNavigationDrawer navigationDrawer = null;
	MgColor backgroundColor = null;
	MgColor titleColor = null;

	TableControl tableControl = null;
	public void setTitleColor(MgColor titleColor) {

		if (titleColor != null) {
			this.titleColor = titleColor;

			int color;
			ActionBar actionBar = getSupportActionBar();
			// This assumes the action bar already has a title. The span covers the whole title.
			Spannable text = new SpannableString(actionBar.getTitle());

			if (!titleColor.getSystemColorSet())
				color = Color.argb(this.titleColor.getAlpha(), this.titleColor.getRed(), this.titleColor.getGreen(), this.titleColor.getBlue());
			else
				color = Color.BLACK;

			text.setSpan(new ForegroundColorSpan(color), 0, actionBar.getTitle().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setTitle(text);

			//apply the title color to the unselected tab controls
			applyTabColors(false);
		}
	}

	public MyForm getForm() {
		return form;
	}

	public MgNavigationDrawer getNavigationDrawer() {
		return navigationDrawer;
	}

	public boolean isTitleBarVisible() {
		return titleBarVisible;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		// the release of the Enter key is passed to the runtime as a key down event with key code 13
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			// The runtime expects key code 13 on key down, so the Enter release is forwarded as
			// such and treated as handled.
			KeyEvent enterEvent = new KeyEvent(event.getAction(), 13);
			TextBoxHandler.getInstance().dispatch(EventHandler.EventType.KEY_DOWN, getCurrentFocus(), enterEvent);
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			
			View contentFrame = GuiUtils.getContentFrame(form);
			
			// make sure that the background is properly set
			GuiUtils.setBackgroundCompat(GuiUtils.getContentFrame(form), form.getBackground());

			Point2 newSize = new Point2(contentFrame.getWidth(), contentFrame.getHeight());
			Logger.getInstance().logDev("EmptyWidnow::OnGlobalLayoutListener  globalLayoutSize(%d,%d) newSize(%d,%d) this=%s",  lastLayoutSize.getX(),lastLayoutSize.getY(),newSize.getX(),newSize.getY(),form.getContext());

            // A size change counts only after a first non-zero layout was recorded, so the initial
            // layout never sets the width or height flag.
            if (!lastLayoutSize.isZero() && (lastLayoutSize.getX() != newSize.getX())) {
				widthChanged = true;
			}
            if (!lastLayoutSize.isZero() && (lastLayoutSize.getY() != newSize.getY())) {
				heightChanged = true;
			}
			
			// Placement is redone only once both width and height have changed since the last
			// reset. A change in just one dimension keeps its flag set and waits for the other on
			// a later layout pass.
			if (!lastLayoutSize.isZero() && widthChanged && heightChanged) {
				Logger.getInstance().logDev("EmptyWidnow::OnGlobalLayoutListener  ready for placement, this=%s",form.getContext());
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) form.getLayoutParams();
				// clear calculation of DIP value in relation to width and height
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;

				form.setLayoutParams(params);
				
				// reset to single switch
				widthChanged=false;
				heightChanged=false;

                // invoke observer
				formObservable.refreshObservers();

                form.postPlacementLayout();
			}
			
			// The size is recorded after the comparison, so the next layout pass compares against
			// this one.
			lastLayoutSize.setX(contentFrame.getWidth());
			lastLayoutSize.setY(contentFrame.getHeight());

			// The options menu is filled here when onCreateOptionsMenu ran while the action bar
			// height was still 0. The flag is cleared first, so a failed refresh is not retried on
			// every layout.
			if (pendingMenuRefresh ) {
				pendingMenuRefresh = false;
				try {
					refreshActionBarMenu(optionsMenu,null);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}		
		}
	};

	private boolean isDocumentUri(Uri uri) {
		return DocumentsContract.isDocumentUri(this, uri);
	}

	private void registerLayoutListener() {
		View contentFrame =GuiUtils.getContentFrame(form);
		if (contentFrame != null)
			contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
	}

	private void setupNavigationDrawer()
	{
		// The drawer menu is set only when the model provides one.
		MgMenu menu = getMenuForView(null, MenuStyle.MENU_STYLE_NAVIGATION_DRAWER);

		if (menu != null)
		{
			getNavigationDrawer().setNavigationDrawerMenu(menu);
		}
	}

	  /**The method applies the status bar color 
	   */
	    private void applyStatusBarColor(){
	    	
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// change the color

			//get RGB from color and set Status Bar color as 80% (Dark) of that color
			
			window.setStatusBarColor(Color.argb(getBackgroundColor().getAlpha(),(int)(getBackgroundColor().getRed()*.8),(int)(getBackgroundColor().getGreen()*.8),(int)(getBackgroundColor().getBlue()*.8)));
	    
	    }
	    
	    public MgColor getBackgroundColor() {
	        return backgroundColor;
	    }
	    
	    @Override
		public void finish() {
	    	
			// Only the newest form, whose number equals g_FormNumber, rolls back the global
			// counters and the current activity. Closing an older form leaves them unchanged.
			int currentFormNumber = getIntent().getIntExtra("FormNumber", -1);

			// when the window is destroyed, we need to destroy the relevant form
			if (currentFormNumber == CoreApplication.getInstance().g_FormNumber) {
				CoreApplication.getInstance().g_openForms--;
				CoreApplication.getInstance().g_FormNumber--;
				CoreApplication.getInstance().currentActivity = previousActivity;
			}

			if (form != null) {
				// let the form and its components handle disposal in a clean way
				ControlEventHandler.getInstance().dispatch(EventHandler.EventType.DISPOSED, form, null);
				// let the menu and its components handle disposal in a clean way
				try {
					MenuEventHandler.getInstance().dispatch(EventHandler.EventType.DISPOSED, form, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				disposeChildren(form);
				CoreApplication.getInstance().g_Forms.remove(form);
				formState = null;
			}
			super.finish();

			// The pending transition has to be overridden after super.finish for the exit
			// animation to apply.
			if (exitAnimation != TransitionType.DEFAULT) {
				overridePendingTransition(0, TransitionType.getAnimationResource(exitAnimation, false));
			}
		}

		public MgColor getTitleTextColor() {
			return titleColor;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {

			// the selection is ended, notify the waiting thread about it
			if (requestCode == 1) {

				ControlInfo controlInfo;

				// The runtime thread waits on g_GalleryMutex for the result in g_mg_value. Every
				// path through this branch calls notify, including cancel and failure, so the
				// waiting thread is not left blocked.
				synchronized (CoreApplication.getInstance().g_GalleryMutex) {
					controlInfo = CoreApplication.getInstance().g_mg_value;
					// The Result Ok success code is -1
					if (resultCode == -1) {
						try {
							controlInfo.name = "";

							// get the uri
							galleryUri = data.getData();

							// Check for permission to read external storage
							if (PermissionUtils.isPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
								String srcStr = getFilePath(galleryUri);
								// The picked image is copied to a fixed file name, so each
								// selection overwrites the previous one.
								String destStr = CoreApplication.getInstance().getBaseContext().getExternalCacheDir().toString() + "/" + ClientManager.getInstance().getAppName() + "/gallery.jpg";
								FileUtil.copyFileIfAllowed(srcStr, destStr, true, true);
								
								// update the data
								controlInfo.name = destStr;
							}
						} catch (Exception e) {
							Logger.getInstance().logException(e);
						} finally {
							CoreApplication.getInstance().g_GalleryMutex.notify();
						}
					} else {// in case of cancel
						CoreApplication.getInstance().g_GalleryMutex.notify();
					}
				}
			}
			// handle camera and crop responses
			else if (requestCode == 0 || requestCode == 6709) {
				// the selection is ended, notify the waiting thread about it
				synchronized (CoreApplication.getInstance().g_CameraCropMutex) {
					ControlInfo controlInfo;
					Bitmap bmp;

					try {

						controlInfo = CoreApplication.getInstance().g_mg_value;

						String filePath = CoreApplication.getInstance().getBaseContext().getExternalCacheDir().toString() + "/" + ClientManager.getInstance().getAppName();
						// Request 0 reads the camera output file and 6709 reads the crop output
						// file. Both live in the same per-app cache folder.
						if (requestCode == 0) {
							filePath += "/camera.jpg";
						} else {
							filePath += "/crop.jpg";
						}

						// The Result Ok sucess code is -1
						if (resultCode == -1) {
							// update the data
							controlInfo.name = filePath;

							// The decode is polled up to 20 times with 200 ms between tries, so
							// the wait is at most about 4 seconds. If the file is still unreadable
							// after that, name is kept anyway. The decoded bitmap is recycled at
							// once because it is used only as a readiness check.
							int i=0;

							// keep trying while the bitmap isn't ready
							while (i < 20) {
								bmp = BitmapFactory.decodeFile(filePath);
								if (bmp != null) {
									bmp.recycle();
									break;
								}
								Thread.sleep(200);
								i++;
							}
						} else {
							// On cancel, the partial output file is deleted and the name is
							// cleared so the waiter sees no result.
							FileUtil.deleteFile(filePath);
							controlInfo.name = "";
						}
					} catch (Exception e) {
						Logger.getInstance().logException(e);
					} finally {
						CoreApplication.getInstance().g_CameraCropMutex.notify();
					}
				}
			} else if (requestCode == 3 && Build.VERSION.SDK_INT >= 21) { // handle file selector response for >=5.0

				// the selection is ended, notify the waiting thread about it
				synchronized (CoreApplication.getInstance().g_CameraCropMutex) {
					try {
						if (resultCode == -1) {
							// When the result carries no data string, the camera file path is
							// reported as a file: URI instead.
							if (data != null && data.getDataString() != null) {
								CoreApplication.getInstance().FilePathCallback.onReceiveValue(new Uri[] { Uri.parse(data.getDataString()) });
							} else {
								String filePath = CoreApplication.getInstance().getBaseContext().getExternalCacheDir().toString() + "/" + ClientManager.getInstance().getAppName() + "/camera.jpg";
								CoreApplication.getInstance().FilePathCallback.onReceiveValue(new Uri[] { Uri.parse("file:" + filePath) });
							}
							// The callback is cleared after every use so it is never invoked
							// twice.
							CoreApplication.getInstance().FilePathCallback = null;
						} else {
							CoreApplication.getInstance().FilePathCallback.onReceiveValue(null);
							CoreApplication.getInstance().FilePathCallback = null;
						}

					} catch (Exception e) {
						Logger.getInstance().logException(e);
					} finally {
						CoreApplication.getInstance().g_CameraCropMutex.notify();
					}
				}
			}
		}

		@Override
		public void onAttachedToWindow() {// Called when the main window
												// associated with the activity
												// has been attached to the
												// window manager.

			super.onAttachedToWindow();
			// The window is kept invisible once it is attached to the window manager.
			setVisible(false);
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			
			GuiUtils.syncTextFromControls(getForm());
			
			// Only the foreground activity re-lays out its form. Background forms are refreshed
			// when they resume.
			if (this==CoreApplication.getInstance().currentActivity) {
				try {
					ControlEventHandler.getInstance().dispatch(EventHandler.EventType.PLACEMENT_LAYOUT, form, null);
				}
				catch (Exception e) {
					e.printStackTrace();
				}	
			}		
			
			
			// The flags are cleared so that a half-recorded size change from before the
			// configuration change cannot trigger placement.
			heightChanged= false;
			widthChanged = false;
			super.onConfigurationChanged(newConfig);

			if (getNavigationDrawer() != null)
				getNavigationDrawer().getToggle().onConfigurationChanged(newConfig);

			configHelper.notifyChanged();
		}
		
		
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (contextMenuView == null) {
			return false;
		}
		onMenuItemClicked(item.getItemId(), contextMenuView);
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The previous activity is stored so that finish can restore it as the current activity.
		previousActivity = CoreApplication.getInstance().currentActivity;

		//let the splash screen follow the device orientation
		if (previousActivity instanceof SplashScreenActivity) {
			previousActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		CoreApplication.getInstance().currentActivity = this;

		Intent currentIntent = getIntent();
		String theTitle = currentIntent.getStringExtra("formName");
		boolean popup = currentIntent.getBooleanExtra("isPopup", false); 
		boolean keepAwake = currentIntent.getBooleanExtra("keepAwake", false);
		boolean isNavigationDrawer =  currentIntent.getBooleanExtra("isNavigationDrawer", false);
		
		setTitleBarVisible( currentIntent.getBooleanExtra("showTitleBar",true));
		// The extra is an ordinal into TransitionType.values(). The default 0 selects the first
		// constant.
		exitAnimation = TransitionType.values()[currentIntent.getIntExtra("exitAnimation", 0)];
		
		if (!TextUtils.isNullOrEmpty(theTitle)) {
			setTitle(theTitle);
		}

		// The theme must be set before super.onCreate so that it applies to the window.
		if (!popup) {
			setTheme(R.style.AppTheme);
		} else {
			// popup windows are shown full screen
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}

		super.onCreate(savedInstanceState);

		if (keepAwake) {
			WindowManager.LayoutParams wlayout = getWindow().getAttributes();
			wlayout.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		}
		String secureRecentApps = ClientManager.getInstance().getSecureRecentApps();
		if (secureRecentApps.equalsIgnoreCase("Y")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		// set the ActionBar background
		ColorDrawable colorDrawable = new ColorDrawable();
		colorDrawable.setColor(DefaultColors.GREY_BORDER);
		getSupportActionBar().setBackgroundDrawable(colorDrawable);
		
		
		// Remove shadow
		getSupportActionBar().setElevation(0);
		
		
		if (!titleBarVisible) {
			getSupportActionBar().hide();
		}

		if(isNavigationDrawer){
			navigationDrawer = (MgNavigationDrawer) View.inflate(this, R.layout.navigation_drawer,null);	
		}
		else {
			getSupportActionBar().setHomeButtonEnabled(false);
			
		}

		// find out the default color of a text box for later use
		EditText edttxt =new EditText(this);
		CoreApplication.getInstance().setDefaultTextBoxColor(edttxt.getTextColors().getDefaultColor());

		// determine the default color of a label
		TextView txtLabel =new TextView(this);
		CoreApplication.getInstance().setDefaultLabelColor(txtLabel.getTextColors().getDefaultColor());

		// This wakes the thread waiting on g_CreateFormMutex for the activity to exist. It runs
		// last, so the activity is fully initialised before the waiter continues.
		synchronized (CoreApplication.getInstance().g_CreateFormMutex) {
			CoreApplication.getInstance().g_CreateFormMutex.notify();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// A long press on the form wallpaper is treated as a long press on the form itself.
		if (v instanceof ImageView && form.getWallpaper() == v)
			v = form;

		ControlRef controlRef = ControlRegistry.getInstance().getControlFor((Object) v);
		
		if (controlRef == null) {
			return;
		}
		if (v instanceof Subform)
			return;

		// the edit check is skipped for tables and group boxes
		if (!(v instanceof TableControl) && !(v instanceof MgGroupBox)) {
			FormControl fControl = (FormControl) controlRef.getScreen();

			boolean isEditable = false;
			try {
				// A failure in the edit check falls through and still shows the menu.
				isEditable = fControl.canEdit(false, false) || v instanceof MyForm;
				// For a non-editable field the menu is cleared, so entries added by super do not
				// show.
				if (!fControl.isEditable() || !isEditable) {
					//If field is not editable yet it received the event, we should clear the menu (remove previous item)  
					menu.clear();
					return;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		// dispatch the menu opening event to threads that are waiting for it
		try {
			MenuEventHandler.getInstance().dispatch(EventHandler.EventType.MENU_OPENING, v, null);
			inflateContextMenu(menu, v);
			contextMenuView = v;
		}
		catch (Exception e) {
			e.printStackTrace();
		}	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retval = super.onCreateOptionsMenu(menu);
		try {
			optionsMenu  = menu;
			int actionBarHeight =getSupportActionBar().getHeight();   
			// Action bar icons are sized from the action bar height. With a height of 0 the
			// refresh is deferred to the global layout listener.
			if (actionBarHeight != 0 && form != null) // without its form yet, the form's layout fills it
				refreshActionBarMenu(menu,null);
			else
				pendingMenuRefresh = true;

			setupNavigationDrawer();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return retval;
	}

	@Override
	protected void onDestroy() {

		if (form != null) {
			form.clearChildren();
		}

		// This removes the window registered in showForm.
		if (CoreApplication.getInstance().g_Windows.contains(this)) {
			CoreApplication.getInstance().g_Windows.remove(this);
		}
		Runtime.getRuntime().gc();
		formObservable.deleteObservers();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// set the last time that an event was received by the ClientManager
		ClientManager.getInstance().setLastTime(CommonUtils.getTimestamp());

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// check that current activity is the active one and not an older form,
			// the result is that only for the current form instance we will allow closing of
			// the form

			if (getNavigationDrawer() != null && getNavigationDrawer().isDrawerOpen(Gravity.LEFT)) {
				// An open drawer or a web view with history takes the back key before the form
				// does.
				getNavigationDrawer().closeDrawers();
			}
			else if ( webView != null && webView.canGoBack() ) {
				webView.goBack();
			} else {
				// BACK_PRESSED is dispatched only for the newest form, and only while g_Forms
				// holds more entries than its number. The key is consumed in every case, so the
				// system never finishes the activity directly.
				int currentFormNumber = getIntent().getIntExtra("FormNumber", -1);
				if (CoreApplication.getInstance().g_FormNumber != null && currentFormNumber == CoreApplication.getInstance().g_FormNumber && CoreApplication.getInstance().g_Forms.size() > currentFormNumber) {
					ControlEventHandler.getInstance().dispatch(EventHandler.EventType.BACK_PRESSED, form, null);
				}
			}
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		try {
			// getExtras may return null. The resulting exception is swallowed together with any
			// failure to load the receiver class.
			if (intent.getExtras().getBoolean("firebaseNotification")) {
				Class myFirebaseNotificationClickReceiver = Class.forName(CoreApplication.getInstance().currentActivity.getApplicationContext().getPackageName() + ".MyFirebaseNotificationClickReceiver");
				sendBroadcast(new Intent(this, myFirebaseNotificationClickReceiver));
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (getNavigationDrawer() != null && getNavigationDrawer().getToggle().onOptionsItemSelected(item))
			return true;

		onMenuItemClicked(item.getItemId(), form);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		paused = true;
		// The orientation is saved so that onResume can detect a rotation that happened while
		// paused and refresh the form.
		savedOrientation = getResources().getConfiguration().orientation;

		// stop all active filters
		Filter filter = CoreApplication.getInstance().getFilter();
		if (filter != null) {
			filter.stopPolling();
		}
		
		GuiUtils.hideKeyboard(getCurrentFocus());
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (getNavigationDrawer() != null)
			getNavigationDrawer().getToggle().syncState();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean retval = super.onPrepareOptionsMenu(menu);

		try // if refresh throws an exception it won't prevent to show the menu
		{
			// dispatch the open event to the menu so that it can have access to the values of
			// controls a set accordingly
			MenuEventHandler.getInstance().dispatch(EventHandler.EventType.MENU_OPENING, form, null);
			inflateContextMenu(menu, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * notify waiting threads about the result of a permission request
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		ControlInfo controlInfo = CoreApplication.getInstance().g_mg_value;

		switch (requestCode) {
			case 201:
				if (controlInfo != null) {
					synchronized (CoreApplication.getInstance().g_PermissionMutex) {
						// An empty grant array, which happens when the request is interrupted,
						// counts as denied.
						controlInfo.enabled = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
						CoreApplication.getInstance().g_PermissionMutex.notify();
					}
				}
				break;
			case 202: //handle file selector permission response
				// Once the permission is granted, the file chooser is started with request code 3.
				// If it is denied, the web callback gets null and is cleared.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startActivityForResult(CoreApplication.getInstance().chooserIntent, 3);
				else {
					CoreApplication.getInstance().FilePathCallback.onReceiveValue(null);
					CoreApplication.getInstance().FilePathCallback = null;
				}

				break;

			default:
				break;
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		boolean reloadForm = false;
		// start all active filter
		Filter filter = CoreApplication.getInstance().getFilter();
		if (filter != null) {
			filter.setPolling(true);
		}

        if (savedOrientation != getResources().getConfiguration().orientation) {
			reloadForm = true;
		}

		// Only a paused window with a form is made visible again. The first resume after onCreate
		// skips this block.
		if (paused && form != null) {

			if (reloadForm) {
				savedOrientation = getResources().getConfiguration().orientation;
				try {
					ControlEventHandler.getInstance().dispatch(EventHandler.EventType.PLACEMENT_LAYOUT, form, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			paused = false;
			form.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onUserInteraction() {
		// set the last time that an event was received by the ClientManager
		ClientManager.getInstance().setLastTime(CommonUtils.getTimestamp());
		super.onUserInteraction();
	}

	private void setTitleBarVisible(boolean value){
		this.titleBarVisible = value;
	}

	public void setBackgroundColor(MgColor color) {
		
		if (color != null) {

			backgroundColor = color;

			// The action bar is taken from the current activity, which can differ from this
			// window.
			ActionBar actionBar = ((EmptyWindow)CoreApplication.getInstance().currentActivity).getSupportActionBar();
			Drawable colorDrawable;
			if (!color.getSystemColorSet()) {
				colorDrawable= new ColorDrawable(Color.argb(getBackgroundColor().getAlpha(), getBackgroundColor().getRed(), getBackgroundColor().getGreen(), getBackgroundColor().getBlue()));
			}
			else
				colorDrawable = new ColorDrawable(DefaultColors.GREY_BORDER);
			actionBar.setBackgroundDrawable(colorDrawable);
			
			

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

				applyStatusBarColor();

			}

			//place the colors to the selected tab controls
			applyTabColors(true);

		}

	}

     /** method applies the tab colors of the tab control
	 */
	private void applyTabColors(boolean backColor) {
		// Only a tab control at child index 1 of the form receives these colors. A tab control
		// whose own color is explicitly set keeps it.
		if (form.getChildAt(1)!=null && form.getChildAt(1) instanceof MgTabControl){
			MgTabControl tabControl = (MgTabControl) form.getChildAt(1);
			//if the selection color is changed, the unselected tab should get by default title color
			//if the changes happened to the title color, the unselected tab should get the background color
            if(backColor) {
				if (tabControl.getBackColor() == null || tabControl.getBackColor().getSystemColorSet())
					((MgTabControl)form.getChildAt(1)).setTabBackColor(getBackgroundColor());
			}
			else{
                if(tabControl.getForegroundColor() == null ||tabControl.getForegroundColor().getSystemColorSet())
					((MgTabControl)form.getChildAt(1)).applyTabColors(getTitleTextColor());

			}

		}
	}

	public void setTitleText(String text) {
		getSupportActionBar().setTitle(text);
		//reapply the title color to the new title and the tab controls
		setTitleColor(getTitleTextColor());
	}

  
    /**
     * 
     * @param view - the component that we got help or context menu from.
     * we need this parameter because the context menu or menu of the action bar can be sensitive
     * to the field that was pressed
     * @param menuStyle - Type menu can be one from {@link MenuStyle}
     * @return return the wrapped menu
     */
    private MgMenu getMenuForView(View view,MenuStyle menuStyle) {

    	MgMenu retMenu = null;
        switch (menuStyle) {

        case MENU_STYLE_ACTION_BAR:
            retMenu = (MgMenu) CallbackHub.mapObjectToGui((Object) getFormModel());
            break;

        case MENU_STYLE_CONTEXT:
        	if (view == null)
            	retMenu = (MgMenu)CallbackHub.mapObjectToGuiForEdit((Object) getFormModel());
			else if (view instanceof MyForm)
				retMenu = (MgMenu)CallbackHub.mapObjectToGuiForEdit((Object) getFormModel());
        	else {
            	// the menu of the control's screen
                retMenu = (MgMenu)CallbackHub.mapObjectToGuiForEdit((Object) ((ViewTag)view.getTag()).getHeaderRow().getScreen());
			}
   
            break;       

        case MENU_STYLE_NAVIGATION_DRAWER:
            retMenu = (MgMenu) CallbackHub.mapObjectForControl((Object) getFormModel());
            break;
        default:
        	retMenu = null;
            break;
        }
        	
        return retMenu;

    }

   
 
    private void inflateContextMenu(Menu menu,View view) {
        MgMenu mgMenu = getMenuForView(view,MenuStyle.MENU_STYLE_CONTEXT);

        if (mgMenu != null) {
        	removeNonActionItems(menu);
            addMenuItems(menu,mgMenu, MenuStyle.MENU_STYLE_CONTEXT);
        }
    }

    public void showForm() {
		if (!CoreApplication.getInstance().g_Windows.contains(this)) {
			// save the windows to enable later cleanup
			CoreApplication.getInstance().g_Windows.add(this);
		}
		registerContextMenus(form);

		// set the table of the form
		form.setTable(tableControl);

		// set the form field to be the full screen view if it isn't
		if (!form.isFullScreen()) {
			ViewGroup.LayoutParams params = form.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;

			form.setLayoutParams(params);
			registerLayoutListener();
		}
		
		form.postPlacementLayout();

	}

    // look for the correct MgMenuItem from action bar options menu or a context
    // menu. if can't locate item there it as a context dynamic menu where it
    // define some items as disabled with text for errors
    public void onMenuItemClicked(int itemId,View view) {

        try {
            MgMenuItem selectedMenuItem = null;
            if (actionBarMenu != null) {
                selectedMenuItem = findMenuItem(actionBarMenu, itemId);
            }

            if (selectedMenuItem == null) { // locate the item in context menu
                // When the item is not in the action bar menu, the context menu of the same view
                // is searched.
                selectedMenuItem = findMenuItem(getMenuForView(view,MenuStyle.MENU_STYLE_CONTEXT), itemId);

            }

            // store the selected menuitem instead the menu
            ViewTag viewState = (ViewTag) view.getTag();
            viewState.setEventSource(selectedMenuItem);

            // raise the menu item selected event
            MenuEventHandler.getInstance().dispatch(EventHandler.EventType.MENU_ITEM_SELECTED, view, null);
           
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerContextMenus(MyForm form) {

         for (int i = 0; i < form.getChildCount(); i++) {
            // register context menu for views and all their children (one level deep only)
            if (form.getChildAt(i) instanceof ViewGroup) {
                // Context menus are registered for direct children and one level below them only.
                for (int j = 0; j < ((ViewGroup) form.getChildAt(i)).getChildCount(); j++)
                    registerForContextMenu(((ViewGroup) form.getChildAt(i)).getChildAt(j));
            }
            registerForContextMenu(form.getChildAt(i));
        }
    }

    private MgMenuItem findMenuItem(MgMenu mgMenu, int itemId) {

        Iterator<MgMenuItem> iter = mgMenu.iterateItems();

        while (iter.hasNext()) {
            MgMenuItem menuItem = iter.next();
            if (menuItem.getMenuId() == itemId)
                return menuItem;
        }

        return null;
    }

	@SuppressLint("NewApi")
	public void addMenuItems(Menu contextMenu,MgMenu mgContextMenu,MenuStyle menuStyle) {
		if (mgContextMenu == null)
			return;
		Iterator<MgMenuItem> iter = mgContextMenu.iterateItems();

		// new items are appended after the items already in the menu
		int itemsCount = contextMenu.size();

		while (iter.hasNext()) {
			MgMenuItem menuItem = iter.next();
			String title = menuItem.getName();
			int id = menuItem.getMenuId();

			// Only items that are checked, enabled and neither separators nor submenus are shown.
			// Because disabled items are skipped, the setEnabled call below always receives true.
			if (!menuItem.isChecked())
				continue;
			if (menuItem.getKind() == MenuHolder.MenuItemKind.SEPARATOR || menuItem.getKind() == MenuHolder.MenuItemKind.MENU) {
				continue;
			}
			if (!menuItem.isEnabled())
				continue;

			contextMenu.add(0, id, 0, ViewUtils.stripAmpersand(title));
			MenuItem addedItem = contextMenu.getItem(itemsCount);
			addedItem.setEnabled(menuItem.isEnabled());
			itemsCount++;

			if (menuStyle == MenuStyle.MENU_STYLE_ACTION_BAR) {
				addedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				String path = menuItem.getLabel();
				if (path != null) {
					// use the height of the action bar as the icon size
					int actionBarHeight = getSupportActionBar().getHeight();

					// load the image. Make sure to keep the image proportional to the action bar item
					Drawable image =  ImageUtils.getImage(path, true,actionBarHeight,actionBarHeight,ImageStyle.CTRL_IMAGE_STYLE_SCALE_FIT,true);
					addedItem.setIcon(image);
				}

			}
		}
	}


	private void refreshActionBarMenu(Menu menuToAddUpon,  View view) {
		MgMenu retVal = getMenuForView(view, MenuStyle.MENU_STYLE_ACTION_BAR);
		addMenuItems(menuToAddUpon, retVal, MenuStyle.MENU_STYLE_ACTION_BAR);
		actionBarMenu = retVal;

	}

    private void removeNonActionItems(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {

            MenuItem menuItem = menu.getItem(i);
            // Items that request an action button are kept. Everything else is removed before the
            // context items are added again, so repeated openings do not duplicate entries.
            if ( !((MenuItemImpl)menuItem).requestsActionButton() ) {
            	menu.removeItem(menuItem.getItemId());
                // reduce the number of iteration for the iterator, since we removed one item here
                i--;
            }

        }
    }

	public void setFormNumber(int formNumber) {
		int currentFormNumber = getIntent().getIntExtra("FormNumber", -1);
		// The form number is set only once. Later calls keep the first value.
		if (currentFormNumber == -1) {
			getIntent().putExtra("FormNumber", formNumber);
		}
	}

	public TableForm getFormModel() {
	
		if (form != null){
			// The model is reached through the ViewTag in the form's tag. Without a form the
			// result is null, and menu lookups pass that null on.
			return (TableForm) ((ViewTag)form.getTag()).getHeaderRow().getForm();
		}
			
		else
			return null;
	}

	public void setForm(MyForm form) {
		this.form= form;
	}


	/**
	 * Disposes all the children of the specific ViewGroup recursively
	 * 
	 * @param viewGroup
	 */
	public static void disposeChildren(ViewGroup viewGroup) {
		// The first child is always taken because each pass removes it. Container types are
		// emptied recursively before they are disposed themselves.
		while (viewGroup.getChildCount() > 0) {
			View child = viewGroup.getChildAt(0);
			if (child instanceof MgGroupBox || child instanceof Subform || child instanceof TableControl
					|| child instanceof MgVerticalScroll || child instanceof MgHorizontalScroll) {
				disposeChildren(((ViewGroup) child));
			}
			EventHandler.dispatchEvent(EventHandler.EventType.DISPOSED, child, null);
			// Clearing the registry entry and the tag drops the ViewTag reference held by the
			// view.
			if (child.getTag() != null) {
				ControlRegistry.getInstance().clearView(child);
				// detach the view state from the current control to avoid memory leak
				child.setTag(null);
			}
			// dispose the form itself and also all its fields
			viewGroup.removeView(child);
			
			// release the underlying drawables 
			recycleDrawables(child);
		}
	}

    /**
     * Clear the bitmap drawable from any strong reference allowing garbage collector to free the bitmap
     * @param view
     */
    private static void recycleDrawables(View view) {
    	
        Drawable content = null;
        
        // Only drawable callbacks are detached here, so the drawables no longer reference the
        // view. Bitmaps are not recycled.
        if (view instanceof ImageView ) {
        	content = ((ImageView)view).getDrawable();
        	if (content instanceof BitmapDrawable) {
        		// the bitmap itself is left to the garbage collector
        	}
        }
        if (content != null) {
        	content.setCallback(null);
        	content =null;
        }
        if (view.getBackground()!= null) {
        	content = view.getBackground();
        	if (content instanceof BitmapDrawable) {
        		// the bitmap itself is left to the garbage collector
        	}
        }
        if (content != null)
        	content.setCallback(null);       
    }

    @SuppressLint("NewApi") 
	public String getFilePath(Uri uri) {
 
        // media DocumentProvider, other providers use the general query below
        if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) &&  isDocumentUri(uri) && "com.android.providers.media.documents".equals(uri.getAuthority()))   {
                return getPathFromDocumentUri(uri);
        }

        // MediaStore (and general)
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null); 

        String result; 
        if (cursor != null) { 
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
            cursor.moveToFirst(); 
            result = cursor.getString(column_index); 
        } else {
            result = "";
        }
        return result;
    }

    @SuppressLint("NewApi") 
	private String getPathFromDocumentUri(Uri uri) {
        // Will return "image:x*"
        String  wholeID = DocumentsContract.getDocumentId(uri);

        // Split at colon, use second item in the array
        String id = wholeID.split(":")[1];

        String[] column = { MediaStore.Images.Media.DATA };     

        // where id is equal to             
        String sel = MediaStore.Images.Media._ID + "=?";

        Cursor cursor = getContentResolver().
                          query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                          column, sel, new String[]{ id }, null);
        String filePath = "";

        int columnIndex = cursor.getColumnIndex(column[0]);

        // With no matching row, an empty path is returned.
        if (cursor.moveToFirst()) {
           filePath = cursor.getString(columnIndex);
        }

        cursor.close();
        return filePath;
    }
}
