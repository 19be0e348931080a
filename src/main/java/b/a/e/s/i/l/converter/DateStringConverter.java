/*
 * Converts DATE_STRING fields between stored numbers and date text, using the field's display
 * length to choose between eight- and six-character layouts.
 */
package b.a.e.s.i.l.converter;

import app.db.schema.DbField;
import app.common.FieldType2;
import app.common.FieldType;
import app.data.view.DecimalNumber;

import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter;

public class DateStringConverter extends FieldConverter implements ValueConverter
{
  public DateStringConverter()
  {
    type = FieldType2.DATE_STRING;
  }

  @Override
  public Object parseValue(DbField d, String str){
    Object obj = new DecimalNumber(str);
    obj = convert(d, obj);
    return obj;
  }
  
  @Override
  public Object formatValue(DbField d, Object paramObject)
  {
    String srt1 = (String)paramObject;
    String str2 = "YYYYMMDD";
    // Any length other than 8, not only 6, selects the YYMMDD mask.
    if (srt1.length() != 8)
      str2 = "YYMMDD";
    Picture pic = new Picture(str2, FieldType.DATE, 0);
    srt1 = ValueFormatter.getInstance().formatTextByKey(srt1, pic, 0);
    return srt1;
  }

  @Override
  public final Object convert(DbField d, Object valueObj){
    DecimalNumber number = (DecimalNumber)valueObj;
    String hexStr = number.toHex();
    Picture pic = new Picture("YYYYMMDD", FieldType.DATE, 0);
    // The keyed text is always laid out as YYYYMMDD first; the six-character case then keeps
    // characters 2 to 7, dropping the first two, and needs the text to be at least eight
    // characters or substring throws.
    String str = ValueFormatter.getInstance().formatKeyed(hexStr, pic, 0, false);
    // six-character fields keep YYMMDD, other lengths except eight get an empty value
    if (d.getDisplayLength() == 6)
      str = String.format("%1$s", new Object[] { str.substring(2, 8) });
    else if (d.getDisplayLength() != 8)
      str = "";
    return str;
  }
}
