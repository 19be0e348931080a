/*
 * Hands out increasing counter values OR-ed with a fixed mask, so the first value is 1 | mask.
 */
package app.common;

// マスク付きカウンター
public class BitCounter {
	int counter = 0;
	int mask;

	public BitCounter() {
		this(0);
	}

	public BitCounter(int mask) {
		this.mask = mask;
	}

	// 次の値
	public int nextValue() {
		counter++;
		return counter | mask;
	}
}
