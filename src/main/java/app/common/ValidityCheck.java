/*
 * Accepts column type codes 1 through 9 and 15 only.
 */
package app.common;

// 有効値チェック
public final class ValidityCheck {
	public static final boolean isValid(int columnType) {
		return (1 <= columnType && columnType <= 9) || columnType == 15;
	}
}
