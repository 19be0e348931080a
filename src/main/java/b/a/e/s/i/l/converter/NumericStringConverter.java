/*
 * Converts NUMERIC_STRING fields: parsing formats a DecimalNumber through a picture built from the
 * field's caption and kind, and formatting parses text into a DecimalNumber and returns its hex
 * form.
 */
package b.a.e.s.i.l.converter;

import app.client.ClientManager;
import app.db.schema.DbField;
import app.common.FieldType2;
import app.common.FieldType;
import app.data.view.DecimalNumber;

import com.torrazo.unipaas.management.gui.Picture;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumericStringConverter extends FieldConverter implements ValueConverter
{
  public NumericStringConverter()
  {
    type = FieldType2.NUMERIC_STRING;
  }

  @Override
  public Object parseValue(DbField d, String paramString){
    Object localObject = new DecimalNumber(paramString);
    localObject = convert(d, localObject);
    return localObject;
  }

  @Override
  public Object formatValue(DbField d, Object value){
    DecimalNumber number = new DecimalNumber();
    String text = value.toString();
    // With a positive order, the default locale's separator is swapped for the environment's
    // decimal char before parsing, so with '.' and ',' the text "3.5" becomes "3,5".
    if (d.getOrder() > 0)
    {
      char separator = new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator();
      char sep = ClientManager.getInstance().getEnvironment().getDecimalChar();
      if ((sep != separator) && (text.contains(String.valueOf(separator))))
        text = text.replace(separator, sep);
    }
    number.parse(text.toString());
    return number.toHex();
  }

  @Override
  public final Object convert(DbField d, Object value){
    DecimalNumber number = (DecimalNumber)value;
    Picture pic = new Picture(d.getCaption(), FieldType.fromCode(d.getKind()), 0);
    String str = number.format(pic);
    // The reverse swap turns the environment's char back into '.', so "3,50" becomes "3.50" when
    // that char is a comma.
    if (d.getOrder() > 0)
    {
      char separator = ClientManager.getInstance().getEnvironment().getDecimalChar();
      if ((separator != '.') && (str.contains(String.valueOf(separator))))
        str = str.replace(separator, '.');
    }
    return str;
  }
}
