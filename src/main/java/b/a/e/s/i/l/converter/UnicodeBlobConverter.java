/*
 * Converts UNICODE_BLOB fields between the blob string form and a TypedValue2 holding text tagged
 * UNICODE with the data offset as length; formatting encodes the text back with the utf16Code
 * content type.
 */
package b.a.e.s.i.l.converter;

import app.db.schema.DbField;
import app.db.schema.TypedValue2;
import app.common.CommonUtils;
import app.common.FieldType2;
import app.common.TextEncoding;
import app.data.view.BlobType;

public class UnicodeBlobConverter extends FieldConverter
{
  public UnicodeBlobConverter()
  {
	type = FieldType2.UNICODE_BLOB;
  }

  @Override
  public Object parseValue(DbField d, String str){
    // Any other content type fails this assertion before the text is read.
    CommonUtils.assertTrue(BlobType.getContentType(str) == BlobType.utf16Code);
    TypedValue2 typedValue = new TypedValue2();
    typedValue.value = BlobType.getText(str);
    typedValue.valueType = TextEncoding.UNICODE;
    typedValue.length = BlobType.getDataOffset(str);
    return typedValue;
  }

  @Override
  public Object formatValue(DbField d, Object paramObject){
    TypedValue2 typedValue = (TypedValue2)paramObject;
    return BlobType.encodeBlob((String)typedValue.value, BlobType.utf16Code);
  }
}
