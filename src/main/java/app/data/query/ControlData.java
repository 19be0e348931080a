/*
 * Empty abstract type that Control keeps as its event handler.
 */
package app.data.query;

public abstract class ControlData {}
