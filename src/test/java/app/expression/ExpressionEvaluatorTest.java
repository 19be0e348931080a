/*
 * Each test builds expressions with Code and lets load wrap them in a one-task XML as exptable
 * entries numbered 1, 2 and so on, in argument order. It then checks the type, value or flags that
 * task 9 gives back. Operands follow their opcode in prefix order, so the operands of a nested
 * opcode come before the next operand of its parent. startClient runs before every test, ahead of
 * any load.
 */
package app.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.client.ClientManager;
import app.command3.Base642;
import app.common.FieldType;
import app.data.view.BlobType;
import app.data.view.Field;
import app.gui.subform.MGData;
import app.gui.subform.Task;
import app.gui.subform.TaskSlots;
import app.ui.expression.ExpressionEvaluator.ExpressionValue;

import com.torrazo.unipaas.management.gui.ValueFormatter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Expressions as the server sends them in a task's exptable (Base64 byte code), evaluated through
 * Expression, as the task runtime does, by ExpressionEvaluator.evaluateExpression/evaluateBoolean.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpressionEvaluatorTest {

	/**
	 * Builds an expression's byte code: each opcode in two bytes (high first, the environment's
	 * default byte order) and four that the reader skips, then the literal's data.
	 */
	private static final class Code {
		/**
		 * Bytes accumulate across calls, and each builder method returns this. An expression
		 * therefore chains left to right in the order it is read.
		 */
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Code op(int opcode) {
			word(opcode);
			out.write(new byte[4], 0, 4);
			return this;
		}

		Code word(int v) {
			// write(int) keeps only the low eight bits, so v >> 8 gives the high byte of a 16-bit
			// value and any higher bits are dropped; word(5) writes 00 05.
			out.write(v >> 8);
			out.write(v & 0xFF);
			return this;
		}

		Code text(String s) {
			// The length word counts characters, which equal bytes here because ISO-8859-1 encodes
			// each character, é included, in one byte.
			op(12).word(s.length());
			out.write(s.getBytes(StandardCharsets.ISO_8859_1), 0, s.length());
			return this;
		}

		Code date(int serial) {
			return number(6, serial);
		}

		Code time(int seconds) {
			return number(7, seconds);
		}

		Code num(int v) {
			return number(5, v);
		}

		private Code number(int opcode, int v) {
			// The length word 5 counts the 0xFF byte plus four value bytes. For num(2) the entry
			// is 00 05 00 00 00 00, then 00 05, then FF, then 02 00 00 00.
			op(opcode).word(5);
			out.write(0xFF);
			// Unlike the opcode words, the value goes low byte first.
			for (int i = 0; i < 4; i++)
				out.write((v >> (8 * i)) & 0xFF);
			return this;
		}

		String val() {
			// The Base64 output is ASCII, so reading it as ISO-8859-1 gives the text for the val
			// attribute unchanged.
			return new String(Base642.encodeBytes(out.toByteArray()), StandardCharsets.ISO_8859_1);
		}
	}

	/** What the program's start (ClientManager.startProgramFlow) wires before any task is read. */
	@Before
	public void startClient() throws Exception {
		// The method is private: getDeclaredMethod finds it, and setAccessible lets invoke call
		// it, which would otherwise throw IllegalAccessException.
		Method wiring = ClientManager.class.getDeclaredMethod("initDebugTools");
		wiring.setAccessible(true);
		wiring.invoke(ClientManager.getInstance());
	}

	private static Task load(Code... exps) {
		// Without a ctl_idx argument the task gets "0", which taskFlagTellsATaskOfAComponent
		// replaces.
		return load("0", exps);
	}

	private static Task load(String ctlIdx, Code... exps) {
		StringBuilder xml = new StringBuilder("<xml id=\"MGDATA\">"
				+ "<env significant_num_size=\"10\" decimalseparator=\".\" thousands=\",\" date=\"/\" time=\":\"/>"
				+ "<task taskid=\"9\" ctl_idx=\"" + ctlIdx + "\" mainprg=\"0\" isPrg=\"1\" nullArithmetic=\"N\"><exptable>");
		// Ids start at 1, so exps[0] is expression 1 for getExpression and eval.
		for (int i = 0; i < exps.length; i++)
			xml.append("<exp id=\"").append(i + 1).append("\" val=\"").append(exps[i].val()).append("\"/>");
		xml.append("</exptable></task></xml>");
		ClientManager.getInstance().getXmlReader().load(xml.toString());
		// fillData builds tasks from what the reader has just loaded, so the reader's load must
		// come first; findTaskById then picks task 9.
		MGData data = new MGData(0, null, false);
		data.fillData(new TaskSlots());
		return data.findTaskById("9");
	}

	private static int date(int year, int month, int day) {
		return ValueFormatter.getInstance().dateSerial(year, month, day, 0, false);
	}

	private static ExpressionValue eval(Task task, int id) {
		// FieldType.NONE asks for no particular result type; textTakenAsABlobReadsBack passes BLOB
		// instead and gets a blob back.
		return task.getExpression(id).evaluate(FieldType.NONE);
	}

	@Test
	public void textFunctions() {
		Task task = load(new Code().op(40).text("  ab  "),
				new Code().op(35).text("HELLO").num(2).num(3),
				new Code().op(46).text("ab\u00e9"),
				new Code().op(53).text("Robert"),
				new Code().op(237).text("a,b,c").num(2).text(","));
		assertEquals("ab", eval(task, 1).getText());
		assertEquals("ELL", eval(task, 2).getText());
		// é becomes É, so the change of case reaches characters outside ASCII.
		assertEquals("AB\u00c9", eval(task, 3).getText());
		assertEquals("R163", eval(task, 4).getText());
		assertEquals("b", eval(task, 5).getText());
	}

	@Test
	public void numbersAndTheirPictures() {
		// Expression 1 nests: opcode 15 takes 7 and 5, and its result is the first operand of
		// opcode 18, with 4 as the second.
		Task task = load(new Code().op(18).op(15).num(7).num(5).num(4),
				new Code().op(43).num(1234).text("6"),
				new Code().op(44).text("0042").text("4"));
		assertEquals(3, eval(task, 1).getNumericValue().intValue());
		// The result is six characters wide: 1234 right-aligned after two spaces.
		assertEquals("  1234", eval(task, 2).getText());
		ExpressionValue parsed = eval(task, 3);
		assertEquals(FieldType.NUMERIC, parsed.getType());
		assertEquals(42, parsed.getNumericValue().intValue());
	}

	@Test
	public void datesAndTimes() {
		Task task = load(new Code().op(156).date(date(2024, 1, 31)).num(0).num(1).num(0),
				new Code().op(16).date(date(2024, 3, 1)).date(date(2024, 2, 1)),
				new Code().op(112).date(date(2024, 3, 1)),
				new Code().op(157).time(36000).num(1).num(30).num(15));
		ExpressionValue added = eval(task, 1);
		assertEquals(FieldType.DATE, added.getType());
		// Starting from January 31, the expected date is February 29, the last day of February in
		// the leap year 2024.
		assertEquals(date(2024, 2, 29), added.getNumericValue().intValue());
		// February 2024 has 29 days, which is the gap between the two dates.
		assertEquals(29, eval(task, 2).getNumericValue().intValue());
		// March 1, 2024 is a Friday, and 6 counts Sunday as 1.
		assertEquals(6, eval(task, 3).getNumericValue().intValue());
		ExpressionValue later = eval(task, 4);
		assertEquals(FieldType.TIME, later.getType());
		// 36000 seconds is 10:00:00; adding 1 h 30 min 15 s gives 41415.
		assertEquals(36000 + 3600 + 1800 + 15, later.getNumericValue().intValue());
	}

	@Test
	public void conditionsAndComparisons() {
		Task task = load(new Code().op(31).op(26).num(1).num(2).op(23).text("ab").text("ab  "),
				new Code().op(30).op(27).num(1).num(2).op(29).op(23).num(3).num(3),
				new Code().op(32).op(26).date(date(2024, 3, 1)).date(date(2024, 2, 1)).text("yes").text("no"),
				new Code().op(219).op(26).num(2).num(1).text("x"),
				new Code().op(219).op(26).num(1).num(2).text("x"));
		assertTrue(eval(task, 1).getBoolValue());
		assertFalse(eval(task, 2).getBoolValue());
		assertEquals("no", eval(task, 3).getText());
		// a conditional expression tells through evaluateBoolean that its condition fails
		assertTrue(task.getExpression(4).hasValue());
		// Expression 5 only swaps the compared numbers, so its condition gives the opposite
		// outcome of expression 4.
		assertFalse(task.getExpression(5).hasValue());
	}

	@Test
	public void textTakenAsABlobReadsBack() {
		// a text an expression gives where a blob is expected is stored with the blob's header
		ExpressionValue blob = load(new Code().text("ab")).getExpression(1).evaluate(FieldType.BLOB);
		// getText strips the header and gives back the two characters, and the header marks the
		// content as ANSI.
		assertEquals("ab", BlobType.getText(blob.getText()));
		assertEquals(BlobType.ansiCode, BlobType.getContentType(blob.getText()));
		// A blob field's default value is such a header with no content.
		assertEquals("", BlobType.getText(Field.getDefaultValueForType(FieldType.BLOB)));
	}

	@Test
	public void aDotNetFieldsEmptyValueHasTheBlobHeader() throws Exception {
		String empty = Field.getDefaultValueForType(FieldType.DOTNET);
		assertEquals(BlobType.ansiCode, BlobType.getContentType(empty));
		// The prefix spans the whole default text, so no content follows the header.
		assertEquals(empty.length(), BlobType.blobPrefixLength(empty));
	}

	@Test
	public void aTextWithASemicolonHasNoBlobContentType() {
		// the text has no blob header: its content type is a null number
		assertTrue(eval(load(new Code().op(160).text("a;b")), 1).getNullFlag());
	}

	@Test
	public void taskFlagTellsATaskOfAComponent() {
		// the component is the first part of the task's ctl_idx
		assertTrue(eval(load("1,0", new Code().op(312)), 1).getBoolValue());
	}

	@Test
	public void nullOperandAndFailedComparison() {
		Task task = load(new Code().op(15).op(175).num(5),
				new Code().op(179).op(175),
				new Code().op(23).op(175).num(5),
				new Code().op(26).op(175).num(5));
		// Under the nullArithmetic="N" setting that load writes, the null operand makes the result
		// of opcode 15 null.
		assertTrue(eval(task, 1).getNullFlag());
		assertTrue(eval(task, 2).getBoolValue());
		ExpressionValue equal = eval(task, 3);
		// An equality test with a null gives a non-null false rather than a null.
		assertFalse(equal.getNullFlag() || equal.getBoolValue());
		// an ordering comparison of a null with a value is an error: the result is a null logical
		ExpressionValue less = eval(task, 4);
		assertEquals(FieldType.BOOLEAN, less.getType());
		assertTrue(less.getNullFlag());
	}
}
