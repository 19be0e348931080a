/*
 * Keeps a control's border color, visibility, width and corner radius, and rebuilds its background
 * each time one of them is set. Every setter stores its value and calls refreshBackground. That
 * method takes one of two paths. If the lazily created BackgroundHolder reports itself active, it
 * applies the border values to the holder. Otherwise, when isBrowser() gives a color, it builds a
 * CustomBackgroundDrawable into the inherited background field and signals a layout change.
 * prepareView copies text, background alpha, alignment and the accessibility description onto the
 * view.
 */
package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.support.BackgroundHolder;
import Controls.com.torrazo.support.BackgroundProvider;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;

import android.view.View;

import app.common.DefaultColors;
import app.data.query.Control;

import com.torrazo.controls.CustomBackgroundDrawable;
import com.torrazo.unipaas.env.MgColor;

/**
 * Bordered background decorator that contains all the methods that handle the border and background color.
 *
 */
public class BorderedBackgroundDecorator extends GuiControl implements IBorder, BackgroundProvider, ICornerRadius {

    /**
     * Null until it is first read or set; BorderColor replaces a null with a transparent color,
     * including one passed to setBorderColor.
     */
    MgColor borderColor5;
    BackgroundHolder roundedBorderHelper;
    boolean borderVisible = false;
    int cornerRadius = 2;
    int borderWidth = 1;

    /**
     * ctor
     *
     * @param control
     * @param view
     */
    public BorderedBackgroundDecorator(Control control, View view) {
        super(control, view);

    }

    @Override
    public MgColor BorderColor() {
        if (borderColor5 == null)
            borderColor5 = new MgColor(DefaultColors.TRANSPARENT);
        return borderColor5;
    }

    @Override
    public boolean BorderVisible() {
        return borderVisible;
    }

    @Override
    public int BorderWidth() {
        // Both background paths read the width through this method rather than the field, so
        // visibility is applied in one place.
        return (!BorderVisible()) ? 0 : borderWidth;
    }

    @Override
    public int CornerRadius() {
        return cornerRadius;
    }

    @Override
    public void prepareView(View view) {
        try {
            // A failure while setting the text is only printed, so the alpha, alignment and
            // description steps still run.
            ViewUtils.setControlText(view, isSubform());
        } catch (Exception e) {
            e.printStackTrace();
        }

        ViewUtils.setBackgroundAlpha(view, isList());
        ViewUtils.applyAlignment(view, isColumn());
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
    public BackgroundHolder getBackground2() {
        // Built on first use and reused, so every later call and refreshBackground share the same
        // holder.
        if (roundedBorderHelper == null)
            roundedBorderHelper = new BackgroundHolder(this);
        return roundedBorderHelper;
    }

    @Override
    public void refreshBackground() {
        // Computed before branching because both the holder path and the drawable path need it.
        int borderColor = ViewUtils.toArgb(BorderColor(), ViewUtils.alwaysTrue(this));
        if (getBackground2().isActive()) {
            getBackground2().applyBackground(borderColor, CornerRadius(), BorderWidth());
        } else {
            // With no background color there is nothing to build: the previous background stays
            // and no layout change is signalled.
            if (isBrowser() == null)
                return;

            int backgroundColor = ViewUtils.toArgb(isBrowser(), ViewUtils.alwaysTrue(this));

            background = new CustomBackgroundDrawable
                    (backgroundColor,
                            isBrowser().getAlpha(),
                            borderColor,
                            CornerRadius(), BorderWidth(), this);

            // Signalled only on this path; the active-holder path applies its values without it.
            onLayoutChanged(true);
        }
    }

    @Override
    public void setBorderColor(MgColor color) {
        borderColor5 = color;
        refreshBackground();
    }

    @Override
    public void setBorderVisible(boolean value) {
        borderVisible = value;
        // A hidden border reports width 0 while the stored width is kept for when it is shown.
        refreshBackground();
    }

}
