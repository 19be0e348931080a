/*
 * Result of TextWidth.findCut: the cut index, the total width and two edge flags.
 */
package app.common;

// カット指定
class CutPoint {
	int index = 0;
	int width = 0;

	// ２バイト文字を半分に切断した場合は、スペースを入れ込む必要がある
	boolean splitWide = false;
	boolean beyondEnd = false;
}
