/*
 * Maps numeric database result codes to constants. Each constructor stores its code and registers
 * it in a SparseArray, which fromCode reads back.
 */
package app.sqlite;

import android.util.SparseArray;

/**
 * Result codes of database operations, looked up by their numeric code.
 */
public enum ResultCode {
	Ok(0),
	Error(1),
	Internal(2),
	Perm(3),
	Abort(4),
	Busy(5),
	Locked(6),
	NoMem(7),
	ReadOnly(8),
	Interrupt(9),
	IOErr(10),
	Corrupt(11),
	NotFound(12),
	Full(13),
	CantOpen(14),
	Protocol(15),
	Empty(16),
	Schema(17),
	TooBig(18),
	Constraint(19),
	Mismatch(20),
	Misuse(21),
	NOLFS(22),
	Auth(23),
	Format(24),
	Range(25),
	NotADatabase(26),
	WrongUserPassword(27),

	Row(100),
	Done(101);
	
	private static SparseArray<ResultCode> codes;
	private int code;

	/**
	 * getLookup is used because an enum constructor cannot read the static field directly; since
	 * codes has no initializer, the entries added here survive class initialization.
	 */
	private ResultCode(final int code) {
		this.code = code;
		getLookup().put(code, this);
	}
	
	 
	 private static SparseArray<ResultCode> getLookup(){
		 if(codes==null){
			 synchronized (ResultCode.class){
				 if (codes == null){
					 codes = new SparseArray<ResultCode>();
				 }
			 } // synchronized (ResultCode.class)
		 }
		 return codes;
	}
	
	public int getCode() {
		return code;
	}
	
	/**
	 * Returns null for a number with no constant: fromCode(101) gives Done, while fromCode(30)
	 * gives null.
	 */
	public static ResultCode fromCode(int code) {
		 return getLookup().get(code);
	}
}
