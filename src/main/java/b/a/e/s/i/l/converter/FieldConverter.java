/*
 * Base converter: parse and format return their input unchanged; subclasses set type and override
 * as needed.
 */
package b.a.e.s.i.l.converter;

import app.db.schema.DbField;
import app.common.FieldType2;

import com.prirara.java.elemnts.TextUtils;

public class FieldConverter
{
  public FieldType2 type;
  protected String formatText(Object value, DbField d){
    String str = null;
    if (value != null)
    {
      str = value.toString();
      // Null stays null; other values go through padRight with the display length and a space.
      str = TextUtils.padRight(str, d.getDisplayLength(), ' ');
    }
    return str;
  }
  public Object parseValue(DbField d, String str){
	return str;  
  }
  public Object formatValue(DbField d, Object value){
	  return value;
  }
}
