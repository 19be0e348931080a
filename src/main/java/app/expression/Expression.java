/*
 * Holds one compiled expression for a task and computes its value in one of two ways. If
 * compute_by is not 'S', ExpressionEvaluator runs the byte code in bytes locally. If it is 'S', a
 * CommandFactory parameter is run through the task's command queue, and the value and defaultType
 * set through setAttribute are read afterwards. fillData reads the id, compute_by and val
 * attributes from the current XML tag and must run before any evaluation. The command context is
 * cached and rebuilt only when the requested field type changes.
 */
package app.expression;

import app.client.ClientManager;
import app.client.TaskQueue;
import app.command.CommandMarker;
import app.command.element.CommandFactory;
import app.common.CommonUtils;
import app.common.FieldType;
import app.common.Logger;
import app.data.view.BlobVector;
import app.data.view.DecimalNumber;
import app.data.view.Record;
import app.device.xml.XmlParser;
import app.event.RTEvent;
import app.gui.subform.Task;
import app.links.AttributeSetter;
import app.command3.Base642;
import app.ui.expression.ExpressionEvaluator.ExpressionValue;
import com.prirara.java.elemnts.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class Expression implements AttributeSetter {

	private Task row;
	private short[] bytes; 
	/**
	 * Stays -1 until fillData reads an id attribute.
	 */
	private int id = -1;
	private FieldType cachedType;
	private String value;
	private FieldType defaultType = FieldType.NONE;

	private TaskQueue handler;
	/**
	 * Stays zero until compute_by is read, which counts as dynamic.
	 */
	private char computeBy;
	private CommandMarker context;

	protected Expression() {
		cachedType = FieldType.NONE;
	}
	
	private boolean isDynamic() {
		return ('S' != computeBy);
	}

	public final String getValue(FieldType field, int length) {			
		String value = null;
		
		if (isDynamic()) {
			ExpressionValue exValue =  ExpressionEvaluator.evaluateExpression(bytes,  field, row);
			// A null result gives null, except DOTNET values, which are still turned into text.
			if (exValue.getNullFlag()) {
				if (exValue.getType() == FieldType.DOTNET) {
					value = exValue.asString();
				}
			} else if (field == FieldType.BLOB_VECTOR && exValue.getType() == FieldType.BLOB) {
				//
				// We want to display blob vector (used for controls
				// expressions). If the value is a valid blob vector, display
				// it.
				//
				if (BlobVector.isValidFormat(exValue.getText())) {
					value = exValue.asString();
				}
			} else {
				//
				// Display data unless the expression yields a blob vector
				// while the field expects neither a blob vector nor a blob.
				//
				if ((exValue.getType() != FieldType.BLOB_VECTOR) || (field == FieldType.BLOB_VECTOR || field == FieldType.BLOB)) {
					value = exValue.asString();
				}
			}
		}
		else
		{
			RTEvent curEvent = ClientManager.getInstance().getEventPump().getCurrentEvent();
			Task targetItem = null;
			
			if(curEvent != null){
				targetItem = curEvent.getTargetItem();
			}
						
			// A call with the same type but a different length reuses the earlier context.
			if (field != cachedType) {
				context = CommandFactory.createParam(row.getTag(), field, id, length, targetItem);
			}
				
			// this is passed as the attribute setter; the next lines read this.value, which only
			// setAttribute writes.
			ClientManager.getInstance().executeCommand(handler, context, this, row);
			
			if ( field == FieldType.BLOB || field == FieldType.BLOB_VECTOR )
			{
				// For blob types, a single space stands for an empty value; anything else is
				// decoded from hex by Record.fromHex.
				if(this.value != null && this.value.equals(" "))			
					value = "";
				else
					value = Record.fromHex(this.value);
			}
			else
				value = this.value;
		}

		cachedType = field;
		return value;
	}

	/**
	 * Evaluates the expression as a boolean, letting the expression define
	 * its own type.
	 * 
	 * @return computed boolean value
	 */
	public boolean hasValue() {
		// Always runs the local evaluator on bytes, whatever computeBy holds.
		return ExpressionEvaluator.evaluateBoolean(bytes,  row);
	}

	public final int getId() { return id; }
	public Task getRow() { return row; }

	@Override
	public String toString() {		
		return String.format("{{Expression #{%d} of {%s}}}", getId(), getRow());
	}

	/**
	 * An inner, non-static class, so each instance belongs to an Expression; only getResult builds
	 * one.
	 */
	public class Result {
		public String value;
		public FieldType type;

		protected Result(String value, FieldType type) {
			this.value = value;
			this.type = type;
		}
	}

	public final ExpressionValue evaluate(FieldType field) {

		ExpressionValue exValue = null;

		if (isDynamic()) {
			exValue = ExpressionEvaluator.evaluateExpression(bytes, field, row);
		} else {

			String value;
			RTEvent curEvent = ClientManager.getInstance().getEventPump().getCurrentEvent();
			Task targetItem = curEvent != null ? curEvent.getTargetItem() : null;

			if (field != cachedType) {
				context = CommandFactory.createParam(row.getTag(), field, id ,0, targetItem);
			}

			ClientManager.getInstance().executeCommand(handler, context, this, row);
			
			if (field == FieldType.BLOB || field == FieldType.BLOB_VECTOR) {
				if (this.value != null && this.value.equals(" ")) {
					value = "";
				} else
					value = Record.fromHex(this.value);
			} else
				value = this.value;

			boolean isNull = value == null;
			// A NONE request takes defaultType from the last setAttribute. cachedType then records
			// that type, so the next NONE request differs from it and rebuilds the context.
			if (field == FieldType.NONE)
				field = defaultType;
			exValue = new ExpressionValue(field, isNull, value);
		}

		cachedType = field;
		return exValue;
	}

	public final Result getResult(int length) {
		String value;
		FieldType type = FieldType.NONE;
		if (isDynamic()) {
			// Asks for type NONE so the evaluator's own result type is reported.
			ExpressionValue ev = ExpressionEvaluator.evaluateExpression(bytes,type,row);
			if (!ev.getNullFlag() || ev.getType() == FieldType.DOTNET)
				value = ev.asString();
			else
				value = null;
			type = ev.getType();
		} else {
			// The static path asks getValue for NONE, then reports the type supplied through
			// setAttribute.
			value = getValue(type, length);
			type = this.defaultType;
		}
		return new Result(value, type);
	}

	protected final void fillData(Task row){

		XmlParser reader = ClientManager.getInstance().getXmlReader();
		// The tag is taken to end at the next "/>" after the reader position.
		int endStart = reader.getXml().indexOf("/>", reader.getPosition());
		// The first task passed in is kept; later calls do not replace it.
		if (this.row == null)
			this.row = row;

		if (endStart != -1 && endStart < reader.getXml().length()) {
			String prefixStr = reader.readText(endStart);

			// skip past the tag name
			int index = prefixStr.indexOf("exp");
			// prefixStr serves only to locate "exp"; the reader skips up to it and past the tag
			// name before the attributes are read.
			ClientManager.getInstance().getXmlReader().skip(index+"exp".length());

			try {
				ArrayList<String> str = XmlParser.splitTokensDefault(reader.readText(endStart), "\"");
				// If splitting or decoding throws, the trace is printed and the setPosition past
				// "/>" is not reached.
				initElements(str);
				// move past the closing "/>"
				reader.setPosition(endStart + "/>".length());
			}
			catch (Exception e) {			
				e.printStackTrace();
			}
		} else {
			Logger.getInstance().logErrorDetailed("in Command.FillData() out of string bounds");
		}
	}

	private void initElements(ArrayList<String> str) throws UnsupportedEncodingException {

		// Tokens come in name and value pairs: the name at an even index, its value right after.
		for (int i = 0; i < str.size(); i += 2) {
			String tag = str.get(i);
			String value = str.get(i+1);

			if (tag.equals("val")) {
				// Above debug level 1, val is a hex string. Otherwise it is Base642 text whose
				// decoded characters become bytes through ISO-8859-1, one byte per character.
				if (ClientManager.getInstance().getEnvironment().getDebugLevel() > 1)
					buildByteArray(value);
				else {
					value = Base642.decodeString(value);
					bytes = CommonUtils.toShortArray(value.getBytes("ISO-8859-1"));
				}
			} else if (tag.equals("id"))
				id = XmlParser.parseIntTrimmed(value);
			else if (tag.equals("compute_by"))
				computeBy = value.charAt(0);
			else
				Logger.getInstance().logErrorDetailed("There is no such tag in Expression.initElements class. Insert case to Expression.initElements for " + tag);
		}

		// This runs after the loop, so attribute order does not matter; it needs row, which
		// fillData sets first.
		if (!isDynamic())
			// static expressions are computed through the task's queue
			handler = row.getTaskContext().getCommandQueue();
	}

	private void buildByteArray(String expStr) {
		// Null, empty or odd-length input is logged and leaves bytes as it was.
		if (expStr == null || expStr.length() == 0 || expStr.length() % 2 != 0) {
			Logger.getInstance().logErrorDetailed("in Expression.buildByteArray() expStr cannot be changed " + expStr);
		} else {
			bytes = new short[expStr.length() / 2];
			for (int i = 0; i < expStr.length(); i += 2) {
				String token = expStr.substring(i, i + 2);
				// Each pair of hex digits gives one entry: "0A1F" gives two entries from 10 and
				// 31, each passed through DecimalNumber.wrapToByte.
				bytes[i / 2] =  (short) DecimalNumber.wrapToByte(TextUtils.parseInt(token,16));
			}
		}
	}

	protected boolean isStatic() {
		return ('S' == computeBy);
	}

	/**
	 * Whether the expression is computed by the client each time it is read, so a range bound
	 * taken from it is left open to its current value (see Boundary).
	 */
	public boolean isOpen() {
		return isDynamic();
	}

	@Override
	public void setAttribute(String value, FieldType type) {
		this.value = value;
		defaultType = type;
	}
}
