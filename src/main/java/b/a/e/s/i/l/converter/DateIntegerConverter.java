/*
 * Converts DATE_INTEGER fields: parsing turns the stored string into a DecimalNumber, renders its
 * hex form through a YYYYMMDD date picture and parses that as a date, while formatting turns an
 * Integer back into YYYYMMDD text.
 */
package b.a.e.s.i.l.converter;

import app.db.schema.DbField;
import app.common.FieldType2;
import app.common.FieldType;
import app.data.view.DecimalNumber;

import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter;

public class DateIntegerConverter extends FieldConverter implements ValueConverter
{
  public DateIntegerConverter()
  {
    type = FieldType2.DATE_INTEGER;
  }

  @Override
  public Object parseValue(DbField d, String str){
    Object obj = new DecimalNumber(str);
    obj = convert(d, obj);
    return obj;
  }

  @Override
  public Object formatValue(DbField d, Object value){
    // value must be an Integer, or the cast throws ClassCastException; the slice length 8 matches
    // the eight-character mask.
    String s = ValueFormatter.getInstance().formatDateSlice(null, 8, ((Integer)value).intValue(), "YYYYMMDD", 0);
    Picture pic = new Picture("YYYYMMDD", FieldType.DATE, 0);
    s = ValueFormatter.getInstance().formatTextByKey(s, pic, 0);
    return s;
  }

  @Override
  public final Object convert(DbField d, Object valueObj){
    DecimalNumber number = (DecimalNumber)valueObj;
    String hexStr = number.toHex();
    Picture pic = new Picture("YYYYMMDD", FieldType.DATE, 0);
    Object res = ValueFormatter.getInstance().formatKeyed(hexStr, pic, 0, false);
    res = ValueFormatter.getInstance().parseDate((String)res, "YYYYMMDD", 0);
    return res;
  }
}
