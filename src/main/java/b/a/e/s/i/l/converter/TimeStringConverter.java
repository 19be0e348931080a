/*
 * Converts TIME_STRING fields: parsing masks a DecimalNumber's hex form with an HHMMSS time
 * picture and returns the text, and formatting trims a String through the same mask.
 */
package b.a.e.s.i.l.converter;

import app.db.schema.DbField;
import app.common.FieldType2;
import app.common.FieldType;
import app.data.view.DecimalNumber;

import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter;

public class TimeStringConverter extends FieldConverter implements ValueConverter
{
  public TimeStringConverter()
  {
    type = FieldType2.TIME_STRING;
  }

  @Override
  public Object parseValue(DbField d, String str){
    Object obj = new DecimalNumber(str);
    obj = convert(d, obj);
    return obj;
  }

  @Override
  public Object formatValue(DbField d, Object value){
    // value must be a String, or the cast throws ClassCastException.
    String str = (String)value;
    Picture pic = new Picture("HHMMSS", FieldType.TIME, 0);
    str = ValueFormatter.getInstance().formatTrimmed(str, pic);
    return str;
  }

  @Override
  public final Object convert(DbField d, Object value){
    DecimalNumber number = (DecimalNumber)value;
    String hexStr = number.toHex();
    Picture pic = new Picture("HHMMSS", FieldType.TIME, 0);
    // Unlike TimeIntegerConverter, the masked text itself is returned with no count taken.
    String str = ValueFormatter.getInstance().formatWithMask(hexStr, pic, false);
    return str;
  }
}
