/*
 * Declares the key conversion that ConverterRegistry.convertKeyValue calls after its cast.
 */
package b.a.e.s.i.l.converter;

import app.db.schema.DbField;

public abstract interface ValueConverter
{
  public abstract Object convert(DbField paramDField, Object paramObject);
}
