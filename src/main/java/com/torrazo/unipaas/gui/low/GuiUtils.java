package com.torrazo.unipaas.gui.low;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.bridge.CallbackHub;
import app.data.query.Control;
import app.data.query.FormControl;
import app.data.query.Property;
import app.common.CommonUtils;
import app.common.Logger;
import app.common.TextWidth;

import com.prirara.java.elemnts.Point2;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.controls.ControlView;
import com.torrazo.controls.MgGroupBox;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.Subform;
import com.torrazo.controls.TabPage;
import com.torrazo.controls.TableControl;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.CheckBoxStyle;
import com.torrazo.unipaas.gui.DockSide;
import com.torrazo.unipaas.gui.GuiCommand;
import com.torrazo.unipaas.gui.ImageStyle;
import com.torrazo.unipaas.management.gui.ControlBase;

import app.layout.DelegatingItem;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

// Provides various gui utilities. An extension of ViewUtils.
public class GuiUtils extends ViewUtils {
	// cached horizontal and vertical screen dpi
	static float[] pixelsPerInch;

	private static final GuiUtils instance = new GuiUtils();

	// set when an attached container got new bounds, so its children are laid out again
	public boolean layoutRequested;

	public static GuiUtils getInstance() {
		return instance;
	}

	public static Object createView(GuiCommand guiCommand, View parentView,
			FormControl formControl) {
		return createControl( //
				guiCommand, //
				guiCommand == GuiCommand.CREATE_CHECK_BOX ? formControl
						.getCheckStyle().getValue() : 0, //
				parentView, //
				formControl,//
				null,//
				null,//
				0,//
				false,//
				true,//
				null,//
				0,//
				null,//
				true, //
				DockSide.NONE);
	}

	public static MyForm getCurrentForm() {
		Activity currentActivity = CoreApplication.getInstance().currentActivity;
		if (currentActivity instanceof EmptyWindow) {
			return ((EmptyWindow) currentActivity).getForm();
		} else {
			return null;
		}

	}

	/**
	 * The result is cached in pixelsPerInch and never refreshed, so a later display or
	 * configuration change is not picked up. This needs a current activity to exist on first use.
	 */
	private static void initPixelsPerInch() {
		DisplayMetrics metrics = new DisplayMetrics();
		CoreApplication.getInstance().currentActivity
				.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		float customDeviceDpi = CoreApplication.getInstance().MainAct
				.getCustomDeviceDpi();
		// A custom dpi of -1 means none is configured; any other value replaces the measured dpi
		// on both axes.
		if (customDeviceDpi != -1) {
			pixelsPerInch = new float[] { customDeviceDpi, customDeviceDpi };
		} else {
			float x = metrics.xdpi, y = metrics.ydpi;
			int dpi = metrics.densityDpi;
			// A reported 72 x 72 dpi is treated as missing metrics, and the density bucket is used
			// for both axes.
			if (x == 72f && y == 72f) {
				// in case device doesn't report xdpi and ydpi
				pixelsPerInch = new float[] { dpi, dpi };
			} else {
				pixelsPerInch = new float[] { x, y }; // actual device dpi
			}
		}
		Logger.getInstance().logDev(
				"GuiUtils::getDisplayPixelsPerInch "
						+ " device dpi: [%f,%f], custom dpi: %f",
				metrics.xdpi, metrics.ydpi, customDeviceDpi);
	}

	/**
	 * The view of the current window that has the focus, or null.
	 */
	public static View getFocusedControl() {
		Activity activity = CoreApplication.getInstance().currentActivity;
		return (activity != null) ? activity.getCurrentFocus() : null;
	}

	public static View getFormRootView() {
		EmptyWindow act = (EmptyWindow) CoreApplication
				.getInstance().currentActivity;
		View rootView = null;
		MyForm form = act.getForm();
		// The root view is null when the form has no ViewTag tag. This cast fails unless the
		// current activity is an EmptyWindow.
		if (form.getTag() != null)
			rootView = ((ViewTag) form.getTag()).getView();
		return (rootView);
	}

	public static float getXPixelsPerInch() {
		if (pixelsPerInch == null)
			initPixelsPerInch();
		return pixelsPerInch[0];
	}

	public static float getYPixelsPerInch() {
		if (pixelsPerInch == null)
			initPixelsPerInch();
		return pixelsPerInch[1];
	}

	public static boolean isLightTheme() {
		TypedValue value = new TypedValue();
		CoreApplication.getInstance().currentActivity.getTheme()
				.resolveAttribute(R.attr.isLightTheme, value, true);
		return (value.data != 0);
	}

	public static void setViewAlpha(View view, boolean visible) {
		float alpha = (visible) ? 1.0f : 0.0f;

		// An equal start and end alpha with zero duration and fill-after hides or shows the view
		// at once. The view keeps its visibility and layout space.
		AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
		animation.setDuration((long) 0);
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}

	public static View createGroupBox(Context context) {
		MgGroupBox v = new MgGroupBox(context);

		v.addTitleView();
		new ControlViewHolder(v);
		ControlEventHandler.getInstance().attachListeners(v);

		return v;
	}

	/**
	 * This method tries to get the background color from the current theme. If
	 * it fails then this method returns a fully transparent magenta.
	 * 
	 * @param context
	 *            The Context that this View is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @return The color of the background theme.
	 */
	public static int getBackgroundColor(Context context) {
		TypedArray attributes = context.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.colorBackground });
		// Transparent magenta is returned when the theme has no colorBackground. The attributes
		// array is never recycled.
		return attributes.getColor(0, 0x00FF00FF);
	}

	public static MgColor getBackgroundMgColor(Context context) {
		int color = getBackgroundColor(context);
		MgColor bgColor = new MgColor();

		bgColor.setRed(Color.red(color));
		bgColor.setBlue(Color.blue(color));
		bgColor.setGreen(Color.green(color));
		return bgColor;
	}

	public static void hideKeyboard(View view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) view.getContext()
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showKeyboard(View view) {
		// The keyboard toggle is posted so that it runs after the current UI work. It uses the
		// caller's thread looper and ignores the view argument.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) CoreApplication
						.getInstance().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(
						InputMethodManager.SHOW_FORCED, 1);
			}
		});

	}

	public static FrameLayout getContentFrame(View view) {
		return (FrameLayout) ((Activity) view.getContext()).findViewById(
				android.R.id.content);
	}

	/**
	 * Converts an input value from dip units to device units.
	 * 
	 * @param x
	 *            The number to convert.
	 * @param width
	 *            If the input number represents the width, set it to true,
	 *            otherwise set it to false.
	 * @return The converted value.
	 */
	public static int toDeviceUnits(int x, boolean width) {
		float res;
		if (width) {
			// Logical units are 96 per inch. For example, 100 units at 240 dpi give 100 * 240 / 96
			// = 250 pixels, and the fraction is truncated.
			res = x * getXPixelsPerInch() / 96;
		} else {
			res = x * getYPixelsPerInch() / 96;
		}
		return (int) res;
	}

	/**
	 * Retrieve the "natural" screen orientation for the device, i.e. the
	 * orientation of the device at rotation 0.
	 * 
	 * @param activity
	 *            The activity that is interested in this information.
	 * @return Configuration.ORIENTATION_PORTRAIT if the natural orientation is
	 *         tall, Configuration.ORIENTATION_LANDSCAPE if the natural
	 *         orientation is wide.
	 */
	public static int getNaturalOrientation(Activity activity) {
		WindowManager windowManager = (WindowManager) activity
				.getSystemService(Activity.WINDOW_SERVICE);
		Configuration config = activity.getResources().getConfiguration();
		int rotation = windowManager.getDefaultDisplay().getRotation();

		// If the current orientation differs from the one rotation alone would give, the device is
		// naturally landscape. For example, a rotation of 0 while in landscape means a naturally
		// wide device.
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			return Configuration.ORIENTATION_LANDSCAPE;
		} else {
			return Configuration.ORIENTATION_PORTRAIT;
		}
	}

	// Create a new control.
	// @param guiCmd
	// The command that determines which control to create.
	// @param checkBoxStyle
	// If guiCmd is CREATE_CHECK_BOX, determines the widget to use; also passed
	// on when creating a table.
	// @param parentView
	// The view that hosts the new control.
	// @param formControl
	// The control whose properties are used to initialize the view.
	// @param columnControls
	// The table's column controls, used when creating a table.
	// @param viewId
	// the ID of the new control
	// @param isEditControl
	// passed on when creating a subform
	// @return The newly created control.
	public static Object createControl(GuiCommand guiCmd, int checkBoxStyle,
			View parentView, FormControl formControl,
			ArrayList<String> columnNames,
			ArrayList<Control> columnControls, int viewId,
			boolean isEditControl, boolean editable, Type editType,
			int actLayoutType, Object frameLayout, boolean isImageZoomable,
			DockSide dockSide) {
		Object retObj = null;
		boolean shouldInitView = true;
		boolean virtual = ViewUtils.isVirtual(formControl);
		// Virtual controls that are not editable get a GuiControl instead of an Android view, and
		// that object is never initialized as a view.
		if (virtual && !editable) {
			if (parentView instanceof MgTabControl) {
				// Tab pages are 1-based, so a position level of 3 needs at least three pages and
				// uses index 2. A level of 0 or less would index out of range.
				int pageNum = ((ControlBase) formControl).getPositionLevel();

				MgTabControl tabControl = (MgTabControl) parentView;
				// Missing pages are added up to the requested level, so a control can name a page
				// before the pages before it exist.
				while (tabControl.getTabPages().size() < pageNum) {
					tabControl.getTabPages().add(
							new TabPage(parentView.getContext(), tabControl));
				}

				retObj = GuiControl.create(guiCmd, formControl,
						(View) tabControl.getTabPages().get(pageNum - 1), 0, 0);
			} else {
				retObj = GuiControl.create(guiCmd, formControl, parentView,
						0, 0);
			}
			shouldInitView = false;
		} else {

			switch (guiCmd) {

			case CREATE_LABEL: {
				retObj = createLabel(parentView.getContext());
				break;
			}

			case CREATE_EDIT: {
				retObj = ViewUtils.createTextBox(isImageZoomable, dockSide,
						parentView.getContext(), formControl.getDataType());
				break;
			}

			case CREATE_BUTTON: {
				// If the button cannot be built, the exception is only printed and retObj stays
				// null. The assertion below then reports it.
				try {
					Property picName = ((ControlBase) formControl)
							.getProp(51);
					retObj = ViewUtils.createButton(formControl.getButtonType(),
							parentView.getContext(), picName.getValueInt());
				} catch (Exception e) {

					e.printStackTrace();
				}
				// Buttons, tables, columns, groups and subforms are not passed to initView; their
				// own factories set them up.
				shouldInitView = false;
				break;
			}

			case CREATE_IMAGE: {
				retObj = ViewUtils.createPictureBox(parentView.getContext());
				break;
			}

			case CREATE_CHECK_BOX: {
				CheckBoxStyle checkBox = CheckBoxStyle.fromValue(checkBoxStyle);

				switch (checkBox) {

				case CHECKBOX_MAIN_STYLE_BOX:
				case CHECKBOX_MAIN_STYLE_BUTTON:
					retObj = ViewUtils.createCheckBox(parentView.getContext());
					break;

				case CHECKBOX_MAIN_STYLE_SWITCH:
					retObj = ViewUtils.createSwitch(parentView.getContext());
					break;

				case CHECKBOX_MAIN_STYLE_TWO_STATE_BUTTON:
					retObj = ViewUtils.createToggleButton(parentView
							.getContext());
					break;
				}
				break;
			}

			case CREATE_COMBO_BOX: {
				retObj = ViewUtils.createComboBox(parentView.getContext());
				break;
			}

			case CREATE_TABLE: {

				retObj = ViewUtils.createTableControl(formControl, columnControls,
						viewId, checkBoxStyle, frameLayout);
				shouldInitView = false;

				((ViewTag) ViewUtils.findForm(parentView).getTag())
						.getChildren().add((TableControl) retObj);
				break;
			}

			case CREATE_COLUMN: {
				retObj = ViewUtils.getTableManager((TableControl) parentView)
						.createColumnHeader(formControl,
								formControl.getLayer() - 1);
				shouldInitView = false;
				break;
			}

			case CREATE_BROWSER: {
				retObj = ViewUtils.createWebBrowser(parentView.getContext());
				break;
			}

			case CREATE_GROUP: {
				retObj = createGroupBox(parentView.getContext());
				shouldInitView = false;
				break;
			}

			case CREATE_SUB_FORM: {
				retObj = ViewUtils.getSubformView(parentView, isEditControl);
				shouldInitView = false;
				break;
			}

			case CREATE_TAB: {
				retObj = ViewUtils.createTabControl((ViewGroup) parentView);
				break;
			}

			case CREATE_RADIO_CONTAINER: {
				retObj = ViewUtils
						.createRadioPanel(
								parentView.getContext(),
								((ControlBase) formControl)
										.hasProp(676));
				break;
			}

			default:
				break;
			}
		}

		CommonUtils.assertTrue(retObj != null);

		if (shouldInitView) {
			ViewUtils.initViewTag((View) retObj);
		}

		// A new view placed in a tab control is added to the page for its position level, not to
		// the tab control itself. Only form containers and group boxes otherwise receive the view
		// directly; any other parent must add it itself.
		if ((parentView instanceof MgTabControl) && (retObj instanceof View)) {
			int pageNum = ((ControlBase) formControl)
					.getPositionLevel();

			MgTabControl tabControl = (MgTabControl) parentView;
			while (tabControl.getTabPages().size() < pageNum) {
				tabControl.getTabPages().add(
						new TabPage(parentView.getContext(), tabControl));
			}

			((TabPage) tabControl.getTabPages().get(pageNum - 1))
					.addView((View) retObj);
		}

		else if (((parentView instanceof ControlView)
				|| (parentView instanceof MgGroupBox))
				&& (retObj instanceof View)) {
			((ViewGroup) parentView).addView((View) retObj);
		}

		return retObj;
	}

	// Determine the size of the image inside a file
	// \param fileName The path of the file.
	// \return A Point2 object containing the size of the file.
	public static Point2 getImageSize(String fileName) {
		Point2 imageSize = new Point2();
		BitmapFactory.Options options = new BitmapFactory.Options();

		// Only the bounds are decoded and no bitmap is allocated. If the file is unreadable the
		// sizes come back as -1 or 0.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);

		imageSize.setX(options.outWidth);
		imageSize.setY(options.outHeight);

		return imageSize;
	}

	// Set the input type of the view from the given string
	public static void setKeyboardType(MgTextBox edit, String keyboardType) {
		if (keyboardType.equalsIgnoreCase("numeric")) {
			edit.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}

		else if (keyboardType.equalsIgnoreCase("url")) {
			// The class and variation occupy disjoint bit fields, so adding them gives the same
			// result as OR-ing them.
			edit.setInputType(InputType.TYPE_CLASS_TEXT
					+ InputType.TYPE_TEXT_VARIATION_URI);
		}

		else if (keyboardType.equalsIgnoreCase("numberpad")) {
			// Only the number class is set here; signed and decimal entry are dropped, unlike the
			// "numeric" branch.
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		else if (keyboardType.equalsIgnoreCase("phonepad")) {
			edit.setInputType(InputType.TYPE_CLASS_PHONE);
		}

		else if (keyboardType.equalsIgnoreCase("namephonepad")) {
			edit.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		else if (keyboardType.equalsIgnoreCase("email")) {
			edit.setInputType(InputType.TYPE_CLASS_TEXT
					+ InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}

		if (TextWidth.isJapanese()) {
			// The forced-off mode applies only while no other keyboard type has been set on this
			// box, so an explicit type earlier wins over it.
			if (keyboardType.equals("ime_force_off") && !edit.getIsKeyboardTypeSet()) {
				edit.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			// Any value other than "default", including an unrecognized one, marks the box as
			// having a keyboard type set, which then blocks a later "ime_force_off".
			if (!keyboardType.equalsIgnoreCase("default")) {
				edit.setIsKeyboardTypeSet(true);
			}
		}
	}

	// Measure the size of the text inside the view using the given typeface.
	public static Point2 measureText(Typeface typefaceName, String text,
			View view) {
		Point2 size = new Point2();
		Rect bounds;

		// A null view or text, or a view that is not a TextView, gives a zero size. The typeface
		// argument is not used; the view's own paint is copied.
		if ((view != null) && (text != null)) {

			if (view instanceof TextView) {
				Paint paint = new Paint(((TextView) view).getPaint());
				bounds = new Rect();

				paint.getTextBounds(text, 0, text.length(), bounds);

				size.setX(bounds.width());
				size.setY(bounds.height());
			}
		}

		return size;
	}

	public static void selectTab(int tabNumber, MgTabControl tabControl) {
		// The control is disabled around both selection calls so that its own selection listeners
		// do not react to this programmatic change. The pager is moved only when it is not already
		// on the tab.
		tabControl.enabled = false;
		tabControl.setMagicSelectedIndex(tabNumber);
		tabControl.enabled = true;
		if (tabControl.getViewPager().getCurrentItem() != tabNumber) {
			tabControl.enabled = false;
			tabControl.getViewPager().setCurrentItem(tabNumber);
			tabControl.enabled = true;
		}
	}

	public static BitmapDrawable decodeBitmapDrawable(byte[] image) {
		try {
			// Null or empty input returns null. Decoding failures are logged and also return null.
			if ((image != null) && (image.length > 0)) {
				ByteArrayInputStream input = new ByteArrayInputStream(image);

				return ImageUtils.decodeStream(input);
			}
		} catch (Exception e) {
			CallbackHub.logException(e);
		}

		return null;
	}

	/**
	 * Converts an input value from device units to dip units
	 * 
	 * @param x
	 *            The number to convert.
	 * @param width
	 *            If the input number represents the width, set it to true,
	 *            otherwise set it to false.
	 * @return The converted value.
	 */
	public static int toDipUnits(int x, boolean width) {
		float res;
		if (width) {
			// This is the inverse of toDeviceUnits: 250 pixels at 240 dpi give 100. Because both
			// directions truncate, a round trip can lose a pixel.
			res = x * 96 / getXPixelsPerInch();
		} else {
			res = x * 96 / getYPixelsPerInch();
		}
		return (int) res;
	}

	public static void syncTextFromControls(ControlView form) {
		// Nothing is done unless the form reports a table. Nested subforms are searched
		// recursively.
		if ((form != null) && form.hasTable() == true) {
			for (int i = 0; i < form.getChildCount(); i++) {
				View child = form.getChildAt(i);
				if (child instanceof Subform) {
					syncTextFromControls((Subform) child);
				}

				else if (child instanceof TableControl) {
					TableControl table = (TableControl) child;
					// Only the table's current row is copied. The raw text of each text-box item
					// is refreshed from its live edit view.
					int index = ViewUtils.getTableManager(table).getSelectedRow();
					ItemList items = (ItemList) table.getListView().getAdapter()
							.getItem(index);

					for (DelegatingItem item : items) {
						if (item instanceof TextBoxStyle) {
							TextBoxStyle editItem = (TextBoxStyle) item;

							if (editItem.isText() != null) {
								String actualText = ((MgTextBox) editItem
										.isText()).getText().toString();
								editItem.setTextRaw(actualText);
							}
						}
					}
				}
			}
		}
	}

	public static void updateBackground(View view, boolean bringContainerToTop,
			int width, int height) {
		ViewTag viewParams = (ViewTag) view.getTag();

		ImageStyle imageStyle = viewParams.getContainer();
		BitmapDrawable view_image = null;

		// A named image is reloaded at the given size; otherwise the stored background drawable is
		// reused.
		if (viewParams.getName() != null) {
			view_image = ViewUtils.loadBitmapDrawable(viewParams.getName(), width,
					height, imageStyle, true);
		} else {
			view_image = viewParams.getBackground();
		}

		if (view_image != null) {
			ViewUtils.applyImageToView(view_image, viewParams.getName(),
					bringContainerToTop, view, imageStyle);
		}
	}

	public static boolean consumeFilterReset() {

		// The filter is always deactivated first. It is re-activated with no delay only when it
		// was active and nothing is pending, and the return value tells whether that happened.
		boolean isFrameFilterActive = CoreApplication.getInstance()
				.getFilter().isCursorLocked();
		CoreApplication.getInstance().getFilter().setCursorLocked(false);

		// If the filter was active and nothing is pending, re-activate it
		if (!CoreApplication.getInstance().getFilter().isPending()
				&& isFrameFilterActive) {
			CoreApplication.getInstance().getFilter()
					.scheduleCursor(true, 0L);

			return true;
		}

		return false;
	}

	public static void setViewDescription(String description, View control) {
		if (!TextUtils.isNullOrEmpty(description)) {
			control.setContentDescription(description);
		}

	}

	/**
	 * Apply a given background drawable to a view.
	 * <p>
	 * Checks if current drawable is the previous drawable and does nothing if
	 * true. When framework level is below 16 it will use the old deprecated
	 * setBackgroundDrawable.
	 * 
	 * @param view
	 *            The view to apply the background drawable to.
	 * @param drawable
	 *            The new background drawable to apply.
	 * */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static void setBackgroundCompat(View view, Drawable drawable) {
		// check current and previous background
		if (view.getBackground() != null
				&& view.getBackground().equals(drawable)) {
			// don't apply
			return;
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.setBackgroundDrawable(drawable);
			} else {
				view.setBackground(drawable);
			}
		}
	}

	public static void applyPasswordInput(MgTextBox view) {

		// Only text-class input types can take the visible-password variation; number, phone and
		// date classes are left unchanged.
		if ((view.getStoredInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
			// keep old inputType but make it visible password variation
			view.setInputType(view.getStoredInputType()
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			// override the font type
			view.setTypeface(Typeface.DEFAULT);
		}
	}

	//Sets the action (done, search etc) from the given string
	public static void setImeAction(MgTextBox edit, String returnKey) {
		if (returnKey.equalsIgnoreCase("go")) {
			edit.setImeOptions(EditorInfo.IME_ACTION_GO);
		}
		else if(returnKey.equalsIgnoreCase("next")) {
			edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}
		else if(returnKey.equalsIgnoreCase("previous")) {
			edit.setImeOptions(EditorInfo.IME_ACTION_PREVIOUS);
		}
		else if(returnKey.equalsIgnoreCase("search")) {
			edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		}
		else if(returnKey.equalsIgnoreCase("done")) {
			edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}

		// The return key is marked as set even when the string matches no action.
		edit.setIsReturnKeySet(true);
	}
	
	
	// Intentionally does nothing.
	public static void ignoreVisibility(View view, boolean b) {
	}

	// Intentionally does nothing.
	public static void ignoreSetting(Object object, boolean b) {
	}
}
