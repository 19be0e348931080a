/*
 * Holds a vector of cells packed into one delimited string: a comma-separated header, a
 * fixed-width data area, one null-flag char per cell, and, for blob-typed cells, a per-cell
 * length/prefix/content section. A vector is built empty from a field description (already loaded)
 * or lazily from a string, which parseBlob turns into the cells list, the flat buffer and
 * nullFlags on first use. getValue and getValues read cells; setValue writes both the cell object
 * and the buffer, growing the vector with default cells when the position is past the end;
 * adjustToFit resizes text cells to a new field width. toString reassembles the string, and static
 * helpers read type or cell count straight from a string without parsing it.
 */
package app.data.view;

import android.util.Xml;

import app.bridge.ClientManager;
import app.common.FieldType;
import app.common.FieldTypeChecks;
import app.common.TextUtils;
import app.common.TextWidth;

import com.torrazo.unipaas.management.gui.ValueFormatter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A vector stored as a blob string. Header layout:
 * 
 * mgbtMGVEC,5,1,datatype,length,dataFromDb,fillOutOfRange,allowNull,elementSize,numOfElements,isBlob,
 * dataFromDb - the value that was got from the DB if available
 * numOfElements - the number of different values that the vector will store
 */
public class BlobVector {
	/**
	 * Width of one cell in the serialized data area; for UNICODE it is twice the field size
	 * because toString writes each char as two.
	 */
	private long length;
	/**
	 * When true, cells created past the end are null and out-of-range reads return null; when
	 * false they take the default value.
	 */
	private boolean fillOutOfRange;
	/**
	 * When false, setValue turns an empty-cell request into a write of the default value.
	 */
	private boolean allowNull;
	/**
	 * One char per cell in cell order: char 0 means a value is present, 1 means null.
	 */
	private StringBuilder nullFlags;
	/**
	 * Flat, fixed-width copy of all cell data; cell n (1-based) starts at (n-1) times the cell
	 * width.
	 */
	private StringBuilder buffer;
	/**
	 * Default value of the vector, used to pad the header and to fill new or out-of-range cells.
	 */
	private String value;
	private FieldType type;
	private  ArrayList<VectorCell> cells = new ArrayList<VectorCell>();
	private String encoding;
	/**
	 * Serialized form; it is the parse source while loaded is false.
	 */
	private String blob;
	/**
	 * Content-type char written into the leading prefix by toString.
	 */
	private char padChar;
	/**
	 * True once cells, buffer and nullFlags describe the vector; while false, getType and getSize
	 * read the string directly.
	 */
	private boolean loaded;
	
	
/**
 * One element of the vector; prefix is only filled for BLOB and BLOB_VECTOR cells, where it holds
 * five comma-joined tokens.
 */
public class VectorCell{
	protected String value;
	protected boolean isNull;
	public String prefix;
	
	protected VectorCell(String cellValue, boolean isCellNull) {
		value = cellValue;
		isNull = isCellNull;
	}
	
	protected VectorCell(String cellValue, boolean isCellNull, String cellPrefix) {
		value = cellValue;
		isNull = isCellNull;
		prefix = cellPrefix;
	}
}	

	/**
	 * Builds an empty, already loaded vector from explicit properties; UNICODE doubles the cell
	 * width as in the field-based constructor.
	 */
	public BlobVector(FieldType type,char cellsContentType ,String factoredValue, boolean hasDbValue, boolean nullAllowed, long size) {
		super();
		this.type = type;
		padChar = cellsContentType;
		value = factoredValue;
		fillOutOfRange = hasDbValue;
		if (type == FieldType.UNICODE)
			length = 2 * size;
		else 
			length = size;
			
		loaded = true;
		allowNull = nullAllowed;
		nullFlags = new StringBuilder();
		buffer = new StringBuilder();
		// Because loaded is already true, toString builds the string from the header with zero
		// cells, an empty buffer and no null flags.
		blob = toString();
		// Client encoding used by parseBlob to re-decode text cells read from the string.
		encoding =  ClientManager.getFormEventHandler().getEncoding();
		
		TextWidth txtWidth = new TextWidth();
	}

	/**
	 * Produces the comma-separated header. Example for ALPHA, length 5, default "ab", no
	 * multibyte, fillOutOfRange false, allowNull true, no cells: mgbtMGVEC,5,1,<type>,5,ab
	 * ,0,1,5,0,0, where the default is padded to five chars.
	 */
	private String buildHeader(){
		
		String buildedString = "mgbtMGVEC" + "," + 5 + ","; // 1
		buildedString += "1" + ","; // 2
		buildedString += (char)type.getCode()+ ","; // blob type // 3
		buildedString += length + ",";  
		String valToAdd = "";
		if ( value != null ){
			if (type == FieldType.NUMERIC || type == FieldType.DATE || type == FieldType.TIME){
				// Numeric, date and time defaults are kept in hex form in value and converted back
				// before embedding; parseBlob applies TextUtils.toHex to reverse this.
				valToAdd = Record.fromHex(value); // 4
			} else {
				valToAdd = value;
			}
		}
		else
			valToAdd = "";
		
		// In multibyte mode text is padded to length display columns rather than chars; a value
		// already at or beyond length gets no padding, since spaces returns an empty string for a
		// count of zero or less.
		if ( (TextWidth.isMultibyte())  && (type == FieldType.ALPHA || type == FieldType.MEMO) )
			valToAdd += spaces(length - TextWidth.displayWidth(valToAdd)); // pad by display width
		else
			valToAdd += spaces(length - valToAdd.length());  // we pad the data value to the length

		buildedString +=  valToAdd + ",";
		buildedString +=  (fillOutOfRange ? "1" : "0") + ","; // 5

		buildedString +=  (allowNull ? "1" : "0") + ","; // 6
		buildedString +=  "" + length + ","; // 7

		buildedString +=  "" + cells.size() + ","; // 8
		// Blob element types set this flag to 1 and get one extra field, which parseBlob skips
		// only for those types.
		buildedString +=  ((type == FieldType.BLOB || type == FieldType.BLOB_VECTOR ) ? "1" : "0")+ ","; // 9

		if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR )// if type is blob
			buildedString +=  "0"+ ","; // 10
		return buildedString;
	}
	/**
	 * Writes each cell as length,prefix,content; and ends with a trailing comma. Example: content
	 * "abc" with prefix "a,b,c,d,e" gives "3,a,b,c,d,e,abc;". A cell with null content is written
	 * with length 0 and no content; parseBlob reads the length token, five prefix tokens, then
	 * exactly that many chars.
	 */
	private String buildCellSuffix(){
		StringBuilder buildedString = new StringBuilder(); 
		for (int i = 0; i < cells.size() ; i++){
			VectorCell vc = (VectorCell)cells.get(i);
			int cellLen = 0;
			String cellValue = "";	
			if ( vc.value != null){
				cellLen = vc.value.length();
				cellValue = vc.value;
			}
			buildedString.append( cellLen);
			buildedString.append("," + vc.prefix + "," + cellValue + ";");
		}
		return buildedString +","; // trailing comma
	}
	/**
	 * This function will parse the blob variable and will build the cell attributes vector from it.
	 */
	private void parseBlob() {
		StringTokenizer vector;
		boolean isCellMultibyte = false;
		long vecSize;
		int lengthOfCell = 0;
		int i,j;
		boolean isCellNull ;
		String cellsSuffixInfo;
		try {
			boolean lengthMultibyte = false;
			
			// Parsing positions are counted from the end of the leading prefix measured by
			// BlobType.
			int startPos = BlobType.blobPrefixLength(blob);

			vector = new StringTokenizer((String)blob.substring(startPos), ",");

			// Once loaded, the in-memory cells are the current state, so getValue and setValue can
			// call this on every access at no further cost.
			if (loaded)
				return;

			if (!isValidFormat(blob))
				throw new Exception("in VectorType.init wrong vector format");
			
			// The content type is recovered from the prefix so a later toString writes it back.
			padChar =BlobType.getContentType( BlobType.getPrefix(blob));

			// startPos and the tokenizer must move in step: later sections are read by char
			// position because the default value and cell data may themselves contain commas. The
			// marker token is 9 chars plus its comma, so startPos advances by 10.
			vector.nextToken(); // skip "mgbtMGVEC"
			startPos = startPos + 4 ; // "mgbt"
			startPos = startPos + 5 ; // "MGVEC"
			startPos = startPos +1 ; // ,
			
			String dbData = vector.nextToken();
			startPos = startPos + dbData.length() + 1; // skip ","
			
			String blobCnt = vector.nextToken();
			startPos = startPos + blobCnt.length() + 1; // skip ","
			
			type = FieldType.fromCode(vector.nextToken().charAt(0)); // get the type
			// The type field is a single char, so its width plus the comma is 2.
			startPos += 1 + 1; // skip ","
			
			String lenStr = vector.nextToken();
			this.length = Integer.parseInt(lenStr); // get the length
			startPos += lenStr.length() + 1; // skip ","

			// Takes exactly length raw chars of the default value and stores them in hex form,
			// width 2 per char, matching what buildHeader expects.
			if (type == FieldType.NUMERIC || type == FieldType.DATE || type == FieldType.TIME){
				value = TextUtils.toHex((String)blob.substring(startPos, startPos + (int)length),2);

			} else {
				if ( type == FieldType.ALPHA || type == FieldType.MEMO ){
					if (TextWidth.isMultibyte()){
						// In multibyte mode the default value spans length display columns, so its
						// char count may be smaller than length; lengthOfCell below uses the
						// actual char count.
						value = TextWidth.leftByWidth((String)blob.substring(startPos), (int)length); 
						lengthMultibyte = true;
						isCellMultibyte = true;
						
					} else 
						value = blob.substring(startPos, startPos + (int)length ); 
					
					// Single-byte text was read with one char per byte; re-encoding as ISO-8859-1
					// recovers the bytes, which are then decoded in the client encoding. On
					// failure the raw text is kept.
					if (encoding != null && !lengthMultibyte) {
						try{
							byte[] bText = value.getBytes(Xml.Encoding.ISO_8859_1.toString());
							value = new String(bText, 0, bText.length, encoding.toString());
						} catch (Exception e){
							
						}
					}
				} else if ( type == FieldType.UNICODE ){
					// A UNICODE default value is recovered from its raw bytes as UTF-8; on failure
					// the raw chars stay in value.
					String unicodeVal = blob.substring(startPos, startPos + (int)length );
					value = unicodeVal;
					try{
						byte[] bText = unicodeVal.getBytes(Xml.Encoding.ISO_8859_1.toString());
						unicodeVal = new String(bText, 0, bText.length, Xml.Encoding.UTF_8.toString());
						value = unicodeVal;
					} catch (Exception e){
					}
				} else
					value = blob.substring(startPos, startPos + (int)length );  
			}
			
			// Moves past the default value and its comma; for example length 5 without multibyte
			// advances by 6.
			if (isCellMultibyte){
				lengthOfCell += value.length() + 1; 
			}
			else
				lengthOfCell = (int) (length + 1);

			
			startPos += lengthOfCell ;
			
			// lets get the flags
			vector = new StringTokenizer((String)blob.substring(startPos), ",");
			String tokenVal = vector.nextToken();
			startPos = startPos + tokenVal.length() + 1; // skip ","
			
			fillOutOfRange = ValueFormatter.isTrueFlag(tokenVal);
			
			tokenVal = vector.nextToken();
			startPos = startPos + tokenVal.length() + 1; // skip ","
			
			allowNull = ValueFormatter.isTrueFlag(tokenVal); // get the isNullAllowed
			
			// The element-size field is read only to keep startPos aligned.
			tokenVal = vector.nextToken(); // length of single cell, skipped
			startPos = startPos + tokenVal.length() + 1; // skip ","
			
			tokenVal = vector.nextToken();
			vecSize = Integer.parseInt(tokenVal); // get the number of cells
			startPos = startPos + tokenVal.length() + 1; // skip ","
			
			tokenVal = vector.nextToken(); // are the cells blobs, skipped
			startPos = startPos + tokenVal.length() + 1; // skip ","
			
			// Blob element types carry the extra field buildHeader appends for them.
			if ((type == FieldType.BLOB || type == FieldType.BLOB_VECTOR )){
				tokenVal = vector.nextToken();
				startPos = startPos + tokenVal.length() + 1; // skip ","
			}
			
			String cellsData;
			// The data area holds length times vecSize chars, or that many display columns in
			// multibyte mode; for example width 4 and 3 cells gives 12 chars followed by a comma.
			if (isCellMultibyte){
				cellsData = TextWidth.leftByWidth((String)blob.substring(startPos),(int)(length * vecSize));
				startPos  += cellsData.length() + 1;
			} else {
				cellsData = blob.substring(startPos,startPos  +  (int)(length * vecSize) );
				startPos  +=  length * vecSize + 1;
			}
			
			// text cells are appended one by one below
			buffer = new StringBuilder(cellsData.length());
			// Non-text data is copied as-is; text cells are decoded one at a time below and
			// appended, so buffer holds the converted text.
			if (type != FieldType.ALPHA && type != FieldType.MEMO && type != FieldType.UNICODE)
				buffer.append(cellsData);
			
			// vecSize chars of null flags, one per cell, followed by a comma.
			nullFlags = new StringBuilder(blob.substring(startPos,startPos + (int) vecSize ));
			startPos  +=  vecSize + 1;

			// lets put the values in the vector
 		    if (type != FieldType.BLOB && type != FieldType.BLOB_VECTOR)
			{
				// Cell i occupies chars i*length up to (i+1)*length of the data area; for example
				// width 4 and i = 2 gives chars 8 to 11.
				for( i = 0; i < vecSize; i++){
					// Any non-zero flag char marks the cell as null.
					isCellNull = nullFlags.charAt(i) != 0;
					  String buff = "";
						if( ( type == FieldType.NUMERIC || type == FieldType.DATE || type == FieldType.TIME) ) {
							cells.add(new VectorCell(TextUtils.toHex((String)cellsData.substring((int)(length * i) , (int)(i * length) + (int)length),2), isCellNull));
						} else {
							if(type == FieldType.ALPHA || type == FieldType.MEMO) {
								if (isCellMultibyte)
									buff = TextWidth.midByWidth(cellsData, (int)(i * length), (int)length);
								else
									buff = cellsData.substring((int)(length * i) , (int)(i * length) + (int)length); 
								
								if (encoding != null && !lengthMultibyte) {
									try{
										byte[] bText = buff.getBytes(Xml.Encoding.ISO_8859_1.toString());
										buff = new String(bText, 0, bText.length, encoding.toString());
									} catch (Exception e){
										
									}
								}
								buffer.append(buff);
								cells.add(new VectorCell(buff, isCellNull));
			                			
							}  else if (type == FieldType.UNICODE ){
								String unicodeVal = cellsData.substring((int)(length * i) , (int)(i * length) + (int)length);
								try{
									byte[] bText = unicodeVal.getBytes(Xml.Encoding.ISO_8859_1.toString());
									unicodeVal = new String(bText, 0, bText.length, encoding.toString());
								} catch (Exception e){
									
								}
								buff = unicodeVal;
								buffer.append(buff);
								cells.add(new VectorCell(buff, isCellNull));
							}
							else
								cells.add(new VectorCell(cellsData.substring((int)(length * i) , (int)(i * length) + (int)length),isCellNull));
						}	
					 }
			 }else {
				// Blob cells vary in length, so each is read from its own length and prefix tokens
				// instead of the fixed-width data area.
				String cellPrefix = "";
				// there are blobs so we have longer length for the cells
				for( i = 0; i < vecSize; i++){
					
					 // A new tokenizer is created per cell because the content read by position
					 // can contain commas that would desynchronize a shared one.
					 vector = new StringTokenizer((String)blob.substring(startPos), ",");
					 String blobVal = vector.nextToken(); // the blob length
					 long blobLen	= Integer.parseInt(blobVal);
					startPos  +=  blobVal.length() + 1;

					cellPrefix ="";
					// Rejoins the five prefix tokens with commas, giving the same form
					// buildCellSuffix writes back.
					for (j = 0; j < 5; j++) {
						tokenVal = vector.nextToken();
						cellPrefix += tokenVal;
						
						startPos = startPos + tokenVal.length() + 1;
						
						if (j != 4)
							cellPrefix += ",";
					}
					
					cellsSuffixInfo = (String)blob.substring(startPos, startPos + (int) blobLen  );
					isCellNull = nullFlags.charAt(i) != 0;
					cells.add(new VectorCell(cellsSuffixInfo , isCellNull ,  cellPrefix));
					// The +1 skips the ';' that buildCellSuffix writes after each cell's content.
					startPos  +=  blobLen + 1;
				}
			}
			
			 if (buffer.length() == 0 )
				 buffer = new StringBuilder(cellsData.length());
			 // loaded becomes true only after the whole string was read; any exception below
			 // returns with loaded still false.
			 loaded = true;
			 
		} catch (Exception e) {
				return;
				
		}
	}
	/**
	 * This function returns the value of required cell
	 * @param nPos
	 * @return
	 */
	public String getValue(int nPos) {
		String retVal = null;
		String cellFactored = "";

		if (nPos > 0) {
				parseBlob();
				
				if( nPos <= getSize()) {
					cellFactored = cells.get(nPos-1).value;
					if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR){
						String cellsSuffix = cells.get(nPos-1).prefix;
						cellFactored = cellsSuffix +";"+ cellFactored;
					}
				
					
					if( (FieldTypeChecks.isBoolean((type))) && cellFactored != null )
						cellFactored = (((int)cellFactored.charAt(0)) == 0) ? "0" : "1";

				
					if (!cells.get((int) (nPos - 1)).isNull)
						retVal = cellFactored;
				} else if (! fillOutOfRange)
					retVal = value;
		}
		return retVal;
	}
	
	/**
	 * Before loading, the type comes straight from the header of the stored string, without
	 * building any cells.
	 */
	public FieldType getType() throws Exception {
		if(!loaded)
			return typeOf(blob);
		else
			return type;
	}

	/**
	 * When loaded, writes a leading prefix 0,0,\0,<type>,<content type>; then the header, the data
	 * area, the null flags, the cell suffix for blob types, and a closing mgbt. When not loaded
	 * the stored string is returned unchanged.
	 */
	@Override
	public String toString() {
		if  ( loaded ) {
			String val = "0,";
			 val += "0,";
			 val += "\0,";
			
			 val +=(char)type.getCode() + ","; // the type
			 
			 val +=padChar + ";";// content Type
			
			 val += buildHeader();
	 			
		// UNICODE chars are split into low byte then high byte, doubling the data area; for
		// example char 0x0141 becomes 0x41 followed by 0x01.
		if(type == FieldType.UNICODE ){
				char[] buff = new char[buffer.length() * 2];
			 	for (int i = 0; i < buffer.length(); i++) {
					buff[i * 2] =  (char) (buffer.charAt(i) % 256);
					buff[(i* 2) + 1] = (char) (buffer.charAt(i) / 256);
				}
			 	 String retVal1 = new String(buff);
				 val += retVal1 + ","; 
				 
		}else
			val += buffer + ",";
 		      val += nullFlags + ",";
			if ((type == FieldType.BLOB || type == FieldType.BLOB_VECTOR))
					val += buildCellSuffix();
			val += "mgbt";
			
			return val;
			
		 	}
		return blob;
		
	}
	/**
	 * @return number of cells inside the vector
	 */
	public long getSize(){
		 
		if(!loaded)
			return sizeOf(blob);
		else
			return cells.size();
		
	}

	/**
	 * Builds a run of NUL chars, used as the buffer content of null and blob cells.
	 */
	private String zeros(long howMany) {
		StringBuilder combined = new StringBuilder();
		for (int i = 0; i < howMany; i++)
			combined.append('\0');
		return combined.toString();
	}

	private String spaces(long howMany) {
		StringBuilder combined = new StringBuilder();
		for (int i = 0; i < howMany; i++)
			combined.append(' ');
		return combined.toString();
	}

	/**
	 * True when the four chars right after the leading prefix equal "mgbt"; any exception, such as
	 * a string too short, yields false.
	 */
	protected boolean isBlobFormat(String blob) {
		try {
			int lenPref = BlobType.blobPrefixLength(blob);
			if (blob.substring(lenPref, lenPref + 4).compareTo("mgbt") == 0)
				return true;
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * This function will give us the data type of the vector
	 * @param blob
	 * @return
	 * @throws Exception
	 */
	public static FieldType typeOf(String blob) throws Exception {
		try {
			if (isValidFormat(blob)) {
				
				int lenPref = BlobType.blobPrefixLength(blob);
				StringTokenizer vector = new StringTokenizer((String)blob.substring(lenPref), ",");
				
				vector.nextToken(); // skip "mgbtMGVEC"
				vector.nextToken(); // skip "5"
				vector.nextToken(); // skip "1"
				   
				return FieldType.fromCode(vector.nextToken().charAt(0)); // get the type
			}
			else
				throw new Exception("in static getCellsAttr the blob is in the wrong format");
		
		 } catch (Exception e) {
			throw new Exception("in static getCellsAttr the blob is in the wrong format");
		 }
	}
	
	/**
	 * tokens[0] to tokens[3] are the marker, the two fixed fields and the type, and tokens[4] is
	 * the length. The default value is then skipped by char count, length plus a comma, because it
	 * may contain commas; in what remains, token 3 is the cell count. Example: length 5 skips "5,"
	 * and then 6 chars.
	 */
	public static long sizeOf(String blob) {
		try {
			if (!isValidFormat(blob))
				throw new Exception("in static getVecSize the blob is in the wrong format");

			int lenPref = BlobType.blobPrefixLength(blob);
			String[] tokens = TextUtils.splitBy(blob.substring(lenPref), ",");
			int startPos = lenPref + (tokens[0].length() + 1) + (tokens[1].length() + 1) + (tokens[2].length() + 1) + (tokens[3].length() + 1);
			String lenStr = tokens[4];
			// skip the length and the default value, the number of cells is the fourth token after it
			return Long.parseLong(TextUtils.splitBy(blob.substring(startPos + (lenStr.length() + 1) + (Integer.parseInt(lenStr) + 1)), ",")[3]);
		} catch (Exception e) {
			// sneakyThrow lets the checked Exception leave a method that declares none.
			throw sneakyThrow(new Exception("in static getVecSize the blob is in the wrong format"));
		}
	 }

	/**
	 * Case-insensitive match of the 9-char marker right after the leading prefix; any exception
	 * gives false.
	 */
	public static  boolean isValidFormat(String blob) {
		try {
		return blob.regionMatches(true, BlobType.blobPrefixLength(blob), "mgbtMGVEC", 0, 9);
		} catch (Exception exp){ 
			exp.printStackTrace();
			return false;
		}
		
	}
	/**
	 * This function will truncate the long text if there is any in the vector
	 * @param blob
	 * @return
	 */
	public static String truncateBlob(String blob){
		 StringBuffer retVal = new StringBuffer();
		StringTokenizer vector; 

		 int lenPref;
		try{
			if(! isValidFormat(blob) )
				return blob;
		
			lenPref = BlobType.blobPrefixLength(blob);
			retVal.append(blob.substring(0, lenPref));
			vector = new StringTokenizer((String)blob.substring(lenPref), ",");
			
			String s = vector.nextToken(); ////mgbtMGVEC
			retVal.append(s + ",");
			
			lenPref += s.length() + 1 ; // +1 for ","
			s = vector.nextToken(); 
			retVal.append(s + ",");
			
			lenPref += s.length() + 1 ; // +1 for ","
			s = vector.nextToken(); 
			retVal.append(s + ",");
			
			lenPref += s.length() + 1 ; // +1 for ","
			s = vector.nextToken(); 
			if (!(s.charAt(0) == FieldType.ALPHA.ordinal() ||  s.charAt(0) == FieldType.MEMO.ordinal()))
				return blob;
			
			retVal.append(s + ",");
			
			lenPref += s.length() + 1 ; // +1 for ","
			s = vector.nextToken(); 
			int firstCellLen = Integer.parseInt(s);
			retVal.append(s + ",");
			
			lenPref += s.length() + 1 ; // +1 for ","

			//dataFromDb,allowNull,elementSize,numOfElements,isBlob

			s =  TextWidth.leftByWidth((String)blob.substring(lenPref), firstCellLen);
			retVal.append(s + ",");
			lenPref += s.length() + 1 ; // +1 for ","
			
			vector = new StringTokenizer((String)blob.substring(lenPref), ",");
			
			s = vector.nextToken(); // data from db
			retVal.append(s + ",");
			lenPref += s.length() + 1 ; // +1 for ","
			
			s = vector.nextToken(); // is null allowed
			retVal.append(s + ",");
			lenPref += s.length() + 1 ; // +1 for ","
			
			s = vector.nextToken(); // element size
			retVal.append(s + ",");
			lenPref += s.length() + 1 ; // +1 for ","

			s = vector.nextToken(); 
			int numOfElements = Integer.parseInt(s);     // number of elements
			retVal.append(s + ",");
			lenPref += s.length() + 1 ; // +1 for ","
			
			s = vector.nextToken(); // is blob
			retVal.append(s + ",");
			lenPref += s.length() + 1 ; // +1 for ","
			
			// Cells in the data area have no separators, so each cut cell is appended directly and
			// the position advances by its char count.
			for(int i = 0 ; i < numOfElements; i++)
			{
			s =  TextWidth.leftByWidth((String)blob.substring(lenPref), firstCellLen);
			retVal.append(s);
			lenPref += s.length() ; 
			} ;
			// The null flags and anything after them are copied without change.
			retVal.append(blob.substring(lenPref)); 
			
		return retVal.toString();
	} catch (Exception exp){
		
	}
	return blob;

	}
	/**
	 * Lazy form: the string is kept and loaded stays false, so the first getValue, getValues or
	 * setValue call parses it.
	 */
	public BlobVector(String factoredValue) {
		super();
		loaded = false;
		blob = factoredValue;
		encoding = ClientManager.getFormEventHandler().getEncoding();
		TextWidth txtWidth = new TextWidth();
	}

	/**
	 * Applies the same per-cell rules as getValue to every cell. An empty vector returns a
	 * one-element array holding the default value, or null when fillOutOfRange is set.
	 */
	public String[] getValues() {
		parseBlob();
		long cellSize = getSize();
		String[] retVal = null;
		if ( cellSize  > 0 ) {

			String cellFactored = null;
			retVal = new String[(int)getSize()];
			for (int i =0 ; i < getSize(); i++){
				cellFactored = cells.get(i).value;	
	
				
				if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR)
					cellFactored = cells.get(i).prefix + ";"+cellFactored ;
				if((FieldTypeChecks.isBoolean((type))) && cellFactored != null){
					if((int)cellFactored.charAt(0) == 0)
						cellFactored = "0";
					else 
						cellFactored = "1";
				}
				if( cells.get(i).isNull )
					cellFactored = null;
				retVal[i] = cellFactored;
			}
		
			
		} else if (!fillOutOfRange)
			retVal = new String [] {value};
			
	return retVal;
	}


	/**
	 * This constructor will construct an empty Blob vector
	 * @param field the field whose type is vector
	 * 
	 */
	public BlobVector(Field field) {
		super();
		type = field.getDataType();
		padChar = field.getCellContentType();
		value = field.getValue();
		fillOutOfRange = field.hasDbValue();
		if (type == FieldType.UNICODE)
			length = 2 * field.getEffectiveSize();
		else 
			length = field.getEffectiveSize();
			
		loaded = true;
		allowNull = field.isNullAllowed();
		nullFlags = new StringBuilder();
		buffer = new StringBuilder();
		blob = toString();
		
		TextWidth txtWidth = new TextWidth();
	
	}

	/**
	 * Writes val at 1-based position nPos and returns false only for nPos <= 0. emptyCell asks for
	 * a null cell; positions past the end first grow the vector and then recurse.
	 */
	public boolean setValue(int nPos, String val, boolean emptyCell) {
		long cellLen;
		
		if (nPos <= 0 ) 
			return false;
		
		parseBlob();

		// buffer holds one char per UNICODE char, so the per-cell span there is half the
		// serialized width.
		if (type == FieldType.UNICODE )
			cellLen = length/2;
		else 
			cellLen = length;
	
		// A vector that disallows nulls stores its default value instead of an empty cell.
		if ( emptyCell && !allowNull ) {
			 val = value;
			 emptyCell = false;
		}
		   
		if (nPos <= cells.size()) {
			VectorCell vecCell = cells.get(nPos - 1);
	
			if (!emptyCell) {
				
				// handle blob type
				if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR ){
						// The text up to the leading prefix, minus its last char, becomes the cell
						// prefix and the rest becomes the content; if measuring the prefix fails,
						// the content is emptied.
						try {
							int cellsPrefixLength = BlobType.blobPrefixLength(val);
							vecCell.prefix = val.substring(0,cellsPrefixLength - 1);
							if (val.length() > cellsPrefixLength )
								vecCell.value = val.substring(cellsPrefixLength);
							else
								vecCell.value = "";
						} catch (Exception exp) {
							vecCell.value = "";
						}
					
				}// end of handle blob type
				else {
				
				if ( (FieldTypeChecks.isBoolean(type)) ) {
					// Booleans are stored as "1" or a single NUL char, which getValue maps back to
					// "1" or "0".
					vecCell.value = val = (ValueFormatter.isTrueFlag(val)) ? "" + 1 : "" + (char) 0;
				} else
					vecCell.value = val;
				
				// Only the buffer copy is converted from hex; the cell keeps the hex form.
				if (type == FieldType.NUMERIC || type == FieldType.DATE || type == FieldType.TIME){
					val = Record.fromHex(val);
				}

				// to update buffer.
					
					if (TextWidth.isMultibyte() && (type == FieldType.ALPHA || type == FieldType.MEMO)){
						
						// Multibyte text is written at byte level: the whole buffer is encoded,
						// bytes (nPos-1)*cellLen onward are overwritten, and the buffer and cell
						// are decoded again. For example cellLen 4 and nPos 2 replace bytes 4 to
						// 7.
						byte[] destByte = null,srcBytes = null;
						String sCharset = TextWidth.getEncoding();
						
						try {
							
							destByte = buffer.toString().getBytes(sCharset);
							srcBytes = val.getBytes(sCharset);
							
						} catch (UnsupportedEncodingException e) {
						}

						if ( destByte != null && srcBytes != null) {
						
							for (int i = 0; i < srcBytes.length && i < cellLen; i++) { // copy the original data
								destByte[(int) (nPos - 1) * (int) cellLen + i] = srcBytes[i];
							}
							// pad the rest of the cell with zeroes or spaces
							for (int i = srcBytes.length; i < cellLen; i++) {
								destByte[(int) (nPos - 1) * (int) cellLen + i] = (byte) ( (type == FieldType.ALPHA) ?  ' ' : (char) 0);
							}
							
							try {
								buffer = new StringBuilder(new String(destByte, sCharset));
								vecCell.value = new String(destByte, (int) (nPos - 1) * (int) cellLen, (int) cellLen, sCharset);
							} catch (UnsupportedEncodingException e) {
							}
						}
					}else{
						// At most cellLen chars are copied and the rest of the cell is padded; for
						// example cellLen 5, nPos 3 and "ab" write chars 10 and 11 and pad chars
						// 12 to 14.
						for (int i = 0; i < val.length() && i < cellLen; i++) { // copy the original data
							buffer.setCharAt((int) (nPos - 1) * (int) cellLen + i, val.charAt(i));
						}
						// pad the rest of the cell with zeroes or spaces
						for (int i = val.length(); i < cellLen; i++) {
							buffer.setCharAt((int) (nPos - 1) * (int) cellLen + i, (char) ( (((type == FieldType.ALPHA) || (type == FieldType.UNICODE))?  ' ' : (char) 0)));
						}
						
						// Text cells are re-read from the buffer so the cell value keeps the same
						// padding as the serialized data.
						if (type == FieldType.ALPHA || type == FieldType.UNICODE || type == FieldType.MEMO)
							vecCell.value = buffer.substring((nPos-1) * (int) cellLen ,(nPos-1) * (int) cellLen + (int)cellLen );
					}
				}
				nullFlags. setCharAt((nPos-1), (char) ((0)));
				vecCell.isNull = false;
			} else {
					// A null cell keeps no content, gets a type suffix as its prefix, and has its
					// buffer span cleared to NUL chars.
					vecCell.value = null;
				
					if (type == FieldType.BLOB_VECTOR )
						vecCell.prefix = BlobType.typeSuffix('\001');
					else
						vecCell.prefix = BlobType.typeSuffix('\000');
					vecCell.isNull = true;
					nullFlags. setCharAt((nPos-1), (char) ((1)));
					
				// update buffer
					for (int i = 0; i < cellLen ; i++) { // clear the cell
						buffer.setCharAt((int) (nPos - 1) * (int) cellLen + i, (char) ( (0)));
					}
					nullFlags. setCharAt((nPos-1), (char) ((1)));
			}
		} else {
			// enter new cells if out of range
	String fillVal;
	// Filler for new cells: blob types use a type suffix followed by the default value unless
	// fillOutOfRange; other types use the default, or null when fillOutOfRange.
	if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR ){
		if(type == FieldType.BLOB_VECTOR) {
			fillVal = BlobType.typeSuffix('\001');
		} else {
			fillVal = BlobType.typeSuffix('\000');
		}
		if (! fillOutOfRange) {
				fillVal+=value;
		}
		
	} else {
		fillVal = (fillOutOfRange) ? null : value;
	if( (fillVal != null) && (FieldTypeChecks.isBoolean((type))) )
	{
		   fillVal = (ValueFormatter.isTrueFlag(fillVal)) ? "" + (char) 1 : "" + (char) 0;
	}
	
		}
			String bufferVal = fillVal;
			boolean convertDBCell = true;
			while (cells.size() < nPos  ) {

				if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR ) {
					// The first seven chars of the filler become the cell prefix and the rest its
					// content.
					cells.add(new VectorCell( fillVal.substring(7), fillOutOfRange,   fillVal.substring(0,7) ));// add the new element to the blob
					buffer.append(zeros(28));
				}else {
				cells.add(new VectorCell(fillVal, fillOutOfRange)); // add the new element to the blob
				if (fillVal != null) {
					
					// The hex conversion runs once and its result is reused for every appended
					// cell.
					if ((type == FieldType.NUMERIC || type == FieldType.DATE || type == FieldType.TIME) && convertDBCell) {
							bufferVal = Record.fromHex(fillVal); // move to internal hex format
							convertDBCell = false;
						}
					
					buffer.append(bufferVal);
					int l = 0;
					if( TextWidth.isMultibyte() && (type == FieldType.ALPHA || type == FieldType.MEMO)){
						l = TextWidth.displayWidth(bufferVal); // pad by display width
					
					}
					else 
						l = bufferVal.length(); 
					// Pads the appended value to cellLen, counting display columns for multibyte
					// text.
					for (int i = l; i < cellLen ; i++)
						buffer.append((type == FieldType.ALPHA || type == FieldType.UNICODE) ? ' ' : (char) 0);
			
				} else
					buffer.append(zeros(cellLen));
				}
			// Adds one flag per new cell at its index, so nullFlags stays as long as cells.
			nullFlags.insert(cells.size() - 1, (fillOutOfRange) ? (char)1 : (char)0);  // insert the nullFlag
		} //     end of fill index

// call again with the right place		
			return setValue(nPos, val, emptyCell );
		} // end of get new cell
		
		return true;
	} // end of setValue

	/**
	 * Requires the field to be of type BLOB_VECTOR with an element type compatible with the
	 * current one, otherwise it throws. When both old and new types are text and the widths
	 * differ, every cell is cut or space-padded to the new width and null cells become NUL runs;
	 * for example width 5 to 3 turns "abcde" into "abc". The new length, type, default and flags
	 * are then copied from the field and the string is rebuilt.
	 */
	public void adjustToFit(Field field) throws Exception {

		if(field.getType() != FieldType.BLOB_VECTOR)
				throw new Exception("in  VectorType.adjustToFit " + field.getName() + " is not of type vector");

		FieldType oldType = getType();
		FieldType newType = field.getDataType();
		// if not compatible then exception
		if (!FieldTypeChecks.areCompatible(oldType, newType))
			throw new Exception("in VectorType.adjustToFit vector basic types does not agree");

		parseBlob();
		// if both text types then readjust text length
		if (FieldTypeChecks.isText(oldType) && FieldTypeChecks.isText(newType))
			{
			boolean lengthMultibyte = false;
			int lengthOfCell;
			
			int cellLen;
			
			if (type == FieldType.UNICODE )
				lengthOfCell = (int)length/2;
			else 
				lengthOfCell = (int)length;
			
			
			cellLen = field.getEffectiveSize();
			// Multibyte measuring applies only when the new type is alpha or memo.
			lengthMultibyte = ((TextWidth.isMultibyte() && (FieldTypeChecks.isAlphaOrMemo(newType))));
			
			// if the current size of every cell does not match the new cell size
			if (lengthOfCell != cellLen) {
				StringBuilder buff = new StringBuilder();
				for (int i = 0; i < getSize(); i++) {
					VectorCell cell = cells.get(i);
					if (!cell.isNull) {
						if (lengthOfCell > cellLen) // reduce value size
						{
							cell.value = lengthMultibyte ? TextWidth.leftByWidth(cell.value, cellLen) :  cell.value.substring(0, cellLen);
							buff.append(cell.value);
						} else { // increase value size
							StringBuilder temp = new StringBuilder();
							temp.append(cell.value);
							
							int l = lengthMultibyte ? TextWidth.displayWidth(cell.value) : cell.value.length();

							
							for (int j = l ; j < cellLen ; j++)
								temp.append(' ');
							buff.append(temp.toString());
							cell.value = temp.toString();
							
						}
					} else { // we deal with null value
						StringBuilder temp = new StringBuilder();
						
						for (int j = 0; j < cellLen; j++)
							temp.append((char)0);
							
							buff.append(temp.toString());
							cell.value = temp.toString();
					}
				}
				buffer = buff;
			}
		} // both are text

		// all the rest remake the blob of the vector
		length = (newType == FieldType.UNICODE)? field.getEffectiveSize()*2:field.getEffectiveSize() ; 
		// These properties are replaced only after the cells have been resized, because the loop
		// above still uses the old width.
		type = field.getDataType();
		value = field.getValue();
		fillOutOfRange = field.hasDbValue();
		allowNull = field.isNullAllowed();

		blob = toString();

	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, so the checked exception is thrown as-is.
		throw (T) thrown;
	}
}
