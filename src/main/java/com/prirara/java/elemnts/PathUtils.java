/*
 * Returns java.io.File's platform separator as a String.
 */
package com.prirara.java.elemnts;

import java.io.File;

public class PathUtils {

	/** The separator between the folders of a file path on this system. */
	public static String separator() {
		return File.separator;
	}
}
