/*
 * Character range from TextWidth.computeRange, with an exclusive end and padding flags.
 */
package app.common;

// 文字範囲
class TextRange {
	// 範囲指定
	int startIndex = 0;
	int endIndex = 0;

	// (範囲規定は画面上で文字単位でカウントするため、範囲規定異常時に文字端では２バイト文字を半分に切断し
	// そのブランク分の補正指定)
	boolean padLeft = false;
	boolean padRight = false;
}
