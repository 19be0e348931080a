/*
 * Models a control drawn in an Android view. It stores text, colors, font, image, alignment and
 * flags, and most setters tell onLayoutChanged whether the value changed. create picks a subclass
 * from the GUI command. It binds that subclass to a ScrollableTableLayout row item when the view's
 * wrapper is a TableManager, otherwise to a TabPageAdapter, and uses that object as both delegate
 * and node. Table-bound controls find their cell view through the table's ListView. applyLayout,
 * applyViewState and applyColor push the stored state onto a view, and the draw methods paint
 * background and text onto a canvas.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.ContentAlignmentEnum;
import com.prirara.java.elemnts.Font;
import com.prirara.java.elemnts.Point2;
import com.torrazo.controls.ColorConsumer;
import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.TableControlUnlimitedItems;
import com.torrazo.controls.TableRowInfo;
import com.torrazo.unipaas.env.Font2;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiCommand;
import com.torrazo.unipaas.gui.ControlDimension;
import com.torrazo.unipaas.gui.GradientStyle;
import com.torrazo.unipaas.gui.ImageStyle;

import Controls.com.torrazo.support.ColorTarget;
import Controls.com.torrazo.support.Paintable;
import app.data.query.Control;
import com.torrazo.unipaas.management.gui.ControlBase;
import app.bridge.ClientManager;
import app.common.CommonUtils;
import app.common.Margins;
import app.view.CachedView;
import app.view.ViewWrapperBase;
import app.layout.DelegatingItem;
import app.layout.Placement;
import app.layout.PlacementHost;

public abstract class GuiControl extends DelegatingItem implements Paintable, ColorTarget, ColorConsumer {

    protected String        hint;

    public Margins particularMarginsHandler;

    protected Drawable      background;

    protected String        accessibilityText;

    private BitmapDrawable  bitmap;

    /**
     * Returned by getColor and set by setColor; applyLayout and draw2 use it as the foreground
     * color.
     */
    private com.torrazo.unipaas.env.MgColor  backColor;

    private boolean         readOnly;

    private boolean         italic;

    /**
     * Set through setBackgroundColor and read by isBrowser; while non-null, refreshBackground
     * raises a layout change and applyColor may install the background drawable.
     */
    private MgColor           borderColor;

    private String          imageKey;

    private ImageStyle        imageSource;

    private boolean         enabled;
	
	/**
	 * Holds the inverse of the visible flag; getEventHandler returns it as is.
	 */
	private boolean         hidden;

    private String          text;

    private Font            font;

    protected View          view;

    protected CachedView node;

    protected Drawable      overlay;

    private ControlBase   controller;

    private int             fontSize;

    private int             styleId;

    private boolean         opaque         = false;

    /**
     * ARGB value returned by isCheckbox; resolveColor returns it unless the transparent case
     * applies.
     */
    private int             colorValue     = 0;

    private boolean         wordWrap;

    private boolean         autoSize;

    protected Drawable    border         = null;

    private ControlDimension  dimMode        = ControlDimension.CTRL_DIM_NO_BORDER;

    private ContentAlignmentEnum.ContentAlignment alignment;

    private boolean         dimensionsEnabled = true;

    /**
     * Together with ViewUtils.isTransparentControl, makes resolveColor(true) return fully
     * transparent black.
     */
    public boolean        transparent = false;

    private boolean         multiline;

    private boolean         multilineAllowCr;

    private boolean         defaultColors  = true;

    public GuiControl(Control controller, View view) {
        // Control's one concrete kind is ControlBase.
        this.controller = (ControlBase) controller;
        this.view = view;

        // Placement starts with empty bounds.
        this.placement = new Placement(new Bounds());

        // When built through create, this constructor and its setters run before create assigns
        // delegate and node.
        isDatePicker();
        this.setAutoSize(true);
        // enabled and autoSize both start false, so these two calls report a change.
        this.setEnabled(true);
        text = null;
        // onIndexChanged is empty here; a subclass override runs during construction, before that
        // subclass's field initializers.
        onIndexChanged(-1);
        new Margins();
    }

    public void isTabContainer() {
        // Clears the registry slot keyed by this control's screen control and its getCtrlType
        // value.
        ControlRegistry.getInstance().clearSlot(controller, getCtrlType());
    }

    /**
     * Returns the enabled flag, as isCreatable does.
     */
    public boolean isContainer() {
        return enabled;
    }

    public boolean isCreatable() {
        return enabled;
    }

    public Font isDotnet() {
        return font;
    }

    public ControlBase isFrameForm() {
        return controller;
    }

    public String isFrameSet() {
        return imageKey;
    }

    public ImageStyle isGroup() {
        return imageSource;
    }

    public int isImage() {
        return fontSize;
    }

    public int isLabel() {
        return styleId;
    }

    public boolean isLine() {
        return dimensionsEnabled;
    }

    public boolean isList() {
        return opaque;
    }

    public boolean isRadio() {
        return wordWrap;
    }

    public BitmapDrawable isRichEdit() {
        return bitmap;
    }

    public boolean isRichText() {
        return readOnly;
    }

    public boolean isComboOrList() {
        return italic;
    }

    public ControlDimension isLayoutContainer() {
        return dimMode;
    }

    public String isSubform() {
        return text;
    }

    public String getAccessibilityText() {
        return accessibilityText;
    }

    /**
     * Temporarily forces the border color resolved, reads the background, then restores the old
     * flag; each flip calls refreshBackground, so this getter raises two layout changes.
     */
    public Drawable isTable() {
        if (isBrowser() != null) {
            boolean oldResolved = isBrowser().getResolved();
            isBrowser().setResolved(true);
            refreshBackground();
            Drawable ret = isButton();
            isBrowser().setResolved(oldResolved);
            refreshBackground();
            return ret;
        }
        return null;
    }

    public View isText() {
        // Only controls with a node, as create always assigns, look up a cell view; any other
        // returns null.
        if (node != null) {
            // Assumes the tag wrapper is an TableManager whose table is a
            // TableControlUnlimitedItems; any other wrapper throws a ClassCastException here.
            ListView scroller = ((TableControlUnlimitedItems) ((TableManager) this.isSelectable()).table).getListView();

            if (scroller == null) {
                return null;
            }

            // getCtrlType serves as the row index into the ListView.
            int ro = getCtrlType();
            // Rows outside the visible range give null; the upper bound admits one row past the
            // last visible, so with rows 5 to 9 visible, row 10 passes.
            if (ro > scroller.getLastVisiblePosition() + 1 || ro < scroller.getFirstVisiblePosition()) {
                return null;
            }

            // Child indexes count from the first visible row: row 7 with row 5 first visible is
            // child 2.
            View v1 = scroller.getChildAt(ro - scroller.getFirstVisiblePosition());

            if(v1 == null){
                // With no child at that slot, the adapter builds the row view with no parent.
                v1 = scroller.getAdapter().getView(getCtrlType(), v1, null);
            }

            // the row is a layout; find the child that belongs to this control
            if (v1 instanceof RelativeLayout) 
            {
                RelativeLayout rl = (RelativeLayout)v1;
                boolean flag = false;
                int nNum = 0;
                // Scans children until one's ViewTag has a header row whose screen is this
                // controller; nNum stops one past the match, hence nNum - 1 below.
                while(nNum < rl.getChildCount() && flag == false)
                {
                    ViewTag vt = (ViewTag)rl.getChildAt(nNum).getTag();
                    if(vt != null && vt.getHeaderRow() != null && vt.getHeaderRow().getScreen() == this.controller)
                        flag =true;
                    nNum ++;
                    if(flag == true)
                        break;
                }
                if(flag == true)
                    return rl.getChildAt(nNum - 1 );
            }
        }
        // Rows that are not a RelativeLayout, or that have no matching child, give null.
        return null;
    }

    public String isTextOrTree() {
        return isSubform();
    }

    public String isTree() {
        // Prefers the text shown in the cell view and falls back to the stored text when there is
        // none.
        View tv = isText();
        return tv != null ? ViewUtils.getControlText((Object) tv) : isTextOrTree();
    }

    protected void isDatePicker() {
        setAlignment(ContentAlignmentEnum.ContentAlignment.MiddleLeft);
    }

    public boolean isOwnedByCurrent() {
        // Reads the data view from the ViewTag of the form view that holds this control's view.
        ViewWrapperBase fw = ((ViewTag) ViewUtils.findForm(view).getTag()).dataView;
		if (fw != null && fw instanceof ViewWrapperBase) {
			View v = fw.getView();
			if (v != null && !ViewUtils.isNullView(v)) {
				ControlRef cRef = ControlRegistry.getInstance().getControlFor((Object) v);
				if (cRef != null) {
					// True only when that data view maps to the same screen control and the same
					// getCtrlType position as this control.
					if (controller == cRef.getScreen() && getCtrlType() == cRef.getPosition())
						return true;
				}
			}
		}
        return false;
    }

    public void reloadResources() {
        // isLabel returns styleId; zero means no font is loaded.
        if (this.isLabel() != 0) {
            Font2 fi = ClientManager.getEnvironment().getFont(styleId);
            // The font comes from the environment by style id and is shared through FontCache.
            this.setFont(FontCache.getInstance().getOrCreate(fi));
            View textView = isText();
            // Only a table cell view gets the new font pushed at once; other views pick it up when
            // state is applied.
            if (textView != null) {
                ViewUtils.applyFont(textView, this.isDotnet());
            }
        }
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setText(String text) {
        // References are compared, so an equal but distinct string still counts as changed.
        boolean dirty = (this.text != text) ? true : false;
        this.text = text;
        boolean handled = false;
        // When the screen control reports text and a cell TextView exists, the text goes straight
        // to it and no layout change is raised.
        if (controller.isText()) {
            View textComp = isText();
            if (textComp instanceof TextView) {
                try {
                    ViewUtils.setControlText(textComp, this.text);
                } catch (Exception e) {
                	e.printStackTrace();
                }
                handled = true;
            }
        }
        if (!handled) {
            onLayoutChanged(dirty);
        }
    }

    // reset text with 'text' w/o notifying control change
    public void setTextRaw(String text) {
        this.text = text;
    }

    public void setEnabled(boolean enabled) {
        boolean dirty = (this.enabled != enabled) ? true : false;
        this.enabled = enabled;
        onLayoutChanged(dirty);
    }

    public void refresh(boolean isNextMCL) {
        // isSelectable returns the view's control wrapper; only ControlViewHolder and TableManager
        // wrappers trigger a redraw.
        if(this.isSelectable() instanceof ControlViewHolder){
        	ControlViewHolder holder = (ControlViewHolder)this.isSelectable();
        	if(holder != null){
        		// isNextMCL redraws the whole view; otherwise only this control's bounds, shifted
        		// by the holder's initial offset.
        		if(isNextMCL)
        		{
        			view.invalidate();
        		}else{
        			Point initialOffset = holder.getInitialOffset();
                    final Bounds boundsDm = this.getBounds();
                    if(boundsDm != null){
                    	boundsDm.offset(initialOffset.x, initialOffset.y);
                    	// Bounds at (10,20) of size 30x40, moved to (15,25), invalidate
                    	// Rect(15,25,45,65).
                    	Rect r = new Rect();
                    	r.left = boundsDm.getX();
                    	r.top = boundsDm.getY();
                    	r.right = boundsDm.getX() + boundsDm.getWidth();
                    	r.bottom = boundsDm.getY() + boundsDm.getHeight();
                    	view.invalidate(r);
                    }
        		}                
        	}
        }else if(this.isSelectable() instanceof TableManager){
        	// Table-bound controls invalidate their own bounds with no offset.
        	view.invalidate(this.getBounds().toRect());
        }
    }

    public void setDimensionsEnabled(boolean dimensionsEnabled) {
        boolean dirty = (this.dimensionsEnabled != dimensionsEnabled) ? true : false;
        this.dimensionsEnabled = dimensionsEnabled;
        onLayoutChanged(dirty);
    }

    public void setOpaque(boolean opaque) {
        boolean dirty = (this.opaque != opaque) ? true : false;
        this.opaque = opaque;
        onLayoutChanged(dirty);
    }

    public void setColorValue(int color) {
        boolean dirty = (this.colorValue != color) ? true : false;
        this.colorValue = color;
        onLayoutChanged(dirty);
    }

    /**
     * Unlike most setters, this one and setStyleId raise no layout change; isImage returns this
     * value and applyColorScheme uses it as a color table index.
     */
    public void setFontSize(int fontIdx) {
        this.fontSize = fontIdx;
    }

    public void setStyleId(int style) {
        this.styleId = style;
    }

    public void setAutoSize(boolean autoSize) {
        boolean dirty = (this.autoSize != autoSize) ? true : false;
        this.autoSize = autoSize;
        onLayoutChanged(dirty);
    }

    public int resolveColor(boolean background) {
        // Background requests for a transparent control that ViewUtils also treats as transparent
        // give ARGB 0; every other call returns colorValue.
        if (background && transparent && ViewUtils.isTransparentControl(controller)) {
            return Color.argb(0, 0, 0, 0);
        }
        return this.isCheckbox();
    }

    public void applyColorScheme(boolean updateView) {
        // A zero index leaves every color unchanged.
        if (this.isImage() != 0) {
            // The background entry becomes colorValue and, through setBackgroundColor, the border
            // color; the foreground entry becomes backColor through setColor.
            setColorValue(resolveColorIndex(fontSize, true));
            int enabled = resolveColorIndex(fontSize, false);
            setBackgroundColor(new MgColor(Color.alpha(this.isCheckbox()), Color.red(this.isCheckbox()),
                    Color.green(this.isCheckbox()), Color.blue(this.isCheckbox()),MgColor.SystemColorIndex.UNDEFINED, false));
            setColor(new MgColor(Color.alpha(enabled), Color.red(enabled), Color.green(enabled), Color.blue(enabled),MgColor.SystemColorIndex.UNDEFINED, false));
            // Only with updateView is the foreground applied to the cell view right away.
            if (updateView) {
                View textView = isText();
                if (textView != null) {
                    applyColor(textView, enabled);
                }
            }

        }

    }

    /**
     * returns the color integer based on the style index and state of the
     * control
     */
    protected int resolveColorIndex(int index, boolean background) {
        // Both branches look the index up in the application's color table and convert the entry
        // to ARGB.
        if (background) {
            return ViewUtils.toArgb(ClientManager.getApplTable().getBackgroundColor(index), false);
        } else {
            return ViewUtils.toArgb(ClientManager.getApplTable().getForegroundColor(index), false);
        }

    }

    public void drawText(Canvas canvas, Rect r, int textColor) {
        
    	// Null or empty text draws nothing; otherwise drawTextString paints it using the font's
    	// typeface, the opaque flag and the alignment.
    	if (!com.prirara.java.elemnts.TextUtils.isNullOrEmpty(this.isSubform())) {
            Paint p = new Paint();
            if (this.isDotnet() != null) {
                p.setTypeface(this.isDotnet().getTypeface());
            }
            p.setColor(textColor);

            drawTextString(canvas, r, textColor, this.isSubform());
        }
    }

    public void setFont(Font f) {
        boolean dirty = true;
        // Compared by reference, so an equal but distinct Font still counts as a change.
        dirty = (this.font != f);
        this.font = f;
        onLayoutChanged(dirty);
    }

    /**
     * Applies the colors, state and font of this control to the given view
     * 
     * @param view
     * @param popup
     * @param base
     */
    public void applyLayout(final View view, final boolean popup, final boolean base) {
        // Inside a table the manager resolves the foreground and the background stays 0; elsewhere
        // background is resolveColor(false), that is colorValue, and foreground is backColor.
        TableManager manager = (TableManager) (isSelectable() instanceof TableManager ? isSelectable() : null);
        int backgroundColor = 0;
        int foregroundColor;
        if (manager != null) {
            foregroundColor = manager.resolveControlColor(this, popup, view);
        } else {
            backgroundColor = resolveColor(false);
            foregroundColor = ViewUtils.toArgb(getColor(), false);
        }
        // prepareView is an empty hook here and runs before state is applied.
        prepareView(view);
        applyViewState(view, backgroundColor, foregroundColor);
    }

    public void applyToView(View view, boolean popup) {
        // The delegate is unfrozen before the layout is applied.
        delegate.setFrozen(false);
        applyLayout(view, popup, true);
    }

    public void setAlignment(ContentAlignmentEnum.ContentAlignment alignment) {
        boolean dirty = (this.alignment != alignment) ? true : false;
        this.alignment = alignment;
        onLayoutChanged(dirty);
    }

    public void setDimMode(ControlDimension dimMode) {
        boolean dirty = (this.dimMode != dimMode) ? true : false;
        this.dimMode = dimMode;
        onLayoutChanged(dirty);
    }

    /**
     * sets properties and styles on the text box (MgTextBox)
     * 
     * @param tb
     */
    public void applyToTextBox(final MgTextBox tb) {
        if (tb == null) {
            return;
        }
        try {
            // Gravity follows the alignment only when the screen control is not creatable; a
            // failure is printed and the remaining steps still run.
            if (!controller.isCreatable()) {
                tb.setGravity(isColumn().toGravity());
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        applyTextBox(tb, isSubform());
        // hint holds the value given to setName and becomes the text box's pure value when set.
        String pureValue = hint;
        if (pureValue != null) {
            tb.setPureValue(pureValue);
        }
        GuiUtils.ignoreSetting((Object) tb, isComboOrList());
    }

    public void drawRect(Canvas canvas, Rect r, int color, int borderColor, boolean hasBorder) {

        // Input controls with a border get the full styled background; everything else gets a
        // plain fill clipped to r.
        if (controller.isInputControl() && hasBorder) {
            ViewUtils.drawBackground(canvas, r, color, borderColor, isLayoutContainer(),
                    Boolean.valueOf(true), false, 0, 0, GradientStyle.NONE);
        } else {
            Paint p = new Paint();
            p.setColor(color);
            // Clipping is limited to this draw and the previous clip is restored afterwards.
            canvas.save();
            canvas.clipRect(r);
            canvas.drawRect(r, p);
            canvas.restore();
        }
    }

    /**
     * draws the background and the text of this gui control
     * @param canvas
     * @param bo
     * @param background
     * @param forecolor
     * @param hasBorder
     */
    public void drawWithBounds(Canvas canvas, Bounds bo, int background, int forecolor, boolean hasBorder) {
        Paint p = new Paint();
        p.setColor(background);
        Rect r;
        // Without bounds, the rect comes from the control's left and top, with isRadioButton as
        // the width and getHeight as the height.
        if (bo != null) {
            r = new Rect(bo.getX(), bo.getY(), bo.getX() + bo.getWidth(), bo.getY() + bo.getHeight());
        } else {
        	r = new Rect();
        	r.left = getLeft();
        	r.top = getTop();
        	r.right = getLeft() + isRadioButton();
        	r.bottom = getTop() + getHeight();
        }

        // Background is painted first, so the text lands on top of the fill.
        drawRect(canvas, r, background, forecolor, hasBorder);
        drawText(canvas, r, forecolor);
    }

    public void draw2(Canvas canvas) {
        // Background comes from resolveColor(true) and foreground from backColor, and a border is
        // always requested.
        drawWithBounds(canvas, this.getBounds(), resolveColor(true), ViewUtils.toArgb(getColor(), false), true);
    }

    public void setName(String nameString) {
        hint = nameString;
    }

    public void setReadOnly(boolean b) {
        boolean dirty = (this.readOnly != b) ? true : false;
        this.readOnly = b;
        onLayoutChanged(dirty);
    }

    public void setItalic(boolean b) {
        boolean dirty = (this.italic != b) ? true : false;
        this.italic = b;
        onLayoutChanged(dirty);
    }

    public void setImage(String key, BitmapDrawable source, ImageStyle style) {
        // The bitmap is replaced only when no key is given; with a key, the earlier bitmap stays.
        if (key == null) {
            this.bitmap = source;
        }
        this.imageKey = key;
        this.imageSource = style;
        // Always reports a change, even if nothing differs.
        onLayoutChanged(true);
    }

    @Override
    public com.torrazo.unipaas.env.MgColor getColor() {
        return backColor;
    }

    public void setMultiline(boolean b) {
        boolean dirty = (this.multiline != b) ? true : false;
        this.multiline = b;
        onLayoutChanged(dirty);
    }

    public boolean isMultiline() {
        return multiline;
    }

    public void setMultilineAllowCr(boolean b) {
        boolean dirty = (this.multilineAllowCr != b) ? true : false;
        this.multilineAllowCr = b;
        onLayoutChanged(dirty);
    }

    public boolean isMultilineAllowCr() {
        return multilineAllowCr;
    }

    /**
     * False while the control's row is drawn with the table's highlight colors instead of its own.
     */
    public void setDefaultColors(boolean b) {
        boolean dirty = (this.defaultColors != b) ? true : false;
        this.defaultColors = b;
        onLayoutChanged(dirty);
    }

    public boolean usesDefaultColors() {
        return defaultColors;
    }

    /**
     * True while the view showing this control is a text box that holds the focus.
     */
    public boolean isEditing() {
        View v = getBoundView();
        return v instanceof MgTextBox && v.isFocused();
    }

    public void setWordWrap(boolean b) {
        boolean dirty = (this.wordWrap != b) ? true : false;
        this.wordWrap = b;
        onLayoutChanged(dirty);
    }

    @Override
    public void setBackgroundColor(MgColor rgbTriplet) {
        // A null color is ignored; a non-null one becomes the border color and triggers
        // refreshBackground.
        if (rgbTriplet != null) {
            borderColor = rgbTriplet;
            refreshBackground();
        }
    }

    @Override
    public Drawable getDefaultBackground() {
        return border;
    }

    @Override
    public void refreshBackground() {
        // Raises a layout change only once a border color has been set.
        if (isBrowser() != null) {
            onLayoutChanged(true);
        }
    }

    @Override
    public void setAccessibilityText(String accessibilityText) {
        this.accessibilityText = accessibilityText;
    }

    public boolean getEventHandler() {
        // Returns the hidden flag; applyTextBox copies it onto the text box's tag.
        return hidden;
    }

    public boolean isVisible() {
        return !hidden;
    }

    public void setVisible(boolean visible) {
        // A change happens when hidden equals visible: with hidden false and visible false, dirty
        // is true and hidden becomes true.
        boolean dirty = (this.hidden == visible) ? true : false;
        this.hidden = !visible;
        onLayoutChanged(dirty);
    }

    /**
     * The view showing this control: its cell view in a table row, else the view it was created on.
     */
    public View getBoundView() {
        // For a table row off screen, isText gives null here.
        return isInTable() ? isText() : view;
    }

    public boolean isInTable() {
        // A control counts as in a table when its view's wrapper is a TableManager.
        return isSelectable() instanceof TableManager;
    }

    public CachedView getCachedView() {
        return node;
    }

    public MgColor isBrowser() {
        return borderColor;
    }

    public Drawable isButton() {
        return background;
    }

    public int isCheckbox() {
        return colorValue;
    }

    public ControlWrapper isSelectable() {
        return ViewUtils.getControlWrapper(view);
    }

    public ContentAlignmentEnum.ContentAlignment isColumn() {
    	return alignment;
    }

    public Drawable isCombo() {
        return overlay;
    }

    public void drawTextString(Canvas canvas, Rect r, int textColor, String s) {
        ViewUtils.drawText(canvas, r, textColor, isDotnet() != null ? isDotnet().getTypeface() : null, s, isList(), isColumn(), false, false, true, false, false);
    }

    protected void applyTextBox(MgTextBox tb, String s) {
        if (tb == null) {
            return;
        }
        // Opacity is updated only when the box's transparency differs from !opaque, the target
        // transparency.
        if (tb.isTransparent() != !isList()) {
            ViewUtils.setOpaque(tb, isList());
        }
        // The tag's wrap flag is compared with wordWrap, which isRadio also returns.
        if (((ViewTag) tb.getTag()).wrap != wordWrap) {
            ViewUtils.setWordWrap(tb, isRadio());
        }
        ((ViewTag) tb.getTag()).setHidden(getEventHandler());
        // Text is written only when it differs from what the box shows, so an equal value causes
        // no edit.
        if (s != null && !tb.getText().toString().equals(s)) {
            try {
                ViewUtils.setControlText(tb, s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void applyViewState(View view, int backgroundColor, int foregroundColor) {
        if (view == null) {
            return;
        }
        // Enabled state is pushed when either the view or its tag disagrees; isContainer returns
        // enabled.
        if (view.isEnabled() != enabled || ((ViewTag) view.getTag()).isEnabled() != enabled) {
            ViewUtils.setControlEnabled(view, isContainer());
        }
        boolean inTable = isSelectable() instanceof TableManager;
        Typeface noTypeface = null;
        // Only controls inside a TableManager have a table row.
        TableRowInfo row = inTable ? ((TableManager) isSelectable()).getRow(((ScrollableTableLayout) getDelegate()).getRowIndex()) : null;
        // Visible only if both the control and its table row, when it has one, are visible.
        boolean shown = isVisible() && (row == null || row.isVisible());
        // Visibility maps to VISIBLE or INVISIBLE, never GONE, so a hidden control keeps its
        // space.
        if (view.getVisibility() != (shown ? View.VISIBLE : View.INVISIBLE)) {
            ViewUtils.setVisible(view, shown);
        }
        Typeface typeface = view instanceof TextView ? ((TextView) view).getTypeface() : noTypeface;
        // A null font is always reapplied, and applyFont then receives null.
        if (isDotnet() == null || !isDotnet().equals(typeface)) {
            ViewUtils.applyFont(view, isDotnet());
        }
        applyColor(view, foregroundColor);
    }

    protected void applyColor(View view, int color) {
        if (view instanceof ColorTarget) {
            MgColor mgColor = new MgColor();
            mgColor.setBlue(Color.blue(color));
            mgColor.setGreen(Color.green(color));
            mgColor.setRed(Color.red(color));
            // The value -2 marks the color transparent in addition to setting its channels.
            if (color == -2) {
                mgColor.setTransparent(true);
            }
            ((ColorTarget) view).setColor(mgColor);
        }
        // Image buttons never receive the stored background drawable.
        boolean imageBackground = this instanceof ButtonControl && ((ButtonControl) this).isFrameForm().isImageButton();
        if (isBrowser() != null && !isBrowser().isTransparent() && !imageBackground) {
            GuiUtils.setBackgroundCompat(view, isButton());
        } else if (view instanceof Paintable && !(view instanceof MgButton)) {
            GuiUtils.setBackgroundCompat(view, ((Paintable) view).getDefaultBackground());
        }
        if (view instanceof MgTextBox) {
            // Text boxes get a fixed top and bottom padding of 3, and their side padding stays as
            // it was.
            view.setPadding(view.getPaddingLeft(), 3, view.getPaddingRight(), 3);
        }
    }

    public static GuiControl create(GuiCommand type, ControlBase screenControl, View view, int id, int row) {
        GuiControl control = createInstance(type, screenControl, view);
        // id becomes the control's depth.
        control.setDepth(id);
        ControlWrapper wrapper = ViewUtils.getControlWrapper(view);
        // Table-bound views get a row item for the given row. Other views must be a ViewGroup or
        // have a ControlViewHolder wrapper, and get a TabPageAdapter; either object serves as both
        // delegate and node.
        if (wrapper instanceof TableManager) {
            ScrollableTableLayout item = new ScrollableTableLayout((TableManager) wrapper, control, row);
            control.delegate = item;
            control.node = item;
        } else if (!(view instanceof ViewGroup) && !(wrapper instanceof ControlViewHolder)) {
            CommonUtils.assertTrue(false);
        } else {
            TabPageAdapter adapter = new TabPageAdapter(control);
            control.delegate = adapter;
            control.node = adapter;
        }
        return control;
    }

    private static GuiControl createInstance(GuiCommand type, ControlBase screenControl, View view) {
        // Each GUI command maps to one subclass; both button commands give a ButtonControl, and
        // any other command triggers the assertion.
        switch (type) {
            case CREATE_LABEL:
                return new BorderedBackgroundDecorator(screenControl, view);
            case CREATE_EDIT:
                return new TextBoxStyle(screenControl, view);
            case CREATE_LINE:
                return new LineStyle(screenControl, view);
            case CREATE_IMAGE:
                return new ImageBackgroundDecorator(screenControl, view);
            case CREATE_BUTTON:
            case CREATE_CHECK_BOX:
                if (screenControl.isImageButton()) {
                    return new ButtonControl(screenControl, view);
                }
                return new ButtonControl(screenControl, view);
            case CREATE_COMBO_BOX:
                return new ComboBoxBorderDecorator(screenControl, view);
            default:
                CommonUtils.assertTrue(false);
                return null;
        }
    }

    public void applyReadOnly(View view) {
        MgTextBox tb;
        if (view instanceof MgTextBox) {
            tb = (MgTextBox) view;
        } else {
            tb = null;
        }
        // Only text boxes take the flag; isRichText returns readOnly.
        if (tb != null) {
            ViewUtils.setReadOnly(tb, isRichText());
        }
    }

    @Override
    public void setColor(MgColor color) {
        // Compared by reference, so a new MgColor with the same channels still counts as a change.
        boolean dirty = (this.backColor != color) ? true : false;
        this.backColor = color;
        onLayoutChanged(dirty);
    }

    /**
     * Fits the control's image to its bounds as the drawn overlay, then asks for a redraw.
     */
    public void onAttached() {
        Bounds bounds = getBounds();
        // All three must be present; otherwise the previous overlay stays and only the redraw is
        // requested.
        if (bitmap != null && imageSource != null && bounds != null) {
            overlay = ViewUtils.fitDrawable(bitmap, imageSource, new Point2(bounds.getWidth(), bounds.getHeight()));
        }
        onLayoutChanged(true);
    }

    public void cleanup() {
    }

    public void prepareView(View view) {
    }

    /**
     * Called from the constructor with -1; empty in this class.
     */
    public void onIndexChanged(int index) {
    }
}
