/*
 * Converts TIME_INTEGER fields: parsing masks a DecimalNumber's hex form with an HHMMSS time
 * picture and returns the count countMatchedChars gives for it as an Integer, while formatting
 * renders an Integer as six-character HHMMSS text.
 */
package b.a.e.s.i.l.converter;

import app.db.schema.DbField;
import app.common.FieldType2;
import app.common.FieldType;
import app.data.view.DecimalNumber;

import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter;

public class TimeIntegerConverter extends FieldConverter implements ValueConverter
{
  public TimeIntegerConverter()
  {
    type = FieldType2.TIME_INTEGER;
  }

  @Override
  public Object parseValue(DbField d, String str){
    Object obj = new DecimalNumber(str);
    obj = convert(d, obj);
    return obj;
  }

  @Override
  public Object formatValue(DbField d, Object value){
    // value must be an Integer, or the cast throws ClassCastException; the slice length 6 matches
    // the HHMMSS mask.
    String str = ValueFormatter.getInstance().formatTimeSlice(null, 6, ((Integer)value).intValue(), "HHMMSS", 0, false);
    str = ValueFormatter.getInstance().formatTrimmed(str, new Picture("HHMMSS", FieldType.TIME, 0));
    return str;
  }

  @Override
  public final Object convert(DbField d, Object valueObj){
    DecimalNumber number = (DecimalNumber)valueObj;
    String hexStr = number.toHex();
    Picture pic = new Picture("HHMMSS", FieldType.TIME, 0);
    String str = ValueFormatter.getInstance().formatWithMask(hexStr, pic, false);
    // The count, not the masked text, is the result.
    int res = ValueFormatter.getInstance().countMatchedChars(str, new Picture("HHMMSS", FieldType.TIME, 0), false);
    return Integer.valueOf(res);
  }
}
