package app.layout;

/**
 * Marks a placed element (a table cell layout or a tab page) as one that placement lays out.
 */
public interface Placeable2
{
}
