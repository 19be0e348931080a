/*
 * Reads a key element from the client's shared XML reader into an id and an ordered list of fields
 * of the owning TableCache. load reads the opening tag's attributes first, and then handles one
 * child tag per loop pass. Each column child adds the table field whose id it names. Reading stops
 * at "/key" or at any unknown tag, so the caller must position the reader at the key's opening
 * tag.
 */
package app.field;

import app.client.ClientManager;
import app.common.Logger;
import app.data.view.Field;
import app.links.TableCache;

import java.util.ArrayList;

public class LinkKey {

	private int id;
	private ArrayList<Field> fields;
	private TableCache table;

	public LinkKey( TableCache table ) {
		this.table = table;
		this.fields = new ArrayList<>();
	}
	
	public void load() {
		app.device.xml.XmlParser parser = ClientManager.getInstance().getXmlReader();
		// Must run first, so that the parser sits past the opening tag's ">" before the loop reads
		// the child tag names.
		fillAttributes( parser );
		while( initInnerObjects( parser, parser.readTagName() ) ) ;
	}
	
	protected ArrayList<Field> getFields() {
		return fields;
	}
	
	public int getId() {
		return id;
	}

	private void fillAttributes( app.device.xml.XmlParser parser ) {
		// The attributes end at the first ">" after the current position; if there is none, only
		// an error is logged and the position is left unchanged.
		int last = parser.getXml().indexOf( ">", parser.getPosition() );
		if( last == -1 || last >= parser.getXml().length() ) {
			Logger.getInstance().logErrorDetailed( "in Key.fillAttributes() out of string bounds" );
			return;
		}
		String temp = parser.readText( last );
		// Moves past the "key" name so that the next read contains only the attribute pairs.
		parser.skip( temp.indexOf( "key" ) + "key".length() );
		ArrayList<String> animal = app.device.xml.XmlParser.splitTokensDefault( parser.readText( last ), "\"" );
		String attrName, attrVal;
		for( int i = 0; i < animal.size(); i+=2 ) {
			attrName = animal.get( i );
			attrVal = animal.get( i + 1 );
			if( attrName.equals( "id" ) ) {
				id = app.device.xml.XmlParser.parseIntTrimmed( attrVal );
			} else if( attrName.equals( "type" ) ) {
				// The "type" attribute is accepted but its value is ignored.
				Logger.getInstance().logDev( "in Key.fillAttributes() obsolete attribute (TODO: remove from server)"
				+ attrName );
			} else {
				Logger.getInstance().logErrorDetailed( 
					String.format( "Unrecognized attribute: '%1$s'", attrName ) );
			}
		}
		// Leaves the parser just after ">", where readTagName finds the first child.
		parser.setPosition( last + 1 );
	}
	
	private void parseColumnAttributes( ArrayList<String> attributes ) {
		String attrName, attrVal;
		for( int i = 0; i < attributes.size(); i+=2 ) {
			attrName = attributes.get( i );
			attrVal = attributes.get( i + 1 );
			if( attrName.equals( "id" ) ) {
				int id = app.device.xml.XmlParser.parseIntTrimmed( attrVal );
				// Fields are appended in the order the column elements appear, so the list keeps
				// the document order.
				fields.add( table.getFields().getField( id ) );
			} else if( attrName.equals( "size" ) || attrName.equals( "dir" ) ) {
				// known attributes, not used here
			} else {
				Logger.getInstance().logErrorDetailed( 
						String.format( "Unrecognized attribute: '%1$s'", attrName ) );
			}
		}
	}

	/**
	 * Returns true to keep load's loop going, and false on a null tag, on "/key", or on an unknown
	 * tag.
	 */
	private boolean initInnerObjects( app.device.xml.XmlParser parser, String tagName ) {
		if( tagName == null  ) {
			return false;
		}
		if( tagName.equals( "column" ) ) {
			int last = parser.getXml().indexOf( "/>", parser.getPosition() );
			if( last == -1 || last >= parser.getXml().length() ) {
				Logger.getInstance().logErrorDetailed( "in Key.initInnerObjects() out of string bounds" );
				return true;
			}
			String temp = parser.readText( last );
			parser.skip( temp.indexOf( "column" ) + "column".length() );
			ArrayList<String> animal = app.device.xml.XmlParser.splitTokensDefault( parser.readText( last ), "\"" );

			parseColumnAttributes( animal );
			// Moves past "/>" so that the next readTagName reads the following sibling.
			parser.setPosition( last + "/>".length() );
			return true;
		} else if( tagName.equals( "/key" ) ) {
			// Consumes the closing tag so the reader continues after the key element.
			parser.skipTagEnd();
			return false;
		} else {
			Logger.getInstance().logErrorDetailed( 
				"There is no such tag in LinksTable.initInnerObjects(): " + tagName );
			return false;
		}
	}
}
