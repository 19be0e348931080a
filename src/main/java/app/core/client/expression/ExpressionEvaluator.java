package app.core.client.expression;

import android.util.SparseArray;

import app.client.ClientManager;
import app.core.client.data.DataView;
import app.bridge.RuntimeFacade;
import app.data.view.DecimalNumber;
import app.core.shared.management.expression.DataSource;
import app.common.FieldType;
import app.common.Logger;
import app.common.MessageCatalog;
import app.common.TextWidth;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Evaluates expression opcodes on an operand stack. Each operation pops its arguments and pushes a
 * single ExpressionValue result. A few control operations push nothing and record follow-up
 * entries in addedOperations instead.
 */
public class ExpressionEvaluator extends DataSource {
    private final String name;
    private LocaleFunctions localeFunctions;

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
     * Enum constants are constructed during class initialization, before any static field
     * initializer would run. The map is therefore created lazily inside getLookup() rather than
     * initialized at its declaration; an initializer there would run after the constants and
     * replace the filled map.
     */
    private enum FileInfo {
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

        private static SparseArray<FileInfo> lookup;

        FileInfo(int value) {
            getLookup().put(value, this);
        }

        /**
         * Double-checked creation of the shared map. In practice the first call happens from the
         * constant constructors while the class initializes.
         */
        private static SparseArray<FileInfo> getLookup() {
            if (lookup == null) {
                synchronized (FileInfo.class) {
                    if (lookup == null) {
                        lookup = new SparseArray<>();
                    }
                }
            }
            return lookup;
        }

        /**
         * Returns null for any value that has no constant, for example 0 or 12.
         */
        public static FileInfo fromValue(int value) {
            return (FileInfo) getLookup().get(value);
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

    // Executes a single operation: pops its arguments from the stack and pushes its result.
    private void execOperation(int opcode, ExpressionTracker tracker, Stack stack, ArrayList<IndexedValue> addedOperations,
            FieldType expectedType) {
        try {
            ExpressionValue result = new ExpressionValue();
            // In byte mode, text functions measure by display width even for UNICODE values;
            // otherwise UNICODE text is measured in characters.
            boolean byteMode = ClientManager.getInstance().getEnvironment().isByteMode();
            ExpressionDict.Operator operator = ExpressionDict.OPERATORS[opcode];
            boolean varArgs = isVarArgs(operator);
            // Variable-argument operators evaluate their operands here and then push the count as
            // an Integer. The case below pops that count first, then that many ExpressionValues.
            if (varArgs) {
                int argCount = tracker.readArgCount();
                int i;
                for (i = 0; i < argCount; i++) {
                    try {
                        // A failing operand is logged and skipped, so the loop always runs
                        // argCount times and the count is still pushed.
                        evaluateOperand(tracker, stack, FieldType.NONE);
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
                    result.setNumericValue(tracker.readNumber(tracker.readLength(), true));
                    tracker.readNumber(tracker.readLength(), true);
                    break;
                // Opcode 10 carries a single encoded number.
                case 10:
                    result.setType(FieldType.NUMERIC);
                    result.setNumericValue(tracker.readNumber(tracker.readLength(), true));
                    break;
                case 12:
                    setStringLiteral(result, tracker.readString(tracker.readLength(), true, false));
                    break;
                case 15: {
                    // The right operand is popped first because it was pushed last. The left
                    // operand is popped inline in the call.
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    result.setNumericValue(DecimalNumber.binaryOp15(((ExpressionValue) stack.pop()).getNumericValue(),
                            arg2.getNumericValue()));
                    result.setType(FieldType.NUMERIC);
                    // The binary numeric helpers return null when they cannot produce a value, and
                    // that null is carried into the result's null flag.
                    result.setIsNull(result.getNumericValue() == null);
                    break;
                }
                case 16: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    result.setNumericValue(DecimalNumber.binaryOp16(((ExpressionValue) stack.pop()).getNumericValue(),
                            arg2.getNumericValue()));
                    result.setType(FieldType.NUMERIC);
                    result.setIsNull(result.getNumericValue() == null);
                    break;
                }
                case 17: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    result.setNumericValue(DecimalNumber.binaryOp17(((ExpressionValue) stack.pop()).getNumericValue(),
                            arg2.getNumericValue()));
                    result.setType(FieldType.NUMERIC);
                    result.setIsNull(result.getNumericValue() == null);
                    break;
                }
                case 18: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    result.setNumericValue(DecimalNumber.binaryOp18(((ExpressionValue) stack.pop()).getNumericValue(),
                            arg2.getNumericValue()));
                    result.setType(FieldType.NUMERIC);
                    result.setIsNull(result.getNumericValue() == null);
                    break;
                }
                case 19: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    result.setNumericValue(DecimalNumber.binaryOp19(((ExpressionValue) stack.pop()).getNumericValue(),
                            arg2.getNumericValue()));
                    result.setType(FieldType.NUMERIC);
                    result.setIsNull(result.getNumericValue() == null);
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
                        result.getNumericValue().setWholeDigits(wholeDigits);
                        int decimalDigits = arg3.getNumericValue().intValue();
                        result.getNumericValue().roundDecimals(decimalDigits);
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
                        result.getNumericValue().setWholeDigits(wholeDigits);
                        int decimalDigits = arg3.getNumericValue().intValue();
                        result.getNumericValue().truncateDecimals(decimalDigits);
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
                    tracker.clearNullResult();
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
                    tracker.clearNullResult();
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
                            result.setText(TextWidth.sliceByWidth(arg1.getText(), offset, length));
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
                        Picture picture = new Picture(normalizePicture(arg2.getText()), FieldType.NUMERIC, task.getCompIdx());
                        result.setText(arg1.getNumericValue().toDisplayValue(picture));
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
                        Picture picture = new Picture(normalizePicture(arg2.getText()), FieldType.NUMERIC, task.getCompIdx());
                        result.setNumericValue(new DecimalNumber(arg1.getText(), picture, task.getCompIdx()));
                        break;
                    }
                    setNullValue(result, FieldType.NUMERIC);
                    break;
                }
                case 45: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp45(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 46:
                    evalOp46(result, (ExpressionValue) stack.pop());
                    break;
                case 47:
                    evalOp47(result, (ExpressionValue) stack.pop());
                    break;
                case 48:
                    evalOp48Or49(result, (ExpressionValue) stack.pop(), true);
                    break;
                case 49:
                    evalOp48Or49(result, (ExpressionValue) stack.pop(), false);
                    break;
                case 50:
                    evalOp50(result, (ExpressionValue) stack.pop());
                    break;
                case 51:
                    evalOp51(result, (ExpressionValue) stack.pop());
                    break;
                case 52:
                    evalOp52(result, (ExpressionValue) stack.pop());
                    break;
                case 53:
                    evalOp53(result, (ExpressionValue) stack.pop());
                    break;
                case 55:
                    evalOp55(result, (ExpressionValue) stack.pop());
                    break;
                case 56: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp56(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 57:
                    evalOp57(result, (ExpressionValue) stack.pop());
                    break;
                case 59:
                    evalOp59(result);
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
                    evalOp63(result);
                    break;
                case 65:
                    evalOp65(result);
                    break;
                case 66:
                    evalOp66(result);
                    break;
                case 68: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    result.setNumericValue(new DecimalNumber());
                    result.setNumericValue(DecimalNumber.binaryOp68(arg1.getNumericValue(), arg2.getNumericValue()));
                    result.setIsNull(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                }
                case 69:
                    result.setNumericValue(DecimalNumber.unaryOp69(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setIsNull(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 70:
                    result.setNumericValue(DecimalNumber.unaryOp70(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setIsNull(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 71:
                    result.setNumericValue(DecimalNumber.unaryOp71(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setIsNull(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 72:
                    result.setNumericValue(DecimalNumber.unaryOp72(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setIsNull(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 73:
                    result.setNumericValue(DecimalNumber.unaryOp73(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setIsNull(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 74:
                    result.setNumericValue(DecimalNumber.unaryOp74(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setIsNull(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 75:
                    result.setNumericValue(DecimalNumber.unaryOp75(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setIsNull(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 76:
                    result.setNumericValue(DecimalNumber.unaryOp76(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setIsNull(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 77:
                    result.setNumericValue(DecimalNumber.unaryOp77(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setIsNull(result.getNumericValue() == null);
                    result.setType(FieldType.NUMERIC);
                    break;
                case 78:
                    result.setNumericValue(DecimalNumber.unaryOp78(((ExpressionValue) stack.pop()).getNumericValue()));
                    result.setIsNull(result.getNumericValue() == null);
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
                            result.setIsNull(true);
                            result.setType(e.getError());
                            break;
                        }
                    }
                    break;
                }
                case 81: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp81((ExpressionValue) stack.pop(), arg2, arg3, result);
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
                        evalOp82Unicode(result, arg1, arg2, arg3, arg4);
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
                        evalOp83Unicode(result, arg1, arg2, arg3, arg4);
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
                        evalOp84Unicode(result, arg1, arg2, arg3);
                        break;
                    }
                    result.setType(FieldType.ALPHA);
                    result.setText(TextWidth.cutByWidth(arg1.getText(), arg2.getNumericValue().intValue(),
                            arg3.getNumericValue().intValue()));
                    break;
                }
                case 85:
                    evalOp85(result, (ExpressionValue) stack.pop());
                    break;
                case 86:
                    evalOp86(result, (ExpressionValue) stack.pop());
                    break;
                case 87:
                    evalOp87(result, (ExpressionValue) stack.pop());
                    break;
                case 88: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp88(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 89: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp89(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 90:
                    evalOp90(result, (ExpressionValue) stack.pop());
                    break;
                case 91:
                    evalOp91(result, (ExpressionValue) stack.pop());
                    break;
                case 92:
                    evalOp92(result, (ExpressionValue) stack.pop());
                    break;
                case 93:
                    evalOp93(result, (ExpressionValue) stack.pop());
                    break;
                case 94:
                    evalOp94(result, (ExpressionValue) stack.pop());
                    break;
                case 103: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp103(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 104:
                    evalOp104(result, (ExpressionValue) stack.pop());
                    break;
                case 105: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp105(result, (ExpressionValue) stack.pop(), arg2, ValueFormatter.getInstance());
                    break;
                }
                case 106: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp106(result, (ExpressionValue) stack.pop(), arg2, ValueFormatter.getInstance());
                    break;
                }
                case 107: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp107Or451(result, (ExpressionValue) stack.pop(), arg2, ValueFormatter.getInstance(), false);
                    break;
                }
                case 108: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp108Or450(result, (ExpressionValue) stack.pop(), arg2, ValueFormatter.getInstance(), false);
                    break;
                }
                case 109:
                    evalOp109(result, (ExpressionValue) stack.pop());
                    break;
                case 110:
                    evalOp110(result, (ExpressionValue) stack.pop());
                    break;
                case 111:
                    evalOp111(result, (ExpressionValue) stack.pop());
                    break;
                case 112:
                    evalOp112(result, (ExpressionValue) stack.pop());
                    break;
                case 113:
                    evalOp113(result, ((ExpressionValue) stack.pop()).getNumericValue(), ValueFormatter.getInstance());
                    break;
                case 114:
                    evalOp114(result, ((ExpressionValue) stack.pop()).getNumericValue(), ValueFormatter.getInstance());
                    break;
                case 115:
                    evalOp115(result, (ExpressionValue) stack.pop(), ValueFormatter.getInstance());
                    break;
                case 116:
                    evalOp116(result, (ExpressionValue) stack.pop(), ValueFormatter.getInstance());
                    break;
                case 117:
                    evalOp117(result, (ExpressionValue) stack.pop());
                    break;
                case 118:
                    evalOp118(result, (ExpressionValue) stack.pop());
                    break;
                case 119:
                    evalOp119(result, (ExpressionValue) stack.pop());
                    break;
                case 120:
                    evalOp120((ExpressionValue) stack.pop());
                    // The popped value is consumed for its side effect only; the result is always
                    // a true BOOLEAN.
                    result.setType(FieldType.BOOLEAN);
                    result.setBoolValue(true);
                    break;
                case 121:
                    evalOp121(result);
                    break;
                case 137: {
                    ExpressionValue arg = (ExpressionValue) stack.pop();
                    if (arg.getText() == null) {
                        setNullValue(result, FieldType.BOOLEAN);
                        break;
                    }
                    result.setType(FieldType.BOOLEAN);
                    result.setBoolValue(task.isNameDefined(arg.getText()));
                    break;
                }
                case 138: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp138((ExpressionValue) stack.pop(), arg2, result);
                    break;
                }
                case 139: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp139((ExpressionValue) stack.pop(), arg2, result);
                    break;
                }
                case 156: {
                    ExpressionValue arg4 = (ExpressionValue) stack.pop();
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp156(result, (ExpressionValue) stack.pop(), arg2, arg3, arg4);
                    break;
                }
                case 157: {
                    ExpressionValue arg4 = (ExpressionValue) stack.pop();
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp157(result, (ExpressionValue) stack.pop(), arg2, arg3, arg4);
                    break;
                }
                case 158:
                    result.setType(FieldType.ALPHA);
                    result.setText(ClientManager.getInstance().getEnvironment().getSystemInfo());
                    break;
                case 159:
                    evalOp159(result, (ExpressionValue) stack.pop());
                    break;
                case 160:
                    evalOp160(result, (ExpressionValue) stack.pop());
                    break;
                case 161:
                    evalOp161(result, (ExpressionValue) stack.pop());
                    break;
                case 162:
                    evalOp162(result, (ExpressionValue) stack.pop());
                    break;
                case 163:
                    evalOp163(result, (ExpressionValue) stack.pop());
                    break;
                case 166:
                    evalOp166(result, (ExpressionValue) stack.pop());
                    break;
                case 167: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp167(result, (ExpressionValue) stack.pop(), arg2);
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
                    evalByOpcode(expectedType, opcode, result);
                    break;
                case 179: {
                    ExpressionValue arg = (ExpressionValue) stack.pop();
                    // True when the value is null, or when it is flagged as treated-as-null.
                    result.setBoolValue(arg.isNull());
                    if (!arg.isNull() && arg.isTreatedAsNull()) {
                        result.setBoolValue(arg.isTreatedAsNull());
                    }
                    result.setType(FieldType.BOOLEAN);
                    // If a null result is pending, the stack is scanned downward until a null
                    // value is found, and then restored in its original order. The pending flag is
                    // cleared only when no null value remains on the stack, so an earlier null
                    // keeps it set.
                    if (tracker.hasNullResult()) {
                        ArrayList<ExpressionValue> poppedValues = new ArrayList<>();
                        boolean foundNull = false;
                        while (stack.size() != 0 && !foundNull) {
                            poppedValues.add((ExpressionValue) stack.pop());
                            if (poppedValues.get(poppedValues.size() - 1).isNull()) {
                                foundNull = true;
                            }
                        }
                        for (int i = poppedValues.size() - 1; i >= 0; i--) {
                            stack.push(poppedValues.get(i));
                        }
                        if (!foundNull) {
                            tracker.clearNullResult();
                        }
                    }
                    break;
                }
                case 180:
                    // The current position is reported minus 1.
                    setIntResult(result, ((DataView) task.getDataView()).getCurrentPosition(false) - 1, FieldType.NUMERIC);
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
                    evalOp199(result, (ExpressionValue) stack.pop());
                    break;
                case 200:
                    evalOp200(result);
                    break;
                case 201: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp201(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 202:
                    evalOp202(result, (ExpressionValue) stack.pop());
                    break;
                case 207: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp207(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 208: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp208(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 209: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp209(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 212:
                    evalOp212(result, (ExpressionValue) stack.pop());
                    break;
                case 213: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp213(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 219: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp219(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 235:
                    evalOp235(result, (ExpressionValue) stack.pop());
                    break;
                case 237: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp237(result, (ExpressionValue) stack.pop(), arg2, arg3);
                    break;
                }
                case 241: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp241(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 242:
                    evalOp242(result, (ExpressionValue) stack.pop());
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
                    evalOp261(result, (ExpressionValue) stack.pop());
                    break;
                case 263:
                    evalOp263(result, (ExpressionValue) stack.pop());
                    break;
                case 264:
                    evalOp264(result, (ExpressionValue) stack.pop());
                    break;
                case 267: {
                    ExpressionValue arg = (ExpressionValue) stack.pop();
                    result.setType(FieldType.ALPHA);
                    result.setText("%" + arg.getText() + "%");
                    break;
                }
                case 272:
                    evalOp272(result, (ExpressionValue) stack.pop());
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
                    tracker.clearNullResult();
                    break;
                }
                case 275: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp275((ExpressionValue) stack.pop(), arg2, result);
                    break;
                }
                case 290:
                    evalOp290(result);
                    break;
                case 303: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp303((ExpressionValue) stack.pop(), arg2, arg3, result);
                    break;
                }
                case 304:
                    evalOp304(result);
                    break;
                case 305:
                    evalOp305((ExpressionValue) stack.pop(), result);
                    break;
                case 306: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp306(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 307: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp307(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 309: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp309((ExpressionValue) stack.pop(), arg2, result);
                    break;
                }
                case 310:
                    evalOp310((ExpressionValue) stack.pop(), result);
                    break;
                case 311:
                    evalOp311((ExpressionValue) stack.pop(), result);
                    break;
                case 312:
                    evalOp312(result);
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
                    evalOp339(result);
                    break;
                case 340:
                    evalOp340(result);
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
                    evalOp363(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 368: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp368((ExpressionValue) stack.pop(), arg2, arg3, result);
                    break;
                }
                case 373:
                    evalOp373((ExpressionValue) stack.pop(), result);
                    break;
                case 374: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp374((ExpressionValue) stack.pop(), arg2, result);
                    break;
                }
                case 378:
                    evalOp378(result);
                    break;
                case 379:
                    evalOp379((ExpressionValue) stack.pop(), result);
                    break;
                case 380: {
                    // The pushed count decides whether the optional third argument is present:
                    // more than 2 means it is on the stack.
                    ExpressionValue arg3 = ((Integer) stack.pop())
                            .intValue() > 2
                            ? (ExpressionValue) stack.pop() : null;
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    DataSource.evalOp380(result,
                            (ExpressionValue) stack.pop(), arg2,
                            arg3);
                    break;
                }
                case 381: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    ExpressionValue arg1 = (ExpressionValue) stack.pop();
                    // The second argument is treated as a name and resolved against the task
                    // before delegating.
                    String argName = extractName(arg2);
                    arg2.setResolvedValue(getResolver().resolve(argName, task, true));
                    DataSource.evalOp381(result, arg1, arg2);
                    break;
                }
                case 382: {
                    ExpressionValue arg2 = ((Integer) stack.pop())
                            .intValue() > 1
                            ? (ExpressionValue) stack.pop() : null;
                    DataSource.evalOp382(result,
                            (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 383: {
                    ExpressionValue arg2 = ((Integer) stack.pop())
                            .intValue() > 1
                            ? (ExpressionValue) stack.pop() : null;
                    DataSource.evalOp383(result,
                            (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 401:
                    setIntResult(result, task.getNumericProperty(), FieldType.NUMERIC);
                    break;
                case 413:
                    DataSource.evalOp413(result);
                    break;
                case 414:
                    DataSource.evalOp414(result);
                    break;
                case 417: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp417((ExpressionValue) stack.pop(), arg2, result);
                    break;
                }
                case 418: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp418((ExpressionValue) stack.pop(), arg2, arg3, result);
                    // This result is forced non-null and any pending null flag is cleared.
                    result.setIsNull(false);
                    if (tracker.hasNullResult()) {
                        tracker.clearNullResult();
                    }
                    break;
                }
                case 419:
                    evalOp419((ExpressionValue) stack.pop(), result);
                    tracker.clearNullResult();
                    break;
                case 420:
                    evalOp420((ExpressionValue) stack.pop(), result);
                    break;
                case 442:
                    evalOp442(result, (ExpressionValue) stack.pop());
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
                    evalOp108Or450(result, (ExpressionValue) stack.pop(), arg2,
                            ValueFormatter.getInstance(),
                            true);
                    break;
                }
                case 451: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp107Or451(result, (ExpressionValue) stack.pop(), arg2,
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
                    evalOp465(result);
                    break;
                case 472: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp472((ExpressionValue) stack.pop(), arg2, result);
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
                    evalOp493(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 495:
                    result.setType(FieldType.NUMERIC);
                    result.setNumericValue(tracker.readNumber(tracker.readLength(), true));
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
                        execNamedFunction(((ExpressionValue) stack.pop()).getText(), args,
                                result, expectedType);
                        tracker.clearNullResult();
                    }
                    break;
                }
                case 497:
                    evalOp497(result, (ExpressionValue) stack.pop());
                    break;
                case 506: {
                    ExpressionValue arg = (ExpressionValue) stack.pop();
                    result.setType(FieldType.NUMERIC);
                    result.setIsNull(false);
                    // Gives the character code of the first character, or null for a null or empty
                    // argument.
                    if (!arg.isNull() && arg.getText().length() > 0) {
                        result.setNumericValue(new DecimalNumber());
                        result.getNumericValue().setInt(arg.getText().charAt(0));
                        break;
                    }
                    result.setIsNull(true);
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
                    evalOp509(result, (ExpressionValue) stack.pop(), arg2, arg3,
                            arg4, arg5, arg6, arg7, arg8);
                    break;
                }
                case 510: {
                    ExpressionValue arg6 = (ExpressionValue) stack.pop();
                    ExpressionValue arg5 = (ExpressionValue) stack.pop();
                    ExpressionValue arg4 = (ExpressionValue) stack.pop();
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp510(result, (ExpressionValue) stack.pop(), arg2, arg3,
                            arg4, arg5, arg6);
                    break;
                }
                case 511:
                    evalOp511(result, (ExpressionValue) stack.pop());
                    break;
                case 512:
                    evalOp512(result, (ExpressionValue) stack.pop());
                    break;
                case 515:
                    evalOp515(result, (ExpressionValue) stack.pop());
                    break;
                case 519: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp519(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 539:
                    evalOp539(result, (ExpressionValue) stack.pop());
                    break;
                case 540:
                    evalOp540(result, (ExpressionValue) stack.pop());
                    break;
                case 541:
                    evalOp541(result);
                    break;
                case 542:
                    evalOp542((ExpressionValue) stack.pop(), result);
                    break;
                case 543:
                    evalOp543(result, (ExpressionValue) stack.pop());
                    break;
                case 544:
                    evalOp544(result, (ExpressionValue) stack.pop());
                    break;
                case 549:
                    evalOp549(stack, result, ((Integer) stack.pop()).intValue());
                    break;
                case 551:
                    evalOp551(result, (ExpressionValue) stack.pop());
                    break;
                case 552: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp552(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 553: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp553(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 554:
                    evalOp554(result, (ExpressionValue) stack.pop());
                    break;
                case 555:
                    evalOp555(result, (ExpressionValue) stack.pop());
                    break;
                case 556: {
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp556(result, (ExpressionValue) stack.pop(), arg2, arg3);
                    break;
                }
                case 557: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp557(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 558:
                    evalOp558(result, (ExpressionValue) stack.pop());
                    break;
                case 559:
                    evalOp559(result, (ExpressionValue) stack.pop());
                    break;
                case 561:
                    evalOp561(result, (ExpressionValue) stack.pop());
                    break;
                case 562: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp562(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 563:
                    evalOp563(result, (ExpressionValue) stack.pop());
                    break;
                case 564:
                    evalOp564(stack, result, ((Integer) stack.pop()).intValue());
                    break;
                case 565:
                    evalOp565(result);
                    break;
                case 568:
                    evalOp568(result, (ExpressionValue) stack.pop());
                    tracker.clearNullResult();
                    break;
                case 571: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp571(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 572: {
                    ExpressionValue arg5 = (ExpressionValue) stack.pop();
                    ExpressionValue arg4 = (ExpressionValue) stack.pop();
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp572(result, (ExpressionValue) stack.pop(), arg2, arg3,
                            arg4, arg5);
                    break;
                }
                case 573: {
                    ExpressionValue arg5 = (ExpressionValue) stack.pop();
                    ExpressionValue arg4 = (ExpressionValue) stack.pop();
                    ExpressionValue arg3 = (ExpressionValue) stack.pop();
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp573(result, (ExpressionValue) stack.pop(), arg2, arg3,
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
                    evalOp577(result, (ExpressionValue) stack.pop(), arg2, arg3,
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
                        evalOp597(result, args);
                    }
                    tracker.clearNullResult();
                    break;
                }
                case 598: {
                    int count = (Integer) stack.pop();
                    if (count > 0) {
                        ExpressionValue[] args = new ExpressionValue[count];
                        for (int i = 0; i < count; i++) {
                            args[count - 1 - i] = (ExpressionValue) stack.pop();
                        }
                        evalOp598(result, args);
                    }
                    tracker.clearNullResult();
                    break;
                }
                case 599: {
                    int count = (Integer) stack.pop();
                    if (count > 0) {
                        ExpressionValue[] args = new ExpressionValue[count];
                        for (int i = 0; i < count; i++) {
                            args[count - 1 - i] = (ExpressionValue) stack.pop();
                        }
                        evalOp599(result, args);
                    }
                    tracker.clearNullResult();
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
                    tracker.clearNullResult();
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
                    tracker.clearNullResult();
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
                    evalOp605(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 606: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp606(result, (ExpressionValue) stack.pop(), arg2);
                    tracker.clearNullResult();
                    break;
                }
                case 607:
                    DataSource.evalOp607(result,
                            (ExpressionValue) stack.pop());
                    tracker.clearNullResult();
                    break;
                case 608: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp608(result, (ExpressionValue) stack.pop(), arg2);
                    tracker.clearNullResult();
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
                    evalOp612(result, (ExpressionValue) stack.pop());
                    break;
                case 614:
                    evalOp614(result, (ExpressionValue) stack.pop());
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
                    evalOp617(result, (ExpressionValue) stack.pop());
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
                    evalOp619(result, (ExpressionValue) stack.pop());
                    break;
                case 620: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp620(result, (ExpressionValue) stack.pop(), arg2);
                    break;
                }
                case 621:
                    evalOp621(result, (ExpressionValue) stack.pop());
                    break;
                case 622:
                    evalOp622(result, (ExpressionValue) stack.pop());
                    break;
                case 630:
                    evalOp630(result);
                    break;
                case 632: {
                    ExpressionValue arg2 = (ExpressionValue) stack.pop();
                    evalOp632((ExpressionValue) stack.pop(), arg2, result);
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
                    if (!arg1.isNull() && !arg2.isNull() && !arg3.isNull() && !arg4.isNull()
                            && !arg5.isNull()) {
                        evalOp637(result, arg1, arg2, arg3, arg4, arg5);
                        if (!TextWidth.isNullOrEmpty(ClientManager.getInstance()
                                .getPendingMessage())) {
                            ClientManager.getInstance().getProcessor().process(getOwner(), ClientManager.getInstance().getPendingMessage());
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
                            throw new Exception(ClientManager.getInstance().getMessageString(MessageCatalog.rcErrorArgTypeStringNumberMismatch));
                        }
                        Class[] argTypes = new Class[argCount];
                        Object[] argValues = new Object[argCount];
                        String[] methodPath = ((ExpressionValue) stack.pop())
                                .getText().split("\\.");
                        for (int i = 0; i < signature.length() - 1; i++) {
                            if (DataType.fromCode(signature.charAt(i)) == null) {
                                throw new Exception(ClientManager.getInstance().getMessageString(MessageCatalog.rcErrorIllegalArgAttrType)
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
                            throw new Exception(ClientManager.getInstance().getMessageString(MessageCatalog.rcErrorIllegalReturnValAttrType)
                                    + ": " + signature.charAt(argCount));
                        }
                        Object returnValue = method.invoke(targetClass, argValues);
                        DataType.fromCode(signature.charAt(argCount)).writeValue(returnValue, result);
                        break;
                    } catch (Exception e) {
                        RuntimeFacade.showMessageBox(null, ClientManager.getInstance().getMessageString(MessageCatalog.brktabStrError),
                                e.getClass().getName() + ": "
                                + e.getMessage(), 16);
                        throw e;
                    }
                }
                case 647:
                    evalOp647(result, (ExpressionValue) stack.pop());
                    tracker.clearNullResult();
                    break;
                case 650:
                    evalOp650(result, (ExpressionValue) stack.pop());
                    tracker.clearNullResult();
                    break;
                case 651:
                    evalOp651(result, (ExpressionValue) stack.pop());
                    tracker.clearNullResult();
                    break;
                case 652:
                    evalOp652(result, (ExpressionValue) stack.pop());
                    tracker.clearNullResult();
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
                    evalOp653((ExpressionValue) stack.pop(), arg2, result, extraArgs);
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
            adjustResultType(result, expectedType);
            stack.push(result);
            // A null result raises the tracker's null flag. Opcodes such as 23, 32 and 273 clear
            // it, so their null inputs do not propagate.
            if (result.isNull()) {
                tracker.setNullResult();
            }
        } catch (Throwable thrown) {
            // rethrows checked exceptions without declaring them
            throw sneakyThrow(thrown);
        }
    }
}
