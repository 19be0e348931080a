package app.http;

import android.util.Xml;

import java.nio.charset.Charset;

public class UrlDecodeBuffer 
{
	private char[] chars;
	private byte[] bytes;
	private int capacity, charCount, byteCount;
	private Xml.Encoding encoding;
	
	/**
	 * Each output unit uses at least one input character, so the input length is enough capacity.
	 */
	public UrlDecodeBuffer(int length, Xml.Encoding encoding)
	{
		this.capacity = length;
		this.encoding = encoding;
        chars = new char [length];		
	}
	
	/**
	 * Pending bytes are decoded with the buffer's encoding in arrival order.
	 */
	private void flushBytesToChars()
	{
		if (byteCount > 0)
		{
            String decoded = new String(bytes, 0, byteCount, Charset.forName(encoding.name().replace('_', '-')));
            decoded.getChars(0, decoded.length(), chars, charCount);
            charCount += decoded.length();
            byteCount = 0;
		}
	}
	public final void appendByte(byte b)
	{

		if (bytes == null)
		{
			// the byte buffer is allocated on the first byte
			bytes = new byte[capacity];
		}
		

		bytes [byteCount++] = (b);
		
	}

	/**
	 * Pending bytes are flushed first so that the output keeps its order.
	 */
	public final void appendChar(char c)
	{

		// pending bytes are moved to the char buffer before the char is added
		if (byteCount > 0)
		{
		    flushBytesToChars ();
		}
		
		chars [charCount++] = c;		
	}
	
    
    /**
     * Returns "" when nothing was appended.
     */
    public final String buildString()
    {
	    if (byteCount > 0)
            flushBytesToChars();
        	    
        if (charCount > 0)
            return new String (chars, 0, charCount);
        
        return "";
    }
}
