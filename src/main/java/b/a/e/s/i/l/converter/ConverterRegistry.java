/*
 * Dispatches by a field's type to a registered converter: the object convertValue formats, the
 * string convertValue parses, and convertKeyValue runs ValueConverter.convert.
 */
package b.a.e.s.i.l.converter;

import app.db.schema.DbField;
import app.common.FieldType2;

import com.prirara.java.elemnts.TextUtils;

import java.util.Hashtable;

public class ConverterRegistry
{
  /**
   * Keyed by each converter's type as read at registration; registering a second converter for the
   * same type replaces the first.
   */
  private Hashtable<FieldType2, FieldConverter> converters;

  public ConverterRegistry(){
    converters = new Hashtable();
  }

  public final Object convertValue(DbField field, Object value){
    FieldConverter conv = converters.get(field.getType());
    Object res = conv.formatValue(field, value);
    return res;
  }

  public final Object convertKeyValue(DbField field, Object value){
    if (value != null)
    {
      if ((value instanceof String))
        value = TextUtils.trimTrailing((String)value, new Character[0]);
      FieldConverter conv = (FieldConverter)converters.get(field.getType());
      // The three blob converters do not implement ValueConverter, so this cast throws
      // ClassCastException for their types.
      value = ((ValueConverter)conv).convert(field, value);
    }
    return value;
  }

  public final Object convertValue(DbField field, String str){
    Object res = null;
    if (str != null)
    {
      FieldConverter v = converters.get(field.getType());
      res = v.parseValue(field, str);
    }
    return res;
  }

  public final void register(FieldConverter converter){
    converters.put(converter.type, converter);
  }
}
