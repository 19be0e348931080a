/*
 * Abstract widget base type that declares no state or behavior.
 */
package app.ui.base;

public abstract class BaseWidget
{
}
