/*
 * Decodes a record from a flag string and a byte buffer into an array of per-field values indexed
 * by field position. fillFromBytes reads each field's flag code, and then either takes the value
 * from field or base data or reads the next field definition's value from the buffer, advancing a
 * shared offset. fillValues runs afterwards.
 */
package app.field;

import app.common.FieldType;
import app.data.view.Field;
import app.db.schema.DbField;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;

import java.util.ArrayList;

public class ValueRecord extends Record {

	private Object[] values;
	private ArrayList<DbField> fieldDefs;

	public ValueRecord( Object owner, ArrayList<DbField> fieldDefs ) {
		super( owner );
		this.values = new Object[ getFieldTable().getFieldCount() ];
		this.fieldDefs = fieldDefs;
	}

	@Override
	protected void fillFromBytes( byte[] pBuff, String recordStr ) {
		int fIndex = this.firstIndex( false );
		int recSize = this.fieldCount( false );
		for( int i = 0, aDs = 0, dbsdi = 0, pos = 0; i < recSize; ++i, ++fIndex ) {
			Field fieldInfo = getFieldTable().getField( fIndex );
			// A '.' means flag 0 and a '/' means flag 1. Anything else is two hex digits, for
			// example "21" gives 0x21: the 0x20 bit is set and cleared, which leaves 1, so
			// getStringValue is used.
			if( (byte) recordStr.charAt( pos ) == '.' ) {
				this.flags[ fIndex ] = 0;
				pos += 1;
			} else if( (byte) recordStr.charAt( pos ) == '/' ) {
				this.flags[ fIndex ] = 1;
				pos += 1;
			} else {
				// The pair takes two characters, while '.' and '/' take one.
				this.flags[ fIndex ] = (byte) TextUtils.parseInt( recordStr.substring( pos, pos +2 ), 16 );
				pos += 2;
			}
			// bit 0x20 marks a value that is not read from the buffer
			boolean fieldIsRef = 0x20 == (byte) ( this.flags[ fIndex ] & 0x20 );
			this.flags[ fIndex ] &= ~0x20;
			this.extraFlags[ fIndex ] = this.flags[ fIndex ];
			Object value = null;
			if( fieldIsRef ) {
				value = 1 == (byte) (this.flags[ fIndex ] & 1) ? fieldInfo.getStringValue() : this.encoder.getBaseValues().getBooleanValue( fIndex );
			} else {
				// dbsdi advances only for fields read from the buffer, so fieldDefs lists just
				// those fields in order.
				DbField info = fieldDefs.get( dbsdi++ );
				// The Holder carries the buffer offset into readValue and returns the advanced
				// offset.
				Holder<Integer> iRef = new Holder<>( aDs );
				value = app.data.view.Record.readValue( pBuff, FieldType.fromCode( info.getKind() ), info.getDisplayLength(), info.getType(), iRef );
				aDs = iRef.value;
			}
			values[ fIndex ] = value;
		}
		try {
			this.fillValues( false, false );
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	public final Object getValueObject( int fieldIndex ) {
		if( fieldIndex < 0 || fieldIndex >= values.length ) {
			return null;
		}
		return values[ fieldIndex ];
	}
}
