/*
 * Declares one callback for a change of focus; the boolean gives the new state.
 */
package Controls.com.torrazo.support;

/**
 * Told when the control gets or loses the focus.
 */
public interface ControlFocusListener
{
	public void onControlFocusChanged(boolean focusGot);
}
