package app.expression;

import android.util.SparseArray;
import app.ClientManager;
import app.bridge.ClientBridge;
import app.common.CommonUtils;
import app.common.FieldType;
import app.common.Logger;
import app.common.TextUtils;
import app.common.TextWidth;
import app.data.query.FormControl;
import app.command3.ConversionException;
import app.data.expression.ExpressionEvaluatorBase;
import app.task.schedule.BaseTask;
import app.data.view.BlobVector;
import app.data.view.DecimalNumber;
import app.data.view.Field;
import app.event.RTEvent;
import app.field.DataView;
import app.field.FieldDefinition;
import app.field.Record;
import app.server.session.ServerSession;
import app.gui.subform.Task;
import app.user.UserDetails;
import com.torrazo.unipaas.management.gui.ValueFormatter;

// Built-in function handlers for record, text, date and file operations, together with the
// helpers they call.
public class ExpressionEvaluator extends ExpressionEvaluatorBase {

    public static class EvaluationException extends Exception {
		private FieldType error = FieldType.NONE;

		public EvaluationException(FieldType error) {
			this.error = error;
		}

		protected FieldType getError() {
			return error;
		}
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

        if ((index >= 0 && index < context.getTaskCount2(false)) || index == 500000) {

        	BaseTask task = (Task)getCellAt(index);

            if (task != null) {
                value = Integer.parseInt(task.getTaskIdText());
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
    	
        resultValue.setText(((context != null) && !((event.getTypeChar() == 'I') && (event.getCode() > 1000) && (event.getCode() != 1008) && ((Task)context.getTaskRef()).getCurrentMode() != 'C')) ? context.getValueText() : "");
        resultValue.setType(FieldType.ALPHA);
    }

    private void get_record_cnt2(ExpressionValue resultValue, ExpressionValue taskRef) {

        int value = 0;
        int index;

        if (taskRef.getNumericValue() == null) { 
            setTypeAndClear(resultValue, FieldType.NUMERIC);

        } else {

	        index = taskRef.getNumericValue().intValue();
	
	        if ((index >= 0 && index < context.getTaskCount2(false)) || index == 500000) {
	
	        	Task task = (Task) getCellAt(index);
	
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
        int retryDelay = ClientManager.getInstance().getHttpManager().getRetryDelay(context.getDateSettings());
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
	
	            int fldNum = field.getCurrentIndex();
	            Task task = (Task) field.getOwnerTask();
	            dv = (DataView) task.getDataView();
	
	            boolean isLocked = !(dv.getRecordView().isEqualAt(dv.getCurrRecOrSaved(), fldNum));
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
 		    	resultValue.getNumericValue().roundDigits(-type);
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
			encodedType = operandValue.getInfo().getInfoType();
			
		} else if (isTextValue(operandValue)) {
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
		
        if (isTextValue(operandValue)) {
        	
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

	        if ((index >= 0 && index < context.getTaskCount2(false)) || index == 500000) {
	
	        	BaseTask task = (Task)getCellAt(index);
	
	            if (!task.isStarted()) {
	            	resultValue.setBoolValue(((Record) task.getDataView().getRecordView()).isEmptyRecord());
	
	                if (!resultValue.getBoolValue()) {
	                    rec = (Record) task.getDataView().getRecordView();
	                    currRec = ((DataView) task.getDataView()).getCurrRecOrSaved();
	                    index = 0;
	
	                    while (index < task.getDataView().getFieldList().size()) {
	                        FieldDefinition fld = (FieldDefinition) task.getDataView().getField(index);
	                        if (fld.isFieldChecked()) {
	                            if (fld.isVirtual()) {
	                                boolean isEqual = isEqualValues(
	                                        fld.getCachedValue(), fld.isCachedFlagSet(),
	                                        fld.getType(),
	                                        rec.getValueAt(index), rec.getNullAt(index), fld.getType());
	                                resultValue.setBoolValue(!isEqual);
	
	                            } else {
	                                resultValue.setBoolValue(!rec.isEqualAt(currRec, index));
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

        if (ClientManager.getInstance().getHttpManager().getDisplayMode() == 'H') {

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

        boolean rc = ClientBridge.getInstance().isFieldPresent((Task) context.getCurrentTask(), value, modifyValue.getBoolValue());

        resultValue.setType(FieldType.BOOLEAN);
        resultValue.setBoolValue(rc);
    }

    private void set_value(ExpressionValue resultValue, ExpressionValue nameValue, ExpressionValue var2) {

        CommonUtils.assertTrue(!nameValue.getNullFlag() && nameValue.getText() != null);
        ClientManager.getInstance().getPackager().assignVariable(nameValue.getText(), var2);

        resultValue.setType(FieldType.BOOLEAN);
        resultValue.setBoolValue(true);
    }

    private void trim_str (ExpressionValue strValue, ExpressionValue ignoredValue, ExpressionValue resultValue) {
  	
    	String str = null;

    	str = readBlobText(strValue);
        resultValue.setType(FieldType.ALPHA);
        resultValue.setText(str);

        if (ClientManager.getInstance().getHttpManager().getDisplayMode() == 'H') {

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

        value = ClientBridge.getInstance().isFieldReadable((Task) context.getCurrentTask(),fldName, taskValue.getBoolValue());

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
	        value = format.parseDate(locValue.getText(), srcValue.getText(), context.getDateSettings());
	        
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
        resultValue.setBoolValue(ClientManager.getInstance().getRequestQueue().compareFlag(srcValue.getText(), Boolean.valueOf(relopValue.getBoolValue())));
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
	        	isMatched = matchesLiteral(curSource, chunk);
	        	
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

    	resultValue.setText(ClientManager.getInstance().getHttpManager().getStatusText(context.getDateSettings()));
        resultValue.setType(FieldType.ALPHA);
    }

    private enum FileInfoField {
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
		FileInfoField(int id){
			getCache().put(id, this);
		}
		private static SparseArray<FileInfoField> getCache(){
			if(lookup == null){
				synchronized (FileInfoField.class) {
					if(lookup == null)
						lookup = new SparseArray<FileInfoField>();
				}
			}
			return lookup;
		}
		/**
		 * looks for Specific <code>FileInfoField</code> by the given <code>id</code>
		 * @param id - the <code>id</code> of the <code>FileInfoField</code> to find
		 * @return <code>FileInfoField</code> or null if no object is matched
		 */
		public static FileInfoField fromId(int id){return getCache().get(id);}
	}

    private class IndexedValue {
		public int value;
    	public int offset = 0;
		public IndexedValue() {}
		public IndexedValue(int value) {
			this.value = value;
		}
		public IndexedValue(int offset, int value) {
			this.value = value;
			this.offset = offset;
		}
	}

}
