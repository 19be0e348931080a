/*
 * Three border styles, each tied to an integer that its constructor registers in a static
 * SparseArray from value to constant.
 */
package com.prirara.java.elemnts;

import android.util.SparseArray;

//•	Description:   	BorderStyle Enum for constants
public enum BorderStyle
{
	None(0),
	FixedSingle(1),
	Fixed3D(2);
	
	
	
	private BorderStyle(int value)
    {
        getLookup().put(value, this);
    }		
	
	private static SparseArray<BorderStyle> lookup;
    
    /**
     * Created on first use because enum constants are built before any static field initializer
     * would run.
     */
    private static SparseArray<BorderStyle> getLookup()
    {
        if(lookup == null)
        {
            synchronized(BorderStyle.class)
            {
                if(lookup == null)
                    lookup = new SparseArray<BorderStyle>();
            }
        }
        return lookup;
    } 

}
