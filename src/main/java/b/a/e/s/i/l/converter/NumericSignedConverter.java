/*
 * Converts NUMERIC_SIGNED fields between DecimalNumber hex and Java integers, with fields of
 * display length two or less using Short and longer ones Integer.
 */
package b.a.e.s.i.l.converter;

import app.db.schema.DbField;
import app.common.FieldType2;
import app.data.view.DecimalNumber;

public class NumericSignedConverter extends FieldConverter implements ValueConverter
{
  public NumericSignedConverter()
  {
    type = FieldType2.NUMERIC_SIGNED;
  }

  @Override
  public Object parseValue(DbField d, String str){
    Object obj = new DecimalNumber(str);
    obj = convert(d, obj);
    return obj;
  }

  @Override
  public Object formatValue(DbField d, Object value){
    DecimalNumber number = new DecimalNumber();
    // fields of up to two characters hold a short
    if (d.getDisplayLength() <= 2) {
      // value must be a Short here and an Integer below, or the cast throws ClassCastException.
      short s = ((Short)value).shortValue();
      number.setInt(s);
    } else {
      int v = ((Integer)value).intValue();
      number.setInt(v);
    }

    return number.toHex();
  }

  @Override
  public final Object convert(DbField d, Object value){
	  
    DecimalNumber number = (DecimalNumber)value;
    int dn = number.intValue();
    if (d.getDisplayLength() <= 2)
    {
      // Only the upper bound is capped, so 40000 returns 32767; other values are narrowed by the
      // cast.
      if (dn > 32767)
        return Short.valueOf((short)32767);

      short s = (short)dn;
      return Short.valueOf(s);
    }
    return Integer.valueOf(dn);
  }
}
