/*
 * Shared color constants: a fully transparent MgColor and an opaque mid-grey ARGB int for borders.
 */
package app.common;

import android.graphics.Color;

import com.torrazo.unipaas.env.MgColor;

public class DefaultColors {
/**
 * 	Default transparent color
 */
	public static final MgColor TRANSPARENT = new MgColor("#00000000");

	/**
	 * Grey Border Color
	 */
	public static final int GREY_BORDER = Color.argb(255, 189, 189, 189);
}
