package app.links;

import app.common.CommonUtils;
import app.common.Logger;
import app.common.TextUtils;
import app.device.xml.XmlParser;
import app.client.ClientManager;

import java.util.ArrayList;

/**
 * Holds the integer list read from a "val" attribute, kept as strings and parsed on each read.
 */
public class IndexList 
{
	
	private String[] values;
	
	public void fillData() 
	{
		XmlParser xmlreader = ClientManager.getInstance().getXmlReader();
		
		// in xml string, find end of tag
		int iEndOffset = xmlreader.getXml().indexOf("/>", xmlreader.getPosition());

		if (iEndOffset != -1 && iEndOffset < xmlreader.getXml().length()) { // the given end offset is inside the string bounds
			// Moves past the tag name so the text read next holds only the attribute pairs.
			xmlreader.skip(xmlreader.readText(iEndOffset).indexOf("compmainprg") + "compmainprg".length()); // skip xml-tag
			
			String curParam = xmlreader.readText(iEndOffset);
			// Splitting on quotes gives alternating name and value tokens, which parseEntries
			// reads in pairs.
			ArrayList<String> list = XmlParser.splitTokensDefault(curParam, "\"");
			Logger.getInstance().logDev("in CompMainPrg.FillData: " + CommonUtils.describeCollection(list));
			// go over the xml params 
			parseEntries(list);
			xmlreader.setPosition(iEndOffset + "/>".length()); // skip end of tag
		} else {
			Logger.getInstance().logError("in CompMainPrg.FillData() out of string bounds");
		}
	}
	
	/**
	 * Linear search by parsed value; returns the first matching position, or -1 when absent or
	 * when no values were set.
	 */
	public int indexOf(int i) 
	{
		for (int j=0; j<size(); j++) {
			if (i == valueAt(j)) {
				return j;
			}
		}
		return -1;
	}
	
	protected int size() 
	{
		return values == null ? 0 : values.length;
	}

	// go over the xml params 
	private void parseEntries(ArrayList<String> list) 
	{
		String idx, data;
		for (int i=0; i<list.size(); i+=2) {		// go thru the elements of the tag 
			idx = list.get(i);
			data = list.get(i+1);
			// idx now contains the parameter name ("val"), and data contains the parameter value ("1" here)
			if (idx.equals("val")) { 				// value is formatted as: val="1"
				setValues(TextUtils.stripDelimiter(data, "\""));
			} else {								// not-handle idx
				Logger.getInstance().logErrorDetailed(String.format("There is no such index in CompMainPrg. Add case to CompMainPrg.initElements for %s", idx));
			}
		}
		Logger.getInstance().logDev("End CompMainPrg ");
	}
	
	private void setValues(String data) 
	{
		// An empty or null value leaves any earlier values untouched.
		if (com.prirara.java.elemnts.TextUtils.isNullOrEmpty(data))
			return;
		
		if (data.indexOf(",") != -1) {
			// data is composite - containing several integers delimited by commas 
			values = TextUtils.splitBy(data, ",");
		} else {
			// data is atomic - just one integer value
			values = new String[1];
			values[0] = data;
		}		
	}

	public int valueAt(int index) 
	{
		// Out-of-range indexes give -1, so -1 stored as a value cannot be told apart from a miss.
		return (index >= 0 && index < size()) ? Integer.parseInt(values[index]) : -1;
	}

}
