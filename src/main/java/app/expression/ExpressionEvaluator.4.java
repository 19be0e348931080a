package app.expression;

import android.util.SparseArray;
import android.util.Xml;
import app.ClientManager;
import app.cache.CacheManager;
import app.command.element.AddUserSortCommand;
import app.command.element.CommandFactory;
import app.command.element.DataviewRefCommand;
import app.command.element.DbDeleteCommand;
import app.command3.ConfigValue;
import app.command3.FileUtil;
import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.FieldTypeChecks;
import app.common.Logger;
import app.common.RtfParser;
import app.common.FieldType;
import app.data.view.BlobType;
import app.data.view.BlobVector;
import app.data.view.DecimalNumber;
import app.data.view.TaskField;
import app.field.DataView;
import app.field.FieldDefinition;
import app.data.query.FormControl;
import app.data.query.TableForm;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.engine.sort.SortEntry;
import app.server.session.ServerSession;
import app.statistics.SessionStatistics;
import app.statistics.StatisticsManager;
import app.bridge.RuntimeFacade;
import app.ui.TaskAccess;
import app.expression.OperationTable;
import app.expression.OperationTable.ExpressionValue;
import app.task.schedule.BaseTask;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValueFormatter;
import com.torrazo.unipaas.management.gui.ValueFormatter.DateParts;
import com.torrazo.unipaas.management.gui.ValueFormatter.TimeParts;
import java.io.UnsupportedEncodingException;
import java.util.Stack;

/**
 * The Expression Evaluator evaluates expressions.
 */
public class ExpressionEvaluator extends OperationTable {

	private static int recursionDepth;
	
	private class IndexedValue {
		public int value;
		public int offset = 0;

		public IndexedValue(){}
		public IndexedValue(int value){
			this.value = value;
		}
		public IndexedValue(int offset, int value){
			this.value = value;
			this.offset = offset;
		}
	}

	static public class EvaluationException extends Exception {
		private FieldType error = FieldType.NONE;
		public EvaluationException(FieldType error)
		{
			super();
			this.error = error;
		}
		
		protected FieldType getError()
		{
			return error;
		}
	}

	private enum FileInfoField {
		FI_Name(1), FI_Path(2), FI_FullName(3), FI_Attributes(4), FI_Size(5), FI_CDate(6),
		FI_CTime(7), FI_MDate(8), FI_MTime(9), FI_ADate(10), FI_ATime(11);

		/**
		 * Enum constants are built before the static fields are set up, so the cache is created
		 * lazily from the constructor instead of by a static initializer.
		 */
		FileInfoField(int id) {
			getCache().put(id, this);    // put this instance in the cache
		}
		private static SparseArray<FileInfoField> lookup;
		private static SparseArray<FileInfoField> getCache() {
			if (lookup == null) {
				synchronized (FileInfoField.class) {    // if cache uninitialized
					if (lookup == null) {    // check again
						lookup = new SparseArray<FileInfoField>();
					}
				}
			}
			return lookup;
		}

		public static FileInfoField fromId(int id) {
			return getCache().get(id);    // the instance registered under this id
		}
	}

	private Character[] separators;
	private final String charsetName;


	// Calculate Time function based on formatter function and boolean flag (include charecter);
	private void calculateTimeValue(ExpressionValue result, ExpressionValue value, ExpressionValue mask, ValueFormatter vm, boolean isShortStr) {
		if (value.getStringValue() != null && mask.getStringValue() != null) {
			Picture p = new Picture(mask.getStringValue(), FieldType.TIME, context.getCompIdx());
			int l = vm.stringToTime(value.getStringValue(), p, isShortStr);
			// values of 1000000000 and above mark an invalid time
			assignNumber(result, (l >= 1000000000 ? 0 : l), FieldType.TIME);
		} else {
			setTypeAndClear(result, FieldType.TIME);
		}
	}

	
	private void assignRetryCount(ExpressionValue result) {
		int res = ClientManager.getInstance().getHttpManager().getRetryCount();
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
			taf = context.getField(position - 1); 

		return taf;
	}


	private void evalCopyFile(ExpressionValue result, ExpressionValue sourceV, ExpressionValue targetV) {

		String source = evalTrimmedText(sourceV);
		String target = evalTrimmedText(targetV);		

		result.setType(FieldType.BOOLEAN);
		result.setBooleanValue(FileUtil.copyFileIfAllowed(CacheManager.toAbsoluteCachePath(source), CacheManager.toAbsoluteCachePath(target), true, false));
	}

	private int countOccurrences(String source, String target) {

		// Both strings lose trailing separators first, so padding never takes part in the match.
		String trimmedTarget = TextUtils.trimTrailing(target, separators);
		String trimmedSource = TextUtils.trimTrailing(source, separators);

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
		int tfidx = te.getNumericValue().getIntValue();
		if ( tfidx == 0 )
			return false;

		FieldDefinition field = getFieldAt(tfidx);
		if ( field == null )
			return false;

		Task task = (Task) field.getTask();
		int pos = field.getIndexInTask() + 1;  // The position in this task

		SortEntry se = new SortEntry();
		se.setDirection(fieldIdE.getBooleanValue());
		se.setFieldPosition(pos);

		// Create an add user sort command
		AddUserSortCommand cmd = CommandFactory.createAddUserSort(task.getTaskId(), se);
		task.getDataController().execute(cmd);
		return true;
	}

	private void evalCheckTask(ExpressionValue result, ExpressionValue ex, ExpressionValue execterm)
	{
		result.setType(FieldType.BOOLEAN);
		result.setBooleanValue(false);
		Task pointedTask = DataManager.getInstance().getTask(context.getTaskTag());
		// A missing term is passed on as a null string.
		String one = ((execterm != null) ? execterm.getStringValue() : null);
		int colid = ex.getNumericValue().getIntValue();
		boolean res = TaskAccess.getInstance().isTaskAllowed(pointedTask, (Task) context.getParentTask(), colid, one);
		result.setBooleanValue(res);
	}

	private void evalTaskFlag(ExpressionValue result)
	{
		BaseTask task = ((ClientManager.getInstance().getEventPump().getCurrentTask()!=null)?ClientManager.getInstance().getEventPump().getCurrentTask() : context);
		result.setType(FieldType.BOOLEAN);
		result.setBooleanValue(task.getCompIdx() != 0);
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
		int position = result.getNumericValue().getIntValue();
		String column = ex.getStringValue().trim();
		Task task = getTask();
		
		DbDeleteCommand msg = CommandFactory.createDbDelete(position, column.trim());		
		ConfigValue rc = task.getDataController().getRemoteCommandsProcessor().execute(msg);
		execterm.setType(FieldType.BOOLEAN);
		execterm.setBooleanValue(rc.isSuccess());
	}

	private static boolean isBlobVectorValid(ExpressionValue expression) {
		return expression != null && expression.getType() == FieldType.BLOB_VECTOR && BlobVector.isValidFormat(expression.getStringValue());
	}

	/**
	 * The static depth counter caps nested field-value evaluation at 50 levels; beyond that the
	 * result stays null. The counter is shared by all evaluators, and exceptions are caught inside
	 * so it is always decremented.
	 */
	private void evalFieldValue(ExpressionValue result, ExpressionValue fld) {
		
		result.setNull(true);
		if ( recursionDepth < 50 ) {
			recursionDepth++;
			try {
				ExpressionValue value = context.getExpression(fld.getNumericValue().getIntValue()).evaluate(FieldType.NONE);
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

		int colid = expr.getNumericValue().getIntValue();

		boolean isMustRefresh;		
		// Only generations inside the task depth, or the 500000 marker, are looked up; any other
		// value reports false rather than failing.
		if ((colid >= 0 && colid < context.getTaskDepth(false)) || colid == 500000)
		{
			Task scopedTask = (Task) getTaskByGeneration(colid);
			isMustRefresh = scopedTask.isMustRefresh();
		}
		else
		{
			isMustRefresh = false;
		}
		result.setBooleanValue(isMustRefresh);
		result.setType(FieldType.BOOLEAN);
	}

	private static void evalDevicePath(ExpressionValue result, ExpressionValue expr1, ExpressionValue expr2,
			ExpressionValue expr3, ExpressionValue expr4, ExpressionValue expr5) 
	{
		String typeAsString = readBlobText(expr2);

		String path = null;

		if(typeAsString.equalsIgnoreCase("camera")) {
			path = RuntimeFacade.readTitle();
		}
		else if(typeAsString.equalsIgnoreCase("images")) {
			path = RuntimeFacade.readSubtitle();
		}

		result.setType(FieldType.ALPHA);
		result.setStringValue(path);

	}

	private void evalControlValue(ExpressionValue result, ExpressionValue nameTerm, ExpressionValue argumentTerm) {
		result.setType(FieldType.BOOLEAN);
		result.setBooleanValue(false);
		
		FormControl control = ((TableForm) context.getForm()).getFieldByName(nameTerm.getStringValue());
		if (control != null) {			
			result.setBooleanValue(RuntimeFacade.checkControlState(control, argumentTerm.getStringValue()));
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
		SessionStatistics stats = StatisticsManager.getInstance().getSessionStatistics();
		long maxRequestTime = stats.getMaxRequestTime();
		long maxServerTime = stats.getMaxServerTime();
		// The longest time is the larger of the request and server maxima; the string holds seven
		// integers followed by the two averages.
		long longestTime = maxServerTime > maxRequestTime ? maxServerTime : maxRequestTime;
		result.setStringValue(String.format("%d,%d,%d,%d,%d,%d,%d,%f,%f", stats.getRequestsCount(), longestTime,
				stats.getTotalRequestTime(), maxServerTime, stats.getTotalServerTime(), stats.getBytesSent(),
				stats.getBytesReceived(), stats.getAverageRequestTime(), stats.getAverageServerTime()));
		Logger.getInstance().logDebug("ClientSessionStatisticsGet() activated: " + result.getStringValue());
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

		int date = datee.getNumericValue().getIntValue();

		DateParts dp = ValueFormatter.getInstance().createDateParts();
		ValueFormatter.getInstance().splitDate(dp, date, false, context.getCompIdx());

		int year = dp.year;
		int month = dp.month;
		int day = dp.day;

		// Buddhist calendar years are shifted by 543
		if ( ClientManager.getInstance().getHttpManager().getDateMode(context.getCompIdx()) == 'B' )
		{
			// Clamped at 0 so the shift cannot produce a negative year before the offset is added.
			year -= 543;
			year = Math.max(year, 0);
		}

		year = year + yeare.getNumericValue().getIntValue();
		month = month + mone.getNumericValue().getIntValue();
		int days = daye.getNumericValue().getIntValue();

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
		result.setBooleanValue(false);
		FieldDefinition field = null;
		if (index.getNumericValue() != null && value.getNumericValue() !=null) {
			try
			{
				int colnum = index.getNumericValue().getIntValue();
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
						|| indx2.isNull() || (FieldTypeChecks.isText(indx2.getType()) && field.getCellsType() == FieldType.BLOB)))) {
			}
			else {
				// Text going into BLOB cells is wrapped as a blob before it is stored.
				if( FieldTypeChecks.isText(indx2.getType()) && field.getCellsType() == FieldType.BLOB)
					onSetType(indx2, field.getCellsType());
	
				boolean res = field.setBlobElement(value.getNumericValue().getIntValue(), indx2.getStorableValue(), indx2.isNull());
				result.setBooleanValue(res);
			}
		}
	}

	private void evalFindParam(ExpressionValue params, ExpressionValue name) {	
		CommonUtils.assertTrue(!name.isNull() && name.getStringValue() != null);

		ParamChange mp = (ClientManager.getInstance().getPackager()).getParam(name.getStringValue());
		if (mp != null) {
			params.copyFrom(mp);
		}
		else {
			params.clear();
		}
	}

	private void evalUnicodeText(ExpressionValue result, ExpressionValue regularString) {
		result.setType(FieldType.UNICODE);
		result.setStringValue("");
		String trimmedString = TextUtils.trimTrailing(regularString.getStringValue(), separators);
		String unicodeString = ClientManager.getInstance().getSettingsStore().convertToUnicode(trimmedString);
		result.setStringValue(unicodeString);
	}

	private static void evalEnabledFlag(
			ExpressionValue result) {
		result.setType(FieldType.BOOLEAN);
		result.setBooleanValue(ClientManager.enabled);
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
			lang = langTerm.getStringValue();
		}
			
		name.setType(FieldType.BOOLEAN);
		name.setBooleanValue(false);

		FormControl field = ((TableForm) context.getForm()).getFieldByName(formNameTerm.getStringValue());
		if (field != null) {
			RuntimeFacade.executeScript(field, fieldNameTerm.getStringValue(), attbNameTerm.getBooleanValue(), lang);
			name.setBooleanValue(true);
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
		content.setStringValue(base64String);
		if (content.getStringValue() == null)
			content.setNull(true);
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

				String handle = exp.getStringValue();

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
					exp.setStringValue(handle);
					exp.setIncludeBlobPrefix(false);
					if(contentType != BlobType.binaryCode && RtfParser.isRtf(handle))
					{
						handle = app.common.TextUtils.convertIfNeeded(handle);
						exp.setStringValue(handle);
					}
				}
				exp.setType(newType);
			} else if ( exp.getType() == FieldType.BLOB_VECTOR ) {
				if ( exp.includesBlobPrefix() ) {
					exp.setStringValue(BlobType.stripPrefix(exp.getStringValue()));
					exp.setIncludeBlobPrefix(false);
				}
				exp.setType(newType);
			}
		} else if( newType == FieldType.BLOB && FieldTypeChecks.isText(exp.getType())) {
			// ALPHA text is stored as ANSI; every other text type is stored as UTF-16.
			char encoding = (exp.getType() == FieldType.ALPHA ? BlobType.ansiCode :
								BlobType.utf16Code);
			String handle = BlobType.encodeBlob(exp.getStringValue(), encoding);
		    exp.setStringValue(handle);
		    exp.setIncludeBlobPrefix(true);
		    exp.setType(newType);
		}
	}


	private void evalDataViewToDataSource(ExpressionValue expRes, ExpressionValue expTaskID, ExpressionValue expFieldList, ExpressionValue expIsHost, ExpressionValue expHostNameOrAlias, ExpressionValue expAliasForSelect) {
		Task task = null;
		boolean isErrorInvalidTaskId = false;
		expRes.setBooleanValue(false);
		int taskID = expTaskID.getNumericValue().getIntValue();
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
					String fieldList = expFieldList.getStringValue().trim();
					// an empty list means all the fields of the data view
					if (TextUtils.isNullOrEmpty(fieldList)) {
						for (int j=0; j<task.getDataView().getFieldsTable().getSize(); j++) {
							if(j != 0)
								fieldList += ",";
							fieldList += task.getDataView().getFieldsTable().getField(j).getName();
						}
					}
					int bool = expIsHost.getNumericValue().getIntValue();
					String hostName = expHostNameOrAlias.getStringValue();
					String aliasForSelect = expAliasForSelect.getStringValue().trim();
					if (TextUtils.isNullOrEmpty(aliasForSelect))
						aliasForSelect = fieldList;
					DataviewRefCommand cmd = CommandFactory.createDataviewToDatasource(getTask().getTaskId(), taskID, fieldList, bool, hostName, aliasForSelect);
					if (task.getDataController().execute(cmd).isSuccess()) {
						expRes.setBooleanValue(true);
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

	private static boolean isInvalidInfo(ExpressionOperations.OperationInfo operation)
	{
		// A negative max length, or text longer than the max, marks the operation as invalid.
		return ((0 > operation.maxLength) || (operation.text.length() > operation.maxLength));
	}

}
