package app.command;

/**
 * Marker interface for commands.
 */
public interface CommandMarker {}
