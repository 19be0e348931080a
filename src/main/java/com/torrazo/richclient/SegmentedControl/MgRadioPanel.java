package com.torrazo.richclient.SegmentedControl;

import Controls.com.torrazo.support.Paintable;
import Controls.com.torrazo.support.ColorTarget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.prirara.java.elemnts.ContentAlignmentEnum;
import com.prirara.java.elemnts.Font;
import com.prirara.java.elemnts.ImageList;
import com.torrazo.controls.ColorConsumer;
import com.torrazo.core.R;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.CheckState;
import com.torrazo.unipaas.gui.low.RadioPanelEventHandler;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.unipaas.gui.low.EventHandler;
import com.torrazo.unipaas.gui.low.ViewTag;

import java.util.ArrayList;

/**
 * MgRadioPanel acts as a segmented panel which contains buttons and arranges them in one row.
 * <br><br>
 * Each button of the MgRadioPanel is a ToggleButton, so it has one of two states: checked or unchecked.
 * A button can show a title, images, or both.<br>
 * Only one button can be selected at a time.<br>
 * The RadioPanel is created as a linear layout (this is why it extends LinearLayout). The buttons of the RadioPanel are added as children to the linear layout.<br>
 *
 */

public class MgRadioPanel extends LinearLayout implements Paintable, ColorTarget, ColorConsumer {
	
	
	//Contains several RadioButton which are ToggleButtons
	private ArrayList<ToggleButton> toggleButtons;
	//A list of all titles of the buttons of the RadioPanel
	private ArrayList<String> items; 
	//The index in the array of the selected button
	private int selectedSegmentIndex;
	/**
	 * Boxed Boolean fields: they are unboxed in if tests and setEnabled, so setting any of them to
	 * null causes a NullPointerException there.
	 */
	private Boolean isImageButton;
	private Boolean isImageButtonWithoutText;
	private Drawable defaultBackground;
	//Set by the method 'setColor(MgColor color)'
	MgColor textColor; 
	//The default text colors of a ToggleButton, used when no custom text color is set
	ColorStateList textColorStateList;
	//Set by the method 'setBackgroundColor(MgColor color)' 
	MgColor backgroundColor;
	/**
	 * Read by createButton for the typeface and size of the buttons' text; null (no font property)
	 * leaves the buttons their own.
	 */
	Font font;
	//The enabled property of the radio buttons
	private Boolean enableRadioButtons;  
	//The vertical alignment of the radio panel (see ContentAlignmentEnum)
	private ContentAlignmentEnum.ContentAlignment verticalContentAlignment;
	//The horizontal alignment of the radio panel (see ContentAlignmentEnum)
	private ContentAlignmentEnum.ContentAlignment horizontalContentAlignment;
	//The accessibility text
	private String accessibilityText;
	// The state images: Checked, Disabled and Normal
	private ImageList imageList;
	// Set of states for a ToggleButton. 
	StateListDrawable stateDrawable;

    /*
     * This listener is added to every RadioButton (ToggleButton) of the RadioPanel.
     * When a radio button is clicked the method sets the position of the selected in the RadioPanel
     * and also raises the MOUSE_DOWN event
     */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        // Fires for the clicked button; setSelectedSegmentIndex then detaches this listener while
        // it updates every button, so the checks it makes do not call this method again.
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            ToggleButton button = (ToggleButton)compoundButton;
            ((MgRadioPanel)(button.getParent())).setSelectedSegmentIndex(((ViewTag)button.getTag()).zOrder);
            // MOUSE_DOWN is raised after the selection index has been updated, so the handler
            // reads the new index.
            RadioPanelEventHandler.getInstance().handleRadioPanelEvent(EventHandler.EventType.MOUSE_DOWN,(MgRadioPanel) button.getParent(),null);
        }
    };
    
    //If the touch event occurred when the sip is popped-up this function hides it
	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the button still handle the touch and toggle normally.
			GuiUtils.hideKeyboard(v);
			return false;
		}
	};
	
	/**
	 * Creates the radio panel and sets isImageButtonWithoutText member to false.
	 * @param context - the context of the activity in which the radio panel will be added
	 * @param isImageButton - 'true' if the buttons of the radio panel use image otherwise the images are not enabled
	 */
	public MgRadioPanel(Context context, Boolean isImageButton) {
		super(context);
		// isImageButton must be non-null; later code unboxes it.
		setIsImageButton(isImageButton);
		setIsImageButtonWithoutText(false);
		// Read before any background is assigned, so this is the layout's initial background.
		defaultBackground = getBackground();
		enableRadioButtons = true;
        //Keeps the default ColorStateList of a ToggleButton
        setTextColorStateList((new ToggleButton(context)).getTextColors());
	}
	
	/**
	 * Returns the back color of the radio panel
	 * @return the background color
	 */
	public MgColor getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Sets the back color of the radio panel; system colors are ignored
	 * @param color - the background color
	 */
	@Override
	public void setBackgroundColor(MgColor color) {
		// Null and system colors leave the previous background color unchanged.
		if (color != null && !color.getSystemColorSet()) {
			backgroundColor = color;
		}
	}

	/**
	 * The method sets the text color of the buttons of the RadioPanel
	 * In this method the 'enabled' property is taken into account
	 * @params - the color of the text in a MgColor object.
	 */
	@Override
	public void setColor(MgColor color) {
		if (color != null) 
			textColor = color;
		
		// The disabled state takes precedence: buttons turn gray even when a custom color is
		// given, and the color is still stored for later.
		if(!isEnabled())
		{	// disabled panel: the text of the buttons is painted gray
			if(toggleButtons != null)
			{
				for (ToggleButton button : toggleButtons)
					button.setTextColor(Color.GRAY);
			}
		}
		else if(color != null && !color.getSystemColorSet()) {
			if(toggleButtons != null)
				for (ToggleButton button : toggleButtons)
					button.setTextColor(Color.argb(textColor.getAlpha(), textColor.getRed(), textColor.getGreen(), textColor.getBlue()));
		}
		else	// need to set the system colors
		{
			if(toggleButtons != null)
				for (ToggleButton button : toggleButtons)
					button.setTextColor(getTextColorStateList());
		}

	}

	/*
	 * Returns the ContentAlignmentEnum of the vertical alignment
	 * @return the vertical alignment of the radio panel
	 */
	public ContentAlignmentEnum.ContentAlignment getVerticalContentAlignment() {
		return verticalContentAlignment;
	}
	
	/*
	 * Returns the ContentAlignmentEnum of the horizontal alignment
	 * @return the horizontal alignment of the radio panel
	 */
	public ContentAlignmentEnum.ContentAlignment getHorizontalContentAlignment() {
		return horizontalContentAlignment;
	}


    /**
     * If the radio panel possesses pictures then this method is called.
     * The purpose of this method is to set the images to the buttons.
     */
	public void refreshButtonImages() {
        // toggleButtons is null until setItems has run; without this check the loop would throw.
        if(getIsImageButton() && toggleButtons != null) {
            for ( View btn : toggleButtons) {
                ToggleButton button = (ToggleButton)btn;
                ViewTag btnTag = (ViewTag)button.getTag();
                // Each button copies the panel tag's name, container and gravity so the bitmaps
                // are looked up with the panel's settings.
                btnTag.setName(((ViewTag) getTag()).getName());
                btnTag.setContainer(((ViewTag) getTag()).getContainer());
                btnTag.setGravity(((ViewTag) getTag()).getGravity());
                //get the bitmaps to display for every state of the ImageButton
                if (ViewUtils.loadBitmapDrawable(btnTag.getName(),button.getLayoutParams().width * ((ViewTag)button.getTag()).getGravity(),button.getLayoutParams().height , btnTag.getContainer(), true) == null)
                    continue;
                // The image list is rebuilt per button and shared by the panel; the last button
                // processed leaves its list in place.
                setImageList(ViewUtils.loadImageList(btnTag.getName(),btnTag.getGravity()));
                setImageToButton(button);

            }
        }
    }
	
	/**
	 * Returns the color of the text of the RadioPanel.
	 * The color is returned in a MgColor object.
	 * @return the color of the text
	 */
	@Override
	public MgColor getColor() {
		return textColor;
	}
	
	/**
	 * Returns the accessibility text
	 * @return the accessibility text
	 */
	public String getAccessibilityText() {
		return accessibilityText;
	}
	
	/**
	 * Returns the enabled state of radio panel
	 * @return true if the radio panel is enabled
	 */
	public Boolean getEnableRadioButtons() {
		return enableRadioButtons;
	}
	
	/**
	 * Returns the font of the radio panel
	 * @return the font of the radio panel
	 */
	public Font getFont() {
		return font;
	}
	
	/**
	 * Returns the list of images. The images are to know how to draw the buttons (a drawable).
	 * @return the image list in use
	 */
	public ImageList getImageList() {
		return imageList;
	}
	
	/**
	 * Returns the state of the isImageButton property
	 * @return true in case when the radio panel possess buttons with images
	 */
	public Boolean getIsImageButton() {
		return isImageButton;
	}
	
	/**
	 * Returns the state of the image without text property
	 * @return true in case when the button should not have text
	 */
	public Boolean getIsImageButtonWithoutText() {
		return isImageButtonWithoutText;
	}

	/**
	 * Returns a list of the titles of the radio buttons
	 * @return the titles of the radio buttons
	 */
	public ArrayList<String> getItems() {
		return items;
	}

	/**
	 * Returns the index of the selected item in the radio panel
	 * @return the index of the selected item
	 */
	public int getSelectedSegmentIndex() {
		return selectedSegmentIndex;
	}

	/*
	 * This method is called when the size of the RadioPanel is changed
	 * When the width and the height size are determined the method refreshes the button images ('refreshButtonImages()')
	 * @param w - the new width of the view
	 * @param h - the new height of the view
	 * @param oldW - the old width of the view
	 * @param oldH - the old height of the view
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		// Sizes of zero occur before layout; images are only built once both dimensions are known,
		// because their size depends on the layout params.
		if (w > 0 && h > 0) {
			refreshButtonImages();
		}
	}

    /*
     * This method fills the radio panel with buttons.
     * Each button is added with the properties imposed to the radio panel
     */
	private void populateButtons() {
        // getParent() must be non-null here, so setItems may only be called after the panel is
        // attached to a parent.
        final ViewGroup parent = (ViewGroup) getParent();
        final MgRadioPanel me = this;
        // Removal and each addView are posted to the parent's queue in order, so the old children
        // are removed before the new ones are added, even though toggleButtons is filled right
        // away.
        parent.post(new Runnable() {
            @Override
            public void run() {
                // Remove the old buttons before the new ones are added.
                me.removeAllViews();
            }
        });

		for (int i = 0; i < getItems().size(); i++)
        {
			final ToggleButton button = createButton(getItems().get(i));
			((ViewTag) button.getTag()).zOrder = i;
            // Weight 1 with WRAP_CONTENT width gives every button an equal share of the leftover
            // width in the row.
            button.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,1
            ));
            toggleButtons.add(button);
            // The default toggle background is cleared here, after createButton, unless createButton
            // set the background color; a state image set there is removed as well and returns with
            // refreshButtonImages on resize.
            if (getIsImageButton() || getBackgroundColor() == null)
                button.setBackgroundDrawable(null);
            parent.post(new Runnable() {
                @Override
                public void run() {
                    me.addView(button);
                }
            });
            button.setContentDescription(accessibilityText);
		}
	}

	/*
	 * Creates one button of the RadioPanel (called from populateButtons()).
	 * The buttons are ToggleButtons, because they need two states: normal and checked.
	 * @param text - the text of the button
	 * @return the created RadioButton(ToggleButton)
	 */
	ToggleButton createButton(String text) {
		// The text is cleared first because ToggleButton would otherwise show its default on/off
		// labels when the button has no title.
		ToggleButton button = new ToggleButton(getContext());
		button.setText("");
		button.setTextOff("");
		button.setTextOn("");
		button.setTag(new ViewTag());
		if (!getIsImageButtonWithoutText()) {
			button.setText(text);
			button.setTextOff(text);
			button.setTextOn(text);
			if (getColor() != null)
				//Sets the custom color to the text of the toggle button
				button.setTextColor(Color.argb(getColor().getAlpha(), getColor().getRed(), getColor().getGreen(), getColor().getBlue())); 
			if (getFont() != null) { // without a font property the button keeps its own
				button.setTypeface(getFont().getTypeface());
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFont().getTextSize());
			}
		}

		if (getIsImageButton() && getImageList() != null) {//set image if enabled
			setImageToButton(button);
		}
		
		//the background color is used only for buttons without images
		if (!getIsImageButton() && getBackgroundColor() != null)
			button.setBackgroundColor(ViewUtils.toArgb(getBackgroundColor(), ViewUtils.alwaysTrue((Object) this)));

		//Listeners setup
		button.setOnCheckedChangeListener(checkedChangeListener);
		button.setOnTouchListener(touchListener);
		
		//Sets the enabled property
		button.setEnabled(getEnableRadioButtons());
		
		//Sets the alignments properties
		if (getHorizontalContentAlignment() != null){
			button.setGravity(getHorizontalContentAlignment().toGravity());
			button.setTag(R.id.ContentAlignment, getHorizontalContentAlignment()); //keep reference in case of resize needed
		}
		if (getVerticalContentAlignment() != null){
			button.setGravity(getVerticalContentAlignment().toGravity());
			button.setTag(R.id.ContentAlignment, getVerticalContentAlignment());
		}
		
		//Remove the text shadow of the button
		button.setShadowLayer(0, 0, 0, 0);

		return button;
	}

	/**
	 * Returns the default background of the RadioPanel
	 * @return the background of the radio panel
     */
    @Override
    public Drawable getDefaultBackground() {
        return defaultBackground;
    }

    /**
     * Returns the default text colors of the buttons.
     * @return the color of the text in a ColorStateList
     */
	public ColorStateList getTextColorStateList() {
		return textColorStateList;
	}

    /**
     * Sets the accessibility text
     * @param accessibilityText - the text to be set
     */
	@Override
	public void setAccessibilityText(String accessibilityText) {
		this.accessibilityText = accessibilityText;
		// toggleButtons is null before setItems, so calling this earlier throws.
		for (ToggleButton toggleButton : toggleButtons)
			toggleButton.setContentDescription(this.accessibilityText);
	}

	/**
	 * Sets the enabled state of radioButtons
	 * @param enableRadioButtons - a boolean state
	 */
	public void setEnableRadioButtons(Boolean enableRadioButtons) {
		this.enableRadioButtons = enableRadioButtons;
		// toggleButtons is null before setItems, so calling this earlier throws.
		for(int i = 0; i < toggleButtons.size();i++){
			toggleButtons.get(i).setEnabled(enableRadioButtons);
		}
	}
	
	/**
	 * Sets the font of the radio panel
	 * @param font - the font to be set
	 */
	public void setFont(Font font) {
		this.font = font;
	}
	
	/**
	 * Sets the horizontal alignment value in the member @horizontalContentAlignment. 
	 * The alignment is applied as the gravity of the buttons when they are created.
	 * @param horizontalContentAlignment - the value of the member @horizontalContentAlignment
	 */
	public void setHorizontalContentAlignment(ContentAlignmentEnum.ContentAlignment horizontalContentAlignment) {
		this.horizontalContentAlignment = horizontalContentAlignment;
	}
	
	/**
	 * Sets the current imageList in use
	 * @param imageList - the list of images to be set
	 */
	public void setImageList(ImageList imageList) {
		// Assigning the same instance again is skipped.
		if (this.imageList != imageList) {
			this.imageList = imageList;
		}
	}
	
	/**
	 * The order of states matters: the first matching state wins, so the disabled image is shown
	 * before the checked/unchecked checks.
	 */
	void setImageToButton(ToggleButton toggleButton) {
		//Set the background image according to the state
		stateDrawable = new StateListDrawable();
		stateDrawable.addState(new int[] {- android.R.attr.state_enabled}, (Drawable)(BitmapDrawable)getStateImage(CheckState.DISABLED));
		stateDrawable.addState(new int[] {android.R.attr.state_checked}, (Drawable)(BitmapDrawable)getStateImage(CheckState.CHECKED));
		stateDrawable.addState(new int[] {- android.R.attr.state_checked}, (Drawable)(BitmapDrawable)getStateImage(CheckState.NORMAL));
		toggleButton.setBackgroundDrawable(stateDrawable);
	}
	
	
	/**
	 * Sets the value of the isImageButton property
	 * @param isImageButton - a boolean which shows if the button in a value to be displayed with an image button
	 */
	public void setIsImageButton(Boolean isImageButton) {
		this.isImageButton = isImageButton;
	}
	
	/**
	 * Sets the value of the isImageButtonWithoutText property
	 * @param isImageButtonWithoutText - a boolean which shows if the text of the button should be deleted
	 */
	public void setIsImageButtonWithoutText(Boolean isImageButtonWithoutText) {
		this.isImageButtonWithoutText = isImageButtonWithoutText;
	}
	
	/**
	 * Sets the titles of the radio buttons and recreates the buttons
	 * @param items - the titles of the radio buttons
	 */
	public void setItems(ArrayList<String> items) {
		// A null argument keeps the previous titles but still rebuilds the buttons from them.
		if (items != null){
			this.items = items;
		}
		// The old list is dropped here; the old views are removed later by the posted task in
		// populateButtons.
		toggleButtons = null;
		if (this.items != null)
			toggleButtons = new ArrayList<ToggleButton>(this.items.size());
		populateButtons();
	}
	
    /*
     * This method is invoked by the checkChangedListener listener
     * The method sets the value of the selectedSegIndex which contains the index of the selected button.
     * In addition this function sets the appropriate state of the buttons (TOGGLE ON/OFF)
     * @param selectedSegmentIndex - the index of the currently selected button
     */
	public void setSelectedSegmentIndex(int selectedSegmentIndex) {
		// Before setItems the call is ignored and the index is not stored.
		if (toggleButtons == null) {
			// nothing happens
			return;
		}
		
		this.selectedSegmentIndex = selectedSegmentIndex;
		
		//Sets the appropriate state of the buttons (TOGGLE ON/OFF)
		for (int i = 0; i < toggleButtons.size(); i++) {
			ToggleButton button = toggleButtons.get(i);
			// The listener is detached while the checked state changes so updating the buttons
			// does not fire MOUSE_DOWN once per button; an index matching no zOrder unchecks every
			// button.
			button.setOnCheckedChangeListener(null);
			button.setChecked(((ViewTag) button.getTag()).zOrder == selectedSegmentIndex);
			button.setOnCheckedChangeListener(checkedChangeListener);
		}
	}
	
	/**
	 * Sets the vertical alignment value in the member @verticalContentAlignment. 
	 * The alignment is applied as the gravity of the buttons when they are created.
	 * @param verticalContentAlignment - the value of the member @verticalContentAlignment
	 */
	public void setVerticalContentAlignment(ContentAlignmentEnum.ContentAlignment verticalContentAlignment) {
		this.verticalContentAlignment = verticalContentAlignment;
	}

	/*
	 * Returns the image of the image list for the input state.
	 * There are three states, CHECKED, DISABLED and NORMAL.
	 * @param state - a state of the button
	 * @return the drawable for the input state 
	 */
	Drawable getStateImage(CheckState state) {
		// Image list indices used: 1 checked, 2 disabled, 3 normal; index 0 is not used here. An
		// unknown state returns null.
		Drawable drawable = null;
		switch (state) {
			case NORMAL:
				drawable = getImageList().get(3);
				break;
			case CHECKED:
				drawable = getImageList().get(1);
				break;
			case DISABLED:
				drawable = getImageList().get(2);
				break;
		}
		return drawable;
	}

    /*
     * Sets the default text colors of the buttons.
     * @param textColorStateList - a new value to be set
     */
	public void setTextColorStateList(ColorStateList textColorStateList) {
		this.textColorStateList = textColorStateList;
	}

	@Override
	public void refreshBackground() {
	}
}
