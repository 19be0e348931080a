/*
 * Handles ALPHA_ZSTRING fields: values pass through unchanged on parse and key conversion, and
 * formatting pads them to the field's display length through the inherited formatText.
 */
package b.a.e.s.i.l.converter;

import app.db.schema.DbField;
import app.common.FieldType2;

public class AlphaConverter extends FieldConverter implements ValueConverter
{
  public AlphaConverter()
  {
    type = FieldType2.ALPHA_ZSTRING;
  }

  @Override
  public Object formatValue(DbField d, Object paramObject)
  {
    String str = super.formatText(paramObject, d);
    return str;
  }

  @Override
  public final Object convert(DbField paramDField, Object paramObject) {
    return paramObject;
  }
}
