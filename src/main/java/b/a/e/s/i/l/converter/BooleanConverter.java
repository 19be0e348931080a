/*
 * Maps BOOLEAN_INTEGER fields between text and Short: parsing yields 1 only for exactly "1" and 0
 * for anything else, such as "true" or "01", and formatting prints the Short's decimal digits.
 */
package b.a.e.s.i.l.converter;

import app.db.schema.DbField;
import app.common.FieldType2;

public class BooleanConverter extends FieldConverter implements ValueConverter
{
  public BooleanConverter(){
    type = FieldType2.BOOLEAN_INTEGER;
  }

  @Override
  public Object parseValue(DbField d, String str){
    short s = 0;
    if (str.equals("1"))
      s = 1;
    return Short.valueOf(s);
  }

  @Override
  public Object formatValue(DbField d, Object paramObject){
    short s = ((Short)paramObject).shortValue();
    String str = new Short(s).toString();
    return str;
  }

  @Override
  public final Object convert(DbField d, Object value){
    return value;
  }
}
