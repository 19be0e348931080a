package app.expression;

import android.util.SparseArray;
import android.util.Xml;
import app.cache.store.CacheManager;
import app.client.ClientManager;
import app.client.SyncSession;
import app.command.element.CommandFactory;
import app.command.element.DataviewCommand;
import app.common.CommonUtils;
import app.core.client.expression.ExpressionDict;
import app.core.client.expression.LocaleFunctions;
import app.common.FieldType;
import app.common.Logger;
import app.common.TextUtils;
import app.connection.RetryErrorHandler;
import app.connection.SilentErrorHandler;
import app.data.query.FormControl;
import app.data.query.RecordTree;
import app.data.query.TableForm;
import app.data.view.BlobType;
import app.data.view.BlobVector;
import app.data.view.DecimalNumber;
import app.dataview.OperationCode;
import app.event.RTEvent;
import app.field.FieldDefinition;
import app.command3.FileUtil;
import app.gui.subform.RefreshMode;
import app.gui.subform.Task;
import app.http.RequestCallback;
import app.server.session.PendingKeyCleaner;
import app.server.session.ServerSession;
import app.task.schedule.BaseTask;
import com.prirara.java.elemnts.Holder;
import com.torrazo.unipaas.management.gui.Form;
import com.torrazo.unipaas.management.gui.NodeTree;
import com.torrazo.unipaas.management.gui.ValueFormatter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import app.common.TextWidth;
import app.command3.ConversionException;
import app.data.view.Field;
import app.field.DataView;
import app.mobile.client.expression.ExpressionCompiler;
import app.field.Record;
import app.user.UserDetails;
import app.bridge.RuntimeFacade;
import app.command3.InstanceKeyBuilder;
import app.common.FieldTypeChecks;
import app.common.MessageCatalog;
import app.data.view.RowOperation;
import app.gui.subform.DataManager;
import app.links.Operation;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter.DateParts;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import app.command.element.AddUserSortCommand;
import app.command.element.DataviewRefCommand;
import app.command.element.DbDeleteCommand;
import app.command3.ConfigValue;
import app.common.DeviceInfo;
import app.common.RtfParser;
import app.data.view.TaskField;
import app.engine.sort.SortEntry;
import app.cache.CacheStats;
import com.torrazo.unipaas.management.gui.ValueFormatter.TimeParts;
import java.util.Stack;
import app.common.JapaneseCalendar;
import app.command.element.SqlExecuteCommand;
import app.command3.Log2;
import app.command3.XmlProperties;
import app.common.FieldType2;
import app.common.TextEncoding;
import app.event.EventHandler;
import app.event.EventHandlerPosition;
import app.http.UrlCodec;
import app.links.ArgumentList;
import app.db.schema.DbField;
import app.task.schedule.TaskDescriptor;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.core.CoreApplication;
import java.lang.reflect.Method;

public class ExpressionEvaluator extends app.ui.expression.ExpressionEvaluator {
    private Character separators[] = {
        Character.valueOf(' '), Character.valueOf('\0')
    };

    private final String charsetName = "ExpressionEvaluator";

	private static int recursionDepth;
    private String name;
    private LocaleFunctions localeFunctions;
    private ExpressionCompiler compiler;

    private static int instanceCount = 0;

    /**
     * Thrown when two values cannot be compared. The carried FieldType becomes the result type
     * when min/max evaluation gives up (see opcodes 79/80).
     */
    public static class EvaluationException extends Exception {
        private FieldType error = FieldType.NONE;

        public EvaluationException(FieldType error) {
            this.error = error;
        }

        protected FieldType getError() {
            return error;
        }
    }

    /**
     * Ids of the file attributes that getFileInfo can return; the numeric argument picks one
     * through fromId.
     */
    private static enum FileInfoField {
        FI_Name(1),
        FI_Path(2),
        FI_FullName(3),
        FI_Attributes(4),
        FI_Size(5),
        FI_CDate(6),
        FI_CTime(7),
        FI_MDate(8),
        FI_MTime(9),
        FI_ADate(10),
        FI_ATime(11);

        private static SparseArray<FileInfoField> lookup;

        /**
         * Enum constructors run before static field initializers, so the map cannot be built in a
         * field initializer: the constructor would see null. It is created lazily on first use
         * instead.
         */
        private static SparseArray<FileInfoField> getCache() {
            if (lookup == null) {
                synchronized (FileInfoField.class) {
                    if (lookup == null) {
                        lookup = new SparseArray<FileInfoField>();
                    }
                }
            }
            return lookup;
        }

        /**
         * Each constant registers its own id while the enum class is being initialized.
         */
        FileInfoField(int value) {
            getCache().put(value, this);
        }

        /**
         * Returns null for an id that no constant declares.
         */
        public static FileInfoField fromId(int value) {
            return getCache().get(value);
        }
    }

    /**
     * Pairs an offset with a value. The offset defaults to 0 when only the value is given.
     */
    private class IndexedValue {
        public int offset = 0;
        public int value;

        public IndexedValue() {}

        public IndexedValue(int value) {
            this.value = value;
        }

        public IndexedValue(int offset, int value) {
            this.value = value;
            this.offset = offset;
        }
    }

    /**
     * Reads operators and operands from a compiled expression buffer.
     */
    public static class ByteReader {
        /**
         * Holds one byte per element; negative entries are mapped to 0..255 with 256 + b on every
         * read.
         */
        private short[] bytes;
        private boolean bigEndian = true;
        private boolean toggleAllowed;
        private boolean toggled;
        private int pos;

        public ByteReader(short[] expression, boolean toggleAllowed) {
            // Copies the caller's array element by element, so later changes to the caller's array
            // do not affect reads.
            this.bytes = new short[expression.length];
            for (int i = 0; i < expression.length; ++i)
                this.bytes[i] = expression[i];
            this.toggleAllowed = toggleAllowed;
            // Byte order is taken from the HTTP manager, so the same buffer reads differently per
            // connection setting.
            this.bigEndian = !ClientManager.getInstance().getEnvironment().isLowHigh();
        }

        private void skipDword() {
            this.pos += 4;
        }

        public int readByte() {
            // Maps a signed byte to its unsigned value, e.g. -1 becomes 255.
            int b = (bytes[pos] >= 0) ? bytes[pos] : 256 + bytes[pos];
            pos += 1;
            return b;
        }

        public int readShort() {
            int b1, b2;
            b1 = (bytes[pos] >= 0) ? bytes[pos] : 256 + bytes[pos];
            pos += 1;
            b2 = (bytes[pos] >= 0) ? bytes[pos] : 256 + bytes[pos];
            pos += 1;
            // When bigEndian is set, the two bytes are passed to joinShorts in reverse read order.
            return bigEndian ? joinShorts((short) b2, (short) b1) : joinShorts((short) b1, (short) b2);
        }

        public int readInt() {
            int b1, b2, b3, b4;
            b1 = (bytes[pos] >= 0) ? bytes[pos] : 256 + bytes[pos];
            pos += 1;
            b2 = (bytes[pos] >= 0) ? bytes[pos] : 256 + bytes[pos];
            pos += 1;
            b3 = (bytes[pos] >= 0) ? bytes[pos] : 256 + bytes[pos];
            pos += 1;
            b4 = (bytes[pos] >= 0) ? bytes[pos] : 256 + bytes[pos];
            pos += 1;
            // Same rule as readShort: the byte order passed to packBytes is reversed when
            // bigEndian is set.
            return bigEndian ? packBytes(b4, b3, b2, b1) : packBytes(b1, b2, b3, b4);
        }

        public int readUShort() {
            // Picks which of the two bytes is the high byte: pos+1 when bigEndian, otherwise pos.
            int ms = bigEndian ? 1 : 0;
            int ls = 1 - ms;
            // Example: bytes {0x12, 0x34} give 0x3412 when bigEndian and 0x1234 otherwise.
            int b1 = ((bytes[pos + ms] >= 0 ? bytes[pos + ms] : 256 + bytes[pos + ms]) << 8) | 
                     (bytes[pos + ls] >= 0 ? bytes[pos + ls] : 256 + bytes[pos + ls]);
            pos += 2;
            return b1;
        }

        protected boolean isToggled() {
            return toggled;
        }

        protected void clearToggle() {
            // Toggle state changes only when toggleAllowed was set at construction; otherwise
            // calls are ignored.
            if (toggleAllowed)
                toggled = false;
        }

        protected void setToggle() {
            if (toggleAllowed)
                toggled = true;
        }

        /**
         * Skips the current operator together with all of its operands.
         */
        public void skipOperands() {
            // Counts operators still to skip; variadic operators add their operand counts, so
            // nested operands are walked without recursion.
            int opCnt = 1;
            while (opCnt > 0) {
                --opCnt;
                int operatorCode = readOpcode();
                int len;

                switch (operatorCode) {
                case 1:
                case 2:
                    pos += 6;
                    break;
                case 3:
                case 4:
                    // Two length-prefixed blocks: the first length counts two-byte units, the
                    // second counts single bytes.
                    len = readInt();
                    pos += len * 2;
                    len = readInt();
                    pos += len;
                    break;
                case 5:
                case 6:
                case 7:
                case 10:
                case 12:
                case 243:
                    len = readShort();
                    pos += len;
                    break;
                case 8:
                    pos += 2;
                    break;
                case 9:
                case 11:
                case 165:
                    len = readShort();
                    pos += len;
                    len = readShort();
                    pos += len;
                    break;
                case 236:
                    pos += 6;
                    break;
                case 485:
                case 495:
                    len = readShort();
                    pos += len;
                    break;
                default:
                    // Other operators carry no inline data, only sub-operators; a negative
                    // operandSize means the count is stored in the next byte.
                    int opndNum = ExpressionDict.OPERATORS[operatorCode].operandCount;
                    if (opndNum < 0)
                        opndNum = readByte();
                    opCnt += opndNum;
                    break;
                }
            }
        }

        public int readOpcode() {
            // Every opcode takes 2 bytes followed by a 4-byte field that is always skipped, so
            // each read advances pos by 6.
            short[] operator = {bigEndian ? bytes[pos] : bytes[pos + 1],
                    bigEndian ? bytes[pos + 1] : bytes[pos]};
            int op = ((operator[1] >= 0 ? operator[1] : 256 + operator[1]) << 8) | 
                     (operator[0] >= 0 ? operator[0] : 256 + operator[0]);
            pos += 2;
            skipDword();
            return op;
        }

        public String readString(int len, boolean isStep, boolean isWide) {
            byte[] wbuf;
            String res;

            if (isWide == false) {
                char[] abuf;
                // Converts the whole buffer even though only len chars starting at pos are kept.
                abuf = new char[bytes.length];
                for (int i = 0; i < bytes.length; ++i)
                    abuf[i] = (bytes[i] >= 0) ? (char) bytes[i] : (char) (256 + bytes[i]);
                res = new String(abuf, pos, len);
            } else {
                // Wide strings use two bytes per character, so len is doubled and pos also moves
                // by twice the character count.
                len *= 2;
                wbuf = new byte[len];
                int beg, end, step;
                beg = pos;
                end = pos + len;
                step = bigEndian ? 1 : 2;

                for (int i = pos; i < end; i += step) {
                    if (!bigEndian) {
                        wbuf[i - beg + 0] = (byte) bytes[i + 1];
                        wbuf[i - beg + 1] = (byte) bytes[i + 0];
                    } else
                        wbuf[i - beg + 0] = (byte) bytes[i + 0];
                }

                try {
                    res = (len != len / 2) ? new String(wbuf, 0, len, "UTF-16LE") : new String(wbuf, "ISO_8859_1");
                } catch (Exception e) {
                    Logger.getInstance().logException(e);
                    res = "";
                }
            }
            // Position advances only when isStep is set, so callers can peek at data without
            // consuming it.
            if (isStep)
                pos += len;
            return res;
        }

        public DecimalNumber readBytes(int len, boolean isStep) {
            // Position advances only when isStep is set, as in readString.
            DecimalNumber v = new DecimalNumber(bytes, pos, len);
            if (isStep == true)
                pos += len;
            return v;
        }
    }

  private enum DataType {
    CHAR ('1'),
    SHORT ('2'),
    LONG ('4'),
    FLOAT ('F'),
    DOUBLE ('8'),
    VOID ('0'),
    STRING ('A'),
    BOOLEAN ('B');
    private char code ; 
    
    /**
     * Maps each one-character type code to its constant; SparseArray keys are ints, so the char
     * code is stored as its int value.
     */
    private static SparseArray<DataType> lookup ;
    
    DataType(char value) { 
      code = value ;
      // Enum constructors run before static initialisers, so the map is created lazily here; a
      // plain static initialiser on the field would still be null when the first constant
      // registers itself.
      getLookup().put(value, this) ; 
    }
    
    private static SparseArray<DataType> getLookup() {
      if (lookup == null) {
        synchronized(DataType.class) {
          if (lookup == null) lookup = new SparseArray<DataType>() ;
        }
      }
      return lookup; 
    }
    
    public Class<?> toJavaClass() {
      switch (code) {
      case '0' :   return void.class ;
      case '1' :   return char.class ;
      case '2' :   return short.class ;
      case '4' :   return int.class ;
      case '8' :   return double.class ;
      case 'F' :   return float.class ;
      case 'A' : return String.class;
      case 'B' : return boolean.class; 
      default : return null ;
      }
    }
    
    public Object readValue(ExpressionValue ev) {
      switch (code) {
      // An empty text throws StringIndexOutOfBoundsException here; only the first character is
      // used.
      case '1' : return ev.getText().charAt(0) ;
      // The int value is truncated to 16 bits, so 70000 becomes 4464.
      case '2' : return (short)ev.getNumericValue().intValue() ;
      case '4' : return ev.getNumericValue().intValue() ;
      case '8' : return ev.getNumericValue().toDouble() ; 
      case 'F' : return (float)ev.getNumericValue().toDouble() ; 
      case 'A' : return ev.getText() ;
      case 'B' : return ev.getBoolValue() ; 
      default : return null ;
      }
    }
    
    public void writeValue(Object value, ExpressionValue ev) {
      switch (code) {
      case '1' : 
        ev.setType(FieldType.UNICODE);
        ev.setText(Character.toString((Character)value)) ; break;
        
      // Both short and int expect an Integer argument; a Short passed here fails the cast with
      // ClassCastException.
      case '2' :
      case '4' :
        ev.setType(FieldType.NUMERIC);
        DecimalNumber dn = new DecimalNumber() ;
        dn.setInt((Integer)value);
        ev.setNumericValue(dn) ; break;
        
      // Both float and double cast the value to Double, so a Float argument fails the cast.
      case '8' :  
      case 'F' :   
        ev.setType(FieldType.NUMERIC);
        ev.setNumericValue(DecimalNumber.fromDouble((Double)value) );break;
      
      case 'A' :
        ev.setType(FieldType.UNICODE);
        ev.setText((String)value); break ;

      case 'B' :
        ev.setType(FieldType.BOOLEAN);
        ev.setBoolValue((Boolean)value); break ;
      
      // There is no break, so execution falls into the default case, which does nothing more.
      case '0' : ev.setType(FieldType.NONE);
      
      default : break; 
      }
    }
    
    /**
     * Returns null for any code that is not one of the eight constants.
     */
    public static DataType fromCode(char code) {
      return getLookup().get(code) ;
    }
    
  }

   /**
    * Reads one operand whose layout depends on the operator code; the reader must be placed right
    * after the code, and each case consumes exactly its own bytes so the next operand starts at
    * the right place. Unknown codes consume nothing and return an untyped value.
    */
   private ExpressionValue readOperand(ByteReader reader, int operator) {
      ExpressionValue result = new ExpressionValue();

      switch (operator) {
         case 1: {
            final int taskTag = reader.readUShort();
            final int varNumber = reader.readInt();
            // Variable numbers in the stream are 1-based while the context indexes fields from 0.
            FieldDefinition def = (FieldDefinition) context.getField(taskTag, varNumber - 1);
            result.setType(def.getType());
            // Vector blobs ignore the field's null-allowed setting, so their null flag follows
            // isNullValue alone.
            boolean nullAllowed = def.getType() == FieldType.BLOB_VECTOR ? true : def.isNullAllowed();
            result.setNullFlag(def.isValueNull() && nullAllowed);
            // The none flag mirrors the null flag as computed before the storage-code check below,
            // so it can stay set while the null flag is cleared.
            result.setNoneFlag(result.getNullFlag());
            String text = def.getValue(true);
            // A 'U' (unicode) field type keeps a non-null text from being treated as null even when the
            // field reports a null value.
            if (text != null && result.getNullFlag() && (def.getType() == FieldType.UNICODE))
               result.setNullFlag(false);
            // Values are read with the field's own type; a null text gives a null numeric value
            // for numeric, date and time, and leaves the boolean unset.
            switch (result.getType()) {
               case BLOB_VECTOR:
                  result.setVectorField(def);
                  // fall through to BLOB case
               case BLOB:
                  result.setText(text);
                  // A blob with no text is marked null and not blob, so later operators need not
                  // test the text for null.
                  if (result.getText() == null) {
                     result.setNullFlag(true);
                     result.setBlobFlag(false);
                  } else
                     result.setBlobFlag(true);
                  break;
               case ALPHA:
               case UNICODE:
                  result.setText(text);
                  break;
               case NUMERIC:
               case DATE:
               case TIME:
                  result.setNumericValue(text != null ? new DecimalNumber(text) : null);
                  break;
               case BOOLEAN:
                  // setting boolean value only if the string is not null.
                  if (text != null)
                     result.setBoolValue(ValueFormatter.isTrueFlag(text));
                  break;
               default:
                  break;
            }
            break;
         }
         case 2: {
            final int taskTag = reader.readUShort();
            final int varNumber = reader.readInt();
            assignNumber(result, context.getRecordNumber(taskTag, varNumber), FieldType.NUMERIC);
            break;
         }
         case 165: {
            result.setNumericValue(reader.readBytes(reader.readShort(), true));
            // The length prefix must be read even though the string is discarded, or the reader
            // would stay misaligned.
            int numLen = reader.readShort();
            
            result.setType(FieldType.NUMERIC);
            // the encoded string that follows the number is read and ignored
            reader.readString(numLen, true, false /* freeString */);
            break;
         }
         case 5:
         case 6:
         case 7:
         // Codes 5, 6, 7 and 243 share one byte layout and differ only in the type assigned.
         case 243: {
            if (operator == 6)
               result.setType(FieldType.DATE);
            else if (operator == 7)
               result.setType(FieldType.TIME);
            else
               result.setType(FieldType.NUMERIC);

            result.setNumericValue(reader.readBytes(reader.readShort(), true));
            break;
         }
         case 485: {
            result.setType(FieldType.ALPHA);
            // The first string is consumed only to advance the reader; its content is not kept.
            reader.readString(reader.readInt(), true, true);
            result.setText(reader.readString(reader.readInt(), true, false));
            break;
         }
         case 3:
         case 4: {
            result.setType(FieldType.UNICODE);
            result.setText(reader.readString(reader.readInt(), true, true /* freeText */));
            // the encoded string that follows the text is read and ignored
            reader.readString(reader.readInt(), true, false /* freeString*/);
            break;
         }
         case 8: {
            result.setType(FieldType.BOOLEAN);
            // Only a stored 1 counts as true; any other value gives false.
            result.setBoolValue(reader.readShort() == 1 ? true : false);
            break;
         }
         case 236: {
            // The task tag is read only to skip it; the link record number needs just the variable
            // number.
            reader.readUShort();
            final int varNumber = reader.readInt();
            assignNumber(result, context.getLinkRecordNumber(varNumber), FieldType.NUMERIC);
            break;
         }
         default:
            break;
      }
      return result;
   }

   private void assignNumeric(ExpressionValue result, ExpressionValue ev) {
      result.setType(FieldType.NUMERIC);
      if (ev.getText() == null) {
         setTypeAndClear(result, FieldType.NUMERIC);
      } else {
         // The value is cleared first so that an encoding failure leaves an empty number rather
         // than none.
         result.setNumericValue(new DecimalNumber());
         result.getNumericValue().clear();
         // At most 20 characters are used, so "12345678901234567890123" keeps only its first 20.
         int copyLength = Math.min(ev.getText().length(), 20);
         try {
            result.setNumericValue(new DecimalNumber(CommonUtils.toShortArray(ev.getText().getBytes(Xml.Encoding.UTF_8.toString())), 0, copyLength));
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }
      }
   }

   private void setRecordText(ExpressionValue evaluated, ExpressionValue symValue) {
	   String text;
	   int taskIndex = symValue.getNumericValue().intValue();
	   
	   // Index 500000 is accepted beside the 0 to task-count range, which excludes the count
	   // itself.
	   if(((taskIndex >= 0) && (taskIndex < context.getTaskCount(false))) || (taskIndex == 500000)) {
		
		   Task task = (Task)getTaskByGeneration(taskIndex);
	   
	       if (task != null && task.isOpened() && !task.isMainProgram())
	       {
	           text = task.getPublicName();
	       }
	       else
	    	   text = "NULL";   
	   }
	   else {
		   text = "NULL";   
	   }
   
	   evaluated.setType(FieldType.ALPHA);
	   evaluated.setText(text);
   }

	private SyncSession getSession() {
		return context.getDataSource();
	}

   /**
    * Returns false unless a task is found at the index; the reset command then runs synchronously
    * before true is set.
    */
   private void resetUserRange(ExpressionValue evaluated, ExpressionValue symValue) {
      evaluated.setType(FieldType.BOOLEAN);
      
      int taskIndex = symValue.getNumericValue().intValue();
      if(((taskIndex >= 0) && (taskIndex < context.getTaskCount(false))) || (taskIndex == 500000)) {
         Task task = (Task)getTaskByGeneration(taskIndex);
         if(task != null) {
            DataviewCommand command = CommandFactory.createWithCode(task.getTaskTag(), OperationCode.RESET_USER_RANGE);
            task.getCommandProcessor().execute(command);
            evaluated.setBoolValue(true);
         }
      }
   }

   private static String truncate(String str) {
		// Strings are cut to at most 99 characters; shorter strings keep their length.
		return TextUtils.truncate(str, Math.min(str.length(), 99)); 
   }

   private void checkAccess(ExpressionValue evaluated, ExpressionValue symValue) {
      evaluated.setType(FieldType.BOOLEAN);
      evaluated.setBoolValue(ClientManager.getInstance().getEventPump().isAllowed(context.getCompIdx(), symValue.getNumericValue().intValue()));
   }
   
   /**
    * Replaces interval characters of the string from the 1-based start with the replacement; any
    * null argument gives a cleared UNICODE result.
    */
   private void overlay(ExpressionValue evaluated, ExpressionValue string, ExpressionValue replacemet, ExpressionValue startNumeric, ExpressionValue intervalNumeric) {
	   if (string.getText() == null || replacemet.getText() == null || startNumeric.getNumericValue() == null || intervalNumeric.getNumericValue() == null)
		   setTypeAndClear(evaluated, FieldType.UNICODE);
	   else {
		   copyAttribute(string, evaluated);
		   // string is in evaluated, replacement is in replacemet
		   
		   int interval = intervalNumeric.getNumericValue().intValue();
		   int start = startNumeric.getNumericValue().intValue();
		   
		   if(start < 1)
			   start = 1;
		   
		   // The interval is capped by both the replacement length and the text remaining from
		   // start, so "abcdef", "XY", start 3, interval 5 becomes interval 2 and gives "abXYef".
		   if(interval > replacemet.getText().length())
			   interval = replacemet.getText().length();
		   
		   if(start + interval - 1 > evaluated.getText().length())
		       interval = evaluated.getText().length() - start + 1;
		   // A start past the end gives a non-positive interval and leaves the copied string
		   // unchanged.
		   if(interval <= 0) return;

		   
		   // The tail after the replaced part is saved before the text is overwritten, then
		   // written back.
		   String endString = TextUtils.replaceSegment("", 0, evaluated.getText() , start + interval -1 , evaluated.getText().length() - start - interval + 1);
		   
		   evaluated.setText(TextUtils.replaceSegment (
		   							evaluated.getText(),
		   							start - 1,
		   							replacemet.getText(),
		   							0,
		   							interval));
		   
		   evaluated.setText(TextUtils.replaceSegment(
		   							evaluated.getText(), 
		   							start + interval -1, 
		   							endString, 
		   							0,  
		   							evaluated.getText().length() - start - interval + 1));
		   
		   //insert spaces
	       if(interval - replacemet.getText().length() > 0) {		   
	           evaluated.setText(TextUtils.insertChars(evaluated.getText(), start + replacemet.getText().length() - 1, ' ', interval - replacemet.getText().length()));
	       }
	   }	   
   }

   private void callIndexed(ExpressionValue evaluated, ExpressionValue symValue) {
      assignTimePart(evaluated, symValue.getNumericValue(), 2);
   }
   
   private void fetchUserInput(ExpressionValue evaluated, ExpressionValue symValue) {
      evaluated.setType(FieldType.ALPHA);
		ServerSession current = ServerSession.getInstance();
		// The handler is installed before the cached value is resolved and removed at the end, so
		// it applies only to this call, also when an exception is logged.
		current.setHandler(new PendingKeyCleaner());
	   String url = current.resolveCachedValue(evalTrimmedText(symValue), getContext(), true);
		String response = "";
		try {
			// When the handler is enabled, stored keys are removed and no request is sent; the
			// path is built from the empty response.
			if (current.getHandler().isEnabled()) {
				current.getHandler().removeStoredKeys();
				response = CacheManager.getEncodedCachePath(response);
			} else {
				// Without a URL nothing is sent and the result stays empty.
				if (!com.prirara.java.elemnts.TextUtils.isNullOrEmpty(url)) {
					current.sendAsyncRequest(url);
					response = CacheManager.getEncodedCachePath(url);
				}
			}
      } catch (Exception ex) {
			Logger.getInstance().logErrorDetailed(ex.getMessage());
		}
		evaluated.setText(response);
		current.setHandler(null);
   }

   private void evaluateAll(ExpressionValue evaluated, ExpressionValue [] args) {
      evaluated.setType(FieldType.BOOLEAN);
      evaluated.setBoolValue(addFieldConstraint(args, true));
   }

   private void resetUserSort(ExpressionValue evaluated, ExpressionValue symValue) {
      evaluated.setType(FieldType.BOOLEAN);

      int taskIndex = symValue.getNumericValue().intValue();
      if(((taskIndex >= 0) && (taskIndex < context.getTaskCount(false))) || (taskIndex == 500000)) {
         Task task = (Task)getTaskByGeneration(taskIndex);
         if(task != null) {
            DataviewCommand command = CommandFactory.createWithCode(task.getTaskTag(), OperationCode.RESET_USER_SORT);
            task.getCommandProcessor().execute(command);
            evaluated.setBoolValue(true);
         }
      }
   }

   private void evaluateAny(ExpressionValue evaluated, ExpressionValue [] args) {
      evaluated.setType(FieldType.BOOLEAN);
      evaluated.setBoolValue(addFieldConstraint(args, false));
   }
   
   private void computeSoundex(ExpressionValue evaluated, ExpressionValue string) {
    // Letter codes indexed A to Z; a 0 code and any character other than A to Z are skipped after
    // the first position.
    char [] table = {'0','1','2','3','0','1','2','0','0','2','2','4','5','5','0','1','2','6','2','3','0','1','0','2','0','2'};

    if (string.getText() == null) {
      setTypeAndClear(evaluated,FieldType.ALPHA);
      return;
    }
    evaluated.setType(FieldType.ALPHA);
    // The "0000" start pads short results, so "Lee" gives "L000"; insertChar places each code at
    // the current length.
    evaluated.setText("0000");
	int j=0;
	char last = ' '; // not a number
    int resultLength=0;
    while (j < string.getText().length()) {
      char c = Character.toUpperCase(string.getText().charAt(j));
	  char current='0';
       if(c >= 'A' && c <= 'Z'){
	   	current = table[c-'A'];
	   }

      if (j == 0) {
         // The first character is kept as written in upper case, even when it is not a letter.
         evaluated.setText(insertChar(evaluated.getText(),resultLength,c)); // the first letter is inserted regardless its number
         resultLength++;
      } else {
    	  // Equal codes next to each other are written once, and last follows skipped letters too,
    	  // so a zero-code letter between two equal codes lets the second be written again.
    	  if (current > '0' && current != last) {
    		  evaluated.setText(insertChar(evaluated.getText(),resultLength,current));
    		  resultLength++;
    		  // Stops once the letter and three digits are written.
    		  if (resultLength > 3)
    			  return;
    	  }
      }
      last = current;
      j++;
    }
  }

   private void joinList(ExpressionValue evaluated, ExpressionValue path, ExpressionValue delimiter, ExpressionValue deep) {
      String pathAsString = readBlobText(path);

      ArrayList<String> list = FileUtil.listFilesWithPatterns(pathAsString, readBlobText(delimiter), deep.getBoolValue());   
      String stringResult = null;
      if (list.size() > 0) {
          BlobVector bv =
        		  new BlobVector(
        			  FieldType.ALPHA,
        			  BlobType.ansiCode,
        			  "",
        			  true,
        			  true,
        			  261L);
    	  for (int i = 0; i < list.size(); i++) {
    		  String item = stripPrefix(pathAsString, list.get(i));
    		  // Vector cells are 1-based; a null item is stored as a null cell.
    		  bv.setValue(i + 1,  item, (item == null));
    	  }
    	  stringResult = bv.toString();    	  
      }
      
      evaluated.setType(FieldType.BLOB_VECTOR);
      evaluated.setText(stringResult);
      // An empty file list gives a null vector result instead of an empty vector.
      if (stringResult == null)
         evaluated.setNullFlag(true);
      
   }

   private void getSubformType(ExpressionValue evaluated, ExpressionValue symValue) {
      RefreshMode refresh = RefreshMode.NO_SUBFORM;
      
      int taskIndex = symValue.getNumericValue().intValue();
      if(((taskIndex >= 0) && (taskIndex < context.getTaskCount(false))) || (taskIndex == 500000)) {
         Task task = (Task)getTaskByGeneration(taskIndex);
         if((task != null) && task.isSubform())
            refresh = task.getRefreshMode();
   }
   
      assignNumber(evaluated, refresh.getCode(), FieldType.NUMERIC);
   }

   private void deleteSubstring(ExpressionValue evaluated, ExpressionValue string, ExpressionValue startNumeric, ExpressionValue intervalNumeric) {
	   if (string.getText() == null || startNumeric.getNumericValue() == null || intervalNumeric.getNumericValue() == null)
		   setTypeAndClear(evaluated, FieldType.UNICODE);
	   else {
		   copyAttribute(string, evaluated);
		   // The start is made 0-based and clamped into the text, so it never passes the end.
		   int start = startNumeric.getNumericValue().intValue() - 1;
		   
		   if(start < 0 )
			   start = 0;
		   if(start > evaluated.getText().length())
			   start = evaluated.getText().length();
		   
		   int interval = intervalNumeric.getNumericValue().intValue();
		   
		   if(start + interval > evaluated.getText().length())
			   interval = evaluated.getText().length() - start;
		   if(interval <= 0 ) return;
		   
		   // Copies the text after the removed part over the removed part; "abcdef", start 2,
		   // interval 3 gives "aef".
		   evaluated.setText(TextUtils.replaceSegment (
				   			evaluated.getText(), 
				   			start, 
				   			evaluated.getText(), 
				   			start + interval,
				   			evaluated.getText().length() - start));
	   }
   }

   private void getFieldValue(ExpressionValue evaluated, ExpressionValue symValue) {
	   String text;
	   int taskIndex = symValue.getNumericValue().intValue();
	   
	   if(((taskIndex >= 0) && (taskIndex < context.getTaskCount(false))) || (taskIndex == 500000)) {
		
		   Task task = (Task)getTaskByGeneration(taskIndex);
	   
	       if (task != null) {
	           text = task.getName();
           } else {
	    	   text = "NULL";   
           }
      } else {
		   text = "NULL";   
      }
   
	   evaluated.setType(FieldType.ALPHA);
	   evaluated.setText(text);		
   }

   private void setClientSessionAttribute(ExpressionValue key, ExpressionValue value, ExpressionValue evaluated) {
        evaluated.setBoolValue(false);
        evaluated.setType(FieldType.BOOLEAN);

        // An empty key is ignored; the result then stays false without a log entry.
        if (!"".equals(key.getText())) {
           if (key.getText().equals("EnableCommunicationDialogs")){
              //expect boolean value
              if (value.getType() == FieldType.BOOLEAN) {
                  // True registers a handler that retries on communication errors and false one
                  // that stays silent.
                  RequestCallback handler = value.getBoolValue() ? new RetryErrorHandler(): new SilentErrorHandler();
                  app.cache.CacheManager.getInstance().register(handler);
                  evaluated.setBoolValue(true);
              } else
                  Logger.getInstance().logErrorDetailed("Invalid attribute for EnableCommunicationDialogs key in ClientSessionSet()");
           } else
               Logger.getInstance().logErrorDetailed("Invalid Key in ClientSessionSet()");
        }
    }

   private void getCommunicationMode(ExpressionValue evaluated, ExpressionValue symValue) {
      int taskIndex = symValue.getNumericValue().intValue();
      // Out of range, the text is left as it was; only the type is set.
      if(((taskIndex >= 0) && (taskIndex < context.getTaskCount(false))) || (taskIndex == 500000)) {
         BaseTask task = (Task)getTaskByGeneration(taskIndex);
         if (task != null)
            evaluated.setText(task.isMainProgram()? "MC" : "C");
         else
            evaluated.setText(" ");
      }
      evaluated.setType(FieldType.ALPHA);
   }

   private void getRecordPart(ExpressionValue evaluated, ExpressionValue symValue) {
	   evaluated.setType(FieldType.UNICODE);
	   evaluated.setText("");
	   
	   if (symValue.getNumericValue() != null) {
		   int linePosition = symValue.getNumericValue().intValue();
           Holder<Integer> memoLineIndex=new Holder<Integer>(0);
	       // The line position is 1-based; the holder is filled by the lookup and not read here.
	       FormControl control = (FormControl) context.getControlAt(linePosition -1);
		   if (control != null) {
			   if (control.hasGuiControl())
				   evaluated.setText(app.bridge.ClientManager.getControlValue(control));
		   }
	   }
   }

   private void encodeField(ExpressionValue encodeString, ExpressionValue encodedString) {
	   encodedString.setType(FieldType.ALPHA);
	   encodedString.setText("");
       String input = encodeString.getText();
       // An empty input gives a cleared value, not an encoded empty string.
       if (com.prirara.java.elemnts.TextUtils.isNullOrEmpty(input))
          setTypeAndClear(encodedString, FieldType.ALPHA);
       else {
       	   encodedString.setText(app.client.SyncSession.encode(input));
       }
   }
   
   private void getRecordPartAlt(ExpressionValue evaluated, ExpressionValue symValue) {
	   evaluated.setType(FieldType.UNICODE);
	   evaluated.setText("");		

	   if (symValue.getNumericValue() != null) {
		   int linePosition = symValue.getNumericValue().intValue();
           Holder<Integer> memoLineIndex=new Holder<Integer>(0);
	       FormControl control = (FormControl) context.getControlAt(linePosition -1);
		   if (control != null) {
			   if (control.hasGuiControl())
				   evaluated.setText(app.bridge.ClientManager.getSelectedText(control));
		   }
	   }
   }

   private void insertRecord(ExpressionValue key, ExpressionValue evaluated) {
	   FormControl defaultControl = null;
       RTEvent evt = null;
	   Form form = (TableForm) context.getForm();
	   evaluated.setType(FieldType.BOOLEAN);
	   evaluated.setBoolValue(false);
       RecordTree zorder = null;
       if(null != form ) {
           zorder = (RecordTree) form.getNodeTree();
           defaultControl = (FormControl) form.getDefaultControl();
           // The key must be found in the z-order, and the control allow a change, before event
           // 1005 is queued; true then means only that the event was queued.
           if( null != zorder && defaultControl.canGetFocus(false)) {
                int index = zorder.search(key.asString(),key.getNullFlag(),key.getType());
                if( index != -1) {
                    evt = new RTEvent(defaultControl, index);
                    evt.initInternal(1005);
                    evaluated.setBoolValue(true);
                    ClientManager.getInstance().getEventPump().addEvent(evt);
                }
           }
       }
	}
		
   private void extractNthToken(ExpressionValue values, ExpressionValue sourceString, ExpressionValue nExp, ExpressionValue delimiter) {
        if (sourceString.getText() == null || nExp.getNumericValue() == null || delimiter.getText() == null) {
            setTypeAndClear(values, FieldType.UNICODE);
            return;
        }
        String currentToken;
        tokenSearch: {
           // Trailing separators are trimmed from the delimiter; a delimiter made only of them
           // returns the whole string for token 1 and empty otherwise.
           if (!com.prirara.java.elemnts.TextUtils.isNullOrEmpty(sourceString.getText()) && delimiter.getText().length() > 0) // there's delimiter...
           {
              StringBuilder sb = new StringBuilder(sourceString.getText().length() + 2);
              int tokensCount = nExp.getNumericValue().intValue();
              if (tokensCount > 0) {
                 String delimiterTrimmed = com.prirara.java.elemnts.TextUtils.trimTrailing(delimiter.getText(), separators);
                 sb.append(sourceString.getText());
                 if (delimiterTrimmed.length() != 0) { // in case it doesn't consists of spaces only
                    currentToken = sb.toString();
                    String token = "";
                    int i = 0;
                    // Each pass cuts one token and its delimiter from the front; for "a,b,c" with
                    // token 2 the loop ends holding "b".
                    while (i < tokensCount) {
                       token = TextUtils.substringFrom(currentToken, delimiterTrimmed);
                       if (token != null) {
                          token = currentToken.substring(0, currentToken.length() - token.length());
                          currentToken = currentToken.substring(token.length() + delimiterTrimmed.length());
                          i++;
                          continue;
                       }
                       // When the delimiter runs out just before the wanted token, the remaining
                       // text is that last token; any earlier end gives the last token cut.
                       if (i == tokensCount - 1) // get the last one...
                          break tokenSearch;
                       break;
                    }
                    currentToken = token;
                 } else if (tokensCount == 1) { // in case the delimiter consists of spaces only...
                    currentToken = sb.toString();
                 } else {
                    currentToken = "";
                 }
              } else {
                 currentToken = "";
              }
           } else {
              currentToken = "";
           }
        }
        if (currentToken != null) {
           values.setType(FieldType.UNICODE);
           values.setText(currentToken);
        } else {
           values.setType(FieldType.UNICODE);
           values.setText("");
        }

        // if delimiter is empty and number of tokens is 1  then return the whole supplied string
        int tokensCount = nExp.getNumericValue().intValue();
        // An empty delimiter with token 1 returns the whole source text.
        if (!com.prirara.java.elemnts.TextUtils.isNullOrEmpty(sourceString.getText()) && delimiter.getText().length() == 0 &&  
               tokensCount == 1) {
           values.setType(FieldType.UNICODE);
           values.setText(sourceString.getText());
        }
    }

	private void getNodeName(ExpressionValue symValue, ExpressionValue evaluated) {
		FormControl defaultControl = null;
		String nodeName = null; 
		boolean nullFlag = true;
		Form form = (TableForm)context.getForm();
		int param = symValue.getNumericValue().intValue();
		if(null != form ) {
			NodeTree zorder = form.getNodeTree();
			defaultControl = (FormControl)form.getDefaultControl();
			if( null != zorder ) {
				int index = form.getCurrentRow();
				// Climbs param parents from the current node, stopping at the root; a remainder of
				// 0 gives the node text and 1 the node value.
				while((param > 0) && (zorder.getParentIndex(index) != -1)){
					index = zorder.getParentIndex(index);
					param --;	
				}
				if( param == 0) {
					nodeName = defaultControl.setLinkedParentIndex(index);
					nullFlag = ((FormControl)form.getDefaultControl()).selectRadio(index);
				} else if( param == 1) {
					nodeName = defaultControl.setIndex2(index);
					nullFlag = ((FormControl)form.getDefaultControl()).hasActiveProp(index);
				}
			}
		}
		// Any other remainder, or no form, gives a cleared NONE result.
		if( null != defaultControl && null !=  nodeName) {
	          assignValue(evaluated, defaultControl.getBoundField().getType(),nodeName, null);
	          evaluated.setNullFlag(nullFlag);
        } 
        else
           setTypeAndClear(evaluated, FieldType.NONE);
	}

    //------------------------------- Functions implementation ----------------------------

    private void compute_check_digit(ExpressionValue resultValue, ExpressionValue operandValue, ExpressionValue digit) {

    	char[] weight = {};	// check digit weight
    	int kind;		// algorithm kind

    	char digitValue = 0;
    
    	if ((operandValue.getText() != null) && (digit.getNumericValue() != null)) {
    				
    		kind = digit.getNumericValue().intValue();
    		
            switch (kind) {
            case 0:
            	// kind 0 - Double algorithm, add digits
            	int factor = 2;
            	int chipIndex = 0;
            	for (int index = operandValue.getText().length(); index >= 1; index--) {

            		int currentChip = parseDecimal(operandValue.getText().substring(index - 1), 1) * factor;

                    chipIndex += currentChip + (currentChip > 9 ? 1 : 0);
                    factor = 3 - factor;
            	}
            	chipIndex = chipIndex % 10;
            	digitValue = (char) (0 != chipIndex ? (10 - chipIndex) : chipIndex);
               	break;
               	
            case 1:
            	// kind 1 - weighted digits and letters, modulo 11
            	chipIndex = 0;
            	for (int index = operandValue.getText().length(); index >= 1; index--) {

            		char character = weight[(operandValue.getText().length() - index) % 10];
            		char upper = Character.toUpperCase(operandValue.getText().charAt(index - 1));
            		String rest = operandValue.getText().substring(index - 1);

            		int chipValue;
            		if (TextWidth.isDigit(upper)) {
						chipValue = parseDecimal(rest, 1) * character;
            		} else if (!Character.isUpperCase(rest.charAt(0))) {
            			chipValue = 0;
					} else {
						chipValue = (rest.charAt(0) - 'A' + 1) * character;
					}

            		chipIndex += chipValue;
            	}
            	chipIndex = chipIndex % 11;
            	digitValue = (char) (0 != chipIndex ? (11 - chipIndex) : chipIndex);
               	break;
               	
            default:
            	digitValue = 0;
            }
    		
    		assignNumber(resultValue, digitValue, FieldType.NUMERIC);
    		
    	} else {
    		setTypeAndClear(resultValue, FieldType.NUMERIC);
    	}
    }

    private void get_record_num2(ExpressionValue resultValue, ExpressionValue taskRef) {
    		
    	long value = 0;

        int index = taskRef.getNumericValue().intValue();

        if ((index >= 0 && index < context.getTaskCount(false)) || index == 500000) {

        	BaseTask task = (Task)getTaskByGeneration(index);

            if (task != null) {
                value = Integer.parseInt(task.getTaskId());
            }
        }

        resultValue.setType(FieldType.NUMERIC);
        resultValue.setNumericValue(new DecimalNumber());
        resultValue.getNumericValue().setInt((int)value);
    }

    private void get_record_pos(ExpressionValue resultValue, ExpressionValue taskRef) {
    	int index;    	
    	int value = 0;
    	
    	if (taskRef.getNumericValue() != null) {
	    	index = taskRef.getNumericValue().intValue();
	        	    	
	        Task task = (Task)context.getCurrentTask();
	        
	    	if (index == 500000) {
	    		index = task.getRowIndexOffset(0, task.getRowCount() + 1);
	    	}
	    		        
	    	value = task.getGlobalFieldIndex(index - 1);
    	}    

        resultValue.setType(FieldType.NUMERIC);
        resultValue.setNumericValue(new DecimalNumber());
        resultValue.getNumericValue().setInt(value);
    }

    private void toupper(ExpressionValue resultValue, ExpressionValue srcValue) {

        resultValue.setType(FieldType.UNICODE);
        if (srcValue.getText() == null) {
            setTypeAndClear(resultValue, FieldType.UNICODE);
        } else {
            resultValue.setText(srcValue.getText().toUpperCase());
        }
    }

    private void get_field_name (ExpressionValue resultValue, ExpressionValue taskRef) {

        int index;
        Field field;

        resultValue.setType(FieldType.UNICODE);
        resultValue.setText("");

        if (taskRef.getNumericValue() != null) {
	        index = taskRef.getNumericValue().intValue();
	        field = getFieldAt(index);
        
	        if (field != null) {
	            resultValue.setText(field.getDisplayName());
	        }
        }
    }

    private void get_environment_value(ExpressionValue resultValue, ExpressionValue intValue) {

        int iValue = intValue.getNumericValue().intValue();

        resultValue.setType(FieldType.ALPHA);

        switch (iValue) {
        case 0:
            resultValue.setText(UserDetails.getInstance().getUserId());
            break;
        case 1:
            resultValue.setText(UserDetails.getInstance().getUserName());
            break;
        case 2:
            resultValue.setText(UserDetails.getInstance().getUserInfo());
            break;
        }
    }

    private void get_char_code(ExpressionValue resultValue, ExpressionValue srcValue) {

    	if (srcValue.getText() == null) {
            setTypeAndClear(resultValue, FieldType.NUMERIC);
        } else {
        	String szStr = srcValue.getText();

        	int value = (szStr.length() == 0) ? 
        			0 :
        			(int) (TextWidth.isMultibyte() ? 
        					TextWidth.firstByteValue(szStr) :
        					szStr.charAt(0));
            assignNumber(resultValue, value, FieldType.NUMERIC);
        }        
    }

    private void get_field_type(ExpressionValue resultValue, ExpressionValue taskRef) {
    	
    	Field field = null;
        int index;

        resultValue.setType(FieldType.ALPHA);

        if (taskRef.getNumericValue() == null) {
            setTypeAndClear(resultValue, FieldType.ALPHA);

        } else {

            index = taskRef.getNumericValue().intValue();
            
            try {		    	
		    	field = getFieldAt(index);

			} catch (Exception exception) {	
				Logger.getInstance().logException(exception);
				field = null;
			}
            
            if ((field == null) ) {
            	Logger.getInstance().logErrorDetailed("" + index);
            	resultValue.setText("");
            	return;
            }  

            resultValue.setText("" + typeToCode (field.getType()));
        }
    }

    private void get_current_file_name (ExpressionValue resultValue) {
  	    
    	RTEvent event = ClientManager.getInstance().getEventPump().getCurrentEvent();
    	
    	FormControl context = event.getContext();
    	
        resultValue.setText(((context != null) && !((event.getEventType() == 'I') && (event.getInternalId() > 1000) && (event.getInternalId() != 1008) && ((Task)context.getTaskRef()).getMode() != 'C')) ? context.getName() : "");
        resultValue.setType(FieldType.ALPHA);
    }

    private void get_record_cnt2(ExpressionValue resultValue, ExpressionValue taskRef) {

        int value = 0;
        int index;

        if (taskRef.getNumericValue() == null) { 
            setTypeAndClear(resultValue, FieldType.NUMERIC);

        } else {

	        index = taskRef.getNumericValue().intValue();
	
	        if ((index >= 0 && index < context.getTaskCount(false)) || index == 500000) {
	
	        	Task task = (Task) getTaskByGeneration(index);
	
	            if (task != null) {
	            	value = task.getRowIndexOffset(0, task.getRowCount() + 1);
	            }
	        }
	
	        assignNumber(resultValue, value, FieldType.NUMERIC);
        }
    }

    private void get_elapsed_time (ExpressionValue resultValue) {

        long lastTime = 0;
        int retryTime = 0;
        int retryDelay = ClientManager.getInstance().getEnvironment().getEnvCount(context.getCompIdx());
        if (retryDelay > 0) {
            lastTime = CommonUtils.getTimestamp() - ClientManager.getInstance().getLastTime();
            retryTime = (int) lastTime / 1000 / retryDelay;
        }

        resultValue.setNumericValue(new DecimalNumber());
        resultValue.setType(FieldType.NUMERIC);
        resultValue.getNumericValue().setInt((retryTime * retryDelay) * 10);
    }

    private void is_record_locked(ExpressionValue resultValue, ExpressionValue fldRefValue) {

        int index;
        boolean rc = false;
        
        if (null == fldRefValue.getNumericValue()) {
            setTypeAndClear(resultValue, FieldType.BOOLEAN);

        } else {

	        index = fldRefValue.getNumericValue().intValue();
	
	        // Find field by index
	
	        FieldDefinition field = getFieldAt(index);
	
	        resultValue.setType(FieldType.BOOLEAN);
	        resultValue.setBoolValue(false);
	
	        if (field != null) {
	            DataView dv;
	
	            int fldNum = field.getIndex();
	            Task task = (Task) field.getTask();
	            dv = (DataView) task.getDataView();
	
	            boolean isLocked = !(dv.getOriginalRec().isSameValue(dv.getCurrRecOrSaved(), fldNum));
	            rc = isLocked;
	
	            resultValue.setBoolValue(rc);
	        }
        }
    }

    private void calc_crc16 (ExpressionValue resultValue, ExpressionValue data, ExpressionValue kind)
    {
        resultValue.setType(FieldType.ALPHA);

        if (data.getText() == null || kind.getNumericValue() == null)
        {
            setTypeAndClear(resultValue, FieldType.ALPHA);
        }
        else
        {
            short crc = 0;
            int nKind;

            nKind = kind.getNumericValue().intValue();

            if (nKind == 0)
            {
                crc = calcCrc16(data.getText());
            }

            resultValue.setText("" + (char) (crc % 256) + (char) (crc / 256));
        }
    }

    private void get_record_name (ExpressionValue resultValue, ExpressionValue taskValue) {

        int index;

        if (taskValue.getNumericValue() == null) {
            setTypeAndClear(resultValue, FieldType.ALPHA);

        } else {
	
	        index = taskValue.getNumericValue().intValue();
	        FieldDefinition field = getFieldAt(index); 
            resultValue.setText((field != null) ? field.getName() : "");
            resultValue.setType(FieldType.ALPHA);
        }
    }

    private void round_num (ExpressionValue resultValue, ExpressionValue numValue, ExpressionValue typeValue) {

    	DecimalNumber operandValue = numValue.getNumericValue();
    	int type;    	
    	    	
    	if (operandValue == null || typeValue.getNumericValue() == null)
        {
            setTypeAndClear(resultValue, FieldType.NUMERIC);
        }
        else
        {
        	resultValue.setNumericValue(new DecimalNumber(operandValue));

        	type = typeValue.getNumericValue().intValue();    	    	
 	    	if (type < 0)
 		    	resultValue.getNumericValue().roundToPowerOfTen(-type);
 		    else
 		    	resultValue.getNumericValue().roundToDecimals(type);
 	        resultValue.setType(FieldType.NUMERIC);
        }
    }

    private static void get_data_type_name(ExpressionValue operandValue, ExpressionValue resultValue) throws Exception {

		FieldType encodedType;
		
		resultValue.setType(FieldType.ALPHA);
		resultValue.setNullFlag(false);
		encodedType = FieldType.NONE;
        
		if (operandValue.getNullFlag() && (operandValue.getInfo() != null)) {
			encodedType = operandValue.getInfo().getCellsType();
			
		} else if (isBlobVectorValid(operandValue)) {
			encodedType = BlobVector.typeOf(operandValue.getText());
		}
	
		resultValue.setText("" + typeToCode (encodedType));
	}

    private void char_from_code(ExpressionValue resultValue, ExpressionValue indexValue) {

    	resultValue.setType(FieldType.ALPHA);

    	if(null == indexValue.getNumericValue()) {
    		setTypeAndClear(resultValue, FieldType.ALPHA);

        } else {
   	
        	char index = (char) indexValue.getNumericValue().intValue();

        	if (TextWidth.isMultibyte()) {
        		resultValue.setText(TextWidth.byteToString((int) index));
        	} else {
        		resultValue.setText("" + index);
        	}
        	
        }
    }

    private void get_string_size(ExpressionValue operandValue, ExpressionValue resultValue) {

		resultValue.setType(FieldType.NUMERIC);
		resultValue.setNullFlag(false);
		
		resultValue.setNumericValue(new DecimalNumber());
		resultValue.getNumericValue().setInt(-1);
		
        if (isBlobVectorValid(operandValue)) {
        	
    		resultValue.getNumericValue().setInt((int) new BlobVector(operandValue.getText()).getSize());
	    }
    }

    static private void is_empty_string(ExpressionValue resultValue, ExpressionValue locValue) throws ConversionException {

    	resultValue.setType(FieldType.BOOLEAN);
        resultValue.setBoolValue(clearClientCache(locValue.getBoolValue()));
    }

    private void check_req_field(ExpressionValue resultValue, ExpressionValue taskValue) {

    	Record rec;
        Record currRec;
        int index;

        if (null == taskValue.getNumericValue()) {
            setTypeAndClear(resultValue, FieldType.BOOLEAN);

        } else {

	        index = taskValue.getNumericValue().intValue();
	
	        resultValue.setBoolValue(false);
	        resultValue.setType(FieldType.BOOLEAN);

	        if ((index >= 0 && index < context.getTaskCount(false)) || index == 500000) {
	
	        	BaseTask task = (Task)getTaskByGeneration(index);
	
	            if (!task.isStarted()) {
	            	resultValue.setBoolValue(((DataView) task.getDataView()).getOriginalRec().isNewRec());
	
	                if (!resultValue.getBoolValue()) {
	                    rec = ((DataView) task.getDataView()).getOriginalRec();
	                    currRec = ((DataView) task.getDataView()).getCurrRecOrSaved();
	                    index = 0;
	
	                    while (index < task.getDataView().getFieldsTab().getFieldCount()) {
	                        FieldDefinition fld = (FieldDefinition) task.getDataView().getField(index);
	                        if (fld.isTracked()) {
	                            if (fld.isVirtual()) {
	                                boolean isEqual = isEqualValues(
	                                        fld.getCachedValue(), fld.isCachedFlagSet(),
	                                        fld.getType(),
	                                        rec.getValue(index), rec.isFieldNull(index), fld.getType());
	                                resultValue.setBoolValue(!isEqual);
	
	                            } else {
	                                resultValue.setBoolValue(!rec.isSameValue(currRec, index));
	                            }
	                        }
	
	                        if (resultValue.getBoolValue() != false) {
	                        	break;
	                        }
	
	                        index++;
	                    }
	                }
	            }
	        }
        }    
    }

    private void get_display_mode(ExpressionValue resultValue) {
    	    	
    	resultValue.setType(FieldType.NUMERIC);
    	resultValue.setNumericValue(new DecimalNumber());
    	resultValue.getNumericValue().setInt(ServerSession.getInstance().getStatus().ordinal());
    }

    private void round(ExpressionValue resultValue, ExpressionValue numValue) {
    	
   	   int decimals = 2;
                
   	   setNumericPart(resultValue, numValue.getNumericValue(), decimals);
   	}

    private void trim(ExpressionValue strValue, ExpressionValue ignoredValue, ExpressionValue resultValue) {
        String str;
    	
        str = readBlobText(strValue);
        resultValue.setType(FieldType.ALPHA);
        resultValue.setText(str);

        if (ClientManager.getInstance().getEnvironment().getLanguage() == 'H') {

        	StringBuilder tmpStr = new StringBuilder(str.trim());
            if ((tmpStr.length() > 0) && (getContext2().matchesContext("", context))) {
                resultValue.setText(TextUtils.reverse(tmpStr).toString());
            }
        }
    }

    private void find_field(ExpressionValue fldNameValue, ExpressionValue resultValue) {

        int fldNum = ((Task) context.getCurrentTask()).getFieldOffset(fldNameValue.getText());

        assignNumber(resultValue, fldNum, FieldType.NUMERIC);
    }

    private void field_valid(ExpressionValue resultValue, ExpressionValue fldNameValue, ExpressionValue modifyValue) {

        String value;
    	
        value = readBlobText(fldNameValue);

        boolean rc = app.bridge.ClientManager.getClientFactory().setMenuItemEnabled((Task) context.getCurrentTask(), value, modifyValue.getBoolValue());

        resultValue.setType(FieldType.BOOLEAN);
        resultValue.setBoolValue(rc);
    }

    private void set_value(ExpressionValue resultValue, ExpressionValue nameValue, ExpressionValue var2) {

        CommonUtils.assertTrue(!nameValue.getNullFlag() && nameValue.getText() != null);
        ClientManager.getInstance().getPackager().addChange(nameValue.getText(), var2);

        resultValue.setType(FieldType.BOOLEAN);
        resultValue.setBoolValue(true);
    }

    private void trim_str (ExpressionValue strValue, ExpressionValue ignoredValue, ExpressionValue resultValue) {
  	
    	String str = null;

    	str = readBlobText(strValue);
        resultValue.setType(FieldType.ALPHA);
        resultValue.setText(str);

        if (ClientManager.getInstance().getEnvironment().getLanguage() == 'H') {

        	StringBuilder TmpStr = new StringBuilder(str.trim());

        	if ((TmpStr.length() > 0) && (getContext2().matchesContext("", context))) {
                resultValue.setText(TextUtils.reverse(TmpStr).toString());
            } 

        }
    }

    private static short calcCrc16(String data) {

	    char[] CRC16 = {};

            byte byte_from_crc;
            int len;
            int pos = 0;
            short crc = 0;

            len = data.length();

            while (len > 0)
            {
                    int next = pos + 1;
                    byte_from_crc  = (byte) ((byte) data.charAt(pos) ^ lowByte(crc));
                    crc = lowByte(joinShorts((short) 0, highByte(crc)));
                    byte fourthByte = (byte) lowByte((short) 0x80);
                    int i = 0;
                    while (i < 8)
                    {
                            short mask = (short) fourthByte;
                            if ((byte) lowByte((short) ((byte) lowByte(mask) & byte_from_crc)) != 0)
                            	crc ^= CRC16[i];
                            i++;
                            fourthByte = (byte) (lowByte(mask) >> 1);
                    }
                    len--;
                    pos = next;
            }
            
            return crc;
    }
    
    private void is_empty_field(ExpressionValue resultValue, ExpressionValue strValue, ExpressionValue taskValue) {
    	boolean value;

        String fldName = readBlobText(strValue);

        value = app.bridge.ClientManager.getClientFactory().fireMenuEvent((Task) context.getCurrentTask(),fldName, taskValue.getBoolValue());

        resultValue.setType(FieldType.BOOLEAN);
        resultValue.setBoolValue(value);
    }


    private void datediff(ExpressionValue resultValue, ExpressionValue locValue, ExpressionValue srcValue, ValueFormatter format) {

    	int value = 0;

        if ((null == locValue.getText()) || (null == srcValue.getText())) {
            setTypeAndClear(resultValue, FieldType.DATE);

        } else {

	        if ((locValue.getType() == FieldType.UNICODE) && (locValue.getText().length() + 2 > 20)) {
	        	char[] buf = new char[locValue.getText().length() + 2];
	        	char[] array = locValue.getText().toCharArray();	        	
	        	TextUtils.copyChars(buf, 0, array, 0, locValue.getText().length());	        	
	        }
	        value = format.parseDate(locValue.getText(), srcValue.getText(), context.getCompIdx());
	        
	        value = (value < 1000000000 ? value : 0);

	        assignNumber(resultValue, value, FieldType.DATE);
        }
    }

    private void substr(ExpressionValue resultValue, ExpressionValue src1, ExpressionValue src2, ExpressionValue pos, ExpressionValue len) {

    	int pos1Len;
        int pos2Len;
        int posLen;
        int lenLen;

        resultValue.setType(FieldType.UNICODE);

        if ((src1.getText() == null) || (src2.getText() == null) || (pos.getNumericValue() == null) || (len.getNumericValue() == null)) 
        {
            setTypeAndClear(resultValue, FieldType.UNICODE);

        } else {

	        pos1Len = src1.getText().length();
	        posLen = Math.min(Math.max(pos.getNumericValue().intValue() - 1, 0), pos1Len);
	        pos2Len = src2.getText().length();
	        lenLen = Math.min(Math.max(len.getNumericValue().intValue(), 0), pos2Len);
	        
	        resultValue.setText(TextUtils.replaceSegment("", 0, src1.getText(), 0, posLen));
	        resultValue.setText(TextUtils.replaceSegment(resultValue.getText(), posLen, src2.getText(), 0, lenLen));
	        resultValue.setText(TextUtils.replaceSegment(resultValue.getText(), posLen + lenLen, src1.getText(), posLen, pos1Len - posLen));
        }
    }

    private void comp_str2(ExpressionValue resultValue, ExpressionValue srcValue, ExpressionValue relopValue) {

        resultValue.setType(FieldType.BOOLEAN);
        resultValue.setBoolValue(ClientManager.getInstance().getEnvironmentSettings().load(srcValue.getText(), Boolean.valueOf(relopValue.getBoolValue())));
    }

    private void match_wild_card(ExpressionValue srcValue, ExpressionValue wildCard, ExpressionValue resultValue)
    {
        
    	String curSource = srcValue.getText();
    	String curPattern = wildCard.getText();

    	if ((curSource != null) && (curPattern != null)) {

	        int srcLen = curSource.length();
	        int wcLen = curPattern.length();
	        char standFor[] = new char[wcLen];	// '\01' - stands for a run of any characters in source.
	        									// '\02' - stands for just one character in source.
	        									// else  - stands for itself in source.
	        StringBuilder szRestSB = new StringBuilder(wcLen);

	        int wcPosition = 0;		// position in the wildcard.
	        int escStatus = 0;		// <backslash> escape status.
	        int i = 0;				// position in standFor.
	        int aSpans = 0;			// number of *'s on wildcard.
	        while (true) {
	        	char anyChar = '\u0002';
	        	if (wcPosition >= wcLen) {
	        		break;
	        	}
	        	char current = curPattern.charAt(wcPosition);
	        	int next;
	        	if (current != '*') {
	        		if (current == '?') {
	        			next = i + 1;
	        			if (escStatus != 0) {
	        				anyChar = current;
	        			}
	        			standFor[i] = anyChar;
	        			i = next;
	        			escStatus = 0;
	        		} else if (current == '\\') {
	        			// if previous char was <backslash>, then output it now.
	        			if (escStatus != 0) {
	        				standFor[i] = current;
	        				i++;
	        			}
	        			escStatus ^= 1;
	        		} else {
	        			next = i + 1;
	        			standFor[i] = current;
	        			i = next;
	        			escStatus = 0;
	        		}
	        	} else {
	        		if (escStatus != 0) {
	        			next = i + 1;
	        			standFor[i] = current;	// stands literally for itself
	        		} else {
	        			next = i + 1;
	        			standFor[i] = '\u0001';
	        			aSpans++;
	        		}
	        		i = next;
	        		escStatus = 0;
	        	}
	        	wcPosition++;
	        }

	        String chunk = charsRangeToString(standFor, 0, wcLen);
	        int lastSpan = chunk.lastIndexOf(1);
	        boolean isMatched;
	        if (lastSpan == -1) {
	        	isMatched = matchesPattern(curSource, chunk);
	        	
	        } else {

	        	// Compare the part before the first *.
	        	int srcPosition = 0;
		        isMatched = true;
		        while (standFor[srcPosition] != '\u0001' && isMatched) {
		        	if (srcLen == 0 || standFor[srcPosition] != '\u0002' && standFor[srcPosition] != curSource.charAt(srcPosition)) {
		        		isMatched = false;
		        	} else {
		        		isMatched = true;
		        	}
		        	srcPosition++;
		            srcLen--;
		        }

		        String szRest = curSource.substring(srcPosition);	// uncompared part of source string.
		        char[] restPattern = dropFirstChars(standFor, srcPosition);

		        /*  Match each part of the wildcard between two *'s against the rest of
		        **  the source, one after the other.
		        */
		        while (isMatched && aSpans != 1) {
		        	int spanSize = 1;
		        	int spanLen = 0;
		        	int spanEnd;
		        	while (true) {
		        		spanEnd = spanSize + srcPosition;
		        		if (spanEnd == lastSpan || restPattern[spanSize] == '\u0001') {
		        			break;
		        		}
		        		spanSize++;
		        		spanLen++;
		        	}
		            aSpans--;                           // We move to next * in wildcard.
		            int restLen = szRest.length();
		            if (spanLen != 0) {			// If there are chars between * to *
		            	if (restLen > 0) {
		            		szRestSB.delete(0, szRestSB.length());
		            		szRestSB.append(szRest);
		            		spanLen++;
		            		isMatched = consumeMatch(szRestSB, charsRangeToString(restPattern, 1, spanLen), false);
		            		szRest = szRestSB.toString();
		            	} else {
		            		isMatched = false;    		    // Source has no more chars to match.
		            	}
		            }
		            restPattern = dropFirstChars(restPattern, spanSize);
		            srcPosition = spanEnd;
		        } 
		        
		        if (restPattern[0] == '\u0001')
		            restPattern = dropFirstChars(restPattern, 1);
		        
		        // Compare the end of the wildcard with the rest of the source string.
		        if (isMatched && restPattern.length > 0)
		        {
		        	szRestSB.delete(0, szRestSB.length());
		            isMatched = consumeMatch(szRestSB.append(szRest), charsToString(restPattern), true);
		        }
	        }
	        
	        resultValue.setType(FieldType.BOOLEAN);
	        resultValue.setBoolValue(isMatched);
	        return;
        }

    	setTypeAndClear(resultValue, FieldType.BOOLEAN);
    }

    private void get_status(ExpressionValue resultValue) {

    	resultValue.setText(ClientManager.getInstance().getEnvironment().getProjDir(context.getCompIdx()));
        resultValue.setType(FieldType.ALPHA);
    }

    /**
     * The result is 0 unless the id is a valid task index, or 500000, and that task has property
     * 446 set and a main table; then it is the size of the task's db view.
     */
    private void setRecordNumber(ExpressionValue result, ExpressionValue arg1) {
        int value = 0;
        int taskId = arg1.getNumericValue().intValue();
        if ((taskId >= 0 && taskId < this.context.getTaskCount(false)) || taskId == 500000) {
            Task task = (Task) getTaskByGeneration(taskId);
            if (task != null) {
                if (task.getBooleanProperty(446, false)) {
                    DataView dataView = (DataView) task.getDataView();
                    if (dataView.hasMainTable()) {
                        value = dataView.getDbViewSize();
                    }
                }
            }
        }
        assignNumber(result, value, FieldType.NUMERIC);
    }

    /**
     * Field ids from expressions are 1-based, so 1 maps to index 0. The value 500000 selects the
     * field that the event pump currently holds instead of a numbered field.
     */
    private FieldDefinition getFieldAt(int fieldId) {
        if (fieldId != 500000) {
            return ((Task) this.context.getCurrentTask()).getFieldAt(fieldId-1);
        }
        return ClientManager.getInstance().getEventPump().getCurrentField();
    }

    /**
     * Assigns arg1 to the field with id arg3. arg0 receives the boolean outcome: true by default,
     * false when the field is not found, and cleared when the value cannot be converted to the
     * field's type. A null id leaves arg0 true and changes nothing.
     */
    private void assignField(ExpressionValue arg0, ExpressionValue arg1, ExpressionValue arg3) {
        arg0.setBoolValue(true);
        arg0.setType(FieldType.BOOLEAN);
        if (arg3.getNumericValue() == null) {
            return;
        }
        FieldDefinition field = getFieldAt(arg3.getNumericValue().intValue());
        if (field == null) {
            arg0.setBoolValue(false);
            return;
        }
        // A text value paired with a blob field, or the reverse, is first converted to the field's
        // type so that the compatibility check below can accept it.
        if (FieldTypeChecks.isTextOrBlobPair(field.getType(), arg1.getType())) {
            onSetType(arg1, field.getType());
        }
        String value;
        // Incompatible types do not fail; the field keeps its current text.
        if (FieldTypeChecks.areCompatible(field.getType(), arg1.getType())) {
            switch (field.getType()) {
                case DATE:
                case TIME:
                case NUMERIC:
                    // Date, time and numeric fields take the hex string form of the number.
                    value = arg1.getNumericValue().toHex();
                    break;
                case BLOB_VECTOR:
                    value = arg1.asString();
                    if (!arg1.getNullFlag()) {
                        // A plain blob is only accepted as a vector when its content is already in
                        // vector format. Anything else, including a null value or a failed vector
                        // build, falls through to the clear-and-return below.
                        if (arg1.getType() == FieldType.BLOB && !BlobVector.isValidFormat(arg1.getText())) {
                            value = null;
                        }
                        if (value != null) {
                            value = buildVectorValue(field, value);
                        }
                        if (value != null) {
                            break;
                        }
                    }
                    setTypeAndClear(arg0, FieldType.BOOLEAN);
                    return;
                case BLOB:
                    value = arg1.asString();
                    break;
                case BOOLEAN:
                    value = arg1.getBoolValue() ? "1" : "0";
                    break;
                case ALPHA:
                case UNICODE:
                    value = arg1.getText();
                    break;
                default:
                    setTypeAndClear(arg0, FieldType.BOOLEAN);
                    return;
            }
        } else {
            value = field.getValue(false);
        }
        // A null value restores the field's saved text. When nothing was saved, the pending change
        // is dropped.
        if (arg1.getNullFlag()) {
            value = field.getCachedValue();
            if (value == null) {
                field.clearPending();
            }
        }
        // The flag is true when the field was not initialized by this context or when that task is
        // in state "RS". The state check uses reference ==, so it only matches the same String
        // instance.
        boolean isForShutdown = (field.getTask() != this.context || ((Task) field.getTask()).getTaskName() == "RS");
        field.setValueSimple(value, arg1.getNullFlag(), true, isForShutdown, false);
        field.applyCurrentValue();
    }

    private void compareValuesBool(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(matchesAny(arg1, arg2));
    }

    /**
     * Renames oldName to newName, both resolved against the cache directory; the result is true on
     * success.
     */
    private void compareStrings(ExpressionValue result, ExpressionValue arg2, ExpressionValue arg3) {
        String oldName = evalTrimmedText(arg2);
        String newName = evalTrimmedText(arg3);
        boolean status = FileUtil.renameFile(CacheManager.toAbsoluteCachePath(oldName), CacheManager.toAbsoluteCachePath(newName));
        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(status);
    }

    /**
     * Moves a date back to the first day of its month. Example: for day 15, value -= 14. A zero
     * date stays zero.
     */
    private void dateFromValue(ExpressionValue result, ExpressionValue arg1) {
        if (arg1.getNumericValue() == null) {
            setTypeAndClear(result, FieldType.DATE);
            return;
        }
        int value = arg1.getNumericValue().absIntValue();
        if (value != 0) {
            DateParts parts = ValueFormatter.getInstance().createDateParts();
            ValueFormatter.getInstance().fillDateParts(parts, value, false, this.context.getCompIdx());
            value -= parts.day - 1;
        }
        assignNumber(result, value, FieldType.DATE);
    }

    /**
     * Returns whether the path exists, resolved against the cache directory.
     */
    private void isEmptyText(ExpressionValue result, ExpressionValue arg1) {
        String path = evalTrimmedText(arg1);
        boolean existsPath = FileUtil.exists(CacheManager.toAbsoluteCachePath(path));
        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(existsPath);
    }

    private void findIndex(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        Task task = DataManager.getInstance().getTask(this.context.getTaskIndex());
        String itemCount = readBlobText(arg1);
        int index = app.bridge.ClientManager.getClientFactory().getMenuItemId(task, itemCount, arg2.getBoolValue());
        result.setType(FieldType.NUMERIC);
        result.setNumericValue(new DecimalNumber());
        result.getNumericValue().setInt(index);
    }

    private void matchesText(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        String opName = readBlobText(arg1);
        String itemCount = readBlobText(arg2);
        boolean res = app.bridge.ClientManager.getClientFactory().setMenuItemValue((Task) this.context.getCurrentTask(), opName, itemCount);
        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(res);
    }

    /**
     * All three arguments must be non-null text, otherwise the result is a cleared UNICODE. Every
     * occurrence of arg2 in arg1 is replaced.
     */
    private void replaceText(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3, ExpressionValue result) {
        if (arg1.getText() == null || arg2.getText() == null || arg3.getText() == null || !FieldTypeChecks.isText(arg1.getType()) || !FieldTypeChecks.isText(arg2.getType()) || !FieldTypeChecks.isText(arg3.getType())) {
            setTypeAndClear(result, FieldType.UNICODE);
            return;
        }
        result.setText(arg1.getText().replace(arg2.getText(), arg3.getText()));
        result.setType(FieldType.UNICODE);
    }

    private void formatText(ExpressionValue arg1, ExpressionValue arg3, ExpressionValue result) {
        result.setType(FieldType.UNICODE);
        if (arg1.getText() == null || arg3.getText() == null) {
            setTypeAndClear(result, FieldType.UNICODE);
            return;
        }
        // When either the value or the picture is empty, the text already held in result stays
        // unchanged.
        if (arg3.getText().length() > 0 && arg1.getText().length() > 0) {
            Picture picture = new Picture(truncate(arg3.getText()), FieldType.UNICODE, this.context.getCompIdx());
            result.setText(ValueFormatter.getInstance().formatByType(arg1.asString(), null, picture, false, this.context.getCompIdx(), true, false));
        }
    }

    private void getBlobSize(ExpressionValue result, ExpressionValue arg1) {
        String path = evalTrimmedText(arg1);
        long size = FileUtil.getFileSize(CacheManager.toAbsoluteCachePath(path));
        result.setType(FieldType.NUMERIC);
        result.setNumericValue(new DecimalNumber());
        // The file size is cast to int, so sizes above Integer.MAX_VALUE wrap around.
        result.getNumericValue().setInt((int) size);
    }

    /**
     * Types other than blob and vector yield 0.
     */
    private void blobLength(ExpressionValue result, ExpressionValue arg1) {
        int blobSize = 0;
        switch (arg1.getType()) {
            case BLOB_VECTOR:
                blobSize = (int) BlobVector.sizeOf(arg1.getText());
                break;
            case BLOB:
                blobSize = BlobType.getDataOffset(arg1.getText());
                break;
        }

        result.setType(FieldType.NUMERIC);
        result.setNumericValue(new DecimalNumber());
        result.getNumericValue().setInt(blobSize);
    }

    /**
     * Any failure while building the key is logged and the result is set to null rather than
     * thrown.
     */
    private static void generateUuid(ExpressionValue result) {
        try {
            String uuid = InstanceKeyBuilder.buildKey();
            result.setType(FieldType.ALPHA);
            result.setText(uuid);
            result.setNullFlag(false);
        } catch (Exception e) {
            Logger.getInstance().logException(e);
            result.setNullFlag(true);
        }
    }

    private void lookupText(ExpressionValue result, ExpressionValue arg1) {
        result.setType(FieldType.ALPHA);
        result.setText("");
        FormControl matchControl = ((TableForm) this.context.getForm()).getCtrl(arg1.getText());
        if (matchControl != null) {
            result.setText(RuntimeFacade.getBrowserText(matchControl));
        }
    }

    private void getAppName(ExpressionValue result) {
        result.setType(FieldType.ALPHA);
        result.setText(getContext().getTimestamp().toString());
    }

    private void getUserName(ExpressionValue result) {
        result.setType(FieldType.ALPHA);
        result.setText(ClientManager.getInstance().getAppName());
    }

    /**
     * Resolves the text for section arg1 and key id arg2 through the request queue.
     */
    private void getIniValue(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        String sectionName = arg1.getText();
        int keyId = arg2.getNumericValue().intValue();
        result.setText(ClientManager.getInstance().getEnvironmentSettings().findKey(sectionName, keyId));
        result.setType(FieldType.ALPHA);
    }

    /**
     * Writes blob arg1 to the file named by arg2, which is lowercased and resolved against the
     * cache. A null blob deletes the file instead, and the result is then false.
     */
    private void writeFile(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        byte[] preamble = {(byte) -1, (byte) -2};
        String path;
        try {
            path = evalTrimmedText(arg2);
        } catch (Exception e1) {
            e1.printStackTrace();
            path = "";
        }
        File file = new File(CacheManager.toAbsoluteCachePath(path).toLowerCase());
        boolean success = true;
        try {
            if (!arg1.getNullFlag()) {
                // write to file
                boolean append = false;
                // UTF-16 content first writes the 2-byte preamble FF FE, then appends the text;
                // other content overwrites the file.
                if (BlobType.getContentType(arg1.getText()) == BlobType.utf16Code) append = true;
                byte[] textBytes = BlobType.getBytes2(arg1.asString());
                if (textBytes != null) {
                    if (append) {
                        success = FileUtil.writeFile(file, preamble, false, false);
                        append = true;
                    }
                    if (success)
                        success = FileUtil.writeFile(file, textBytes, append, false);
                }
            } else {
                // delete file
                if (file.exists()) {
                    file.delete();
                }
                success = false;
            }
        } catch (Exception e2) {
            Logger.getInstance().logException(e2);
            success = false;
        }
        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(success);
    }

    /**
     * Returns 0 for empty or null arg1 and 1 for empty or null arg2. When findRepeatOffset gives
     * 0, the result is also 1, so only an empty arg1 yields 0.
     */
    private void indexOfText(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue result) {
        int offset;
        result.setType(FieldType.NUMERIC);
        result.setNumericValue(new DecimalNumber());

        if (arg1.getNullFlag() || arg1.getText() == null || com.prirara.java.elemnts.TextUtils.trimTrailing(arg1.getText(), this.separators).length() == 0) {
            offset = 0;
        } else if (arg2.getNullFlag() || com.prirara.java.elemnts.TextUtils.trimTrailing(arg2.getText(), this.separators).length() == 0) {
            offset = 1;
        } else {
            int offset2 = findRepeatOffset(arg1.getText(), arg2.getText());
            if (offset2 == 0) {
                offset = 1;
            } else {
                offset = offset2;
            }
        }
        result.getNumericValue().setInt(offset);
    }

    private void isValidEntry(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(false);
        Task task = DataManager.getInstance().getTask(this.context.getTaskIndex());
        String entryText = arg2.getText();
        int entryId = arg1.getNumericValue().intValue();
        boolean matched = app.bridge.ClientManager.getClientFactory().moveMenuItem(task, (Task) this.context.getCurrentTask(), entryId, entryText);
        result.setBoolValue(matched);
    }

    /**
     * Waits abs(arg1) * 100 ms; for example 5 waits 500 ms. Layout is flushed before the wait, and
     * the notified flag is set around it. An interrupt ends the wait early without an error.
     */
    private void pause(ExpressionValue arg1) {
        if (arg1.getNumericValue() == null) {
            return;
        }
        int wait = arg1.getNumericValue().absIntValue() * 100;
        if (wait > 0) {
            RuntimeFacade.flushLayout();
            Object tasksLock = app.bridge.ClientManager.getLock();
            ClientManager.getInstance().setNotified(true);
            synchronized (tasksLock) {
                try {
                    tasksLock.wait(wait);
                } catch (Exception e) {
                }
            }
            ClientManager.getInstance().setNotified(false);
        }
    }

    /**
     * True when arg2 <= arg1 <= arg3. A comparison error clears the result with the error's type.
     */
    private void isBetween(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3, ExpressionValue result) {
        result.setBoolValue(false);
        result.setType(FieldType.BOOLEAN);
        try {
            if (compareValues(null, arg1, arg2, true) >= 0 && compareValues(null, arg1, arg3, true) <= 0) {
                result.setBoolValue(true);
            }
        } catch (EvaluationException e) {
            setTypeAndClear(result, e.getError());
        }

    }

    /**
     * Returns the date of January 1 of the value's year. For language code 'B', 543 is subtracted
     * from the year before the date is built, and the result is floored at 0.
     */
    private void toDateValue(ExpressionValue result, ExpressionValue arg1) {
        if (arg1.getNumericValue() == null) {
            setTypeAndClear(result, FieldType.DATE);
            return;
        }
        int value = arg1.getNumericValue().absIntValue();
        if (value != 0) {
            DateParts dateParts = ValueFormatter.getInstance().createDateParts();
            ValueFormatter.getInstance().fillDateParts(dateParts, value, false, this.context.getCompIdx());
            int year = dateParts.year;
            if (ClientManager.getInstance().getEnvironment().getDateMode(this.context.getCompIdx()) == 'B') {
                year -= 543;
                year = Math.max(year, 0);
            }
            value = ValueFormatter.getInstance().dateSerial(year, 1, 1, 0, false);
        }
        assignNumber(result, value, FieldType.DATE);
    }

    protected void fieldAsNumber(ExpressionValue result, ExpressionValue arg1) {
        setNumericPart(result, arg1.getNumericValue(), 1);
    }

    private void hasFieldValue(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        String opName = readBlobText(arg1);
        boolean res = app.bridge.ClientManager.getClientFactory().setMenuItemChecked((Task) this.context.getCurrentTask(), opName, arg2.getBoolValue());
        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(res);
    }

    /**
     * Returns the current index of the task's data controller. It returns 0 when the task id is
     * invalid, when property 446 is not set, or when the current record is being inserted.
     */
    private void getRecordCount(ExpressionValue result, ExpressionValue arg1) {
        int value = 0;
        int taskId = arg1.getNumericValue().intValue();
        if ((taskId >= 0 && taskId < this.context.getTaskCount(false)) || taskId == 500000) {
            Task task = (Task) getTaskByGeneration(taskId);
            if (task != null && task.getBooleanProperty(446, false)) {
                Record record = (Record) task.getDataView().getCurrRec();
                if (record.getOperation() != RowOperation.INSERT) {
                    value = task.getDataController().getCurrentIndex();
                }
            }
        }
        assignNumber(result, value, FieldType.NUMERIC);
    }

    /**
     * Adds hours, minutes and seconds to the absolute value of arg5. Example: 0, 1, 2, 3 gives
     * 3723 seconds. Any null argument clears the result as TIME.
     */
    private void makeTime(ExpressionValue result, ExpressionValue arg5, ExpressionValue arg6, ExpressionValue arg7, ExpressionValue arg8) {
        if (arg5.getNumericValue() == null || arg6.getNumericValue() == null || arg7.getNumericValue() == null || arg8.getNumericValue() == null) {
            setTypeAndClear(result, FieldType.TIME);
            return;
        }
        assignNumber(result, arg5.getNumericValue().absIntValue() + (arg6.getNumericValue().intValue() * 3600) + (arg7.getNumericValue().intValue() * 60) + arg8.getNumericValue().intValue(), FieldType.TIME);
    }

    /**
     * Uses the focus task when the event pump has one, and falls back to the current task
     * otherwise.
     */
    private void getLocaleName(ExpressionValue result) {
        Task taskA = DataManager.getInstance().getTask(this.context.getTaskIndex());
        Task taskB;
        String typeText;

        if (ClientManager.getInstance().getEventPump().getFocusTask() != null) {
            taskB = ClientManager.getInstance().getEventPump().getFocusTask();
        } else {
            taskB = (Task) this.context.getCurrentTask();
        }

        typeText = app.bridge.ClientManager.getClientFactory().getMenuPath(taskA, taskB);

        result.setType(FieldType.UNICODE);
        result.setText(typeText);
    }

    /**
     * Deletes the path, resolved against the cache directory, and returns whether the deletion
     * succeeded.
     */
    private void isValidText(ExpressionValue result, ExpressionValue arg1) {
        String path = evalTrimmedText(arg1);
        boolean deleted = FileUtil.deleteFile(CacheManager.toAbsoluteCachePath(path));
        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(deleted);
    }

    private void copyIfTrue(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3) {
        if (arg2.getBoolValue()) {
            arg1.copyFrom(arg3);
        }
    }

    /**
     * An existing file, or a directory whose path does not end in a backslash, yields the
     * requested attribute. Anything else, including an unknown id, gives a null ALPHA result.
     */
    private void getFileInfo(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        Boolean fileExists = false;
        String path;
        try {
            path = evalTrimmedText(arg1);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Boolean endsWithDel = path.endsWith("\\");
        String physicalPath = CacheManager.toAbsoluteCachePath(path);
        File fileObj = new File(physicalPath);
        File file2 = new File(physicalPath);
        if (fileObj.isFile() || (fileObj.isDirectory() && !endsWithDel)) {
            // fromId returns null for an unknown id, and a switch on null throws
            // NullPointerException.
            FileInfoField fileInfo = FileInfoField.fromId(arg2.getNumericValue().intValue());
            switch (fileInfo) {
                case FI_Name:
                    String str1 = "";
                    if (fileObj.isFile()) {
                        str1 = fileObj.getName();
                    } else {
                        str1 = fileObj.getName();

                    }
                    result.setText(str1);
                    result.setType(FieldType.ALPHA);
                    fileExists = true;
                    break;
                case FI_FullName:
                    result.setText(fileObj.isFile() ? fileObj.getAbsolutePath() : com.prirara.java.elemnts.TextUtils.trimTrailing(physicalPath, Character.valueOf('\\')));
                    result.setType(FieldType.ALPHA);
                    fileExists = true;
                    break;
                case FI_Path:
                    String str = fileObj.getPath();
                    str = com.prirara.java.elemnts.TextUtils.trimTrailing(str, Character.valueOf('\\'));
                    result.setText(str);
                    result.setType(FieldType.ALPHA);
                    fileExists = true;
                    break;
                case FI_MTime:
                    long mLong;
                    if (fileObj.exists()) {
                        mLong = fileObj.lastModified();
                    } else {
                        mLong = file2.lastModified();
                    }
                    Date mDateTime = new Date(mLong);
                    result.setNumericValue(new DecimalNumber());
                    // Hours, minutes and seconds are taken in the default time zone.
                    int mTime = ValueFormatter.getInstance().toSeconds(mDateTime.getHours(), mDateTime.getMinutes(), mDateTime.getSeconds());
                    result.getNumericValue().setInt(mTime);
                    result.setType(FieldType.TIME);
                    fileExists = true;
                    break;
                case FI_MDate:
                    long mLong2;
                    if (fileObj.exists()) {
                        mLong2 = fileObj.lastModified();
                    } else {
                        mLong2 = file2.lastModified();
                    }
                    Date mDate = new Date(mLong2);
                    result.setNumericValue(new DecimalNumber());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(mDate);
                    // Calendar months are 0-based, so 1 is added.
                    int dateValue = ValueFormatter.getInstance().dateSerial(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 0, false);
                    result.getNumericValue().setInt(dateValue);
                    result.setType(FieldType.DATE);
                    fileExists = true;
                    break;
                case FI_Attributes:
                    String str2 = "";
                    if (fileObj.isDirectory()) {
                        str2 = str2 + "DIRECTORY";
                    } else {
                        str2 = str2 + "FILE";
                    }
                    if (fileObj.isHidden()) {
                        str2 = str2 + ",HIDDEN";
                    }
                    result.setText(str2);
                    result.setType(FieldType.ALPHA);
                    fileExists = true;
                    break;
                case FI_Size:
                    result.setType(FieldType.NUMERIC);
                    result.setNumericValue(new DecimalNumber());
                    if (fileObj.exists()) {
                        result.getNumericValue().setInt((int) fileObj.length());
                    } else {
                        result.getNumericValue().setInt(0);
                    }
                    fileExists = true;
                    break;
                default:
                    break;
            }
        }
        if (!fileExists) {
            result.setNullFlag(true);
            result.setType(FieldType.ALPHA);
        }
    }

    /**
     * True when any character of arg2, mapped through the task-mode table, equals the upper-cased
     * type of the task selected by arg1. The id must be a valid task index or 500000.
     */
    private void containsAnyFlag(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        int i2;
        char toComp;
        boolean valid = false;
        int value = arg1.getNumericValue().intValue();
        if ((value >= 0 && value < this.context.getTaskCount(false)) || value == 500000) {
            Task task = (Task) getTaskByGeneration(value);
            if (task != null) {
                toComp = Character.toUpperCase(task.getType());
                for (i2 = 0; i2 < arg2.getText().length(); i2++) {
                    char mappedC = mapCharacter('I', "MCDEPLRKSONB", Character.toUpperCase(arg2.getText().charAt(i2)), MessageCatalog.exptabTskModeRt);
                    if (mappedC == toComp) {
                        valid = true;
                        break;
                    }
                }
            }
        }
        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(valid);
    }

    private static void resetState(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3, ExpressionValue arg4, ExpressionValue arg5) {
        FileUtil.splitPath(readBlobText(arg2), null, null);
        result.setType(FieldType.ALPHA);
        result.setText(null);
    }

    /**
     * Returns 0 unless arg1 and arg2 are both non-empty. With a non-empty arg3, the offset comes
     * from indexOfWrapped. Otherwise the result is 1 only when arg1 equals arg2 exactly.
     */
    private void findPosition(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3, ExpressionValue result) {
        int offset = 0;
        result.setType(FieldType.NUMERIC);
        result.setNumericValue(new DecimalNumber());
        if (!arg1.getNullFlag() && arg1.getText() != null && !arg2.getNullFlag() && arg2.getText() != null && com.prirara.java.elemnts.TextUtils.trimTrailing(arg1.getText(), this.separators).length() != 0 && arg2.getText().trim().length() != 0) {
            if (!arg3.getNullFlag() && com.prirara.java.elemnts.TextUtils.trimTrailing(arg3.getText(), this.separators).length() != 0) {
                offset = indexOfWrapped(arg1.getText(), arg3.getText(), arg2.getText());
            } else if (arg1.getText().equals(arg2.getText())) {
                offset = 1;
            }
        }
        result.getNumericValue().setInt(offset);
    }


	// Calculate Time function based on formatter function and boolean flag (include charecter);
	private void calculateTimeValue(ExpressionValue result, ExpressionValue value, ExpressionValue mask, ValueFormatter vm, boolean isShortStr) {
		if (value.getText() != null && mask.getText() != null) {
			Picture p = new Picture(mask.getText(), FieldType.TIME, context.getCompIdx());
			int l = vm.stringToTime(value.getText(), p, isShortStr);
			// values of 1000000000 and above mark an invalid time
			assignNumber(result, (l >= 1000000000 ? 0 : l), FieldType.TIME);
		} else {
			setTypeAndClear(result, FieldType.TIME);
		}
	}

	
	private void assignRetryCount(ExpressionValue result) {
		int res = ClientManager.getInstance().getRetryCount();
		assignNumber(result, res, FieldType.NUMERIC);
	}

	protected TaskField getTaskField(int position)
	{
		TaskField taf = null;
		// 500000 selects the field the event pump currently points at; any other value is a
		// 1-based position in the context task.
		if ( position == 500000 )
			taf = ClientManager.getInstance().getEventPump().getCurrentField();
		else
			taf = context.getFieldAt(position - 1); 

		return taf;
	}


	private void evalCopyFile(ExpressionValue result, ExpressionValue sourceV, ExpressionValue targetV) {

		String source = evalTrimmedText(sourceV);
		String target = evalTrimmedText(targetV);		

		result.setType(FieldType.BOOLEAN);
		result.setBoolValue(FileUtil.copyFileIfAllowed(CacheManager.toAbsoluteCachePath(source), CacheManager.toAbsoluteCachePath(target), true, false));
	}

	private int countOccurrences(String source, String target) {

		// Both strings lose trailing separators first, so padding never takes part in the match.
		String trimmedTarget = com.prirara.java.elemnts.TextUtils.trimTrailing(target, separators);
		String trimmedSource = com.prirara.java.elemnts.TextUtils.trimTrailing(source, separators);

		int targetLen = trimmedTarget.length();

		// An empty source counts as 0; any non-empty source starts at 1 and each match adds one,
		// so the result is matches + 1 (the number of pieces the target splits the source into).
		if ( (source == null) || (source.length() == 0) )
			return 0;
		int res = 1;

		int idx = trimmedSource.indexOf(trimmedTarget,0);
		while ( idx >= 0 ) 
		{
			// The search resumes after the whole match, so overlapping matches are not counted,
			// e.g. "aa" in "aaaa" gives 2 matches and a result of 3.
			idx = trimmedSource.indexOf(trimmedTarget, idx+targetLen);
			res++;
		}

		return res;
	}

	private boolean addUserSortEntry(ExpressionValue te, ExpressionValue fieldIdE) {
		// Convert from table field to real field
		if ( te.getNumericValue() == null )
			return false;
		int tfidx = te.getNumericValue().intValue();
		if ( tfidx == 0 )
			return false;

		FieldDefinition field = getFieldAt(tfidx);
		if ( field == null )
			return false;

		Task task = (Task) field.getTask();
		int pos = field.getIndex() + 1;  // The position in this task

		SortEntry se = new SortEntry();
		se.setAscending(fieldIdE.getBoolValue());
		se.setId(pos);

		// Create an add user sort command
		AddUserSortCommand cmd = CommandFactory.createAddUserSort(task.getTaskId(), se);
		task.getDataController().execute(cmd);
		return true;
	}

	private void evalCheckTask(ExpressionValue result, ExpressionValue ex, ExpressionValue execterm)
	{
		result.setType(FieldType.BOOLEAN);
		result.setBoolValue(false);
		Task pointedTask = DataManager.getInstance().getTask(context.getTaskTag());
		// A missing term is passed on as a null string.
		String one = ((execterm != null) ? execterm.getText() : null);
		int colid = ex.getNumericValue().intValue();
		boolean res = app.bridge.ClientManager.getClientFactory().pasteMenuItem(pointedTask, (Task) context.getParentTask(), colid, one);
		result.setBoolValue(res);
	}

	private void evalTaskFlag(ExpressionValue result)
	{
		BaseTask task = ((ClientManager.getInstance().getEventPump().getCurrentTask()!=null)?ClientManager.getInstance().getEventPump().getCurrentTask() : context);
		result.setType(FieldType.BOOLEAN);
		result.setBoolValue(task.getCompIdx() != 0);
	}

	/**
	 * The absolute value of the time is split, so negative times give the same parts as positive
	 * ones. Part 0 is hours, 1 minutes, 2 seconds; any other part gives 0.
	 */
	private void assignTimePart(ExpressionValue te, DecimalNumber timeE, int part)
	{
		if(timeE == null) {
			setTypeAndClear(te, FieldType.NUMERIC);
			return;
		}
		int d = timeE.absIntValue();
		TimeParts tp = ValueFormatter.getInstance().createTimeParts();
		ValueFormatter.splitSeconds(tp, d);
		switch (part)
		{
		case 0:
			d = tp.hour;
			break;
		case 1:
			d = tp.minute;
			break;
		case 2:
			d = tp.second;
			break;
		default:
			d = 0;
		}

		assignNumber(te, d, FieldType.NUMERIC);
	}
	
	/**
	 * Status 1 is returned when the source file cannot be read; a one-byte server reply is used as
	 * the status itself, and any other reply, or none, gives 3, with a longer reply logged as
	 * UTF-8 error text.
	 */
	private void evalUploadStatus(ExpressionValue result, ExpressionValue src, ExpressionValue dest) throws UnsupportedEncodingException {

		byte[] res = FileUtil.readFileBytes(evalTrimmedText(src), "");
		byte status = 1;
		if (res != null) {
			String target = evalTrimmedText(dest);
			byte[] response = ServerSession.getInstance().uploadFile(target, res, "application/octet-stream");
			if (response != null) {
				if (response.length == 1)
					status = response[0];
				else {
					String errorDescription = new String(response, 0, response.length, Xml.Encoding.UTF_8.toString());
					Logger.getInstance().logErrorDetailed(errorDescription);
					status = 3;
				}
			}
			else {
				status = 3;
			}
		}
		result.setType(FieldType.NUMERIC);
		result.setNumericValue(new DecimalNumber());
		result.getNumericValue().setInt(status);
	}

	private void evalIsDefault(ExpressionValue result, ExpressionValue ex, ExpressionValue execterm)
	{
		int position = result.getNumericValue().intValue();
		String column = ex.getText().trim();
		Task task = getContext();
		
		DbDeleteCommand msg = CommandFactory.createDbDelete(position, column.trim());		
		ConfigValue rc = task.getDataController().getRemoteCommandsProcessor().execute(msg);
		execterm.setType(FieldType.BOOLEAN);
		execterm.setBoolValue(rc.isDefault());
	}

	private static boolean isBlobVectorValid(ExpressionValue expression) {
		return expression != null && expression.getType() == FieldType.BLOB_VECTOR && BlobVector.isValidFormat(expression.getText());
	}

	/**
	 * The static depth counter caps nested field-value evaluation at 50 levels; beyond that the
	 * result stays null. The counter is shared by all evaluators, and exceptions are caught inside
	 * so it is always decremented.
	 */
	private void evalFieldValue(ExpressionValue result, ExpressionValue fld) {
		
		result.setNullFlag(true);
		if ( recursionDepth < 50 ) {
			recursionDepth++;
			try {
				ExpressionValue value = context.getExpression(fld.getNumericValue().intValue()).evaluate(FieldType.NONE);
				if (value != null) {
					result.copyFrom(value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			recursionDepth--;
		}
	}

	private void evalIsMustRefresh(ExpressionValue result, ExpressionValue expr) {
		if(expr.getNumericValue() == null) {
			setTypeAndClear(result, FieldType.ALPHA);
			return;
		}

		int colid = expr.getNumericValue().intValue();

		boolean isMustRefresh;		
		// Only generations inside the task depth, or the 500000 marker, are looked up; any other
		// value reports false rather than failing.
		if ((colid >= 0 && colid < context.getTaskCount(false)) || colid == 500000)
		{
			Task scopedTask = (Task) getTaskByGeneration(colid);
			isMustRefresh = scopedTask.needsRefresh();
		}
		else
		{
			isMustRefresh = false;
		}
		result.setBoolValue(isMustRefresh);
		result.setType(FieldType.BOOLEAN);
	}

	private static void evalDevicePath(ExpressionValue result, ExpressionValue expr1, ExpressionValue expr2,
			ExpressionValue expr3, ExpressionValue expr4, ExpressionValue expr5) 
	{
		String typeAsString = readBlobText(expr2);

		String path = null;

		if(typeAsString.equalsIgnoreCase("camera")) {
			path = RuntimeFacade.captureImage();
		}
		else if(typeAsString.equalsIgnoreCase("images")) {
			path = RuntimeFacade.pickImage();
		}

		result.setType(FieldType.ALPHA);
		result.setText(path);

	}

	private void evalControlValue(ExpressionValue result, ExpressionValue nameTerm, ExpressionValue argumentTerm) {
		result.setType(FieldType.BOOLEAN);
		result.setBoolValue(false);
		
		FormControl control = ((TableForm) context.getForm()).getCtrl(nameTerm.getText());
		if (control != null) {			
			result.setBoolValue(RuntimeFacade.setBrowserText(control, argumentTerm.getText()));
		}
	}


	private void assignDateMasked(ExpressionValue result, ExpressionValue date, ValueFormatter vm)
	{
		if ( date.getNumericValue() == null )
		{
			setTypeAndClear(result, FieldType.NUMERIC);
			return;
		}

		// The date is truncated before formatting with a mask wide enough for the longest month
		// name plus a trailing token.
		date.setNumericValue(truncateNumeric(date.getNumericValue(), 31, -30));
		formatDateMask(result, date.getNumericValue(), vm);
	}

	private void evalSessionStatistics(ExpressionValue result) {
		result.setType(FieldType.ALPHA);
		CacheStats stats = app.cache.CacheManager.getInstance().getStats();
		long maxRequestTime = stats.getMaxTime();
		// The client records only the whole time of each request; the server's own share of it
		// is not reported to the client, so the server figures are 0.
		long maxServerTime = 0;
		long totalServerTime = 0;
		long requests = stats.getRequests();
		// The longest time is the larger of the request and server maxima; the string holds seven
		// integers followed by the two averages.
		long longestTime = maxServerTime > maxRequestTime ? maxServerTime : maxRequestTime;
		result.setText(String.format("%d,%d,%d,%d,%d,%d,%d,%f,%f", requests, longestTime,
				stats.getTotalTime(), maxServerTime, totalServerTime, stats.getBytesSent(),
				stats.getBytesReceived(), requests > 0 ? (double) stats.getTotalTime() / requests : 0.0,
				requests > 0 ? (double) totalServerTime / requests : 0.0));
		Logger.getInstance().logDev("ClientSessionStatisticsGet() activated: " + result.getText());
	}

	public void formatDateMask(ExpressionValue result, DecimalNumber date, ValueFormatter vm) {
		String mask = "MMMMMMMMMMT";
		setAlphaValueWithMask(result, date, mask, vm);
	}

	private void makeDate(ExpressionValue result, ExpressionValue datee, ExpressionValue yeare, ExpressionValue mone, ExpressionValue daye)
	{
		if ( datee.getNumericValue() == null || yeare.getNumericValue() == null || mone.getNumericValue() == null || daye.getNumericValue() == null )
		{
			setTypeAndClear(result, FieldType.DATE);
			return;
		}

		int date = datee.getNumericValue().intValue();

		DateParts dp = ValueFormatter.getInstance().createDateParts();
		ValueFormatter.getInstance().splitDate(dp, date, false, context.getCompIdx());

		int year = dp.year;
		int month = dp.month;
		int day = dp.day;

		// Buddhist calendar years are shifted by 543
		if ( ClientManager.getInstance().getEnvironment().getDateMode(context.getCompIdx()) == 'B' )
		{
			// Clamped at 0 so the shift cannot produce a negative year before the offset is added.
			year -= 543;
			year = Math.max(year, 0);
		}

		year = year + yeare.getNumericValue().intValue();
		month = month + mone.getNumericValue().intValue();
		int days = daye.getNumericValue().intValue();

		int dayInc;
		// A day of 0 with a non-zero year, month and day offset is probed as day 1; the extra day
		// is taken back out of the offset.
		if ( day == 0 && year != 0 && month != 0 && days != 0 )
			dayInc = 1;
		else
			dayInc = 0;

		// normalize the month overflow into the year
		int totalMonths = month + year * 12 - 1;
		int newYear = totalMonths / 12;
		int newMonth = totalMonths % 12 + 1;

		// step back the day until the date is valid for the month
		for (int i = 0; i < 4; i++)
		{
			// Probes up to four days back (day, day-1, day-2, day-3), so a day 31 lands on the
			// last valid day of even a 28-day month; results of 1000000000 and above mark an
			// invalid date and trigger the next step back.
			date = ValueFormatter.getInstance().toDays(newYear, newMonth, day + dayInc, 0, false);
			if (date < 1000000000)
				break;
			day--;
		}

		// The day count is added after the month is fixed, so days roll over across months; dayInc
		// is subtracted again because it was already folded into the probe. A result of exactly
		// 1000000000 gives 0, and negative sums are clamped to 0.
		assignNumber(result, (date == 1000000000) ? 0 : Math.max(date + (days - dayInc), 0), FieldType.DATE);
	}

	private void evalFieldAssign(ExpressionValue index, ExpressionValue value, ExpressionValue indx2, ExpressionValue result)
	{
		result.setType(FieldType.BOOLEAN);
		result.setBoolValue(false);
		FieldDefinition field = null;
		if (index.getNumericValue() != null && value.getNumericValue() !=null) {
			try
			{
				int colnum = index.getNumericValue().intValue();
				field = (FieldDefinition) getTaskField(colnum);
			}
			catch (Exception e) {
				Logger.getInstance().logException(e);
			}
			// A DOTNET value is first converted to the field's cell type so the checks below
			// compare against the converted type.
			FieldType _dncomponce = indx2.getType();
			if (FieldTypeChecks.isDotNet(_dncomponce))
				onSetType(indx2, field.getCellsType());
			// The element is stored only when both the field's cells and the value are text, or
			// when the field is a virtual, parameter or task-mode 'C' blob vector whose cells take
			// the value (compatible type, null, or text going into a BLOB cell). Otherwise the
			// result stays false.
			if (
				!(FieldTypeChecks.isText(field.getCellsType()) && FieldTypeChecks.isText(indx2.getType()))
				&&
				!(field != null && (field.isVirtual() || field.getTask().getMode() == 'C' || field.isParameter())
					&& field.getType() == FieldType.BLOB_VECTOR &&
					(FieldTypeChecks.areCompatible(field.getCellsType(), indx2.getType())
						|| indx2.getNullFlag() || (FieldTypeChecks.isText(indx2.getType()) && field.getCellsType() == FieldType.BLOB)))) {
			}
			else {
				// Text going into BLOB cells is wrapped as a blob before it is stored.
				if( FieldTypeChecks.isText(indx2.getType()) && field.getCellsType() == FieldType.BLOB)
					onSetType(indx2, field.getCellsType());
	
				boolean res = field.setBlobElement(value.getNumericValue().intValue(), indx2.asString(), indx2.getNullFlag());
				result.setBoolValue(res);
			}
		}
	}

	private void evalFindParam(ExpressionValue params, ExpressionValue name) {	
		CommonUtils.assertTrue(!name.getNullFlag() && name.getText() != null);

		ParamChange mp = (ClientManager.getInstance().getPackager()).find(name.getText());
		if (mp != null) {
			params.copyFrom(mp);
		}
		else {
			params.clear();
		}
	}

	private void evalUnicodeText(ExpressionValue result, ExpressionValue regularString) {
		result.setType(FieldType.UNICODE);
		result.setText("");
		String trimmedString = com.prirara.java.elemnts.TextUtils.trimTrailing(regularString.getText(), separators);
		String unicodeString = ClientManager.getInstance().getLanguageData().convertToUnicode(trimmedString);
		result.setText(unicodeString);
	}

	private static void evalEnabledFlag(
			ExpressionValue result) {
		result.setType(FieldType.BOOLEAN);
		result.setBoolValue(ClientManager.enabled);
	}

	/**
	 * The line length decides the compare length: a pattern longer than the line never matches,
	 * and a shorter one is padded with spaces, so a line with extra trailing characters matches
	 * only if those are spaces. The character '\2' in the pattern matches any character.
	 */
	private static boolean matchesPattern(String cLine, String szPattern)
	{
		int nMaskLen;

		nMaskLen = cLine.length();

		boolean bRes = true;

		if (nMaskLen < szPattern.length())
		{
			bRes = false;
		}

		while (szPattern.length() < nMaskLen )
		{
			// Keep adding space chars until this string is at least as long as nMaskLen
			szPattern = szPattern + " ";
		}

		for (int ii=0; ii<nMaskLen && bRes ; ii++)
		{
			if ( ( szPattern.charAt(ii) == '\2' ) ||
					( szPattern.charAt(ii) == cLine.charAt(ii) ) )
			{
				// If found a wildcard char in mask or a mask equals a char in line
				// leave bRes as true and continue
			}
			else
			{
				// Didn't find a match, exit the loop and return false
				bRes = false;
			}
		}

		return bRes;
	}

	/**
	 * The n arguments come off the stack in reverse, so they are stored from the last index down
	 * to restore call order; n must be at least 3, and a fourth argument replaces the default
	 * script language.
	 */
	private void evalApplyFormAttr(Stack stack, ExpressionValue name, int n) {
		ExpressionValue expr[] = new ExpressionValue[n];
		for (int i = n - 1; i >= 0; i--) {
			expr[i] = (ExpressionValue) stack.pop();
		}
		ExpressionValue formNameTerm = expr[0];
		ExpressionValue fieldNameTerm = expr[1];
		ExpressionValue attbNameTerm = expr[2];
		
		String lang = "JScript";
		if( n == 4 ) {
			ExpressionValue langTerm = expr[3];
			lang = langTerm.getText();
		}
			
		name.setType(FieldType.BOOLEAN);
		name.setBoolValue(false);

		FormControl field = ((TableForm) context.getForm()).getCtrl(formNameTerm.getText());
		if (field != null) {
			RuntimeFacade.browserExecute(field, fieldNameTerm.getText(), attbNameTerm.getBoolValue(), lang);
			name.setBoolValue(true);
		}
	}


	/**
	 * The path is lowercased after it is made absolute, so the file is read under the lowercased
	 * name. A read or encoding failure leaves the blob null but still typed as BLOB with the
	 * prefix flag set.
	 */
	private void evalBlobFromFile(ExpressionValue content, ExpressionValue fileNameTerm) {
		String fileName = evalTrimmedText(fileNameTerm);

		fileName = CacheManager.toAbsoluteCachePath(fileName);
		fileName = fileName.toLowerCase();
		String base64String = null;
		try 
		{
			byte bytes[] = FileUtil.readFileBytes(fileName, "");
			char detected = FileUtil.detectEncoding(fileName);
			char encoding = BlobType.ansiCode;
			if ( (detected == FileUtil.ENCODING_UTF8) ||
					(detected == FileUtil.ENCODING_UTF16_BE) ||
					(detected == FileUtil.ENCODING_UTF16_LE) ) 
			{
				encoding = BlobType.utf16Code;
				// strip the byte order mark
				if ( detected == FileUtil.ENCODING_UTF8 ) 
				{
					// The bytes are decoded past the byte order mark and encoded again in the same
					// charset, so only the mark is removed; the blob is still tagged as UTF-16
					// content for all three Unicode encodings.
					bytes = new String(bytes, FileUtil.UTF8_BOM_LENGTH, bytes.length - FileUtil.UTF8_BOM_LENGTH, Xml.Encoding.UTF_8.toString()).getBytes(Xml.Encoding.UTF_8.toString());
				}
				else if ( detected == FileUtil.ENCODING_UTF16_BE ) 
				{
					bytes = new String(bytes, FileUtil.UTF16_BOM_LENGTH, bytes.length - FileUtil.UTF16_BOM_LENGTH, "UTF-16BE").getBytes("UTF-16BE");
				}
				else if ( detected == FileUtil.ENCODING_UTF16_LE ) 
				{
					bytes = new String(bytes, FileUtil.UTF16_BOM_LENGTH, bytes.length - FileUtil.UTF16_BOM_LENGTH, "UTF-16LE").getBytes("UTF-16LE");
				}
			}
			base64String = BlobType.buildBlob(bytes, encoding);
			
		}
		catch (Exception e) {
			Logger.getInstance().logException(e);
		}
		content.setText(base64String);
		if (content.getText() == null)
			content.setNullFlag(true);
	    content.setType(FieldType.BLOB);
	    content.setIncludeBlobPrefix(true);
	}

	/**
	 * Unknown property names give an empty string rather than null.
	 */
	private static String resolveAppProperty(String name) {
		String res;
		switch(name)
		{
		case "cacheFolder":
			res = DeviceInfo.getDeviceProperty("temp");
			break;
		case "app-version-code":
			res = Integer.toString(CacheManager.getPackageInfo2().versionCode);
			break;
		case "app-version-name":
			res = CacheManager.getPackageInfo2().versionName;
			break;
		case "app-id":
			res = CacheManager.getPackageInfo2().packageName;
			break;
		case "app-magic-version":
			res = DeviceInfo.getDeviceProperty("device_magic-version");
			break;		
		default:
			res = "";
			break;
		}
		return res;
	}
	
	/**
	 * Any change to or from DOTNET goes to the base class. Otherwise only two conversions happen
	 * here: BLOB or BLOB_VECTOR to text, and text to BLOB. Every other pair keeps its type
	 * unchanged.
	 */
	@Override
	protected void onSetType(ExpressionValue exp, FieldType newType) {
		
		FieldType oldType = exp.getType();
		if ( (oldType != newType) && ((oldType == FieldType.DOTNET) ||
				(newType == FieldType.DOTNET)) ) {
			super.onSetType(exp,newType);
			return;
		}

		if ( FieldTypeChecks.isText(newType) )
		{
			if ( exp.getType() == FieldType.BLOB ) {

				String handle = exp.getText();

				// The prefix is read for the content type before it is stripped; if that fails the
				// type becomes a space, so RTF conversion is still tried. Binary content is never
				// RTF-converted.
				if ( exp.includesBlobPrefix() )	{
					char contentType;
					try {
						contentType = BlobType.getContentType(handle);
					} catch (Exception e1) {
						e1.printStackTrace();
						contentType = ' ';
					}
					handle = BlobType.getText(handle);
					exp.setText(handle);
					exp.setIncludeBlobPrefix(false);
					if(contentType != BlobType.binaryCode && RtfParser.isRtf(handle))
					{
						handle = TextUtils.convertIfNeeded(handle);
						exp.setText(handle);
					}
				}
				exp.setType(newType);
			} else if ( exp.getType() == FieldType.BLOB_VECTOR ) {
				if ( exp.includesBlobPrefix() ) {
					exp.setText(BlobType.stripPrefix(exp.getText()));
					exp.setIncludeBlobPrefix(false);
				}
				exp.setType(newType);
			}
		} else if( newType == FieldType.BLOB && FieldTypeChecks.isText(exp.getType())) {
			// ALPHA text is stored as ANSI; every other text type is stored as UTF-16.
			char encoding = (exp.getType() == FieldType.ALPHA ? BlobType.ansiCode :
								BlobType.utf16Code);
			String handle = BlobType.encodeBlob(exp.getText(), encoding);
		    exp.setText(handle);
		    exp.setIncludeBlobPrefix(true);
		    exp.setType(newType);
		}
	}


	private void evalDataViewToDataSource(ExpressionValue expRes, ExpressionValue expTaskID, ExpressionValue expFieldList, ExpressionValue expIsHost, ExpressionValue expHostNameOrAlias, ExpressionValue expAliasForSelect) {
		Task task = null;
		boolean isErrorInvalidTaskId = false;
		expRes.setBoolValue(false);
		int taskID = expTaskID.getNumericValue().intValue();
		expRes.setType(FieldType.BOOLEAN);
		
		if (taskID >= 0) {
			task = (Task)getTaskByGeneration(taskID);
			if (null != task) {
				if (!((DataView)task.getDataView()).hasMainTable()) {
					Logger.getInstance().logErrorDetailed("DataViewToDataSource - Task doesn’t have main data source.");
					ClientManager.getInstance().setRequestSource("DataViewToDataSource - Task doesn’t have main data source.");
					return;
				} 
				else {
					// An empty field list is rebuilt as the comma-separated names of every field
					// in the data view, e.g. "a,b,c"; an empty alias falls back to that list.
					String fieldList = expFieldList.getText().trim();
					// an empty list means all the fields of the data view
					if (com.prirara.java.elemnts.TextUtils.isNullOrEmpty(fieldList)) {
						for (int j=0; j<task.getDataView().getFieldsTable().getFieldCount(); j++) {
							if(j != 0)
								fieldList += ",";
							fieldList += task.getDataView().getFieldsTable().getField(j).getName();
						}
					}
					int bool = expIsHost.getNumericValue().intValue();
					String hostName = expHostNameOrAlias.getText();
					String aliasForSelect = expAliasForSelect.getText().trim();
					if (com.prirara.java.elemnts.TextUtils.isNullOrEmpty(aliasForSelect))
						aliasForSelect = fieldList;
					DataviewRefCommand cmd = CommandFactory.createDataviewToDatasource(getContext().getTaskId(), taskID, fieldList, bool, hostName, aliasForSelect);
					if (task.getDataController().execute(cmd).isDefault()) {
						expRes.setBoolValue(true);
					}
				}
			}
		}
		
		// Both a negative generation and a lookup that finds no task are reported as an invalid
		// generation. A task without a main table returns earlier with its own message.
		if (null == task)
			isErrorInvalidTaskId = true;
			
		if (isErrorInvalidTaskId) {
			Logger.getInstance().logErrorDetailed("DataViewToDataSource - Invalid generation specified.");
			ClientManager.getInstance().setRequestSource("DataViewToDataSource - Invalid generation specified.");
		}
		
	}

	private static boolean isInvalidInfo(ExpressionDict.Operator operation)
	{
		// A negative max length, or text longer than the max, marks the operation as invalid.
		return ((0 > operation.maxLength) || (operation.text.length() > operation.maxLength));
	}

    /*
     * Evaluates the next token of the reader and pushes its result on the stack
     */
    private void evaluateToken(ByteReader reader, Stack stack, FieldType expType) {
        // keeps performAfterExecution
        ArrayList<IndexedValue> performAfterExecution = new ArrayList<IndexedValue>();

        // evaluate opcode
        int opc = reader.readOpcode();

        if (isSimpleType(opc)) {
            ExpressionValue operand = readOperand(reader, opc);
            onSetType(operand, expType);
            stack.push(operand);
            // A null literal sets the toggle so that the enclosing operator, and
            // evaluateExpression at the top, can see it.
            if (operand.getNullFlag()) {
                reader.setToggle();
            }

        }

        else {

            String operTypes; // Operators expected types array
            boolean isOperandOfNull = false; // indication for an operand with a NULL value

            ExpressionDict.Operator operCB = ExpressionDict.OPERATORS[opc];

            // evaluate operands
            if (operCB.operandCount > 0) {

                operTypes = operCB.operandTypes;

                for (int i = 0; i < operCB.operandCount; i++) {
                    // read each operator
                    reader.clearToggle();
                    // The toggle is cleared before each operand so that only a null in that
                    // operand sets it; any null operand marks the whole operation through
                    // isOperandOfNull.
                    evaluateToken(reader, stack, FieldType.fromCode(operTypes.charAt(i)));
                    if (reader.isToggled()) {
                        isOperandOfNull = true;
                    }
                }
            }

            // The toggle is set again after the loop because the last operand's clearToggle call
            // may have hidden a null found in an earlier operand.
            if (isOperandOfNull == true) {
                reader.setToggle();
            }

            execOperation(opc, reader, stack, performAfterExecution, expType);

            int size = performAfterExecution.size();
            // run all functions in performAfterExecution
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    // Always takes the head and removes it, so items run in the order
                    // executeOperation queued them; the loop count is read before the loop, so
                    // items added during it are not run.
                    IndexedValue item = performAfterExecution.get(0);
                    performAfterExecution.remove(0);
                    switch (item.offset) {
                        // Evaluates one more token and pushes its result on top of whatever
                        // executeOperation left on the stack.
                        case 171: {
                            // evaluate the next token
                            evaluateToken(reader, stack, expType);
                            break;
                        }
                        // Skips item.value operands without evaluating them; a value of 0 skips
                        // nothing.
                        case 172: { // need to move to the next operand for
                            // num of times as the given item value
                            for (int k = 0; k < item.value; k++) {
                                reader.skipOperands();
                            }
                            break;
                        }
                    }
                }
            }

        }
    }

    private boolean evaluateCondition(ByteReader reader, Stack stack) {
        boolean expCond = false;
        String operTypes;

        int opc = reader.readOpcode();
        ExpressionDict.Operator operCB;

        // Only opcode 219 starts a condition; any other opcode returns false without reading
        // further or touching the stack.
        if (opc != 219) {
            return false;
        }

        operCB = ExpressionDict.OPERATORS[opc];
        operTypes = operCB.operandTypes;

        // evaluate the condition
        evaluateToken(reader, stack, FieldType.fromCode(operTypes.charAt(0)));

        // check the status of the condition
        ExpressionValue cond = (ExpressionValue) stack.pop();
        // The result is true only when the condition is a BOOLEAN whose value is false; a
        // non-boolean value also gives false.
        if (cond.getType() == FieldType.BOOLEAN && !cond.getBoolValue()) {
            expCond = true;
        }

        return expCond;
    }

    /*
     * Returns an indication of the relative value of the two expression values.
     */
    public static int compareValues(ByteReader reader, ExpressionValue exp1, ExpressionValue exp2, boolean errExcept) throws EvaluationException {
        int result = 0;
        FieldType opType1, opType2; // type of exp1, exp2

        opType1 = exp1.getType();
        opType2 = exp2.getType();

        ExpressionEvaluator eval = new ExpressionEvaluator();

        boolean isWebClient = ClientManager.getInstance().getEnvironment().getClientType().equals("web");

        // For .Net control, we cant evaluate that,so the exceptions will occur,this is why we ignore these cases.
        if (exp1.getType() != FieldType.DOTNET && exp2.getType() != FieldType.DOTNET) {
            // Values and null values should not be compared
            if (exp1.getNullFlag() && exp2.getNullFlag()) {
                // Null checks are skipped when either side is DOTNET, so a null DOTNET value goes
                // on to the type-based compare.
                return 0; // Two nulls are equal through "=" opr.
            }
            if (exp1.getNullFlag() != exp2.getNullFlag()) {

                // Comparing a null with a non-null value throws when there is no reader, when
                // errExcept is set, or on the web client; otherwise it clears the reader's toggle
                // and reports them as unequal.
                if (reader == null || errExcept || isWebClient) // with this option an exception will be thrown
                    throw new EvaluationException(opType1);
                reader.clearToggle();
                return 1;
            }
        }

        if (FieldTypeChecks.isBlob(opType1)) {
            try {
                // A blob that holds binary content is compared as ALPHA after its prefix is
                // stripped; any other blob is converted to UNICODE. A conversion failure is
                // printed and the compare goes on with the value unchanged.
                if (exp1.getBlobFlag() && BlobType.getContentType(exp1.getText()) == BlobType.binaryCode) {
                    exp1.setText(BlobType.stripPrefix(exp1.getText()));
                    exp1.setType(FieldType.ALPHA);
                    exp1.setBlobFlag(false);
                } else {
                    eval.onSetType(exp1, FieldType.UNICODE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (FieldTypeChecks.isBlob(opType2)) {
            try {
                if (exp2.getBlobFlag() && BlobType.getContentType(exp2.getText()) == BlobType.binaryCode) {
                    exp2.setText(BlobType.stripPrefix(exp2.getText()));
                    exp2.setType(FieldType.ALPHA);
                    exp2.setBlobFlag(false);
                } else {
                    eval.onSetType(exp2, FieldType.UNICODE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A single DOTNET operand is converted to the other operand's type before the types are
        // read again; two DOTNET operands are left as they are.
        if (exp1.getType() == FieldType.DOTNET && exp2.getType() != FieldType.DOTNET) {
            // our current control [exp1] is unknown, trying to change him to be like exp2
            eval.onSetType(exp1, exp2.getType());
        } else if (exp2.getType() == FieldType.DOTNET && exp1.getType() != FieldType.DOTNET) {
            // our current control [exp2] is unknown, trying to change him to be like exp1
            eval.onSetType(exp2, exp1.getType());
        }

        opType1 = exp1.getType();
        opType2 = exp2.getType();

        // Different types are compared only when both are temporal or numeric, or both are text;
        // in every other case the result is 1, meaning "not equal", and never negative.
        if (opType1 == opType2 || (FieldTypeChecks.isTemporalOrNumeric(opType1) && FieldTypeChecks.isTemporalOrNumeric(opType2))
                || (FieldTypeChecks.isText(opType1) && FieldTypeChecks.isText(opType2))) {

            // The switch is chosen by exp1's type only, so for mixed pairs exp1 decides how both
            // values are read. Types that no case handles leave the result at 0.
            switch (opType1) {
                case BOOLEAN:
                    result = (exp1.getBoolValue() ? 1 : 0) - (exp2.getBoolValue() ? 1 : 0);
                    break;

                case NUMERIC:
                case TIME:
                case DATE:
                    // If exactly one side has no numeric value, an EvaluationException is thrown,
                    // not an ordering result.
                    if (exp1.getNumericValue() == null && exp2.getNumericValue() == null) {
                        result = 0;
                    } else if (exp1.getNumericValue() != null && exp2.getNumericValue() != null) {
                        result = DecimalNumber.compare(exp1.getNumericValue(), exp2.getNumericValue());
                    } else {
                        throw new EvaluationException(opType1); // mismatch in data types
                    }
                    break;

                case UNICODE:
                case ALPHA:
                    if (exp1.getText() == null && exp2.getText() == null) {
                        result = 0;
                    } else if (exp1.getText() != null && exp2.getText() != null) {
                        String t1 = exp1.getText();
                        String t2 = exp2.getText();

                        // Trailing spaces are ignored, so "ab" and "ab  " compare as equal.
                        t1 = TextUtils.trimTrailing(t1);
                        t2 = TextUtils.trimTrailing(t2);

                        result = com.prirara.java.elemnts.TextUtils.compare(t1, t2);

                    } else {
                        throw new EvaluationException(opType1); // mismatch in data types
                    }
                    break;
                case BLOB_VECTOR:
                case BLOB:
                    if (exp1.getText() == null && exp2.getText() == null) {
                        result = 0;
                    } else if (exp1.getText() != null && exp2.getText() != null) {
                        String t1 = exp1.getText();
                        String t2 = exp2.getText();

                        t1 = TextUtils.trimTrailing(t1);
                        t2 = TextUtils.trimTrailing(t2);

                        result = com.prirara.java.elemnts.TextUtils.compare(t1, t2);
                    } else {
                        throw new EvaluationException(opType1); // mismatch in data types
                    }
                    break;

            }
        } else { // field are not convertible
            result = 1;
        }

        return result;
    }

    /**
     * main method for evaluating expressions
     */
    public static ExpressionValue evaluateExpression(short[] array, FieldType expType, Task context) {
        // Returns null for a null or empty array.
        ExpressionValue exp = null;

        Stack stack = new Stack();

        if (array != null && array.length > 0) {
            ExpressionEvaluator eval = new ExpressionEvaluator();

            short[] data = new short[array.length];

            for (int i = 0; i < data.length; i++) {
                // Each element is narrowed to byte first, so only its low 8 bits are kept and
                // values of 128 or more become negative; for example 200 becomes -56 before being
                // stored back as a short.
                data[i] = (byte) array[i];
            }
            // The task's null arithmetic 'N' lets a null operand make the whole result null.
            ByteReader reader = new ByteReader(data, context.getNullMode() == 'N');
            eval.context = context;
            eval.evaluateToken(reader, stack, expType);
            exp = (ExpressionValue) stack.pop();
            // A null anywhere in the tree sets the toggle, and that marks the final result null.
            if (reader.isToggled()) {
                exp.setNullFlag(true);
            }
        }
        return exp;
    }

    /*
     * Returns an indication of the status of the condition.
     */
    public static boolean evaluateBoolean(short[] array, Task context) {
        boolean exp = false;

        Stack stack = new Stack();

        // A null or empty array gives false.
        if (array != null && array.length > 0) {
            ExpressionEvaluator eval = new ExpressionEvaluator();
            ByteReader reader = new ByteReader(array, context.getNullMode() == 'N');
            eval.setContext(context);
            exp = eval.evaluateCondition(reader, stack);
        }

        return exp;
    }


    /**
     * Only the first len characters are read, and non-digit characters are skipped; for example
     * "1a2" gives 12. There is no overflow check.
     */
    private int parseDecimal(String data, int len) {

        int result = 0;

        for (int i = 0; i < len; i++) {
            if (TextWidth.isDigit(data.charAt(i))) {
                result = result * 10 + data.charAt(i) - '0';
            }
        }
        return result;
    }

    /**
     * Puts item at position in place of the character there, or appends it when position is out
     * of range.
     */
    private static String insertChar(String paramFormat, int position, char item) {
        // inserting here Alphanumeric String
        StringBuilder format = new StringBuilder(paramFormat);

        try {
            format.setCharAt(position, item);
        } catch (IndexOutOfBoundsException e) {
            // taking care for the condition, if the cursor is on last and passed index is full length or beyond length.
            format.append(item);
        }
        return format.toString();
    }

    private static void formatHex(char[] buff, int offset, int buffLength, int data, int trunc) {
        // Hex digits are written right to left into buff[offset .. offset+buffLength). Writing
        // stops when the value reaches 0 or the field is full, so high digits that do not fit are
        // lost; for example 0x1F3 in a field 2 wide gives "F3".
        int i = buffLength;

        // The do-while writes at least one digit, so 0 gives "0". A negative data value gives
        // negative remainders and is not handled.
        do {
            int m = data % 16;

            if (m < 10) {
                buff[--i + offset] = (char) ('0' + m);
            } else {
                buff[--i + offset] = (char) ('A' + m - 10);
            }
            data = data / 16;
        } while ((i > 0) && (data != 0));

        // Here i+offset is the first written position. With trunc 0 the digits are shifted to the
        // left with spaces after them; otherwise the left part is filled with the trunc character.
        padChars(buff, buffLength, i + offset, trunc);
    }

    /*
     * Without trunc, moves the data that starts at offset to the start of the buffer and fills the rest with spaces;
     * otherwise fills the part before offset with the trunc character.
     */
    private static void padChars(char[] buff, int length, int offset, int trunc) {
        if (trunc == 0) {
            // p is the count of data chars, from offset up to length. Nothing moves when the data
            // already starts at 0 or when there is no data.
            int p = length - offset;
            if (p > 0 && offset > 0) {
                TextUtils.copyChars(buff, 0, buff, offset, p);
                TextUtils.fillChars(buff, p, ' ', offset);
            }
        } else {
            if (offset > 0) {
                TextUtils.fillChars(buff, 0, (char) trunc, offset);
            }
        }
    }

    /**
     * Parses len characters starting at index. Characters that are not hex digits are skipped and
     * matching ignores case, so "1g" gives 1. There is no overflow check.
     */
    private int parseHex(String data, int index, int len) {
        int result = 0;
        char ch;

        for (int i = index; i < index + len; i++) {
            ch = Character.toUpperCase(data.charAt(i));
            if (TextWidth.isDigit(ch)) {
                result = result * 16 + ch - '0';
            } else if ((ch >= 'A') && (ch <= 'F')) {
                result = result * 16 + ch - 'A' + 10;
            }
        }

        return result;
    }

    private void setCaseResult(ExpressionValue exp1, ExpressionValue time, ExpressionValue exp2, ValueFormatter formatter) {
        exp1.setType(FieldType.UNICODE);// UNICODE

        if (time.getNumericValue() != null && exp2.getText() != null) {
            // The absolute value of the time is used, so the sign is dropped before formatting;
            // 100 is passed through as the formatter's length argument.
            exp1.setText(formatter.formatDateSlice(exp1.getText(), 100, time.getNumericValue().absIntValue(), exp2.getText(), context.getCompIdx()));
        } else {
            setTypeAndClear(exp1, FieldType.UNICODE);
        }
    }

    private void setAlphaResult(ExpressionValue exp1, ExpressionValue time, ExpressionValue exp2, ValueFormatter formatter, boolean b) {
        exp1.setType(FieldType.ALPHA);// ALPHA
        if (time.getNumericValue() != null && exp2.getText() != null) {
            exp1.setText(formatter.formatTimeSlice(exp1.getText(), 100, time.getNumericValue().absIntValue(), exp2.getText(), context.getCompIdx(), b));
        } else {
            setTypeAndClear(exp1, FieldType.ALPHA);
        }
    }

    protected void setNumericPart(ExpressionValue exp, DecimalNumber num, int part) {

        int value = 0;

        if (num == null) {
            setTypeAndClear(exp, FieldType.NUMERIC);
            return;
        }

        // The date is read as an integer day count and split into its parts; a part outside 0..4
        // gives 0.
        int digits = num.intValue();
        ValueFormatter.DateParts d = ValueFormatter.getInstance().createDateParts();
        ValueFormatter.getInstance().fillDateParts(d, digits, false, context.getCompIdx());

        int year = d.year;
        int mon = d.month;
        int day = d.day;
        int doy = d.dayOfYear;
        int dow = d.weekday;

        switch (part) {
            case 0: // day of month
                value = day;
                break;
            case 1: // month
                value = mon;
                break;
            case 2: // year
                value = year;
                break;
            case 3: // week day
                value = dow;
                break;
            case 4: // year within the era
                value = JapaneseCalendar.eraYear(year, doy);
                break;
            default:
                break;
        }

        assignNumber(exp, value, FieldType.NUMERIC);
    }

    private void addDateTime(ExpressionValue result, ExpressionValue exp1, ExpressionValue exp2, ExpressionValue exp3, ExpressionValue exp4, ExpressionValue exp5,
            ExpressionValue exp6, ExpressionValue exp7, ExpressionValue exp8) {
        ExpressionValue temp = new ExpressionValue();

        if (exp1.getNumericValue() != null && exp2.getNumericValue() != null) {

            // get the TIME field value
            FieldDefinition timeFld = getFieldAt(exp2.getNumericValue().intValue());
            assignValue(temp, timeFld.getType(), timeFld.getValue(true), null);

            makeTime(result, temp, exp6, exp7, exp8);
            // The time result can exceed one day or be negative. Whole days are carried into the
            // date; for example 90000 becomes date+1 with time 3600.
            int time = result.getNumericValue().intValue(); // may be out of range

            int date = time / 86400;
            time %= 86400;
            // set the date
            if (time < 0) {
                date -= 1;
                time = 86400 - (-time); // -86400 <time < 0 => 86400 < time < 172800
            }

            // get the DATE field value
            FieldDefinition dateFld = getFieldAt(exp1.getNumericValue().intValue());
            assignValue(temp, dateFld.getType(), dateFld.getValue(true), null);

            makeDate(result, temp, exp3, exp4, exp5);

            // The carried days are added to the date that makeDate computed, using the same temp
            // value that is later reused for storing.
            date += result.getNumericValue().intValue(); // may be out of range

            // now store them
            temp.getNumericValue().setInt(time);

            // The time field is written before the date field, and both are applied at once; a
            // false result means a null input and leaves both fields untouched.
            timeFld.setValueSimple(temp.asString(), false, true, false, false);
            timeFld.applyCurrentValue();

            temp.getNumericValue().setInt(date);
            dateFld.setValueSimple(temp.asString(), false, true, false, false);
            dateFld.applyCurrentValue();

            result.setType(FieldType.BOOLEAN);
            result.setBoolValue(true);

        } else {
            // assign null values
            result.setType(FieldType.BOOLEAN);
            result.setBoolValue(false);
        }

    }

    private void subtractDateTime(ExpressionValue result, ExpressionValue exp1, ExpressionValue exp2, ExpressionValue exp3, ExpressionValue exp4, ExpressionValue exp5,
            ExpressionValue exp6) {
        ExpressionValue temp = new ExpressionValue();
        temp.setNumericValue(new DecimalNumber());
        temp.setType(FieldType.NUMERIC);

        // Only the target field numbers are checked for null; exp1 to exp4 must hold numeric
        // values or intValue fails.
        if (exp5.getNumericValue() != null && exp6.getNumericValue() != null) {
            int date = exp1.getNumericValue().intValue() - exp3.getNumericValue().intValue();
            int time = exp2.getNumericValue().intValue() - exp4.getNumericValue().intValue();

            // A day is borrowed only when the time difference is less than one day and the date
            // difference is positive; for example date 2 with time -100 gives date 1 with time
            // 86300.
            if (time < 0 && time > -86400 && date > 0) {
                date -= 1;
                time = 86400 - (-time);
            }

            int dateno = exp5.getNumericValue().intValue(); // date to store
            FieldDefinition df = getFieldAt(dateno);

            int timeno = exp6.getNumericValue().intValue(); // time to store
            FieldDefinition tf = getFieldAt(timeno);

            temp.getNumericValue().setInt(date);
            df.setValueSimple(temp.asString(), false, true, false, false);
            df.applyCurrentValue();

            temp.getNumericValue().setInt(time);
            tf.setValueSimple(temp.asString(), false, true, false, false);
            tf.applyCurrentValue();

            result.setType(FieldType.BOOLEAN);
            result.setBoolValue(true);
        } else {
            // assign null values
            result.setType(FieldType.BOOLEAN);
            result.setBoolValue(false);
        }
    }

    private void setOffsetAlphaValue(ExpressionValue exp1, ExpressionValue exp2, ValueFormatter formatter) {

        if (exp2.getNumericValue() == null) {
            setTypeAndClear(exp1, FieldType.NUMERIC);
        } else {
            // Adds 6 to the value with no multiply, since a mul of 0 is skipped, and then formats
            // it with the default alpha mask.
            exp2.setNumericValue(truncateNumeric(exp2.getNumericValue(), 0, 6));
            setAlphaValue(exp1, exp2.getNumericValue(), formatter );
        }
    }

    /**
     * Multiplies exp2 by mul and then adds add; a zero mul or add is skipped.
     */
    protected static DecimalNumber truncateNumeric(DecimalNumber exp2, int mul, int add) {
        DecimalNumber temp = new DecimalNumber();

        if (exp2 == null) {
            return null;
        }

        if (mul != 0) {
            temp.setInt(mul);
            exp2 = DecimalNumber.multiply(exp2, temp);
        }
        if (add != 0) {
            temp.setInt(add);
            exp2 = DecimalNumber.add(exp2, temp);
        }

        return exp2;
    }

    public void setAlphaValue(ExpressionValue exp, DecimalNumber r, ValueFormatter formatter) {
        setAlphaValueWithMask(exp, r, "WWWWWWWWWWT", formatter);
    }

    protected void setAlphaValueWithMask(ExpressionValue exp, DecimalNumber r, String dataMask, ValueFormatter formatter) {
        exp.setType(FieldType.ALPHA);// ALPHA

        if (r == null) {
            setTypeAndClear(exp, FieldType.ALPHA);
            return;
        }

        // The sign is dropped; 10 is passed through as the formatter's length argument.
        int time = r.absIntValue();

        String dst = formatter.formatDateSlice(exp.getText(), 10, time, dataMask, context.getCompIdx());
        exp.setText(dst);
    }

    /*
     * Sets the default (null) value of the given opcode; opcode 173 takes its value type from expType.
     */
    private void setTypeDefault(FieldType expType, int opc, ExpressionValue expAValue) {
        int value;

        // Every default value is marked null, whatever its type.
        expAValue.setNullFlag(true);

        // Opcode 173 is first turned into the typed opcode that matches expType; types with no
        // match keep 173, which is handled as alpha-like below.
        if (opc == 173) {
            expAValue.setType(expType);
            switch (expType) {
                case ALPHA:
                case BLOB_VECTOR:
                case BLOB:
                case MEMO:
                    opc = 174;
                    break;
                case UNICODE:
                    opc = 491;
                    break;
                case NUMERIC:
                    opc = 175;
                    break;
                case DATE:
                    opc = 177;
                    break;
                case TIME:
                    opc = 178;
                    break;
                case BOOLEAN:
                    opc = 176;
                    break;
                default:
                    break;
            }
        }

        if (opc == 210) {
            expAValue.setType(FieldType.BLOB);
            value = 0;
        } else if (opc == 491) {
            // For blob targets the type set earlier is kept, so the value stays a blob with empty
            // text.
            if (expType != FieldType.BLOB && expType != FieldType.BLOB_VECTOR) {
                expAValue.setType(FieldType.UNICODE);
            }
            value = 0;
        } else {
            switch (opc) {
                case 173:
                case 174:
                    if (expType == FieldType.DOTNET) {
                        expAValue.setType(FieldType.DOTNET);
                    } else if (expType != FieldType.BLOB && expType != FieldType.BLOB_VECTOR) {
                        expAValue.setType(FieldType.ALPHA);
                    }
                    value = 0;
                    break;
                case 175:
                    expAValue.setType(FieldType.NUMERIC);
                    value = 0;
                    break;
                case 176:
                    expAValue.setType(FieldType.BOOLEAN);
                    value = 0;
                    break;
                case 177:
                    expAValue.setType(FieldType.DATE);
                    // The default DATE value is the day count 693961, not 0.
                    value = Integer.parseInt("693961");
                    break;
                case 178:
                    expAValue.setType(FieldType.TIME);
                    value = Integer.parseInt("0");
                    break;
                default:
                    value = 0;
                    break;
            }
        }

        switch (expAValue.getType()) {
            case ALPHA:
            case BLOB_VECTOR:
            case BLOB:
                expAValue.setText("");
                break;
            case UNICODE:
                expAValue.setText("");
                break;
            case NUMERIC:
            case DATE:
            case TIME:
                // Only a true numeric default (175) gets a zeroed 20-byte DecimalNumber; DATE and
                // TIME go through assignNumber with their value.
                if (opc == 175) {
                    byte[] bytes = new byte[20];
                    for (int i = 0; i < 20; i++) {
                        bytes[i] = 0;
                    }
                    expAValue.setNumericValue(new DecimalNumber(bytes));
                    break;
                }
                assignNumber(expAValue, value, expAValue.getType());
                break;
            case BOOLEAN:
                expAValue.setBoolValue(false);
                break;
            default:
                break;
        }
    }

    private void setFieldValue(ExpressionValue temp, ExpressionValue operand, boolean formatHtml) {
        FieldDefinition field;

        if (operand.getNumericValue() != null) {
            field = getFieldAt(operand.getNumericValue().intValue());
        } else {
            field = null;
        }

        if (field == null) {
            setTypeAndClear(temp, FieldType.NONE);
            return;
        }

        // The owning task is expanded only while the value is read, and it is collapsed again
        // before returning on the normal path.
        if (formatHtml) {
            ((Task) field.getTask()).setExpanded(true);
        }

        assignValue(temp, field.getType(), field.getValue(true), null);

        // validate
        if (formatHtml) {
            // In HTML mode a field that has a record value yields a cleared NONE value; otherwise
            // the null flag follows isValueFromRecord.
            if (field.hasRecordValue()) {
                setTypeAndClear(temp, FieldType.NONE);
            }
        } else {
            temp.setNullFlag(field.isNull());
        }
        if (formatHtml) {
            ((Task) field.getTask()).setExpanded(false);
        }
    }

    /**
     * Returns the characters of token that follow the first index characters
     * 
     * @param token
     *            : Character array of token
     * @param index
     *            : number of leading characters to drop
     * @return : the remaining characters
     */
    private static char[] dropFirstChars(char[] token, int index) {
        // Requires 0 <= index <= token.length, or the array size is negative or the copy goes out
        // of range.
        char[] result = new char[token.length - index];
        for (int i = 0; i < result.length; i++) {

            result[i] = token[i + index];
        }
        return result;
    }

    /**
     * This method returns the string by copying the first charArray.length values of parameter charArray
     * 
     * @param charArray
     *            : Character array to be copied to string
     * @return : String of parameter charArray
     */
    private static String charsToString(char[] charArray) {
        return charsRangeToString(charArray, 0, charArray.length);
    }

    /**
     * Copy the character of parameter charArray in range of start to end
     * 
     * @param charArray
     *            : Characters which to be copied
     * @param start
     *            : position from which the string must be formed
     * @param end
     *            : array position before which we want to form the string
     * @return : returning the string formed by the charArray
     */
    private static String charsRangeToString(char[] charArray, int start, int end) {
        StringBuilder buf = new StringBuilder(end - start);
        while (start < end) {
            buf.append(charArray[start++]);
        }

        return buf.toString();
    }

    /**
     * Looks for pattern in sb and, on a match, drops the leading text of sb
     * 
     * @param sb
     *            source string [will be modified]
     * @param pattern
     *            pattern to finds
     * @param regularExp
     *            true - use regular expressions to match the pattern
     * @return true if match found
     */
    private static boolean consumeMatch(StringBuilder sb, String pattern, boolean regularExp) {
        boolean retVal = false;
        int i;
        int j = 0;
        String originStr = sb.toString();
        // The loop tries each start position until a match is found; i ends one past the match
        // start because of the loop increment.
        for (i = 0; i < sb.length() && !retVal; i++) {
            if (regularExp) {
                retVal = matchesRegex(originStr.substring(i), pattern);
            } else {
                // char 2 in the pattern matches any character
                for (retVal = true, j = 0; j < pattern.length() && retVal; j++) {
                    // A literal pattern that runs past the end of the text ends the whole search
                    // with false, even if later start positions were not tried.
                    if (i + j == sb.length()) {
                        return false;
                    }

                    if (pattern.charAt(j) == 2 || pattern.charAt(j) == originStr.charAt(i + j)) {
                        retVal = true;
                    }

                    else {
                        retVal = false;
                    }
                }
            }
        }

        if (retVal) {
            sb.delete(0, sb.length());
            // For a literal match, i+j-1 is the index just past the match; for example "xxab" with
            // pattern "ab" keeps "" after the match. For a regex match j stays 0, so the cut falls
            // at the match start.
            sb.append(originStr.substring(i + j - 1));
        }

        return retVal;
    }

    /**
     * Trim the input string according to trimType
     * 
     * @param value
     *            to trim from
     * @param trimType
     *            'L' trims the left side only, 'R' the right side only, any other value both sides
     * @return the trimmed string
     */
    private static String trimSpaces(String value, char trimType) {
        if (com.prirara.java.elemnts.TextUtils.isNullOrEmpty(value)) {
            return value;
        }

        int from = 0; // left index
        // to is inclusive while scanning and becomes exclusive after ++to; an all-space string
        // gives "".
        int to = value.length() - 1; // right index

        if (trimType != 'R') { // trim from left
            for (from = 0; from < value.length(); from++) {
                if (value.charAt(from) != ' ') {
                    break;
                }
            }
        }

        if (trimType != 'L') { // trim from right
            for (; to >= from; to--) {
                if (value.charAt(to) != ' ') {
                    break;
                }
            }
        }

        value = ((++to > from) ? value.substring(from, to) : "");
        return value;
    }

    /**
     * Checks if the text from two fields are match
     * 
     * @return true if the condition is true
     */
    public static boolean isEqualValues(String text1, boolean isNull1, FieldType fldType1, String text2, boolean isNull2, FieldType fldType2) {
        boolean retVal = false;
        // Equal only when both values are null, or when both are non-null and have text; a null on
        // one side only is never equal.
        if (isNull1 == isNull2 && (isNull1 || (text1 != null && text2 != null))) {
            ExpressionValue exp1 = null, exp2 = null;
            try {
                exp1 = new ExpressionValue(fldType1, isNull1, text1);
                exp2 = new ExpressionValue(fldType2, isNull2, text2);

                if (compareValues(null, exp1, exp2, false) == 0) {
                    retVal = true;
                }
            } // if exception occurred, only two null values are equal
            catch (Exception e) {
                // A failed compare counts as equal only when both values are null.
                retVal = exp1.getNullFlag() && exp2.getNullFlag();
            }
        }
        return retVal;
    }

    /*
     * Returns the position of pattern in the separator delimited list str, or 0 if it is not found
     */
    private int indexOfWrapped(String str, String separator, String pattern) {
        separator = com.prirara.java.elemnts.TextUtils.trim(separator, separators);
        // Wrapping the list in separators lets the first and last items match the same "sep item
        // sep" pattern as items in the middle.
        String inputStr = separator + com.prirara.java.elemnts.TextUtils.trim(str, separators) + separator;
        pattern = (pattern != null) ? com.prirara.java.elemnts.TextUtils.trim(pattern, separators) : null;

        if (pattern == null) {
            return 0;
        }

        int bIdx = inputStr.indexOf(separator + pattern + separator);
        if (bIdx == -1) {
            return 0;
        }

        inputStr = inputStr.substring(0, bIdx + separator.length());
        // Counting separators up to and including the match's leading separator gives a 1-based
        // position; for example ",a,b," with pattern "b" gives 2.
        return countOccurrences(inputStr, separator) - 1;
    }

  private void evaluateExpression(String exprString, ExpressionValue [] values, ExpressionValue result, FieldType resultType)
  {
    RTEvent evt = new RTEvent(this.context);
    // The event type 'F' together with the expression text selects the handler that matches this
    // expression.
    evt.setEventType('F') ;
    evt.setName(exprString);
    EventHandlerPosition pos = new EventHandlerPosition();
    pos.start(evt);
    EventHandler handler = pos.findNextHandler() ;
    // The handler runs only when one exists and its parameter list matches the supplied values.
    boolean exprFound = handler != null && handler.matchesArguments(values) ;
    boolean evaluated = false ;
    ExpressionValue returnValue = null ;
    
    if (exprFound) {  
      // The handler's current task is saved here and restored after execution, because running the
      // handler may change it.
      Task prevExecutingTask =  handler.getTask();
    
      if (handler.getTask() == handler.getExpression().getRow()) 
        handler.setTarget(evt.getTarget());
      
      evt.initExpression(new ArgumentList(values));
      // Execution is wrapped in begin and end batch calls on the event pump; an exception from
      // execute would skip endBatch and the task restore.
      ClientManager.getInstance().getEventPump().beginBatch() ;
      handler.execute(evt, false, false);
      ClientManager.getInstance().getEventPump().endBatch() ;
      Expression expr = handler.getTask().getExpression(handler.getForceExit().getReturnExp());
      if (expr != null) {
        returnValue = expr.evaluate(resultType);
        evaluated = true ;
      }
      handler.setTarget(prevExecutingTask);
    }
    
    // handle evaluated expression failure
    if (!evaluated) {
      // When no handler ran or no result was produced, the result is a null value; NONE becomes
      // ALPHA so the null value still has a concrete type.
      if (resultType == FieldType.NONE) 
        resultType = FieldType.ALPHA;
      
      returnValue = new ExpressionValue(resultType, true, null);
    }

    result.copyFrom(returnValue);
  }

  private void substituteArguments(Stack stackExprValues, ExpressionValue result , int nItems)
  {
    ExpressionValue[] args = new ExpressionValue[nItems];
    for (int i = 0; i < nItems; i++)
    {
      // The stack is popped in reverse, so args ends up in push order.
      args[nItems-1-i] = (ExpressionValue)stackExprValues.pop();
    }

    copyValue(args[0],result);

    // substitute arguments

    StringBuilder str = new StringBuilder(result.getText());

    for (int i = 1; i < nItems; ++i)
    {
      int pos = 0;
      String tag = "@" + Integer.toString(i).trim() + "@";

      while (pos != -1 && (pos = str.toString().indexOf(tag, pos)) != -1)
      {
        int EscPos = str.toString().indexOf("\\" + tag, pos);

        // A tag preceded by a backslash is escaped: the index moves one past it and the tag stays
        // in place.
        if (EscPos != -1 && pos == ++EscPos)
        {
          pos++;
        }
        else
        {
          str = com.prirara.java.elemnts.TextUtils.replaceInRange(str, str.substring(pos, tag.length() + pos), args[i].getText().trim(), pos, tag.length());
          // Scanning resumes after the inserted text, so a replacement that itself contains the
          // tag is not replaced again.
          pos = args[i].getText().trim().length() + pos;
        }
      }
    }
    // Once all tags are done, each remaining "\@" is turned into a plain "@".
    str = com.prirara.java.elemnts.TextUtils.replaceInRange(str, "\\@", "@", 0, str.length());

    result.setText(str.toString());
  }
  
  /**
   * Builds a range, or a named locate when isNamedLocate is set, on the field numbered by
   * exprValues[0] with min exprValues[1] and an optional max exprValues[2]. Returns false for a
   * missing or zero field index, an unknown field, or an incompatible bound type.
   */
  private boolean addFieldConstraint(ExpressionValue[] exprValues, boolean isNamedLocate) {
    ExpressionValue firstValue = exprValues[0];
    ExpressionValue secondValue = exprValues[1];
    ExpressionValue thirdValue = null;
    if (firstValue.getNumericValue() == null)
      return false;
    int fieldIndex = firstValue.getNumericValue().intValue();
    if (fieldIndex == 0)
      return false;
    FieldDefinition optField = getFieldAt(fieldIndex);
    if (optField == null)
      return false;
    FieldDefinition fieldDef = ((FieldDefinition)optField);
    Task task = (Task)fieldDef.getTask();
    // The range uses a 1-based field number, so index 0 in the record becomes field 1.
    int lgcFieldNumber = fieldDef.getIndex() + 1 ;
    Task.LocateRange range = new Task.LocateRange();
    range.setFieldNumber(lgcFieldNumber);

    if (secondValue.getNullFlag())
      range.setNullMin(true);
    // An empty ALPHA or UNICODE bound means the bound is skipped; it is not a match on the empty
    // string.
    if (!range.isNullMin() && (secondValue.getType() == FieldType.ALPHA ||  secondValue.getType() == FieldType.UNICODE)
        && secondValue.getText().length() == 0)
    {
      // skip min
      range.setSkipMin(true);
    }
    else if (!range.isNullMin())
    {
      if (!FieldTypeChecks.areCompatible(fieldDef.getType(), secondValue.getType()))
        return false; // incompatible
      if (FieldTypeChecks.isTextOrBlobPair(fieldDef.getType(), secondValue.getType()))
        onSetType(secondValue, fieldDef.getType());
      range.setMinValue(secondValue.asString());
    }

    if (exprValues.length == 3)
    {
      thirdValue = exprValues[2];
      if (thirdValue.getNullFlag())
        range.setNullMax(true);
      if (!range.isNullMax() && (thirdValue.getType() == FieldType.ALPHA ||  thirdValue.getType() == FieldType.UNICODE)
          && thirdValue.getText().length() == 0)
      {
        /*
         * skip max
         */
        range.setSkipMax(true);
      }
      else if (!range.isNullMax())
      {
        if (!FieldTypeChecks.areCompatible(fieldDef.getType(), thirdValue.getType()))
          return false; // incompatible
        if (FieldTypeChecks.isTextOrBlobPair(fieldDef.getType(), thirdValue.getType()))
          onSetType(thirdValue, fieldDef.getType());
        range.setMaxValue(thirdValue.asString());
      }
    }
    else
      range.setSkipMax(true);

    // When both bounds are skipped no command is queued, but true is still returned.
    if (range.isSkipMin() && range.isSkipMax())
    {
      // skip the operation
    }
    else if (isNamedLocate)
    {
      app.command.element.AddUserLocateCommand cmd = CommandFactory.createAddUserLocateNamed(task.getTaskId(), range);
      task.getDataController().addCommand(cmd);
    }
    else // add range
    {
      app.command.element.AddUserRangeCommand cmd = CommandFactory.createAddUserRange(task.getTaskId(), range);
      task.getDataController().addCommand(cmd);
    }

    return true;
  }



  private static String stripPrefix(String string1, String string2)
  {
    String result = null;
    // This only checks that string1 occurs somewhere in string2, yet the cut is made by string1's
    // length. One extra character is dropped as the separator unless string1 already ends in a
    // slash. For example, "C:\a" and "C:\a\b.txt" give "b.txt".
    if (string2 != null && string1 != null && string2.indexOf(string1) != -1) {
      result = string2.substring(string1.length() + (string1.endsWith("\\") || string1.endsWith("/") ? 0 : 1));
    }
    return result;
  }

  /**
   * Called with false, this only sets the client busy and returns true. Called with true, it
   * deletes the cache directory and always throws, so the caller has to end the session.
   */
  private static boolean clearClientCache(boolean clearCache) throws ConversionException {
    ClientManager.getInstance().setBusy(!clearCache);
    String cachePath = CacheManager.getCacheDir();
    if (clearCache)  {
      try {
        // A failed deletion is ignored; the session-ending exception is thrown either way.
        FileUtil.deleteRecursively(cachePath);
      }
      catch (Exception e) { 
      }
      throw new ConversionException(
          "The client cache has been cleared. Client\u2019s session will be terminated.");
    }
    return true;
  }



  private void encodeString(ExpressionValue ev, String param)
  {
    ev.setType(FieldType.ALPHA);
    ev.setText("");

    // Each character is mapped separately through the task-mode table; a character with no match
    // adds a '\0' character.
    for (int i = 0; i < param.length(); i++)
    {
      String tmp = "" + mapCharacter('O', "MCDELRKSON ", param.charAt(i), MessageCatalog.exptabTskModeRt);

      ev.setText(ev.getText() + tmp);
    }
  }

  /**
   * The comma-separated table is paired by position with codeStr. 'I' maps a table letter back to
   * its code character, and any other direction maps a code character to the letter after the '&'
   * in its entry, upper-cased. The result is 0 when nothing matches.
   */
  private char mapCharacter(char direction, String codeStr, char chr, String exptabStr)
  {
    String exptabVal = ClientManager.getInstance().resolveValue(exptabStr);
    String[] exptab = TextUtils.splitBy(exptabVal, ",");
    char retChar = 0;
    int pos = 0;

    for (int i = 0; i < codeStr.length() && pos < exptab.length; i++, pos++)
    {
      // An entry with no '&' gives index 0, so its first character is used.
      char exptabChar = exptab[pos].charAt(exptab[pos].indexOf('&') + 1);
      exptabChar = Character.toUpperCase(exptabChar);

      if (direction == 'I')
      {
        if (chr == exptabChar)
        {
          retChar = codeStr.charAt(i);
          return retChar;
        }
      }
      else
      {
        if (chr == codeStr.charAt(i))
        {
          retChar = exptabChar;
          return retChar;
        }
      }
    }
    return retChar;
  }

  private void loginToServer(ExpressionValue retVal, ExpressionValue userName, ExpressionValue password, ExpressionValue server,
      ExpressionValue protocolTypeVal)
  {
    String userNameVal = userName.getText();
    String passwordVal = password.getText();
    String serverVal = server.getText();
    boolean protocolTypeHttp = protocolTypeVal.getBoolValue();
    retVal.setType(FieldType.BOOLEAN);
    // The return value starts as false and is never set to true in this method.
    retVal.setBoolValue(false);

    XmlProperties prop =  ClientManager.getInstance().getProperties();
    prop.parseXml(serverVal, Xml.Encoding.UTF_8.toString());

    prop.addFlag("debugclient");
    prop.addFlag("localid");
    prop.setValue("userName", userNameVal);
    prop.setValue("password", passwordVal);
    if (com.prirara.java.elemnts.TextUtils.isNullOrEmpty(userNameVal))
    {
      // An empty user name adds the SkipAuthentication flag.
      prop.addFlag("SkipAuthentication");
    }

    StringBuilder builder = new StringBuilder();
    prop.appendXml(builder);
    String propertiesXml = UrlCodec.encodeUrl(builder.toString(),  Xml.Encoding.UTF_8);

    try
    {
      Log2.log(propertiesXml);
      if (!protocolTypeHttp)
      {
        // The event is posted to the parent task when one exists, otherwise to the current
        // context.
        Task task = (Task)context.getParentTask() != null ? (Task)context.getParentTask() : context;
        ClientManager.getInstance().getEventPump().postEvent(task, 14);
      }
    }
    catch (Exception e)
    {
      Logger.getInstance().logException(e);
    }
  }

  private static char typeToCode(FieldType type) {
    // The field type's own code is used, except that blob kinds become 'B' and boolean becomes
    // 'L'.
    char typeCode = (char)type.getCode();
    if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR) 
      typeCode = 'B';
    else if (type == FieldType.BOOLEAN)
      typeCode = 'L';
    return typeCode;
  }

  @Override
  protected TaskDescriptor getTargetControl()
  {
    return ClientManager.getInstance().getCurrentTaskOrDefault() ;
  }

  @Override
  protected boolean isEvalEnabled(TaskDescriptor taskDescriptor, final ControlBase formControl, int rowPosition)
  {
    Task task = (Task)taskDescriptor;
    if (formControl != null)
    {
      DataView dataView = (DataView) task.getDataView();
      FormControl control = (FormControl)formControl;
      int tblLine = ((TableForm) task.getForm()).getSelectedRow();
      if (formControl.isRepeatable() && rowPosition > 0)
      {
        ((TableForm) task.getForm()).updateGuiCurrentRow();
        int currCursor = dataView.getCurrRecIdx();
        // The row position is 1-based and counts from the current record; position 1 is
        // currCursor.
        tblLine = rowPosition + currCursor - 1;

        if (tblLine - currCursor - 1 >= task.getForm().getVisibleRowCount())
        {
        /*
         * don't try to check table status if current line is after end of table.
         */
          return false;
        }
        if (!task.getForm().isRowValid(tblLine)) 
        {
          return false;
        }
      }

      if (control.isEditable())  
      {
        // a table field without a subform target is not evaluated
        boolean noTarget = false;
        // A table field is evaluated only when it has a subform target; a subform field uses its
        // parent form. Either way the form's current field receives the event.
        if (control.isSubform() || control.isFrameForm())
        {
          Task form = null;
          if (control.isSubform())  
          {
            if (control.getSubformTarget() == null)
            {
              noTarget = true;
            }
            else
            {
              form = control.getSubformTarget().getParent();
            }
          }
          else
          {
            form = (Task) control.getTask();
          }

          if (!noTarget)
          {
            control = (FormControl) form.getCurrentControl();
          }
        }

        if (control != null && !noTarget)
        {
          RTEvent event = new RTEvent(control, tblLine);
          event.initInternal(2001);
          ClientManager.getInstance().getEventPump().dispatchEvent(event);
          return true;
        }
      }

    }

    return false;
  }

  @Override
  protected String translateName(String fieldUri) {
    return ClientManager.getInstance().getEnvironmentSettings().expand(fieldUri) ;
  }
  
  private void fetchRecordValues(ExpressionValue query, ExpressionValue con, ExpressionValue retstatus, ExpressionValue[] args) {
    
    String strQuery = query.getText();
    String strCon = con.getText();
    Task task = context ;
    FieldDefinition[] fieldDef = new FieldDefinition[args.length] ;
    FieldType[] fieldsTypes = new FieldType[args.length] ;
    DbField[] fields = new DbField[args.length] ;
    
    if(args.length > 0) 
    {
      int i=0 ;
      // The loop stops at the first argument without a numeric value, leaving the later slots
      // null.
      while ((i < args.length) && (args[i].getNumericValue() != null)) {
        fieldDef[i] = getFieldAt(args[i].getNumericValue().intValue());
        fieldsTypes[i] = fieldDef[i].getType() ;
        fields[i]  = new DbField() ;
        fields[i].setCaption(fieldDef[i].getPicture());
        fields[i].setLength(fieldDef[i].getSize());
        // A caption that contains '.' gives the field order 1.
        if((fields[i].getCaption() != null) && (fields[i].getCaption().contains("."))) {
          fields[i].setOrder(1);
        }
  
        FieldType2 type = fieldDef[i].getStorage() ;
        if (type != null) {
          switch(type) {
          case BLOB :
            fields[i].setType(FieldType2.BLOB) ;
            fields[i].setCodec(TextEncoding.BINARY);  
            break ;
          case ANSI_BLOB : 
            fields[i].setType(FieldType2.ANSI_BLOB) ;  
            fields[i].setCodec(TextEncoding.ANSI); 
            break ;
          case UNICODE_BLOB : 
            fields[i].setType(FieldType2.UNICODE_BLOB) ;  
            fields[i].setCodec(TextEncoding.UNICODE) ; 
            break ;
          default : break ;
          }
        }
        i++;
      }
      
    }
    SqlExecuteCommand cmd = CommandFactory.createSqlExecute(strQuery, strCon, fieldsTypes, fields) ;
    ConfigValue stat = task.getDataController().getExecutor().execute(cmd);
  
    Object[] values = cmd.values ;
    // Each returned value is written to the field in the same position, so there must be no more
    // values than resolved fields, or fieldDef[j] is null.
    for (int j = 0; j < values.length; j++)
    {
      String strValue = null;
      if (values[j] != null)
        strValue = values[j].toString();

      // set when the field belongs to another task, or to the "RS" task
      boolean otherTaskOrRoot = (fieldDef[j].getTask() != context) || ((Task)fieldDef[j].getTask()).getTaskName().equals("RS");
      boolean valueIsNull = (values[j] == null);
      fieldDef[j].setValueSimple(strValue, valueIsNull, true, otherTaskOrRoot, false);
      fieldDef[j].applyCurrentValue();
    }

  
    retstatus.setType(FieldType.BOOLEAN);
    // The status is true only when the executor returns its default value.
    retstatus.setBoolValue(stat.isDefault());
  }
 
  private static int packBytes(int HiByte1, int LoByte1, int HiByne2, int LoByte2)
  {
    // The four bytes are packed from most to least significant. Inputs must lie between 0 and 255,
    // or they overlap neighbouring bytes.
    return (HiByte1 << 24) | (LoByte1 << 16) | (HiByne2 << 8) | (LoByte2);
  }

  private static short highByte(short param)
  {
    return (short)((param & 0xFF00) >> 8);
  }

  private static short joinShorts(short highByte, short lowByte)
  {
    // The char casts keep the low byte from sign-extending into the high byte.
    return (short)((char)(highByte << 8) | (char)lowByte);
  }

  private static short lowByte(short param)
  {
    return (short)(param & 0xFF);
  }
  
  public static boolean isSimpleType(int typeNumeric)
  {
    return (typeNumeric <= 8) || (typeNumeric == 485) || (typeNumeric == 165) || (typeNumeric == 243)
        || (typeNumeric == 236);
  }

    // Executes a single operation: pops its arguments from the stack and pushes its result.
    private void execOperation(int opcode, ByteReader tracker, Stack stack, ArrayList<IndexedValue> addedOperations,
            FieldType expectedType) {
        try {
            ExpressionValue result = new ExpressionValue();
            // In byte mode, text functions measure by display width even for UNICODE values;
            // otherwise UNICODE text is measured in characters.
            boolean byteMode = ClientManager.getInstance().getEnvironment().isSpecialAnsiExpression();
            ExpressionDict.Operator operator = ExpressionDict.OPERATORS[opcode];
            boolean varArgs = isVarArgs(operator);
            // Variable-argument operators evaluate their operands here and then push the count as
            // an Integer. The case below pops that count first, then that many ExpressionValues.
            if (varArgs) {
                int argCount = tracker.readByte();
                int i;
                for (i = 0; i < argCount; i++) {
                    try {
                        // A failing operand is logged and skipped, so the loop always runs
                        // argCount times and the count is still pushed.
                        evaluateToken(tracker, stack, FieldType.NONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The count is pushed only when every operand step has been attempted. Otherwise
                // the mismatch is logged and no count is pushed.
                if (isVarArgs(operator) && i == argCount) {
                    stack.push(argCount);
                } else {
                    Logger.getInstance().logErrorDetailed("ExpressionEvaluator.execOperation() there is problem with arguments of " + opcode
                            + "(see ExpressionDict for name)");
                }
            }
            switch (opcode) {
                // Opcodes 9 and 11 carry two encoded numbers. Only the first becomes the value;
                // the second is read just to advance the tracker past it.
                case 9:
                case 11:
                    result.setType(FieldType.NUMERIC);
                    result.setNumericValue(tracker.readBytes(tracker.readShort(), true));
                    tracker.readBytes(tracker.readShort(), true);
                    break;
                // Opcode 10 carries a single encoded number.
                case 10:
                    result.setType(FieldType.NUMERIC);
                    result.setNumericValue(tracker.readBytes(tracker.readShort(), true));
                    break;
                case 12:
                    setStringLiteral(result, tracker.readString(tracker.readShort(), true, false));
                    break;
                case 15: {
                    // The right operand is popped first because it was pushed last. The left
                    // operand is popped inline in the call.
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    result.setNumericValue(DecimalNumber.add(((ExpressionValue) stack.pop()).getNumericValue(),
                            arg2.getNumericValue()));
                    result.setType(FieldType.NUMERIC);
                    // The binary numeric helpers return null when they cannot produce a value, and
                    // that null is carried into the result's null flag.
                    result.setNullFlag(result.getNumericValue() == null);
                    break;
                }
                case 16: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    result.setNumericValue(DecimalNumber.subtract(((ExpressionValue) stack.pop()).getNumericValue(),
                            arg2.getNumericValue()));
                    result.setType(FieldType.NUMERIC);
                    result.setNullFlag(result.getNumericValue() == null);
                    break;
                }
                case 17: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    result.setNumericValue(DecimalNumber.multiply(((ExpressionValue) stack.pop()).getNumericValue(),
                            arg2.getNumericValue()));
                    result.setType(FieldType.NUMERIC);
                    result.setNullFlag(result.getNumericValue() == null);
                    break;
                }
                case 18: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    result.setNumericValue(DecimalNumber.divide(((ExpressionValue) stack.pop()).getNumericValue(),
                            arg2.getNumericValue()));
                    result.setType(FieldType.NUMERIC);
                    result.setNullFlag(result.getNumericValue() == null);
                    break;
                }
                case 19: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    result.setNumericValue(DecimalNumber.remainder(((ExpressionValue) stack.pop()).getNumericValue(),
                            arg2.getNumericValue()));
                    result.setType(FieldType.NUMERIC);
                    result.setNullFlag(result.getNumericValue() == null);
                    break;
                }
                case 20: {
                    ExpressionValue arg = (ExpressionValue) stack.pop();
                    result.setType(FieldType.NUMERIC);
                    if (arg.getNumericValue() == null) {
                        setNullValue(result, FieldType.NUMERIC);
                        break;
                    }
                    // The number is negated in place on the popped argument and then copied into
                    // the result. The argument is discarded afterwards, so the mutation does not
                    // leak.
                    arg.getNumericValue().negate();
                    result.setNumericValue(new DecimalNumber(arg.getNumericValue()));
                    break;
                }
                case 21: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setType(FieldType.NUMERIC);
                    // A null in any of the three arguments makes the whole result null. Argument 2
                    // sets the whole digits and argument 3 the decimal digits; here the decimals
                    // are rounded.
                    if (arg1.getNumericValue() != null && arg2.getNumericValue() != null && arg3.getNumericValue() != null) {
                        result.setNumericValue(new DecimalNumber(arg1.getNumericValue()));
                        int wholeDigits = arg2.getNumericValue().intValue();
                        result.getNumericValue().shiftDigits(wholeDigits);
                        int decimalDigits = arg3.getNumericValue().intValue();
                        result.getNumericValue().roundToDecimals(decimalDigits);
                        break;
                    }
                    setNullValue(result, FieldType.NUMERIC);
                    break;
                }
                case 22: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setType(FieldType.NUMERIC);
                    // Same as opcode 21, except the decimals are truncated instead of rounded.
                    if (arg1.getNumericValue() != null && arg2.getNumericValue() != null && arg3.getNumericValue() != null) {
                        result.setNumericValue(new DecimalNumber(arg1.getNumericValue()));
                        int wholeDigits = arg2.getNumericValue().intValue();
                        result.getNumericValue().shiftDigits(wholeDigits);
                        int decimalDigits = arg3.getNumericValue().intValue();
                        result.getNumericValue().truncateAt(decimalDigits);
                        break;
                    }
                    setNullValue(result, FieldType.NUMERIC);
                    break;
                }
                case 23: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setType(FieldType.BOOLEAN);
                    // Unlike the ordering opcodes 24 to 28, a comparison failure gives false
                    // rather than null. The null flag is also cleared, so equality never
                    // propagates null.
                    try {
                        result.setBoolValue(compareValues(tracker, arg1, arg2, false) == 0);
                    } catch (EvaluationException e) {
                        result.setBoolValue(false);
                    }
                    tracker.clearToggle();
                    break;
                }
                case 24: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setType(FieldType.BOOLEAN);
                    try {
                        result.setBoolValue(compareValues(tracker, arg1, arg2, false) != 0);
                    } catch (EvaluationException e) {
                        setNullValue(result, FieldType.BOOLEAN);
                    }
                    break;
                }
                case 25: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setType(FieldType.BOOLEAN);
                    try {
                        // Ordering comparisons pass true to compareValues, while equality and
                        // inequality pass false. A comparison failure gives a null BOOLEAN.
                        result.setBoolValue(compareValues(tracker, arg1, arg2, true) <= 0);
                    } catch (EvaluationException e) {
                        setNullValue(result, FieldType.BOOLEAN);
                    }
                    break;
                }
                case 26: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setType(FieldType.BOOLEAN);
                    try {
                        result.setBoolValue(compareValues(tracker, arg1, arg2, true) < 0);
                    } catch (EvaluationException e) {
                        setNullValue(result, FieldType.BOOLEAN);
                    }
                    break;
                }
                case 27: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setType(FieldType.BOOLEAN);
                    try {
                        result.setBoolValue(compareValues(tracker, arg1, arg2, true) >= 0);
                    } catch (EvaluationException e) {
                        setNullValue(result, FieldType.BOOLEAN);
                    }
                    break;
                }
                case 28: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setType(FieldType.BOOLEAN);
                    try {
                        result.setBoolValue(compareValues(tracker, arg1, arg2, true) > 0);
                    } catch (EvaluationException e) {
                        setNullValue(result, FieldType.BOOLEAN);
                    }
                    break;
                }
                case 29:
                    // The popped value object itself is reused as the result and its boolean is
                    // flipped in place.
                    result = (ExpressionValue) stack.pop();
                    result.setBoolValue(!result.getBoolValue());
                    break;
                // Opcode 30 records entry 172 with value 1 when the popped value is true, then
                // pushes the value back as its result. When it is false, it records 171 with value
                // 0 and pushes nothing. The expression that follows the IndexedValue entries
                // therefore sees a different stack height in each branch.
                case 30: {
                    result = (ExpressionValue) stack.pop();
                    IndexedValue operation = new IndexedValue(1);
                    if (result.getBoolValue()) {
                        operation.offset = 172;
                        operation.value = 1;
                        addedOperations.add(operation);
                        break;
                    }
                    operation.offset = 171;
                    operation.value = 0;
                    addedOperations.add(operation);
                    // no result is pushed in this case
                    return;
                }
                // Mirror of opcode 30: the 172 entry is recorded when the value is false, and the
                // 171 entry with no push when it is true.
                case 31: {
                    result = (ExpressionValue) stack.pop();
                    IndexedValue operation = new IndexedValue();
                    if (!result.getBoolValue()) {
                        operation.offset = 172;
                        operation.value = 1;
                        addedOperations.add(operation);
                        break;
                    }
                    operation.offset = 171;
                    operation.value = 0;
                    addedOperations.add(operation);
                    // no result is pushed in this case
                    return;
                }
                // Both entries are always recorded; only their order depends on the popped
                // boolean. The null flag is cleared and nothing is pushed.
                case 32:
                    if (((ExpressionValue) stack.pop()).getBoolValue()) {
                        addedOperations.add(new IndexedValue(171, 0));
                        addedOperations.add(new IndexedValue(172, 1));
                    } else {
                        addedOperations.add(new IndexedValue(172, 1));
                        addedOperations.add(new IndexedValue(171, 0));
                    }
                    tracker.clearToggle();
                    // no result is pushed for this operation
                    return;
                // Length of the text: the character count for UNICODE outside byte mode, otherwise
                // the display width. Null text gives a null NUMERIC.
                case 33: {
                    ExpressionValue arg = (ExpressionValue) stack.pop();
                    result.setType(FieldType.NUMERIC);
                    if (arg.getText() == null) {
                        setNullValue(result, FieldType.NUMERIC);
                        break;
                    }
                    result.setNumericValue(new DecimalNumber());
                    if (!byteMode && arg.getType() == FieldType.UNICODE) {
                        result.getNumericValue().setInt(arg.getText().length());
                        break;
                    }
                    result.getNumericValue().setInt(TextWidth.displayWidth(arg.getText()));
                    break;
                }
                case 34: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setType(FieldType.UNICODE);
                    // The result is null only when a UNICODE operand has null text. Null text in a
                    // non-UNICODE operand is concatenated as an empty string.
                    if (arg1.getType() == FieldType.UNICODE && arg1.getText() == null
                            || arg2.getType() == FieldType.UNICODE && arg2.getText() == null) {
                        setNullValue(result, FieldType.UNICODE);
                        break;
                    }
                    result.setText(new StringBuilder()
                            .append(arg1.getText() != null ? arg1.getText() : "")
                            .append(arg2.getText() != null ? arg2.getText() : "")
                            .toString());
                    break;
                }
                case 35: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setType(arg1.getType());
                    // Substring with a 1-based start. A start of 1 or less is treated as 1.
                    // Example: "HELLO", start 2, length 3 gives offset 1 and the result "ELL".
                    if (arg2.getNumericValue() != null && arg3.getNumericValue() != null && arg1.getText() != null) {
                        int start = arg2.getNumericValue().intValue();
                        int offset;
                        if (start > 1) {
                            offset = start - 1;
                        } else {
                            offset = 0;
                        }
                        int length = arg3.getNumericValue().intValue();
                        if (!byteMode && arg1.getType() == FieldType.UNICODE) {
                            // The length is clamped to what remains after the offset, and a
                            // negative length becomes 0. Example: "HELLO", start 4, length 10
                            // gives available 2 and the result "LO".
                            int available = arg1.getText().length() - offset;
                            if (available < length) {
                                length = available;
                            }
                            int count = 0;
                            if (length >= 0) {
                                count = length;
                            }
                            try {
                                result.setText(arg1.getText().substring(offset, offset + count));
                            } catch (Exception e) {
                                if (offset > arg1.getText().length()) {
                                    result.setText("");
                                } else if (count + offset > arg1.getText().length()) {
                                    result.setText(arg1.getText().substring(offset));
                                }
                            }
                        } else {
                            // The width-based path always returns ALPHA, even when the input type
                            // was UNICODE in byte mode.
                            result.setType(FieldType.ALPHA);
                            result.setText(TextWidth.midByWidth(arg1.getText(), offset, length));
                        }
                        // An empty text is returned instead of null whenever the inputs were not
                        // null.
                        if (result.getText() == null) {
                            result.setText("");
                        }
                        break;
                    }
                    setNullValue(result, result.getType());
                    break;
                }
                case 36: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setType(arg1.getType());
                    // Left part of the text. The length is clamped to the text length and a
                    // negative length becomes 0. Example: "HELLO", 2 gives "HE"; "HELLO", -1 gives
                    // "".
                    if (arg2.getNumericValue() != null && arg1.getText() != null) {
                        int length = arg2.getNumericValue().intValue();
                        if (!byteMode && arg1.getType() == FieldType.UNICODE) {
                            if (length > arg1.getText().length()) {
                                length = arg1.getText().length();
                            }
                            try {
                                int count = length < 0 ? 0 : length;
                                result.setText(arg1.getText().substring(0, count));
                                break;
                            } catch (Exception e) {
                                result.setText("");
                                break;
                            }
                        }
                        result.setType(FieldType.ALPHA);
                        result.setText(TextWidth.leftByWidth(arg1.getText(), length));
                        if (result.getText() == null) {
                            result.setText("");
                        }
                        break;
                    }
                    setNullValue(result, arg1.getType());
                    break;
                }
                case 37: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setType(arg1.getType());
                    // Right part of the text: the start index is the text length minus the clamped
                    // count. Example: "HELLO", 2 gives start 3 and "LO"; a length of 9 gives the
                    // whole text.
                    if (arg2.getNumericValue() != null && arg1.getText() != null) {
                        int length = arg2.getNumericValue().intValue();
                        if (!byteMode && arg1.getType() == FieldType.UNICODE) {
                            if (length > arg1.getText().length()) {
                                length = arg1.getText().length();
                            }
                            int count = 0;
                            if (length >= 0) {
                                count = length;
                            }
                            int start = arg1.getText().length() - count;
                            try {
                                result.setText(arg1.getText().substring(start));
                                break;
                            } catch (Exception e) {
                                result.setText("");
                                break;
                            }
                        }
                        result.setType(FieldType.ALPHA);
                        result.setText(TextWidth.tailByWidth(arg1.getText(), length));
                        if (result.getText() == null) {
                            result.setText("");
                        }
                        break;
                    }
                    setNullValue(result, arg1.getType());
                    break;
                }
                case 38: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setType(FieldType.UNICODE);
                    if (arg2.getNumericValue() != null && arg1.getText() != null) {
                        int length = arg1.getText().length();
                        int times = arg2.getNumericValue().intValue();
                        int count = 0;
                        if (times >= 0) {
                            count = times;
                        }
                        // The output is capped at 32767 characters, rounded down to a whole number
                        // of repetitions. Example: length 10 repeated 5000 times gives 50000,
                        // which is cut to 32760, that is 3276 copies. A negative repeat count, or
                        // empty text, gives "".
                        int total = count * length;
                        // This is reached only when both the count and the length are positive, so
                        // the division cannot be by zero.
                        if (total > 32767) {
                            total = 32767 / length * length;
                        }
                        if (total > 0) {
                            if (length <= 0) {
                                result.setText("");
                            } else if (total == 1) {
                                result.setText(arg1.getText());
                            } else {
                                StringBuilder builder = new StringBuilder(total);
                                // Appends the text total/length times, for example 32760/10 = 3276
                                // times.
                                for (; total > 0; total -= length) {
                                    builder.append(arg1.getText());
                                }
                                result.setText(builder.toString());
                            }
                        }
                        if (result.getText() == null) {
                            result.setText("");
                        }
                        break;
                    }
                    setNullValue(result, FieldType.UNICODE);
                    break;
                }
                case 39: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setType(FieldType.NUMERIC);
                    // Gives the 1-based position of arg2 within arg1, or 0 when it is not found.
                    // Example: "HELLO", "LL" gives 3. In character mode an empty needle gives 0
                    // rather than 1.
                    if (arg1.getText() != null && arg2.getText() != null) {
                        result.setNumericValue(new DecimalNumber());
                        int position = 0;
                        // Character search is used when either operand is UNICODE; otherwise the
                        // column comes from the width-based search.
                        if (!byteMode && (arg1.getType() == FieldType.UNICODE
                                || arg2.getType() == FieldType.UNICODE)) {
                            if (arg2.getText().length() == 0) {
                                result.getNumericValue().setInt(0);
                                break;
                            }
                            int indexOf = arg1.getText().indexOf(arg2.getText());
                            if (indexOf >= 0) {
                                position = indexOf + 1;
                            }
                        } else {
                            position = TextWidth.columnOfSubstring(arg1.getText(), arg2.getText());
                        }
                        result.getNumericValue().setInt(position);
                        break;
                    }
                    setNullValue(result, FieldType.NUMERIC);
                    break;
                }
                case 40:
                case 41:
                case 42: {
                    ExpressionValue arg = (ExpressionValue) stack.pop();
                    FieldType argType = arg.getType();
                    FieldType alphaType = FieldType.ALPHA;
                    // The result is ALPHA only for ALPHA input; every other input type yields
                    // UNICODE.
                    result.setType(argType != alphaType ? FieldType.UNICODE : alphaType);
                    if (arg.getText() == null) {
                        setNullValue(result, result.getType());
                        break;
                    }
                    switch (opcode) {
                        case 40:
                            // The trim is applied to the argument's own text, which is then copied
                            // into the result. 'B' trims both sides, 'L' the left and 'R' the
                            // right.
                            arg.setText(trimSpaces(arg.getText(), 'B'));
                            break;
                        case 41:
                            arg.setText(trimSpaces(arg.getText(), 'L'));
                            break;
                        case 42:
                            arg.setText(trimSpaces(arg.getText(), 'R'));
                            break;
                        default:
                            break;
                    }
                    result.setText(arg.getText());
                    break;
                }
                case 43: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setType(FieldType.UNICODE);
                    if (arg2.getText() != null && arg1.getNumericValue() != null) {
                        // The picture text is normalized before it is parsed as a NUMERIC picture
                        // for the task's component.
                        Picture picture = new Picture(normalizePicture(arg2.getText()), FieldType.NUMERIC, context.getCompIdx());
                        result.setText(arg1.getNumericValue().toDisplayString(picture));
                        break;
                    }
                    setNullValue(result, FieldType.UNICODE);
                    break;
                }
                case 44: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setType(FieldType.NUMERIC);
                    if (arg2.getText() != null && arg1.getText() != null) {
                        Picture picture = new Picture(normalizePicture(arg2.getText()), FieldType.NUMERIC, context.getCompIdx());
                        result.setNumericValue(new DecimalNumber(arg1.getText(), picture, context.getCompIdx()));
                        break;
                    }
                    setNullValue(result, FieldType.NUMERIC);
                    break;
                }
                case 45: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    compareStrings(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 46:
                    toupper(result, (ExpressionValue) stack.pop());
                    break;
                case 47:
                    evalToLowerCase(result, (ExpressionValue) stack.pop());
                    break;
                case 48:
                    setFieldValue(result, (ExpressionValue) stack.pop(), true);
                    break;
                case 49:
                    setFieldValue(result, (ExpressionValue) stack.pop(), false);
                    break;
                case 50:
                    evalFormatString(result, (ExpressionValue) stack.pop());
                    break;
                case 51:
                    char_from_code(result, (ExpressionValue) stack.pop());
                    break;
                case 52:
                    get_char_code(result, (ExpressionValue) stack.pop());
                    break;
                case 53:
                    computeSoundex(result, (ExpressionValue) stack.pop());
                    break;
                case 55:
                    assignNumeric(result, (ExpressionValue) stack.pop());
                    break;
                case 56: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    matchesText(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 57:
                    evalTranslateText(result, (ExpressionValue) stack.pop());
                    break;
                case 59:
                    get_elapsed_time(result);
                    break;
                case 61:
                case 633: {
                    result.setNumericValue(new DecimalNumber());
                    DecimalNumber value = result.getNumericValue();
                    ValueFormatter formatter = ValueFormatter.getInstance();
                    // Opcodes 633, 634 and 635 request the same value as 61, 62 and 449 but pass
                    // true to the formatter.
                    value.setInt(formatter.getCurrentDate(opcode == 633));
                    result.setType(FieldType.DATE);
                    break;
                }
                case 62:
                case 634: {
                    result.setNumericValue(new DecimalNumber());
                    DecimalNumber value = result.getNumericValue();
                    ValueFormatter formatter = ValueFormatter.getInstance();
                    value.setInt(formatter.getCurrentPreciseTime(opcode == 634));
                    result.setType(FieldType.TIME);
                    break;
                }
                case 63:
                    getUserName(result);
                    break;
                case 65:
                    getAppName(result);
                    break;
                case 66:
                    get_status(result);
                    break;
                case 68: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setNumericValue(new DecimalNumber());
                    result.setNumericValue(DecimalNumber.power(arg1.getNumericValue(), arg2.getNumericValue()));
                    result.setNullFlag(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                }
                case 69:
                    result.setNumericValue(DecimalNumber.absolute(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setNullFlag(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 70:
                    result.setNumericValue(DecimalNumber.log(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setNullFlag(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 71:
                    result.setNumericValue(DecimalNumber.exp(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setNullFlag(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 72:
                    result.setNumericValue(DecimalNumber.sin(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setNullFlag(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 73:
                    result.setNumericValue(DecimalNumber.cos(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setNullFlag(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 74:
                    result.setNumericValue(DecimalNumber.tan(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setNullFlag(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 75:
                    result.setNumericValue(DecimalNumber.asin(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setNullFlag(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 76:
                    result.setNumericValue(DecimalNumber.acos(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setNullFlag(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 77:
                    result.setNumericValue(DecimalNumber.atan(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setNullFlag(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 78:
                    result.setNumericValue(DecimalNumber.transformWithKeys(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setNullFlag(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 79:
                case 80: {
                    // Minimum (79) or maximum (80). The count comes from the variable-argument
                    // push, and the first value popped, which is the last argument, seeds the
                    // result. The others are compared against the result in turn.
                    int count = (Integer) stack.pop();
                    copyValue((ExpressionValue) stack.pop(), result);
                    int i = 1;
                    while (i < count) {
                        try {
                            ExpressionValue candidate = (ExpressionValue) stack.pop();
                            if (opcode == 79) {
                                if (compareValues(tracker, candidate, result, true) < 0) {
                                    copyValue(candidate, result);
                                }
                            } else if (compareValues(tracker, candidate, result, true) > 0) {
                                copyValue(candidate, result);
                            }
                            i++;
                        } catch (EvaluationException e) {
                            // the failed candidate was already popped; discard only the remaining arguments
                            for (i++; stack.size() > 0 && i < count; i++) {
                                stack.pop();
                            }
                            result.setNullFlag(true);
                            result.setType(e.getError());
                            break;
                        }
                    }
                    break;
                }
                case 81: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    isBetween((ExpressionValue) stack.pop(), arg2, arg3, result);
                    break;
                }
                case 82: {
                    ExpressionValue arg4 = (ExpressionValue) stack.pop();
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    // The character-based splice is used when either text operand is UNICODE
                    // outside byte mode. Otherwise the width-based version runs and the result is
                    // ALPHA.
                    if (!byteMode && (arg1.getType() == FieldType.UNICODE
                            || arg2.getType() == FieldType.UNICODE)) {
                        overlay(result, arg1, arg2, arg3, arg4);
                        break;
                    }
                    result.setType(FieldType.ALPHA);
                    result.setText(TextWidth.spliceWidth(arg1.getText(), arg2.getText(), arg3.getNumericValue().intValue(),
                            arg4.getNumericValue().intValue()));
                    break;
                }
                case 83: {
                    ExpressionValue arg4 = (ExpressionValue) stack.pop();
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    if (!byteMode && (arg1.getType() == FieldType.UNICODE
                            || arg2.getType() == FieldType.UNICODE)) {
                        substr(result, arg1, arg2, arg3, arg4);
                        break;
                    }
                    result.setType(FieldType.ALPHA);
                    result.setText(TextWidth.insertWidth(arg1.getText(), arg2.getText(), arg3.getNumericValue().intValue(),
                            arg4.getNumericValue().intValue()));
                    break;
                }
                case 84: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    if (!byteMode && arg1.getType() == FieldType.UNICODE) {
                        deleteSubstring(result, arg1, arg2, arg3);
                        break;
                    }
                    result.setType(FieldType.ALPHA);
                    result.setText(TextWidth.cutByWidth(arg1.getText(), arg2.getNumericValue().intValue(),
                            arg3.getNumericValue().intValue()));
                    break;
                }
                case 85:
                    evalToHexString(result, (ExpressionValue) stack.pop());
                    break;
                case 86:
                    evalFromHexString(result, (ExpressionValue) stack.pop());
                    break;
                case 87:
                    evalUnicodeText(result, (ExpressionValue) stack.pop());
                    break;
                case 88: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    calc_crc16(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 89: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    compute_check_digit(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 90:
                    dateFromValue(result, (ExpressionValue) stack.pop());
                    break;
                case 91:
                    evalToDate(result, (ExpressionValue) stack.pop());
                    break;
                case 92:
                    toDateValue(result, (ExpressionValue) stack.pop());
                    break;
                case 93:
                    evalDateFromYear(result, (ExpressionValue) stack.pop());
                    break;
                case 94:
                    lookupText(result, (ExpressionValue) stack.pop());
                    break;
                case 103: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    round_num(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 104:
                    evalOp104(result, (ExpressionValue) stack.pop());
                    break;
                case 105: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    setCaseResult(result, (ExpressionValue) stack.pop(), arg2, ValueFormatter.getInstance());
                    break;
                }
                case 106: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    datediff(result, (ExpressionValue) stack.pop(), arg2, ValueFormatter.getInstance());
                    break;
                }
                case 107: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    setAlphaResult(result, (ExpressionValue) stack.pop(), arg2, ValueFormatter.getInstance(), false);
                    break;
                }
                case 108: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    calculateTimeValue(result, (ExpressionValue) stack.pop(), arg2, ValueFormatter.getInstance(), false);
                    break;
                }
                case 109:
                    evalToNumeric(result, (ExpressionValue) stack.pop());
                    break;
                case 110:
                    fieldAsNumber(result, (ExpressionValue) stack.pop());
                    break;
                case 111:
                    round(result, (ExpressionValue) stack.pop());
                    break;
                case 112:
                    evalDeriveWithMode(result, (ExpressionValue) stack.pop());
                    break;
                case 113:
                    formatDateMask(result, ((ExpressionValue) stack.pop()).getNumericValue(), ValueFormatter.getInstance());
                    break;
                case 114:
                    setAlphaValue(result, ((ExpressionValue) stack.pop()).getNumericValue(), ValueFormatter.getInstance());
                    break;
                case 115:
                    assignDateMasked(result, (ExpressionValue) stack.pop(), ValueFormatter.getInstance());
                    break;
                case 116:
                    setOffsetAlphaValue(result, (ExpressionValue) stack.pop(), ValueFormatter.getInstance());
                    break;
                case 117:
                    evalNumberFromZero(result, (ExpressionValue) stack.pop());
                    break;
                case 118:
                    evalNumberFromOne(result, (ExpressionValue) stack.pop());
                    break;
                case 119:
                    callIndexed(result, (ExpressionValue) stack.pop());
                    break;
                case 120:
                    pause((ExpressionValue) stack.pop());
                    // The popped value is consumed for its side effect only; the result is always
                    // a true BOOLEAN.
                    result.setType(FieldType.BOOLEAN);
                    result.setBoolValue(true);
                    break;
                case 121:
                    get_display_mode(result);
                    break;
                case 137: {
                    ExpressionValue arg = (ExpressionValue) stack.pop();
                    if (arg.getText() == null) {
                        setNullValue(result, FieldType.BOOLEAN);
                        break;
                    }
                    result.setType(FieldType.BOOLEAN);
                    result.setBoolValue(context.findFieldByName(arg.getText()) != null);
                    break;
                }
                case 138: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    trim((ExpressionValue) stack.pop(), arg2, result);
                    break;
                }
                case 139: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    trim_str((ExpressionValue) stack.pop(), arg2, result);
                    break;
                }
                case 156: {
                    ExpressionValue arg4 = (ExpressionValue) stack.pop();
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    makeDate(result, (ExpressionValue) stack.pop(), arg2, arg3, arg4);
                    break;
                }
                case 157: {
                    ExpressionValue arg4 = (ExpressionValue) stack.pop();
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    makeTime(result, (ExpressionValue) stack.pop(), arg2, arg3, arg4);
                    break;
                }
                case 158:
                    result.setType(FieldType.ALPHA);
                    result.setText(ClientManager.getInstance().getEnvironment().getSystemInfo());
                    break;
                case 159:
                    blobLength(result, (ExpressionValue) stack.pop());
                    break;
                case 160:
                    evalOp160(result, (ExpressionValue) stack.pop());
                    break;
                case 161:
                    evalOp161(result, (ExpressionValue) stack.pop());
                    break;
                case 162:
                    evalConvertToAlpha(result, (ExpressionValue) stack.pop());
                    break;
                case 163:
                    evalToAlphaOrEmpty(result, (ExpressionValue) stack.pop());
                    break;
                case 166:
                    getSubformType(result, (ExpressionValue) stack.pop());
                    break;
                case 167: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    getIniValue(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 168:
                    evalOp168(result, (ExpressionValue) stack.pop(),
                            (ExpressionValue) stack.pop());
                    break;
                case 173:
                case 174:
                case 175:
                case 176:
                case 177:
                case 178:
                case 210:
                case 491:
                    setTypeDefault(expectedType, opcode, result);
                    break;
                case 179: {
                    ExpressionValue arg = (ExpressionValue) stack.pop();
                    // True when the value is null, or when it is flagged as treated-as-null.
                    result.setBoolValue(arg.getNullFlag());
                    if (!arg.getNullFlag() && arg.isTreatedAsNull()) {
                        result.setBoolValue(arg.isTreatedAsNull());
                    }
                    result.setType(FieldType.BOOLEAN);
                    // If a null result is pending, the stack is scanned downward until a null
                    // value is found, and then restored in its original order. The pending flag is
                    // cleared only when no null value remains on the stack, so an earlier null
                    // keeps it set.
                    if (tracker.isToggled()) {
                        ArrayList<ExpressionValue> poppedValues = new ArrayList<>();
                        boolean foundNull = false;
                        while (stack.size() != 0 && !foundNull) {
                            poppedValues.add((ExpressionValue) stack.pop());
                            if (poppedValues.get(poppedValues.size() - 1).getNullFlag()) {
                                foundNull = true;
                            }
                        }
                        for (int i = poppedValues.size() - 1; i >= 0; i--) {
                            stack.push(poppedValues.get(i));
                        }
                        if (!foundNull) {
                            tracker.clearToggle();
                        }
                    }
                    break;
                }
                case 180:
                    // The current position is reported minus 1.
                    assignNumber(result, ((DataView) context.getDataView()).getCurrRecPosition() - 1, FieldType.NUMERIC);
                    break;
                case 189:
                case 190:
                case 191:
                case 192:
                    evalOp189To192(result, opcode);
                    break;
                case 193:
                case 194:
                case 195:
                    result.setBoolValue(evalOp193To195(opcode));
                    result.setType(FieldType.BOOLEAN);
                    break;
                case 199:
                    getRecordCount(result, (ExpressionValue) stack.pop());
                    break;
                case 200:
                    get_current_file_name(result);
                    break;
                case 201: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalBytesToString(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 202:
                    setRecordNumber(result, (ExpressionValue) stack.pop());
                    break;
                case 207: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    getFileInfo(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 208: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalControlValue(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 209: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    isValidEntry(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 212:
                    evalFieldValue(result, (ExpressionValue) stack.pop());
                    break;
                case 213: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    is_empty_field(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 219: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    copyIfTrue(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 235:
                    getCommunicationMode(result, (ExpressionValue) stack.pop());
                    break;
                case 237: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    extractNthToken(result, (ExpressionValue) stack.pop(), arg2, arg3);
                    break;
                }
                case 241: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalCheckTask(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 242:
                    evalControlName(result, (ExpressionValue) stack.pop());
                    break;
                case 244:
                case 245:
                case 248:
                case 249:
                case 566:
                case 567: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalBinaryByOpcode(result, (ExpressionValue) stack.pop(), arg2, opcode);
                    break;
                }
                case 261:
                    get_environment_value(result, (ExpressionValue) stack.pop());
                    break;
                case 263:
                    getFieldValue(result, (ExpressionValue) stack.pop());
                    break;
                case 264:
                    setRecordText(result, (ExpressionValue) stack.pop());
                    break;
                case 267: {
                    ExpressionValue arg = (ExpressionValue) stack.pop();
                    result.setType(FieldType.ALPHA);
                    result.setText("%" + arg.getText() + "%");
                    break;
                }
                case 272:
                    fetchUserInput(result, (ExpressionValue) stack.pop());
                    break;
                case 273: {
                    // Arguments are restored to source order: args[0] is the selector, followed by
                    // (match, result) pairs and a trailing default. Example with count 6: [sel,
                    // v1, r1, v2, r2, def]. The loop checks i=1, then i=3; because 3 == count-3, a
                    // miss there falls back to def. A comparison failure counts as no match.
                    int count = (Integer) stack.pop();
                    ExpressionValue[] args = new ExpressionValue[count];
                    for (int i = 0; i < count; i++) {
                        args[count - 1 - i] = (ExpressionValue) stack.pop();
                    }
                    copyValue(args[0], result);
                    for (int i = 1; i < count; i += 2) {
                        ExpressionValue candidate = args[i];
                        boolean matches;
                        try {
                            matches = compareValues(tracker, candidate, result, false) == 0;
                        } catch (EvaluationException e) {
                            matches = false;
                        }
                        if (matches) {
                            copyValue(args[i + 1], result);
                            break;
                        }
                        if (i == count - 3) {
                            copyValue(args[i + 2], result);
                            break;
                        }
                    }
                    // The null flag is cleared, so a null selector or a null branch value does not
                    // mark the whole expression as null.
                    tracker.clearToggle();
                    break;
                }
                case 275: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    match_wild_card((ExpressionValue) stack.pop(), arg2, result);
                    break;
                }
                case 290:
                    evalSelectedIndex(result);
                    break;
                case 303: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    replaceText((ExpressionValue) stack.pop(), arg2, arg3, result);
                    break;
                }
                case 304:
                    evalLimit(result);
                    break;
                case 305:
                    find_field((ExpressionValue) stack.pop(), result);
                    break;
                case 306: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    field_valid(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 307: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalTriggerAction(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 309: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    indexOfText((ExpressionValue) stack.pop(), arg2, result);
                    break;
                }
                case 310:
                    encodeField((ExpressionValue) stack.pop(), result);
                    break;
                case 311:
                    get_data_type_name((ExpressionValue) stack.pop(), result);
                    break;
                case 312:
                    evalTaskFlag(result);
                    break;
                case 338: {
                    int count = (Integer) stack.pop();
                    result.setType(FieldType.BOOLEAN);
                    result.setBoolValue(false);
                    ExpressionValue[] args = new ExpressionValue[count];
                    for (int i = 0; i < count; i++) {
                        args[count - 1 - i] = (ExpressionValue) stack.pop();
                    }
                    result.setBoolValue(evalOp338(args));
                    break;
                }
                case 339:
                    getLocaleName(result);
                    break;
                case 340:
                    evalEnabledFlag(result);
                    break;
                case 343: {
                    // Without locale functions, these opcodes yield a null ALPHA result.
                    if (this.localeFunctions == null) {
                        setNullValue(result, FieldType.ALPHA);
                        break;
                    }
                    ExpressionValue arg = (ExpressionValue) stack.pop();
                    this.localeFunctions.evalOp343(result, arg.getNumericValue(),
                            ValueFormatter.getInstance());
                    break;
                }
                case 344: {
                    if (this.localeFunctions == null) {
                        setNullValue(result, FieldType.ALPHA);
                        break;
                    }
                    ExpressionValue arg = (ExpressionValue) stack.pop();
                    this.localeFunctions.evalOp344(result, arg);
                    break;
                }
                case 345: {
                    if (this.localeFunctions == null) {
                        setNullValue(result, FieldType.ALPHA);
                        break;
                    }
                    ExpressionValue arg = (ExpressionValue) stack.pop();
                    this.localeFunctions.evalOp345(result, arg,
                            ValueFormatter.getInstance());
                    break;
                }
                case 346: {
                    if (this.localeFunctions == null) {
                        setNullValue(result, FieldType.ALPHA);
                        break;
                    }
                    ExpressionValue arg = (ExpressionValue) stack.pop();
                    this.localeFunctions.evalOp346(result, arg);
                    break;
                }
                case 347: {
                    if (this.localeFunctions == null) {
                        setNullValue(result, FieldType.ALPHA);
                        break;
                    }
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    this.localeFunctions.evalOp347(result, arg1.getNumericValue(), arg2.getNumericValue(),
                            ValueFormatter.getInstance());
                    break;
                }
                case 350: {
                    ExpressionValue arg = (ExpressionValue) stack.pop();
                    result.setType(arg.getType());
                    // Without locale functions, the text passes through unchanged with the
                    // argument's type.
                    if (this.localeFunctions == null) {
                        result.setText(arg.getText());
                        break;
                    }
                    if (arg.getText() == null) {
                        setNullValue(result, arg.getType());
                        break;
                    }
                    result.setText(this.localeFunctions.evalOp350(arg.getText()));
                    if (result.getText() == null) {
                        result.setText("");
                    }
                    break;
                }
                case 351: {
                    ExpressionValue arg = (ExpressionValue) stack.pop();
                    result.setType(arg.getType());
                    if (this.localeFunctions == null) {
                        result.setText(arg.getText());
                        break;
                    }
                    if (arg.getText() == null) {
                        setNullValue(result, arg.getType());
                        break;
                    }
                    result.setText(this.localeFunctions.evalOp351(arg.getText(), 0));
                    if (result.getText() == null) {
                        result.setText("");
                    }
                    break;
                }
                case 352: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setType(arg1.getType());
                    if (this.localeFunctions == null) {
                        result.setText(arg1.getText());
                        break;
                    }
                    if (arg2.getNumericValue() != null && arg1.getText() != null) {
                        result.setText(this.localeFunctions.evalOp351(arg1.getText(), arg2.getNumericValue().intValue()));
                        if (result.getText() == null) {
                            result.setText("");
                        }
                        break;
                    }
                    setNullValue(result, arg1.getType());
                    break;
                }
                case 353: {
                    ExpressionValue arg = (ExpressionValue) stack.pop();
                    result.setType(FieldType.ALPHA);
                    LocaleFunctions functions = this.localeFunctions;
                    if (functions == null) {
                        result.setText(arg.getText());
                        break;
                    }
                    if (arg.getNumericValue() == null) {
                        setNullValue(result, FieldType.ALPHA);
                        break;
                    }
                    result.setText(functions.evalOp353(arg.getNumericValue().intValue()));
                    if (result.getText() == null) {
                        result.setText("");
                    }
                    break;
                }
                case 354: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setType(arg1.getType());
                    if (this.localeFunctions == null) {
                        result.setText(arg1.getText());
                        break;
                    }
                    if (arg2.getNumericValue() != null && arg1.getText() != null) {
                        result.setText(this.localeFunctions.evalOp354(arg1.getText(), arg2.getNumericValue().intValue()));
                        if (result.getText() == null) {
                            result.setText("");
                        }
                        break;
                    }
                    setNullValue(result, arg1.getType());
                    break;
                }
                case 363: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    containsAnyFlag(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 368: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    findPosition((ExpressionValue) stack.pop(), arg2, arg3, result);
                    break;
                }
                case 373:
                    evalHasPermission((ExpressionValue) stack.pop(), result);
                    break;
                case 374: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    formatText((ExpressionValue) stack.pop(), arg2, result);
                    break;
                }
                case 378:
                    assignRetryCount(result);
                    break;
                case 379:
                    insertRecord((ExpressionValue) stack.pop(), result);
                    break;
                case 380: {
                    // The pushed count decides whether the optional third argument is present:
                    // more than 2 means it is on the stack.
                    ExpressionValue arg3 = ((Integer) stack.pop())
                            .intValue() > 2
                            ? (ExpressionValue) stack.pop() : null;
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp380(result,
                            (ExpressionValue) stack.pop(), arg2,
                            arg3);
                    break;
                }
                case 381: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    // The second argument is treated as a name and resolved against the task
                    // before delegating.
                    String argName = evalTrimmedText(arg2);
                    arg2.setVectorField(context.findFieldByName(argName));
                    evalOp381(result, arg1, arg2);
                    break;
                }
                case 382: {
                    ExpressionValue arg2 = ((Integer) stack.pop())
                            .intValue() > 1
                            ? (ExpressionValue) stack.pop() : null;
                    evalOp382(result,
                            (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 383: {
                    ExpressionValue arg2 = ((Integer) stack.pop())
                            .intValue() > 1
                            ? (ExpressionValue) stack.pop() : null;
                    evalOp383(result,
                            (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 401:
                    assignNumber(result, context.getLoopCounter(), FieldType.NUMERIC);
                    break;
                case 413:
                    generateUuid(result);
                    break;
                case 414:
                    evalOp414(result);
                    break;
                case 417: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalVariableValue((ExpressionValue) stack.pop(), arg2, result);
                    break;
                }
                case 418: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalFieldAssign((ExpressionValue) stack.pop(), arg2, arg3, result);
                    // This result is forced non-null and any pending null flag is cleared.
                    result.setNullFlag(false);
                    if (tracker.isToggled()) {
                        tracker.clearToggle();
                    }
                    break;
                }
                case 419:
                    getNodeName((ExpressionValue) stack.pop(), result);
                    tracker.clearToggle();
                    break;
                case 420:
                    get_string_size((ExpressionValue) stack.pop(), result);
                    break;
                case 442:
                    get_field_type(result, (ExpressionValue) stack.pop());
                    break;
                case 448: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp448((ExpressionValue) stack.pop(), arg2, arg3, result);
                    break;
                }
                case 449:
                case 635: {
                    result.setNumericValue(new DecimalNumber());
                    DecimalNumber value = result.getNumericValue();
                    ValueFormatter formatter = ValueFormatter.getInstance();
                    value.setInt(formatter.getCurrentTime(opcode == 635));
                    result.setType(FieldType.TIME);
                    break;
                }
                case 450: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    calculateTimeValue(result, (ExpressionValue) stack.pop(), arg2,
                            ValueFormatter.getInstance(),
                            true);
                    break;
                }
                case 451: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    setAlphaResult(result, (ExpressionValue) stack.pop(), arg2,
                            ValueFormatter.getInstance(),
                            true);
                    break;
                }
                case 457:
                    evalOp457((ExpressionValue) stack.pop(), result);
                    break;
                case 462: {
                    int count = (Integer) stack.pop();
                    result.setType(FieldType.BOOLEAN);
                    result.setBoolValue(false);
                    ExpressionValue[] args = new ExpressionValue[count];
                    for (int i = 0; i < count; i++) {
                        args[count - 1 - i] = (ExpressionValue) stack.pop();
                    }
                    // True when args[0] equals any later argument. A comparison failure makes the
                    // result null.
                    int i = 1;
                    while (i < count) {
                        try {
                            if (compareValues(tracker, args[0], args[i], false) == 0) {
                                result.setBoolValue(true);
                                break;
                            }
                            i++;
                        } catch (EvaluationException e) {
                            setNullValue(result, FieldType.BOOLEAN);
                            break;
                        }
                    }
                    break;
                }
                case 465:
                    evalSessionStatistics(result);
                    break;
                case 472: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalIsDefault((ExpressionValue) stack.pop(), arg2, result);
                    break;
                }
                case 473:
                    evalOp473((ExpressionValue) stack.pop(), result);
                    break;
                case 474:
                    evalOp474(result);
                    break;
                case 475:
                    evalOp475(result);
                    break;
                case 492: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp492(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 493: {
                    ExpressionValue arg2 = ((Integer) stack.pop())
                            .intValue() > 1
                            ? (ExpressionValue) stack.pop() : null;
                    compareValuesBool(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 495:
                    result.setType(FieldType.NUMERIC);
                    result.setNumericValue(tracker.readBytes(tracker.readShort(), true));
                    break;
                case 496: {
                    int count = (Integer) stack.pop();
                    // The count includes the function name, which sits deepest on the stack. The
                    // remaining count-1 values are its arguments, in order. A count of 0 pops
                    // nothing and pushes an empty result.
                    if (count > 0) {
                        count--;
                        ExpressionValue[] args = new ExpressionValue[count];
                        for (int i = 0; i < count; i++) {
                            args[count - 1 - i] = (ExpressionValue) stack.pop();
                        }
                        evaluateExpression(((ExpressionValue) stack.pop()).getText(), args,
                                result, expectedType);
                        tracker.clearToggle();
                    }
                    break;
                }
                case 497:
                    evalControlKind(result, (ExpressionValue) stack.pop());
                    break;
                case 506: {
                    ExpressionValue arg = (ExpressionValue) stack.pop();
                    result.setType(FieldType.NUMERIC);
                    result.setNullFlag(false);
                    // Gives the character code of the first character, or null for a null or empty
                    // argument.
                    if (!arg.getNullFlag() && arg.getText().length() > 0) {
                        result.setNumericValue(new DecimalNumber());
                        result.getNumericValue().setInt(arg.getText().charAt(0));
                        break;
                    }
                    result.setNullFlag(true);
                    break;
                }
                case 509: {
                    ExpressionValue arg8 = (ExpressionValue) stack.pop();
                    ExpressionValue arg7 = (ExpressionValue) stack.pop();
                    ExpressionValue arg6 = (ExpressionValue) stack.pop();
                    ExpressionValue arg5 = (ExpressionValue) stack.pop();
                    ExpressionValue arg4 = (ExpressionValue) stack.pop();
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    addDateTime(result, (ExpressionValue) stack.pop(), arg2, arg3,
                            arg4, arg5, arg6, arg7, arg8);
                    break;
                }
                case 510: {
                    ExpressionValue arg6 = (ExpressionValue) stack.pop();
                    ExpressionValue arg5 = (ExpressionValue) stack.pop();
                    ExpressionValue arg4 = (ExpressionValue) stack.pop();
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    subtractDateTime(result, (ExpressionValue) stack.pop(), arg2, arg3,
                            arg4, arg5, arg6);
                    break;
                }
                case 511:
                    evalIsMustRefresh(result, (ExpressionValue) stack.pop());
                    break;
                case 512:
                    evalOp512(result, (ExpressionValue) stack.pop());
                    break;
                case 515:
                    evalIsMarked(result, (ExpressionValue) stack.pop());
                    break;
                case 519: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    comp_str2(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 539:
                    resetUserSort(result, (ExpressionValue) stack.pop());
                    break;
                case 540:
                    evalResetLocate(result, (ExpressionValue) stack.pop());
                    break;
                case 541:
                    evalOp541(result);
                    break;
                case 542:
                    evalOp542((ExpressionValue) stack.pop(), result);
                    break;
                case 543:
                    resetUserRange(result, (ExpressionValue) stack.pop());
                    break;
                case 544:
                    evalHasValue(result, (ExpressionValue) stack.pop());
                    break;
                case 549:
                    evalApplyFormAttr(stack, result, ((Integer) stack.pop()).intValue());
                    break;
                case 551:
                    is_record_locked(result, (ExpressionValue) stack.pop());
                    break;
                case 552: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    hasFieldValue(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 553: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    assignField(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 554:
                    checkAccess(result, (ExpressionValue) stack.pop());
                    break;
                case 555:
                    check_req_field(result, (ExpressionValue) stack.pop());
                    break;
                case 556: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    joinList(result, (ExpressionValue) stack.pop(), arg2, arg3);
                    break;
                }
                case 557: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    set_value(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 558:
                    evalRecordCount(result, (ExpressionValue) stack.pop());
                    break;
                case 559:
                    get_record_num2(result, (ExpressionValue) stack.pop());
                    break;
                case 561:
                    get_record_pos(result, (ExpressionValue) stack.pop());
                    break;
                case 562: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalUploadStatus(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 563:
                    evalPropertyValue(result, (ExpressionValue) stack.pop());
                    break;
                case 564:
                    substituteArguments(stack, result, ((Integer) stack.pop()).intValue());
                    break;
                case 565:
                    evalOp565(result);
                    break;
                case 568:
                    get_record_cnt2(result, (ExpressionValue) stack.pop());
                    tracker.clearToggle();
                    break;
                case 571: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    findIndex(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 572: {
                    ExpressionValue arg5 = (ExpressionValue) stack.pop();
                    ExpressionValue arg4 = (ExpressionValue) stack.pop();
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    resetState(result, (ExpressionValue) stack.pop(), arg2, arg3,
                            arg4, arg5);
                    break;
                }
                case 573: {
                    ExpressionValue arg5 = (ExpressionValue) stack.pop();
                    ExpressionValue arg4 = (ExpressionValue) stack.pop();
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalDevicePath(result, (ExpressionValue) stack.pop(), arg2, arg3,
                            arg4, arg5);
                    break;
                }
                case 574: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp574((ExpressionValue) stack.pop(), arg2, arg3, result);
                    break;
                }
                case 577: {
                    ExpressionValue arg4 = (ExpressionValue) stack.pop();
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    loginToServer(result, (ExpressionValue) stack.pop(), arg2, arg3,
                            arg4);
                    break;
                }
                case 593:
                    evalOp593(result);
                    break;
                case 594:
                    evalOp594(result);
                    break;
                case 595: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp595(result, (ExpressionValue) stack.pop(), arg2, arg3);
                    break;
                }
                case 596: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp596(result, (ExpressionValue) stack.pop(), arg2, arg3);
                    break;
                }
                case 597: {
                    int count = (Integer) stack.pop();
                    if (count > 0) {
                        ExpressionValue[] args = new ExpressionValue[count];
                        for (int i = 0; i < count; i++) {
                            args[count - 1 - i] = (ExpressionValue) stack.pop();
                        }
                        evaluateAll(result, args);
                    }
                    tracker.clearToggle();
                    break;
                }
                case 598: {
                    int count = (Integer) stack.pop();
                    if (count > 0) {
                        ExpressionValue[] args = new ExpressionValue[count];
                        for (int i = 0; i < count; i++) {
                            args[count - 1 - i] = (ExpressionValue) stack.pop();
                        }
                        evaluateAny(result, args);
                    }
                    tracker.clearToggle();
                    break;
                }
                case 599: {
                    int count = (Integer) stack.pop();
                    if (count > 0) {
                        ExpressionValue[] args = new ExpressionValue[count];
                        for (int i = 0; i < count; i++) {
                            args[count - 1 - i] = (ExpressionValue) stack.pop();
                        }
                        // Adds a user sort on the field (args[0]) in the direction of args[1], as
                        // 597 and 598 add a user locate and range.
                        result.setType(FieldType.BOOLEAN);
                        result.setBoolValue(addUserSortEntry(args[0], args[1]));
                    }
                    tracker.clearToggle();
                    break;
                }
                case 600: {
                    int count = (Integer) stack.pop();
                    if (count > 0) {
                        ExpressionValue[] args = new ExpressionValue[count];
                        for (int i = 0; i < count; i++) {
                            args[count - 1 - i] = (ExpressionValue) stack.pop();
                        }
                        evalOp600(result, args);
                    }
                    tracker.clearToggle();
                    break;
                }
                case 601: {
                    int count = (Integer) stack.pop();
                    if (count > 0) {
                        ExpressionValue[] args = new ExpressionValue[count];
                        for (int i = 0; i < count; i++) {
                            args[count - 1 - i] = (ExpressionValue) stack.pop();
                        }
                        evalOp601(result, args);
                    }
                    break;
                }
                case 602: {
                    int count = (Integer) stack.pop();
                    if (count > 0) {
                        ExpressionValue[] args = new ExpressionValue[count];
                        for (int i = 0; i < count; i++) {
                            args[count - 1 - i] = (ExpressionValue) stack.pop();
                        }
                        evalOp602(result, args);
                    }
                    tracker.clearToggle();
                    break;
                }
                case 603: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp603(result, (ExpressionValue) stack.pop(), arg2, arg3);
                    break;
                }
                case 604: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp604(result, (ExpressionValue) stack.pop(), arg2, arg3);
                    break;
                }
                case 605: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalVariablePicture(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 606: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalCopyFile(result, (ExpressionValue) stack.pop(), arg2);
                    tracker.clearToggle();
                    break;
                }
                case 607:
                    is_empty_string(result,
                            (ExpressionValue) stack.pop());
                    tracker.clearToggle();
                    break;
                case 608: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    writeFile(result, (ExpressionValue) stack.pop(), arg2);
                    tracker.clearToggle();
                    break;
                }
                case 609: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp609(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 610:
                    evalOp610(result);
                    break;
                case 611:
                    evalOp611(result);
                    break;
                case 612:
                    evalNextIndex(result, (ExpressionValue) stack.pop());
                    break;
                case 614:
                    getRecordPartAlt(result, (ExpressionValue) stack.pop());
                    break;
                case 615: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp615(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 616: {
                    int count = (Integer) stack.pop();
                    if (count > 0) {
                        ExpressionValue[] args = new ExpressionValue[count];
                        for (int i = 0; i < count; i++) {
                            args[count - 1 - i] = (ExpressionValue) stack.pop();
                        }
                        evalOp616(result, args);
                    }
                    break;
                }
                case 617:
                    getRecordPart(result, (ExpressionValue) stack.pop());
                    break;
                case 618: {
                    int count = (Integer) stack.pop();
                    if (count > 0) {
                        ExpressionValue[] args = new ExpressionValue[count];
                        for (int i = 0; i < count; i++) {
                            args[count - 1 - i] = (ExpressionValue) stack.pop();
                        }
                        evalOp618(result, args);
                    }
                    break;
                }
                case 619:
                    get_field_name(result, (ExpressionValue) stack.pop());
                    break;
                case 620: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp620(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 621:
                    get_record_name(result, (ExpressionValue) stack.pop());
                    break;
                case 622:
                    evalFindParam(result, (ExpressionValue) stack.pop());
                    break;
                case 630:
                    evalOp630(result);
                    break;
                case 632: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    setClientSessionAttribute((ExpressionValue) stack.pop(), arg2, result);
                    break;
                }
                case 636:
                    evalOp636((ExpressionValue) stack.pop(), result);
                    break;
                case 637: {
                    ExpressionValue arg5 = (ExpressionValue) stack.pop();
                    ExpressionValue arg4 = (ExpressionValue) stack.pop();
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    // Any null argument gives false without calling the helper. After a successful
                    // call, a pending client message is processed.
                    if (!arg1.getNullFlag() && !arg2.getNullFlag() && !arg3.getNullFlag() && !arg4.getNullFlag()
                            && !arg5.getNullFlag()) {
                        evalDataViewToDataSource(result, arg1, arg2, arg3, arg4, arg5);
                        if (!com.prirara.java.elemnts.TextUtils.isNullOrEmpty(ClientManager.getInstance()
                                .getRequestSource())) {
                            getContext().showMessage(ClientManager.getInstance().getRequestSource());
                        }
                        break;
                    }
                    result.setBoolValue(false);
                    result.setType(FieldType.BOOLEAN);
                    break;
                }
                case 638: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp638((ExpressionValue) stack.pop(), arg2, result);
                    break;
                }
                case 645: {
                    // Two stack entries are not call arguments: the method path ("Class.method")
                    // and the type signature. The signature has one type code per argument plus a
                    // final return-type code, so its length must be argCount + 1.
                    int argCount = ((Integer) stack.pop()).intValue() - 2;
                    try {
                        ExpressionValue[] args = new ExpressionValue[argCount];
                        for (int i = 0; i < argCount; i++) {
                            args[argCount - 1 - i] = (ExpressionValue) stack.pop();
                        }
                        String signature = ((ExpressionValue) stack.pop())
                                .getText();
                        if (signature.length() - 1 != argCount) {
                            throw new Exception(ClientManager.getInstance().resolveValue(MessageCatalog.rcErrorArgTypeStringNumberMismatch));
                        }
                        Class[] argTypes = new Class[argCount];
                        Object[] argValues = new Object[argCount];
                        String[] methodPath = ((ExpressionValue) stack.pop())
                                .getText().split("\\.");
                        for (int i = 0; i < signature.length() - 1; i++) {
                            if (DataType.fromCode(signature.charAt(i)) == null) {
                                throw new Exception(ClientManager.getInstance().resolveValue(MessageCatalog.rcErrorIllegalArgAttrType)
                                        + ": " + signature.charAt(i));
                            }
                            argTypes[i] = DataType.fromCode(signature.charAt(i)).toJavaClass();
                            argValues[i] = DataType.fromCode(signature.charAt(i)).readValue(args[i]);
                        }
                        // The class name is resolved relative to the application's package name.
                        // The target class object is passed as the invoke receiver, so the call
                        // only works for a static method.
                        Class targetClass = Class.forName(CoreApplication.getInstance().currentActivity
                                .getApplicationContext()
                                .getPackageName() + "." + methodPath[0]);
                        Method method = targetClass.getMethod(methodPath[1], argTypes);
                        if (DataType.fromCode(signature.charAt(argCount)) == null) {
                            throw new Exception(ClientManager.getInstance().resolveValue(MessageCatalog.rcErrorIllegalReturnValAttrType)
                                    + ": " + signature.charAt(argCount));
                        }
                        Object returnValue = method.invoke(targetClass, argValues);
                        DataType.fromCode(signature.charAt(argCount)).writeValue(returnValue, result);
                        break;
                    } catch (Exception e) {
                        RuntimeFacade.messageBox(null, ClientManager.getInstance().resolveValue(MessageCatalog.brktabStrError),
                                e.getClass().getName() + ": "
                                + e.getMessage(), 16);
                        throw e;
                    }
                }
                case 647:
                    getBlobSize(result, (ExpressionValue) stack.pop());
                    tracker.clearToggle();
                    break;
                case 650:
                    isEmptyText(result, (ExpressionValue) stack.pop());
                    tracker.clearToggle();
                    break;
                case 651:
                    isValidText(result, (ExpressionValue) stack.pop());
                    tracker.clearToggle();
                    break;
                case 652:
                    evalBlobFromFile(result, (ExpressionValue) stack.pop());
                    tracker.clearToggle();
                    break;
                case 653: {
                    int count = (Integer) stack.pop();
                    ExpressionValue[] extraArgs;
                    // The first two arguments are fixed; any beyond them are collected into
                    // extraArgs in source order. Example: count 4 fills extraArgs[1] first and
                    // then extraArgs[0].
                    if (count > 2) {
                        extraArgs = new ExpressionValue[count - 2];
                        for (; count > 2; count--) {
                            extraArgs[count - 3] = (ExpressionValue) stack.pop();
                        }
                    } else {
                        extraArgs = new ExpressionValue[0];
                    }
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    fetchRecordValues((ExpressionValue) stack.pop(), arg2, result, extraArgs);
                    break;
                }
                case 659: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp659((ExpressionValue) stack.pop(), arg2, arg3, result);
                    break;
                }
                case 660: {
                    ExpressionValue arg9 = (ExpressionValue) stack.pop();
                    ExpressionValue arg8 = (ExpressionValue) stack.pop();
                    ExpressionValue arg7 = (ExpressionValue) stack.pop();
                    ExpressionValue arg6 = (ExpressionValue) stack.pop();
                    ExpressionValue arg5 = (ExpressionValue) stack.pop();
                    ExpressionValue arg4 = (ExpressionValue) stack.pop();
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp660((ExpressionValue) stack.pop(), arg2, arg3,
                            arg4, arg5, arg6, arg7, arg8, arg9, result);
                    break;
                }
                case 665: {
                    ExpressionValue arg5 = (ExpressionValue) stack.pop();
                    ExpressionValue arg4 = (ExpressionValue) stack.pop();
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp665((ExpressionValue) stack.pop(), arg2, arg3,
                            arg4, arg5, result);
                    break;
                }
                case 666: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp666((ExpressionValue) stack.pop(), arg2, result);
                    break;
                }
                case 692:
                    evalOp692(result, (ExpressionValue) stack.pop());
                    break;
                case 693:
                    evalOp693(result, (ExpressionValue) stack.pop());
                    break;
                default:
                    // Unknown opcodes push nothing and leave the stack unchanged.
                    return;
            }
            onSetType(result, expectedType);
            stack.push(result);
            // A null result raises the tracker's null flag. Opcodes such as 23, 32 and 273 clear
            // it, so their null inputs do not propagate.
            if (result.getNullFlag()) {
                tracker.setToggle();
            }
        } catch (Throwable thrown) {
            // rethrows checked exceptions without declaring them
            throw sneakyThrow(thrown);
        }
    }

    protected ExpressionEvaluator()
    {
        compiler = null;
        if (TextWidth.isJapanese())
            compiler = new ExpressionCompiler(this);
    }

    private void evalLimit(ExpressionValue value)
    {
        // Yields 0x7a120 whenever a context task is set and 0 otherwise; the task-index functions
        // below accept exactly this value alongside in-range indexes.
        assignNumber(value, context != null ? 0x7a120 : 0, FieldType.NUMERIC);
    }

    private void evalControlValue(ExpressionValue controlName, ExpressionValue value)
    {
        String name = controlName.getText();
        FieldDefinition record = context.findFieldByName(name);
        if (record == null)
        {
            setTypeAndClear(value, FieldType.NONE);
            return;
        }
        // The returned string becomes the value text; the field's null flag is copied separately
        // so a null field still yields a typed but null result.
        String str = record.getValue(true);
        assignValue(value, record.getFieldType(), str, null);
        value.setNullFlag(record.isNull());
    }

    private void evalSelectedIndex(ExpressionValue value)
    {
        int i = 0;
        value.setType(FieldType.NUMERIC);
        value.setNumericValue(new DecimalNumber());
        // With no table form the result stays 0, as it does when the form has no z-order.
        Form tableform = (TableForm)context.getForm();
        if (tableform != null)
        {
            NodeTree zorder = tableform.getNodeTree();
            if (zorder != null)
                i = zorder.countSiblings(tableform.getCurrentRow());
        }
        value.getNumericValue().setInt(i);
    }

    private void evalHasValue(ExpressionValue value, ExpressionValue recNum)
    {
        value.setType(FieldType.BOOLEAN);
        value.setBoolValue(false);
        int controlId = recNum.getNumericValue().intValue();
        // The record number is 1-based, so 1 reads the field at position 0; a missing field leaves
        // the result false.
        FieldDefinition field = context.getFieldAt(controlId - 1);
        if (field == null)
            return;

        if(field.isTracked()){
            if(field.isPendingSave() || field.getFieldType() == FieldType.BLOB_VECTOR) {
                value.setBoolValue(true);
            }
        }
        String dbValue = field.getValue(false);
        String originalValue = field.getOriginalValue();
        FieldType type = field.getFieldType();

        // This comparison always replaces the true set just above, so the tracked and pending-save
        // check only matters if isEqualValues reads the same state.
        boolean result = isEqualValues(dbValue, field.isTracked(), type, originalValue, field.isPendingSave(), type);
        value.setBoolValue(result);
    }


    private static void evalConvertToAlpha(ExpressionValue value, ExpressionValue text)
    {
        String alphaText;
        value.setType(FieldType.ALPHA);

        alphaText = readBlobText(text);
        alphaText = toAlphaText(alphaText);
        value.setText(alphaText);
    }

    private void evalHasPermission(ExpressionValue expVal, ExpressionValue value)
    {
        String name = expVal.getText();
        Task task = getContext();
        DataviewCommand op = CommandFactory.createDbDisconnect(name.trim());
        ConfigValue settingValue = task.getDataController().execute(op);
        value.setType(FieldType.BOOLEAN);
        // The setting must exist for the key; getByKey returning null would throw here.
        value.setBoolValue(settingValue.isDefault());
    }

    private static void evalToAlphaOrEmpty(ExpressionValue value, ExpressionValue text)
    {
        String str;
        str = readBlobText(text);
        str = DeviceInfo.getDeviceProperty(str);
        // An unknown device property gives an empty alpha text rather than a null value.
        if(str == null) str = "";
        value.setType(FieldType.ALPHA);
        value.setText(str);

    }

    private void copyValue(ExpressionValue src, ExpressionValue dest) {
        switch (src.getType())
        {
            case ALPHA:
            case UNICODE:
            case BLOB_VECTOR:
            case BLOB:
                copyAttribute(src, dest);
                break;

            case NUMERIC:
            case DATE:
            case TIME:
                // A null numeric, date or time source keeps whatever number dest already held;
                // only the type and null flag are copied below.
                if (!src.getNullFlag()) {
                    dest.setNumericValue(new DecimalNumber(src.getNumericValue()));
                }
                break;

            case BOOLEAN:
                dest.setBoolValue(src.getBoolValue());
                break;

            default:
                Logger logger = Logger.getInstance();
                logger.logErrorDetailed("Expression Evaluator.val_cpy no such type of attribute : " + src.getType());
                break;
        }

        // Type and null flag are copied after the switch for every branch, including an unknown
        // type that copied no data.
        dest.setType(src.getType());
        dest.setNullFlag(src.getNullFlag());
    }

    private void evalRecordCount(ExpressionValue numRecords, ExpressionValue recNum)
    {
        Task task;
        long count = 0L;
        int i = recNum.getNumericValue().intValue();
        // A task index is accepted when it lies inside the current task path or equals the same
        // 0x7a120 value that evalLimit returns, so the limit value itself addresses a task; any
        // other index leaves the count at 0.
        if ((i >= 0 && i < context.getTaskCount(false)) || i == 0x7a120) {
            task = (Task) getTaskByGeneration(i);
            if (task != null) {
                count = task.getSequence();
            }
        }
        numRecords.setType(FieldType.NUMERIC);
        numRecords.setNumericValue(new DecimalNumber());
        numRecords.getNumericValue().setInt((int)count);

    }

    private static void copyAttribute(ExpressionValue src, ExpressionValue dst)
    {
        dst.setType(src.getType());
        dst.setText(src.getText());
        dst.setNullFlag(src.getNullFlag());
        dst.setBlobFlag(src.getBlobFlag());
    }

    private void evalNextIndex(ExpressionValue nextIndex, ExpressionValue recNum)
    {
        int index;
        if(recNum.getNumericValue() == null)
        {
            setTypeAndClear(nextIndex, FieldType.NUMERIC);
        }
        else {
            index = recNum.getNumericValue().intValue();

            // An index outside the task path yields 0, as do a missing task, the main program and
            // a table with no busy state.
            if ((index < 0 || index >= context.getTaskCount(false)) && index != 0x7a120) {
                index = 0;
            }
            else {
                BaseTask task = (Task) getTaskByGeneration(index);
                if ((task == null) || task.isMainProgram()) {
                    index = 0;
                } else {
                    TableForm table = (TableForm) task.getForm();
                    if (table.getTable() == null) {
                        index = 0;
                    } else {
                        // A single-record view reports the field limit; otherwise the relative row
                        // is used, and the top row read just before it is discarded.
                        if (((Record)task.getContainer().getRecord()).isSingleRecord()) {
                            index = table.getSelectedRow();
                        } else {
                            index = table.getTopIndex();
                            index = table.getRelativeCurrRow();
                        }
                        // Converts the 0-based row to 1-based; a result past one beyond the last
                        // index is reset to 0.
                        index++;
                        if (index < 0 || index > table.getVisibleRowCount() + 1) {
                            index = 0;
                        }
                    }
                }
            }
            assignNumber(nextIndex, index, FieldType.NUMERIC);
        }
    }

    private void evalToNumeric(ExpressionValue _dest, ExpressionValue _src)
    {
        setNumericPart(_dest, _src.getNumericValue(), 0);
    }

    private void evalBytesToString(ExpressionValue _dest, ExpressionValue _src, ExpressionValue _length)
    {
        int minBufferSize = 0;
        _dest.setType(FieldType.ALPHA);

        if (_src.getNumericValue() == null ||
                _length.getNumericValue() == null) {
            setTypeAndClear(_dest, FieldType.ALPHA);
            return;
        }

        DecimalNumber number = new DecimalNumber(_src.getNumericValue());
        if (number.isSpecial())
            number.convertToDigits();

        // At least two bytes are always read from the digit array, even when the requested length
        // is 0 or 1.
        minBufferSize = Math.max(_length.getNumericValue().intValue(), 2);
        byte[] buf = new byte[minBufferSize];
        for (int i = 0; i < minBufferSize; i++)
            buf[i] = number.digits[i];
        // The bytes are decoded as UTF-8; on an encoding failure the destination keeps the ALPHA
        // type with no new text.
        buf = CommonUtils.copyBytes(buf);
        try {
            _dest.setText(new String(buf, 0, buf.length, Xml.Encoding.UTF_8.toString()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void evalTriggerAction(ExpressionValue value, ExpressionValue dummy1, ExpressionValue dummy2)
    {

        // The event goes to the parent task when there is one, otherwise to the current task; the
        // result is always true.
        Task parent = (getContext().getParentTask() != null) ?
                (Task)context.getParentTask() : this.getContext();
        ClientManager.getInstance().getEventPump().addInternalEvent(parent, 387);

        value.setType(FieldType.BOOLEAN);
        value.setBoolValue(true);

    }

    private void evalDeriveWithMode(ExpressionValue derived, ExpressionValue base)
    {
        setNumericPart(derived, base.getNumericValue(), 3);
    }

    private void evalIsMarked(ExpressionValue marked, ExpressionValue recNum)
    {
        boolean isMarked = false;
        int i = recNum.getNumericValue().intValue();
        if ((i >= 0 && i < context.getTaskCount(false)) || i == 0x7a120) {
            BaseTask task = (Task) getTaskByGeneration(i);
            if ((task != null) && task.getContainer().isActive()) {
                isMarked = true;
            }
        }
        marked.setType(FieldType.BOOLEAN);
        marked.setBoolValue(isMarked);
    }

    private void evalToDate(ExpressionValue date, ExpressionValue number)
    {
        int dateNumber;

        if(number.getNumericValue() == null) {
            setTypeAndClear(date, FieldType.DATE);
            return;
        }
        else
            dateNumber = number.getNumericValue().intValue();
        if(dateNumber != 0)
        {
            ValueFormatter.DateParts parts = ValueFormatter.getInstance().createDateParts();

            ValueFormatter.getInstance().fillDateParts(parts, dateNumber, false, context.getCompIdx());
            int year = parts.year;
            int month = parts.month;
            int day = 31;
            int dateSerialNumber = 0;
            // In mode 'B' the year is shifted down by 543 and clamped at 0, e.g. 2567 becomes
            // 2024.
            if (ClientManager.getInstance().getEnvironment().getDateMode(context.getCompIdx()) == 'B') {
                year -= 543;
                year = Math.max(year, 0);
            }

            // step back from day 31 until the day fits the month
            for( int i = 0; i < 4; i++)
            {
                dateSerialNumber = ValueFormatter.getInstance().dateSerial(year,month, day, 0, false);
                if(dateSerialNumber < 0x3b9aca00)
                    break;
                day--;
            }
            dateNumber = dateSerialNumber;
        }

        assignNumber(date, dateNumber, FieldType.DATE);
    }

    private void evalDateFromYear(ExpressionValue date, ExpressionValue source)
    {
        int dateNumber;

        if(source.getNumericValue() == null) {
            setTypeAndClear(date, FieldType.DATE);
            return;
        }
        else
            dateNumber = source.getNumericValue().intValue();
        if(dateNumber != 0)
        {
            ValueFormatter.DateParts parts = ValueFormatter.getInstance().createDateParts();

            ValueFormatter.getInstance().fillDateParts(parts, dateNumber, false, context.getCompIdx());
            int year = parts.year;

            if (ClientManager.getInstance().getEnvironment().getDateMode(context.getCompIdx()) == 'B') {
                year -= 543;
                year = Math.max(year, 0);
            }

            // The result is always the last day of the year, 31 December.
            dateNumber = ValueFormatter.getInstance().dateSerial(year, 12, 31, 0, false);
        }

        assignNumber(date, dateNumber, FieldType.DATE);
    }

    private void evalVariablePicture(ExpressionValue source, ExpressionValue controlNumber, ExpressionValue forPicForm)
    {
        FieldDefinition record;
        int forForm, controlNum;

        if(controlNumber.getNumericValue() == null) {
            setTypeAndClear(source, FieldType.UNICODE);
            return;
        }
        if(forPicForm.getNumericValue() == null) {
            setTypeAndClear(source, FieldType.UNICODE);
            return;
        }
        else {
            forForm = forPicForm.getNumericValue().intValue();
            controlNum = controlNumber.getNumericValue().intValue();
            source.setType(FieldType.UNICODE);
            try{
                record = getFieldAt(controlNum);
            }
            catch(Exception ex)
            {
                Logger.getInstance().logException(ex);
                record = null;
            }
            if(record == null)
            {
                Logger logger = Logger.getInstance();
                logger.logErrorDetailed("ExpressionEvaluator.eval_op_varpic there is no control number " + controlNum);
                source.setText("");
                return;
            }
            // A non-zero form flag prefers the matching control's picture; with no matching
            // control it falls back to the field picture.
            if(forForm != 0) {
                ControlBase control = record.getCurrentControl();
                if (control != null) {
                    String forFormText = control.getPicture().getPattern();
                    source.setText(forFormText);
                    return;
                }
            }
            // Blob and blob vector fields have no picture text, so they yield an empty string.
            if(record.getFieldType() != FieldType.BLOB && record.getFieldType() != FieldType.BLOB_VECTOR)
            {
                String text = record.getPicture();
                source.setText(text);
                return;
            }
            source.setText("");
            return;
        }
    }

    private void evalFormatString(ExpressionValue destination, ExpressionValue source) {
        destination.setType(FieldType.UNICODE);
        if (source.getText() == null) {
            setTypeAndClear(destination, FieldType.UNICODE);
        }
        else {
            // Despite the name, the result is the source text reversed, e.g. "abc" becomes "cba".
            StringBuilder builder = TextUtils.reverse(new StringBuilder(source.getText()));

            destination.setText(builder.toString());
        }
    }

    private void evalVariableValue(ExpressionValue idx, ExpressionValue itemNum, ExpressionValue value)
            throws Exception {
        FieldType type;
        if(itemNum.getNumericValue() == null ||
                isBlobVectorValid(idx) == false ||
                itemNum.getNumericValue().intValue() <= 0) {
            value.setNullFlag(true);
        }
        else {
            String text;
            if(idx.getInfo() != null) {
                type = idx.getInfo().getType();
                text = ((FieldDefinition) idx.getInfo()).getBlobElement(itemNum.getNumericValue().intValue());
            }
            else {
                BlobVector vector = new BlobVector(idx.getText());
                text = vector.getValue(itemNum.getNumericValue().intValue());
                type = vector.getType();
            }
            if(text == null) {
                value.setNullFlag(true);
            }
            else {

                // Memo items are returned as ALPHA; types not listed leave the value's type and
                // data unchanged.
                switch (type) {
                    case ALPHA:
                    case MEMO:
                        value.setType(FieldType.ALPHA);
                        value.setText(text);
                        break;

                    case UNICODE:
                        value.setType(type);
                        value.setText(text);
                        break;

                    case BLOB_VECTOR:
                        value.setType(type);
                        value.setText(text);
                        value.setBlobFlag(true);
                        break;

                    case BLOB:
                        value.setType(type);
                        value.setText(text);
                        value.setBlobFlag(true);
                        break;

                    case NUMERIC:
                        value.setType(type);
                        value.setNumericValue(new DecimalNumber(text));
                        break;

                    case DATE:
                        value.setType(type);
                        value.setNumericValue(new DecimalNumber(text));
                        break;

                    case TIME:
                        value.setType(type);
                        value.setNumericValue(new DecimalNumber(text));
                        break;

                    case BOOLEAN:
                        value.setType(type);
                        value.setBoolValue(ValueFormatter.isTrueFlag(text));
                        break;
                }
            }
        }
    }

    private void evalNumberFromZero(ExpressionValue dest, ExpressionValue src)
    {
        assignTimePart(dest, src.getNumericValue(), 0);
    }

    private void evalToHexString(ExpressionValue destination, ExpressionValue source){

        boolean negate = false;
        DecimalNumber number = new DecimalNumber();
        DecimalNumber remainder;
        String stringDestination;
        int iterator = 0;
        // Thirty characters hold the hex digits plus an optional sign; the buffer is filled from
        // its end.
        final int arrayLength = 30;
        char[] hexChars = new char[arrayLength];
        StringBuilder builder = new StringBuilder(arrayLength);

        destination.setType(FieldType.ALPHA);

        if(source.getNumericValue() == null) {
            setTypeAndClear(destination, FieldType.ALPHA);
            return;
        }

        number.parse("16");
        int radix;
        DecimalNumber decimalSource = new DecimalNumber(source.getNumericValue());
        if(decimalSource.isNegative()) {
            decimalSource.abs();
            negate = true;
        }
        // digits are written from the end of the buffer backwards
        while(true)
        {
            iterator++;
            remainder = DecimalNumber.remainder(decimalSource, number);
            decimalSource = DecimalNumber.divide(decimalSource, number);
            decimalSource.truncateAt(0);
            radix = remainder.intValue();
            formatHex(hexChars, arrayLength - iterator, 1, radix, 0);
            // The loop runs at least once, so 0 produces "0"; e.g. 255 gives remainders 15 and 15,
            // giving "FF".
            if(decimalSource.isZero())
                break;
        }

        // Negative input is converted as its absolute value and then prefixed with '-', e.g. -26
        // gives "-1A".
        if(negate)
        {
            hexChars[arrayLength - ++iterator] = '-';
        }

        for(int i = arrayLength - iterator; i < arrayLength; i++)
            builder.append(hexChars[i]);

            stringDestination = builder.toString();
            destination.setText(stringDestination);
    }

    private void evalFromHexString(ExpressionValue destination, ExpressionValue source) {
        DecimalNumber value = new DecimalNumber();
        int negate;
        DecimalNumber digit = new DecimalNumber();
        
        if (source.getText() == null) {
            setTypeAndClear(destination, FieldType.NUMERIC);
        } else {
            value.parse("16");
            destination.setNumericValue(new DecimalNumber());
            destination.getNumericValue().setSpecial();
            negate = 0;
            boolean digitFound = false;
            // Characters that are neither hex digits nor '0' are skipped; a '-' counts only before
            // the first digit, e.g. "-1A" gives -26.
            for (int i = 0; i < source.getText().length(); i++) {
                char current = source.getText().charAt(i);
                if (current == '-' && !digitFound) {
                    negate = 1;
                }
                int d = parseHex(source.getText(), i, 1);
                // parseHex returns 0 for both '0' and non-hex characters, so the character check
                // tells a real zero digit apart.
                if (d != 0 || current == '0') {
                    destination.setNumericValue(DecimalNumber.multiply(destination.getNumericValue(), value));
                    digit.setInt(d);
                    destination.setNumericValue(DecimalNumber.add(destination.getNumericValue(), digit));
                    digitFound = true;
                }
            }
            if (negate != 0) {
                destination.getNumericValue().negate();
            }
            destination.setType(FieldType.NUMERIC);
        }
    }

    private void evalTranslateText(ExpressionValue destination, ExpressionValue source)
    {
        destination.setText(ClientManager.getInstance().getLanguageData().translate(source.getText()));
        destination.setType(FieldType.ALPHA);
    }

    private void evalControlKind(ExpressionValue destination, ExpressionValue index)
    {
        int itemNum;
        String res;
        res = "";
        if(index.getNumericValue() == null) {
            setTypeAndClear(destination, FieldType.ALPHA);
            return;
        }
        itemNum = index.getNumericValue().intValue();
        if((itemNum >= 0 && itemNum < context.getTaskCount(false)) || itemNum == 0x7a120)
        {
            BaseTask track = (Task)getTaskByGeneration(itemNum);
            res = track.getTaskName();
            // Only tasks named "RM" other than the current one and the limit index are
            // reclassified; the name check ignores case.
            if(itemNum != 0x7a120 && track != context && res.toUpperCase().equals("RM".toUpperCase()))
            {
                Task pCons[];
                if(track.isMainProgram())
                {
                    res = "MP";
                } else
                {
                    pCons = new Task[context.getTaskCount(false)];
                    context.fillTaskPath(pCons, false);
                    // The task path is 0-based, so index n reads entry n-1; index 0 is never
                    // reclassified here.
                    if(itemNum > 0 && pCons[itemNum - 1].isOuterRecordSet())
                        res = "FRAME";
                    else
                    if(itemNum > 0 && pCons[itemNum - 1].isSubform())
                        res = "SUBFORM";
                }
            }
        }
        destination.setText(res);
        destination.setType(FieldType.ALPHA);
    }

    private void evalResetLocate(ExpressionValue cb, ExpressionValue tcknum)
    {
        cb.setType(FieldType.BOOLEAN);
        // The result stays unset unless a task exists at the index; a reset command is then
        // dispatched and true returned.
        int ttsn = tcknum.getNumericValue().intValue();
        if((ttsn >= 0 && ttsn < context.getTaskCount(false)) || ttsn == 0x7a120)
        {
            Task tsk = (Task)getTaskByGeneration(ttsn);
            if(tsk != null)
            {
                DataviewCommand op = CommandFactory.createWithCode(tsk.getTaskKey(), OperationCode.RESET_USER_LOCATE);
                tsk.getDataController().dispatchCommand(op);
                cb.setBoolValue(true);
            }
        }
    }

    private void evalToLowerCase(ExpressionValue result, ExpressionValue source)
    {
        result.setType(FieldType.UNICODE);
        if(source.getText() == null) {
            setTypeAndClear(result, FieldType.UNICODE);
            return;
        }
        result.setText(source.getText().toLowerCase());

    }

    private void evalPropertyValue(ExpressionValue destination, ExpressionValue source)
    {
        int value;
        if(source.getNumericValue() == null) {
            setTypeAndClear(destination, FieldType.NUMERIC);
            return;
        }
        int itemNum = source.getNumericValue().intValue();
        if((itemNum >= 0 && itemNum < context.getTaskCount(false)) || itemNum == 0x7a120)
        {
            Task st = (Task)getTaskByGeneration(itemNum);
            // The limit index also reaches this branch; getCellAt must return a task there or this
            // call throws.
            value = st.getAttribute(0x1c9).getValueInt();
        } else
        {
            value = 0;
        }
        assignNumber(destination, value, FieldType.NUMERIC);

    }

    private void evalControlName(ExpressionValue name, ExpressionValue index)
    {
        if(index.getNumericValue() == null) {
            setTypeAndClear(name, FieldType.ALPHA);
            return;
        }
        int val = index.getNumericValue().intValue();
        // Out-of-range indexes give an empty name instead of null.
        if(((val >= 0 && val < context.getTaskCount(false)) || val == 0x7a120))
        {
            Task tsk = (Task)getTaskByGeneration(val);
            String st = tsk.getTitle();
            name.setText(st);
        }else{
            name.setText("");
        }
        name.setType(FieldType.ALPHA);
    }

    private void evalNumberFromOne(ExpressionValue dest, ExpressionValue src)
    {
        assignTimePart(dest, src.getNumericValue(), 1);
    }

    /**
     * Opcode 104: a numeric hash of the text, over its UTF-8 bytes (DecimalNumber.hashBytes). A
     * null text gives a null NUMERIC.
     */
    private void evalOp104(ExpressionValue result, ExpressionValue text) {
        if (text.getText() == null) {
            setTypeAndClear(result, FieldType.NUMERIC);
            return;
        }
        try {
            long hash = DecimalNumber.hashBytes(readBlobText(text).getBytes(Xml.Encoding.UTF_8.toString()));
            result.setType(FieldType.NUMERIC);
            result.setNumericValue(DecimalNumber.fromDouble((double) hash));
        } catch (UnsupportedEncodingException e) {
            setTypeAndClear(result, FieldType.NUMERIC);
        }
    }

    /**
     * Opcode 160: the content type of a blob as a number (0 ANSI, 1 UTF-8, 2 UTF-16, 3 binary);
     * a value that is not a valid blob gives a null NUMERIC.
     */
    private void evalOp160(ExpressionValue result, ExpressionValue blob) {
        if (blob.getText() == null || !BlobType.isValidBlob(blob.getText())) {
            setTypeAndClear(result, FieldType.NUMERIC);
            return;
        }
        assignNumber(result, BlobType.getContentType(blob.getText()) - BlobType.ansiCode, FieldType.NUMERIC);
    }

    /**
     * Opcode 161: the content of a blob (or the text of a text value) as UNICODE text.
     */
    private void evalOp161(ExpressionValue result, ExpressionValue blob) {
        if (blob.getText() == null) {
            setTypeAndClear(result, FieldType.UNICODE);
            return;
        }
        result.setType(FieldType.UNICODE);
        result.setText(readBlobText(blob));
    }

    /**
     * Opcode 168: the blob with its content type set to the given number (see opcode 160). The
     * switch passes the operands in pop order: the type number first, the blob second.
     */
    private void evalOp168(ExpressionValue result, ExpressionValue contentType, ExpressionValue blob) {
        if (blob.getText() == null || contentType.getNumericValue() == null || !BlobType.isValidBlob(blob.getText())) {
            setTypeAndClear(result, FieldType.BLOB);
            return;
        }
        char code = BlobType.typeCodeOf(contentType.getNumericValue().intValue());
        result.setType(FieldType.BLOB);
        try {
            result.setText(code == ' ' ? blob.getText() : BlobType.setContentType(blob.getText(), code));
        } catch (Exception e) {
            setTypeAndClear(result, FieldType.BLOB);
        }
    }

    /**
     * Opcodes 189 to 192: a figure of the task's data view: 189 the top record index, 190 the
     * current record index, 191 the records in the view, 192 the deleted records.
     */
    private void evalOp189To192(ExpressionValue result, int opcode) {
        DataView view = (DataView) context.getDataView();
        int value;
        switch (opcode) {
            case 189:
                value = view.getTopRecIdx();
                break;
            case 190:
                value = view.getCurrRecIdx();
                break;
            case 191:
                value = view.getSize();
                break;
            default:
                value = view.getDeletedRecsCount();
                break;
        }
        assignNumber(result, value, FieldType.NUMERIC);
    }

    /**
     * Opcodes 193 to 195: a state of the task's data view: 193 empty, 194 changed, 195 at its top.
     */
    private boolean evalOp193To195(int opcode) {
        DataView view = (DataView) context.getDataView();
        switch (opcode) {
            case 193:
                return view.isEmptyDataview();
            case 194:
                return view.isChanged();
            default:
                return view.isAtTop();
        }
    }

    /**
     * Opcodes 244, 245, 248, 249, 566 and 567: a bitwise operation on the integer parts of the two
     * numbers: AND, OR, XOR, AND NOT, shift left and shift right. A null operand gives a null
     * NUMERIC.
     */
    private void evalBinaryByOpcode(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2, int opcode) {
        if (arg1.getNumericValue() == null || arg2.getNumericValue() == null) {
            setTypeAndClear(result, FieldType.NUMERIC);
            return;
        }
        int a = arg1.getNumericValue().intValue();
        int b = arg2.getNumericValue().intValue();
        int value;
        switch (opcode) {
            case 244:
                value = a & b;
                break;
            case 245:
                value = a | b;
                break;
            case 248:
                value = a ^ b;
                break;
            case 249:
                value = a & ~b;
                break;
            case 566:
                value = a << b;
                break;
            default:
                value = a >> b;
                break;
        }
        assignNumber(result, value, FieldType.NUMERIC);
    }

    /**
     * Opcode 338: true when any of the arguments is null.
     */
    private boolean evalOp338(ExpressionValue[] args) {
        for (ExpressionValue arg : args) {
            if (arg.getNullFlag()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opcode 380: the 1-based position of arg2 in arg1, searched from the optional 1-based start
     * arg3; 0 when not found.
     */
    private void evalOp380(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3) {
        if (arg1.getText() == null || arg2.getText() == null || (arg3 != null && arg3.getNumericValue() == null)) {
            setTypeAndClear(result, FieldType.NUMERIC);
            return;
        }
        int start = arg3 != null ? Math.max(arg3.getNumericValue().intValue(), 1) - 1 : 0;
        assignNumber(result, arg1.getText().indexOf(arg2.getText(), start) + 1, FieldType.NUMERIC);
    }

    /**
     * Opcode 381: assigns arg1 to the variable that arg2 names (the switch resolves the name to the
     * task's field); the result tells whether the variable was found.
     */
    private void evalOp381(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        FieldDefinition field = arg2.getInfo();
        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(field != null);
        if (field != null) {
            field.setValueAndStartRecompute(arg1.asString(), arg1.getNullFlag(), false, true, false);
        }
    }

    /**
     * Opcode 382: arg1 without its leading characters that are in the optional arg2 (blanks when
     * it is absent).
     */
    private void evalOp382(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        if (arg1.getText() == null) {
            setTypeAndClear(result, arg1.getType());
            return;
        }
        String chars = (arg2 != null && arg2.getText() != null) ? arg2.getText() : " ";
        String text = arg1.getText();
        int start = 0;
        while (start < text.length() && chars.indexOf(text.charAt(start)) >= 0) {
            start++;
        }
        result.setType(arg1.getType());
        result.setText(text.substring(start));
    }

    /**
     * Opcode 383: arg1 without its trailing characters that are in the optional arg2 (blanks when
     * it is absent).
     */
    private void evalOp383(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        if (arg1.getText() == null) {
            setTypeAndClear(result, arg1.getType());
            return;
        }
        String chars = (arg2 != null && arg2.getText() != null) ? arg2.getText() : " ";
        String text = arg1.getText();
        int end = text.length();
        while (end > 0 && chars.indexOf(text.charAt(end - 1)) >= 0) {
            end--;
        }
        result.setType(arg1.getType());
        result.setText(text.substring(0, end));
    }

    /**
     * Opcode 414: the milliseconds since the client's statistics started.
     */
    private void evalOp414(ExpressionValue result) {
        assignNumber(result, (int) app.cache.CacheManager.getInstance().getStats().getUptime(), FieldType.NUMERIC);
    }

    /**
     * Opcode 448: arg1 padded on the right to the width arg2 with the first character of arg3; a
     * longer text is kept whole.
     */
    private void evalOp448(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3, ExpressionValue result) {
        if (arg1.getText() == null || arg2.getNumericValue() == null || arg3.getText() == null || arg3.getText().length() == 0) {
            setTypeAndClear(result, arg1.getType());
            return;
        }
        StringBuilder text = new StringBuilder(arg1.getText());
        int width = arg2.getNumericValue().intValue();
        while (text.length() < width) {
            text.append(arg3.getText().charAt(0));
        }
        result.setType(arg1.getType());
        result.setText(text.toString());
    }

    /**
     * Opcode 457: the text reversed.
     */
    private void evalOp457(ExpressionValue arg1, ExpressionValue result) {
        if (arg1.getText() == null) {
            setTypeAndClear(result, arg1.getType());
            return;
        }
        result.setType(arg1.getType());
        result.setText(TextUtils.reverse(new StringBuilder(arg1.getText())).toString());
    }

    /**
     * Opcode 473: whether the text, blanks trimmed, is a number.
     */
    private void evalOp473(ExpressionValue arg1, ExpressionValue result) {
        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(false);
        if (arg1.getText() == null) {
            return;
        }
        try {
            Double.parseDouble(arg1.getText().trim());
            result.setBoolValue(true);
        } catch (NumberFormatException e) {
            // not a number: the result stays false
        }
    }

    /**
     * Opcode 474: the requests that the client's cache answered.
     */
    private void evalOp474(ExpressionValue result) {
        assignNumber(result, (int) app.cache.CacheManager.getInstance().getStats().getHitCount(), FieldType.NUMERIC);
    }

    /**
     * Opcode 475: the requests that the client's cache could not answer.
     */
    private void evalOp475(ExpressionValue result) {
        assignNumber(result, (int) app.cache.CacheManager.getInstance().getStats().getMissCount(), FieldType.NUMERIC);
    }

    /**
     * Opcode 492: how often arg2 occurs in arg1 (countOccurrences counts the pieces, one more).
     */
    private void evalOp492(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        if (arg1.getText() == null || arg2.getText() == null) {
            setTypeAndClear(result, FieldType.NUMERIC);
            return;
        }
        int pieces = countOccurrences(arg1.getText(), arg2.getText());
        assignNumber(result, Math.max(pieces - 1, 0), FieldType.NUMERIC);
    }

    /**
     * Opcode 512: the text URL-encoded as UTF-8.
     */
    private void evalOp512(ExpressionValue result, ExpressionValue arg1) {
        if (arg1.getText() == null) {
            setTypeAndClear(result, FieldType.ALPHA);
            return;
        }
        result.setType(FieldType.ALPHA);
        result.setText(UrlCodec.encodeUrl(readBlobText(arg1), Xml.Encoding.UTF_8));
    }

    /**
     * Opcode 541: the milliseconds that the client's requests took in all.
     */
    private void evalOp541(ExpressionValue result) {
        assignNumber(result, (int) app.cache.CacheManager.getInstance().getStats().getTotalTime(), FieldType.NUMERIC);
    }

    /**
     * Opcode 542: the URL-encoded UTF-8 text decoded.
     */
    private void evalOp542(ExpressionValue arg1, ExpressionValue result) {
        if (arg1.getText() == null) {
            setTypeAndClear(result, FieldType.UNICODE);
            return;
        }
        result.setType(FieldType.UNICODE);
        result.setText(UrlCodec.decodeUrl(readBlobText(arg1), Xml.Encoding.UTF_8));
    }

    /**
     * Opcode 565: the requests the client has sent.
     */
    private void evalOp565(ExpressionValue result) {
        assignNumber(result, (int) app.cache.CacheManager.getInstance().getStats().getRequests(), FieldType.NUMERIC);
    }

    /**
     * Opcode 574: the text of arg1 between the first arg2 and the next arg3 after it; empty when
     * either is missing.
     */
    private void evalOp574(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3, ExpressionValue result) {
        if (arg1.getText() == null || arg2.getText() == null || arg3.getText() == null) {
            setTypeAndClear(result, arg1.getType());
            return;
        }
        String text = arg1.getText();
        String found = "";
        int start = text.indexOf(arg2.getText());
        if (start >= 0) {
            start += arg2.getText().length();
            int end = text.indexOf(arg3.getText(), start);
            if (end >= 0) {
                found = text.substring(start, end);
            }
        }
        result.setType(arg1.getType());
        result.setText(found);
    }

    /**
     * Opcode 593: the percentage of kilobytes that the client's cache saved on requests.
     */
    private void evalOp593(ExpressionValue result) {
        result.setType(FieldType.NUMERIC);
        result.setNumericValue(DecimalNumber.fromDouble(app.cache.CacheManager.getInstance().getStats().getByteSavingsPercent()));
    }

    /**
     * Opcode 594: the percentage of kilobytes that the client's cache saved on content size.
     */
    private void evalOp594(ExpressionValue result) {
        result.setType(FieldType.NUMERIC);
        result.setNumericValue(DecimalNumber.fromDouble(app.cache.CacheManager.getInstance().getStats().getSizeSavingsPercent()));
    }

    /**
     * Opcode 595: arg1 with its first occurrence of arg2 replaced by arg3.
     */
    private void evalOp595(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3) {
        if (arg1.getText() == null || arg2.getText() == null || arg3.getText() == null) {
            setTypeAndClear(result, arg1.getType());
            return;
        }
        int pos = arg2.getText().length() > 0 ? arg1.getText().indexOf(arg2.getText()) : -1;
        result.setType(arg1.getType());
        result.setText(pos < 0 ? arg1.getText()
                : arg1.getText().substring(0, pos) + arg3.getText() + arg1.getText().substring(pos + arg2.getText().length()));
    }

    /**
     * Opcode 596: arg1 with its last occurrence of arg2 replaced by arg3.
     */
    private void evalOp596(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3) {
        if (arg1.getText() == null || arg2.getText() == null || arg3.getText() == null) {
            setTypeAndClear(result, arg1.getType());
            return;
        }
        int pos = arg2.getText().length() > 0 ? arg1.getText().lastIndexOf(arg2.getText()) : -1;
        result.setType(arg1.getType());
        result.setText(pos < 0 ? arg1.getText()
                : arg1.getText().substring(0, pos) + arg3.getText() + arg1.getText().substring(pos + arg2.getText().length()));
    }

    /**
     * Opcode 600: the texts of the arguments joined; null arguments are skipped.
     */
    private void evalOp600(ExpressionValue result, ExpressionValue[] args) {
        StringBuilder text = new StringBuilder();
        for (ExpressionValue arg : args) {
            if (!arg.getNullFlag() && arg.getText() != null) {
                text.append(readBlobText(arg));
            }
        }
        result.setType(FieldType.UNICODE);
        result.setText(text.toString());
    }

    /**
     * Opcode 601: the first argument that is not null; a null of the first argument's type when
     * all are null.
     */
    private void evalOp601(ExpressionValue result, ExpressionValue[] args) {
        for (ExpressionValue arg : args) {
            if (!arg.getNullFlag()) {
                copyValue(arg, result);
                return;
            }
        }
        setTypeAndClear(result, args[0].getType());
    }

    /**
     * Opcode 602: how many of the arguments are not null.
     */
    private void evalOp602(ExpressionValue result, ExpressionValue[] args) {
        int count = 0;
        for (ExpressionValue arg : args) {
            if (!arg.getNullFlag()) {
                count++;
            }
        }
        assignNumber(result, count, FieldType.NUMERIC);
    }

    /**
     * Opcode 603: arg1 kept within the bounds arg2 and arg3: the lower bound when below it, the
     * upper when above it. A comparison error clears the result with the error's type.
     */
    private void evalOp603(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3) {
        try {
            if (compareValues(null, arg1, arg2, true) < 0) {
                copyValue(arg2, result);
            } else if (compareValues(null, arg1, arg3, true) > 0) {
                copyValue(arg3, result);
            } else {
                copyValue(arg1, result);
            }
        } catch (EvaluationException e) {
            setTypeAndClear(result, e.getError());
        }
    }

    /**
     * Opcode 604: arg2 when the condition arg1 is true, arg3 otherwise.
     */
    private void evalOp604(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3) {
        copyValue(!arg1.getNullFlag() && arg1.getBoolValue() ? arg2 : arg3, result);
    }

    /**
     * Opcode 609: the text arg1 padded on the left with zeros to the width arg2.
     */
    private void evalOp609(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        if (arg1.getText() == null || arg2.getNumericValue() == null) {
            setTypeAndClear(result, FieldType.ALPHA);
            return;
        }
        StringBuilder text = new StringBuilder(arg1.getText().trim());
        while (text.length() < arg2.getNumericValue().intValue()) {
            text.insert(0, '0');
        }
        result.setType(FieldType.ALPHA);
        result.setText(text.toString());
    }

    /**
     * Opcode 610: the id of the device's time zone.
     */
    private void evalOp610(ExpressionValue result) {
        result.setType(FieldType.ALPHA);
        result.setText(java.util.TimeZone.getDefault().getID());
    }

    /**
     * Opcode 611: the device's current offset from UTC, in minutes.
     */
    private void evalOp611(ExpressionValue result) {
        assignNumber(result, java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000, FieldType.NUMERIC);
    }

    /**
     * Opcode 615: whether arg1 begins with arg2.
     */
    private void evalOp615(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        if (arg1.getText() == null || arg2.getText() == null) {
            setTypeAndClear(result, FieldType.BOOLEAN);
            return;
        }
        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(arg1.getText().startsWith(arg2.getText()));
    }

    /**
     * Opcode 616: the texts of the arguments after the first joined with the first as separator;
     * null arguments are skipped.
     */
    private void evalOp616(ExpressionValue result, ExpressionValue[] args) {
        String separator = args[0].getText() != null ? args[0].getText() : "";
        StringBuilder text = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            if (args[i].getNullFlag() || args[i].getText() == null) {
                continue;
            }
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(readBlobText(args[i]));
        }
        result.setType(FieldType.UNICODE);
        result.setText(text.toString());
    }

    /**
     * Opcode 618: the first argument with each "%n" replaced by the text of argument n+1 (1-based
     * n); a null pattern gives a null UNICODE.
     */
    private void evalOp618(ExpressionValue result, ExpressionValue[] args) {
        if (args[0].getText() == null) {
            setTypeAndClear(result, FieldType.UNICODE);
            return;
        }
        String text = readBlobText(args[0]);
        for (int i = args.length - 1; i >= 1; i--) {
            String value = args[i].getNullFlag() || args[i].getText() == null ? "" : readBlobText(args[i]);
            text = text.replace("%" + i, value);
        }
        result.setType(FieldType.UNICODE);
        result.setText(text);
    }

    /**
     * Opcode 620: whether arg1 ends with arg2.
     */
    private void evalOp620(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        if (arg1.getText() == null || arg2.getText() == null) {
            setTypeAndClear(result, FieldType.BOOLEAN);
            return;
        }
        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(arg1.getText().endsWith(arg2.getText()));
    }

    /**
     * Opcode 630: the device's language and country (for example "en-US").
     */
    private void evalOp630(ExpressionValue result) {
        java.util.Locale locale = java.util.Locale.getDefault();
        result.setType(FieldType.ALPHA);
        result.setText(locale.getCountry().length() > 0 ? locale.getLanguage() + "-" + locale.getCountry() : locale.getLanguage());
    }

    /**
     * Opcode 636: the text with the first letter of each word in upper case and the rest in lower
     * case.
     */
    private void evalOp636(ExpressionValue arg1, ExpressionValue result) {
        if (arg1.getText() == null) {
            setTypeAndClear(result, arg1.getType());
            return;
        }
        StringBuilder text = new StringBuilder(arg1.getText().toLowerCase());
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (wordStart && Character.isLetter(c)) {
                text.setCharAt(i, Character.toUpperCase(c));
            }
            wordStart = !Character.isLetterOrDigit(c);
        }
        result.setType(arg1.getType());
        result.setText(text.toString());
    }

    /**
     * Opcode 638: whether arg1 contains arg2, case ignored.
     */
    private void evalOp638(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue result) {
        if (arg1.getText() == null || arg2.getText() == null) {
            setTypeAndClear(result, FieldType.BOOLEAN);
            return;
        }
        result.setType(FieldType.BOOLEAN);
        result.setBoolValue(arg1.getText().toUpperCase().contains(arg2.getText().toUpperCase()));
    }

    /**
     * Opcode 659: arg1 with every occurrence of arg2 replaced by arg3, case ignored.
     */
    private void evalOp659(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3, ExpressionValue result) {
        if (arg1.getText() == null || arg2.getText() == null || arg3.getText() == null) {
            setTypeAndClear(result, arg1.getType());
            return;
        }
        result.setType(arg1.getType());
        if (arg2.getText().length() == 0) {
            result.setText(arg1.getText());
            return;
        }
        result.setText(java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(arg2.getText()), java.util.regex.Pattern.CASE_INSENSITIVE)
                .matcher(arg1.getText()).replaceAll(java.util.regex.Matcher.quoteReplacement(arg3.getText())));
    }

    /**
     * Opcode 660: a date and time as text from year, month, day, hour, minute and second (args 1
     * to 6), with the date separator arg7, the time separator arg8 and the separator arg9 between
     * date and time. Any null argument gives a null ALPHA.
     */
    private void evalOp660(ExpressionValue year, ExpressionValue month, ExpressionValue day, ExpressionValue hour,
            ExpressionValue minute, ExpressionValue second, ExpressionValue dateSep, ExpressionValue timeSep,
            ExpressionValue between, ExpressionValue result) {
        if (year.getNumericValue() == null || month.getNumericValue() == null || day.getNumericValue() == null
                || hour.getNumericValue() == null || minute.getNumericValue() == null || second.getNumericValue() == null
                || dateSep.getText() == null || timeSep.getText() == null || between.getText() == null) {
            setTypeAndClear(result, FieldType.ALPHA);
            return;
        }
        result.setType(FieldType.ALPHA);
        result.setText(String.format("%04d%s%02d%s%02d%s%02d%s%02d%s%02d", year.getNumericValue().intValue(), dateSep.getText(),
                month.getNumericValue().intValue(), dateSep.getText(), day.getNumericValue().intValue(), between.getText(),
                hour.getNumericValue().intValue(), timeSep.getText(), minute.getNumericValue().intValue(), timeSep.getText(),
                second.getNumericValue().intValue()));
    }

    /**
     * Opcode 665: the texts of the five arguments joined; null arguments are skipped.
     */
    private void evalOp665(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue arg3, ExpressionValue arg4,
            ExpressionValue arg5, ExpressionValue result) {
        evalOp600(result, new ExpressionValue[] { arg1, arg2, arg3, arg4, arg5 });
    }

    /**
     * Opcode 666: the text arg1 repeated arg2 times.
     */
    private void evalOp666(ExpressionValue arg1, ExpressionValue arg2, ExpressionValue result) {
        if (arg1.getText() == null || arg2.getNumericValue() == null) {
            setTypeAndClear(result, arg1.getType());
            return;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < arg2.getNumericValue().intValue(); i++) {
            text.append(arg1.getText());
        }
        result.setType(arg1.getType());
        result.setText(text.toString());
    }

    /**
     * Opcode 692: the UTF-8 bytes of the text in Base64.
     */
    private void evalOp692(ExpressionValue result, ExpressionValue arg1) {
        if (arg1.getText() == null) {
            setTypeAndClear(result, FieldType.ALPHA);
            return;
        }
        try {
            result.setType(FieldType.ALPHA);
            result.setText(android.util.Base64.encodeToString(readBlobText(arg1).getBytes(Xml.Encoding.UTF_8.toString()), android.util.Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            setTypeAndClear(result, FieldType.ALPHA);
        }
    }

    /**
     * Opcode 693: the text whose UTF-8 bytes the Base64 text holds; text that is not Base64 gives a
     * null UNICODE.
     */
    private void evalOp693(ExpressionValue result, ExpressionValue arg1) {
        if (arg1.getText() == null) {
            setTypeAndClear(result, FieldType.UNICODE);
            return;
        }
        try {
            result.setType(FieldType.UNICODE);
            result.setText(new String(android.util.Base64.decode(readBlobText(arg1).trim(), android.util.Base64.DEFAULT), Xml.Encoding.UTF_8.toString()));
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            setTypeAndClear(result, FieldType.UNICODE);
        }
    }

    /**
     * The evaluator answers for the task it runs in (see matchesContext).
     */
    private ExpressionEvaluator getContext2() {
        return this;
    }

    /**
     * Whether the expression runs in the task; a non-empty name must also be the task's name.
     */
    private boolean matchesContext(String name, Task task) {
        return task == context && (name.length() == 0 || name.equals(context.getName()));
    }

    /**
     * Opcode 493: with one argument, whether it is not null; with two, whether they are equal.
     * Values that cannot be compared do not match.
     */
    private boolean matchesAny(ExpressionValue arg1, ExpressionValue arg2) {
        if (arg2 == null) {
            return !arg1.getNullFlag();
        }
        try {
            return compareValues(null, arg1, arg2, false) == 0;
        } catch (EvaluationException e) {
            return false;
        }
    }

    /**
     * The 1-based position of the pattern, trailing blanks trimmed, in the text; 0 when absent.
     */
    private int findRepeatOffset(String text, String pattern) {
        String trimmed = com.prirara.java.elemnts.TextUtils.trimTrailing(pattern, separators);
        return text.indexOf(trimmed) + 1;
    }

    /**
     * The text as it reads in the client's single-byte encoding: characters that the encoding
     * cannot hold become '?'.
     */
    private static String toAlphaText(String text) {
        try {
            return new String(text.getBytes(TextWidth.getEncoding()), TextWidth.getEncoding());
        } catch (UnsupportedEncodingException | RuntimeException e) {
            return text;
        }
    }
    /**
     * The vector value fitted to the vector field's cell type and size (BlobVector.adjustToFit);
     * null when the value cannot be fitted.
     */
    private static String buildVectorValue(FieldDefinition field, String value) {
        try {
            BlobVector vector = new BlobVector(value);
            vector.adjustToFit(field);
            return vector.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
