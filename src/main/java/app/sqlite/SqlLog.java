/*
 * Writes debug dumps of descriptor contents, single result values, key range types and numeric
 * fields through the shared Logger. Each method reads public fields of SqlVar or Sqlda and picks a
 * format from the value's type and length. Where the length calls for it, the stored text is
 * parsed as a short, long, float or double. In logSqlda and logResult, types and lengths with no
 * matching case write no data line.
 */
package app.sqlite;

import app.common.Logger;
import app.db.cursor.model.KeyRange;
import com.prirara.java.elemnts.Holder;

public class SqlLog
{
	public static void logSqlda(Sqlda sqlda, String msg)
	{
		// retStr lives outside the loop, so each date after the first seeds assignValue with the
		// text produced for the previous date and with that text's length.
		String retStr = "";
		
		Logger.getInstance().writeLine(true, "SQLDA %1$s", (msg));
		Logger.getInstance().writeLine(true, "name = %1$s", (sqlda.sqldaName));
		Logger.getInstance().writeLine(true, "sqln = %1$s", (sqlda.count));
		Logger.getInstance().writeLine(true, "sqld = %1$s", (sqlda.size));
		// The loop walks count entries, so sqlvars must hold at least count items or get throws
		// IndexOutOfBoundsException.
		for (int i=0; i<sqlda.count;i++) {
			Logger.getInstance().writeLine(true, "sqlvar[%1$s].sqlname.data = %2$s ---------------------------", (i),(sqlda.sqlvars.get(i).sqlNameVar));
			Logger.getInstance().writeLine(true, "sqlvar[%1$s].sqltype = %2$s",  (i),(sqlda.sqlvars.get(i).sqlVarType));
			Logger.getInstance().writeLine(true, "sqlvar[%1$s].sqllen = %2$s", (i), (sqlda.sqlvars.get(i).length));
			if (sqlda.sqlvars.get(i).dataValue == null) {
				Logger.getInstance().writeLine(true, "sqlvar[%1$s].sqldata = %2$s", (i), ("null" ));
			}else{
				String theValue = sqlda.sqlvars.get(i).dataValue.toString();
				switch(sqlda.sqlvars.get(i).sqlVarType){
				// Dates whose mode is DATETIME_TO_CHAR or DATETIME4_TO_CHAR log no data line.
				case SQL3TYPE_DATE:
					// dates not converted to text are formatted before logging
					if(sqlda.sqlvars.get(i).typeMode != ConvertType.DATETIME_TO_CHAR 
						&& sqlda.sqlvars.get(i).typeMode != ConvertType.DATETIME4_TO_CHAR ) {
						Holder<String> ref = new Holder<String>(retStr);
						// The executor writes its result into the holder, which is then read back
						// into retStr.
						sqlda.context.executor.assignValue(theValue, ref, retStr.length(), sqlda.sqlvars.get(i).length, null);
						retStr = ref.value;
						Logger.getInstance().writeLine(true, "sqlvar[%1$s].sqldata = %2$s", (i),(retStr));
					}					
					
					break;
				case SQL3TYPE_BSTR:
				case SQL3TYPE_WSTR:
					// The limit of 40 only chooses which line is written; theValue is passed whole
					// in both.
					if (sqlda.sqlvars.get(i).length < 40)
						Logger.getInstance().writeLine(true, "sqlvar[%1$s].sqldata = %2$s", (i), (theValue));
					else
						Logger.getInstance().writeLine(true, "sqlvar[%1$s].sqldata = %2$s (TRUNCATED TO 40)", (i), (theValue));
					break;
				case SQL3TYPE_STR:
					if(sqlda.sqlvars.get(i).length < 40)
						Logger.getInstance().writeLine(true, "sqlvar[%1$s].sqldata = %2$s", (i), (sqlda.sqlvars.get(i).dataValue));
					else 
						Logger.getInstance().writeLine(true, "sqlvar[%1$s].sqldata = %2$s", (i), (sqlda.sqlvars.get(i).dataValue));
					break;
				case SQL3TYPE_I2:
				case SQL3TYPE_UI1:
				case SQL3TYPE_I4:
					// Length picks the parse: 1 logs the text, 2 parses a short and 4 a long;
					// other lengths log nothing, and text that does not fit throws
					// NumberFormatException.
					int len = sqlda.sqlvars.get(i).length;
					switch (len) {
					case 1:
						Logger.getInstance().writeLine(true, "sqlvar[%1$s].sqldata = :%2$s: (integer)", (i),(theValue));
						break;
					case 2:
						Logger.getInstance().writeLine(true, "sqlvar[%1$s].sqldata = :%2$s: (integer)", (i), (Short.parseShort(theValue)));
						break;
					case 4:
						long longValue = Long.parseLong(theValue);
						Logger.getInstance().writeLine(true, "sqlvar[%1$s].sqldata = :%2$s: (integer)", (i),(longValue));
						break;
					}
					break;
				case SQL3TYPE_R4:
				case SQL3TYPE_R8:
					// Length 4 parses a float and length 8 a double; any other length writes no
					// data line.
					len = sqlda.sqlvars.get(i).length;
					switch (len) {
					case 4:
						float flValue = Float.parseFloat(theValue);
						Logger.getInstance().writeLine(true, "sqlvar[%1$s].sqldata = :%2$s: (float)", (i),(flValue));
						break;
					case 8:
						double dblValue = Double.parseDouble(theValue);
						Logger.getInstance().writeLine(true, "sqlvar[%1$s].sqldata = :%2$s: (double)", 	(i),(dblValue));
						break;
					}
					break;
				}
			}			
		}
	}
	
	public static void logResult(SqlVar sqlvar)
	{
		SqlType rdfbType;

		rdfbType = sqlvar.sqlVarType;
		
		// An nullInd of 1 logs NULL without reading dataValue; any other value goes on to read it.
		if(sqlvar.nullInd == 1){
			Logger.getInstance().writeLine(true, "\n\tRESULT: NULL" );
		}else{
			// Types without a case here, such as SQL3TYPE_I8 or SQL3TYPE_DATETIME, write no RESULT
			// line.
			switch(rdfbType){
			// ANSICHAR STRING => STRING Type
			case SQL3TYPE_DATE:
			case SQL3TYPE_STR:
				if(sqlvar.length < 40)
					Logger.getInstance().writeLine(true, "\n\tRESULT: %1$s", (sqlvar.dataValue));
				else 
					Logger.getInstance().writeLine(true, "\n\tRESULT TRUNCATED TO 40: %1$s", (sqlvar.dataValue));
				break;
			// UNICODE STRING => STRING Type
			case SQL3TYPE_BSTR:
			case SQL3TYPE_WSTR:
				if(sqlvar.length < 40)
					Logger.getInstance().writeLine(true, "\n\tRESULT: %1$s", (sqlvar.dataValue));
				else 
					Logger.getInstance().writeLine(true, "\n\tRESULT TRUNCATED TO 40: %1$s", (sqlvar.dataValue));
				break;
			// INTEGER type
			case SQL3TYPE_I2:
			case SQL3TYPE_UI1:
			case SQL3TYPE_I4:
				// Same length rules as logSqlda, except that length 1 passes dataValue itself
				// rather than its text; lengths other than 1, 2 and 4 write nothing.
				switch(sqlvar.length) { 
				case 1:
					Logger.getInstance().writeLine(true, " \n\tRESULT: %1$s", (sqlvar.dataValue));
					break;	
				case 2:
					Logger.getInstance().writeLine(true, " \n\tRESULT: %1$s", (Short.parseShort(sqlvar.dataValue.toString())));
					break;
				case 4:		
					long longValue = Long.parseLong(sqlvar.dataValue.toString());
					Logger.getInstance().writeLine(true, " \n\tRESULT: %1$s", (longValue));
					break;
				}
				break;
			// NUMBER => FLOAT Type
			case SQL3TYPE_R4:
			case SQL3TYPE_R8:
				switch(sqlvar.length) { 
				case 4:	
					float flValue = Float.parseFloat(sqlvar.dataValue.toString());
					Logger.getInstance().writeLine(true, " \n\tRESULT: %1$s", (flValue));
					break;	
				case 8:		
					double dblValue = Double.parseDouble(sqlvar.dataValue.toString());
					Logger.getInstance().writeLine(true, " \n\tRESULT: %1$s", (dblValue));
					break;
				}
				break;
			case SQL3TYPE_BYTES:
				Logger.getInstance().writeLine(true, " \n\tRESULT: %1$s", (sqlvar.dataValue));
				break;
			case SQL3TYPE_BOOL:
				Logger.getInstance().writeLine(true, " \n\tRESULT: %1$s", (sqlvar.dataValue.toString()));
				break;
			}
		}
	}
	
	/**
	 * Logs the lower bound type first and then the upper one; a type outside the three named ones
	 * logs UNDEFINED.
	 */
	public static void logRange(KeyRange range){
		Logger.getInstance().logDev("RangeData");

		switch (range.getLower().getType()) {
			case RANGE_NO_VAL:
				Logger.getInstance().logDev( "min_typ - DB_RNG_NO_VAL");
				break;
			case RANGE_PARAM:
				Logger.getInstance().logDev("min_typ - DB_RNG_PARAM");
				break;
			case RANGE_MIN_MAX:
				Logger.getInstance().logDev("min_typ - DB_RNG_MIN_MAX");
				break;
			default:
				Logger.getInstance().logDev("min_typ - UNDEFINED");
				break;
		}

		switch (range.getUpper().getType()) {
			case RANGE_NO_VAL:
				Logger.getInstance().logDev("max_typ - DB_RNG_NO_VAL");
				break;
			case RANGE_PARAM:
				Logger.getInstance().logDev("max_typ - DB_RNG_PARAM");
				break;
			case RANGE_MIN_MAX:
				Logger.getInstance().logDev("max_typ - DB_RNG_MIN_MAX");
				break;
			default:
				Logger.getInstance().logDev( "max_typ - UNDEFINED");
				break;
		}
	}

	/**
	 * Function to log number fields.
	 * Length 2 is logged as a short; length 4 as a float for real
	 * affinity, otherwise as a long; other lengths as stored.
	 * Values of other types are logged only up to a length of 40.
	 * 
	 * @param sqlvar
	 */
	public static void logNumber(SqlVar sqlvar) {

		int sqlLen;
		SqlType sqlType;

		sqlType = sqlvar.sqlVarType;
		// Only I2, I4, R4 and R8 take the length-based path; UI1 and every other type fall through
		// to default.
		switch (sqlType) {
		case SQL3TYPE_I2:
		case SQL3TYPE_I4:
		case SQL3TYPE_R4:
		case SQL3TYPE_R8:
			sqlLen = sqlvar.length;
			/*
			 * sqllen 2-> short
			 */
			if (sqlLen == 2) {
				short shVal = Short.parseShort(sqlvar.dataValue.toString());
				Logger.getInstance().writeLine(true,"SQL3LogNumberFld(): sqlvar.SqlData = %1$s", (shVal));
			} else if (sqlLen == 4) // int/real
			{
				// Affinity, not sqlVarType, picks the parse: an R4 with integer affinity goes
				// through parseLong, and "1.5" there throws NumberFormatException.
				if (sqlvar.affinity == AffinityType.TYPE_AFFINITY_REAL) {
					float result = Float
							.parseFloat(sqlvar.dataValue.toString());
					Logger.getInstance().writeLine(true,"SQL3LogNumberFld():sqlvar.SqlData = %s", (result));
				} else {
					long longValue = Long.parseLong(sqlvar.dataValue
							.toString());
					Logger.getInstance().writeLine(true, "SQL3LogNumberFld():sqlvar.SqlData = %1$s", (longValue));
				}
			} else {
				Logger.getInstance().writeLine(true,"SQL3LogNumberFld(): sqlvar.SqlData = %1$s", (sqlvar.dataValue));
			}
			break;
		default:
			// The limit here is inclusive, so length 40 still prints, whereas the other methods
			// change wording at 40.
			if (sqlvar.length <= 40) {
				Logger.getInstance().writeLine(true,"SQL3LogNumberFld(): sqlvar.SqlData = %1$s", (sqlvar.dataValue));
			} else {
				Logger.getInstance().writeLine(true,"SQL3LogNumberFld(): sqlvar->sqllen bigger than 40, db_crsr->buf is not printed");
			 }
		 }
	 }
}
