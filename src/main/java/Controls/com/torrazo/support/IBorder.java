package Controls.com.torrazo.support;

import com.torrazo.unipaas.env.MgColor;

/**
 * Border settings of a control: visibility, color and width, each with a getter and a setter.
 */
public interface IBorder
{

//Getters
	
	/**
	 * Gets the color of the border
	 * @return Color
	 */
	public MgColor BorderColor();
	
	/**
	 * Gets a value indicating whether the border is visible
	 * @return Boolean
	 */
	public boolean BorderVisible();
	
	/**
	 * Gets the width of the border
	 * @return Int
	 */
	public int BorderWidth();
	
//Setters

	/**
	* Sets a value indicating whether the border is visible
	* @param value
	*/
	public void setBorderVisible(boolean value);
	
	/**
	 * Sets the color of the border
	 * @param value
	 */
	public void setBorderColor(MgColor value);
	
	/**
	 * Sets the width of the border 
	 * @param value
	 */
	public void setBorderWidth(int value);
		
}
