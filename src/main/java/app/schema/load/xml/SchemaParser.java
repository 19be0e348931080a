/*
 * Fills Table objects from XML. The attributes of table, field, key and segment elements are
 * applied one name at a time by the apply methods, which return false for names they do not know.
 * TableHandler drives parsing and calls back into the parse and add methods. parseTable cuts one
 * DBH element out of the shared client reader and hands it to TableHandler. A dbhDataURL attribute
 * pulls a further definition through the DataFetcher into the same table, so the fetcher must be
 * set before any such attribute is seen.
 */
package app.schema.load.xml;

import android.util.Xml;

import app.client.ClientManager;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.IndexSegment;
import app.db.schema.Table;
import app.common.CommonUtils;
import app.common.FieldType;
import app.common.FieldType2;
import app.common.IntParser;
import app.common.TextEncoding;
import app.common.TextUtils;
import app.common.ValueKind;
import app.device.xml.XmlParser;
import app.data.view.BlobType;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.NamedValues;
import com.prirara.java.elemnts.NamedValuesList;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

public class SchemaParser
{
	private DataFetcher fetcher;

	public final void setFetcher(DataFetcher fetcher)
	{
		this.fetcher = fetcher;
	}

	public final DataFetcher getFetcher()
	{
		return fetcher;
	}

	/**
	 * SneakyThrows lets the checked exception from getBytes with a named charset escape without
	 * being declared.
	 */
	@SneakyThrows
	public Table parseTable()
	{

		Table converter = new Table();

		XmlParser reader = ClientManager.getInstance().getXmlReader();

		// skip past the closing "/DBH" tag
		int idx = reader.getXml().indexOf("/DBH", reader.getPosition()) + 3 + 1;
		idx = reader.getXml().indexOf(">", idx) + 1;

		String xml = reader.readText(idx);

		new TableHandler(converter, this, xml.getBytes(Xml.Encoding.UTF_8.toString()));
		idx++;
		reader.setPosition(idx);
		return converter;
	}

	/**
	 * Each attribute is applied by name; names applyTableAttribute does not know are ignored.
	 */
	public void parseTableAttributes(Table result, NamedValuesList attributes)
	{
		for (Iterator<NamedValues> i = attributes.iterator(); i.hasNext();)
		{
			String name = i.next().getName();

			applyTableAttribute(result, name, attributes.getJoinedValues(name));

		}
	}

	protected boolean applyTableAttribute(Table result, String name, String value)
	{
		Holder<Integer> p = new Holder<Integer>(0);
		// isn sets the minor part of the source id and ctl_idx the major part; the loaders use
		// that id as the map key.
		if (name.equals("isn"))
		{
			IntParser.tryParseInt(value, p);
			int i = p.value;
			result.getSourceId().setMinor(i);
		}
		else if (name.equals("ctl_idx"))
		{
			IntParser.tryParseInt(value, p);
			int i = p.value;
			result.getSourceId().setMajor(i);
		}
		else if (name.equals("name"))
		{
			result.setName(XmlParser.unescape(value));
		}
		else if (name.equals("flags"))
		{
			IntParser.tryParseInt(value, p);
			result.setFlags(p.value);
		}

		else if (name.equals("dbase_name"))
		{
			// The value is upper-cased with the default locale; null stays null.
			result.setOwner(value == null ? null : value.toUpperCase(Locale.getDefault()));
		}

		else if (name.equals("position_isn"))
		{
			IntParser.tryParseInt(value, p);
			result.setNumber(p.value);
		}
		else if (name.equals("array_size"))
		{
			IntParser.tryParseInt(value, p);
			result.setSize(p.value);
		}
		else if (name.equals("row_identifier"))
		{
			// These single-character attributes use only the first character, so their values must
			// be non-empty.
			result.setRowType(value.charAt(0));
		}
		else if (name.equals("check_exist"))
		{
			result.setDelimiter(value.charAt(0));
		}
		else if (name.equals("del_upd_mode"))
		{
			result.ignoreDelimiter(value.charAt(0));
		}
		else if (name.equals("dbhDataURL"))
		{
			// A new TableHandler parses the fetched definition into this same table. Its table
			// attributes pass through here again, so definitions can chain.
			result.setDescription(XmlParser.unescape(value));

			CommonUtils.assertTrue(getFetcher() != null);

			byte[] data = getFetcher().fetch(result.getDescription());
			new TableHandler(result, this, data);
		}
		else
			return false;

		return true;
	}

	public void addField(Table sourceTable, DbField field)
	{
		// The field's index is set before adding, so fields are numbered 0, 1, 2 in arrival
		// order.
		field.setIndex(sourceTable.fields.size());
		sourceTable.fields.add(field);
	}

	/**
	 * Keys and segments are appended in arrival order, with no duplicate check.
	 */
	public void addKey(Table sourceTable, Index key)
	{
		sourceTable.indexes.add(key);
	}

	public void addSegment(Table sourceTable, IndexSegment segment)
	{
		sourceTable.segments.add(segment);
	}

	public void parseFieldAttributes(DbField field, NamedValuesList attributes)
	{
		for (Iterator<NamedValues> i = attributes.iterator(); i.hasNext();)
		{
			String name = i.next().getName();
			String value = attributes.getJoinedValues(name);
			applyFieldAttribute(field, name, value);
		}

	}

	protected boolean applyFieldAttribute(DbField f, String name, String value)
	{
		Holder<Integer> p = new Holder<Integer>(0);

		if (name.equals("isn"))
		{
			IntParser.tryParseInt(value, p);
			f.setNumber(p.value);
		}
		else if (name.equals("Attr"))
		{
			f.setKind(value.charAt(0));
		}
		else if (name.equals("AllowNull"))
		{
			// AllowNull, DefaultNull and DefaultStorage are true only when the value starts with
			// '1'.
			f.setNullable(value.charAt(0) == '1' ? true : false);
		}
		else if (name.equals("DefaultNull"))
		{
			f.setAutoIncrement(value.charAt(0) == '1' ? true : false);
		}
		else if (name.equals("Storage"))
		{
			IntParser.tryParseInt(value, p);
			f.setType(FieldType2.fromCode(p.value));
		}
		else if (name.equals("length"))
		{
			IntParser.tryParseInt(value, p);
			f.setLength(p.value);
		}
		else if (name.equals("DataSourceDefinition"))
		{
			IntParser.tryParseInt(value, p);
			f.setConstraint(ValueKind.fromCode(p.value));
		}
		else if (name.equals("DiffUpdate"))
		{
			f.setDelimiter(value.charAt(0));
		}
		else if (name.equals("Dec"))
		{
			IntParser.tryParseInt(value, p);
			f.setOrder(p.value);
		}
		else if (name.equals("Whole"))
		{
			IntParser.tryParseInt(value, p);
			f.setPosition(p.value);
		}
		else if (name.equals("PartOfDateTime"))
		{
			IntParser.tryParseInt(value, p);
			f.setOffset(p.value);
		}
		else if (name.equals("DefaultStorage"))
		{
			f.setPrimaryKey(value.charAt(0) == '1' ? true : false);
		}
		else if (name.equals("Content"))
		{
			IntParser.tryParseInt(value, p);
			// The code is mapped through BlobType before TextEncoding; the resulting codec is
			// later used to encode a BLOB default value.
			f.setCodec(TextEncoding.fromCode(BlobType.typeCodeOf(p.value)));

		}
		else if (name.equals("Picture"))
		{
			f.setCaption(XmlParser.unescape(value));
		}
		else if (name.equals("DbDefaultValue"))
		{
			f.setAlias(XmlParser.unescape(value));
		}
		else if (name.equals("DbInfo"))
		{
			f.setFormat(XmlParser.unescape(value));
		}
		else if (name.equals("DbName"))
		{
			f.setTitle(XmlParser.unescape(value));
		}
		else if (name.equals("DbType"))
		{
			f.setHint(XmlParser.unescape(value));
		}
		else if (name.equals("UserType"))
		{
			f.setComment(XmlParser.unescape(value));
		}
		else if (name.equals("NullDisplay"))
		{
			f.setDescription(XmlParser.unescape(value));
		}
		else if (name.equals("defaultvalue"))
		{
			// The result depends on the kind and codec set earlier, so Attr and Content must come
			// before defaultvalue. Alpha and unicode values are unescaped and padded to the
			// display length, and a BLOB value is encoded with the codec. Other non-empty values
			// and BLOB_VECTOR values stay raw; an empty value of any other kind becomes null.
			f.setExpression(value);

			if (f.getKind() == (char) FieldType.ALPHA.getCode() || f.getKind() == (char) FieldType.UNICODE.getCode())
			{
				f.setExpression(XmlParser.unescape(value));

				f.setExpression(TextUtils.padLeft(f.getExpression(), f.getDisplayLength()));
			}
			else if ((f.getExpression().length() != 0 || f.getKind() == (char) FieldType.BLOB.getCode() || f.getKind() == (char) FieldType.BLOB_VECTOR
					.getCode()) )
			{
				if (f.getKind() == (char) FieldType.BLOB.getCode())
				{
					f.setExpression(BlobType.encodeBlob(f.getExpression(), (char) f.getCodec().getCode()));
				}
			}
			else
				f.setExpression(null);
		}
		else if (name.equals("Name"))
		{
			f.setMask(XmlParser.unescape(value));
		}
		else
			return false;

		return true;
	}

	public void parseKeyAttributes(Index key, NamedValuesList attributes)
	{
		for (Iterator<NamedValues> i = attributes.iterator(); i.hasNext();)
		{
			String name = i.next().getName();

			String value = attributes.getJoinedValues(name);
			applyKeyAttribute(key, name, value);
		}
	}

	protected boolean applyKeyAttribute(Index key, String name, String value)
	{
		Holder<Integer> p = new Holder<Integer>(0);

		if (name.equals("KeyDBName"))
		{

			key.setName(XmlParser.unescape(value));
		}
		else if (name.equals("isn"))
		{
			IntParser.tryParseInt(value, p);
			// A key's isn is stored as its type.
			key.setType(p.value);
		}
		else if (name.equals("flags"))
		{
			IntParser.tryParseInt(value, p);
			key.setFlags(p.value);
		}
		else
			return false;

		return true;
	}

	/**
	 * fld_isn is resolved against fields, so a table's FLD elements must be parsed before its SEG
	 * elements.
	 */
	public void parseSegmentAttributes(IndexSegment segment, NamedValuesList attributes, List<DbField> fields)
	{
		for (Iterator<NamedValues> i = attributes.iterator(); i.hasNext();)
		{
			String name = i.next().getName();
			String value = attributes.getJoinedValues(name);
			applySegmentAttribute(segment, name, value, fields);
		}
	}

	protected boolean applySegmentAttribute(IndexSegment segment, String name, String value, List<DbField> fields)
	{
		Holder<Integer> p = new Holder<Integer>(0);
		if (name.equals("flags"))
		{
			IntParser.tryParseInt(value, p);
			segment.setFlags(p.value);
		}
		else if (name.equals("isn"))
		{
			IntParser.tryParseInt(value, p);
			segment.setOrder(p.value);
		}
		else if (name.equals("fld_isn"))
		{
			// Example: fld_isn 3 with fields numbered 1, 2 and 3 selects the third field. The
			// first field with a matching number wins.
			IntParser.tryParseInt(value, p);
			{
				int filed = p.value;
				DbField result = null;
				for (DbField i: fields)
				{
					result = i;
					if (result.getNumber() == filed)
						break;
					result = null;
				}
				// the segment keeps its field when no field has that number
				if (result != null)
					segment.setField(result);
			}
		}
		else
			return false;

		return true;
	}

}
