package app.core.runtime.expression;

import android.util.SparseArray;
import app.common.Logger;
import app.common.FieldType;
import app.data.view.DecimalNumber;
import app.client.ClientManager;

/**
 * Expression evaluator that reads compiled expression buffers through ByteReader; the byte order
 * comes from the HTTP manager, not from the buffer.
 */
public class ExpressionEvaluator extends app.core.gui.management.expression.ExpressionEvaluator {
    private Character[] separators;
    private final String charsetName;

    /**
     * Carries a FieldType error code out of evaluation; the code defaults to FieldType.NONE.
     */
    public static class EvaluationException extends Exception {
        private FieldType error = FieldType.NONE;

        public EvaluationException(FieldType errorType) {
            this.error = errorType;
        }

        protected FieldType getError() {
            return error;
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
            this.bigEndian = ClientManager.getInstance().getHttpManager().isBigEndian();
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
                    int opndNum = OperationTable.OPERATORS[operatorCode].operandSize;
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
                    abuf[i] = (bytes[i] > 0) ? (char) bytes[i] : (char) (255 - bytes[i]);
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

    /**
     * File information kinds, looked up by their numeric id.
     */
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
        FileInfoField(int key) {
            // Constants register themselves at class init; getCache creates the map lazily because
            // static fields are not yet initialized while enum constants are being built.
            getCache().put(key, this);
        }
        
        private static SparseArray<FileInfoField> getCache() {
             if (lookup == null) {
                 synchronized(FileInfoField.class) {
                     if (lookup == null)
                         lookup = new SparseArray<>();
                 }
             }
             return lookup;
        }
        
        public static FileInfoField fromId(int key) {
            // Returns null for ids 1..11 not listed and for any unknown id.
            return getCache().get(key);
        }
    }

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
}
