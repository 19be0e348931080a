/*
 * Layout change and freeze notifications that every Placeable must accept.
 */
package app.layout;

public interface Freezable
{
	void onLayoutChanged(boolean mo);

	void setFrozen(boolean isFrozen);
}
