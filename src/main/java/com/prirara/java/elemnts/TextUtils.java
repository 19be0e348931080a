/*
 * Static text helpers. decodeUnicodeEscapes undoes encodeUnicodeEscapes, which turns each char
 * that isn't a letter or digit into an underscore, four hex digits and an underscore. Other
 * helpers trim chosen chars, work within ranges given as start plus length, read little-endian
 * bytes, and convert between numbers and digit strings.
 */
package com.prirara.java.elemnts;

import org.apache.commons.lang3.StringUtils;

public class TextUtils {
    /*
     * text
     */
    public static String decodeUnicodeEscapes(String serializedStr)
    {
    	StringBuilder deserializedStr = new StringBuilder();
    	
	    // A null or empty input gives an empty string.
	    if(serializedStr!=null && serializedStr.length() > 0)
	    {
	    	int escIndexFrom = 0;
	    	int escIndexTo = 0;
	    	
	    	escIndexTo = serializedStr.indexOf('_');
	
	    	while(escIndexTo!=-1)
	    	{
	    		// An escape needs five chars after its underscore; with fewer left the loop ends
	    		// and the tail is copied below.
	    		if((escIndexTo+5)>=serializedStr.length())
	    			break;
	    		
	    		// If there is no underscore five places on, this underscore is literal: text
	    		// through it is copied and the search resumes after it, e.g. "x_12345" keeps "x_".
	    		if(serializedStr.charAt(escIndexTo+5)!='_')
	    		{
	    			escIndexTo = escIndexTo+1;
	    			deserializedStr.append(serializedStr.substring(escIndexFrom,escIndexTo));
	    			
	    			escIndexFrom = escIndexTo;
	    			escIndexTo = serializedStr.indexOf('_',escIndexTo);
	    			
	    			continue;
	    		}
	
	    		String escStr = serializedStr.substring(escIndexTo);

	    		// parseHexEscape reads only the four chars after the underscore, e.g. "_0020_b"
	    		// yields a space.
	    		deserializedStr.append(serializedStr.substring(escIndexFrom,escIndexTo) + TextUtils.parseHexEscape(escStr));
	    		
	    	    escIndexFrom = escIndexTo+6;
	    	    escIndexTo = serializedStr.indexOf('_',escIndexFrom);
	    	}
	    	
	    	deserializedStr.append(serializedStr.substring(escIndexFrom));
	    }
	    
	    return deserializedStr.toString();
    }
    
    public static String encodeUnicodeEscapes(String deserializedStr)
    {
        StringBuilder serializedStr = new StringBuilder();

        for(int i = 0; i < deserializedStr.length(); i++) 
        {
            if(Character.isLetterOrDigit(deserializedStr.charAt(i)))
            	serializedStr.append(deserializedStr.charAt(i));
            else
            {
                char c = deserializedStr.charAt(i);
                
                // Pads the hex to four digits, e.g. a space (32) gives "20", then "0020", then
                // "_0020_".
                String hex = TextUtils.toRadixString((int)c, 16);
                
                while(hex.length() < 4)
                    hex = "0" + hex;
                
                serializedStr.append("_" + hex + "_");
            }
        }

        return serializedStr.toString();
    }

    private static String parseHexEscape(String value)
    {
        if(value == null || value.length() < 5)
            return value;

        try
        {
            int i = Integer.parseInt(value.substring(1,5), 16);

            return Character.toString((char)i);
        }
        catch(Exception e)
        {
        	// If parsing fails, the first six chars (the whole escape) are kept; the decoder only
        	// calls this with at least six chars left.
        	value = value.substring(0,6);
        }

        return value;
    }
    
    public static boolean isNullOrEmpty(String value){
    	return (value==null || value.equals(""));
    }
	
	/**
	 * Removes leading chars found in charsToRemove, or leading whitespace when none are given; a
	 * null string or array returns str as is.
	 */
	public static String trimLeading(String str, Character... charsToRemove)
	{
		if(str==null || charsToRemove==null)
			return str;
		
		int startFrom = 0;
		// startFrom ends one past the last removed char, and the scan stops at the first char
		// kept, e.g. trimLeading("--a-", '-') gives "a-".
		for (int i = 0; i < str.length(); i++)
		{
			boolean charRemoved = false;
			
	        if(charsToRemove.length != 0)
        	{
				for (int j = 0; j < charsToRemove.length; j++)
				{
					if(str.charAt(i) == charsToRemove[j])
					{			
						startFrom = i+1;	
						charRemoved = true;
					    break;
					}
				}
        	}
        	else
        	{
        		if(Character.isWhitespace(str.charAt(i)))
				{
					startFrom = i+1;	
					charRemoved = true;
				}        			
        	}
	        
		    if(!charRemoved)
			   break;      
		}
		
		return str.substring(startFrom);
	}
	
	/**
	 * Mirror of trimLeading that scans from the end, e.g. trimTrailing("a- -", '-', ' ') gives
	 * "a".
	 */
	public static String trimTrailing(String str, Character... charsToRemove)
	{
		if(str==null || charsToRemove==null)
			return str;
		
		int endTo = str.length();
		for (int i = str.length()-1; i >= 0; i--)
		{
			boolean charRemoved = false;
			
	        if(charsToRemove.length != 0)
        	{
				for (int j = 0; j < charsToRemove.length; j++)
				{
					if(str.charAt(i) == charsToRemove[j])
					{
					    endTo = i;
					    charRemoved = true;
					    break;
					}
				}
        	}
        	else
        	{
        		if(Character.isWhitespace(str.charAt(i)))
				{
					endTo = i;	
					charRemoved = true;
				}
        	}
	        
		    if(!charRemoved)
			   break;      
		}
		
		return str.substring(0,endTo);
	}
	
	public static String trim(String str, Character... charsToRemove)
	{	    
		return TextUtils.trimTrailing(TextUtils.trimLeading(str, charsToRemove),charsToRemove);
	}
	
	/**
	 * Case-insensitive prefix test; it returns false when pattern is longer than main, and also
	 * when an argument is null, because the exception is caught.
	 */
	public static boolean startsWithIgnoreCase(String main, String pattern){
		boolean ret=false;
		try {
			if(pattern.length()>main.length()){
				ret=false;
			} else {
				String cStr=main.substring(0,pattern.length());
				ret=cStr.equalsIgnoreCase(pattern);
			}
		} catch (Exception e) {
			ret=false;
		}
		return ret;
	}
	
	public static int compare(String strA, String strB)
	{
		return strA.compareTo(strB);
	}
	
	public static StringBuilder replaceInRange(StringBuilder str ,String find, String replaceWith, int rangeFrom, int rangeTo)
	{
		StringBuilder retVal = new StringBuilder(); 
		retVal.append(str.substring(0,rangeFrom));
		
		// rangeTo arrives as a length and becomes an end index here, e.g. "aXbXc", find "X",
		// replace "Y", rangeFrom 1, length 2 gives "a", "Y", "b", then tail "Xc".
		rangeTo  = rangeFrom + rangeTo;
		
		for(int i=0;i<(rangeTo-rangeFrom);i++)
		{
			int strIndex = i+rangeFrom;
			
			if(strIndex >=str.length())
				break;
			
			// A match is tried only when the first char matches and the whole find text fits
			// before the range end.
			if(str.charAt(strIndex) != find.charAt(0) || (find.length()+i) > (rangeTo-rangeFrom))
			{
				retVal.append(str.charAt(strIndex));
			}
			else if(str.substring(strIndex, strIndex+find.length()).equals(find))
			{
				retVal.append(replaceWith);
				i = i + find.length()-1;
			}
			else
			{
				retVal.append(str.charAt(strIndex));
			}
		}
		
		if(rangeTo < str.length() )
			retVal.append(str.substring(rangeTo));
		
		return retVal;
	}
	
	public static int indexOfInRange(String str ,String subStr,int rangeFrom, int rangeTo)
	{
		// rangeTo is a length here too, e.g. ("abcabc", "c", 2, 3) searches "cab", finds 0 and
		// returns 2.
		String subString = str.substring(rangeFrom, rangeFrom+rangeTo);
		
		int retVal = subString.indexOf(subStr);
		if(retVal != -1)
			retVal = retVal + rangeFrom;
		
		return retVal;
	}
	
	/*
	 *  files
	 */
	public static int readLittleEndianUnsigned(byte Header[],int FromOffset, int length)
	{		
		// Works from the highest-addressed byte down: each byte is made unsigned by adding 256
		// when negative, added, then shifted left 8, and the first byte is added last. E.g. 0x34,
		// 0x12 gives 0x1200, then 0x1234.
		int LEE = 0;
		int Upper = FromOffset + length;
		for (int i= Upper - 1;i > FromOffset;i--)
		{
		if (Header[i] >= 0)
			LEE += (int)((short)Header[i]);
		else
			LEE += ((short)(Header[i] + 256));
		LEE = (LEE << 8);  //Shift the whole set left 8 bit
		}
		
			
		LEE += (Header[FromOffset] >= 0?       //Add the first byte.
				(int)((short)Header[FromOffset]):
			         (int)((short)(Header[FromOffset] + 256)));
		
		return LEE;
	}	
	
	/*
	 * string
	 */
	public static String padRight(String s,int padTill, char padChar){
		return StringUtils.rightPad(s, padTill, padChar);
	}
	public static String padLeft(String s,int padTill, char padChar){
		return StringUtils.leftPad(s, padTill, padChar);
	}
	public static String readUtf16String(byte Header[],int CurrentOffset, int MaxChars, Holder<Integer> UpdatedOffset)
	{
		// This code ONLY works for UTF16 strings.
		String Result = "";
		StringBuilder Buffer = new StringBuilder("");
		char BufChar = (char)TextUtils.readLittleEndianUnsigned(Header,CurrentOffset,2);
		int i=0;
		CurrentOffset += 2;
		while (BufChar != 0 && BufChar !='\n' && i < MaxChars)
		{
			Buffer.append(BufChar);
			// i + i + CurrentOffset addresses the next two-byte char; the loop stops at a 0 or
			// newline char or after MaxChars chars.
			BufChar = (char)TextUtils.readLittleEndianUnsigned(Header,i + i + CurrentOffset,2);
			i++;
		}
		
		UpdatedOffset.value = CurrentOffset + (i * 2);  // past the terminating character
		Buffer.deleteCharAt(Buffer.length()-1);
		
		Result = Buffer.toString();
		return Result;
	}
	/**
	 * Radix 2, 8 and 16 use Integer's lowercase unsigned forms. Any other radix collects digits
	 * least significant first and reverses them, e.g. 255 in radix 10 collects 5, 5, 2. In that
	 * branch zero gives an empty string.
	 */
	public static String toRadixString(int val, int radix)
	{
		String retStr = "";
		if(radix==2)
			retStr = Integer.toBinaryString(val);
		else if(radix==16)
			retStr = Integer.toHexString(val);
		else if(radix==8)
			retStr = Integer.toOctalString(val);
		else{
			StringBuilder str=new StringBuilder();
			while(val!=0){
				int digit=val%radix;
				val=val/radix;
				str.append(TextUtils.digitChar(digit));
			}
			retStr=str.reverse().toString();
		}
		
		return retStr;
	}
	public static int parseInt(String text, int radix)
	{
		  int i = 0;
		  // Accumulates left to right, e.g. "1F" in radix 16 gives 1, then 1*16+15 = 31; unknown
		  // chars count as 0 and no sign is read.
		  for (char digit : text.toCharArray())
		  {
			  i=(i*radix) + TextUtils.digitValue(digit);
		  }
		  return i;
	}
	public static StringBuilder appendRepeated(StringBuilder variable,char appendCharOnce,int repeatCount ){
		StringBuilder ret=new StringBuilder(variable.toString()); 
		for (int i = 0; i < repeatCount; i++) {
			ret.append(appendCharOnce);
		}
		return ret;
	}
	public static String insertAt(String sequence, int index, String insert){
		String begin, end;
		begin = sequence.substring(0, index);
		end = sequence.substring(index);
		sequence = begin + insert + end;
		return sequence;
	}
	
	/**
	 * Maps the absolute value 0-15 to '0'-'9' or 'A'-'F'; anything larger gives '0'.
	 */
	private static char digitChar(int radix)
	{
		char ret='0';
		switch(Math.abs(radix))
		{
			case 0: ret='0';break;
			case 1: ret='1';break;
			case 2: ret='2';break;
			case 3: ret='3';break;
			case 4: ret='4';break;
			case 5: ret='5';break;
			case 6: ret='6';break;
			case 7: ret='7';break;
			case 8: ret='8';break;
			case 9: ret='9';break;
			case 10: ret='A';break;
			case 11: ret='B';break;
			case 12: ret='C';break;
			case 13: ret='D';break;
			case 14: ret='E';break;
			case 15: ret='F';break;
			
		}
		return ret;
	}	
	public static int digitValue(char ch)
	{
		int result=0;
		// Both letter cases of A-F are accepted; any other char gives 0.
		switch(ch)
		{
			case '0':result=0;break;
			case '1':result=1;break;
			case '2':result=2;break;
			case '3':result=3;break;
			case '4':result=4;break;
			case '5':result=5;break;
			case '6':result=6;break;
			case '7':result=7;break;
			case '8':result=8;break;
			case '9':result=9;break;
			case'A':
			case'a':result=10;break;
			case'B':		
			case'b':result=11;break;
			case'C':						
			case'c':result=12;break;
			case'D':
			case'd':result=13;break;
			case'E':			
			case'e':result=14;break;
			case'F':
			case'f':result=15;break;				
		}
		return result;
	}

	// The names other callers use for trimTrailing and trim.


}
