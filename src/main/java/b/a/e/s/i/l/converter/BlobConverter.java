/*
 * Converts BLOB fields between the blob string form and a TypedValue2 carrying the raw bytes, the
 * BINARY encoding tag and the data offset as length.
 */
package b.a.e.s.i.l.converter;

import app.db.schema.DbField;
import app.db.schema.TypedValue2;
import app.common.FieldType2;
import app.common.TextEncoding;
import app.data.view.BlobType;

public class BlobConverter extends FieldConverter
{
  public BlobConverter()
  {
    type = FieldType2.BLOB;
  }

  @Override
  public Object parseValue(DbField d, String str){
    TypedValue2 tv2 = new TypedValue2();
    tv2.value = BlobType.getBytes2(str);
    tv2.valueType = TextEncoding.BINARY;
    tv2.length = BlobType.getDataOffset(str);
    return tv2;
  }

  @Override
  public Object formatValue(DbField d, Object value){
    byte[] bytes = null;
    TypedValue2 tv2 = (TypedValue2)value;
    // A length of zero or less passes null bytes to buildBlob, whatever the value holds.
    if (tv2.length > 0)
      bytes = (byte[])tv2.value;
    return BlobType.buildBlob(bytes, (char)d.getCodec().getCode());
  }
}
