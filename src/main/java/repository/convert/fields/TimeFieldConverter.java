package repository.convert.fields;

/**
 * Source field of kind time: converted as a date is, with the seconds as its number.
 */
public class TimeFieldConverter extends DateFieldConverter
{
}
