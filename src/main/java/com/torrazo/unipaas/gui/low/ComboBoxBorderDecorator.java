/*
 * Holds a combo box's items, selected index and border settings, and builds its background in two
 * layers. The constructor captures a default spinner background into the inherited border field.
 * refreshBackground places a CustomBackgroundDrawable under that spinner background in a
 * LayerDrawable. setItems marks the items changed and signals a layout change; prepareView then
 * pushes the items to the MgComboBox once and reapplies the selection. isTextOrTree exposes the
 * selected index as text.
 */
package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import androidx.appcompat.widget.AppCompatSpinner;

import app.common.CommonUtils;
import app.common.DefaultColors;
import app.data.query.Control;

import com.torrazo.controls.CustomBackgroundDrawable;
import com.torrazo.controls.MgComboBox;
import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.env.MgColor;

public class ComboBoxBorderDecorator extends GuiControl implements IBorder, ICornerRadius {

    /**
     * Null until setItems; while it is null, prepareView does not touch the selection.
     */
    private String[] items;
    /**
     * Set by setItems and cleared by prepareView once the items are pushed, so each change is
     * copied to the view once.
     */
    private boolean itemsChanged;
    /**
     * -1 means no selection: drawText returns early and isTextOrTree reports "-1".
     */
    private int selectedIndex = -1;

    MgColor borderColor3;
    int borderWidth = 1;
    int cornerRadius = 2;

    
    /**
     * ctor
     * 
     * @param control
     * @param view
     */
    public ComboBoxBorderDecorator(Control control, View view) {
        super(control, view);

        // A spinner built on the current activity only to obtain its default background, which
        // becomes the top layer in refreshBackground.
        AppCompatSpinner spinner = new AppCompatSpinner(CoreApplication.getInstance().currentActivity);

        border = spinner.getBackground();
    }




    @Override
    public MgColor BorderColor() {
        if (borderColor3 == null)
            borderColor3 = new MgColor(DefaultColors.TRANSPARENT);
          return borderColor3;
    }

    @Override
    public int BorderWidth() {
        return borderWidth;
    }

    @Override
    public int CornerRadius() {
        return cornerRadius;
    }
    
    @Override
    public String isTextOrTree() {
    	// The index as a decimal string, e.g. 2 gives "2".
    	return Integer.toString(selectedIndex);
    }
    
    @Override
   public void  drawText(Canvas canvas, Rect bounds, int textLength) {
	    final int index = selectedIndex;

	    // Nothing to check with no selection or no items.
	    if(index<0 || items == null)
	    	return;
	    
	    // Only asserts that the index lies inside items; this method draws nothing itself.
	    CommonUtils.assertTrue(items.length > index);
   }
    


    public String[] getItems() {
        return items;
    }

    @Override
    public void prepareView(View view) {
        // The view passed in must be an MgComboBox or the cast throws.
        MgComboBox comboBox = (MgComboBox) view;

        if (itemsChanged) {
            // Items are pushed before the selection so the index refers to the new list.
            ViewUtils.setItemsFor(view, items);
            itemsChanged = false;
        }
        if (getItems() != null)
            ViewUtils.selectComboItem(comboBox, selectedIndex);

        GuiUtils.setViewDescription(getAccessibilityText(), view);
    }

    @Override
    public void setBorderColor(MgColor color) {
        borderColor3 = color;
        refreshBackground();
    }

    @Override
    public void setBorderWidth(int width) {
        borderWidth = width;
        refreshBackground();
    }

    @Override
    public boolean BorderVisible() {
        // The border is always reported visible, and setBorderVisible below ignores its argument.
        return true;
    }

    @Override
    public void setBorderVisible(boolean visible) {
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // The view's selection is applied by prepareView, not here.
        onLayoutChanged(true);
    }

    public void setItemsChanged(boolean value) {
        // Unlike setItems, this does not signal a layout change.
        this.itemsChanged = value;
    }

    @Override
    public void setCornerRadius(int radius) {
        cornerRadius = radius;
        refreshBackground();
    }
    
    @Override
    public void refreshBackground() {
        // Without a background color the previous background is kept.
        if (isBrowser() == null)
            return;

        int borderColor= ViewUtils.toArgb(BorderColor(), ViewUtils.alwaysTrue(this));
        int backgroundColor = ViewUtils.toArgb(isBrowser(), ViewUtils.alwaysTrue(this));

        Drawable background1=new CustomBackgroundDrawable
                (backgroundColor,
                        isBrowser().getAlpha(),
                        borderColor,
                        CornerRadius(),BorderWidth(),this);

        // Order matters: the custom drawable is drawn first and the spinner background on top of
        // it.
        Drawable[] layers = { background1, border };
        background= new LayerDrawable(layers);

        onLayoutChanged(true);
    }

    public void setItems(String[] items) {
        this.items = items;
        this.itemsChanged = true;
        onLayoutChanged(true);
    }
}
