/*
 * An ArrayList of NamedValues searched by name with a linear scan that stops at the first entry
 * whose name equals the argument. When no name matches, setValue and addValue add a new entry at
 * the end; otherwise they replace or extend that entry's values. For an unknown name,
 * getJoinedValues returns null, getValueOf returns an empty string and removeByName does nothing.
 */
package com.prirara.java.elemnts;

import java.util.ArrayList;

public class NamedValuesList extends ArrayList<NamedValues>
{
	public NamedValuesList() { }
	
	/**
	 * Copies references, so both lists share the same NamedValues objects.
	 */
	public NamedValuesList(NamedValuesList src)
	{
		for (NamedValues nv : src)
			this.add(nv);
	}
	
	public String[] getNames()
	{
		String[] names = new String[this.size()];
		
		for (int i=0;i< this.size();i++)
			names[i] = getName(i);
		
		return names;
	}
	
	public String getName(int atIndex)
	{
		return this.get(atIndex).getName();
	}	
		
	public void setValue(String name, String value)
	{
		for(NamedValues namedValue: this)
		{
			if(namedValue.getName().equals(name))
			{
				namedValue.setValue(value) ;
				return;
			}
		}

		NamedValues namedValue = new NamedValues();
		namedValue.setName(name);
		namedValue.setValue(value);
		this.add(namedValue);
	}
	
	public String getJoinedValues(String name)
	{
		for(NamedValues namedValue: this)
		{
			if(namedValue.getName().equals(name))
			{
				return namedValue.joinValues() ;
			}
		}
		
		return null;	
	}
	
	public String getValueAt(int atIndex, int valueAt)
	{
		NamedValues namedValue = this.get(atIndex);
		
		return namedValue.getValue(valueAt);
	}
	
	public String getValueOf(String name, int valueAt)
	{
		for (NamedValues namedValue : this){
			if (namedValue.getName().equals(name)){
				return namedValue.getValue(valueAt);
			}
		}
		return "";
	}	
	
	public void addValue(String name, String value)
	{
		for(NamedValues namedValue: this)
			if(namedValue.getName().equals(name))
			{
				namedValue.addValue(value);
				return ;
			}
		
		NamedValues namedValue = new NamedValues();
		namedValue.setName(name);	
		namedValue.setValue(value);
		this.add(namedValue);
	}
	
	public void removeByName(String name)
	{
		for(NamedValues namedValue : this) {
			if (namedValue.getName().equals(name)){
				// Stopping right after remove keeps the for-each iterator from advancing over a
				// changed list, which can throw ConcurrentModificationException.
				this.remove(namedValue);
				break;
			}
		}
	}	
	
	public ArrayList<NamedValues> asList()
	{
		return (ArrayList<NamedValues>) this;
	}
}
