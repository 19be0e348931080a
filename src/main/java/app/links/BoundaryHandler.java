/*
 * Collects one BoundaryDefinition for each "boundary" element met while parsing XML, in document
 * order, and exposes the list through getBoundaries.
 */
package app.links;

import app.command3.XmlParser;
import com.prirara.java.elemnts.NamedValuesList;

import java.util.ArrayList;

public class BoundaryHandler extends XmlParser {
	ArrayList<BoundaryDefinition> boundaries = new ArrayList<BoundaryDefinition>();

	public Iterable<BoundaryDefinition> getBoundaries() {
		return boundaries;
	}

	@Override
	public void pushElement(String name, NamedValuesList attrList) {
		// Compares contents, so any "boundary" string matches.
		if ("boundary".equals(name)) {
			BoundaryDefinition b = new BoundaryDefinition();
			// fld, min and max are joined attribute values parsed as integers; a non-numeric value
			// throws NumberFormatException.
			b.setField(Integer.parseInt(attrList.getJoinedValues("fld")));
			b.setMin(Integer.parseInt(attrList.getJoinedValues("min")));
			b.setMax(Integer.parseInt(attrList.getJoinedValues("max")));
			boundaries.add(b);
		}
	}
}
