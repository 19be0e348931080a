/*
 * A single setter through which a control is handed its focus state.
 */
package Controls.com.torrazo.support;

/**
 * A control told whether it holds the focus.
 */
public interface FocusStateHolder
{
	public void setFocusState(boolean state);
}
