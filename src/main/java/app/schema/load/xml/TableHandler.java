/*
 * Receives element callbacks while its constructor parses one table definition, and builds the
 * given Table through SchemaParser. FLD elements add fields and SEG elements add segments. Each
 * segment element picks an existing segment by order into a pending list. Each KEY takes that
 * pending list and starts a new one, so segment references must precede their KEY. KEYS, SEGS and
 * FLDS wrappers add nothing.
 */
package app.schema.load.xml;

import app.command3.XmlParser;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.IndexSegment;
import app.db.schema.Table;
import app.common.IntParser;
import app.common.Listener;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.NamedValuesList;

import java.util.ArrayList;
import java.util.List;

public class TableHandler implements Listener
{

	List<IndexSegment> segments = new ArrayList<IndexSegment>();

	Table table;
	SchemaParser parser;

	public TableHandler(Table table, SchemaParser parser, byte[] data)
	{
		this.table = table;
		this.parser = parser;

		new XmlParser(this).parseDocument(data);
	}

	@Override
	public void onResult(String tag, String xml, NamedValuesList attributes)
	{
		if (tag.equals("KEYS"))
		{
		}
		else if (tag.equals("SEGS"))
		{

		}
		else if (tag.equals("FLDS"))
		{

		}
		else if (tag.equals("DBH") || tag.equals("dbhDataId"))
		{

			parser.parseTableAttributes(table, attributes);

		}
		else if (tag.equals("FLD"))
		{
			DbField field = new DbField();
			parser.parseFieldAttributes(field, attributes);
			parser.addField(table, field);
		}

		else if (tag.equals("KEY"))
		{
			Index key = new Index();

			parser.parseKeyAttributes(key, attributes);

			// the segments collected so far belong to this key
			key.segments = (ArrayList<IndexSegment>) segments;
			segments = new ArrayList<IndexSegment>();
			parser.addKey(table, key);
		}
		else if (tag.equals("SEG"))
		{
			IndexSegment segment = new IndexSegment();

			parser.parseSegmentAttributes(segment, attributes, table.fields);

			parser.addSegment(table, segment);
		}
		else if (tag.equals("segment"))
		{
			Holder<Integer> p = new Holder<Integer>(0);
			// Only the element's first attribute value is read as the order; if no segment has
			// that order, nothing is added.
			IntParser.tryParseInt(attributes.getValueAt(0, 0), p);

			int idx = p.value;

			for (IndexSegment iterable_element : table.segments)
			{
				if (iterable_element.getOrder() == idx)
				{
					segments.add(iterable_element);
					break;
				}
			}
		}
	}


}
