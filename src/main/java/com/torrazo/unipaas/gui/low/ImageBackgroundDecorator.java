/*
 * Draws a control's image with a dimension-style border and keeps its background and border
 * settings. prepareView loads a bitmap from isFrameSet() scaled to the view's size, or takes
 * isRichEdit() when that is null, and hands it to ViewUtils with the style from isGroup(). Drawing
 * goes from drawText to drawImage, which first refreshes the wallpaper when the size changed. It
 * then draws the isCombo() drawable clipped to the bounds at its scaled size, and draws the border
 * last. Border setters store their value and rebuild a CustomBackgroundDrawable in
 * refreshBackground whenever isBrowser() gives a color.
 */
package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;
import Controls.com.torrazo.support.RectDrawer;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import app.common.DefaultColors;
import app.data.query.Control;

import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.Point2;
import android.graphics.drawable.BitmapDrawable;
import com.torrazo.controls.CustomBackgroundDrawable;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.ControlDimension;
import com.torrazo.unipaas.gui.ImageStyle;

public class ImageBackgroundDecorator extends GuiControl implements IBorder, ICornerRadius, RectDrawer {

	/**
	 * Size of the bounds when the wallpaper was last applied; starts at 0 by 0, so the first
	 * nonzero bounds differ from it.
	 */
	private Point2 imageSize = new Point2(0, 0);

    MgColor borderColor4;
    boolean borderVisible = false;
    int cornerRadius = 2;
    int borderWidth = 1;
    
    /**
     * ctor
     * 
     * @param control
     * @param view
     */
    public ImageBackgroundDecorator(Control control, View view) {
        super(control, view);
    }

    @Override
    public MgColor BorderColor() {
        if (borderColor4 == null)
            borderColor4 = new MgColor(DefaultColors.TRANSPARENT);
          return borderColor4;
    }

    @Override
    public boolean BorderVisible() {
        return borderVisible;
    }

    @Override
    public int BorderWidth() {
        return (!BorderVisible()) ? 0 : borderWidth;
    }

    @Override
    public int CornerRadius() {
        return cornerRadius;
    }

    @Override
   public void drawText(Canvas canvas, Rect bounds, int textLength) {
    	// Text drawing is replaced by the image and border drawing.
    	drawImage(canvas, bounds);
   }
    
    @Override
    public void prepareView(View view) {

    	// The flag starts false, so the condition below reduces to a null check on isFrameSet().
    	boolean isComputedImageSize = false;
    	BitmapDrawable computedSize = null;
    	if ( (isFrameSet() != null) && (!isComputedImageSize)) {
    		// Loaded at the view's current width and height, which Android reports as 0 before
    		// layout.
    		computedSize = ViewUtils.loadBitmapDrawable(isFrameSet(), view.getWidth(), view.getHeight(), isGroup(), false);
    		isComputedImageSize = true;
    	}
    	// Falls back to isRichEdit() when no frame source is set.
    	if (!isComputedImageSize)
    		computedSize = isRichEdit();
    	ViewUtils.setImageOn(view, computedSize, isFrameSet(), isGroup());
        
        ViewUtils.applyWallpaper(view);

        GuiUtils.setViewDescription(getAccessibilityText(), view);
    }

    @Override
    public void setCornerRadius(int radius) {
        cornerRadius = radius;
        refreshBackground();
    }

    @Override
    public void setBorderWidth(int width) {
        borderWidth = width;
        refreshBackground();
    }
    
    @Override
    public void refreshBackground() {
        // Without a background color the previous background is kept and no layout change is
        // signalled.
        if (isBrowser() == null)
            return;

        int borderColor= ViewUtils.toArgb(BorderColor(), ViewUtils.alwaysTrue(this));
        int backgroundColor = ViewUtils.toArgb(isBrowser(), ViewUtils.alwaysTrue(this));

        background = new CustomBackgroundDrawable
                   (backgroundColor,
                    isBrowser().getAlpha(),
                    borderColor,
                    CornerRadius(),BorderWidth(),this);

        onLayoutChanged(true);
    }

    private void updateImageSize(Rect bounds) {
        Point2 boundingSize = new Point2();
        boundingSize.setX(bounds.width());
        boundingSize.setY(bounds.height());
        boolean sameSize = imageSize.isSameAs(boundingSize);

        // The wallpaper is reapplied and the size stored only when the size has changed and the
        // style is tiled or there is no image.
        if (!sameSize && (isGroup() == ImageStyle.CTRL_IMAGE_STYLE_TILED || isCombo() == null) ) {
        	ViewUtils.applyWallpaper(this);
        	// The size is stored only together with the wallpaper refresh, so under other styles
        	// with an image the stored size stays unchanged.
        	imageSize = boundingSize;
        }
    }

    @Override
    public void setBorderColor(MgColor color) {
        borderColor4 = color;
        refreshBackground();
    }


    public void drawImage(Canvas canvas, Rect bounds) {
    	
    	  // True for the 2D and sunken 3D dimension styles, which shift the image one pixel right
    	  // and down.
    	  boolean isSinus = (isLayoutContainer() == ControlDimension.CTRL_DIM_2D) ||
    			            (isLayoutContainer() == ControlDimension.CTRL_DIM_3D_SUNKEN) ;
    	
        // Runs before the overlay check, so the wallpaper is refreshed even when no image is
        // drawn.
        updateImageSize(bounds);

        // The overlay field gates the drawing, but the drawable actually drawn comes from
        // isCombo().
        if (overlay != null) {
        	canvas.clipRect(bounds);

        	Point2 boundingSize = new Point2(bounds.width(), bounds.height()); 
        	// Scaled to the bounds by the style from isGroup(); this local hides the imageSize
        	// field, which is not changed here.
        	Point2 imageSize = ViewUtils.computeScaledSize(isCombo(), isGroup(), boundingSize);
            // The image starts at the top-left corner of the bounds with its scaled width and
            // height.
            Bounds bndImage = new Bounds(bounds.left,bounds.top,imageSize.getX(),imageSize.getY());
            if (isSinus) {
            	// E.g. bounds starting at (10, 20) place the image at (11, 21).
            	bndImage.setX(bndImage.getX() + 1);
            	bndImage.setY(bndImage.getY() + 1);
            }
            isCombo().setBounds(bndImage.toRect());
            isCombo().draw(canvas);
        }

        // Drawn last, on top of the image, whether or not an image was drawn.
        ViewUtils.drawDimensionBorder(canvas,bounds,ViewUtils.toArgb(BorderColor(),false),isLayoutContainer(),false);
    }

	@Override
	public void drawRect(Canvas canvas, Rect rect, int xRad, int yRad, boolean fill) {
		
	}

    @Override
    public void setBorderVisible(boolean value) {
        borderVisible = value;
        // A hidden border reports width 0 while the stored width is kept for when it is shown.
        refreshBackground();
    }
}
