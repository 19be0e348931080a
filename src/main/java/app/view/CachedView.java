package app.view;

/**
 * A layout part kept as the cached state of a table cell or tab page.
 */
public interface CachedView
{
}
