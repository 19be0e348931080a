/*
 * A name with an ordered list of string values. getValue returns an empty string for an index at
 * or past the end, setValue replaces every value with one, addValue appends, and joinValues joins
 * the values with commas.
 */
package com.prirara.java.elemnts;

import java.util.ArrayList;

public class NamedValues
{
	String name;
	ArrayList<String> values = new ArrayList<String>();
	
	public String getValue(int index)
	{
		String retVal = "";
		
		if( index < values.size())
			retVal = values.get(index);
		
		return retVal;
	}
	
	public String joinValues()
	{
		StringBuilder sb = new StringBuilder("");
		
		for (String value: values) {
			if (sb.length() > 0){ sb.append(","); }
			sb.append(value);
		}
		
		return sb.toString();		
	}
	
	public void setValue(String value)
	{
		values.clear();
		values.add(value);	
	}
	
	public void addValue(String value)
	{
		values.add(value);	
	}
	
	public String getName()
	{
		return name;
	}
	public void setName(String  name)
	{
		this.name = name;
	}	
}
