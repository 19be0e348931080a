/*
 * Parses one self-closing dc_vals element from an XML string into a DcValues object. setXml loads
 * the text and rewinds the parser, and newDcValues then reads the element's attributes as
 * name/value pairs. Display values come from "disp". Internal values come from "linked" when it is
 * present; otherwise the display values are used for them too.
 */
package app.field;

import app.client.ClientManager;
import app.common.Logger;
import app.common.FieldType;
import app.data.view.DcValues;

import java.util.ArrayList;

public class DcValuesReader extends app.data.view.ValueParser {
	
	DcValues dcValues;
	app.device.xml.XmlParser parser = new app.device.xml.XmlParser();
	
	@Override
	public DcValues newDcValues() {
		// Cleared first so that a call that finds no element returns null rather than the previous
		// result.
		dcValues = null;
		int last = parser.getXml().indexOf( "/>", parser.getPosition() );
		// With no "/>" after the current position, no element is read and null is returned.
		if( last == -1 || last >= parser.getXml().length() ) {
			return dcValues;
		}
		String temp = parser.readText( last );
		// Skips past the dc_vals name so that the second read holds only the attributes.
		parser.skip( temp.indexOf( "dc_vals" ) + "dc_vals".length() );
		ArrayList<String> animal = app.device.xml.XmlParser.splitTokensDefault( parser.readText( last ), "\"" );

		dcValues = createDcValues( false );
		
		fillAttributes( dcValues, animal );
		return dcValues;
	}
	
	public void setXml( String xml ) {
		parser.setXml( xml );
		parser.setPosition( 0 );
	}
	
	/**
	 * Reads the dc_vals attributes id, type, disp, linked and nullFlags into the given values.
	 */
	private void fillAttributes( DcValues dcValues, ArrayList<String> animal ) {
		String attrName, attrVal;
		FieldType fType = FieldType.NONE;
		String val = null;
		String[] dispValues = null;
		// The token list is read in pairs: each even index is a name and the next index is its
		// value.
		for( int i = 0; i < animal.size(); i+=2 ) {
			attrName = animal.get( i );
			attrVal = animal.get( i + 1 );
			if( attrName.equals( "id" ) ) {
				setIndex( dcValues, app.device.xml.XmlParser.parseIntTrimmed( attrVal ) );
			} else if( attrName.equals( "type" ) ) {
				// Only the first character of the type value is used as the type code.
				fType = FieldType.fromCode(
						attrVal.charAt(0) );
				setValueType( dcValues, fType );
			} else if( attrName.equals( "disp" ) ) {
				// Display values are always split as UNICODE, whatever the declared type is.
				dispValues = splitValuesFor( app.device.xml.XmlParser.unescape( attrVal ), FieldType.UNICODE );
			} else if( attrName.equals( "linked" ) ) {
				val = app.device.xml.XmlParser.unescape( attrVal );
			} else if( attrName.equals( "nullFlags" ) ) {
				setBooleanValuesFrom( dcValues, attrVal );
			} else {
				Logger.getInstance().logErrorDetailed( 
						"in DcValues.initElements() unknown attribute: " + attrName );
			}
		}
		setDisplayValues( dcValues, dispValues );
		String[] internalValues;
		// Splitting happens after the loop, so fType applies to "linked" even when "type" comes
		// after it.
		if( val == null ) {
			setValues( dcValues, dispValues );
		} else {
			internalValues = splitValuesFor( val, fType );
			setValues( dcValues, internalValues );
		}
	}

	private String[] splitValuesFor( String text, FieldType valueType ) {
		// The third argument is true when the debug level is above 1 or the type is ALPHA, UNICODE
		// or BOOLEAN.
		return splitValues( text, valueType, 
				ClientManager.getInstance().getEnvironment().getDebugLevel() > 1 || valueType == FieldType.ALPHA || valueType == FieldType.UNICODE || valueType == FieldType.BOOLEAN );
	}

}
