/*
 * Handles UNICODE_ZSTRING fields like AlphaConverter: parse and key conversion return the value as
 * is, and formatting pads it through formatText to the display length.
 */
package b.a.e.s.i.l.converter;

import app.db.schema.DbField;
import app.common.FieldType2;

public class UnicodeZStringConverter extends FieldConverter
  implements ValueConverter
{
  public UnicodeZStringConverter()
  {
    type = FieldType2.UNICODE_ZSTRING;
  }

  @Override
  public Object formatValue(DbField d, Object paramObject){
    String str = super.formatText(paramObject, d);
    return str;
  }

  @Override
  public final Object convert(DbField paramDField, Object paramObject){
    return paramObject;
  }
}
