package app.mobile.client.expression;

import android.util.SparseArray;
import android.util.Xml;
import app.client.ClientManager;
import app.command.element.CommandFactory;
import app.command.element.DataviewCommand;
import app.links.Operation;
import app.field.FieldDefinition;
import app.mobile.client.fields.Record;
import app.data.query.TableForm;
import app.dataview.OperationCode;
import app.command3.ConfigValue;
import app.gui.subform.Task;
import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.FieldType;
import app.common.Logger;
import app.common.TextUtils;
import app.common.TextWidth;
import app.data.view.BlobVector;
import app.data.view.DecimalNumber;
import app.task.schedule.BaseTask;

import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.Form;
import com.torrazo.unipaas.management.gui.NodeTree;
import com.torrazo.unipaas.management.gui.ValueFormatter;
import java.io.UnsupportedEncodingException;

public class ExpressionEvaluator extends app.mobile.gui.management.evaluation.ExpressionEvaluator 
{
    private enum FileInfoType {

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

        private static SparseArray<FileInfoType> lookup;

        /**
         * Each constant registers itself by id while the enum is initialised, so fromId works only
         * after class initialisation and ids must stay unique; a duplicate id would replace the
         * earlier entry.
         */
        private FileInfoType(int id) {
            getCache().put(id, this);
        }

        /**
         * Created lazily because the constructors run before static field initialisers would, so
         * an initialised field would still be null while the constants are being built.
         */
        private static SparseArray<FileInfoType> getCache() {
            if (lookup == null) {
                synchronized (FileInfoType.class) {
                    if (lookup == null) {
                        lookup = new SparseArray<FileInfoType>();
                    }
                }
            }
            return lookup;
        }

        /**
         * Returns null for an id with no constant, such as 0 or 12.
         */
        public static FileInfoType fromId(final int id) {

            return (FileInfoType) getCache().get(id);
        }
    };

    public static class EvaluationException extends Exception
    {
        private FieldType error;

        public EvaluationException(FieldType errorType)
        {
            // The second assignment always overwrites this default, so getError returns exactly
            // the type passed in, including null.
            error = FieldType.NONE;
            error = errorType;
        }

        protected FieldType getError()
        {
            return error;
        }
    }

    private class IndexedValue
    {
        public int offset;
        public int value;

        
        public IndexedValue()
        {
            offset = 0;
        }

        
        public IndexedValue(int value)
        {
            offset = 0;
            this.value = value;
        }

        
        /**
         * Both fields end up holding the arguments; offset is cleared first and then overwritten.
         */
        public IndexedValue(int offset, int value)
        {
            this.offset = 0;
            this.value = value;
            this.offset = offset;
        }
    }

    private final String charsetName = "ExpressionEvaluator";
    private Character separators[] = {
        Character.valueOf(' '), Character.valueOf('\0')
    };
    private ExpressionCompiler compiler;

    private static int instanceCount = 0;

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
        FieldDefinition record = context.findField(name);
        if (record == null)
        {
            setTypeAndClear(value, FieldType.NONE);
            return;
        }
        // The returned string becomes the value text; the field's null flag is copied separately
        // so a null field still yields a typed but null result.
        String str = record.setDbModifiable(true);
        value.setNullFlag(record.isNull());
        setValueSimple(value, record.getFieldType(), str, null);
    }

    private void evalSelectedIndex(ExpressionValue value)
    {
        int i = 0;
        value.setType(FieldType.NUMERIC);
        value.setNumericValue(new DecimalNumber());
        // With no table form the result stays 0, as it does when the form has no z-order.
        Form tableform = (TableForm)context.getTableForm();
        if (tableform != null)
        {
            NodeTree zorder = tableform.getZOrder();
            if (zorder != null)
                i = zorder.countSiblings(tableform.getNodeIndex());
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
        String dbValue = field.setDbModifiable(false);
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
        Operation op = CommandFactory.createDbDisconnect(name.trim());
        ConfigValue settingValue = task.getDataController().getSettings().getByKey(op);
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
            task = (Task) getCellAt(i);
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
                BaseTask task = (Task) getCellAt(index);
                if ((task == null) || task.isMainProgram()) {
                    index = 0;
                } else {
                    TableForm table = (TableForm) task.getTableForm();
                    if (table.getBusy() == null) {
                        index = 0;
                    } else {
                        // A single-record view reports the field limit; otherwise the relative row
                        // is used, and the top row read just before it is discarded.
                        if (((Record)task.getContainer().getRecord()).isSingleRecord()) {
                            index = table.getFieldLimit();
                        } else {
                            index = table.getTopRow();
                            index = table.getRelativeRow();
                        }
                        // Converts the 0-based row to 1-based; a result past one beyond the last
                        // index is reset to 0.
                        index++;
                        if (index < 0 || index > table.getLastIndex() + 1) {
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
        ClientManager.getInstance().getEventsManager().addInternalEvent(parent, 387);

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
            BaseTask task = (Task) getCellAt(i);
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
            dateNumber = number.getNumericValue().getSign();
        if(dateNumber != 0)
        {
            ValueFormatter.DateParts parts = ValueFormatter.getInstance().createDateParts();

            ValueFormatter.getInstance().fillDateParts(parts, dateNumber, false, context.getCodePage());
            int year = parts.year;
            int month = parts.month;
            int day = 31;
            int dateSerialNumber = 0;
            // In mode 'B' the year is shifted down by 543 and clamped at 0, e.g. 2567 becomes
            // 2024.
            if (ClientManager.getInstance().getHttpManager().getDateMode(context.getCodePage()) == 'B') {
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
            dateNumber = source.getNumericValue().getSign();
        if(dateNumber != 0)
        {
            ValueFormatter.DateParts parts = ValueFormatter.getInstance().createDateParts();

            ValueFormatter.getInstance().fillDateParts(parts, dateNumber, false, context.getCodePage());
            int year = parts.year;

            if (ClientManager.getInstance().getHttpManager().getDateMode(context.getCodePage()) == 'B') {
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
                ControlBase control = record.findMatchingRecord();
                if (control != null) {
                    String forFormText = control.getPicture().toText();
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
                isSimpleValue(idx) == false ||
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
        evalNumberFromBase(dest, src.getNumericValue(), 0);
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
            remainder = DecimalNumber.mod(decimalSource, number);
            decimalSource = DecimalNumber.div(decimalSource, number);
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
                    destination.setNumericValue(DecimalNumber.mul(destination.getNumericValue(), value));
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
            BaseTask track = (Task)getCellAt(itemNum);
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
            Task tsk = (Task)getCellAt(ttsn);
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
            Task st = (Task)getCellAt(itemNum);
            // The limit index also reaches this branch; getCellAt must return a task there or this
            // call throws.
            value = st.getAttribute(0x1c9).asInt();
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
            Task tsk = (Task)getCellAt(val);
            String st = tsk.getTitle();
            name.setText(st);
        }else{
            name.setText("");
        }
        name.setType(FieldType.ALPHA);
    }

    private void evalNumberFromOne(ExpressionValue dest, ExpressionValue src)
    {
        evalNumberFromBase(dest, src.getNumericValue(), 1);
    }


}
