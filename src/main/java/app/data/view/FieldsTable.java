package app.data.view;

import app.bridge.CallbackHub;
import app.bridge.ClientManager;

import java.util.ArrayList;

 /**
	 * Holds the set of fields.
	 *
	 */
	public abstract class FieldsTable<T extends Field>
	{		
		/// The Field objects that make up the data view.
		protected ArrayList<Field> fields; 
		
		/**
		 * Returns the field with the specified index, or null if the index is out of range.
		 */
		@SuppressWarnings("unchecked")
		public T getField(int i)
		{
			if (i < 0 || i >= fields.size())
				return null;
			
			return (T) fields.get(i);			
		}
		
		/**
		 * Returns the number of the data elements.
		 */
		public int getFieldCount()
		{
			return fields.size();
		}
		
		public FieldsTable()
		{
			fields = new ArrayList<Field>();			
		}
				
		protected abstract Field createField(DataView parentView);
		
		/**
		 * Processes tags from the style provider until a tag ends the table.
		 */
		public void load(DataView parentView)
		{
			while (processTag(ClientManager.getStyleProvider().readTagName(), parentView));
		}		

		public boolean processTag(String tag, DataView myDataview)
		{
			if (tag == null)
				return false;

			// Each "fldh" tag adds one field in arrival order, so a field's position matches its
			// order in the stream.
			if (tag.equals("fldh"))
			{
				Field field = createField(myDataview);
				fields.add(field);
			}
			else if (tag.equals("dvheader"))
			{
				// Skip past the end of the dvheader tag
				ClientManager.getStyleProvider().setPosition(
					ClientManager.getStyleProvider().getXml().indexOf(">", ClientManager.getStyleProvider().getPosition())
					+ 1);
			}
			else if (tag.equals("/dvheader"))
			{
				// The closing tag ends loading; any unknown tag also stops loading after being
				// logged.
				ClientManager.getStyleProvider().skipTagEnd();
				return false;
			}
			else
			{
				CallbackHub.logInfo("There is no such tag in FieldsTable. " +
				"Insert else if to FieldsTable.initInnerObjects for " + tag);
				return false;
			}
			return true;
		}		
		
		/**
		 * Returns null if there is no field with this name.
		 */
		public Field getFieldByName(String name)
		{
			for (Field field : fields) 
			{
				// The first match wins on duplicate names; unnamed fields match the empty string.
				if (field.getNameOrEmpty().equals(name)) 				
					return field;
			}
			
			return null;
		}	
	}
