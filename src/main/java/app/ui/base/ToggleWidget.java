/*
 * Widget whose constructor takes a checked flag without storing it.
 */
package app.ui.base;

public class ToggleWidget extends BaseWidget
{
	public ToggleWidget(boolean checked)
	{
	}
}
