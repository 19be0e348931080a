package app.expression;

import android.util.SparseArray;
import app.bridge.RuntimeFacade;
import app.bridge.RuntimeServices;
import app.cache.store.CacheManager;
import app.client.ClientManager;
import app.command3.FileUtil;
import app.command3.InstanceKeyBuilder;
import app.common.FieldType;
import app.common.FieldTypeChecks;
import app.common.Logger;
import app.common.MessageCatalog;
import app.data.query.FormControl;
import app.data.query.TableForm;
import app.data.view.BlobType;
import app.data.view.BlobVector;
import app.data.view.DecimalNumber;
import app.data.view.RowOperation;
import app.field.DataView;
import app.field.FieldDefinition;
import app.field.Record;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.links.Operation;
import app.ui.expression.AbstractExpressionEvaluator;
import app.ui.expression.AbstractExpressionEvaluator.ExpressionValue;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter;
import com.torrazo.unipaas.management.gui.ValueFormatter.DateParts;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Evaluates the built-in functions of expressions.
 */
public class ExpressionEvaluator extends AbstractExpressionEvaluator {
    private Character[] separators;

    /**
     * Checked failure raised by comparisons; carries the field type that the caller gives the
     * cleared result, as in isBetween.
     */
    public static class EvaluationException extends Exception {
        private FieldType error = FieldType.NONE;

        public EvaluationException(FieldType error) {
            this.error = error;
        }

        protected FieldType getError() {
            return this.error;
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
     * The result is 0 unless the id is a valid task index, or 500000, and that task has property
     * 446 set and a main table; then it is the size of the task's db view.
     */
    private void setRecordNumber(ExpressionValue result, ExpressionValue arg1) {
        int value = 0;
        int taskId = arg1.getNumericValue().intValue();
        if ((taskId >= 0 && taskId < this.context.getTaskCount(false)) || taskId == 500000) {
            Task task = (Task) getCellAt(taskId);
            if (task != null) {
                if (task.getBooleanProperty(446, false)) {
                    DataView dataView = (DataView) task.getDataView();
                    if (dataView.isHasMainTbl()) {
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
                            value = Operation.buildVectorValue(field, value);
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
            value = field.getText();
        }
        // A null value restores the field's saved text. When nothing was saved, the pending change
        // is dropped.
        if (arg1.getNullFlag()) {
            value = field.getSavedText();
            if (value == null) {
                field.clearPending();
            }
        }
        // The flag is true when the field was not initialized by this context or when that task is
        // in state "RS". The state check uses reference ==, so it only matches the same String
        // instance.
        boolean isForShutdown = (field.getInitializer() != this.context || ((Task) field.getInitializer()).getStateName() == "RS");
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
            ValueFormatter.getInstance().fillDateParts(parts, value, false, this.context.getLocale());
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
        int index = RuntimeServices.getInstance().findTaskIndex(task, itemCount, arg2.getBoolValue());
        result.setType(FieldType.NUMERIC);
        result.setNumericValue(new DecimalNumber());
        result.getNumericValue().setInt(index);
    }

    private void matchesText(ExpressionValue result, ExpressionValue arg1, ExpressionValue arg2) {
        String opName = readBlobText(arg1);
        String itemCount = readBlobText(arg2);
        boolean res = RuntimeServices.getInstance().compareNames((Task) this.context.getCurrentTask(), opName, itemCount);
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
            Picture picture = new Picture(truncate(arg3.getText()), FieldType.UNICODE, this.context.getLocale());
            result.setText(ValueFormatter.getInstance().formatByType(arg1.asString(), null, picture, false, this.context.getLocale(), true, false));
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
        FormControl matchControl = ((TableForm) this.context.getLayoutRoot()).getFieldByName(arg1.getText());
        if (matchControl != null) {
            result.setText(RuntimeFacade.describeControl(matchControl));
        }
    }

    private void getAppName(ExpressionValue result) {
        result.setType(FieldType.ALPHA);
        result.setText(getContext().getCurrentTime().toString());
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
        result.setText(ClientManager.getInstance().getRequestQueue().resolve(sectionName, keyId));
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
                byte[] textBytes = BlobType.toBytes(arg1.asString());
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

        if (arg1.getNullFlag() || arg1.getText() == null || TextUtils.trimTrailing(arg1.getText(), this.separators).length() == 0) {
            offset = 0;
        } else if (arg2.getNullFlag() || TextUtils.trimTrailing(arg2.getText(), this.separators).length() == 0) {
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
        boolean matched = RuntimeServices.getInstance().matchEntry(task, (Task) this.context.getCurrentTask(), entryId, entryText);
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
            Object tasksLock = RuntimeServices.getLock();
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
            ValueFormatter.getInstance().fillDateParts(dateParts, value, false, this.context.getLocale());
            int year = dateParts.year;
            if (ClientManager.getInstance().getHttpManager().getLanguageCode(this.context.getLocale()) == 'B') {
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
        boolean res = RuntimeServices.getInstance().hasFieldValue((Task) this.context.getCurrentTask(), opName, arg2.getBoolValue());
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
            Task task = (Task) getCellAt(taskId);
            if (task != null && task.getBooleanProperty(446, false)) {
                Record record = (Record) task.getDataView().getRecordHolder();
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

        typeText = RuntimeServices.getInstance().getTaskText(taskA, taskB);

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
                    result.setText(fileObj.isFile() ? fileObj.getAbsolutePath() : TextUtils.trimTrailing(physicalPath, Character.valueOf('\\')));
                    result.setType(FieldType.ALPHA);
                    fileExists = true;
                    break;
                case FI_Path:
                    String str = fileObj.getPath();
                    str = TextUtils.trimTrailing(str, Character.valueOf('\\'));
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
            Task task = (Task) getCellAt(value);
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
        FileUtil.splitPathParts(readBlobText(arg2), null, null);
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
        if (!arg1.getNullFlag() && arg1.getText() != null && !arg2.getNullFlag() && arg2.getText() != null && TextUtils.trimTrailing(arg1.getText(), this.separators).length() != 0 && arg2.getText().trim().length() != 0) {
            if (!arg3.getNullFlag() && TextUtils.trimTrailing(arg3.getText(), this.separators).length() != 0) {
                offset = indexOfWrapped(arg1.getText(), arg3.getText(), arg2.getText());
            } else if (arg1.getText().equals(arg2.getText())) {
                offset = 1;
            }
        }
        result.getNumericValue().setInt(offset);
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
}
