/*
 * Builds a rounded, stroked GradientDrawable for control backgrounds, filled either with one color
 * and an alpha or with a two-color gradient. Corner radius and border width are converted to
 * device units first. Both constructors end in setCustomPadding, which checks the runtime type of
 * the host object and pads it so content clears the border.
 */
package com.torrazo.controls;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import app.common.Margins;

import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.TextBoxStyle;

public class CustomBackgroundDrawable  extends  GradientDrawable {
    /**
     * Set only by the solid-color constructor; a gradient-built drawable reports 0.
     */
    private int colorValue;

    public CustomBackgroundDrawable(int colorIndex, int alpha, int borderColorIndex, int cornerRadius,int borderWidth, Object context) {


        // The radius is converted once with true and once with false, so the X and Y radii can
        // differ.
        int radiousX =    GuiUtils.toDeviceUnits(cornerRadius,true);
        int radiousY =    GuiUtils.toDeviceUnits(cornerRadius,false);



        // One (x, y) pair for each of the four corners, so every corner gets the same radius.
        float[] cornerRadii = new float[]{radiousX,radiousY,radiousX,radiousY,radiousX,radiousY,radiousX,radiousY};

        setCornerRadii( cornerRadii);


        int border =    GuiUtils.toDeviceUnits(borderWidth,true);

        // The border color argument is passed straight through as an ARGB color.
        setStroke( border ,borderColorIndex );
        colorValue = colorIndex;

        setColor(colorIndex);
        // Alpha is set on the drawable itself, so it covers the stroke as well as the fill.
        setAlpha(alpha);


        setCustomPadding(context, border ,  radiousX);

    }

    private void setCustomPadding(Object context, int border, int radiousX) {
        // the padding grows with the border and part of the corner radius
        int calevatedPadding = (int) (border + radiousX*0.3 );

        // Example: border 2 and radius 10 give (int)(2 + 3.0) = 5, so a text box gets 18 left and
        // right and 8 top and bottom; a result of 0 leaves its padding unchanged.
        if(context instanceof MgTextBox && calevatedPadding >0) {
            MgTextBox textBox = (MgTextBox)context;
            textBox.setPadding(calevatedPadding+13,calevatedPadding + 3,calevatedPadding+13,calevatedPadding + 3);

        }else if(context instanceof  TableControl || context instanceof  MgGroupBox){
            // Tables and group boxes are padded by the border width alone, without the radius
            // share.
            View view = (View)context;
            view.setPadding( border,border,border,border);
        }else if(context instanceof TextBoxStyle){
            TextBoxStyle t = (TextBoxStyle) context;
            // A style object has no view to pad, so the same values are stored as margins for
            // later use.
            t.particularMarginsHandler = new Margins( calevatedPadding+13,calevatedPadding + 3,calevatedPadding+13,calevatedPadding + 3);

        }
        else if(context instanceof ScrollView || context instanceof HorizontalScrollView) {
            // Scroll views get a fixed one-unit padding whenever any border exists, whatever its
            // width; any other host type, null included, keeps its padding.
            if (border > 0) {
                int paddingAdd = GuiUtils.toDeviceUnits(1,true);
                ViewGroup viewGroup = (ViewGroup) context;
                viewGroup.setPadding(paddingAdd,paddingAdd,paddingAdd,paddingAdd);
            }
        }
    }



    public CustomBackgroundDrawable(int color1, int color2, GradientDrawable.Orientation  orientation, int borderColor, int cornerRadius,int borderWidth, Object context) {

        // The gradient runs from color1 to color2 along the given orientation; no alpha is set
        // here.
        super( orientation ,new int[] {color1,color2});

        int radiousX =    GuiUtils.toDeviceUnits(cornerRadius,true);
        int radiousY =    GuiUtils.toDeviceUnits(cornerRadius,false);

        float[] cornerRadii = new float[]{radiousX,radiousY,radiousX,radiousY,radiousX,radiousY,radiousX,radiousY};

        int border = GuiUtils.toDeviceUnits(borderWidth,true);
        setCornerRadii( cornerRadii);
        setStroke( border ,borderColor );

        setCustomPadding(context, border ,  radiousX);
    }
    public int getColorValue()
    {
        return colorValue;
    }
}
