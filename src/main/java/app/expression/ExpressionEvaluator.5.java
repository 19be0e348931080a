package app.expression;

import android.util.SparseArray;
import app.client.ClientManager;
import app.common.FieldType;
import app.common.FieldTypeChecks;
import app.common.JapaneseCalendar;
import app.common.TextUtils;
import app.common.TextWidth;
import app.data.view.BlobType;
import app.data.view.DecimalNumber;
import app.field.FieldDefinition;
import app.gui.subform.Task;

import com.torrazo.unipaas.management.gui.ValueFormatter;
import java.util.ArrayList;
import java.util.Stack;

public class ExpressionEvaluator extends app.ui.expression.ExpressionEvaluator {

    /*
     * The FileInfoField store the fields that relate to the FileInfo operation.
     */
    private enum FileInfoField {
        FI_Name(1), FI_Path(2), FI_FullName(3), FI_Attributes(4), FI_Size(5), FI_CDate(6), FI_CTime(7), FI_MDate(8), FI_MTime(9), FI_ADate(10), FI_ATime(11);

        private static SparseArray<FileInfoField> lookup;

        FileInfoField(int val) {
            getCache().put(val, this);
        }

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

        public static FileInfoField fromId(int value) {
            return getCache().get(value);
        }
    }

    /*
     * The EvaluationException class is an exception implementation that is used when the causes of the failure to
     * evaluate an expression are known.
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

    private class IndexedValue {
        public int offset = 0;
        public int value;

        public IndexedValue() {
        }

        public IndexedValue(int value) {
            this.value = value;
        }

        public IndexedValue(int offset, int value) {
            this.value = value;
            this.offset = offset;
        }
    }

    private Character[] separators;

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

            OperationTable.OperationInfo operCB = OperationTable.OPERATORS[opc];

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

            executeOperation(opc, reader, stack, performAfterExecution, expType);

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
        OperationTable.OperationInfo operCB;

        // Only opcode 219 starts a condition; any other opcode returns false without reading
        // further or touching the stack.
        if (opc != 219) {
            return false;
        }

        operCB = OperationTable.OPERATORS[opc];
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

        boolean isWebClient = ClientManager.getInstance().getHttpManager().isWebClient();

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
            // Mode 'N' is passed to the reader; it is read as a char from the task.
            ByteReader reader = new ByteReader(data, context.getMode() == 'N');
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
            ByteReader reader = new ByteReader(array, context.getMode() == 'N');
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
     * Inserts item at position, or appends it when position is out of range.
     */
    private static String insertChar(String paramFormat, int position, char item) {
        // inserting here Alphanumeric String
        StringBuilder format = new StringBuilder(paramFormat);

        try {
            format.insert(position, item);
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
            exp1.setText(formatter.formatDateSlice(exp1.getText(), 100, time.getNumericValue().absIntValue(), exp2.getText(), context.getDateMode()));
        } else {
            setTypeAndClear(exp1, FieldType.UNICODE);
        }
    }

    private void setAlphaResult(ExpressionValue exp1, ExpressionValue time, ExpressionValue exp2, ValueFormatter formatter, boolean b) {
        exp1.setType(FieldType.ALPHA);// ALPHA
        if (time.getNumericValue() != null && exp2.getText() != null) {
            exp1.setText(formatter.formatTimeSlice(exp1.getText(), 100, time.getNumericValue().absIntValue(), exp2.getText(), context.getDateMode(), b));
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
        ValueFormatter.getInstance().fillDateParts(d, digits, false, context.getDateMode());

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

        String dst = formatter.formatDateSlice(exp.getText(), 10, time, dataMask, context.getDateMode());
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
            temp.setNullFlag(field.isValueFromRecord());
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

}
