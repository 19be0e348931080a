/*
 * Converts NUMERIC_FLOAT fields: parsing returns a double from a DecimalNumber, and formatting
 * writes whole numbers as hex and others as picture-formatted text.
 */
package b.a.e.s.i.l.converter;

import app.client.ClientManager;
import app.db.schema.DbField;
import app.common.CommonUtils;
import app.common.FieldType2;
import app.common.FieldType;
import app.data.view.DecimalNumber;

import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter;

import java.util.Locale;

public class NumericFloatConverter extends FieldConverter implements ValueConverter
{
  public NumericFloatConverter()
  {
    type = FieldType2.NUMERIC_FLOAT;
  }

  @Override
  public Object parseValue(DbField d, String str){
    Object obj = new DecimalNumber(str);
    obj = convert(d, obj);
    return obj;
  }

  @Override
  public Object formatValue(DbField d, Object value){
    String str = null;
    char sep = ClientManager.getInstance().getEnvironment().getDecimalChar();
    double d1 = 0.0D;

    // Other types fail the assertion.
    if ((value instanceof Double))
      d1 = ((Double)value).doubleValue();
    else if ((value instanceof Float))
      d1 = ((Float)value).floatValue();
    else
      CommonUtils.assertTrue(false);
    
    int i = (int)d1;
    // nonzero whole numbers of up to nine digits are stored directly
    if ((i == d1) && (((i > 0) && (i <= 999999999)) || ((i < 0) && (i >= -999999999))))
    {
      DecimalNumber dn = new DecimalNumber();
      dn.setInt(i);
      str = dn.toHex();
    }
    else {
      // Locale.US fixes '.' as the separator before it is swapped for the environment's decimal
      // char, so 2.5 becomes "2.500000" and then "2,500000" when that char is a comma.
      str = String.format(Locale.US, "%f", new Object[] { value });
      if ((sep != '.') && (str.contains(".")))
        str = str.replace('.', sep);
      Picture pic = new Picture(d.getCaption(), FieldType.NUMERIC, 0);
      str = ValueFormatter.getInstance().formatWithDecimals(str, pic, 0);
    }
    return str;
  }

  @Override
  public final Object convert(DbField d, Object paramObject){
    DecimalNumber number = (DecimalNumber)paramObject;
    double d1 = number.toDouble();
    return d1;
  }
}
