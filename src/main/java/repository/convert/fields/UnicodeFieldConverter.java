package repository.convert.fields;

/**
 * Source field of kind unicode: converted as alpha text is.
 */
public class UnicodeFieldConverter extends AlphaFieldConverter
{
}
