/*
 * Converts ANSI_BLOB fields between the stored blob string and a TypedValue2 holding plain text
 * tagged ANSI, with the blob's data offset as its length; formatting encodes the text back with
 * the utf8Code content type.
 */
package b.a.e.s.i.l.converter;

import app.db.schema.DbField;
import app.db.schema.TypedValue2;
import app.common.CommonUtils;
import app.common.FieldType2;
import app.common.TextEncoding;
import app.data.view.BlobType;

public class AnsiBlobConverter extends FieldConverter
{
  public AnsiBlobConverter()
  {
    type = FieldType2.ANSI_BLOB;
  }

  @Override
  public Object parseValue(DbField d, String str){
    // Input whose content type is not utf8Code fails this assertion before anything is read.
    CommonUtils.assertTrue(BlobType.getContentType(str) == BlobType.utf8Code);
    TypedValue2 tv2 = new TypedValue2();
    tv2.value = BlobType.getText(str);
    tv2.valueType = TextEncoding.ANSI;
    tv2.length = BlobType.getDataOffset(str);
    return tv2;
  }

  @Override
  public Object formatValue(DbField d, Object paramObject)
  {
    TypedValue2 tv2 = (TypedValue2)paramObject;
    return BlobType.encodeBlob((String)tv2.value, BlobType.utf8Code);
  }
}
