package app.expression;

import android.util.SparseArray;
import android.util.Xml;

import app.cache.CacheManager;
import app.client.ClientManager;
import app.client.SyncSession;
import app.command.element.CommandFactory;
import app.command.element.DataviewCommand;
import app.common.CommonUtils;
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
import app.remote.CommunicationManager;
import app.server.session.PendingKeyCleaner;
import app.server.session.ServerSession;
import app.task.schedule.BaseTask;

import com.prirara.java.elemnts.Holder;
import com.torrazo.unipaas.management.gui.Form;
import com.torrazo.unipaas.management.gui.NodeTree;
import com.torrazo.unipaas.management.gui.ValueFormatter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ExpressionEvaluator extends app.ui.expression.ExpressionEvaluator {
   private Character[] separators;

   public static class EvaluationException extends Exception {
      private FieldType error = FieldType.NONE;

      public EvaluationException(FieldType error) {
         this.error = error;
      }

      protected FieldType getError() {
         return error;
      }
   }

   private class EncodedString {
      public int offset = 0;
      public int value;

      public EncodedString() {}

      public EncodedString(int value) {
         this.value = value;
      }

      public EncodedString(int offset, int value) {
         this.value = value;
         this.offset = offset;
      }
   }

   private enum FileInfoField {
      FI_Name(1),FI_Path(2),FI_FullName(3),FI_Attributes(4),FI_Size(5),FI_CDate(6),FI_CTime(7),FI_MDate(8),FI_MTime(9),FI_ADate(10),FI_ATime(11);

      private static SparseArray<FileInfoField> getCache() {
         if (lookup == null)
            synchronized (FileInfoField.class) {
               if (lookup == null)
                  lookup = new SparseArray<FileInfoField>();
            }
         return lookup;
      }

      FileInfoField(int id) {
         getCache().put(id, this);
      }

      public static FileInfoField fromId(int type) {
         return getCache().get(type);
      }

      private static SparseArray<FileInfoField> lookup;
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
            result.setNullFlag(def.isNullValue() && nullAllowed);
            // The none flag mirrors the null flag as computed before the storage-code check below,
            // so it can stay set while the null flag is cleared.
            result.setNoneFlag(result.getNullFlag());
            String text = def.getValue(true);
            // A 'U' storage code keeps a non-null text from being treated as null even when the
            // field reports a null value.
            if (text != null && result.getNullFlag() && (def.getStorage().getTypeCode() == 'U'))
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
		
		   Task task = (Task)getCellAt(taskIndex);
	   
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
		return context.getSession();
	}

   /**
    * Returns false unless a task is found at the index; the reset command then runs synchronously
    * before true is set.
    */
   private void resetUserRange(ExpressionValue evaluated, ExpressionValue symValue) {
      evaluated.setType(FieldType.BOOLEAN);
      
      int taskIndex = symValue.getNumericValue().intValue();
      if(((taskIndex >= 0) && (taskIndex < context.getTaskCount(false))) || (taskIndex == 500000)) {
         Task task = (Task)getCellAt(taskIndex);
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
      evaluated.setBoolValue(ClientManager.getInstance().getEventManager().hasAccess(context.getContextId(), symValue.getNumericValue().intValue()));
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
      applyIndexedOperation(evaluated, symValue.getNumericValue(), 2);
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
         Task task = (Task)getCellAt(taskIndex);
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
        			  BlobType.DEFAULT,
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
         Task task = (Task)getCellAt(taskIndex);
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
		
		   Task task = (Task)getCellAt(taskIndex);
	   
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
                  CommunicationManager.getInstance().register(handler);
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
         BaseTask task = (Task)getCellAt(taskIndex);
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
	       FormControl control = ((Task)(context.getTask())).getControlAt(linePosition -1 , memoLineIndex);
		   if (control != null) {
			   if (control.hasTextProvider())
				   evaluated.setText(control.getTextProvider().getText(control));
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
       	   encodedString.setText(ClientManager.getInstance().getRequestQueue().encode(input));
       }
   }
   
   private void getRecordPartAlt(ExpressionValue evaluated, ExpressionValue symValue) {
	   evaluated.setType(FieldType.UNICODE);
	   evaluated.setText("");		

	   if (symValue.getNumericValue() != null) {
		   int linePosition = symValue.getNumericValue().intValue();
           Holder<Integer> memoLineIndex=new Holder<Integer>(0);
	       FormControl control = ((Task)(context.getTask())).getControlAt(linePosition -1 , memoLineIndex);
		   if (control != null) {
			   if (control.hasTextProvider())
				   evaluated.setText(control.getTextProvider().getAlternateText(control));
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
           zorder = (RecordTree) form.getZOrder();
           defaultControl = (FormControl) form.getDefaultControl();
           // The key must be found in the z-order, and the control allow a change, before event
           // 1005 is queued; true then means only that the event was queued.
           if( null != zorder && defaultControl.canChangeValue(false)) {
                int index = zorder.search(key.asString(),key.getNullFlag(),key.getType());
                if( index != -1) {
                    evt = new RTEvent(defaultControl, index);
                    evt.setEventCode(1005);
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
			NodeTree zorder = form.getZOrder();
			defaultControl = (FormControl)form.getDefaultControl();
			if( null != zorder ) {
				int index = form.getCurrentNodeIndex();
				// Climbs param parents from the current node, stopping at the root; a remainder of
				// 0 gives the node text and 1 the node value.
				while((param > 0) && (zorder.getParentIndex(index) != -1)){
					index = zorder.getParentIndex(index);
					param --;	
				}
				if( param == 0) {
					nodeName = defaultControl.getNodeText(index);
					nullFlag = ((FormControl)form.getDefaultControl()).isNodeTextNull(index);
				} else if( param == 1) {
					nodeName = defaultControl.getNodeValue(index);
					nullFlag = ((FormControl)form.getDefaultControl()).isNodeValueNull(index);
				}
			}
		}
		// Any other remainder, or no form, gives a cleared NONE result.
		if( null != defaultControl && null !=  nodeName) {
	          assignValueOf(evaluated, defaultControl.getField().getType(),nodeName, null);
	          evaluated.setNullFlag(nullFlag);
        } 
        else
           setTypeAndClear(evaluated, FieldType.NONE);
	} 
}
