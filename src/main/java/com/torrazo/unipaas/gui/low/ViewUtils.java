/*
 * Static helpers that create, configure, query and draw the native Android views behind form
 * controls. Factory methods build each kind of control view and attach the shared event handlers,
 * and the other methods read and write text, alignment, bounds, images, colors, focus, visibility
 * and enabled state. Most per-control state lives on a ViewTag stored as the view's plain tag, so
 * nearly every getter and setter casts getTag() and expects one to be there already. The drawing
 * helpers paint text, solid or gradient backgrounds and borders into a Canvas, saving and
 * restoring the clip around each draw. A static block fills two alignment tables when the class
 * loads, and resolveAlignment uses them to replace one axis of a ContentAlignment while keeping
 * the other.
 */
package com.torrazo.unipaas.gui.low;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;

import app.bridge.CallbackHub;
import app.bridge.ClientManager;
import app.common.CommonUtils;
import app.common.ItemLimit;
import app.common.TextWidth;
import app.common.FieldType;
import app.data.query.Control;
import app.data.query.ControlData;

import Controls.com.torrazo.support.ColorTarget;
import Controls.com.torrazo.support.FocusableControl;

import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.ContentAlignmentEnum.ContentAlignment;
import com.prirara.java.elemnts.Font;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.ImageList;
import com.prirara.java.elemnts.Point2;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.controls.ControlView;
import com.torrazo.controls.ImageListLoader;
import com.torrazo.controls.ImageKey;
import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgCheckBox;
import com.torrazo.controls.MgComboBox;
import com.torrazo.controls.MgGroupBox;
import com.torrazo.controls.MgLabel;
import com.torrazo.controls.MgLinkLabel;
import com.torrazo.controls.MgPictureBox;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.MgTwoStateButton;
import com.torrazo.controls.MgWebBrowser;
import com.torrazo.controls.MyForm;
import app.data.query.FormControl;
import com.torrazo.controls.Subform;
import com.torrazo.controls.SwitchControl;
import com.torrazo.controls.TabPage;
import com.torrazo.controls.TableCellView;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableControlUnlimitedItems;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.richclient.SegmentedControl.MgRadioPanel;
import com.torrazo.unipaas.env.Font2;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.ButtonType;
import com.torrazo.unipaas.gui.CheckState2;
import com.torrazo.unipaas.gui.ControlDimension;
import com.torrazo.unipaas.gui.ControlType;
import com.torrazo.unipaas.gui.DockSide;
import com.torrazo.unipaas.gui.GradientStyle;
import com.torrazo.unipaas.gui.HorizontalAlignment;
import com.torrazo.unipaas.gui.ImageStyle;
import com.torrazo.unipaas.gui.ScreenOrientation;
import com.torrazo.unipaas.gui.RowDisplayMode;
import com.torrazo.unipaas.gui.TableSource;
import com.torrazo.unipaas.gui.VerticalAlignment;
import com.torrazo.unipaas.management.gui.Form;
import com.torrazo.unipaas.management.gui.ControlBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class ViewUtils {

  /**
   * Looks up the typeface for the font through FontCache and returns measureOffset for it.
   * measureOffset reads only the locale, so the result is (7, 13) in Japanese and (5, 13)
   * otherwise.
   */
  public static Point getLocation(View view, Font2 font) {   
    Point measured = new Point(0, 0);
    Typeface inferredTypeface = FontCache.getInstance().getOrCreate(font).getTypeface();
    Point measuredOffset = measureOffset(view, inferredTypeface);      
    return measuredOffset;
  }

  /**
   * Stores the text as the caption on the view's ViewTag. The view must already carry a ViewTag,
   * or the field write throws a NullPointerException.
   */
  public static void setTagText(View mgButton, String text) {    
    ViewTag tag = (ViewTag)mgButton.getTag();
    tag.caption=text;
  }
  
  /**
   * Fills DisplayMetrics from the default display of CoreApplication's current activity and
   * returns its pixel width and height. The view argument is not read, so every control gets the
   * same result; a 1080 by 1920 screen gives (1080.0, 1920.0). The current activity must be set
   * when this is called.
   */
  public static PointF getDisplaySize(View mgButton) {
    PointF sPointF = new PointF();
    
    DisplayMetrics metrics = new DisplayMetrics();
    
    Activity act = CoreApplication.getInstance().currentActivity;    
    act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    
    sPointF.x = (float)metrics.widthPixels;
    sPointF.y = (float)metrics.heightPixels;
    
    return sPointF;
  }

  /**
   * Sets the borderless flag on the view's tag. getControlText reads this flag and returns the
   * stored caption instead of a selected index for borderless radio panels, tab controls and other
   * view groups.
   */
  public static void setTagFlag(View lastFocus, boolean berderless) {
    ViewTag vt;
    vt = (ViewTag)lastFocus.getTag();
    vt.borderless = berderless;
  }

  /**
   * Registers the new picture box with the shared TouchEventHandler before returning it. No
   * ViewTag is attached here.
   */
  public static View createPictureBox(Context context) {

    View PictureBox = new MgPictureBox(context);
    TouchEventHandler.getInstance().setTouchListeners((MgPictureBox) PictureBox);
    return PictureBox;
  }

  /**
   * Takes the rect built from the layout params (see getLayoutBounds) and shifts it by the negated
   * zero point. getZeroPoint returns (0, 0), so the result is the same as the layout bounds.
   */
  public static Rect getBoundsInWindow(View control) {
    Point zeroPoint = negate(getZeroPoint(control));    
    
    Rect bounds = new Rect();
    bounds = getLayoutBounds(control);
    bounds.offset(zeroPoint.x, zeroPoint.y);
    return bounds;
  }

  /**
   * The steps run in this order: listeners are attached, MiddleCenter alignment is applied, and
   * only then is the ViewTag created. applyAlignment stores the alignment with the keyed
   * setTag(R.id.ContentAlignment, ...), which leaves the plain tag empty, so the assertion in
   * initViewTag still sees no tag.
   */
  public static View createLinkLabel(Context context) {
    MgLinkLabel nativeControl = new MgLinkLabel(context);
    LinkLabelHandler.getInstance().attachListeners(nativeControl);
    applyAlignment(nativeControl, ContentAlignment.MiddleCenter);
    initViewTag(nativeControl);
    return nativeControl;
  }

  /**
   * Creates the switch in single-line mode and gives it the ButtonEventHandler listeners shared
   * with check boxes and toggle buttons. No ViewTag is attached here.
   */
  public static View createSwitch(Context context) {
    SwitchCompat switchControl = new SwitchControl(context);
    switchControl.setSingleLine(true);
    ButtonEventHandler.getInstance().attachListeners(switchControl);
    return switchControl;
  }

  /**
   * The parent supplies the context, and therefore the theme, for the inflation. Because
   * attachToRoot is false, the returned tab control is not yet a child of parent, and the caller
   * has to add it.
   */
  public static View createTabControl(ViewGroup parent) {
    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
    // inflated for its parent, so the layout's own size (filling the parent) is kept
    View magicTabControl = (MgTabControl) layoutInflater.inflate(R.layout.mgtabcontrol, parent, false);
    return magicTabControl;
  }

  /**
   * Builds a rect from the left and top margins and the stored width and height. For example,
   * leftMargin 10, topMargin 20, width 100 and height 50 give (10, 20, 110, 70). Params without
   * margins start at (0, 0). MATCH_PARENT (-1) and WRAP_CONTENT (-2) are used as they are stored,
   * so with them right ends up left of left.
   */
  public static Rect getLayoutBounds(View control) {
    Rect bounds;
    bounds = new Rect();
    ViewGroup.LayoutParams params = control.getLayoutParams();
    if (params instanceof ViewGroup.MarginLayoutParams) {
      ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
      bounds.left = marginParams.leftMargin;
      bounds.top = marginParams.topMargin;
    }
    bounds.right = bounds.left + params.width;
    bounds.bottom = bounds.top + params.height;
    return bounds;
  }

  /**
   * Returns the bounds that setTagBounds last stored on the view's tag, which setBounds keeps for
   * every view other than a scroll view.
   */
  public static Rect getTagBounds(View control) {
    ViewTag tag = (ViewTag)control.getTag();
    Rect tagBounds = tag.getBounds();
    return tagBounds;
  }

  /**
   * Walks from the control itself up through its parents and returns the first Subform whose tag
   * carries the subform flag that getSubformView sets. The walk ends, returning null, when a
   * parent is not a View, for example at the root of the window.
   */
  static ControlView findEnclosingSubform(View control) {
    ControlView result = null;
    View nextControl = control;
    while (nextControl != null) {
      if (nextControl instanceof Subform) {
        Subform view = (Subform)nextControl;
        ViewTag tag = (ViewTag)view.getTag();
        if (tag!=null && tag.subform){
          result = view;
          break;
        }                  
      }
      nextControl = nextControl.getParent() instanceof View ? (View)nextControl.getParent() : null;      
    }
    return result;
  }
  
  /**
   * Returns a fresh (0, 0) point on every call. setBounds and getBoundsInWindow offset rects by
   * it, so those offsets currently change nothing.
   */
  public static Point getZeroPoint(View control) {
    return new Point();
  }

  /**
   * Clears the data-row reference on the view's tag. After this, hasDataRow returns false for any
   * reference.
   */
  public static void clearControlHandle(View control) {
    ((ViewTag)control.getTag()).setDataRow(null);
  }
  
  /**
   * A null control is ignored, and a ControlView gets no focus request at all. A text box is first
   * made focusable, including in touch mode, because requestFocus on a view that is not focusable
   * in touch mode has no effect while the device is in touch mode.
   */
  public static void requestFocusOn(View control) {
    if(control==null)
      return;
    
    if (!(control instanceof ControlView)) {
      if (control instanceof MgTextBox){
          control.setFocusable(true);
          control.setFocusableInTouchMode(true);
          control.requestFocus();
        
      }else if(control instanceof MgButton || control instanceof MgTwoStateButton || control instanceof MgRadioPanel)
        ClientManager.requestFocus();
      else if (control instanceof FocusableControl) {
        ((FocusableControl)control).setFocusAllowed(true);
        control.requestFocus();
      }
      else{
        control.requestFocus();
      }
        
    }
  }

  // Records the control as the form's focused one and moves focus to its view.
  public static void setFocusedControl(View form, ControlRef controlRef) {
    ((ViewTag)form.getTag()).setLastFocused(controlRef);
    // The view is looked up in the ControlRegistry by the reference's screen and position. Entries
    // that are not views, and views that already hold focus, get no focus request, so a repeated
    // call makes no second requestFocus.
    Object view = ControlRegistry.getInstance().getAt(controlRef.getScreen(), controlRef.getPosition());
    if (view instanceof View && !((View)view).isFocused())
      requestFocusOn((View)view);
  }

  /**
   * Walks up the parent chain from the control until it reaches a MyForm. On a TabPage the walk
   * first jumps to the page's tab control and then continues from that control's parent. When the
   * chain ends without a form, null is returned.
   */
  public static View findForm(View control) {
    View row = control;
    while (row != null && !(row instanceof MyForm)) {
      if (row instanceof TabPage) {
        row = ((TabPage)row).getTabControl();
      }
      if (row.getParent() != null) 
        row = (View)row.getParent();
      else
        row=(View)row.getParent();
    }
    return row;
  }

  /**
   * Returns the control's value as text. The type checks run in a fixed order, so MgComboBox is
   * matched before the general ViewGroup branch further down. A null control returns an empty
   * string, and so does any type no branch fills.
   */
  public static String getControlText(Object control) {
    String result = "";
    if (control == null)
      return result;
    // The selected position is returned as a decimal string. When no item is selected (the
    // position is negative), the text "-999999" is returned instead.
    if (control instanceof MgComboBox) {
      int selectedItemPosition = ((MgComboBox)control).getSelectedItemPosition();
      if(selectedItemPosition >= 0){
        result = Integer.toString(selectedItemPosition);
      }else{
        result = Integer.toString(-999999);
      }
      
    } else if (control instanceof MgCheckBox || control instanceof SwitchControl || control instanceof MgTwoStateButton) {
      // Check boxes, switches and two-state buttons give "1" when checked and "0" when not,
      // through booleanToText.
      result = booleanToText(((CompoundButton)control).isChecked());
    } else if (control instanceof MgButton) {
	  ViewTag tag = (ViewTag)((MgButton)control).getTag();
	  // An image button, as marked by the buttonType that createButton puts on the tag, returns
	  // the name stored on its tag instead of its displayed text.
	  if (tag.buttonType == ButtonType.CTRL_BUTTON_IMAGE)
		result = ((ViewTag)((MgButton)control).getTag()).getName();
	else
      result = ((MgButton)control).getText().toString();
    } else if (control instanceof MgLabel || control instanceof MgTextBox || control instanceof MgLinkLabel) {
      result = ((TextView)control).getText().toString();
    } else if (control instanceof MgRadioPanel) {
      // A radio panel starts from "-1". A borderless panel returns its tag caption; otherwise the
      // selected segment index is returned when it is 0 or more, and "-1" is kept when nothing is
      // selected.
      result = String.format("%d", -1);
      MgRadioPanel mgRadiopanel=((MgRadioPanel)control);
      ViewTag vt = (ViewTag)mgRadiopanel.getTag();
      if(vt.isBorderless())
        result=vt.getCaption();
      else if(mgRadiopanel.getSelectedSegmentIndex() >= 0)
        result = new String(Integer.valueOf(mgRadiopanel.getSelectedSegmentIndex()).toString());
    } else if (control instanceof MgTabControl) {
      ViewTag tag = (ViewTag) ((View)control).getTag();
      // A borderless tab control returns the caption stored on its tag; otherwise it returns the
      // selected index from getMagicSelectedIndex.
      if(tag.borderless)
        result=tag.caption;
      else
        result = String.valueOf(((MgTabControl)control).getMagicSelectedIndex());
    }
    else if(control instanceof MgWebBrowser) {
      MgWebBrowser webView=((MgWebBrowser)control);
      // A web browser that has not loaded a URL yet returns an empty string.
      if(null!=webView.getUrl())
        result = webView.getUrl();
    }
    else if(control instanceof ViewGroup){
      ViewTag tag = (ViewTag)((View)control).getTag();
      // Any other view group returns its tag caption when it is borderless.
      if(tag.borderless){
        result=tag.caption;
      }
      else{
        int iSelection=-999999;
        if(control instanceof MgComboBox){
          iSelection = ((MgComboBox)control).getSelectedItemPosition();
        }
        if(iSelection >= 0){
          result = Integer.toString(iSelection);
        }else{
          result = Integer.toString(-999999);
        }
        
      }
    }
    else {
      if (control instanceof MgGroupBox) {
        result = ((MgGroupBox)control).getTitle();
      } else if (control instanceof GuiControl){
        result = ((GuiControl)control).isTree();
      }else if(control instanceof View){
        // For a plain view, only a non-focusable one trips the assertion. A focusable one leaves
        // the result as an empty string.
        boolean focusable = ((ViewTag)((View)control).getTag()).focusable;
        if (!focusable)
          CommonUtils.assertTrue(false);
      }else
        CommonUtils.assertTrue(false);
    }
    return result;
  }
  
  /**
   * Inflates the text box without a parent, so the layout's root layout_* attributes are not
   * applied; the caller sets bounds later through setBounds. The box starts in single-line mode.
   * The isMultiLine and nDock arguments are not read here, and multi-line mode is applied by
   * setSingleLineMode.
   */
  public static View createTextBox(boolean isMultiLine, DockSide nDock, Context context, FieldType valueType) {
    View nativeControl = null;
    View inflatedView = null;
    
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    inflatedView = (MgTextBox) layoutInflater.inflate(R.layout.mgtextbox , null);
    ((MgTextBox)inflatedView).applySingleLine(true);
    
    nativeControl = inflatedView;
     
    switch (valueType) {
    case BOOLEAN:
    case UNICODE:
    // Boolean, unicode and alpha fields use a plain text keyboard.
    case ALPHA:
      ((EditText)nativeControl).setInputType(InputType.TYPE_CLASS_TEXT);
      break;
    case NUMERIC:
      ((EditText)nativeControl).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      break;
    case TIME:
    case DATE:
      ((EditText)nativeControl).setInputType(InputType.TYPE_NULL);
      break;
    case BLOB:
      // A blob field gets a text keyboard only in Japanese; in any other locale it keeps the
      // layout's input type.
      if (TextWidth.isJapanese())
        ((EditText)nativeControl).setInputType(InputType.TYPE_CLASS_TEXT);
      break;
    }

    TextBoxHandler.getInstance().attachTouchListeners((MgTextBox)nativeControl);
    
    // The layout's bottom padding is saved as the multi-line padding before top and bottom are set
    // to 3. Left and right padding keep their inflated values.
    int left = nativeControl.getPaddingLeft();
    int right = nativeControl.getPaddingRight();
    
    ((MgTextBox)nativeControl).setMultiLinePaddingBottom(nativeControl.getPaddingBottom());
    
    nativeControl.setPadding(left,3, right,3);
    
    return nativeControl;
  }

  public static View createComboBox(Context context) {
    // The combo box is built on CoreApplication's current activity, not on the context argument,
    // so the current activity must be set when this is called.
    View nativeControl = new MgComboBox(CoreApplication.getInstance().currentActivity);
    ComboBoxEventHandler.getInstance().attachListeners((MgComboBox)nativeControl);
    return nativeControl;
  }

  /**
   * GuiControl objects handle their own wallpaper in onAttached. For a view, the tag's background
   * image is fitted to the view's size and image style, and then set either on the view or, for a
   * ControlView, on its wallpaper view.
   */
  public static void applyWallpaper(Object control) {
    
    if(control instanceof GuiControl){
      ((GuiControl)control).onAttached();
    }else if(control instanceof View){
    
      View view = null;
      if(control instanceof View){
        view = (View)control;
      }
      
      Drawable wallpaper = null;
      ViewTag tag = null;
      // The measured size is used first. Each axis that measures 0 falls back to the layout params
      // value, so a 0 from both leaves fitDrawable without a size to fit to.
      Point2 imageSize = new Point2();
      if (view != null) {
        imageSize.setX(view.getMeasuredWidth());
        imageSize.setY(view.getMeasuredHeight());
        if (imageSize.getX() == 0)// View not attached to layout yet, we use LayoutParams
            imageSize.setX(view.getLayoutParams().width);
        if (imageSize.getY() == 0)
            imageSize.setY(view.getLayoutParams().height);
        tag = (ViewTag)view.getTag();
      }
      
      // The image style is the one setImageOn stored with setContainer. The tag must be present
      // here, since it is read without a null check.
      ImageStyle imageStyle = tag.getContainer();
      wallpaper = fitDrawable(tag.getBackground(), imageStyle, imageSize);
      
      if (control instanceof ControlView) {
        // A form whose second child is a tab control gets its wallpaper on the tab control's view
        // pager instead of on the form, and the method ends there.
        if (control instanceof MyForm && ((MyForm)control).getChildAt(1) instanceof MgTabControl) {
          if (wallpaper != null)
            applyDrawableStyle((BitmapDrawable)wallpaper, imageStyle);
          MyForm form = (MyForm)control;
          ((MgTabControl)form.getChildAt(1)).getViewPager().setBackgroundDrawable(wallpaper);
          return;
        }
        // For other ControlViews, the wallpaper goes onto the separate wallpaper view the control
        // provides (see getSubformViewFor, which creates one for subforms), not onto the control
        // itself.
        view = ((ControlView)control).getWallpaper();
      }
      if (wallpaper != null) {
        if (view instanceof ImageView) {
          switch (imageStyle) {
          case CTRL_IMAGE_STYLE_SCALE_FIT:
            // Scale-fit maps the image rect onto the view rect, keeping the aspect ratio and
            // centering it. For example, a 200 by 100 image in a 100 by 100 view scales by 0.5 to
            // 100 by 50, placed 25 pixels from the top.
            ImageView imageView = (ImageView)view;
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            Matrix imageMatrix = imageView.getImageMatrix();
            imageMatrix.setRectToRect(new RectF(0.0F, 0.0F, wallpaper.getIntrinsicWidth(), wallpaper.getIntrinsicHeight()),
                new RectF(0.0F, 0.0F, imageSize.getX(), imageSize.getY()), Matrix.ScaleToFit.CENTER);
            imageView.setImageMatrix(imageMatrix);
            break;
          case CTRL_IMAGE_STYLE_DISTORTED:
            ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
            break;
          case CTRL_IMAGE_STYLE_TILED:
            // Tiling needs a new BitmapDrawable over the same bitmap with REPEAT on both axes, and
            // it is set in place of the fitted drawable.
            BitmapDrawable bitampDrawable = (BitmapDrawable)wallpaper;
            BitmapDrawable bmd = new BitmapDrawable(CoreApplication.getInstance().getResources(), bitampDrawable.getBitmap());
            bmd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
            wallpaper = bmd;
            break;
          // Scale-fill uses CENTER_CROP, which fills the whole view and crops whatever overflows.
          case CTRL_IMAGE_STYLE_SCALE_FILL:
            ((ImageView)view).setScaleType(ImageView.ScaleType.CENTER_CROP);           
            break;
          default:
            ((ImageView)view).setScaleType(ImageView.ScaleType.MATRIX);
            
            break;
          }
        }
        // ImageViews receive the drawable as their image; any other view receives it as its
        // background (see setDrawableOn). With no wallpaper, an ImageView's image is cleared.
        setDrawableOn(view, wallpaper);
      }
      else if (view instanceof ImageView) {
        ((ImageView)view).setImageDrawable(null);
      }
    }
  }

  /**
   * Reads the alignment that applyAlignment stored under R.id.ContentAlignment. A GuiControl
   * answers through isColumn, and a radio panel through its horizontal content alignment. A view
   * with no stored value, and any result that is null, gives MiddleCenter.
   */
  public static ContentAlignment getAlignment(Object control) {
    ContentAlignment retval = ContentAlignment.MiddleCenter;
   
    if(control instanceof GuiControl){
      retval = ((GuiControl) control).isColumn();
      
    }else if (control instanceof MgTextBox) {
      retval = (ContentAlignment)((MgTextBox)control).getTag(R.id.ContentAlignment);
    } else if (control instanceof MgLabel) {
      retval = (ContentAlignment)((MgLabel)control).getTag(R.id.ContentAlignment);
    } else if (control instanceof MgRadioPanel){
      retval=(((MgRadioPanel)control).getHorizontalContentAlignment());
    }
    else if(control instanceof View){
      retval = (ContentAlignment)((View)control).getTag(R.id.ContentAlignment);
    }
    else{
      CommonUtils.assertTrue(false);
    }
    if (retval == null)
      retval = ContentAlignment.MiddleCenter;
    return retval;
  }

  public static void setSingleLineMode(View control, boolean isMultiLine) {
    if (control instanceof MgTextBox) {
      // editable multi-line text boxes keep their gravity
      boolean isControlEditable = false;
      // The editable flag comes from the registered control for this view. Any failure during the
      // lookup is printed and treated as not editable.
      try {
        isControlEditable = ((ControlBase)ControlRegistry.getInstance().getControlFor((Object) control).getScreen()).isEditable();
      } catch (Exception e) {
        e.printStackTrace();
      }
      MgTextBox mgTextBox = ((MgTextBox)control);
      
      mgTextBox.applySingleLine(!isMultiLine);
      
      if (isMultiLine && !isControlEditable) {
        // A read-only multi-line box moves its text to the top while keeping its horizontal part.
        // For example, CENTER (0x11) keeps 0x01 and adds TOP (0x30), giving 0x31.
        int gravity = mgTextBox.getGravity();
        mgTextBox.setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
      }
    }
    if (control instanceof MgLabel)
      ((MgLabel)control).setSingleLine(!isMultiLine);

    if (control instanceof MgButton)
      ((MgButton)control).setSingleLine(!isMultiLine);
    
    if (control instanceof MgCheckBox || control instanceof SwitchControl || control instanceof MgTwoStateButton)
      ((CompoundButton)control).setSingleLine(!isMultiLine);
    
    if (control instanceof MgTwoStateButton)
      ((MgTwoStateButton)control).setSingleLine(!isMultiLine);
    
    if (control instanceof MgLinkLabel)
      ((MgLinkLabel)control).setSingleLine(!isMultiLine);
    
    // Note: be careful to add here other control that support setSingleLine
  }

  /**
   * Asserts that the view is a TableControl, then returns the format object on its tag cast to
   * IntValueControl. getTableManager reads the same tag slot as a TableManager.
   */
  public static IntValueControl getTableControlTag(View nativeControl) {
    CommonUtils.assertTrue(nativeControl instanceof TableControl);
    return (IntValueControl)((ViewTag)nativeControl.getTag()).getFormat();
  }

  /**
   * Labels share the LinkLabelHandler listeners with link labels, start as single-line, and are
   * made focusable. No ViewTag is attached here.
   */
  public static View createLabel(Context context) {
    // TODO: is it a good idea to init all labels as single line?
    TextView nativeControl = null;
    nativeControl = new MgLabel(context);
    LinkLabelHandler.getInstance().attachListeners(nativeControl);
    ((MgLabel)nativeControl).setSingleLine(true);
    nativeControl.setFocusable(true);
    return nativeControl;
  }

  /**
   * Creates the toggle button in single-line mode with the shared ButtonEventHandler listeners. No
   * ViewTag is attached here.
   */
  public static View createToggleButton(Context context) {
    ToggleButton nativeControl = new MgTwoStateButton(context);
    nativeControl.setSingleLine(true);
    ButtonEventHandler.getInstance().attachListeners(nativeControl);
    return nativeControl;
  }

  public static ControlWrapper getControlWrapper(View control) {
    // Returns the format object from the view's tag, the same slot that getTableManager and
    // getTableControlTag read.
    return ((ViewTag)control.getTag()).getFormat();
  }

  public static void setControlText(View control, String text) throws Exception {
    
    // Every view passed here must carry a ViewTag, since its field is written before the type
    // dispatch.
    if (control instanceof View) {
      
        ViewTag tag = (ViewTag)((View)control).getTag();
        tag.imageName= text;
    }

    if(control instanceof MyForm){
      // Only a top-level form shows the text, as the title of its window. This requires the form's
      // context to be an EmptyWindow.
      Form form = (Form) ControlRegistry.getInstance().getControlFor((Object) control).getForm();
      if(form.isTopLevelWindow())
        ((EmptyWindow) control.getContext()).setTitleText(text);
    }
    else if(control instanceof MgGroupBox){
      ((MgGroupBox)control).setTitle(text);
    }
    else if(control instanceof MgLinkLabel){
      ((MgLinkLabel)control).setText(text);
    }
    else if (control instanceof MgLabel) {      
      ((MgLabel)control).setText(text);
    }
    else if (control instanceof MgTextBox) {
      MgTextBox tb = ((MgTextBox)control);
      // The text is replaced only when it differs. While it is replaced, the box's own selection
      // handling is switched off, and it is switched back on right after setText.
      if (!((MgTextBox)tb).getText().toString().equals(text)) {
        tb.setIgnoreMagicSelectionHandling(true);
        tb.setText(text);
        tb.setIgnoreMagicSelectionHandling(false);
      }
    }
    else if (control instanceof MgButton) {
      // Buttons display the caption with stripAmpersand applied, so "&Save" appears as "Save".
      if (!((MgButton)control).getText().toString().equals(text)) {
        ((MgButton)control).setText(stripAmpersand(text));
      }
    }
    else if (control instanceof MgCheckBox || control instanceof SwitchControl) {
      CompoundButton cb = ((CompoundButton)control);
      // The text is set only when it differs from what the check box or switch already shows.
      if (!cb.getText().toString().equals(text)) {
        cb.setText(text);
      }
    }
    else if (control instanceof MgTwoStateButton) {
      MgTwoStateButton tb = ((MgTwoStateButton)control);
      // The two-state button shows the same text whether it is on or off, so its caption does not
      // change when it toggles.
      tb.setText(text);
      tb.setTextOn(text);
      tb.setTextOff(text);
    } else if (!(control instanceof MgComboBox || control instanceof MgRadioPanel || control instanceof MgPictureBox)) {
      // Any other control type is rejected with an exception; a combo box, radio panel or picture
      // box shows no text of its own (its selection or its image stands for it).
      throw new Exception("in setText()");
    }
  }

  /**
   * Updates the visible flag on the tag when there is one, then shows or hides the view. INVISIBLE
   * is used instead of GONE, so the view keeps its space in the layout. setVisibility is called
   * only when the visibility actually changes.
   */
  public static void setVisible(View view, boolean visible) {
    if ((ViewTag)view.getTag() != null) {
      ((ViewTag)view.getTag()).setVisible(visible);
    }
    int visibility = visible ? View.VISIBLE : View.INVISIBLE;
    if (view.getVisibility() != visibility) {
      view.setVisibility(visibility);
    }
    if (view instanceof Subform) {
      ((Subform)view).getContainerView().setVisibility(visibility);
    }
    refreshView(view);
  }

  /**
   * Creates the check box in single-line mode with the shared ButtonEventHandler listeners. No
   * ViewTag is attached here.
   */
  public static View createCheckBox(Context context) {
    AppCompatCheckBox checkBox = new MgCheckBox(context);
    checkBox.setSingleLine(true);
    ButtonEventHandler.getInstance().attachListeners(checkBox);
    return checkBox;
  }

  public static void setTagBounds(View view, Rect bounds) {
    ((ViewTag)view.getTag()).setBounds(bounds);
  }

  public static void setDataRow(View view, ControlRef controlRef) {
    ((ViewTag)view.getTag()).setDataRow(controlRef);
  }

  /**
   * Paints a two-color linear gradient over rect, and does nothing when the rect has no width or
   * height. The start color is argb2gradient and the end color is gradArgb1. The other color,
   * dimension, border and caption arguments are not read, and an empty Bounds is returned.
   * GradientStyle.NONE trips the assertion.
   */
  public static Bounds drawGradientBackground(Canvas canvas, Rect rect, int argb1,
      int argb2, ControlDimension dimMode, Boolean drawBorder, boolean isGradientCaption,
      int argb2gradient, int gradArgb1, GradientStyle gradientStyle) {
    
    if (rect.width() > 0 && rect.height() > 0) {
      
      if (gradientStyle==GradientStyle.NONE) {
        CommonUtils.assertTrue(false);
      }
     
      GradientDrawable.Orientation orientation = GradientDrawable.Orientation.BOTTOM_TOP;
      switch (gradientStyle) {
      case HORIZONTAL_SYMMETRIC:
        orientation = GradientDrawable.Orientation.LEFT_RIGHT;
        break;
      case VERTICAL_SYMMETRIC:
        orientation = GradientDrawable.Orientation.TOP_BOTTOM;
        break;
      case DIAGONAL_LEFT_SYMMETRIC:
        orientation = GradientDrawable.Orientation.TL_BR;
        break;
      case DIAGONAL_RIGHT_SYMMETRIC:
        orientation = GradientDrawable.Orientation.TR_BL;
        break;
      case HORIZONTAL:
        orientation = GradientDrawable.Orientation.RIGHT_LEFT;
        break;
      case VERTICAL:
        // With VERTICAL, BOTTOM_TOP places the first color (argb2gradient) at the bottom edge and
        // the second color (gradArgb1) at the top.
        orientation = GradientDrawable.Orientation.BOTTOM_TOP;
        break;
      case DIAGONAL_LEFT:
        orientation = GradientDrawable.Orientation.BL_TR;
        break;
      case DIAGONAL_RIGHT:
        orientation = GradientDrawable.Orientation.BR_TL;
        break;        
      }
      
      switch (gradientStyle) {
      case HORIZONTAL_SYMMETRIC:
      case VERTICAL_SYMMETRIC:
      case DIAGONAL_LEFT_SYMMETRIC:
      case DIAGONAL_RIGHT_SYMMETRIC:
      case HORIZONTAL:
      case VERTICAL:
      case DIAGONAL_LEFT:
      case DIAGONAL_RIGHT:
        int colors[] = new int[2];
        colors[0] = argb2gradient;
        colors[1] = gradArgb1;
        
        GradientDrawable grad = new GradientDrawable(orientation, colors);
        
        grad.setBounds(rect);
        // The clip is limited to the rect for this draw and the previous clip is restored.
        canvas.save();
        canvas.clipRect(rect);
        grad.draw(canvas);
        canvas.restore();

        break;
      }
    }
    return new Bounds();
  }

  public static Point measureOffset(View view, Typeface typeface) {
    // The offset depends only on the locale: 7x13 for Japanese, 5x13 for any other.
    Point retVal = TextWidth.isJapanese()
        ? new Point(7, 13) : new Point(5, 13);
    return retVal;
  }  
 
  public static Point negate(Point p) {
    return new Point(-p.x, -p.y);
  }
 
  /**
   * Converts the point in bounds from fromView's coordinates into oToView's, using both views'
   * window locations. For example, fromView at (100, 200), oToView at (40, 50) and the point (5,
   * 5) give (65, 155). The result replaces bounds.value with width and height set to 0.
   */
  public static void offsetBounds(Holder<Bounds> bounds, View fromView, View oToView) {
    
    int [] fromViewXY = new int[2];
    int [] toViewXY = new int[2];
    
    Bounds result = bounds.value;
    Point p = new Point(result.getX(), result.getY());
    
    fromView.getLocationInWindow(fromViewXY);
    oToView.getLocationInWindow(toViewXY);
    
    p = new Point(fromViewXY[0] - toViewXY[0] + p.x, 
        fromViewXY[1] - toViewXY[1] + p.y);
    
    bounds.value =new Bounds(p.x, p.y, 0, 0);
  }

  /**
   * Attaches a fresh ViewTag to a view that has none. A view that already has a tag trips the
   * assertion and keeps its tag, and a null view is ignored.
   */
  public static void initViewTag(View view) {
    if(view != null){
	  if (view.getTag() == null) {
	      view.setTag(new ViewTag());
	    } 
      else 
        CommonUtils.assertTrue(false);
	}
  }

  /**
   * Same as the full drawText, with isSelected false.
   */
  public static void drawText(Canvas canvas, Rect rect, int color, Typeface typeface, String text, boolean isMultiline, ContentAlignment alignment, boolean isGradiant, boolean isForeground, boolean isDisabled, boolean isMouseHover, boolean isPressed) {
    drawText(canvas, rect, color, typeface, text, isMultiline, alignment, isGradiant, isForeground, isDisabled, isMouseHover, isPressed, false);
  }
  
  /**
   * Draws the text in a fixed 17-pixel size. Only the color, typeface, multi-line flag and
   * alignment are read; the gradient, foreground, disabled, hover, pressed and selected flags are
   * not. Null or empty text draws nothing.
   */
  public static void drawText(Canvas canvas, Rect rect, int color, Typeface typeface, String text, boolean isMultiline, ContentAlignment alignment, boolean isGradiant, boolean isForeground,boolean isDisabled, boolean isMouseHover, boolean isPressed, boolean isSelected) {

    if(!TextUtils.isNullOrEmpty(text)){
      Paint paintObj = new Paint();
      paintObj.setTypeface(typeface);
      paintObj.setColor(color);
      canvas.save();
      // The clip is set to the full rect, and then the rect is inset by 2 pixels horizontally and
      // 4 vertically for the text. Because the caller's Rect object itself is changed, a caller
      // that reuses it sees the smaller rect.
      canvas.clipRect(rect);
      rect.inset(2, 4);
      int x = rect.left; 
      int y = rect.top;
      paintObj.setTextSize(17);
      
      x = computeXCoordinate(alignment, rect, text, paintObj);
      y = computeYCoordinate(alignment, rect, paintObj);
            
      if(!isMultiline){
        canvas.drawText(text,x,y,paintObj);
      }
      else{
        // Multi-line text always starts from the top of the rect, whatever the vertical alignment.
        // Text that fits the width is drawn as a single line.
        y= rect.top + (int)paintObj.getTextSize()/2;
        if((int)paintObj.measureText(text) < rect.width()){
          canvas.drawText(text,x,y,paintObj);
        }
        else{
          // Words are split on spaces and gathered until the next one would pass the width; that
          // line is drawn, y moves down by the font spacing, and a new line begins. For example,
          // in a 100-pixel rect three 40-pixel words fill two lines: two words on the first, one
          // on the second.
          String [] arrayLine = text.split(" ");
          StringBuilder resultText = new StringBuilder("");
          for (int i = 0; i < arrayLine.length; i++) {
            if((int)paintObj.measureText(resultText.toString())+(int)paintObj.measureText(arrayLine[i])>rect.width()){
              if(resultText.toString().endsWith(" ")){//Cut the last " " from the line
                resultText.deleteCharAt(resultText.toString().length()-1);
              }
              x = computeXCoordinate(alignment, rect, resultText.toString(), paintObj);
              canvas.drawText(resultText.toString(),x,y,paintObj);
              y += (int)paintObj.getFontSpacing();
              resultText=new StringBuilder("");
            }
            else{
              resultText.append(" ");
            }
            resultText.append(arrayLine[i]);
            // Once y passes the bottom of the rect, no further lines are gathered.
            if(y>rect.bottom){
              break;
            }
          }
          // The last gathered line is drawn only if it still starts above the bottom of the rect.
          if (resultText.toString().length()>0 && y<rect.bottom) {
            x = computeXCoordinate(alignment, rect, resultText.toString(), paintObj);
            canvas.drawText(resultText.toString(),x,y,paintObj);
          }
        }
      }
      canvas.restore();
    }    
  }

  /**
   * Gives the left x of the text for its horizontal alignment. For a rect from 10 to 110 and text
   * 40 pixels wide, the result is 10 for left, 70 for right and 60 - 20 = 40 for center. An
   * alignment not listed gives 0.
   */
  public static int computeXCoordinate(ContentAlignment alignment, Rect rect, String text, Paint paintObj) {
    int x;
    if(alignment == ContentAlignment.BottomLeft||
        alignment == ContentAlignment.MiddleLeft ||
        alignment == ContentAlignment.TopLeft){
      x = rect.left;
    }
    else if (alignment==ContentAlignment.BottomRight||
        alignment == ContentAlignment.MiddleRight ||
        alignment == ContentAlignment.TopRight){
      x=rect.right - (int)paintObj.measureText(text);
    }
    else if (alignment==ContentAlignment.BottomCenter||
        alignment == ContentAlignment.MiddleCenter||
        alignment == ContentAlignment.TopCenter ) {
      x=rect.centerX() - (int)paintObj.measureText(text) / 2;
    }
    else{
      x = 0;
    }
    return x;
  }
  
  /**
   * Gives the y that Canvas.drawText uses as the text baseline. With the size 17, half of it is 8
   * in integer math, so for a rect from 4 to 44 the result is 12 for top, 36 for bottom and 24 + 8
   * = 32 for middle. An alignment not listed gives 0.
   */
  public static int computeYCoordinate(ContentAlignment alignment, Rect rect, Paint paintObj) {
    int y;
    if(alignment == ContentAlignment.TopCenter||
        alignment == ContentAlignment.TopLeft ||
        alignment == ContentAlignment.TopRight){
      y = rect.top + (int)paintObj.getTextSize()/2;
    }
    else if(alignment == ContentAlignment.BottomCenter||
        alignment == ContentAlignment.BottomLeft||
        alignment == ContentAlignment.BottomRight ){
      y = rect.bottom - (int)paintObj.getTextSize()/2;
    }
    else if(alignment == ContentAlignment.MiddleLeft ||
        alignment == ContentAlignment.MiddleCenter||
        alignment == ContentAlignment.MiddleRight){
      y = rect.centerY() + (int)paintObj.getTextSize()/2;
    }
    else{
      y = 0;
    }
    return y;
  }

  /**
   * Sets or clears FLAG_KEEP_SCREEN_ON on the current activity's window, so the effect belongs to
   * that activity and not to a control.
   */
  public static void setKeepScreenOn(boolean val) {
    if(val)
      CoreApplication.getInstance().currentActivity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else
      CoreApplication.getInstance().currentActivity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
  
  /**
   * Only stores the gravity on the tag. setImageByName reads it back to key the image list it
   * loads.
   */
  public static void applyGravity(int gravity, View control) {
    ViewTag tag = ((ViewTag)control.getTag());
    tag.setGravity(gravity);
  }

  /**
   * Text views are returned as they are, and a GuiControl answers through isText, cast to
   * MgTextBox. Anything else gives null.
   */
  public static TextView asTextView(Object control) {
    TextView result = null;
    if (control instanceof TextView) {
      result = ((TextView)control);
    }
    else if (control instanceof GuiControl) {
      GuiControl mgControl = (GuiControl)control;
      result = (MgTextBox)mgControl.isText();
    }
    return result;
  }

  /**
   * Stores the normal link fore color in the tag's padding slot and the back color in its margin
   * slot; applyLinkColors reads those two slots for the state that is neither hovered nor visited.
   * A null color leaves its slot unchanged.
   */
  public static void setLinkColors(MgLinkLabel target, Integer linkForeColor, Integer linkBkgColor) {
    if (linkForeColor != null)
      ((ViewTag)target.getTag()).setPadding(linkForeColor);
    if (linkBkgColor != null)
      ((ViewTag)target.getTag()).setMargin(linkBkgColor);
  }

  /**
   * Stores the link fore and back colors on the tag through their own setters. A null color leaves
   * its value unchanged.
   */
  public static void setAlternateLinkColors(MgLinkLabel target, Integer linkForeColor, Integer linkBkgColor) {
    if (linkForeColor != null)
      ((ViewTag)target.getTag()).setLinkForeColor(linkForeColor);
    if (linkBkgColor != null)
      ((ViewTag)target.getTag()).setLinkBackColor(linkBkgColor);
  }

  /**
   * Records the visited state and repaints the label right away, so it switches to the visited
   * colors when both are set.
   */
  public static void setLinkVisited(MgLinkLabel target, boolean visited) {
    ((ViewTag)target.getTag()).setVisited(visited);
    applyLinkColors(target);
  }

  // Paints the link label with the colors of its current state.
  public static void applyLinkColors(MgLinkLabel target) {
    ViewTag tag = (ViewTag)target.getTag();
    boolean visited = tag.visited;
    // While hovered, the hover colors are painted only when both are set; otherwise the label
    // keeps the colors it has.
    if (tag.hovered) {
      if (tag.hoverForeColor != null && tag.hoverBackColor != null)
        paintLinkColors(target, tag.hoverForeColor, tag.hoverBackColor);
    }
    else {
      // Visited colors apply only when both are set. Otherwise a visited link is painted like an
      // unvisited one, from the padding and margin slots.
      if (visited && tag.visitedForeColor != null && tag.visitedBackColor != null) {
        paintLinkColors(target, tag.visitedForeColor, tag.visitedBackColor);
        return;
      }
      paintLinkColors(target, tag.padding, tag.margin);
    }
  }

  /**
   * A null color leaves that part of the label as it is. The fore color goes to the link text
   * color, not to the plain text color.
   */
  private static void paintLinkColors(MgLinkLabel target, Integer foreColor, Integer backColor) {
    if (foreColor != null)
      target.setLinkTextColor(foreColor.intValue());
    if (backColor != null)
      target.setBackgroundColor(backColor);
  }

  /**
   * TextView is checked first, so labels, text boxes, buttons and check boxes all take the font
   * through Font.applyTo. Group boxes, combo boxes and radio panels have their own setFont. A null
   * font, and any other view, change nothing.
   */
  public static void applyFont(View view, Font font) {
    if (font != null) {
      if (view instanceof TextView)
        font.applyTo((TextView)view);
      else if (view instanceof MgGroupBox)
        ((MgGroupBox)view).setFont(font);
      else if (view instanceof MgComboBox)
        ((MgComboBox)view).setFont(font);
      else if (view instanceof MgRadioPanel)
        ((MgRadioPanel)view).setFont(font);
    }
  }

  /**
   * Builds the subform view through getSubformViewFor, which requires its height-handling flag to
   * be true, and then tells FallbackEventHandler that the view was attached.
   */
  static View createSubformView(View control) {
    
    View subformView = getSubformViewFor(control,false,true);
    FallbackEventHandler.getInstance().onViewAttachedToParent(subformView);
    return subformView; 
  }

  /**
   * Acts only when the enabled state changes. The tag's scrollable flag follows the new state, and
   * view groups pass the state on to each child recursively. A child that already has the
   * requested state is skipped together with its own children.
   */
  public static void setControlEnabled(View view, boolean enabled) {
    if(view.isEnabled()!=enabled){
      if(view.getTag() instanceof ViewTag){
        if((ViewTag)view.getTag()!=null){
          ((ViewTag)view.getTag()).setScrollable(enabled);
        }
      }
      view.setEnabled(enabled);
      // A radio panel enables its buttons through its own method instead of through the child
      // recursion.
      if (view instanceof MgRadioPanel) 
        ((MgRadioPanel) view).setEnableRadioButtons(enabled);
      else if(view instanceof ViewGroup){
        for(int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
          View nextChild = ((ViewGroup)view).getChildAt(i);
          setControlEnabled(nextChild,enabled);
        }
      }
      refreshView(view);
      // A ColorTarget sets its current color again after the change, so its painted color is
      // redrawn for the new enabled state.
      if(view instanceof ColorTarget){
        ((ColorTarget) view).setColor(((ColorTarget) view).getColor());
      }
    }
  }

  /**
   * A hypertext button becomes a link label, which already carries a ViewTag from createLinkLabel.
   * Any other type becomes an MgButton created with the system-color-set flag of the color index
   * looked up in the application environment table. In both cases the button type is then written
   * to the tag, where getControlText reads it.
   */
  public static View createButton(ButtonType buttonType, Context context, int color) {
    View nativeControl;
    if (buttonType ==ButtonType.CTRL_BUTTON_HYPERTEXT) {
      nativeControl = ViewUtils.createLinkLabel(context);
      ((MgLinkLabel)nativeControl).setSingleLine(true);
    }
    else {
      MgColor mgColor = ClientManager.getEnvTable(TableSource.APPL_TBL).getBackgroundColor(color);
      
      nativeControl = new MgButton(context,  mgColor.getSystemColorSet());
      ((MgButton)nativeControl).setSingleLine(true);
      ButtonEventHandler.getInstance().attachListeners((MgButton)nativeControl);
      ((MgButton)nativeControl).setGravity(Gravity.CENTER);
      
      // Image buttons are set not to be image-only, so their text can still show next to the
      // image.
      if (buttonType==ButtonType.CTRL_BUTTON_IMAGE){
        ((MgButton)nativeControl).setImageOnly(false);
        
      }
      initViewTag(nativeControl);
      
      ((MgButton)nativeControl).setSingleLine(true);
    }
    ViewTag viewTag = ((ViewTag)nativeControl.getTag());
    viewTag.buttonType = buttonType;
    return nativeControl;
  }

  public static void setReadOnly(MgTextBox control, boolean readOnly) {
    control.setReadOnly(readOnly);
  }

  public static View createWebBrowser(Context context) {
    View browser = null;
    browser = new MgWebBrowser(context);
    WebBrowserEventHandler.getInstance().attachTouchListener((MgWebBrowser)browser);
    return browser;
  }
  
  /**
   * Inflates the unlimited-items table layout on the current activity, initializes it, sets it up
   * and builds a SwipeTableManager over it from the control, its children, the row count and the
   * start row. The table is then announced to TableEventHandler and its line dividers are turned
   * off.
   */
  public static View createTableControl(Control tableControl, ArrayList<Control> children, int rowCount, int startRow, Object itemLimit){
    TableControl view = null;
    
    // The item limit arrives as an Object, is cast to ItemLimit and is compared by reference with
    // UnlimitedItems.
    if((ItemLimit)itemLimit == ItemLimit.UnlimitedItems){
      view = (TableControlUnlimitedItems) ((CoreApplication.getInstance().currentActivity.getLayoutInflater()).inflate(R.layout.customtable,null));
      ((TableControlUnlimitedItems)view).initialize();
      ((TableControlUnlimitedItems) view).setup((TableControlUnlimitedItems)view, null);
      SwipeTableManager swipeTableManager = new SwipeTableManager((TableControlUnlimitedItems)view, tableControl, children, rowCount, startRow);
    }
    TableEventHandler.getInstance().onTableAttached(view);

    view.setShowLineDividers(false);
    return view;
    
  }

  public static MgRadioPanel createRadioPanel(Context context, Boolean isHorizotal) { 
    MgRadioPanel segment = new MgRadioPanel(context, isHorizotal);
    return segment;
  }

  public static void checkTextControl(Object control, Control c) {
    boolean isTextView = control instanceof TextView;
  }

  public static void setPasswordMode(MgTextBox control, boolean passwordMode) {
    if (passwordMode) {
      // The password variation is added to the current input type. The typeface is then reset to
      // the default, because setting a password input type switches a TextView to a monospace
      // face.
      int currentInputType = ((EditText)control).getInputType();
      ((EditText)control).setInputType(currentInputType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      
      ((EditText)control).setTypeface(Typeface.DEFAULT);
      
      ((EditText)control).setTransformationMethod(PasswordTransformationMethod.getInstance());
    } else {
      ((EditText)control).setTransformationMethod(null);
    }
  }

  /**
   * Runs only for an editable tag. The new text is measured in the control's typeface and compared
   * with the width of its drawing rect; text 250 pixels wide in a 200-pixel box, for example,
   * calls CallbackHub.notifyItemSelected for the control.
   */
  public static void checkTextOverflow(Control mgControl, TextView control, String newText) {
    ViewTag tag = (ViewTag)control.getTag();
    if (tag.isEditable()) {
      // measures the text with the same means that paint uses
      Point2 ret = GuiUtils.measureText(control.getTypeface(), newText, control);
      Rect nativeBounds = new Rect();
      control.getDrawingRect(nativeBounds);
      if (ret.getX() > nativeBounds.width()){
        CallbackHub.notifyItemSelected(mgControl);
      }
    }
  }

  /**
   * Creates a new subform view when isSame is false and marks its tag with the subform flag that
   * findEnclosingSubform looks for.
   */
  static View getSubformView(View dataContainer, boolean isSame) {
    View retVal = null;
    if(!isSame)
      retVal = createSubformView(dataContainer);
    
    ((ViewTag)retVal.getTag()).subform = true;
    return retVal;
  }

  /**
   * Moves and sizes the view to rect and stores the rect on the tag. Tables in row-height mode
   * first have their height cut to the header plus a whole number of rows. Tables and group boxes
   * also size their inner parts, and forms are not moved here.
   */
  public static void setBounds(View view, Rect rect, boolean applyNow) {
    boolean isTable = view instanceof TableControl;
    if (isTable) {
      TableControl table = (TableControl) view;
      // Row-height tables are cut down to a whole number of rows.
      if (getTableManager(table).getDisplayMode() == RowDisplayMode.RowHeight && table.visibleCount != 0) {
        int headerHeight = table.getTableHeaderLayout().getLayoutParams().height;
        // The body is whatever remains below the header, never less than 0.
        int bodyHeight = Math.max(0, rect.height() - headerHeight);
        int rowHeight;
        if (table.heightLocked) {
          rowHeight = table.getRowHeight();
          if (rowHeight > 0) {
            int rows = bodyHeight / rowHeight;
          }
        } else {
          int rowCount = table.visibleCount;
          if (rowCount > 0) {
            // For example, a 233-pixel rect with a 30-pixel header and 4 visible rows gives a
            // 203-pixel body and 50-pixel rows. The rect is then cut to 30 + 200 = 230 pixels,
            // dropping 3.
            rowHeight = bodyHeight / rowCount;
          } else {
            rowHeight = 0;
          }
        }
        // With a fixed row height, rowHeight comes from the table and is multiplied by
        // table.visibleCount, so the rows that would fit in the body are not used here.
        rect.bottom = rect.top + headerHeight + rowHeight * table.visibleCount;
        // The table's layout params must be RelativeLayout params. They are changed in place, and
        // written back with setLayoutParams only while the table has a parent.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) table.getLayoutParams();
        layoutParams.leftMargin = rect.left;
        layoutParams.topMargin = rect.top;
        layoutParams.width = rect.width();
        layoutParams.height = rect.height();
        if (view.getParent() != null) {
          table.setLayoutParams(layoutParams);
        }
        // The swipe-refresh layout gets the body height, without the trimming.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(rect.width(), bodyHeight);
        params.topMargin = 0;
        params.leftMargin = 0;
        table.getSwipeRefreshLayout().setLayoutParams(params);
      }
    }
    if (!(view instanceof MyForm)) {
      // The rect is moved by the zero point before it is used; that point is (0, 0), so it is not
      // shifted.
      Point point = getZeroPoint(view);
      rect.offset(point.x, point.y);
      if (view instanceof View) {
        if (isTable) {
          TableControl table = (TableControl) view;
          // Inside the table, the body gets the full width and the rect height minus the header,
          // and the header keeps its own height. Both are placed at (0, 0) with right and bottom
          // margins cleared, and then the table lays itself out again.
          Rect bodyRect = new Rect();
          int headerHeight = table.getTableHeaderLayout().getLayoutParams().height;
          bodyRect.right = rect.width();
          bodyRect.bottom = rect.height() - headerHeight;
          applyLayoutBounds(table.getSwipeRefreshLayout(), bodyRect);
          Rect headerRect = new Rect();
          headerRect.right = rect.width();
          headerRect.bottom = headerHeight;
          applyLayoutBounds(table.getTableHeaderLayout(), headerRect);
          table.updateLayout();
        }
        if (view instanceof MgGroupBox) {
          RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
          int right = rect.right;
          int left = rect.left;
          layoutParams.width = right - left;
          int bottom = rect.bottom;
          int top = rect.top;
          layoutParams.height = bottom - top;
          layoutParams.topMargin = top;
          layoutParams.leftMargin = left;
          MgGroupBox groupBox = (MgGroupBox) view;
          groupBox.setLayoutParams(layoutParams);
          // The group box is measured exactly at the new size right away, so its measured width
          // and height show the new bounds even before a layout pass.
          groupBox.measure(View.MeasureSpec.makeMeasureSpec(layoutParams.width, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(layoutParams.height, View.MeasureSpec.EXACTLY));
        }
        // Views without a parent keep their layout params as they are here; only their tag bounds
        // are updated.
        if (view.getParent() != null) {
          applyLayoutBounds(view, rect);
        }
      }
    }
    // Scroll views are the only views whose tag bounds are not updated.
    if (!(view instanceof ScrollView) && !(view instanceof HorizontalScrollView)) {
      setTagBounds(view, rect);
    }
  }

  /**
   * Writes the rect's size into the view's layout params and, when they support margins, its left
   * and top as margins with the right and bottom margins cleared. setLayoutParams then requests a
   * new layout. The view must already have layout params.
   */
  public static void applyLayoutBounds(View view, Rect rect) {
    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    layoutParams.width = rect.width();
    layoutParams.height = rect.height();
    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
      params.leftMargin = rect.left;
      params.topMargin = rect.top;
      params.rightMargin = 0;
      params.bottomMargin = 0;
    }
    view.setLayoutParams(layoutParams);
  }

  /**
   * A null view, or a view with no data row, gives false; otherwise the stored reference is
   * compared with equals.
   */
  public static boolean hasDataRow(View view, ControlRef controlRef) {
    boolean result = false;
    if (view == null) {
      return false;
    }
    ControlRef current = ((ViewTag)view.getTag()).getDataRow();
    return current != null ? current.equals(controlRef) : result;
  }
  
  // The following function is used in order to fit the drawable (Wallpaper)
  // to the ImageView size based on the image style;
  public static Drawable fitDrawable(BitmapDrawable draw, ImageStyle imageStyle, Point2 widthHeight) {

    // Scale-fill starts from null, so with no drawable, or with an unknown size, it returns null,
    // while every other style returns the drawable it was given.
    BitmapDrawable retVal = draw;
    if (imageStyle ==ImageStyle.CTRL_IMAGE_STYLE_SCALE_FILL) {
      retVal = null;
    }
    if (draw != null && widthHeight.getX()>0 && widthHeight.getY()>0){
      
      switch (imageStyle) {
      case CTRL_IMAGE_STYLE_SCALE_FIT:
      case CTRL_IMAGE_STYLE_DISTORTED:
      case CTRL_IMAGE_STYLE_TILED:
      case CTRL_IMAGE_STYLE_SCALE_FILL:
      case CTRL_IMAGE_STYLE_COPIED:
        // a new drawable keeps the copies from sharing state
        retVal = new BitmapDrawable(draw.getBitmap());
        if (draw.getBitmap() != null) {
          int density = draw.getBitmap().getDensity();
          retVal.setTargetDensity(density);
        }
        break;
      default:
        CommonUtils.assertTrue(false);
        break;
      }
    }
    
    return retVal;
  }

  /**
   * ImageViews get the drawable as their image content; any other view gets it as its background.
   * A null drawable clears whichever one it is.
   */
  private static void setDrawableOn(Object control, Drawable wallpaper) {    
    View view = null;
    
    if (control instanceof ImageView) {
      view = (ImageView)control;
      ((ImageView)view).setImageDrawable(wallpaper);
    }
    else if(control instanceof View){
      view = (View)control;
      view.setBackgroundDrawable(wallpaper);
    }
    
  }

  //Gives the computed scaled size of the image with it's style inside a View Object
  public static Point2 computeScaledSize(Drawable wallpaper, ImageStyle style, Point2 widthHeight) {
    Point2 size = new Point2();
    float absolutePPIX;
    float absolutePPIY;
    // A zero width or height in widthHeight returns the Point2 as it was constructed, without any
    // scaling.
    if(widthHeight.getX()!=0 && widthHeight.getY()!=0){
      int width = wallpaper.getIntrinsicWidth();
      int height = wallpaper.getIntrinsicHeight();
      // The intrinsic size is taken as 96-per-inch units and converted to device pixels; for
      // example, a 96-pixel-wide image on a 288-per-inch screen becomes 288 pixels.
      absolutePPIX = width*GuiUtils.getXPixelsPerInch()/96.0F;
      absolutePPIY = height*GuiUtils.getYPixelsPerInch()/96.0F;
      width =(int) absolutePPIX;
      height =(int) absolutePPIY;
      
      switch (style) {
      case CTRL_IMAGE_STYLE_COPIED:
        size.setX(width);
        size.setY(height);
        break;
      case CTRL_IMAGE_STYLE_DISTORTED:
      case CTRL_IMAGE_STYLE_TILED:
        size = widthHeight;
        break;
      case CTRL_IMAGE_STYLE_SCALE_FILL:
      case CTRL_IMAGE_STYLE_SCALE_FIT:
        // Scale-fit takes the smaller ratio and scale-fill the larger. For a 200 by 100 target and
        // a 100 by 100 image the ratios are 2 and 1, so fit gives 100 by 100 and fill gives 200 by
        // 200.
        float xScale = (float)widthHeight.getX() / width;
        float yScale = (float)widthHeight.getY() / height;
        float absoluteScale;
        if (style ==ImageStyle.CTRL_IMAGE_STYLE_SCALE_FIT)
          absoluteScale = Math.min(xScale, yScale);
        else
          absoluteScale = Math.max(xScale, yScale);
        int acrossGravity = Math.round(absoluteScale * width);
        int alongGravity = Math.round(absoluteScale * height);
        if (acrossGravity == 0 || alongGravity == 0)
          break;
        // Scale-fit is then clamped to the target on each axis. Distorted and tiled images take
        // the target size itself; the same Point2 object is returned.
        if (style ==ImageStyle.CTRL_IMAGE_STYLE_SCALE_FIT){
          acrossGravity = Math.min(widthHeight.getX(), acrossGravity);
          alongGravity = Math.min(widthHeight.getY(), alongGravity);
        }
        size = new Point2(acrossGravity,alongGravity);
        break;
      default:
        break;
      }
    }
    return size;
  }

  /**
   * The name is trimmed. A null or blank name returns null without calling ImageUtils.
   */
  public static BitmapDrawable loadBitmapDrawable(String imageName, int width, int height, ImageStyle imageStyle, boolean isGripped) {
    BitmapDrawable retVal = null;
    imageName = (imageName != null) ? imageName.trim() : null;
    if ((imageName != null) && (imageName.length() > 0))
        retVal = ImageUtils.getImage(imageName, false, width, height, imageStyle,isGripped);
    
    return retVal;
  }

  /**
   * A ButtonControl refreshes its own image. Buttons, tab controls and two-state buttons load the
   * image list for the name and the gravity stored on their tag, and apply it. Other controls are
   * left as they are. The view must carry a ViewTag.
   */
  public static void setImageByName(Object control, String imagName) {
    
    if(control instanceof ButtonControl){
      ButtonControl btnControl = (ButtonControl) control;
      btnControl.updateImage();
    }
    else if(control instanceof MgButton || control instanceof MgTabControl || control instanceof MgTwoStateButton){
      View view =  ((control instanceof View)?(View)control:null);
      ViewTag tag;
      ImageList imageList = null;
      
      tag = (ViewTag)view.getTag();
      imageList = loadImageList(imagName, tag.getGravity());
      applyImageList(view, imageList);
    }
  }

  /**
   * Image lists come from the ImageListLoader cache, keyed by name and gravity, so controls with
   * the same pair share one list. This sharing is why tintImageList works on a clone.
   */
  public static ImageList loadImageList(String imageName, int gravity) {
    ImageKey key = new ImageKey(imageName, gravity, false);
    return ImageListLoader.getInstance().getOrCreate(key);
  }
  
  @SuppressWarnings("deprecation")
  private static void applyDrawableStyle(BitmapDrawable drawable,ImageStyle imageStyle) {
    
    // Copied images keep their size at the top left, distorted images fill the bounds, and tiled
    // images repeat on both axes. Other styles leave the drawable unchanged.
    switch (imageStyle) {
    case CTRL_IMAGE_STYLE_COPIED:
      drawable.setGravity(android.view.Gravity.TOP | Gravity.LEFT);
      break;
    case CTRL_IMAGE_STYLE_DISTORTED:
      drawable.setGravity(Gravity.FILL);
      break;
    case CTRL_IMAGE_STYLE_TILED:
      drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      break;
    }
  }

  /**
   * A button stores the list and, when it is not empty, gets a tinted state list as its
   * background. The tint is the button's back color, or transparent when it has none. Tab
   * controls, two-state buttons and radio panels take the list through their own setters.
   */
  public static void applyImageList(View view, ImageList imageList) {
    
    if(view instanceof MgButton){
      MgButton mgButton = (MgButton) view;
      mgButton.images = imageList;
      refreshView(mgButton);

      if(imageList!=null && imageList.size()>0){
        int color = Color.TRANSPARENT;
        MgColor bgColor = ((MgButton) view).getBackColor();

        if(bgColor!=null)
          color =  ViewUtils.toArgb(bgColor, ViewUtils.alwaysTrue(view));
       
        mgButton.setBackgroundDrawable(tintImageList(imageList, color));
      }
    }
    else if(view instanceof MgTabControl){
      ((MgTabControl)view).setImageList(imageList);
    }
    else if(view instanceof MgTwoStateButton){
      ((MgTwoStateButton)view).setImageList(imageList);
    }
    else if(view instanceof MgRadioPanel){
      ((MgRadioPanel)view).setImageList(imageList);
    }
  }

  /**
   * A null color gives fully transparent 0. A transparent color gives 0 only when transparency is
   * allowed. A color with the system color set flag returns -2 instead of RGB values. Any other
   * color becomes opaque; for example, red 255, green 128 and blue 0 give 0xFFFF8000.
   */
  public static int toArgb(MgColor color, boolean allowTransparent) {
    if (color == null) {
      return Color.argb(0, 0, 0, 0);
    }
    int argb;
    if (color.isTransparent() && allowTransparent) {
      argb = Color.argb(0, 0, 0, 0);
    } else {
      if (color.getSystemColorSet()) {
        return -2;
      }
      argb = Color.rgb(color.getRed(), color.getGreen(), color.getBlue());
    }
    return argb;
  }

  /**
   * GradientStyle.NONE fills the rect with the plain background color; any other style paints the
   * gradient from argb1gradient to argb2gradient. The border is drawn last in both cases, and the
   * returned rect has the same coordinates as the one passed in.
   */
  public static Rect drawBackground(Canvas canvas, Rect rect, int backgroundColor,
      int borderColor, ControlDimension dimMode, Boolean drawBorder, boolean isGradient,
      int argb1gradient, int argb2gradient, GradientStyle gradientStyle) {

    if(gradientStyle==GradientStyle.NONE){

      Holder<Rect> h_rect = new Holder<Rect>(rect);
      fillRect(canvas, h_rect, new Holder<Integer>(backgroundColor), drawBorder);
      rect = h_rect.value;

    }else{
      drawGradientBackground(canvas,rect ,backgroundColor ,borderColor ,dimMode , drawBorder,isGradient,argb1gradient,argb2gradient,gradientStyle);
    } 
    drawDimensionBorder(canvas, rect, borderColor, dimMode,isGradient);
    return rect;
  }
  
  /**
   * Fills the rect with the fill color, then draws the border for the dimension mode. flag2 is
   * passed to drawDimensionBorder as its isFlag argument.
   */
  public static Rect drawFilledRect(Canvas canvas, Rect rect, int fillColor, int borderColor, ControlDimension dimMode,
      Boolean flag1, boolean flag2) {
    
    fillRect(canvas, new Holder<Rect>(rect), new Holder<Integer>(fillColor), flag1);
    
    drawDimensionBorder(canvas, rect, borderColor, dimMode,flag2);
    
    return rect;
  }

  /**
   * Fills the whole rect with a solid paint of the held color. The isFlag argument is not read.
   */
  public static void fillRect(Canvas canvas, Holder<Rect> h_rect, Holder<Integer> h_color, Boolean isFlag) {
    Paint paintObj = new Paint();
    Rect nativeBounds = h_rect.value;
    paintObj.setColor(h_color.value);
    // The clip is limited to this rect for the draw and the previous clip is restored.
    canvas.save();
    canvas.clipRect(nativeBounds);
    canvas.drawRect(nativeBounds, paintObj);
    canvas.restore();
  }

  public static void drawDimensionBorder(Canvas canvas, Rect rect, int borderColor, ControlDimension dimMode,
      boolean isFlag) {
    // The five listed modes all draw the same hairline stroke in the border color, and any other
    // mode draws no border.
    switch (dimMode) {
    case CTRL_DIM_2D:
    case CTRL_DIM_3D:
    case CTRL_DIM_3D_SUNKEN:
    case CTRL_DIM_WINDOWS:
    case CTRL_DIM_EMBOSS:
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        // The clip is grown by 2 pixels on each side before the stroke is drawn on the rect's own
        // edges, so the stroke is not cut off. The inset is then reversed, leaving the rect's
        // values as they were; for (10, 10, 110, 60) the clip is (8, 8, 112, 62).
        rect.inset(-2, -2);
        canvas.save();
        canvas.clipRect(rect);
        rect.inset(2, 2);
        canvas.drawRect(rect, paint);
        canvas.restore();
        break;
    default:
        break;
    }

  }

  public static void setClipped(View view, boolean value){
    ((ViewTag)view.getTag()).clipped = value;
  }

  public static void setChecked(MgTextBox control, boolean checked) {
    ((ViewTag)control.getTag()).checked = checked;
    
  }
  

  public static boolean isLineControl(Control control) {
    return control.getCtrlType() == ControlType.CTRL_TYPE_LINE;
  }

  /**
   * Maps each ContentAlignment to its vertical and horizontal parts. initAlignmentTables fills it
   * as the inverse of alignmentGrid.
   */
  public static class AlignmentPairMap extends Hashtable<ContentAlignment, AlignmentPair> { }
  

  public static class AlignmentPair {
    public HorizontalAlignment horizontal;
    public VerticalAlignment vertical;
    
    public AlignmentPair(VerticalAlignment v,HorizontalAlignment h){
      horizontal=h;
      vertical=v;
      
    }
  }

  /**
   * Positions of the state images inside an ImageList. tintImageList tints the SELECTED, DISABLE
   * and NORMAL slots and clears the others.
   */
  private enum ImageStateIndex {
    FOCUS(0),
    SELECTED(1),
    DISABLE(2),
    NORMAL(3),
    HOTTRACK(4),
    DEFAULT_BUTTON(5);
    
    
    private int index;   
    ImageStateIndex(int index){
         this.index=index;
         getInstances().put(index, this);
    }
    
    /**
     * The map has no initializer, so the entries the constructors put in while the constants are
     * created are not reset when the enum's static fields are initialized afterwards.
     */
    private static SparseArray<ImageStateIndex> instances;
    private static SparseArray<ImageStateIndex> getInstances() {
      if(instances==null) {
            synchronized (ImageStateIndex.class) {
                if(instances==null) 
                  instances = new SparseArray<ImageStateIndex>();
            }
        }
        return instances;
    }

    public  int getIndex() {
      return index;
    }

  }

  /**
   * A combo box keeps the array and loads it, a tab control uses it as the order of its pages, and
   * a radio panel gets a growable ArrayList copy, since Arrays.asList returns a fixed-size list.
   * Other views ignore the items.
   */
  public static void setItemsFor(View view, String[] items) {
    if (view instanceof MgComboBox) {
      MgComboBox mgComboBox = (MgComboBox) view;
      mgComboBox.items = items;
      mgComboBox.setItems(items);
    }
    else if (view instanceof MgTabControl) {
      MgTabControl mgTabControl = (MgTabControl)view;
      mgTabControl.setTabPageOrder(items);
    }
    else if (view instanceof MgRadioPanel) {
      MgRadioPanel mgRadioPanel = (MgRadioPanel)view;
      List<String> listItems = Arrays.asList(items);
      ArrayList<String> arrayListItems = new ArrayList<String>(items.length);
      arrayListItems.addAll(listItems);
      mgRadioPanel.setItems(arrayListItems);
    }
  }

  /**
   * Only CHECKED counts as checked; every other state, including an indeterminate one, gives
   * false.
   */
  public static boolean isCheckedState(CheckState2 checkState) {
    boolean checked;
    switch (checkState) {
    case CHECKED:
      checked = true;
      break;
    default:
      checked = false;
    }
    return checked;
  }

  public static void setCheckedWithoutListener(CompoundButton button, boolean isChecked) {
    
    // Runs only when the state differs. The listener is removed so that this programmatic change
    // does not reach the click handling, and then it is put back. A button type without a listener
    // in getCheckListener ends up with none.
    if(button.isChecked()!=isChecked){
      button.setOnCheckedChangeListener(null);
      button.setChecked(isChecked);
      button.setOnCheckedChangeListener(getCheckListener(button));
    }
  }

  /**
   * Check boxes and switches share checkedChangeListener, and two-state buttons use
   * checkedChangeListenerSimple. Any other button gets null.
   */
  public static CompoundButton.OnCheckedChangeListener getCheckListener(CompoundButton button) {
    if(button instanceof MgCheckBox || button instanceof SwitchControl){
      return ButtonEventHandler.getInstance().checkedChangeListener;
    }else if (button instanceof MgTwoStateButton){
      return ButtonEventHandler.getInstance().checkedChangeListenerSimple;
    }
    return null;
  }

  private static AlignmentPairMap alignmentPairs;
  private static ContentAlignment[][] alignmentGrid;
  static{
    new Hashtable<ContentAlignment, AlignmentPair>();
    // Both alignment tables are filled when the class loads, before any resolveAlignment call can
    // read them.
    initAlignmentTables();
  }
  
  /**
   * Keeps the control's horizontal alignment and replaces its vertical one. The grid's rows run
   * top, middle, bottom and its columns left, center, right, and getValue() - 1 is the index, so
   * values 1 to 3 pick them in that order. For example, TopLeft with a bottom vertical alignment
   * becomes BottomLeft.
   */
  public static ContentAlignment resolveAlignment(Object control, VerticalAlignment vertical) {
  
    ContentAlignment currentAlignment = getAlignment(control);
    AlignmentPair pair = alignmentPairs.get(currentAlignment);
    return alignmentGrid[vertical.getValue()-1][pair.horizontal.getValue()-1];
  }
  
  /**
   * Only GuiControl objects take a dimension mode, converted from the int with
   * ControlDimension.fromValue; other controls are ignored.
   */
  public static void applyDimMode(Object control, int dimMode) {
    if(control instanceof GuiControl)
      ((GuiControl)control).setDimMode(ControlDimension.fromValue(dimMode));
      
  }

  /**
   * Keeps the control's vertical alignment and replaces its horizontal one in the same way; for
   * example, MiddleLeft with a right horizontal alignment becomes MiddleRight.
   */
  public static ContentAlignment resolveAlignment(Object control, HorizontalAlignment horizontal) {
   
    ContentAlignment currentAlignment = getAlignment(control);
    AlignmentPair pair = alignmentPairs.get(currentAlignment);
    return alignmentGrid[pair.vertical.getValue()-1][horizontal.getValue()-1];
  }

  /**
   * The table manager is the format object on the table's tag. A table without a tag gives null.
   */
  public static TableManager getTableManager(TableControl table) {
    ViewTag tag = (ViewTag)table.getTag();
    if (tag != null) {
      return (TableManager)tag.getFormat();
    }
    return null;
  }
  
  /**
   * Sets the gravity that matches the alignment and stores the alignment under
   * R.id.ContentAlignment for getAlignment to read back. GuiControl objects take it through
   * setAlignment, and any other type trips the assertion.
   */
  public static void applyAlignment(Object control, ContentAlignment alignment) {

    if(control instanceof GuiControl){
      ((GuiControl)control).setAlignment(alignment);
    }else if (control instanceof MgTextBox) {
      ((MgTextBox)control).setGravity(alignment.toGravity());
      ((MgTextBox)control).setTag(R.id.ContentAlignment,(ContentAlignment)alignment);
    } else if (control instanceof MgLabel) {
      ((MgLabel)control).setGravity(alignment.toGravity());
      ((MgLabel)control).setTag(R.id.ContentAlignment,(ContentAlignment)alignment);
    } else if (control instanceof MgButton){
      ((MgButton)control).setGravity(alignment.toGravity());
      ((MgButton)control).setTag(R.id.ContentAlignment,(ContentAlignment)alignment);
    }
    else if (control instanceof MgCheckBox || control instanceof SwitchControl ) {
      ((CompoundButton)control).setGravity(alignment.toGravity());
      ((CompoundButton)control).setTag(R.id.ContentAlignment,(ContentAlignment)alignment);
    }
    else if (control instanceof MgTwoStateButton) {
      ((MgTwoStateButton)control).setGravity(alignment.toGravity());
      ((MgTwoStateButton)control).setTag(R.id.ContentAlignment,(ContentAlignment)alignment);
    }
    else if (control instanceof MgLinkLabel) {
      ((MgLinkLabel)control).setGravity(alignment.toGravity());
      ((MgLinkLabel)control).setTag(R.id.ContentAlignment,(ContentAlignment)alignment);
    }else{
      CommonUtils.assertTrue(false);
    }
  }

  public static StateListDrawable tintImageList(ImageList imageList, int color) {
    
       // The ImageList is shared through the cache, so a copy of it is tinted.
       imageList = (ImageList) imageList.clone();
       for(int i = 0; i < imageList.size(); i++){
         // Only the SELECTED, DISABLE and NORMAL slots are used by the StateListDrawable below;
         // these are repainted over the solid color, and every other slot is cleared to null.
         if(i==ImageStateIndex.SELECTED.getIndex()||i==ImageStateIndex.DISABLE.getIndex()||i==ImageStateIndex.NORMAL.getIndex()){
           // Each used slot must hold a BitmapDrawable. A new bitmap of the same size and config
           // is filled with the color and the original is drawn over it, so its transparent pixels
           // show the color.
           BitmapDrawable tempdrawable = (BitmapDrawable) imageList.get(i);
           Bitmap    bmp = tempdrawable.getBitmap();
           Bitmap  myTint = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
           Canvas  c = new Canvas(myTint);
           c.drawColor(color);
           c.drawBitmap(bmp, 0,0, null);
           BitmapDrawable drawableResult = new BitmapDrawable(myTint);
           drawableResult.setTargetDensity(myTint.getDensity());
           imageList.set(i, drawableResult);
         }
         else{
           BitmapDrawable tempDrawable = (BitmapDrawable) imageList.get(i);
           if(tempDrawable != null){
             // The bitmap is not recycled, since the cached ImageList still holds this drawable.
             imageList.set(i, null);
           }
         }
       }
         
       // The first state that matches wins, so a pressed button shows the SELECTED image before
       // the enabled check is reached. Enabled buttons show NORMAL and disabled ones show DISABLE.
       StateListDrawable d = new StateListDrawable();
       d.addState(new int[] {android.R.attr.state_pressed}, imageList.get(ImageStateIndex.SELECTED.getIndex()));
       d.addState(new int[] {android.R.attr.state_enabled}, imageList.get(ImageStateIndex.NORMAL.getIndex()));
       d.addState(new int[] { -android.R.attr.state_enabled },imageList.get(ImageStateIndex.DISABLE.getIndex()));
       
       return d;
  }
  
  
  /**
   * Turns a touch on view into the points reported to ClientManager.setClickProps, together with
   * the name of the reference's screen control. The composite point stays (1, 1) unless it is
   * replaced below, and a null screen gives an empty name.
   */
  public static void handleTouch(ControlRef controlRef, View view, MotionEvent event) {
    ControlRegistry registry = ControlRegistry.getInstance();
    Point pointToProcess = new Point((int)event.getX(), (int)event.getY());
    Point composite = new Point(1, 1);
    Point cursorPoint = new Point(0, 0);
    Control compositeB = controlRef.getScreen();
    ControlData control = controlRef.getForm();
    
    boolean isSubForm = compositeB != null && compositeB.isSubform();
    

    String formControlName = (compositeB == null ? "" : compositeB.getName());
     // For a screen control that is not a radio, when the registry holds a different view at the
     // reference's position, the touch point is converted into that view's coordinates.
     if (compositeB != null && !compositeB.isRadio()){
      Object element = registry.getAt(compositeB, controlRef.getPosition());
      if (element != view && element instanceof View) {
        Bounds inResult = new Bounds(pointToProcess.x, pointToProcess.y, 0, 0);
        Holder<Bounds> h_inResult=new Holder<Bounds>(inResult);
        
        ViewUtils.offsetBounds(h_inResult, view, (View)element);
        pointToProcess = new Point(h_inResult.value.getX(), h_inResult.value.getY());      
      }      
    }
    // When the reference carries no form data and is not a subform, the touched point becomes the
    // composite point, except on tab controls. The point is then converted into the enclosing
    // subform, or else into the view registered for the control's event handler; when neither is
    // found, the point is kept as it is.
    if (control == null && !isSubForm) {
      compositeB.getEventHandler();
      if(!(view instanceof MgTabControl)){
        composite = new Point(pointToProcess.x, pointToProcess.y);
      }
      ControlView parent;
      parent = findEnclosingSubform(view);
      if (parent == null)
        parent = (ControlView)registry.get(compositeB.getEventHandler());
      Bounds inResult = new Bounds(pointToProcess.x, pointToProcess.y, 0, 0);
      Holder<Bounds> h_inResult=new Holder<Bounds>(inResult);
     
      if(parent != null){
        ViewUtils.offsetBounds(h_inResult, view, (View)parent);
      }
        
      cursorPoint.x = h_inResult.value.getX();
      cursorPoint.y = h_inResult.value.getY();
      pointToProcess = cursorPoint;
    }
    else if (isSubForm) {
      compositeB.getEventHandler();
    }
    ClientManager.setClickProps(formControlName, composite.x, composite.y, pointToProcess.x, pointToProcess.y);
    
  }

  /**
   * For each index i, column i and the column at index pushButtons[i] are given to
   * manager.moveItem, destination first. pushButtons must not be longer than the number of
   * columns.
   */
  public static void applyColumnValues(TableManager manager,
      int[] pushButtons) {
    for (int i = 0; i < pushButtons.length; i++) {
      int value = pushButtons[i];
      TableColumnHeader columnWrapper = manager.getColumn(i);
      TableColumnHeader destination = manager.getColumn(value);
      manager.moveItem(destination, columnWrapper);
    }
  }

  /**
   * For each column i, setFlag is called with pushButtons[i] and false, and columns for which
   * isEnabled3 is true also take the value into their value control.
   */
  public static void toggleColumns(TableManager manager,
      int[] pushButtons) {
    for(int i = 0; i < pushButtons.length; i++){
      int value = pushButtons[i];
      TableColumnHeader columnWrapper = manager.getColumn(i);
      columnWrapper.setFlag(value, false);
      if(columnWrapper.isEnabled3()){
        columnWrapper.getValueControl().setValue(value);
      }
    }

  }

  /**
   * Collects the column numbers of the header cells marked as push buttons, in the order of the
   * manager's column list.
   */
  public static Integer[] getSelectedItems(TableManager manager) {
    ArrayList<Integer> selectedItems = new ArrayList<Integer>();
    for(TableCellView view : manager.getColumnList()){
      if(view.isPushButton()){
        selectedItems.add(((TableColumnHeader)view).getColumn());
      }
    }
    return selectedItems.toArray(new Integer[selectedItems.size()]);
  }

  /**
   * Stores the drawable, path and image style on the view's tag, where applyWallpaper reads them
   * back. Non-views and views without a tag are left unchanged.
   */
  public static void setImageOn(Object control, BitmapDrawable drawable, String imagePath, ImageStyle imageStyle) {
    ViewTag tag = null;
    View view = (control instanceof View) ? (View)control : null;
    if (view != null) {
      tag = (ViewTag)view.getTag();
    }
    if (tag != null) {
      tag.setBackground(drawable);
      tag.setName(imagePath); // the name GuiUtils.updateBackground loads the image by
      tag.setContainer(imageStyle);
    }
  }

  /**
   * The image is stored first, on the GuiControl or on the view's tag, so the later step can read
   * it. Windows-style controls then load an image list by name, and others get the stored image as
   * wallpaper.
   */
  public static void applyImageToView(BitmapDrawable drawable, String imagePath, boolean windowsControl, Object control, ImageStyle imageStyle) {
   
    if(control instanceof GuiControl)
      ((GuiControl) control).setImage(imagePath,drawable,imageStyle);
    else
      ViewUtils.setImageOn(control, drawable, imagePath,  imageStyle);
    
    if (windowsControl) {
      ViewUtils.setImageByName(control, imagePath);
    } else {
      ViewUtils.applyWallpaper(control);
    }
  
  }

  public static void setSelectedSegment(MgRadioPanel mgRadioPanel,
      int selectedIndex) {
    mgRadioPanel.setSelectedSegmentIndex(selectedIndex);
  }

  /**
   * true gives "1" and false gives "0".
   */
  public static String booleanToText(boolean val) {
    return val ? "1" : !val ? "0" : "";
  }

  /**
   * Asserts that heightHandle is true, then creates a Subform on the current activity around
   * dataContainer together with the wallpaper view that applyWallpaper later paints through
   * getWallpaper. isSame is not read.
   */
  static View getSubformViewFor(View dataContainer, boolean isSame, boolean heightHandle) {
    CommonUtils.assertTrue(heightHandle);
    ControlView subform = new Subform(CoreApplication.getInstance().currentActivity, dataContainer);
    subform.createWallpaper();
    ControlViewHolder resultKeeping=new ControlViewHolder(subform);
    return subform;
  }

  public static boolean isNullView(View nativeControl) {
    return nativeControl == null;
  }

  public static View identity(View nativeControl) {
    return nativeControl;
  }

  public static boolean alwaysTrue(Object control) {
    return true;
  }

  /**
   * A control may draw no background of its own unless it is an input control, which always
   * paints its field.
   */
  public static boolean isTransparentControl(ControlBase control) {
    return control != null && !control.isInputControl();
  }

  /**
   * An opaque text box gets its own background back; a transparent one draws none.
   */
  public static void setOpaque(MgTextBox control, boolean opaque) {
    // The transparent flag is set before the background changes. An opaque box gets its default
    // background back and refreshes it, and a transparent one gets a transparent background color.
    control.setTransparent(!opaque);
    if (opaque) {
      control.setBackground(control.getDefaultBackground());
      control.refreshBackground();
    } else {
      control.setBackgroundColor(Color.TRANSPARENT);
    }
  }

  public static void setWordWrap(MgTextBox control, boolean wrap) {
    ((ViewTag) control.getTag()).wrap = wrap;
    control.setHorizontallyScrolling(!wrap);
  }

  /**
   * The view is kept at least as large as the laid out content, so an enclosing scroll view can
   * scroll to all of it.
   */
  public static void setAutoScrollMinSize(View view, Rect rect) {
    view.setMinimumWidth(rect.width());
    view.setMinimumHeight(rect.height());
  }

  public static void setBackgroundAlpha(View view, boolean opaque) {
    Drawable background = view.getBackground();
    if (background != null) {
      // mutate() gives this view its own drawable state, so the alpha of 255 or 0 does not reach
      // other views sharing the same drawable.
      background.mutate().setAlpha(opaque ? 255 : 0);
    }
  }

  /**
   * Records on the tag whether the control's value was modified. Views without a tag are ignored.
   */
  public static void setModified(View view, boolean modified) {
    ViewTag tag = (ViewTag) view.getTag();
    if (tag != null) {
      tag.setDirty(modified);
    }
  }

  /**
   * With CR allowed, Enter adds a new line instead of ending the edit.
   */
  public static void setMultilineAllowCr(MgTextBox control, boolean allowCr) {
    int inputType = control.getInputType();
    // Only the multi-line flag changes, and the other input type bits stay. For example,
    // TYPE_CLASS_TEXT (0x1) becomes 0x20001 with CR allowed and goes back to 0x1 without it.
    if (allowCr)
      control.setInputType(inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    else
      control.setInputType(inputType & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
  }

  /**
   * Returns the view's ViewTag, or null when none has been attached yet.
   */
  public static ViewTag getViewInfo(View view) {
    return (ViewTag) view.getTag();
  }

  public static void registerContextMenus(MyForm form) {
    // The form is registered for a context menu only when its context is an Activity.
    if (form.getContext() instanceof Activity) {
      ((Activity) form.getContext()).registerForContextMenu(form);
    }
  }

  public static boolean isVirtual(FormControl control) {
    return control.isVirtual();
  }

  /**
   * Puts the panel's selected index on its tag, where the value of the choice is read.
   */
  public static void setChoiceSuggestedValue(MgRadioPanel panel, boolean refresh) {
    // The index is written as text, so an unselected panel (index -1) stores "-1".
    setTagValue(panel, String.valueOf(panel.getSelectedSegmentIndex()));
    if (refresh) {
      refreshView(panel);
    }
  }

  /**
   * Marks the text box as being in a selection, keeping the text the selection started on.
   */
  public static void markSelection(ControlBase control, MgTextBox textBox, String text) {
    ViewTag tag = (ViewTag) textBox.getTag();
    tag.selected = true;
    tag.caption = text;
  }

  /**
   * Asks for a new placement layout of a form; other views are simply laid out again.
   */
  public static void invalidateLayout(View view) {
    if (view instanceof MyForm)
      ((MyForm) view).postPlacementLayout();
    else if (view != null)
      view.requestLayout();
  }

  public static void refreshView(View view) {
  }
  
  private static void initAlignmentTables() {

    alignmentGrid = new ContentAlignment[3][3];
    alignmentGrid[0][0] = ContentAlignment.TopLeft;
    alignmentGrid[0][1] = ContentAlignment.TopCenter;
    alignmentGrid[0][2] = ContentAlignment.TopRight;
    alignmentGrid[1][0] = ContentAlignment.MiddleLeft;
    alignmentGrid[1][1] = ContentAlignment.MiddleCenter;
    alignmentGrid[1][2] = ContentAlignment.MiddleRight;
    alignmentGrid[2][0] = ContentAlignment.BottomLeft;
    alignmentGrid[2][1] = ContentAlignment.BottomCenter;
    alignmentGrid[2][2] = ContentAlignment.BottomRight;

    alignmentPairs = new AlignmentPairMap();
    alignmentPairs.put(ContentAlignment.BottomCenter,new AlignmentPair(VerticalAlignment.BOTTOM,HorizontalAlignment.CENTER));
    alignmentPairs.put(ContentAlignment.BottomLeft, new AlignmentPair(VerticalAlignment.BOTTOM,HorizontalAlignment.LEFT));
    alignmentPairs.put(ContentAlignment.BottomRight,new AlignmentPair(VerticalAlignment.BOTTOM,HorizontalAlignment.RIGHT));
    alignmentPairs.put(ContentAlignment.MiddleCenter,new AlignmentPair(VerticalAlignment.CENTER,HorizontalAlignment.CENTER));
    alignmentPairs.put(ContentAlignment.MiddleLeft, new AlignmentPair(VerticalAlignment.CENTER,HorizontalAlignment.LEFT));
    alignmentPairs.put(ContentAlignment.MiddleRight,new AlignmentPair(VerticalAlignment.CENTER,HorizontalAlignment.RIGHT));
    alignmentPairs.put(ContentAlignment.TopCenter,new AlignmentPair(VerticalAlignment.TOP,HorizontalAlignment.CENTER));
    alignmentPairs.put(ContentAlignment.TopLeft, new AlignmentPair(VerticalAlignment.TOP,HorizontalAlignment.LEFT));
    alignmentPairs.put(ContentAlignment.TopRight,new AlignmentPair(VerticalAlignment.TOP,HorizontalAlignment.RIGHT));   

  }

  /**
   * An index outside 0 to items.length - 1 selects -1, meaning nothing. With 3 items, for example,
   * index 5 clears the selection. The tag value is then set from the position the combo box
   * reports afterwards. items must be set, as setItemsFor does.
   */
  public static void selectComboItem(MgComboBox view, int index) {
    if (index >= 0  && index < ((MgComboBox)view).items.length)
      view.selectItem(index,true,false);
    else
      view.selectItem(-1, true,false);
    setTagValue(view, Integer.toString(view.getSelectedItemPosition()));
  }

  /**
   * The value is joined to an empty string, so a null value is stored as the text "null".
   */
  public static void setTagValue(View view, String value) {
    ViewTag tag = (ViewTag)(view).getTag();
    tag.setTag(""+value);
  }

  public static View asForm(Object nativeControl) {
   if (nativeControl instanceof MyForm) {
     return ((View)nativeControl);
   }
   return null;
    
  }

  /**
   * Each '&' is dropped unless the character before it was a dropped '&', so a doubled "&&" keeps
   * one. For example, "&File" gives "File" and "A&&B" gives "A&B".
   */
  public static String stripAmpersand(String string) {
    StringBuilder shortened = new StringBuilder(string.length());
    boolean atAmpersand = false;
    for (int i = 0; i < string.length(); i++) {
        char c = string.charAt(i);
        if (c == '&' && !(c == '&' && atAmpersand)) {
            atAmpersand = true;
        }
        else {
            shortened.append(c);
            atAmpersand = false;
        }
    }
    return shortened.toString();
  }

  /**
   * The form's context must be an Activity. Portrait and landscape lock the orientation, and any
   * other value lets the sensor choose among all four orientations.
   */
  public static void setScreenOrientation(MyForm form,
      ScreenOrientation screenOrientation)  {
    switch(screenOrientation){
    case PORTRAIT: 
       ((Activity)form.getContext()).setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
      break;
    case LANDSCAPE: 
      ((Activity)form.getContext()).setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
     break;
    default:
      ((Activity)form.getContext()).setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);   
      break;
      
    }
    
    
  }

  /**
   * Locks the activity to the orientation it is shown in now. It is derived from the display
   * rotation and the device's natural orientation, and portrait is kept when no case below
   * applies.
   */
  public static void applyOrientation(Activity currentActivity) {
    int rotation;
    //For devices with natural orientation of landscape 
    //the combination of screen orientation and display rotation
    //is opposite to devices with natural orientation of portrait.
    int natualOrientation = GuiUtils.getNaturalOrientation(currentActivity); 
    currentActivity.getRequestedOrientation();
    
    rotation = ((WindowManager) currentActivity
    .getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay()
    .getRotation();

    int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    // On a naturally portrait device, rotation 0 stays portrait, 90 gives landscape, 180 gives
    // reverse portrait, and any other rotation gives reverse landscape.
    if (natualOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
      if (rotation != Surface.ROTATION_0) {
        if (rotation == Surface.ROTATION_90)
          screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        else if (rotation == Surface.ROTATION_180)
          screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        else
          screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
      }
    }
    else if (rotation == Surface.ROTATION_0) {
      // On a naturally landscape device, rotation 0 gives landscape, 90 gives reverse portrait and
      // 180 gives reverse landscape; the remaining rotation keeps portrait.
      screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
    else if (rotation == Surface.ROTATION_90) {
      screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    }
    else if (rotation == Surface.ROTATION_180) {
      screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }
    
    currentActivity.setRequestedOrientation (screenOrientation); 
  }


}
