/*
 * end minus start is the length, e.g. 2 and 5 select three characters; equal offsets select
 * nothing.
 */
package com.torrazo.unipaas.gui;

/** A selection in a text control: the offsets of its first character and of the one after it. */
public class TextRange {
	public int start;
	public int end;

	public TextRange(int start, int end) {
		this.start = start;
		this.end = end;
	}
}
