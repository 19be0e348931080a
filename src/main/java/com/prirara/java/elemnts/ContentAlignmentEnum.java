/*
 * Maps nine alignment flags to Android Gravity values. Each constant stores its flag and, while it
 * is being constructed, adds itself to a lookup keyed by that flag, which is why the lookup is
 * created on demand. toGravity compares the flag against every constant in turn, and getValue
 * passes that gravity on, so callers get a Gravity combination rather than the flag.
 */
package com.prirara.java.elemnts;

import android.util.SparseArray;
import android.view.Gravity;

public class ContentAlignmentEnum
{
/** A flag enumeration that identifies an alignment direction. <para>For example, 
 * BottomLeft means align to the left and bottom.</para> */
public static enum ContentAlignment
{
    /** 
     * <para>Content is vertically aligned at the top, and horizontally aligned at the left.</para>
     
     */ 
	TopLeft(1 << 0),

    /** 
     * <para>Content is vertically aligned at the top, and horizontally aligned at the center.</para>
     
     */ 
	TopCenter(1 << 1),

    /** 
     * <para>Content is vertically aligned at the top, and horizontally aligned at the right.</para>
     
     */ 
	TopRight(1 << 2),

    /** 
     * <para>Content is vertically aligned in the center, and horizontally aligned at the left.</para>
     
     */ 
	MiddleLeft(1 << 4),

    /** 
     * <para>Content is vertically aligned in the center, and horizontally aligned in the center.</para>
     
     */ 
	MiddleCenter(1 << 5),

    /** 
     * <para>Content is vertically aligned in the center, and horizontally aligned at the right.</para>
     
     */ 
	MiddleRight(1 << 6),

    /** 
     * <para>Content is vertically aligned at the bottom, and horizontally aligned at the left.</para>
     
     */ 
	BottomLeft(1 << 8),

    /** 
     * <para>Content is vertically aligned at the bottom, and horizontally aligned in the center.</para>
     
     */ 
	BottomCenter(1 << 9),

    /** 
     * <para>Content is vertically aligned at the bottom, and horizontally aligned at the right.</para>
     
     */ 
	BottomRight(1 << 10);
	/**
	 * Bit flag for this alignment; bits 3 and 7 are never used, so each vertical band sits in its
	 * own group of four bits.
	 */
	private int value;
	/**
	 * Runs once per constant, in declaration order, so TopLeft is registered first and BottomRight
	 * last.
	 */
	ContentAlignment(int value)
	{
		
		this.value = value;
		// Runs inside each constant's constructor, before static fields are initialised, which is
		// why the lookup is created lazily and not with a field initialiser.
		getLookup().put(value,this);
	}
	
	/**
	 * Keyed by the flag value, e.g. 1 << 4 (16) for MiddleLeft; all nine constants are in it once
	 * the enum class has finished initialising.
	 */
	private static SparseArray<ContentAlignment> lookup;
    
   
    /**
     * Creates the table on first use. Enum constants are built before any static initialiser runs,
     * so a plain initialiser would still be null here.
     */
    private static SparseArray<ContentAlignment> getLookup()
    {
    	// The unlocked check skips the lock once the table exists; the locked one repeats it in
    	// case another thread created the table in between.
    	if(lookup == null)
        {
            synchronized(ContentAlignment.class)
            {
                if(lookup == null)
                    lookup = new SparseArray<ContentAlignment>();
            }
        }
        return lookup;
    }
	
	    /** 
	     Converts this instance to a gravity value.
	 
	     @return A gravity constant value representing this instance.
	     
	*/
	public int toGravity()
	{
		// CENTER is the fallback; each of the following lines replaces it only when its value
		// matches, so exactly one row applies.
		int retGravity = Gravity.CENTER;
		retGravity = (this.value == TopLeft.value) ? Gravity.TOP | Gravity.LEFT : retGravity;
		retGravity = (this.value == TopCenter.value) ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : retGravity;
		retGravity = (this.value == TopRight.value) ? Gravity.TOP | Gravity.RIGHT : retGravity;
		retGravity = (this.value == MiddleLeft.value) ? Gravity.CENTER_VERTICAL | Gravity.LEFT : retGravity;
		// MiddleCenter maps to the same CENTER as the fallback.
		retGravity = (this.value == MiddleCenter.value) ? Gravity.CENTER : retGravity;
		retGravity = (this.value == MiddleRight.value) ? Gravity.CENTER_VERTICAL | Gravity.RIGHT : retGravity;
		retGravity = (this.value == BottomLeft.value) ? Gravity.BOTTOM | Gravity.LEFT : retGravity;
		retGravity = (this.value == BottomCenter.value) ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : retGravity;
		// For BottomRight, value 1 << 10 (1024) matches only this row; every earlier row kept
		// CENTER, so the result is Gravity.BOTTOM | Gravity.RIGHT.
		retGravity = (this.value == BottomRight.value) ? Gravity.BOTTOM | Gravity.RIGHT : retGravity;

		return retGravity;
	}

	/** The gravity, under the name the command dispatcher uses; it tests it with Gravity masks. */
	public int getValue()
	{
		// Returns the gravity, not the private flag: TopLeft gives Gravity.TOP | Gravity.LEFT
		// here, not 1.
		return toGravity();
	}
}
}
