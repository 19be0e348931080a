package app.data.view;

import app.bridge.CallbackHub;
import app.bridge.ClientManager;
import app.command3.Base642;
import app.common.FieldType;
import app.common.TextUtils;
import app.device.xml.XmlParser;
import com.torrazo.unipaas.management.gui.ValueFormatter;

import java.util.ArrayList;

/** 
 * Responsible for field definition tags. 
 * 
 */
public class Field
{		
	private String name    = null; // The name of the field
	private String displayName = null; // The label of the field
	private boolean nullAllowed;      // true if the field allows null
	private String displayValue = null;
	private String defaultValue = null; // Converted to an appropriate BlobType object for BLOBs
	private String dbValue = null; // Converted to an appropriate BlobType object for BLOBs
	private boolean useDbValue; // If true, use DB value when defined. If false, use default value
	protected boolean enabled = true;
	protected int size; // maximum length of the field data in chars
	private FieldType type; // type of the value (such as Boolean, ALPHA/string, UNICODE, MEMO...)	
	private int vecCellsSize; // all of the fields of the vector have this size
	private boolean dbModifiable = true; // if false, the column is not updateable in the database
		
	// The field's type if it is a vector
	private FieldType vecCellsAttr;
	
	// Applies to BLOBs and the components of a BLOB_VECTOR
	protected char cellContentType = BlobType.ansiCode; // default ANSI type
		
    /** 
     * Used only for BLOBs. Denotes the content type of the field. 
     */
    private char contentType = BlobType.ansiCode; 
	protected char[] buffer; // holds the value of this field
	
	protected static String defaultDate;  // the default value for Date columns
	
	protected int index;
	
	/// Whether this field belongs to the DataView.
	private boolean partOfDataview = true;
	
	private app.common.FieldType2 storage;	
	
	/**
	 * The index is fixed at construction; displayName starts empty so getDisplayName never returns
	 * null before a var_disp_name property arrives.
	 */
	public Field(int intIndex)
	{
		index = intIndex;
		displayName = "";
	}
	
	protected final int getVecCellsSize() {return vecCellsSize;}	
	protected final FieldType getVecCellsAttr() {return vecCellsAttr;}	

	/** Convenience method. Returns true IFF getDisplayValue() does not return null. */
	public final boolean hasDisplayValue() {return displayValue != null;}
	
	/** Convenience method. Returns isUseDbValue() */
	public final boolean hasDbValue() {return isUseDbValue();}	
	
	/**
	 * Runs after all properties are applied, so size, type and vector cell attributes are already
	 * set when the buffer is sized.
	 */
	public void initElements()
	{
		setSizeForType(this.type, false);
		// A null-allowed field with no nulldisplay property gets an empty display value, so
		// hasDisplayValue() is true for it.
		if (nullAllowed && displayValue == null)
		{
			displayValue = "";
		}
	}
	
	protected final void setDisplayValue (String _displayValue) {displayValue = _displayValue;}
	
	/** Returns the default value, as defined in the "defaultvalue" property */
	public final String getDefaultValue() {return defaultValue;}
	
	private void setDefaultValue(String defaultValue) {this.defaultValue = defaultValue;}				
	
	/** Returns true if the DB value is used instead of the default value */
	protected final boolean isUseDbValue() {return useDbValue;}
	
	/** Returns the display value or null if it is not defined */
	protected final String getDisplayValue() {return displayValue;}
		
	/** 
	 * Returns the database value as defined in the property list,
	 * or null if it is missing.
	 */
	protected final String getDbValue() {return dbValue;}		
	
	/**
	 * Loads the field's properties from its fldh element at the style provider's position.
	 */
	public final void loadDisplayValue()
	{
		// The field's properties are the attribute pairs after the first "fldh" marker; if the
		// marker is absent, indexOf gives -1 and the substring starts at offset 3.
		String s = ClientManager.getStyleProvider().readElement();
		loadProperties (XmlParser.splitTokensDefault(s.substring(s.indexOf("fldh") + 4), "\""));
	}
	
	/**
	 * For vector fields, returns the DB value or the default value of the cells.
	 * Otherwise, returns the field's string value.
	 */
	public final String getValue()
	{
		String result;
		
		// For BLOB_VECTOR the default or DB value describes a single cell, not the whole vector,
		// which getStringValue returns instead.
		if (getType() == FieldType.BLOB_VECTOR) 
		{
			if (!isUseDbValue() || getDbValue() == null) 
			{
				result = defaultValue; 
				if (result == null)
				{
					result = getDefaultValueForType(getVecCellsAttr());
					if (getVecCellsAttr() == FieldType.BLOB)
					{
						// A failed content-type change is only printed, and the untyped default is
						// returned.
						try {result = BlobType.setContentType(result, cellContentType);}
						catch (Exception e) {e.printStackTrace();}
					}
				}
			}
			else result = getDbValue();
		}
		else result = getStringValue();
		
		return result;
	}	
	
	/**
	 * Returns the field's type if it is not a vector, or the vector's cell type otherwise.
	 */
	public final FieldType getDataType() {return getTypeField() == FieldType.BLOB_VECTOR ? getVecCellsAttr() : getTypeField();}	

	/**
	 * Returns the content type of this field (for BLOBs).
	 */
	public final char getContentType() {return contentType;}	
	
	/** 
	 * Returns the DB value if it is used and defined, otherwise the default value if it is defined,
	 * otherwise the raw value. Vector fields always return the raw value.
	 */	
	public final String getStringValue()
	{	
		String result;
		
		if (getType() == FieldType.BLOB_VECTOR)
		{
			result = getRawValue();
		}
		else		
		{
			// Precedence for non-vector fields: DB value (only when nulldefault is true and a
			// value exists), then the default value, then the type's raw default.
			if (useDbValue)
			{
				if ((result = dbValue) != null) return result;
			}
				
			result = defaultValue;			
			if (result == null)
				result = getRawValue();
		}
		
		return result;
	}
	
	/** Returns the value of the field's {index} property. */
	public final int getIndex() {return index;}
	
	/** 
	 * Returns the default value for this field's type, with the content type
	 * applied for BLOBs, or the vector's representation for vectors. 
	 */
	public final String getRawValue()
	{
		// For types without a default (the switch default branch) this is null; BLOB_VECTOR
		// discards it and builds a BlobVector string from this field.
		String result = getDefaultValueForType(getTypeField());			
		if (getTypeField() == FieldType.BLOB)
		{
			try {result = BlobType.setContentType(result, contentType);}
			catch (Exception e) {e.printStackTrace();}
		}
		else if (getTypeField() == FieldType.BLOB_VECTOR)
			result = (new BlobVector(this)).toString();
		
		return result;	
	}	
	
	public String getName()
	{
		return getNameOrEmpty();
	}	
	
	/** Returns the object's display value after converting it with {@link CallbackHub#formatText(String)}. */
	public final String getDisplayValueText()
	{
		return CallbackHub.formatText(displayValue);
	}

	/** Returns the object's DB value. */
	public final String getDbValueText()
	{
		return getDbValue();
	}
		
	/** 
	 * Returns the value of the Boolean variable denoted by {partOfDataview}.
	 */ 
	public final boolean isPartOfDataview() {return partOfDataview;}
	
	/** Returns {size}. */
	public final int getSize() {return size;}
	
	
	/** Returns the object's storage property. */
	public app.common.FieldType2 getStorage() {return storage;}	
	
	/** Returns this object's {type}. */
	public final FieldType getType() {return getTypeField();}
	
	/** Returns this object's displayName. */
	public String getDisplayName() {return displayName;}
	
	/** Returns getRawName() if this field has a name defined, or an empty string otherwise. */
	public final String getNameOrEmpty()
	{
		String result = getRawName();
		return result != null ? result : "";
	}	
	
	/**
	 * Returns the content type that should be used for the blobs in the vector.
	 */
	protected final char getCellContentType()
	{
		return cellContentType;
	}		
	
	/// Returns the field's effective size, i.e. its size for basic types 
	/// and the cell size (vecCellsSize) for vectors.
	protected final int getEffectiveSize() {return getTypeField() == FieldType.BLOB_VECTOR ? getVecCellsSize() : size;}
	
	/** Returns the object's type field, which indicates its type. */
	protected final FieldType getTypeField() {return type;}
	
	/** Returns the object's Name field. */
	protected final String getRawName() {return name;}
	
	private void setVecCellsSize(int _vecCellsSize) {vecCellsSize = _vecCellsSize;}	
	
	private void setNullAllowed(boolean _nullAllowed) {nullAllowed = _nullAllowed;}

	private void setName(String _name) {name = _name;}	
	
	/// Sets the DB value of the field
	protected final void setDbValue(String _dbValue) {dbValue = _dbValue;}
	/**
	 * Indicates whether the column associated with this field
	 * is updateable in the database.
	 */
	public final boolean isDbModifiable() {return dbModifiable;}
	
	public final boolean isNullAllowed() {return nullAllowed;}
	
	/**
	 * Sets the value of the flag that indicates whether the column associated with this field
	 * is updateable.
	 */
	private void setDbModifiable(boolean _dbModifiable)
	{
		dbModifiable = _dbModifiable;
	}
	
	private void setUseDbValue(boolean _useDbValue)
	{
		useDbValue = _useDbValue;
	}
	
	private void setType(FieldType _type)
	{
		type = _type;
	}
	
	/// Sets the cell type of a vector field.
	private void setVecCellsAttr(FieldType _vecCellsAttr)
	{
		vecCellsAttr = _vecCellsAttr;
	}	
	
	/**
	 * Returns the default value of the specified type.
	 */
	public static String getDefaultValueForType(FieldType _type)
	{
		String result;
		// A null _type throws NullPointerException from the switch.
		switch (_type)
		{
			case BOOLEAN:
				result = "0";
				break;
				
			case ALPHA:
			case UNICODE:
				result = "";
				break;
				
			case DATE:
				// DATE yields defaultDate, which stays null unless it is assigned elsewhere in
				// this class's static state.
				result = defaultDate;
				break;
				
			case DOTNET:
				result = BlobType.makePrefix(0);
				break;
				
			case BLOB:
			case BLOB_VECTOR:
				result = BlobType.typeSuffix((char)0) + ";";
				break;
				
			case NUMERIC:
			case TIME:
				result = "FF00000000000000000000000000000000000000";
				break;
				
			default:
				result = null;
				break;
		}
		return result;		
	}
	
	/**
	 * Returns the null value of the specified type,
	 * or null for the other types.
	 */
	public static String getNullValueForType(FieldType _type)
	{
		String result;
		switch (_type)
		{
			case BOOLEAN:
			case ALPHA:
			case UNICODE:
			case NUMERIC:
			case DATE:
			case TIME:
				result = "";
				break;
				
			default:
				result = null;
				break;
		}
		return result;		
	}	
	
	/**
	 * Sets the size of the field buffer according to the field type.
	 */
	protected final void setSizeForType(FieldType _type, boolean _forVecor)
	{
		// Types not listed below keep the current size; ALPHA, UNICODE and MEMO also keep it as
		// the field size.
		int tmpSize = size;
		
		switch (_type)
		{

			case ALPHA:
			case UNICODE:
			case MEMO:
				// For vector cells the buffer uses vecCellsSize; the fill loop below runs to the
				// buffer's length.
				if (_forVecor)
				{
					tmpSize = getVecCellsSize();
					buffer = new char[getVecCellsSize()];
				}
				else
					buffer = new char[size];
				for (int i=0; i<buffer.length; i++)
					buffer[i]=' ';
				break;

			case BLOB_VECTOR:
				if (!_forVecor)
				{
					// A vector sizes its cells from vecCellsAttr first (which sets vecCellsSize),
					// then marks itself unbounded.
					setSizeForType(getVecCellsAttr(), true);
					tmpSize = Integer.MAX_VALUE;	
				}
				else
				{
					tmpSize = 28;
				}
				break;
				
			case BLOB:
			case DOTNET:
				if (!_forVecor)
					tmpSize = Integer.MAX_VALUE;	
				else
					tmpSize = 28;
				break;
			
			case NUMERIC:
			case TIME:
			case DATE:
				// The form handler value is doubled, e.g. 10 gives a size of 20.
				tmpSize = ClientManager.getFormEventHandler().getSignificantNumSize() * 2;
				break;				
				
			case BOOLEAN:
				if (!_forVecor)
					tmpSize = 1;
				else
					tmpSize = 4;
				break;			
		}
		
		if (_forVecor)
			setVecCellsSize(tmpSize);
		else
			size = tmpSize;		
	}
	
	
	/**
	 * @param propName A field property tag
	 * @param propValue The tag value
	 * @param key Not used by this class
	 * @param counter Index into the property list; may be <code>null</code>. 
	 * @return True iff the property was recognized
	 */
	protected boolean applyProperty(String propName, String propValue, String key, Integer counter)
	{
		// Property order matters: "type" and "size" must come before "defaultvalue", and "type"
		// before "nullvalue", because those branches read them.
		boolean result = true;

		if (propName.equals("type"))
		{
			if (FieldType.fromCode(propValue.charAt(0)).equals(FieldType.DOTNET))
			{
				FieldType blobType = FieldType.BLOB;
			}
			setType(FieldType.fromCode(propValue.charAt(0)));
		}
		else if (propName.equals("size"))
		{
			size = XmlParser.parseIntTrimmed(propValue);
			// A non-positive size is logged but kept.
			if (size <= 0)
			{
				CallbackHub.logInfo("in Field.initElements(): size must be greater than zero");
			}
		}
		else if (propName.equals("var_name"))
		{
			setName(XmlParser.unescape(propValue));
		}
		else if (propName.equals("var_disp_name"))
		{
			displayName = XmlParser.unescape(propValue);
		}
		else if(propName.equals("vecCellsSize"))
		{
			setVecCellsSize(Integer.parseInt(propValue));
		}
		else if(propName.equals("vec_cells_attr"))
		{
			setVecCellsAttr(FieldType.fromCode(propValue.charAt(0)));
		}
		else if (propName.equals("CellContentType"))
		{
			cellContentType = propValue.charAt(0);
		}
		else if (propName.equals("nullvalue"))
		{
			if (getTypeField() == FieldType.NUMERIC
				|| getTypeField() == FieldType.DATE
				|| getTypeField() == FieldType.TIME
			   )
			{
				// NUMERIC, DATE and TIME null values are taken unescaped when the handler value is
				// above 1, otherwise Base64-decoded; a decode failure leaves the previous DB
				// value.
				if (ClientManager.getFormEventHandler().getDebugLevel() > 1) 
					setDbValue(XmlParser.unescape(propValue));
				else 
					try {setDbValue(Base642.decodeText(propValue));
					} 
					catch (Exception e) {e.printStackTrace();}
			}
			else
				setDbValue(XmlParser.unescape(propValue));
		}
		else if (propName.equals("nulldisplay"))
		{
			setDisplayValue( XmlParser.unescape(propValue) );
		}
		else if(propName.equals("nulldefault"))
		{
			setUseDbValue(ValueFormatter.isTrueFlag(propValue));
		}
		else if (propName.equals("db_modifiable"))
		{
			setDbModifiable(ValueFormatter.isTrueFlag(propValue));
		}
		else if(propName.equals("defaultvalue"))
		{
			// The raw value is stored first so getStringValue() below can read it when useDbValue
			// is false or no DB value is set.
			defaultValue = propValue;				
			
			// String default values are unescaped and padded to the field size.
			if (type == FieldType.ALPHA || type == FieldType.UNICODE)
			{
				setDefaultValue(XmlParser.unescape(propValue));
				// Padding reads getStringValue(), so a DB value in use takes precedence over the
				// unescaped default being padded.
				setDefaultValue(TextUtils.padLeft(getStringValue(), size));
			}
			else
				if ((getTypeField() == FieldType.BLOB || getTypeField() ==FieldType.BOOLEAN) && 
					getStringValue().length()==0 &&
					getTypeField() != FieldType.BLOB && getTypeField() != FieldType.BLOB_VECTOR)
					setDefaultValue( (String)null );
				else {
					
					// BLOB defaults are re-encoded with the field's content type, so "ContentType"
					// must precede "defaultvalue" to take effect.
					if(getTypeField() == FieldType.BLOB){
						setDefaultValue(BlobType.encodeBlob(getStringValue(), contentType));
					}
					else if((getTypeField() == FieldType.BLOB_VECTOR && 
							(getVecCellsAttr() == FieldType.NUMERIC ||	getVecCellsAttr() == FieldType.DATE ||
							getVecCellsAttr() == FieldType.TIME)) ||
							getTypeField() == FieldType.NUMERIC ||
							getTypeField() == FieldType.DATE ||
							getTypeField() == FieldType.TIME)
					{
						try{						
							if (ClientManager.getFormEventHandler().getDebugLevel() > 1) {
							setDefaultValue(XmlParser.unescape(propValue));
							}else {
							// The value arrives encoded and is decoded here
							setDefaultValue(Base642.decodeText(propValue));
							}
						} catch (Exception e) {e.printStackTrace();}
						
					}					
				
				}
		}
		else if(propName.equals("nullallowed"))
		{
			setNullAllowed(ValueFormatter.isTrueFlag(propValue));
		}
		else if(propName.equals("ContentType"))
		{
			contentType = propValue.charAt(0);
		}		
		else if (propName.equals("partOfDataview"))
		{
			partOfDataview = ValueFormatter.isTrueFlag(propValue);
		}
		else if (propName.equals("storage"))
		{
			storage = app.common.FieldType2.fromCode( Integer.parseInt(propValue) );
		}		
		else
		{
			result = false;
		}

		return result;
	}
	
	/**
	 * Load the field's properties from the specified list and initialize the field's
	 * elements.
	 * @param folder Alternating property names and values
	 */
	public void loadProperties(ArrayList<String> folder)
	{
		int counter = 0;
		String key, value;
		// Entries are name/value pairs; an odd-length list throws IndexOutOfBoundsException on the
		// last name.
		for (int i=0; i<folder.size(); i+=2)
		{
			key = folder.get(i);
			value = folder.get(i+1);
			applyProperty(key, value, null, counter);
		}

		// Initialization runs once after all properties, so it sees the final type, size and
		// nullallowed values.
		initElements();
	}	
}
