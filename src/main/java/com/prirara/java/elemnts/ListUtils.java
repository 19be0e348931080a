/*
 * Builds a new list of the elements the filter accepts, keeping their order and leaving the input
 * list unchanged.
 */
package com.prirara.java.elemnts;

import app.common.Filter2;

import java.util.ArrayList;
import java.util.List;

public class ListUtils
{
	public static <T> List<T> filter(Filter2<T> filter,List<T> list )
	{
		List<T> result = new ArrayList<T>();
		
		for(T n : list)
			if(filter.accept(n))
				result.add(n);
		
		return result;
	}
	
}
