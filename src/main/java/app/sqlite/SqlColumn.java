/*
 * Describes one column: its position, SQL name and type, scale, precision, flags and links to the
 * schema.
 */
package app.sqlite;

import app.common.AccessMode;
import app.common.LockMode;
import app.common.RecoveryMode;
import app.db.schema.DbField;
import app.db.schema.Table;

public class SqlColumn {
	public int position;
	public boolean nullable;
	public boolean unsigned;
	public DbField valueB;
	public DbField valueC;
	public boolean isKey;
	public String label;
	public Table valueA;
	public LockMode desc;
	public String sqlName;
	public RecoveryMode meta;
	public String sqlType;
	public AccessMode info;
	public int scale;
	public int precision;


	/**
	 * True if label starts with '#' or its second character isn't '#': "#x" and "ab" pass, "a#"
	 * and "a" fail, and an empty label throws.
	 */
	public boolean isValidName(){
		return (label.charAt(0) == '#' || (label.length() > 1 && label.charAt(1) != '#')); 
	}
}
