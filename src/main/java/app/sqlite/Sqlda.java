/*
 * Fills a list of SqlVar bind and fetch descriptors from a QueryContext cursor, and copies fetched
 * values back into that cursor. allocate sizes the list and must run first, because every other
 * method reads sqlvars by position and none of them adds entries. The output, input, range, update
 * and position methods walk the cursor's columns, ranges or key segments. They reuse one scratch
 * SqlField and hand it to the SqliteGateway fill and convert helpers. Per-cursor state (lengths,
 * segment lists, raw position bytes) and per-table info come from the gateway's cursorStates and
 * tableInfos maps. toBuffer and indicatorsToBuffer work in the other direction, writing sqlvar
 * values and null flags into the cursor's start values.
 */
package app.sqlite;

import app.common.FieldType;
import app.common.FieldType2;
import app.common.Logger;
import app.db.cursor.model.BinaryValue;
import app.db.cursor.model.JoinType;
import app.db.cursor.model.KeyRange;
import app.db.cursor.model.QueryContext;
import app.db.cursor.model.RangeType;
import app.db.schema.DbField;
import app.db.schema.Index;
import app.db.schema.IndexSegment;
import app.db.schema.Table;
import app.db.schema.TypedValue2;
import com.prirara.java.elemnts.Holder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Each descriptor area belongs to the one gateway passed to the constructor and keeps no cursor of
 * its own: every method takes the QueryContext and looks up its CursorState and table info in the
 * gateway on each call.
 */
public class Sqlda
{
   public String sqldaName;            /* name of sqlda                      */
   public ArrayList<SqlVar> sqlvars;   /* list of sqlvars                    */
   public int size;                    /* number of allocated sqlvars        */
   /**
    * Set to the requested element count together with size in allocate; free logs it as the number
    * of elements.
    */
   public int count;

   /**
    * Gateway that supplies the naming counter, the cursor and table state maps, and every fill,
    * convert and copy helper used below.
    */
   public SqliteGateway context;

   /**
    * Only stores the gateway; sqlvars stays null until allocate, so free is the only method that
    * can run before it without reading a null list.
    */
   public Sqlda (SqliteGateway o)
   {
      context = o;
   }

   /***************************************************************************
    allocate sql 3 descriptor area
    *****************************************************************************/																	 
   public void allocate(int num_items)
   {
      Logger.getInstance().logDev("SQL3SqldaAlloc(): >>>>> number of elements = %1$s", new Object[] { num_items });

      // The name uses the gateway's lastModified counter before the counter is bumped: with the
      // counter at 7 this area is named SQLDA7, and the next allocation through the same gateway
      // gets SQLDA8.
      sqldaName = String.format("SQLDA%1$s", new Object[] { context.lastModified });
      context.lastModified = context.lastModified + 1;
      // Both count and size record the requested number, and nothing below changes them, even when
      // a later method uses fewer sqlvars.
      count = num_items;
      size = num_items;
      // Any previous list is replaced, not cleared, and is filled with num_items fresh SqlVar
      // objects; with zero items the list is empty, and free later returns at once.
      sqlvars = new ArrayList<SqlVar>(num_items);
      for (int i=0;i<num_items;i++)
      {
         sqlvars.add(new SqlVar());
      }
      Logger.getInstance().logDev("SQL3SqldaAlloc(): <<<<< name - %1$s", new Object[] { sqldaName });
   }

   /***************************************************************************
    load a sql 3 descriptor area with db_crsr_t buffer information
    *****************************************************************************/
   public void loadOutput(QueryContext crsr)
   {
      // One SqlField is reused for every column and extra sqlvar, so a property not reassigned in
      // a later step keeps the value from the step before. fillSqlVar may swap the object, which
      // is why each call goes through a Holder and the result is read back.
      SqlField sqlfld = new SqlField();
      Table table = crsr.getOptions().table;
      // The cursor state is dereferenced below without a null check, so the cursor must be
      // registered in cursorStates before this runs; a missing table info only skips the
      // index-column, rowid and position sections.
      Holder<CursorState> cstate = new Holder<CursorState>(null);
      cstate.value = context.cursorStates.get(crsr);
      Holder<SqlColumn> tinfo = new Holder<SqlColumn>(null);
      tinfo.value = context.tableInfos.get(table);

      Logger.getInstance().logDev("SQL3SqldaOutput(): >>>>> # of fields = %1$s, sqlda - %2$s",
              new Object[] { crsr.getOptions().getColumns().size(), sqldaName });

      /*
       * process all the db fields
       */
      int fld_idx = 0;
      int sqlvar_idx = 0;

      // Column i always takes sqlvar i because both indexes advance together. When the loop ends,
      // sqlvar_idx equals the column count and extra sqlvars are appended from there, so allocate
      // must have reserved room for them.
      for(; fld_idx < crsr.getOptions().getColumns().size(); fld_idx++, sqlvar_idx++)
      {
         DbField dbfld = crsr.getOptions().getColumns().get(fld_idx);
         String title = dbfld.getTitle();
         // Titles longer than 255 characters keep only their first 255; a 300-character title is
         // cut at index 255 and a note is logged.
         if (title.length() > 255)
         {
            sqlfld.fieldName = title.substring(0, 255);
            Logger.getInstance().logDev("SQL3SqldaOutput(): field name is too long, name trancated", new Object[]{});
         }
         else
           sqlfld.fieldName = title;

         sqlfld.column = sqlvars.get(sqlvar_idx);
         sqlfld.range = dbfld;
         sqlfld.cursorRef = crsr;
         sqlfld.dataType = crsr.getOptions().table;
         sqlfld.nullFlag = dbfld.getNullable();
         sqlfld.blobKind = dbfld.getType();
         sqlfld.sizeD = dbfld.getPosition();
         sqlfld.sizeE = dbfld.getOrder();

         // Date strings get a fixed size of 8, whatever their field length; other fields start
         // from getLength and lose their terminator bytes below.
         if (dbfld.getType() == FieldType2.DATE_STRING)
         {
            sqlfld.sizeA = 8;
         }
         else
         {
            if (dbfld.isBlob())
            {
               if (!context.containsInTextValue(dbfld, "BINARY"))
                  sqlfld.column.isUnsigned = true;
            }
            sqlfld.sizeA = dbfld.getLength();
            // Zero-terminated strings drop their terminator from the size: an ALPHA_ZSTRING of
            // length 11 gives 10, and a UNICODE_ZSTRING loses two bytes only when isUnicodeZString
            // also holds.
            if (dbfld.getType() == FieldType2.ALPHA_ZSTRING)
               sqlfld.sizeA--;
            if ((dbfld.isUnicodeZString()) && (dbfld.getType() == FieldType2.UNICODE_ZSTRING))
               sqlfld.sizeA -= 2;
         }
         // sizeB is taken from this field's own lengths entry.
         sqlfld.sizeB = cstate.value.lengths.get(fld_idx);

         // sizeC links a field to its companion: -1 for no offset, -2 for a time string with an
         // offset, else the position of the column whose number equals the offset. With columns
         // numbered 4, 7 and 9 and an offset of 9 the scan stops at 2; with no match it ends at
         // the column count.
         if (dbfld.getOffset() != 0)
         {
            if (dbfld.getType() == FieldType2.TIME_STRING)
            {
               sqlfld.sizeC = -2;
            }
            else
            {
               int i = 0;
               while ((i < crsr.getOptions().getColumns().size()) && (crsr.getOptions().getColumns().get(i).getNumber() != dbfld.getOffset()))
                  i++;
               sqlfld.sizeC = i;
            }
         }
         else
         {
            sqlfld.sizeC = -1;
         }

         // Every blob sqlvar leaves this step flagged unsigned before fillSqlVar sees it, whatever
         // its text value holds.
         if (dbfld.isBlob())
            sqlfld.column.isUnsigned = true;

         Logger.getInstance().logDev("SQL3SqldaOutput(): using sqlvar[%1$s] for db_crsr field %2$s length %3$s",
                                          new Object[] { fld_idx, sqlfld.fieldName, sqlfld.sizeA });

         Holder<SqlField> fldRef = new Holder<SqlField>(sqlfld);
         // Output descriptors are filled with all three flags false; the input, range and update
         // paths below pass true for some or all of them.
         context.fillSqlVar(fldRef,false, false, false);
         sqlfld = fldRef.value;
      }

      // Index columns are added only when the cursor has a query index and the table info exists
      // and is nullable. Each segment field for which hasCursorState is false takes the next free
      // sqlvar.
      if ((crsr.getOptions().query != null) && (tinfo.value != null) && (tinfo.value.nullable))
      {
         /*
          * check for any index columns that might be missing from the field
          * list, and add extra sqlvars for them
          */
         Index idx = crsr.getOptions().query;
         for (int i = 0; i < idx.segments.size(); i++)
         {
            DbField segfld = idx.segments.get(i).getField();
            if (!context.hasCursorState(crsr,segfld))
            {
               // Only the properties listed here are reset for an extra field; sizeB keeps the
               // value left by the last column of the main loop.
               sqlfld.fieldName = segfld.getTitle();
               sqlfld.blobKind = segfld.getType();
               sqlfld.sizeD = segfld.getPosition();
               sqlfld.sizeE = segfld.getOrder();
               Logger.getInstance().logDev("SQL3SqldaOutput(): using sqlvar[%d] for extra field", new Object[]{sqlvar_idx});
               sqlfld.column = sqlvars.get(sqlvar_idx); 
               sqlfld.range = segfld;
               sqlfld.cursorRef = crsr;
               sqlfld.dataType = crsr.getOptions().table;
               sqlfld.nullFlag = segfld.getNullable();

               sqlfld.sizeA = segfld.getLength();
               if (segfld.getType() == FieldType2.ALPHA_ZSTRING)
                  sqlfld.sizeA--;
               // Here a UNICODE_ZSTRING loses two bytes without the isUnicodeZString test used in
               // the main loop.
               if (segfld.getType() == FieldType2.UNICODE_ZSTRING)
                  sqlfld.sizeA -= 2;

               if (segfld.getOffset() != 0)
               {               
                  if (segfld.getType() == FieldType2.TIME_STRING)
                  {
                     sqlfld.sizeC = -2;
                  }
                  else
                  {
                     int j = 0;
                     // Same companion search as in the main loop: the index of the fetched column
                     // whose number equals the segment's offset, or the column count when none
                     // matches.
                     while ((j < crsr.getOptions().getColumns().size()) && (crsr.getOptions().getColumns().get(j).getNumber() != segfld.getOffset()))
                        j++;
                     sqlfld.sizeC = j;
                  }
               }
               else
                  sqlfld.sizeC = -1;
                  
               Holder<SqlField> fldRef = new Holder<SqlField>(sqlfld);
               context.fillSqlVar(fldRef,false, false, false);
               sqlfld = fldRef.value;
               // The sqlvar index advances only for segments actually added, so segments that
               // already have cursor state leave no gap.
               sqlvar_idx++;
            }
         }
      }
      int posv = cstate.value.posV;

      // When table info exists it decides the key form: a table that is not nullable appends one
      // rowid sqlvar, and a nullable one appends the position segments that the fetched columns do
      // not already cover.
      if (tinfo.value != null)
      {
         if (!tinfo.value.nullable)
         {
            /*
             * if a rowid/dbpos field is required, append this sqlvar
             */
            Logger.getInstance().logDev("SQL3SqldaOutput(): using sqlvar[%1$s] for TID", new Object[] {sqlvar_idx});

            // The rowid takes the next sqlvar and is described as a 4-byte non-null value with no
            // companion; its type, name, affinity and sign are set on the SqlVar directly before
            // fillSqlVar runs.
            sqlfld.column = sqlvars.get(sqlvar_idx++);
            sqlfld.fieldName = "rowid";
            sqlfld.blobKind = FieldType2.fromCode(0);
            sqlfld.sizeD = 0;
            sqlfld.sizeE = 0;
            sqlfld.cursorRef = crsr;
            sqlfld.dataType = crsr.getOptions().table;
            sqlfld.nullFlag = false;
            sqlfld.sizeA = 4;
            sqlfld.sizeC = -1;

            // For a cursor that is part of an outer join, the lengths entry at the rowid's own
            // sqlvar index is used (sqlvar_idx was already advanced, hence the minus one);
            // otherwise the gateway's defaultFieldIndex is used.
            if (crsr.getJoinType() == JoinType.PART_OF_OUTER)
            {
               sqlfld.sizeB = cstate.value.lengths.get(sqlvar_idx - 1);
            }
            else
            {
               sqlfld.sizeB = context.defaultFieldIndex;
            }

            sqlfld.column.sqlVarType = SqlType.SQL3TYPE_ROWID;
            sqlfld.column.isUnsigned = false;
            sqlfld.column.varName = "SQL3TYPE_ROWID";
            sqlfld.column.affinity = AffinityType.TYPE_AFFINITY_INTEGER;
            
            Holder<SqlField> fldRef = new Holder<SqlField>(sqlfld);
            context.fillSqlVar(fldRef,false, false, false);
            sqlfld = fldRef.value;
         }
         else
         {
            // The segment list is built on first use by createSegmentList and reused on later
            // calls; its entries are read by segment position.
            if (cstate.value.segArray == null)
               context.createSegmentList(crsr);

            Index idx = cstate.value.segment;
            for (int i = 0; i < idx.segments.size(); i++)
            {
               IndexSegment segment = idx.segments.get(i);
               // A segment whose segArray entry is at or past the column count is not among the
               // fetched columns and gets its own sqlvar: with 5 columns, entries 0 to 4 are
               // skipped and an entry of 5 is added.
               if (cstate.value.segArray.get(i) >= crsr.getOptions().getColumns().size())
               {
                  DbField fld = segment.getField();
                  sqlfld.fieldName = fld.getTitle();

                  Logger.getInstance().logDev("SQL3SqldaOutput(): using sqlvar[%1$s] for dbpos field",
                                                   new Object[] { sqlvar_idx });

                  sqlfld.blobKind = fld.getType();
                  sqlfld.sizeD = fld.getPosition();
                  sqlfld.sizeE = fld.getOrder();
                  sqlfld.column = sqlvars.get(sqlvar_idx++);
                  sqlfld.range = fld;
                  sqlfld.cursorRef = crsr;
                  sqlfld.dataType = crsr.getOptions().table;
                  sqlfld.nullFlag = fld.getNullable();

                  sqlfld.sizeA = fld.getLength();
                  if (fld.getType() == FieldType2.ALPHA_ZSTRING)
                     sqlfld.sizeA--;
                  if (fld.getType() == FieldType2.UNICODE_ZSTRING)
                     sqlfld.sizeA -= 2;

                  if (fld.getOffset() != 0)
                  {
                     if (fld.getType() == FieldType2.TIME_STRING)
                     {
                        sqlfld.sizeC = -2;
                     }
                     else
                     {
                        // Unlike the column search in the main loop, an offset field here records
                        // the index of the next sqlvar, because sqlvar_idx was advanced when this
                        // sqlvar was taken.
                        sqlfld.sizeC = sqlvar_idx;
                     }
                  }
                  else
                  {
                     sqlfld.sizeC = -1;
                  }

                  Holder<SqlField> fldRef = new Holder<SqlField>(sqlfld);
                  context.fillSqlVar(fldRef,false, false, false);
                  sqlfld = fldRef.value;
               }
            }
         }
      }

      Logger.getInstance().logDev("SQL3SqldaOutput(): <<<<< idx = %1$s", new Object[] { sqlvar_idx });
   }

   /***************************************************************************
    copy the fetched sqlvar values into the cursor buffer
    *****************************************************************************/
   public final void toBuffer(QueryContext crsr)
   {
      // sdate receives the text form of a sqlvar value. ldate holds what is written for the
      // current column at the end of each iteration, and a branch that does not assign it leaves
      // the earlier value in place.
      String sdate = "";
      Object ldate = "";
      Holder<SqlColumn> tinfo = new Holder<SqlColumn>(null);
      Holder<CursorState> cstate = new Holder<CursorState>(null);
      cstate.value = context.cursorStates.get(crsr);

      Logger.getInstance().logDev("SQL3SqldaToBuff(): >>>>> : # of fields = %1$s",
                         new Object[] { crsr.getOptions().getColumns().size() });

      int fld_idx = 0;
      for(; fld_idx < crsr.getOptions().getColumns().size(); fld_idx++)
      {
         DbField ad = crsr.getOptions().getColumns().get(fld_idx);
         // The copy length drops the terminator: a display length of 7 for an ALPHA_ZSTRING gives
         // 6, and a UNICODE_ZSTRING loses 2.
         int actlen = ad.getDisplayLength();
         FieldType2 actsrctype = ad.getType();

         if (actsrctype == FieldType2.ALPHA_ZSTRING)
            actlen--;         
         if ((actsrctype == FieldType2.UNICODE_ZSTRING))
            actlen -= 2;         

         boolean s = false;         
         // Without table info for the cursor's table, every column goes through the first branch
         // below, which converts through assignValue. With table info, the branch keyed on the
         // sqlvar type is used instead.
         tinfo.value = context.tableInfos.get(crsr.getOptions().table);

         if (tinfo.value == null)
            s = true;
         if (s)
         {
            // An 8-byte sqlvar read into a 6-character column is converted to text and shortened:
            // from a YYYY-MM-DD value, the characters at 2-3, 5-6 and 8-9 give YYMMDD. Unicode
            // strings are excluded from this case.
            if ((sqlvars.get(fld_idx).length == 8) && (actlen == 6) && (ad.getType() != FieldType2.UNICODE_ZSTRING))
            {
               Holder<String> sdRef = new Holder<String>(sdate);
               context.executor.assignValue(sqlvars.get(fld_idx).dataValue, sdRef, sdate.length(), sqlvars.get(fld_idx).length, null);
               sdate = sdRef.value;

               ldate = String.format("%1$s%2$s%3$s", new Object[] { sdate.substring(2, 4), sdate.substring(5, 7), sdate.substring(8, 10) });

               Logger.getInstance().logDev("SQL3SqldaToBuff(): -1- converted database date - to magic date - %1$s", new Object[] { ldate });
            }
            else if ((ad.getType() == FieldType2.DATE_STRING) || (ad.getType() == FieldType2.TIME_STRING))
            {
               Holder<String> sdRef = new Holder<String>(sdate);
               context.executor.assignValue(sqlvars.get(fld_idx).dataValue, sdRef, sdate.length(),
                  sqlvars.get(fld_idx).length, null);
               sdate = sdRef.value;
               // The column length picks the form. Length 8 gives YYYYMMDD from YYYY-MM-DD. Length
               // 6 gives HHMMSS for time strings, by taking three unseparated pairs from the
               // start, or YYMMDD for dates. Any other length copies the text as it came.
               if (actlen == 8)
               {
                  ldate = String.format("%1$s%2$s%3$s", new Object[] { sdate.substring(0, 4),
                                               sdate.substring(5, 7), sdate.substring(8, 10) });
                  Logger.getInstance().logDev("SQL3SqldaToBuff(): -2- converted database date - to magic date - %1$s", new Object[] { ldate });
               }
               else if (actlen == 6)
               {
                  if (ad.getType() == FieldType2.TIME_STRING)
                  {
                     ldate = String.format("%1$s%2$s%3$s", new Object[] { sdate.substring(0, 2),
                                               sdate.substring(2, 4), sdate.substring(4, 6) });
                     Logger.getInstance().logDev("SQL3SqldaToBuff(): -2- converted database date - to magic date - %1$s", new Object[] { ldate });
                  }
                  else
                  {
                     ldate = String.format("%1$s%2$s%3$s", new Object[] { sdate.substring(2, 4),
                                               sdate.substring(5, 7), sdate.substring(8, 10) });
                     Logger.getInstance().logDev("SQL3SqldaToBuff(): -2- converted database date - to magic date - %1$s", new Object[] { ldate });
                  }
               }
               else
               {
                  Logger.getInstance().logDev("SQL3SqldaToBuff(): -2- converted database date - to magic char - %1$s", new Object[] { sdate });
                  ldate = sdate;
               }
            }
            else if (!ad.isBlob())
            {
               // Boolean sqlvars are normalised in place to 0 or 1 before the copy: numeric
               // columns treat -1 as true, other columns treat 1 as true, and any other value
               // becomes 0.
               if (sqlvars.get(fld_idx).sqlVarType == SqlType.SQL3TYPE_BOOL)
               {
                  if (ad.getKind() == (char)FieldType.NUMERIC.getCode())
                  {
                     if ((Short)sqlvars.get(fld_idx).dataValue == -1)
                        sqlvars.get(fld_idx).dataValue = (short)1;
                     else
                        sqlvars.get(fld_idx).dataValue = (short)0;
                  }
                  else
                  {
                     if ((Short)sqlvars.get(fld_idx).dataValue == 1)
                        sqlvars.get(fld_idx).dataValue = (short)1;
                     else
                        sqlvars.get(fld_idx).dataValue = (short)0;
                  }
               }
               ldate = sqlvars.get(fld_idx).dataValue;
               Logger.getInstance().logDev("SQL3SqldaToBuff(): copying %1$s bytes NON VARCHAR field to BUFF %2$s",
                                                new Object[] { actlen, fld_idx });
            }
         }
         else
         {
            // Typed branch: a date or time column is converted only when its sqlvar holds a
            // timestamp, date or time type; everything else falls to the blob or plain-value cases
            // below.
            if (((ad.getType() == FieldType2.DATE_STRING) || (ad.getType() == FieldType2.TIME_STRING))
               && ((sqlvars.get(fld_idx).sqlVarType == SqlType.SQL3TYPE_DBTIMESTAMP)
                        || (sqlvars.get(fld_idx).sqlVarType == SqlType.SQL3TYPE_DBDATE)
                        || (sqlvars.get(fld_idx).sqlVarType == SqlType.SQL3TYPE_DBTIME)))
            {
               if (sqlvars.get(fld_idx).sqlVarType == SqlType.SQL3TYPE_DBTIMESTAMP)
               {
                  // The timestamp arrives as text shaped YYYY-MM-DD HH:MM:SS. Length 8 keeps the
                  // date as YYYYMMDD; length 6 keeps HHMMSS from positions 11, 14 and 17 for time
                  // columns, or YYMMDD for dates; other lengths copy the text unchanged.
                  sdate = (String)sqlvars.get(fld_idx).dataValue;
                  if ((actlen) == 8)
                  {
                     ldate = String.format("%1$s%2$s%3$s", new Object[] { sdate.substring(0, 4),
                                               sdate.substring(5, 7), sdate.substring(8, 10) });
                     Logger.getInstance().logDev("SQL3SqldaToBuff(): -2- converted database date - to magic date - %1$s", new Object[] { ldate });        
                  }
                  else if ((actlen) == 6)
                  {
                     if (ad.getType() == FieldType2.TIME_STRING)
                     {
                        ldate = (String)String.format("%1$s%2$s%3$s", new Object[] { sdate.substring(11, 13),
                                                  sdate.substring(14, 16), sdate.substring(17, 19) });
                        Logger.getInstance().logDev("SQL3SqldaToBuff(): -2- converted database date - to magic time - %1$s", new Object[] { ldate });             
                     }
                     else
                     {
                        ldate = (String)String.format("%1$s%2$s%3$s", new Object[] { sdate.substring(2, 4),
                                     sdate.substring(5, 7), sdate.substring(8, 10) });
                        Logger.getInstance().logDev("SQL3SqldaToBuff(): -2- converted database date - to magic date - %1$s", new Object[] { ldate });
                     }              
                  }
                  else
                  {
                     Logger.getInstance().logDev("SQL3SqldaToBuff(): -2- converted database date - to magic char - %1$s", new Object[] { sdate });
                     ldate = sdate;
                  }
               }
               else if (sqlvars.get(fld_idx).sqlVarType == SqlType.SQL3TYPE_DBDATE)
               {
                  Holder<String> sdRef = new Holder<String>(sdate);
                  context.executor.assignValue(sqlvars.get(fld_idx).dataValue, sdRef, sdate.length(), sqlvars.get(fld_idx).length, null);
                  sdate = sdRef.value;
                  // For length 8 every hyphen is removed, so YYYY-MM-DD becomes YYYYMMDD; the -1
                  // limit keeps trailing empty parts, which add nothing when joined.
                  if (actlen == 8)
                  {
                     String[] one = sdate.split("[-]", -1);
                     StringBuilder two = new StringBuilder();
                     for (int j = 0; j < one.length; j++)
                     {
                        two.append(one[j]);
                     }
                     ldate = two.toString();
                     Logger.getInstance().logDev("SQL3SqldaToBuff(): -2- converted database date - to magic date - %1$s", new Object[] { ldate });
                  }
                  else if (actlen == 6)
                  {
                     // A null indicator of 1 writes an empty string instead of cutting substrings
                     // out of the date text; lengths other than 6 and 8 do not assign ldate in
                     // this case.
                     if (sqlvars.get(fld_idx).nullInd == 1)
                     {
                        ldate = "";
                     }
                     else
                     {
                        ldate = String.format("%1$s%2$s%3$s", new Object[] { sdate.substring(2, 4),
                           sdate.substring(5, 7), sdate.substring(8, 10) });
                     }
                     Logger.getInstance().logDev("SQL3SqldaToBuff(): -2- converted database date - to magic date - %1$s", new Object[] { ldate });             
                  }
               }
               else if (sqlvars.get(fld_idx).sqlVarType == SqlType.SQL3TYPE_DBTIME)
               {
                  // The database time HH:MM:SS becomes HHMMSS, so 10:20:30 becomes 102030; a
                  // NULL time becomes an empty string.
                  sdate = (String)sqlvars.get(fld_idx).dataValue;
                  if (sqlvars.get(fld_idx).nullInd == 1)
                     ldate = "";
                  else
                     ldate = String.format("%1$s%2$s%3$s", new Object[] { sdate.substring(0, 2),
                                               sdate.substring(3, 5), sdate.substring(6, 8) });
                  context.setHeader((String)sqlvars.get(fld_idx).dataValue, (String)ldate, actlen);
               }
            }
            else if (ad.isBlob())
            {
               // Blobs are wrapped in a TypedValue2 whose length is set only for non-null values:
               // the array length for bytes, two per character for wide strings (5 characters give
               // 10), and one per character otherwise.
               TypedValue2 bvalue = new TypedValue2();
               ldate = bvalue;
               bvalue.value = sqlvars.get(fld_idx).dataValue;
               if (sqlvars.get(fld_idx).nullInd == 0)
               {
                  if (sqlvars.get(fld_idx).sqlVarType == SqlType.SQL3TYPE_BYTES)
                  {
                     bvalue.length = ((byte[])sqlvars.get(fld_idx).dataValue).length;
                  }
                  else if (sqlvars.get(fld_idx).sqlVarType == SqlType.SQL3TYPE_WSTR)
                  {
                     bvalue.length = ((String)sqlvars.get(fld_idx).dataValue).length() * 2;
                  }
                  else
                  {
                     bvalue.length = ((String)sqlvars.get(fld_idx).dataValue).length();
                  }
               }
               Logger.getInstance().logDev("SQL3SqldaToBuff(): copying 4 bytes contains the image length", new Object[0]);
            }
            else
            {
               // In this branch only a stored 1 counts as true; the numeric -1 rule of the untyped
               // branch is not applied.
               if (sqlvars.get(fld_idx).sqlVarType == SqlType.SQL3TYPE_BOOL)
               {
                  if ((Short)sqlvars.get(fld_idx).dataValue == 1)
                     sqlvars.get(fld_idx).dataValue = (short)1;
                  else
                     sqlvars.get(fld_idx).dataValue = (short)0;
               }
               // 8 byte REAL values are passed on as text
               if(ad.getHint().contains("REAL") && actlen == 8)
               {
                  // The sqlvar value is cast to Double and Double.toString gives the text, so 0.25
                  // becomes the string 0.25 and 1e10 becomes 1.0E10.
                  ldate = Double.valueOf((Double)sqlvars.get(fld_idx).dataValue).toString();
               }
               else
               {
                  ldate = sqlvars.get(fld_idx).dataValue;
               }
               
               Logger.getInstance().logDev("SQL3SqldaToBuff(): copying %1$s bytes NON VARCHAR field to BUFF %2$s",
                                       new Object[] { actlen, fld_idx });
            }
         }
         // Each column index receives one value per call: converted text, the TypedValue2 wrapper,
         // or the raw sqlvar value.
         crsr.getStartValues().setValueAt(fld_idx, ldate);
      }
         
      Logger.getInstance().logDev("SQL3SqldaToBuff(): <<<<< idx = %1$s", new Object[] { fld_idx });
   }

   /***************************************************************************
    discard/free sql 3 descriptor area
    *****************************************************************************/
   public int free()
   {
      // An allocated but empty list returns 0 at once. A null list is logged and skipped. A
      // non-empty list is cleared, which leaves an empty list, so a second call takes the early
      // return.
      if ((sqlvars) != null && (sqlvars.size() == 0))
      {
         Logger.getInstance().logDev("SQL3SqldaFree(): >>>>> nothing to free", new Object[] { });   
         return 0;
      }

      Logger.getInstance().logDev("SQL3SqldaFree(): >>>>> sqlda name - %1$s, elements - %2$s",
                                       new Object[] { sqldaName, count });

      if ((sqlvars) != null)
         sqlvars.clear();

      // The return code is 0 on every path.
      int retcode = 0;

      Logger.getInstance().logDev("SQL3SqldaFree(): <<<<< retcode - %1$s", new Object[] { retcode });

      return retcode;
   }

   /***************************************************************************
    set up an output descriptor for the current record.
    *****************************************************************************/
   public final void currOutput(QueryContext crsr)
   {
      // Builds the same per-column descriptors as loadOutput but adds no index, rowid or position
      // sqlvars and does not shorten titles or sizes. The SqlField is again reused and read back
      // after each fill.
      SqlField sqlfld = new SqlField();
      Table table = crsr.getOptions().table;
      Holder<CursorState> cstate = new Holder<CursorState>(null);
      cstate.value = context.cursorStates.get(crsr);

      Logger.getInstance().logDev("SQL3SqldaCurrOutput(): >>>>>", new Object[] {});

      /*
       * process all the db fields
       */

      int sqlvar_idx = 0;
      int fld_idx = 0;
      // Column i takes sqlvar i, as in loadOutput, so the list needs one sqlvar per column.
      for(; fld_idx < crsr.getOptions().getColumns().size(); fld_idx++, sqlvar_idx++)
      {
         DbField df = crsr.getOptions().getColumns().get(fld_idx);
 
         sqlfld.fieldName = df.getTitle();

         sqlfld.column = sqlvars.get(sqlvar_idx);
         sqlfld.range = df;
         sqlfld.cursorRef = crsr;
         sqlfld.dataType = table;
         sqlfld.blobKind = df.getType();
         sqlfld.nullFlag = df.getNullable();
         sqlfld.sizeD = df.getPosition();
         sqlfld.sizeE = df.getOrder();

         // Only non-blob columns set sizeA and clear the unsigned flag. A blob keeps whatever
         // sizeA the reused SqlField holds from an earlier column, or from its creation when the
         // blob comes first.
         if (!df.isBlob())
         {
            sqlfld.sizeA = df.getLength();
            sqlfld.column.isUnsigned = false;
         }

         sqlfld.sizeB = cstate.value.lengths.get(fld_idx);

         // With an offset, a date string's indicator is set to the index of the column whose
         // number equals the offset, and any other type gets -2. With no offset, the indicator is
         // left as it was.
         if (df.getOffset() != 0)
         {
            if (df.getType() == FieldType2.DATE_STRING)
            {
               int i = 0;
               while ((i < crsr.getOptions().getColumns().size()) && (crsr.getOptions().getColumns().get(i).getNumber() != df.getOffset()))
                  i++;
               sqlfld.column.indicator = i;
            }
            else
            {
               sqlfld.column.indicator = -2;
            }
         }

         Logger.getInstance().logDev("SQL3SqldaCurrOutput(): using sqlvar[%1$s] for db_crsr field %2$s length %3$s",
                                    new Object[] { fld_idx, sqlfld.fieldName, sqlfld.sizeA });

         Holder<SqlField> fldRef = new Holder<SqlField>(sqlfld);
         context.fillSqlVar(fldRef,false, false, false);
         sqlfld = fldRef.value;

         if (df.isBlob())
         {
            boolean is_unsigned = sqlfld.column.isUnsigned;
         }
      }

      Logger.getInstance().logDev("SQL3SqldaCurrOutput(): <<<<< idx = %1$s", new Object[] { fld_idx });
   }

   /***************************************************************************
    set up input params to be the key values of the specified cursor.
    *****************************************************************************/
   public void bindInput(QueryContext crsr, boolean reserved)
   {
      // With reserved false, each key column is fully described and filled as an input. With
      // reserved true, only the null indicator of each matching sqlvar is set from the cursor
      // lengths.
      Table table = crsr.getOptions().table;
      Holder<CursorState> cstate = new Holder<CursorState>(null);
      cstate.value = context.cursorStates.get(crsr);
      Holder<SqlColumn> tinfo = new Holder<SqlColumn>(null);
      tinfo.value = context.tableInfos.get(table);

      Logger.getInstance().logDev("SQL3SqldaInput(): >>>>> # of fields = %1$s, sqlda - %2$s",
              new Object[] { crsr.getOptions().getColumns().size(), sqldaName });

      SqlField sqlfld = new SqlField();
      short sqlvar_idx = 0;
      // Sqlvars are taken only for columns that pass the filter, so with key flags on columns 1
      // and 3 those columns use sqlvars 0 and 1; both indexes are shorts.
      for (short fld_idx = 0; fld_idx < crsr.getOptions().getColumns().size(); fld_idx++)
      {
         DbField dbfld = crsr.getOptions().getColumns().get(fld_idx);

         // skip time parts of a date, the key column and timestamps
         if (((dbfld.getType() != FieldType2.TIME_STRING) || (dbfld.getOffset() == 0))
            && !context.containsInTextValue(dbfld, "INTEGER PRIMARY KEY")
            && !context.containsInTextValue(dbfld, "TIMESTAMP")
            && crsr.getOptions().getKeyFlags().get(fld_idx))
         {
            SqlVar sqlvar = sqlvars.get(sqlvar_idx++);
            sqlfld.column = sqlvar;

            if (!reserved)
            {
               sqlfld.fieldName = dbfld.getTitle();
               sqlfld.range = dbfld;
               sqlfld.cursorRef = crsr;
               sqlfld.dataType = crsr.getOptions().table;
               sqlfld.nullFlag = dbfld.getNullable();
               sqlfld.blobKind = dbfld.getType();
               sqlfld.sizeD = dbfld.getPosition();
               sqlfld.sizeE = dbfld.getOrder();

               // Dates use a fixed size of 8; other types use their length minus terminator bytes.
               if (dbfld.getType() == FieldType2.DATE_STRING)
               {
                  sqlfld.sizeA = 8;
               }
               else
               {
                  sqlfld.sizeA = dbfld.getLength();
                  if (dbfld.getType() == FieldType2.ALPHA_ZSTRING)
                     sqlfld.sizeA--;
                  if (dbfld.getType() == FieldType2.UNICODE_ZSTRING)
                     sqlfld.sizeA -= 2;

                  // A blob's size is the length held in its TypedValue2 start value, or 0 when the
                  // start value is null; this replaces the field length computed just above.
                  if (sqlfld.isBlob())
                  {
                     if (!crsr.getStartValues().isNullAt(fld_idx))
                        sqlfld.sizeA = ((TypedValue2)crsr.getStartValues().getValueAt(fld_idx)).length;
                     else
                        sqlfld.sizeA = 0;
                  }
               }
               sqlfld.sizeB = cstate.value.lengths.get(fld_idx);
               sqlfld.sizeC = -1;

               Logger.getInstance().logDev("SQL3SqldaInput(): using sqlvar[%1$s] for db_crsr field %2$s length %3$s",
                                                new Object[] { fld_idx, sqlfld.fieldName, sqlfld.sizeA });

               Holder<SqlField> fldRef = new Holder<SqlField>(sqlfld);
               // Input bindings pass all three fill flags as true, unlike the output path.
               context.fillSqlVar(fldRef, true, true, true);
               sqlfld = fldRef.value;
            }
            else
            {
               sqlvar.nullInd = cstate.value.lengths.get(fld_idx);
            }
         }
      }

      // Table info is read here without a null check. A non-nullable table appends one rowid
      // sqlvar, set through resetToRowid, right after the key sqlvars.
      if (!tinfo.value.nullable)
      {
         Logger.getInstance().logDev("SQL3SqldaInput(): using sqlvar[%1$s] for TID", new Object[] { sqlvar_idx });
         sqlvars.get(sqlvar_idx).resetToRowid();
         sqlvar_idx++;
      }

      Logger.getInstance().logDev("SQL3SqldaInput(): <<<<< idx = %1$s", new Object[] { sqlvar_idx });
   }

   /***************************************************************************
    compute the range of data represented by a query context.
    *****************************************************************************/
   public final int rangeByJoin(QueryContext crsr, CursorState cstate, boolean reserved)
   {
      // For a ready join cursor, the two sides are bound by separate calls with flags 1 and then
      // 2, each starting at sqlvar 0, and their parameter counts are added. Any other cursor binds
      // all ranges in one call with flags 0.
      return (crsr.getJoinType() == JoinType.JOIN && cstate.isReady)
         ? range(crsr, 1, reserved) + range(crsr, 2, reserved)
         : range(crsr, 0, reserved);
   }

   /***************************************************************************
    support routine to bind the range values of a query.
    flags select the join side of the ranges (0 - all ranges).
    *****************************************************************************/
   public final int range(QueryContext crsr, int flags, boolean reserved)
   {
      Table table = crsr.getOptions().table;
      ArrayList<KeyRange> rng = crsr.getRanges();
      SqlField sqlfld = new SqlField();
      Holder<CursorState> cstate = new Holder<CursorState>(null);
      cstate.value = context.cursorStates.get(crsr);

      Logger.getInstance().logDev("SQL3SqldaRange(): >>>>>", new Object[] {});

      // txt_buff1 and txt_buff2 carry converted lower and upper text and are not cleared between
      // ranges. txt_buff3 holds an upper value that is written back to the range after binding.
      String txt_buff1 = ""; 
      String txt_buff2 = "";
      String txt_buff3 = null;
      KeyRange previous = null;
      boolean single_range = false;
      int sqlvar_idx = 0;
      // compute_type starts at 0xFF and takes the mode of each restype 3 range; it is read only
      // inside restype 3 branches.
      char compute_type = 0xFF;
      // sql_var_count counts bound parameters and is the return value, while sqlvar_idx counts the
      // sqlvars actually written; the two can differ.
      short sql_var_count = 0;
      boolean is_time = false;

      for (int ridx = 0; ridx < crsr.getRanges().size(); ridx++)
      {
         KeyRange currange = rng.get(ridx);
         // Each range names its column by index into the cursor's columns.
         DbField fld = crsr.getOptions().getColumns().get(currange.getIndex());
         char restype;
         // restype classifies the range: 1 for a field without an offset, 2 for an offset field
         // that is not a date string, and 3 for a date string with an offset.
         if (fld.getOffset() != 0)
         {
            if (fld.getType() == FieldType2.DATE_STRING)
            {
               // A date range whose limit points at an earlier range (limit 1 means range 0) may
               // take that range as its time part. If its lower side is a non-empty min/max, and
               // that range has a parameter side with a non-empty lower and an empty upper, both
               // sides are switched to parameters and single_range is set.
               if (currange.getLimit() > 0)
               {
                  previous = crsr.getRanges().get(currange.getLimit() - 1);
                  if ((currange.getLower().getType() == RangeType.RANGE_MIN_MAX 
                     && !currange.getLower().isEmpty())
                     && ((previous.getLower().getType() == RangeType.RANGE_PARAM)
                        || (previous.getUpper().getType() == RangeType.RANGE_PARAM))
                     && !previous.getLower().isEmpty()
                     && previous.getUpper().isEmpty())
                  {
                     currange.getLower().setType(RangeType.RANGE_PARAM);
                     currange.getUpper().setType(RangeType.RANGE_PARAM);
                     restype = 3;
                     // single_range is not reset inside this call, so from here on every later
                     // range is also set back to min/max after its mode is computed.
                     single_range = true;
                  }
                  else
                  {
                     restype = 3;
                  }
               }
               else
               {
                  restype = 3;                
               }
            }
            else if (currange.getLimit() != 0)
            {
               // An offset field with a nonzero limit that is not a time string is skipped
               // entirely; a time string is kept only when the scan below sets foundSlave.
               if (fld.getType() != FieldType2.TIME_STRING)
                  continue;

               int i = 0;
               boolean foundSlave = false;
               while ((!foundSlave) && (i < crsr.getRanges().size()))
               {
                  KeyRange nrr2 = crsr.getRanges().get(i);
                  DbField df = crsr.getOptions().getColumns().get(nrr2.getIndex());
                  if (df.getNumber() == fld.getOffset())
                  {
                     // check for restrictions on date part
                     if (((nrr2.getLower().getType() == RangeType.RANGE_NO_VAL
                             && (nrr2.getLower().getType() == RangeType.RANGE_PARAM))
                                || (nrr2.getUpper().getType() == RangeType.RANGE_NO_VAL 
                                      && (nrr2.getUpper().getType() == RangeType.RANGE_PARAM))))
                     {
                        foundSlave = true;
                     }
                  }
                  i++;
               }
               if (!foundSlave)
                  continue;
               restype = 2;
            }
            else
               restype = 2;
         }
         else
            restype = 1;

         // For join cursors, the join flag at the field's cursor index selects the side: flags 1
         // skips fields whose flag is 0, flags 2 skips fields with a nonzero flag, and flags 0
         // keeps all. A skipped range still has its types reset when single_range is set.
         if (crsr.getJoinType() == JoinType.JOIN)
         {
            int jidx = context.getCursorIndex(crsr,fld);
            if (((flags == 1) && (cstate.value.joinFlags.get(jidx) == 0))
               || ((flags == 2) && (cstate.value.joinFlags.get(jidx) != 0)))
            {
               if (single_range)
               {
                  currange.getLower().setType(RangeType.RANGE_MIN_MAX);
                  currange.getUpper().setType(RangeType.RANGE_MIN_MAX);
               }
               continue;
            }
         }

         boolean txt_in_case;
         // txt_in_case marks values that are converted to text before binding. This always applies
         // to dates not mapped to DATE_TO_SQLCHAR and to times mapped to DATE_TO_DATE; otherwise
         // it applies only to the time parts of restype 2.
         if (((fld.getType() == FieldType2.DATE_STRING) && (context.mapSqlType(table,fld) != ConvertType.DATE_TO_SQLCHAR))
             || ((fld.getType() == FieldType2.TIME_STRING) && (context.mapSqlType(table,fld) == ConvertType.DATE_TO_DATE)))
         {
            if (fld.getOffset() == 0)
               restype = 1;

            txt_in_case = true;
         }
         else
         {
            txt_in_case = (fld.getOffset() > 0) && (fld.getType() == FieldType2.TIME_STRING) && (restype == 2);
         }

         // Once any range field has the TIME hint, is_time stays true for the rest of the call.
         if(fld.getHint().equals("TIME"))
            is_time = true;
         
         int field_size = fld.getLength();

         // With reserved true, the descriptive properties of the new SqlField keep their initial
         // values; only dataType and range are assigned for every range.
         if (!reserved)
         {
            sqlfld.fieldName = fld.getTitle();
            sqlfld.sizeA = fld.getLength();
            if (fld.getType() == FieldType2.ALPHA_ZSTRING)
               sqlfld.sizeA--;
            sqlfld.blobKind = fld.getType();
            sqlfld.sizeD = fld.getPosition();
            sqlfld.sizeE = fld.getOrder();
            fld.getNullable();
            sqlfld.cursorRef = crsr;
            sqlfld.sizeB = context.defaultFieldIndex;
            sqlfld.sizeC = -1;
         }
         
         sqlfld.dataType = crsr.getOptions().table;
         sqlfld.range = fld;

         // For alpha fields of a binary table, the upper value is kept in txt_buff3 and passed to
         // logStep with the field length; it is written back to the range after binding.
         if (table.hasFlag(Table.TableFlag.BINARY_TABLE_MASK) && (fld.getKind() == (char)FieldType.ALPHA.getCode())
            && (currange.getUpper() != null))
         {
            txt_buff3 = (String)currange.getUpper().getValue().getValue();
            context.logStep((String)currange.getUpper().getValue().getValue(), field_size);
         }

         if (txt_in_case)
         {
            // restype 1: the lower value converts into txt_buff1 and the upper into txt_buff2, as
            // a time or a date by field type; values that are null or null-flagged are skipped.
            if (restype == 1)
            {
               if ((currange.getLower().getValue().getValue() != null)
                  && (!currange.getLower().getValue().isNullFlag()))
               {
                  if (fld.getType() == FieldType2.TIME_STRING)
                  {
                     Holder<String> tvRef = new Holder<String>(txt_buff1);
                     context.timeToInternal((String)currange.getLower().getValue().getValue(), tvRef);
                     txt_buff1 = tvRef.value;
                  }
                  else
                  {
                     Holder<String> tvRef = new Holder<String>(txt_buff1);
                     context.convertDateToInternal((String)currange.getLower().getValue().getValue(), tvRef, field_size);
                     txt_buff1 = tvRef.value;
                  }
               }

               if ((currange.getUpper().getValue().getValue() != null)
                  && (!currange.getUpper().getValue().isNullFlag()))
               {
                  // An upper of 99991231, or 235959 on a time field, is not converted: the upper
                  // side is marked empty instead, and txt_buff2 keeps its previous text.
                  boolean do_add = (!((currange.getUpper().getValue().getValue().toString()).equals("99991231"))
                     && (!((fld.getType() == FieldType2.TIME_STRING)
                        && ((currange.getUpper().getValue().getValue().toString()).equals("235959")))));
                  if (do_add)
                  {
                     if (fld.getType() == FieldType2.TIME_STRING)
                     {
                        Holder<String> tvRef = new Holder<String>(txt_buff2);
                        context.timeToInternal((String)currange.getUpper().getValue().getValue(), tvRef);
                        txt_buff2 = tvRef.value;
                     }
                     else
                     {
                        Holder<String> tvRef = new Holder<String>(txt_buff2);
                        context.convertDateToInternal((String)currange.getUpper().getValue().getValue(), tvRef, field_size);
                        txt_buff2 = tvRef.value;
                     }
                  }
                  else
                  {
                     currange.getUpper().setEmpty(true);
                  }
               }
            }
            else if (restype == 2)
            {
               // restype 2 converts time parts with the fixed size 41: a positive offset uses
               // timepartToInternal, and any other offset uses convertToFullTime.
               if (fld.getOffset() > 0)
               {
                  if ((currange.getLower().getValue().getValue() != null)
                     && (!currange.getLower().getValue().isNullFlag()))
                  {
                     Holder<String> tvRef = new Holder<String>(txt_buff1);
                     context.timepartToInternal((String)currange.getLower().getValue().getValue(), tvRef, 41);
                     txt_buff1 = tvRef.value;
                  }
                  if ((currange.getUpper().getValue().getValue() != null)
                     && (!currange.getUpper().getValue().isNullFlag()))
                  {
                     Holder<String> tvRef = new Holder<String>(txt_buff2);
                     context.timepartToInternal((String)currange.getUpper().getValue().getValue(), tvRef, 41);
                     txt_buff2 = tvRef.value;
                  }
               }
               else
               {
                  if ((currange.getLower().getValue().getValue() != null)
                     && (!currange.getLower().getValue().isNullFlag()))
                  {
                     Holder<String> tvRef = new Holder<String>(txt_buff1);
                     context.convertToFullTime((String)currange.getLower().getValue().getValue(), tvRef, 41);
                     txt_buff1 = tvRef.value;
                  }
                  if ((currange.getUpper().getValue().getValue() != null)
                     && (!currange.getUpper().getValue().isNullFlag()))
                  {
                     Holder<String> tvRef = new Holder<String>(txt_buff2);
                     context.convertToFullTime((String)currange.getUpper().getValue().getValue(), tvRef, 41);
                     txt_buff2 = tvRef.value;
                  }
               }
            }
            else if (restype == 3)
            {
               // date with a time part: combine with the previous range
               if ((currange.getLower().getValue().getValue() != null) && (!currange.getLower().isEmpty()))
               {
                  // Lower bound: the date is joined with the previous range's lower time when that
                  // is usable, or with 000000 otherwise. A null-flagged date with a usable
                  // previous lower converts that time alone.
                  if (!currange.getLower().getValue().isNullFlag())
                  {
                     if ((previous != null) && (previous.getLower().getValue().getValue() != null)
                        && (!previous.getLower().getValue().isNullFlag())
                        && (!previous.getLower().isEmpty()))
                     {
                        Holder<String> tvRef = new Holder<String>(txt_buff1);
                        context.convertDateTimeToInternal(
                           (String)currange.getLower().getValue().getValue(),
                           (String)previous.getLower().getValue().getValue(), tvRef, field_size);
                        txt_buff1 = tvRef.value;
                     }
                     else
                     {
                        Holder<String> tvRef = new Holder<String>(txt_buff1);
                        context.convertDateTimeToInternal(
                           (String)currange.getLower().getValue().getValue(), "000000", tvRef, field_size);
                        txt_buff1 = tvRef.value;
                     }
                  }
                  else if ((previous != null) && (previous.getLower().getValue().getValue() != null)
                     && (!previous.getLower().getValue().isNullFlag())
                     && (!previous.getLower().isEmpty()))
                  {
                     Holder<String> tvRef = new Holder<String>(txt_buff1);
                     context.convertToFullTime((String)previous.getLower().getValue().getValue(), tvRef, 41);
                     txt_buff1 = tvRef.value;
                  }
               }

               // An upper date of 99991231 is marked empty first, so the conversion below skips
               // it.
               if ((currange.getUpper().getValue().getValue() != null)
                  && (!currange.getUpper().isEmpty())
                  && (!currange.getUpper().getValue().isNullFlag())
                  && ((currange.getUpper().getValue().getValue().toString()).equals("99991231")))
               {
                  currange.getUpper().setEmpty(true);
               }

               // The upper bound mirrors the lower: the date is joined with the previous range's
               // upper time, or with 235959 when that is not usable.
               if ((currange.getUpper().getValue().getValue() != null) && (!currange.getUpper().isEmpty()))
               {
                  if (!currange.getUpper().getValue().isNullFlag())
                  {
                     if ((previous != null) && (previous.getUpper() != null)
                        && (!previous.getUpper().getValue().isNullFlag())
                        && (!previous.getUpper().isEmpty()))
                     {
                        Holder<String> tvRef = new Holder<String>(txt_buff2);
                        context.convertDateTimeToInternal(
                           (String)currange.getUpper().getValue().getValue(),
                           (String)previous.getUpper().getValue().getValue(), tvRef, field_size);
                        txt_buff2 = tvRef.value;
                     }
                     else
                     {
                        Holder<String> tvRef = new Holder<String>(txt_buff2);
                        context.convertDateTimeToInternal(
                           (String)currange.getUpper().getValue().getValue(), "235959", tvRef, field_size);
                        txt_buff2 = tvRef.value;
                     }
                  }
                  else if ((previous != null) && (previous.getUpper().getValue().getValue() != null)
                     && (!previous.getUpper().getValue().isNullFlag())
                     && (!previous.getUpper().isEmpty()))
                  {
                     Holder<String> tvRef = new Holder<String>(txt_buff2);
                     context.convertToFullTime((String)previous.getUpper().getValue().getValue(), tvRef, 41);
                     txt_buff2 = tvRef.value;
                  }
               }
            }
         }

         // computeRangeMode returns the mode that the switch below uses to decide which bounds
         // bind and how many parameters they count.
         char tempsub = context.computeRangeMode(crsr, currange, fld, txt_in_case, restype);
            
         // Modes 5 and 8 do not move to a new sqlvar, so when they bind, sqlfld.column still
         // points at the sqlvar set for an earlier range.
         if ((tempsub != 8) && (tempsub != 5))
         {
            sqlfld.column = sqlvars.get(sqlvar_idx);
         }

         if (single_range)
         {
            currange.getLower().setType(RangeType.RANGE_MIN_MAX);
            currange.getUpper().setType(RangeType.RANGE_MIN_MAX);
         }

         if (restype == 3)
         {
            // compute_type is set to this range's own mode, so each inner switch below sees the
            // same value as the outer one. Mode 3 lands on case 3 and binds both buffers for a
            // count of 2, mode 2 binds only txt_buff2, and mode 5 binds nothing.
            compute_type = tempsub;
         }

         // values to bind: the converted text buffers or the raw range bounds
         boolean bind_buff1 = false;
         boolean bind_buff2 = false;
         String lower_value = null;
         String upper_value = null;

         switch (tempsub)
         {
            // Mode 1 binds one lower value: the converted txt_buff1 when the field is converted to
            // text, otherwise the raw lower bound as a string.
            case 1:
            {
               sql_var_count++;
               if (restype != 3)
               {
                  if (txt_in_case)
                     bind_buff1 = true;
                  else
                     lower_value = currange.getLower().getValue().getValue().toString();
               }
               else
               {
                  switch (compute_type)
                  {
                     case 1:
                     case 5:
                     case 6:
                     case 7:
                     case 8:
                     bind_buff1 = true;
                     break;

                     case 2:
                     case 3:
                     case 4:
                     sql_var_count++;
                     bind_buff1 = true;
                     bind_buff2 = true;
                     break;
                  }
               }
            }
            break;

            // Mode 2 binds one upper value, converted or raw in the same way as mode 1.
            case 2:
            {
               sql_var_count++;
               if (restype != 3)
               {
                  if (txt_in_case)
                     bind_buff2 = true;
                  else
                     upper_value = currange.getUpper().getValue().getValue().toString();
               }
               else
               {
                  switch (compute_type)
                  {
                     case 1:
                     case 3:
                     case 4:
                     sql_var_count++;
                     bind_buff1 = true;
                     bind_buff2 = true;
                     break;

                     case 2:
                     case 5:
                     case 6:
                     case 7:
                     case 8:
                     bind_buff2 = true;
                     break;
                  }
               }
            }
            break;

            // Mode 3 binds both bounds for a count of 2; inside restype 3, cases 5, 6 and 7 take
            // one back and bind only txt_buff1.
            case 3:
            {
               sql_var_count += 2;
               if (restype != 3)
               {
                  if (txt_in_case)
                  {
                     bind_buff1 = true;
                     bind_buff2 = true;
                  }
                  else
                  {
                     lower_value = currange.getLower().getValue().getValue().toString();
                     upper_value = currange.getUpper().getValue().getValue().toString();
                  }
               }
               else
               {
                  switch (compute_type)
                  {
                     case 1:
                     case 2:
                     case 3:
                     case 4:
                     case 8:
                     bind_buff1 = true;
                     bind_buff2 = true;
                     break;

                     case 5:
                     case 6:
                     case 7:
                     sql_var_count--;
                     bind_buff1 = true;
                     break;
                  }
               }
            }
            break;

            // Mode 4 binds the lower side in the same way as mode 1.
            case 4:
            { // <=
               sql_var_count++;
               if (restype != 3)
               {
                  if (txt_in_case)
                     bind_buff1 = true;
                  else
                     lower_value = currange.getLower().getValue().getValue().toString();
               }
               else
               {
                  switch (compute_type)
                  {
                     case 1:
                     case 2:
                     case 3:
                     sql_var_count++;
                     bind_buff1 = true;
                     bind_buff2 = true;
                     break;

                     case 4:
                     case 5:
                     case 6:
                     case 7:
                     case 8:
                     bind_buff1 = true;
                     break;
                  }
               }
            }
            break;

            // Mode 5 binds only for restype 3; for any other type it counts nothing and writes no
            // sqlvar.
            case 5:
            { // not =
               if (restype == 3)
               {
                  switch (compute_type)
                  {
                     case 1:
                     case 3:
                     case 4:
                     case 6:
                     sql_var_count++;
                     bind_buff1 = true;
                     break;

                     case 2:
                     case 7:
                     sql_var_count++;
                     bind_buff2 = true;
                     break;
                  }
               }
            }
            break;

            // Modes 6 and 7 bind the lower or the upper value whatever the restype, converted when
            // txt_in_case holds.
            case 6:
            {
               sql_var_count++;
               if (txt_in_case)
                  bind_buff1 = true;
               else
                  lower_value = currange.getLower().getValue().getValue().toString();
            }
            break;

            case 7:
            {
               sql_var_count++;
               if (txt_in_case)
                  bind_buff2 = true;
               else
                  upper_value = currange.getUpper().getValue().getValue().toString();
            }
            break;

            // Mode 8 binds only for restype 3, counting one parameter before the inner switch
            // decides what is bound.
            case 8:
            {
               if (restype == 3)
               {
                  sql_var_count++;
                  switch (compute_type)
                  {
                     case 1:
                     case 4:
                     case 6:
                     bind_buff1 = true;
                     break;

                     case 2:
                     case 7:
                     bind_buff2 = true;
                     break;

                     case 3:
                     sql_var_count++;
                     bind_buff1 = true;
                     bind_buff2 = true;
                     break;

                     // Mode 8 with compute type 5 or 8 counts one parameter and then takes it back, so
                     // nothing is bound.
                     case 5:
                     case 8:
                     sql_var_count--;
                     break;
                  }
               }
            }
            break;
         }

         // txt_buff1 goes into the current sqlvar and txt_buff2 into the next one, each advancing
         // sqlvar_idx. The restype is passed as the compute type, so restype 2 values are rebuilt
         // at length 13.
         if (bind_buff1)
         {
            applyRangeValue(sqlfld, reserved, restype, txt_buff1, 41L);
            sqlvar_idx++;
         }

         if (bind_buff2)
         {
            sqlfld.column = sqlvars.get(sqlvar_idx);
            applyRangeValue(sqlfld, reserved, restype, txt_buff2, 41L);
            sqlvar_idx++;
         }

         // A raw lower value reuses the current sqlvar and is flagged nullable. A time-hinted time
         // field goes through applyRangeString with zero-padding on; any other field goes through
         // fillSqlVarValue.
         if (lower_value != null)
         {
            sqlfld.value = lower_value;
            sqlfld.column.isNullable = true;

            if (is_time && sqlfld.blobKind == FieldType2.TIME_STRING)
               applyRangeString(sqlfld, reserved, lower_value, true);
            else
               context.fillSqlVarValue(sqlfld.column, sqlfld, sqlvar_idx, reserved, 3);
            sqlvar_idx++;
         }

         // A raw upper value takes the sqlvar at the current index and is flagged not nullable;
         // time-hinted time fields pass zero-padding off.
         if (upper_value != null)
         {
            sqlfld.column = sqlvars.get(sqlvar_idx);
            sqlfld.value = upper_value;
            sqlfld.column.isNullable = false;

            if (is_time && sqlfld.blobKind == FieldType2.TIME_STRING)
               applyRangeString(sqlfld, reserved, upper_value, false);
            else
               context.fillSqlVarValue(sqlfld.column, sqlfld, sqlvar_idx, reserved, 3);
            sqlvar_idx++;
         }
         
         // only the upper value the binary alpha branch kept for this range is written back
         if (txt_buff3 != null)
         {
            currange.getUpper().getValue().setValue(txt_buff3);
            txt_buff3 = null;
         }
      }
      
      Logger.getInstance().logDev("SQL3SqldaRange(): <<<<< ", new Object[] { });
   
      // Returns the parameter count, which rangeByJoin adds up across join sides.
      return sql_var_count;
   }

   /**
    * Fills the descriptor unless reserved, then stores val. For computeType 2, the value is
    * rebuilt through appendSqldataValue with the column's nullable flag as the last argument; for
    * any other type, the text is stored as it is.
    */
   public final void applyRangeValue(SqlField sqlfld, boolean reserved, 
         char computeType, String val, long mag)
   {
      if (!reserved)
      {
         Holder<SqlField> sfrf = new Holder<SqlField>(sqlfld);
         context.fillSqlVar(sfrf, true, true, false);
         sqlfld = sfrf.value;
      }

      if (computeType == 2)
      {
         // 13 serves as both the buffer length and the target length for the rebuilt value.
         sqlfld.column.length = 13;
         Holder<Object> dval = new Holder<Object>(sqlfld.column.dataValue);
         context.appendSqldataValue(dval, sqlfld.column.length, sqlfld.column.sqlVarType,
            sqlfld.column.length, sqlfld.range, val, 3, sqlfld.column.isNullable);
         sqlfld.column.dataValue = dval.value;
      }
      else
        sqlfld.column.dataValue = val;
   }

   /**
    * Unlike applyRangeValue, always rebuilds the value through appendSqldataValue at the column's
    * current length, passing addZeros as the last flag; range passes true for lower values and
    * false for upper ones.
    */
   public final void applyRangeString(SqlField sqlfld, boolean reserved, 
      String val, boolean addZeros)
   {
      if (!reserved)
      {
         Holder<SqlField> sfrf = new Holder<SqlField>(sqlfld);
         context.fillSqlVar(sfrf, true, true, false);
         sqlfld = sfrf.value;
      }
      
      Holder<Object> dval = new Holder<Object>(sqlfld.column.dataValue);

      context.appendSqldataValue(dval, sqlfld.column.length, sqlfld.column.sqlVarType,
         sqlfld.column.length, sqlfld.range, val, 3, addZeros);
      sqlfld.column.dataValue = dval.value;
   }

   /**
    * Copies each sqlvar whose null indicator is not 1 into sqlda from index where onward, and
    * returns the next free index: with where 2 and three such sqlvars it returns 5. ArrayList.set
    * replaces slots, so sqlda must already have them. The entries are the same objects, so the
    * changes below also show in this area's list.
    */
   public final int copyNonNull(ArrayList<SqlVar> sqlda, int where)
   {
      int dest = where;
      
      Logger.getInstance().logDev("SqldaNoNullCopy(): >>>>> ", new Object[] { });
      
      for (int i = 0; i < sqlvars.size(); i++)
      {
         SqlVar sqlvar = sqlvars.get(i);
         
         if (sqlvar.nullInd != 1)
         {
            sqlda.set(dest, sqlvar);
            // date/time values converted to char are bound as char
            if (sqlda.get(dest).typeMode == ConvertType.DATETIME_TO_CHAR ||
               sqlda.get(dest).typeMode == ConvertType.DATETIME4_TO_CHAR)
            {
               // A date-time converted to char is rebound as a string type with one more byte of
               // length, so 19 becomes 20.
               sqlda.get(dest).varName = "SQL3TYPE_CHAR";
               sqlda.get(dest).sqlVarType = SqlType.SQL3TYPE_STR;
               Object value = sqlda.get(dest).dataValue;
               sqlda.get(dest).dataValue = value;
               sqlda.get(dest).length = sqlda.get(dest).length + 1;
            }
            
            int length = sqlda.get(dest).length;
            Object value = sqlda.get(dest).dataValue;
            Holder<Object> dRef = new Holder<Object>(value);
            // Every copied value is rebuilt from its text form through appendSqldataValue, so its
            // dataValue must be non-null here.
            context.appendSqldataValue(dRef,
               sqlda.get(dest).length, sqlda.get(dest).sqlVarType, sqlda.get(dest).length, 
               sqlda.get(dest).rangeVar, (value).toString(), 3, false);
            sqlda.get(dest).dataValue = dRef.value;
            dest++;
         }
      }

      Logger.getInstance().logDev("SqldaNoNullCopy(): <<<<< ", new Object[] { });
      
      return dest;
   }

   /**
    * Binds key values from position bytes into sqlvars starting at sqlvar_idx and returns how many
    * sqlvars it filled.
    */
   public final int fromDbpos(QueryContext crsr, int sqlvar_idx, BinaryValue dbpos, boolean is_null, boolean reserved)
   { 
      SqlField sqlfld = new SqlField();
      Table table = crsr.getOptions().table;
      Holder<CursorState> cstate = new Holder<CursorState>(null);
      cstate.value = context.cursorStates.get(crsr);
      Holder<SqlColumn> tinfo = new Holder<SqlColumn>(null);
      tinfo.value = context.tableInfos.get(table);

      Logger.getInstance().logDev("SQL3SqldaFromDbpos(): >>>>> ", new Object[] { });

      // New position bytes replace the cursor's rawBytes as a copy; when dbpos is null, the bytes
      // already in the cursor state are read.
      if (dbpos != null)
         cstate.value.rawBytes = (byte[])dbpos.getBytes().clone();

      Logger.getInstance().logDev("SQL3SqldaFromDbpos(): after DB_POS_GET ", new Object[] { });

      int sqlvar_count;
      // Table info is read without a null check. When it is nullable, the position is a run of
      // index segments, each a 2-byte little-endian length followed by that many bytes; otherwise
      // a rowid is read from bytes 4 to 7.
      if (tinfo.value.nullable)
      {
         Index idx = cstate.value.segment;
         ArrayList<IndexSegment> seglst = idx.segments;
         short idx_len = 0;
         int off = 0;
         String svalue = "";
         String svalue2 = "";
         
         sqlvar_count = 0;

         for (int i = 0; i < idx.segments.size(); i++)
         {
            IndexSegment iseg = seglst.get(i);

            String s = iseg.getField().getTitle();

            Logger.getInstance().logDev("SQL3SqldaFromDbpos(): field %1$s", new Object[] { s });

            // The segment length is read little-endian, as it is written and as the rowid branch
            // below reads.
            idx_len = ByteBuffer.wrap(context.copyRange(cstate.value.rawBytes,off,2)).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
            
            // With bytes 03 00 61 62 63 00 00, the first segment has length 3 and data at offsets
            // 2 to 4; off then moves to 5, and the second segment has length 0.
            off += 2;
            DbField dbp = iseg.getField();
            // For an offset field that is not a time string, the loop rescans the segments from
            // the start until it finds the one whose field number equals the offset. sizeC gets
            // that position, or the segment count if none matches, and svalue keeps the text from
            // that segment's data to the end of the bytes.
            if (dbp.getOffset() != 0)
            {   
               if (dbp.getType() != FieldType2.TIME_STRING)
               {
                  int k = 0;
                  int j;

                  for (j = 0; j < idx.segments.size(); j++)
                  {
                     IndexSegment jseg = idx.segments.get(j);

                     short sg_len = ByteBuffer.wrap(context.copyRange(cstate.value.rawBytes,k,2)).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
                     
                     k += 2;
                     
                     byte[] b4 = cstate.value.rawBytes;
                     
                     byte[] b5 = new byte[b4.length];
                     byte[] range = context.copyRange(b4,k, b4.length - k);
                     svalue = context.fromBytes(range,FieldType.ALPHA).toString();                     
                     k += sg_len;
                     if (jseg.getField().getNumber() == dbp.getOffset())
                        break;
                  }

                  sqlfld.sizeC = j;
               }
               else
               {
                  sqlfld.sizeC = -2;
               }
            }
            else
            {
               sqlfld.sizeC = -1;
            }

            // A zero-length segment uses a sqlvar only when is_null is set, and is then filled
            // with the whole raw byte array as its value; otherwise it is skipped and the count
            // does not rise.
            if (idx_len == 0)
            {
               if (is_null)
               {
                  SqlVar var = sqlvars.get(sqlvar_idx++);
                  sqlfld.column = var;
                  if (!reserved)
                  {
                     sqlfld.fieldName = s;
                     sqlfld.sizeA = dbp.getLength();
                     if (dbp.getType() == FieldType2.ALPHA_ZSTRING)
                        sqlfld.sizeA--;
                     sqlfld.cursorRef = crsr;
                     sqlfld.sizeD = dbp.getPosition();
                     sqlfld.sizeE = dbp.getOrder();
                     sqlfld.nullFlag = dbp.getNullable();
                     sqlfld.blobKind = dbp.getType();
                     // sizeB comes from the lengths entry of the cursor column that matches the
                     // segment field.
                     sqlfld.sizeB = cstate.value.lengths.get(crsr.indexOfColumn(iseg.getField()));
                  }
                  else
                  {
                     var.nullInd = cstate.value.lengths.get(crsr.indexOfColumn(iseg.getField()));
                  }
                  sqlfld.dataType = crsr.getOptions().table;
                  sqlfld.range = iseg.getField();
                  sqlfld.value = cstate.value.rawBytes;
                  context.fillSqlVarValue(sqlfld.column, sqlfld, sqlvar_idx - 1, reserved, 3);

                  sqlvar_count++;
                  Logger.getInstance().logDev("SQL3SqldaFromDbpos(): doing a NULL segment %S", new Object[] { s });
               }
               else
                  Logger.getInstance().logDev("SQL3SqldaFromDbpos(): doing nothing for a NULL segment %1$s", new Object[] { s });
            }
            else
            {
               Logger.getInstance().logDev("SQL3SqldaFromDbpos(): doing a NON NULL segment %1$s", new Object[] { s });
               // A non-null segment always takes the next sqlvar; reserved decides only whether
               // the descriptor is described again or just gets defaultFieldIndex as its null
               // indicator.
               SqlVar var = sqlvars.get(sqlvar_idx++);
               sqlfld.column = var;
               if (!reserved)
               {
                  sqlfld.sizeA = dbp.getLength();
                  switch (dbp.getType())
                  {
                     case ALPHA_ZSTRING:
                     {
                        sqlfld.sizeA--;
                     }
                     break;

                     case UNICODE_ZSTRING:
                     {
                        sqlfld.sizeA -= 2;
                     }
                     break;
                  }
                  sqlfld.fieldName = s;
                  sqlfld.cursorRef = crsr;
                  sqlfld.blobKind = dbp.getType();
                  sqlfld.sizeD = dbp.getPosition();
                  sqlfld.sizeE = dbp.getOrder();
                  sqlfld.nullFlag = dbp.getNullable();
                  sqlfld.sizeB = context.defaultFieldIndex;
               }
               else
               {
                  var.nullInd = context.defaultFieldIndex;
                  sqlfld.sizeA = dbp.getLength();
                  if (dbp.getType() == FieldType2.ALPHA_ZSTRING)
                     sqlfld.sizeA--;
                  if (dbp.getType() == FieldType2.UNICODE_ZSTRING)
                     sqlfld.sizeA -= 2;
               }

               sqlfld.dataType = crsr.getOptions().table;
               sqlfld.range = iseg.getField();

               // The slice uses sqlfld.sizeA, the segment field's length without its terminator.
               byte[] bv = context.copyRange(cstate.value.rawBytes,off,sqlfld.sizeA);
               // Numeric and time strings are decoded from the bytes as alpha text; other fields
               // use the display type of their kind.
               FieldType disptype = FieldType.fromCode(sqlfld.range.getKind());

               if ((sqlfld.range.getType() == FieldType2.NUMERIC_STRING) 
                  || (sqlfld.range.getType() == FieldType2.TIME_STRING))
               {
                  disptype = FieldType.ALPHA;
               }
               sqlfld.value = context.fromBytes(bv, disptype);  
               boolean mapped = false;
               // A date with an offset is read as text from the segment to the end of the bytes,
               // reduced from YYYY-MM-DD to YYYYMMDD, and joined with the time text found by the
               // segment scan into a value of size 8.
               if ((sqlfld.range.getOffset() != 0) && (sqlfld.range.getType() == FieldType2.DATE_STRING))
                  mapped = true;
               
               if (mapped)
               {
                  if (!reserved)
                  {
                     Holder<SqlField> sfgrf = new Holder<SqlField>(sqlfld);
                     context.fillSqlVar(sfgrf, true, true, false);
                     sqlfld = sfgrf.value;
                  }
                  
                  byte[] otvalc = context.copyRange(cstate.value.rawBytes,off, cstate.value.rawBytes.length - off);
                  
                  FieldType dt = FieldType.ALPHA; 
                  Holder<String> svRef = new Holder<String>(svalue2);
                  context.executor.assignValue(context.fromBytes(otvalc, dt), svRef, svalue2.length(), idx_len, null);
                  
                  String mapvalue = svRef.value; 
                  String time_value = String.format("%1$s%2$s%3$s", new Object[] {
                      mapvalue.substring(0, 4), mapvalue.substring(5, 7),
                      mapvalue.substring(8, 10) });
                  
                  Holder<String> svmRef = new Holder<String>(mapvalue);
                  context.convertDateTimeToInternal(time_value, svalue, svmRef, 8);
                  svalue2 = svmRef.value;
                  
                  sqlfld.column.dataValue = svalue2;
               }
               else
               {
                  context.fillSqlVarValue(sqlfld.column, sqlfld, sqlvar_idx - 1, reserved, 3);
               }
               // off advances by the stored length, not by sizeA, so the next 2-byte prefix is
               // read right after this segment's stored bytes.
               off += idx_len;

               sqlvar_count++;
            }
         }
      }
      else
      {
         // The rowid is the little-endian int at bytes 4 to 7, so bytes 2A 00 00 00 give 42;
         // exactly one sqlvar is counted.
         sqlvars.get(sqlvar_idx).resetToRowid();
         byte[] bv = context.copyRange(cstate.value.rawBytes,4,4);
         sqlvars.get(sqlvar_idx).dataValue = ByteBuffer.wrap(bv).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
         sqlvar_count = 1;
      }

      Logger.getInstance().logDev("SQL3SqldaFromDbpos(): <<<<< sqlvar cnt = %1$s", new Object[] { sqlvar_count });

      return sqlvar_count;
   }

   public final int update(QueryContext crsr, int[] fld_order, boolean reserved)
   {
      SqlField sqlfld = new SqlField();
      Table table = crsr.getOptions().table;
      Holder<CursorState> cstate = new Holder<CursorState>(null);
      cstate.value = context.cursorStates.get(crsr);
      Holder<SqlColumn> tinfo = new Holder<SqlColumn>(null);
      tinfo.value = context.tableInfos.get(crsr.getOptions().table);

      Logger.getInstance().logDev("SQL3SqldaUpdate(): >>>>>", new Object[] { });

      /*
       * process all the db fields
       */

      String tmp_valueretval = null;
      int date_fld = 0;
      boolean isZero = true;
      int sqlvar_idx = 0;
      int fld_idx = 0;
      // Each column flagged for the update takes the next sqlvar, unless it is nullable with a
      // null start value or is an INTEGER PRIMARY KEY column; skipped columns leave no gap. After
      // the loop, the position key bindings are appended from sqlvar_idx onward through the cursor
      // state's keyF area, with is_null false.
      for(; fld_idx < crsr.getOptions().getColumns().size(); fld_idx++)
      {
         DbField dbfld = (DbField)crsr.getOptions().getColumns().get(fld_idx);

         if (!crsr.getOptions().getKeyFlags().get(fld_idx)) //column not specified in update statement
         {
            dbfld.isBlob();
            continue;
         }

         if (dbfld.getNullable() && crsr.getStartValues().isNullAt(fld_idx))
         {
            continue;
         }

         if (context.containsInTextValue(dbfld, "INTEGER PRIMARY KEY"))
         {
            continue;
         }

         boolean is_time = false;
         // is_time marks date and time columns that are converted to text before binding, using
         // the same mapping test as range.
         if (((dbfld.getType() == FieldType2.DATE_STRING) && (context.mapSqlType(table,dbfld) != ConvertType.DATE_TO_SQLCHAR))
            || ((dbfld.getType() == FieldType2.TIME_STRING) && (context.mapSqlType(table,dbfld) == ConvertType.DATE_TO_DATE))
        )
         {
            is_time = true;
         }

         int sqlvar = sqlvar_idx++;
         sqlfld.column = sqlvars.get(sqlvar);

         // With reserved false, the descriptor is described from the column; with reserved true,
         // only the null indicator is refreshed from the cursor lengths.
         if (!reserved)
         {
            String s = dbfld.getTitle();
            sqlfld.fieldName = s;

            Logger.getInstance().logDev("SQL3SqldaUpdate(): using sqlvar[%1$s] for %2$s", new Object[] { sqlvar_idx, s });

            sqlfld.sizeA = dbfld.getLength();
            if (dbfld.getType() == FieldType2.ALPHA_ZSTRING)
               sqlfld.sizeA--;
            sqlfld.cursorRef = crsr;
            sqlfld.sizeD = dbfld.getPosition();
            sqlfld.sizeE = dbfld.getOrder();
            sqlfld.nullFlag = dbfld.getNullable();
            sqlfld.blobKind = dbfld.getType();
            sqlfld.sizeB = cstate.value.lengths.get(fld_idx);
         }
         else
         {
            sqlfld.column.nullInd = cstate.value.lengths.get(fld_idx);
         }

         sqlfld.dataType = crsr.getOptions().table;
         sqlfld.range = dbfld;
         sqlfld.value = crsr.getStartValues().getValueAt(fld_idx);
         sqlfld.sizeC = -1;

         // A non-null blob is sized by its TypedValue2 length and bound with its raw value,
         // skipping the date and numeric handling.
         if (dbfld.isBlob() && !crsr.getStartValues().isNullAt(fld_idx))
         {
            TypedValue2 btv = ((TypedValue2)crsr.getStartValues().getValueAt(fld_idx));
            sqlfld.sizeA = btv.length;

            if (!reserved)
            {
               Holder<SqlField> sfgref = new Holder<SqlField>(sqlfld);
               context.fillSqlVar(sfgref, true, true, true);
               sqlfld = sfgref.value;
            }

            sqlfld.column.dataValue = btv.value;
         }
         else
         {
            // For offset fields, date_fld ends at the position of the companion column. A date
            // string also records that position in sizeC, while other types record -2. The
            // companion's start value is used below as the time part.
            if (dbfld.getOffset() != 0)
            {
               if (dbfld.getType() == FieldType2.DATE_STRING)
               {
                  date_fld = 0;
                  while ((date_fld < crsr.getOptions().getColumns().size()) && (crsr.getOptions().getColumns().get(date_fld).getNumber() != dbfld.getOffset()))
                     date_fld++;
                  sqlfld.sizeC = date_fld;
               }
               else
               {
                  date_fld = 0;
                  while ((date_fld < crsr.getOptions().getColumns().size()) && (crsr.getOptions().getColumns().get(date_fld).getNumber() != dbfld.getOffset()))
                     date_fld++;
                  sqlfld.sizeC = -2;
               }
            }

            if (is_time)
            {
               if (!reserved)
               {
                  Holder<SqlField> sfgref = new Holder<SqlField>(sqlfld);
                  context.fillSqlVar(sfgref, true, true, false);
                  sqlfld = sfgref.value;
               }

               // A date with an offset is merged with the companion column's start value. Without
               // an offset, times use timeToInternal and dates use convertDateToInternal with the
               // column length.
               if (dbfld.getOffset() != 0)
               {
                  Holder<String> tmpValue = new Holder<String>(tmp_valueretval);
                  context.convertDateTimeToInternal((String)sqlfld.value, (String)crsr.getStartValues().getValueAt(date_fld),
                     tmpValue, dbfld.getLength());
                  tmp_valueretval = tmpValue.value;
               }
               else
               {
                  if (dbfld.getType() == FieldType2.TIME_STRING)
                  {
                     Holder<String> tmpValue = new Holder<String>(tmp_valueretval);
                     context.timeToInternal((String)sqlfld.value, tmpValue);
                     tmp_valueretval = tmpValue.value;
                  }
                  else
                  {
                     Holder<String> tmpValue = new Holder<String>(tmp_valueretval);
                     context.convertDateToInternal((String)sqlfld.value, tmpValue, dbfld.getLength());
                     tmp_valueretval = tmpValue.value;
                  }
               }

               sqlfld.column.dataValue = tmp_valueretval;
            }
            else
            {
               context.fillSqlVarValue(sqlfld.column, sqlfld, sqlvar_idx - 1, reserved, 3);
               // The identity test compares the column object itself with valueB of the table
               // info. A numeric or decimal value that is all zeros after trimming, such as 000,
               // sets the gateway's errorMessage; 0010 does not.
               if (crsr.getOptions().getColumns().get(fld_idx) == context.tableInfos.get(crsr.getOptions().table).valueB)
               {
                  SqlType st = sqlfld.column.sqlVarType;
                  if ((st == SqlType.SQL3TYPE_NUMERIC) || (st == SqlType.SQL3TYPE_DECIMAL))
                  {
                     // an identity value of only zeros is reported as an overflow
                     String numval = ((String)sqlfld.value).trim();
                     for (int i = 0; i < numval.length(); i++)
                     {
                        if (numval.charAt(i) != '0')
                           isZero = false;
                     }

                     if(isZero)
                     {
                        context.errorMessage = "SQL3 Gateway: An Arithmetic Overflow Occured in UPDATE operation.";
                     }
                  }
               } 
            }
         }
      }

      // perform the dbpos conversion too.
      int sqlvars = sqlvar_idx + cstate.value.keyF.fromDbpos(crsr, sqlvar_idx, crsr.getOptions().getDbPos(), false, reserved);
     
      Logger.getInstance().logDev("SQL3SqldaUpdate(): <<<<< sqlvars = %1$s", new Object[] { sqlvars });

      return 0;
   }

   /***************************************************************************
    copy the null indicators of the sqlvars into the cursor buffer
    *****************************************************************************/
   public final void indicatorsToBuffer(QueryContext crsr, boolean check)
   {
      Logger.getInstance().logDev("SQL3SqlindToBuff(): >>>>> # of fields = %1$s", new Object[] { crsr.getOptions().getColumns().size() });

      DbField ddf = null;
      int fld_idx = 0;
      // Column i reads sqlvar i, so the list needs at least one sqlvar per column.
      for(;fld_idx < crsr.getOptions().getColumns().size();fld_idx++)
      {
         ddf = (DbField)(crsr.getOptions().getColumns().get(fld_idx));

         // check selects the null convention: true treats an indicator of 1 as null, and false
         // treats -1 as null. Non-nullable columns are always marked not null.
         if (ddf.getNullable())
         {
            if (((check) && (sqlvars.get(fld_idx).nullInd == 1))
               || ((!check) && (sqlvars.get(fld_idx).nullInd == -1)))
            {
               crsr.getStartValues().setNullAt(fld_idx, true);
               Logger.getInstance().logDev("SQL3SqlindToBuff(): crsr_idx %1$s is null", new Object[] { fld_idx });
               // A null blob also gets its TypedValue2 length set to 0, so its start value must
               // already hold a TypedValue2.
               if (ddf.isBlob())
               {
                  ((TypedValue2)(crsr.getStartValues().getValueAt(fld_idx))).length = 0;
               }
               Logger.getInstance().logDev("SQL3SqlindToBuff(): blob size set to zero", new Object[] {});
            }
            else
            {
               crsr.getStartValues().setNullAt(fld_idx, false);
            }
         }
         else
         {
            crsr.getStartValues().setNullAt(fld_idx, false);
         }
      }

      Logger.getInstance().logDev("SQL3SqlindToBuff(): <<<<< fld_idx = %1$s", new Object[] { crsr.indexOfColumn(ddf) });
   }
   
   /**
    * Returns 0 for any input.
    */
   public final int reserved(QueryContext query, SqlVar npr, boolean reserved)
   {
      int sqlvars = 0;

      return sqlvars;
   }


}
