/*
 * A spinner that tracks its own selected position, with -1 for none, instead of the base class
 * position. An inner ArrayAdapter binds each item, blanking the text when nothing is selected and
 * applying text color and font. setSelection focuses the current form, runs focus handling, and
 * calls selectItem when the form control is enabled and editable. selectItem stores the position,
 * dispatches SELECTED_INDEX_CHANGED and notifies the adapter so item views are bound again. The
 * background layers a CustomBackgroundDrawable under the spinner's original background.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import app.common.DefaultColors;
import app.data.query.FormControl;

import com.prirara.java.elemnts.Font;
import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.ComboBoxEventHandler;
import com.torrazo.unipaas.gui.low.ControlRegistry;
import com.torrazo.unipaas.gui.low.EventHandler;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewUtils;

public class MgComboBox extends AppCompatSpinner implements IBorder, ICornerRadius, Controls.com.torrazo.support.Paintable, Controls.com.torrazo.support.ColorTarget, Controls.com.torrazo.support.Activatable, Controls.com.torrazo.support.FocusAware, ColorConsumer {

	public String[] items;
	/**
	 * -1 means no selection; getSelectedItemPosition returns this value, not the base class one.
	 */
	int selectedPosition = -1;
	Font font = null;
	public boolean dropDownEnabled = false;
	/**
	 * Set on focus loss, so the next focus gain does not report gotFocus.
	 */
	boolean ignoreFocus = false;
	int cornerRadius = 2;
	int borderWidth = 1;
	MgColor borderColor;
	MgColor backgroundColor;

	TextView selectedView;


	private MgColor textColor;
	private boolean checked;
	private ColorStateList defaultTextColors;

	public ItemAdapter adapter;
	private Drawable background;

	public MgComboBox(Context context) {
		super(context);
		adapter = new ItemAdapter(context, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Kept for restoring on a system color and for the top layer in refreshBackground.
		background = getBackground();
	}

	public void setItems(String... items) {
		if (adapter.getCount() > 0)
			adapter.clear();
		for (String item : items) {
			adapter.add(item);
		}
		setAdapter(adapter);
		// Reapplies the stored position after the items change; since it is unchanged, selectItem
		// returns early and no event fires.
		setSelection(selectedPosition);
	}

	@Override
	public int getSelectedItemPosition() {
		return selectedPosition;
	}

	public MgColor getBackColor() {
		return backgroundColor;
	}

	@Override
	public void setBackgroundColor(MgColor color) {
		if (color != null) {
			// Unlike the button, no BackgroundHolder is checked; a system color always restores
			// the saved background.
			if (color.getSystemColorSet())
			{
				GuiUtils.setBackgroundCompat(this, getDefaultBackground());
			}
			else
			{
				backgroundColor = color;
				refreshBackground();
			}
		}
	}

	@Override
	public void handleFocus(boolean focus)
	{
		if (focus)
		{
			if (!ignoreFocus)
				ComboBoxEventHandler.getInstance().gotFocus(this, null);
			ignoreFocus = false;
		}
		else
		{
			// On focus loss the spinner takes focus back, and the flag keeps that regain from
			// reporting gotFocus.
			ignoreFocus = true;
			requestFocus();
		}
	}

	@Override
	public MgColor BorderColor()
	{
		if (borderColor == null)
			borderColor = new MgColor(DefaultColors.TRANSPARENT);
		return borderColor;
	}

	@Override
	public int BorderWidth()
	{
		return borderWidth;
	}

	@Override
	public void setBorderWidth(int borderWidth)
	{
		this.borderWidth = borderWidth;
		refreshBackground();
	}

	@Override
	public boolean BorderVisible()
	{
		// Always true; setBorderVisible below has no effect.
		return true;
	}

	@Override
	public void setBorderVisible(boolean value)
	{

	}

	@Override
	public int CornerRadius()
	{
		return cornerRadius;
	}

	@Override
	public void setBorderColor(MgColor color)
	{
		borderColor = color;
		refreshBackground();
	}

	@Override
	public void setCornerRadius(int radius)
	{
		cornerRadius = radius;
		refreshBackground();
	}

	private class ItemAdapter extends ArrayAdapter<String> {
		public ItemAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView tv = (AppCompatTextView) view;

			// The first view bound supplies the default text colors used when no color is set.
			if (defaultTextColors == null)
				setDefaultTextColors(((AppCompatTextView) tv).getTextColors());

			// With no selection the view is blanked and remembered; once a position is set, that
			// view gets the text of the next view bound and is forgotten.
			if (MgComboBox.this.selectedPosition == -1) {
				MgComboBox.this.selectedView = tv;
				tv.setText("");
			} else if (MgComboBox.this.selectedView != null) {
				MgComboBox.this.selectedView.setText(((TextView) tv).getText());
				MgComboBox.this.selectedView = null;
			}

			// A disabled parent shows gray, a null color uses the defaults, and a system color
			// leaves the view's color unchanged.
			if (!parent.isEnabled())
				tv.setTextColor(Color.GRAY);
			else if(getColor() == null )
				tv.setTextColor(defaultTextColors);
			else if (!getColor().getSystemColorSet())
				((TextView) view).setTextColor(Color.argb(getColor().getAlpha(), getColor().getRed(), getColor().getGreen(), getColor().getBlue()));

			if (font != null) {
				tv.setTypeface(font.getTypeface());
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.getTextSize());
			}

			tv.setSingleLine(false);
			return view;
		}
	}

	public String getAccessibilityText() {
		CharSequence description = this.getContentDescription();
		return description == null ? null : description.toString();
	}

	@Override
	public void setAccessibilityText(String alternativeText) {
		this.setContentDescription(alternativeText);
	}

	public void setFont(Font font) {
		this.font = font;
		adapter.notifyDataSetChanged();
	}

	@Override
	public MgColor getColor() {
		return textColor;
	}

	@Override
	public void setColor(MgColor color) {
		textColor = color;
		adapter.notifyDataSetChanged();
	}

	public void setDefaultTextColors(ColorStateList colors) {
		defaultTextColors = colors;
	}

	@Override
	public boolean isActive() {
		return checked;
	}

	@Override
	public void setActive(boolean value) {
		checked = value;
	}

	@Override
	public boolean performClick() {
		// On API level Q a click does not open an empty spinner and returns false.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
			if (adapter.getCount() > 0)
				return super.performClick();
		} else {
			return super.performClick();
		}
		return false;
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		// The form at index g_FormNumber in g_Forms gets focus before focus handling runs.
		CoreApplication.getInstance().g_Forms.get(CoreApplication.getInstance().g_FormNumber).requestFocus();
		try {
			handleFocus(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The selection counts only when the form control is enabled and editable; exceptions are
		// printed, not thrown.
		FormControl control = (FormControl) ControlRegistry.getInstance().getControlFor((Object) this).getScreen();
		try {
			if (control.isEnabled() && control.canEdit(false, false))
				selectItem(position,true,true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void selectItem(int position, boolean fireEvent, boolean user)
	{
		// The same position again fires no event and does not rebind the views.
		if (selectedPosition == position)
			return;

		selectedPosition = position;
		try {
			// The event fires only when both fireEvent and user are true.
			if (fireEvent && user)
				ComboBoxEventHandler.getInstance().dispatch(EventHandler.EventType.SELECTED_INDEX_CHANGED, this, null);
		}
		catch (IndexOutOfBoundsException e ) {
			e.printStackTrace();
		}

		// Rebinding runs getView again, so blanking, colors and font follow the new position.
		adapter.notifyDataSetChanged();


	}

	@Override
	public Drawable getDefaultBackground() {
		return background;
	}

	@Override
	public void refreshBackground()
	{
		if (getBackColor() == null)
			return;

			int border = ViewUtils.toArgb(BorderColor(),ViewUtils.alwaysTrue((Object) this));
			int c1 = ViewUtils.toArgb(getBackColor(), ViewUtils.alwaysTrue((Object) this));
			CustomBackgroundDrawable internal = new CustomBackgroundDrawable(
					c1,
					getBackColor().getAlpha(),
					border,
					CornerRadius(),
					BorderWidth(), this);

			// Layer 0 is drawn first, so the original spinner background is painted over the
			// custom fill and border.
			Drawable[] layers = new Drawable[2];
			layers[0] = internal;
			layers[1] = background;
			LayerDrawable drawable = new LayerDrawable(layers);
			GuiUtils.setBackgroundCompat(this, drawable);

			layers[0] = internal;
			layers[1] = background;
			drawable = new LayerDrawable(layers);
			GuiUtils.setBackgroundCompat(this, drawable);
		}
	}
