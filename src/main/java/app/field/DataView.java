/*
 * Keeps the client-side copy of a task's records. It parses the server's dvheader and dataview XML
 * into a records table, a deleted-records table and cursor state, and writes a dataview element
 * back into each outgoing request. The current record is tracked three ways: by id, by index and
 * as an object. updateCurrRec moves the current mark from one record object to the next. A move
 * outside the held rows calls fetchChunkFromServer, which executes or queues an event command;
 * setCurrRecByIdx then calls itself again against the enlarged table. anchorRec keeps a pre-edit
 * copy of the current record for cancelEdit, and recovery modes received with the data leave an
 * action in transState for processPendingAction to run.
 */
package app.field;

import app.client.ClientManager;
import app.command.element.CommandFactory;
import app.command.element.ObjectCommand;
import app.command.element.EventCommand;
import app.command.element.RollbackCommand;
import app.command.element.SetTransactionStateCommand;
import app.common.CommonUtils;
import app.common.ExitReason;
import app.common.FieldType;
import app.common.Logger;
import app.common.TransactionState;
import app.data.query.FormControl;
import app.data.query.Property;
import app.data.query.RecordTree;
import app.data.query.TableForm;
import app.data.view.DcValues;
import app.data.view.FieldsTable;
import app.data.view.RecordException;
import app.data.view.RowOperation;
import app.device.xml.XmlParser;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.task.schedule.BaseTask;

import com.prirara.java.elemnts.Holder;

import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.Form;
import com.torrazo.unipaas.management.gui.NodeTree;
import com.torrazo.unipaas.management.gui.ValueFormatter;

import java.util.ArrayList;

/**
 * DataView holds the records of a task that were received from the server, together with the current record and the
 * state needed to fetch further chunks of records.
 */
public class DataView extends app.data.view.DataView implements Refreshable {

	/**
	 * A replica of the current record taken while it was unmodified (saveOriginalRec), so it holds
	 * the values from before the edit. cancelEdit restores from it, getOriginalRec returns it
	 * while its id matches the current record, and setCurrRec and clear drop it.
	 */
	private Record anchorRec;
	/**
	 * Set by markCurrRec, which processDataviewTag calls on the first fill, and by setMarkedRec;
	 * isCurrRecSameAsMarked compares the current record with it, and init clears it.
	 */
	private Record markedRec;

	/**
	 * Both come from the header's "rmpos" attribute "a,b": the part before the comma goes to
	 * rmPosEnd and the rest to rmPosStart, so "3,7" gives rmPosEnd 3 and rmPosStart 7.
	 * hasRecomputedRmField then reads them as a first index and a count.
	 */
	private int rmPosStart;
	private int rmPosEnd;

	/**
	 * Set by checkInvalidate when an invalidate request is older than the last one accepted; while
	 * set, processDataviewTag skips the dataview content. fillData clears it before each parse.
	 */
	private boolean reloadPending;
	private int topRecId;
	/**
	 * When set, setCurrRecByIdx puts back the previous top index while the record suffix event
	 * runs, then restores the top index it had before.
	 */
	private boolean keepCurrent;
	/**
	 * A one-shot flag: buildXml writes trans_cleared="1" once and resets it.
	 */
	private boolean transCleared;
	public boolean forceRefresh;

	/**
	 * Changed only through updateCurrRec. It is null while no record object is resolved, and
	 * getCurrRec then looks the record up again by currRecId.
	 */
	private Record currRec;
	private int dbViewSize;
	/**
	 * The task mode that setSameAs puts back on the task when this view's state is restored into
	 * another view.
	 */
	private char prevTaskMode;
	private long lastFetchTime;
	private boolean changed;
	/**
	 * Number of the expression that evaluateChunkSize evaluates; 0 means there is none.
	 */
	private int chunkSizeExpression;
	/**
	 * 'C' means the client computes the record. A header value of 'H' is kept as 'S' with
	 * hybridCompute set, so a hybrid view does not count as computed by the client.
	 */
	private char computeBy;
	/**
	 * Integer.MIN_VALUE marks an unset id or index. The index can be unset while the id is set,
	 * and getCurrRecIdx then resolves it from the id.
	 */
	private int currRecId;
	private int currRecIdx;
	/**
	 * Sent back by buildXml when the task uses the view cache, and checked there against the
	 * cache's evicted keys.
	 */
	private long dvPosValue;
	private boolean hybridCompute;
	private boolean viewRefreshed;
	/**
	 * Seed for the ids of records created on the client: addNewRecord decrements it before use, so
	 * after low_id="0" new records get -1, -2 and so on.
	 */
	private int lowId;

	/**
	 * Rows read per chunk; evaluateChunkSize keeps it between 1 and 999, falling back to 30.
	 */
	private int chunkSize = 30;
	/**
	 * True until the first fillData ends. processDataviewTag treats that first fill specially for
	 * task level, the marked record and recovery.
	 */
	private boolean atTop = true;
	private boolean hasMainTbl = true;
	/**
	 * Where a received chunk is placed; 'B' means before the held records, which shifts every
	 * stored index (updateIndexesAfterTopInsert). getAttributes resets it to ' ' for each dataview
	 * tag.
	 */
	private char insertAt = ' ';
	/**
	 * Starts at the lowest value, so the first invalidate request is accepted whatever the task's
	 * timestamp.
	 */
	private long lastInvalidateTime = Long.MIN_VALUE;
	/**
	 * Id of the record to locate, from locateFirstRec. getAttributes resets it to 0 for each
	 * dataview tag, and setSameAs positions on it when the task caches its position.
	 */
	private int locateFirst = -1;
	/**
	 * The top index that was in place before the latest setTopRecIdx, which restoreTopRecIdx puts
	 * back. updateIndexesAfterTopInsert and removeRecord shift it like the other indexes.
	 */
	private int baseIdx = Integer.MIN_VALUE;
	/**
	 * 'N' means no pending action; the recovery paths store 'B', 'C', 'S' or 'T' for
	 * processPendingAction to run later.
	 */
	private char transState = 'N';
	/**
	 * '\0' when the last dataview tag carried no recovery attribute; otherwise the attribute's
	 * first letter, of which processDataviewTag handles 'R' and 'T'.
	 */
	private char recoveryMode = '\0';
	private int topIdx = Integer.MIN_VALUE;
	/**
	 * 'M' while it is not yet known whether a field needs syncing, 'Y' once one is found. A scan
	 * that finds none leaves 'M', so the next call scans again.
	 */
	private char fieldSyncState = 'M';

	/**
	 * recs holds the fetched rows in view order; deletedRecs holds removed or deleted records
	 * until buildXml sends them.
	 */
	private RecordsTable recs;
	private RecordsTable deletedRecs;

	/**
	 * The tables are created before init, because init resets the current record and the field
	 * table's fetch state.
	 */
	public DataView(Task task) {
		this.task = task;

		fieldTable = new FieldTable();

		recs = new RecordsTable(true);

		deletedRecs = new RecordsTable(false);

		init();
	}

	/**
	 * Returns true only for the opening dvheader tag, which keeps fillHeaderData's loop reading;
	 * the closing tag or any other tag ends the loop.
	 */
	private boolean processHeaderTag(XmlParser parser, String tag) {
		if (tag == null)
			return false;
		if (tag.equals("dvheader")) {
			Logger.getInstance().logDev("dvheader found", new Object[0]);
			// Attributes are read before the field table loads, because setRmPos passes on the
			// rmpos values just parsed, end first and start second.
			getHeaderAttributes(parser);
			fieldTable.load(this);
			((FieldTable) fieldTable).setRmPos(rmPosEnd, rmPosStart);
			return true;
		}
		if (tag.equals("/dvheader"))
			parser.skipTagEnd();
		return false;
	}

	private void getHeaderAttributes(XmlParser parser) {
		// endContext is the '>' closing the opening tag; the skip of 8 characters moves past the
		// word "dvheader", so the tokens begin with the first attribute.
		int endContext = parser.getXml().indexOf(">", parser.getPosition());
		if (endContext != -1 && endContext < parser.getXml().length()) {
			parser.skip(parser.readText(endContext).indexOf("dvheader") + 8);
			// Split on quotes, the tokens alternate between an attribute name and its value, so
			// the loop steps two at a time.
			ArrayList<String> tokens = XmlParser.splitTokensDefault(parser.readText(endContext), "\"");
			for (int i = 0; i < tokens.size(); i += 2) {
				String attr = tokens.get(i);
				String valueStr = tokens.get(i + 1);
				if (attr.equals("rmpos")) {
					int sepIdx = valueStr.indexOf(",");
					// Without a comma, both positions keep their previous values.
					if (sepIdx > -1) {
						rmPosEnd = Integer.parseInt(valueStr.substring(0, sepIdx));
						sepIdx++;
						rmPosStart = Integer.parseInt(valueStr.substring(sepIdx));
					}
				} else if (attr.equals("compute_by")) {
					if ((computeBy = valueStr.charAt(0)) == 'H') {
						computeBy = 'S';
						hybridCompute = true;
					} else {
						hybridCompute = false;
					}
				} else if (attr.equals("has_main_tbl")) {
					hasMainTbl = XmlParser.toBoolean(valueStr);
				} else if (attr.equals("chunk_size")) {
					chunkSize = XmlParser.parseIntTrimmed(valueStr);
				} else if (attr.equals("chunk_size_expression")) {
					chunkSizeExpression = XmlParser.parseIntTrimmed(valueStr);
				} else {
					Logger.getInstance().logError("Unknown attribute for <dvheader> tag: " + attr);
				}
			}
			// The parser resumes just past the tag's '>'. Without a '>', the position is left
			// unchanged and only an error is logged.
			parser.setPosition(endContext + 1);
			return;
		}
		Logger.getInstance().logError("in DataView.getHeaderAttributes(): out of bounds");
	}

	/**
	 * First character of property 207, or '\0' when the property is missing or empty;
	 * processDataviewTag reads 'P' and 'O' from it during recovery.
	 */
	private char getRecoveryOption() {
		Property prop = task.getProp(207);
		return prop != null && !prop.getValue().isEmpty() ? prop.getValue().charAt(0) : '\0';
	}

	/**
	 * Shared by the constructor and clear. It forgets the current record and the mark, and marks
	 * both ends as not included so the next move fetches. It also unsets the top index, which
	 * moves the old top index into baseIdx.
	 */
	private void init() {
		currRecId = Integer.MIN_VALUE;
		currRecIdx = Integer.MIN_VALUE;
		updateCurrRec((Record) null);
		markedRec = null;
		includesFirst = false;
		includesLast = false;
		forceRefresh = false;
		setTopRecIdx(Integer.MIN_VALUE);
		((FieldTable) fieldTable).setFetchState(false, true);
	}

	/**
	 * Shifts the stored indexes by the number of records that were inserted at the beginning.
	 */
	private void updateIndexesAfterTopInsert() {
		// Example: with currRecIdx 4, topIdx 0 and 10 records inserted at the beginning, the
		// indexes become 14 and 10; unset indexes stay unset.
		if (insertAt == 'B') {
			int insertedCount = recs.getInsertedRecsCount();
			int idx = this.currRecIdx;
			if (idx != Integer.MIN_VALUE) {
				this.currRecIdx = idx + insertedCount;
			}
			int top = topIdx;
			if (top != Integer.MIN_VALUE) {
				topIdx = top + insertedCount;
			}
			int base = baseIdx;
			if (base != Integer.MIN_VALUE) {
				baseIdx = base + insertedCount;
			}
		}
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public int getCurrRecPosition() {
		return peekCurrRec().getPosition();
	}

	public int getCurrRecId() {
		return currRecId;
	}

	public int getDbViewSize() {
		return dbViewSize;
	}

	public long getDvPosValue() {
		return dvPosValue;
	}

	public boolean isAtTop() {
		return atTop;
	}

	public Record getFirstRecord() {
		return recs.getRecByIdx(0);
	}

	protected TableForm getTableForm() {
		return (TableForm) task.getForm();
	}

	public boolean isViewRefreshed() {
		return viewRefreshed;
	}

	public Record getLastRecord() {
		RecordsTable records = recs;
		return records.getRecByIdx(records.getSize() - 1);
	}

	public int getLocateFirst() {
		return locateFirst;
	}

	public NodeTree getTree() {
		return tree;
	}

	public RecordsTable getDeletedRecs() {
		return deletedRecs;
	}

	/**
	 * Returns the anchor only while it still belongs to the current record; after a move to
	 * another record it returns the current record itself.
	 */
	public Record getOriginalRec() {
		Record origRec = anchorRec;
		if (origRec != null && origRec.getId() == peekCurrRec().getId()) {
			return anchorRec;
		}
		return peekCurrRec();
	}

	public Record getMarkedRec() {
		return markedRec;
	}

	public int getRmPosStart() {
		return rmPosStart;
	}

	public int getRmPosEnd() {
		return rmPosEnd;
	}

	protected Record getServerCurrRec() {
		return recs.getServerCurrRec();
	}

	/**
	 * An interactive task asks its recovery handler for an action, lets handle replace it through
	 * the holder, and applies it with performRecovery; it then stops execution and drains pending
	 * events. Any other task is stopped, and if stop did not take, internal event 14 exits it with
	 * an error reason.
	 */
	public void handleRecovery() {
		if (getTask().isInteractive()) {
			char action = getTask().getRecoveryHandler().getAction(true);
			Holder holder = new Holder<>(action);
			getTask().getRecoveryHandler().handle(holder);
			performRecovery(((Character) holder.value).charValue());
			ClientManager.getInstance().getEventPump().setStopExecution(true);
			ClientManager.getInstance().processEvents();
		} else {
			getTask().stop();
			if (!getTask().isStopped()) {
				ClientManager.getInstance().getEventPump().handleInternalEventWithReason(getTask(), 14, ExitReason.EXIT_DUE_TO_ERROR);
			}
		}
	}

	protected boolean isRollbackRecovery() {
		return recoveryMode == 'R' && getTask().isRecoveryActive();
	}

	public boolean isMarkedRecNull() {
		return markedRec == null;
	}

	public int getDeletedRecsCount() {
		return deletedRecs.getSize();
	}

	/**
	 * Outside mode 'C', an unflagged view is flagged empty when property 463 checks true; in mode
	 * 'C', a flagged view is unflagged. Other combinations leave the flag as it is.
	 */
	public void checkEmptyDataview() {
		if (!isEmptyDataview() && ((Task) task).getMode() != 'C') {
			if (task.checkProp(463, true)) {
				setEmptyDataview(true);
			}
		} else if (((Task) task).getMode() == 'C' && isEmptyDataview()) {
			setEmptyDataview(false);
		}
	}

	/**
	 * rmPosStart is passed as the first field index and rmPosEnd as the count.
	 */
	public boolean hasRecomputedRmField() {
		return hasRecomputedField(rmPosStart, rmPosEnd);
	}

	/**
	 * Executes the action that was left pending after a recovery from the server.
	 */
	public void processPendingAction() {
		// Nothing runs while the task is aborting, and transState then stays as it is.
		if (!this.task.isAborting()) {
			char action = transState;
			boolean stopExecution = ClientManager.getInstance().getEventPump().isStopExecution();
			// The pending action is reset before any event runs, so an event that reaches this
			// method again finds 'N'.
			transState = 'N';
			// The stop flag is lowered and the in-task-flow flag cleared so the internal events
			// below can run; both are put back afterwards.
			if (stopExecution) {
				ClientManager.getInstance().getEventPump().setStopExecution(false);
			}
			boolean inTaskFlow = ((Task) this.task).isInTaskFlow();
			if (inTaskFlow) {
				((Task) this.task).setInTaskFlow(false);
			}
			// 'B' moves the table view, and 'C' restores the record and raises event 33. 'S'
			// raises event 70 with events suspended, and 'T' enables and raises action 72, then
			// caches the view. 'N' only restores the saved stop flag.
			if (action != 'B') {
				if (action != 'C') {
					if (action != 'S') {
						if (action != 'T') {
							ClientManager.getInstance().getEventPump().setStopExecution(stopExecution);
						} else {
							this.task.getActionManager().enable(72, true);
							ClientManager.getInstance().getEventPump().handleInternalEvent(this.task, 72);
							getTask().getDvCache().store(replicate());
						}
					} else {
						getTask().setSuspendEvents(true);
						ClientManager.getInstance().getEventPump().handleInternalEvent(this.task, 70);
						getTask().setSuspendEvents(false);
					}
				} else {
					((Record) this.task.getDataView().getCurrRec()).resetToOriginal();
					// After the record is restored, a copy of the view goes to the task's view
					// cache.
					getTask().getDvCache().store(replicate());
					// A lone record in create mode is turned back into a fresh insert, and the
					// anchor is made to match it.
					if (getSize() == 1 && this.task.getMode() == 'C') {
						peekCurrRec().clearModified();
						peekCurrRec().clearHistory();
						peekCurrRec().setMode(RowOperation.INSERT);
						peekCurrRec().markNew();
						anchorRec.setSameAs(peekCurrRec(), false);
					}
					// Focus returns to the form's last focused control only when the task has no
					// subform control and that control belongs to this task.
					if (this.task.getSubformCtrl() == null) {
						ControlBase lastCtrl = ((TableForm) this.task.getForm()).getLastFocus();
						if (lastCtrl != null) {
							BaseTask ctrlTask = lastCtrl.getForm().getTask();
							BaseTask baseTask = this.task;
							if (ctrlTask == baseTask) {
								baseTask.setCurrentWindow(((TableForm) baseTask.getForm()).getLastFocus());
							}
						}
					}
					ClientManager.getInstance().getEventPump().handleInternalEventWithReason(getTask(), 33, ExitReason.CANCEL_WITH_NO_ROLLBACK);
				}
			} else {
				((TableForm) this.task.getForm()).moveInView('T', 'B');
			}
			if (inTaskFlow) {
				((Task) this.task).setInTaskFlow(true);
			}
			// Any real action ends with execution stopped; the second argument is false only for
			// 'T'.
			if (action != 'N') {
				ClientManager.getInstance().getEventPump().setStopExecutionWithFlag(true, action != 'T');
			}
		}
	}

	public void removeCurrRec() {
		TableForm form = (TableForm) task.getForm();
		// stored is false only for a record in INSERT mode; it decides both the deleted-list
		// handling and the write below.
		boolean deleted, stored = peekCurrRec().getMode() != RowOperation.INSERT;
		// A new record that is not under a 'P' level transaction is just taken out of the deleted
		// list; any other record is marked DELETE and put in the deleted list, to be written.
		if (!stored && !getTask().checkTransLevel('P')) {
			this.deletedRecs.removeRecord(peekCurrRec());
			deleted = false;
		} else {
			peekCurrRec().clearHistory();
			peekCurrRec().setMode(RowOperation.DELETE);
			this.deletedRecs.addRecord(peekCurrRec());
			deleted = true;
		}
		// The record is flagged removed and then taken out at the current index, so currRecIdx
		// must be resolved at this point.
		peekCurrRec().markRemoved();
		recs.removeRecByIdx(currRecIdx);
		setChanged(true);
		// While the task is initializing, emptying the view does not change the empty flag.
		if (isEmpty() && !((Task) task).isInitializing()) {
			checkEmptyDataview();
		}
		// The next current index comes from the tree's neighbour node when there is a tree.
		// Otherwise a deleted record gives the same index, which now holds the following record,
		// and a new record gives the one before. Example: removing index 3 gives 3 for a deleted
		// record and 2 for a new one, while index 0 stays 0.
		int newIdx = getNewCurrRecIdx(deleted);
		NodeTree nodeTree = tree;
		if (nodeTree != null) {
			// the node of the removed record leaves the tree; a node without neighbours leaves the view empty
			nodeTree.deleteNode(form.getCurrentRow());
			if (newIdx == -1) {
				reset();
			}
		}
		// a local view writes a stored record's deletion before a move past its last record reads the next chunk
		if (stored && getTask().getDataController().isUseDataView())
			getTask().writeChangedRecord();
		try {
			// keeps the catch clause legal, the exception is thrown without being declared
			if (false) {
				throw (RecordException) null;
			}
			// Screen mode moves the current record directly and table mode moves the table's row;
			// neither runs the record suffix.
			if (form.isScreenMode()) {
				setCurrRecByIdx(newIdx, false, false, true, Integer.MIN_VALUE);
			} else {
				form.setCurrRow(newIdx, false, true);
			}
		} catch (RecordException e) {
			// With a tree and no record at the new index, the stale node is dropped. Otherwise the
			// previous row is tried, or the same index when the view is flagged empty, and if that
			// fails too the position is reset.
			if (tree != null && e.isNoRecord()) {
				((RecordTree) tree).removeNode(newIdx);
			} else {
				try {
					if (false) {
						throw (RecordException) null;
					}
					int idx = !isEmptyDataview() ? form.getPrevRowIndex(newIdx) : newIdx;
					if (form.isScreenMode()) {
						setCurrRecByIdx(idx, false, false, true, Integer.MIN_VALUE);
					} else {
						form.setCurrRow(idx, false, true);
					}
				} catch (RecordException e2) {
					reset();
				}
			}
		}
	}

	/**
	 * Cloning is tried first; if it is refused, a new view is built and copyTo shares every field
	 * of this one. Either way the copy gets its own replica of the records and is positioned on
	 * the first record, with the mark and anchor being that same record object and the top index
	 * unset.
	 */
	public DataView replicate() {
		DataView copy;
		try {
			copy = (DataView) clone();
		} catch (CloneNotSupportedException e) {
			copy = new DataView(getTask());
			copyTo(copy);
		}
		copy.currRecId = (copy.recs = recs.replicate()).getRecByIdx(0).getId();
		copy.currRecIdx = 0;
		copy.updateCurrRec(copy.recs.getRecByIdx(0));
		copy.markedRec = copy.recs.getRecByIdx(0);
		copy.anchorRec = copy.recs.getRecByIdx(0);
		copy.setTopRecIdx(Integer.MIN_VALUE);
		NodeTree nodeTree = tree;
		if (nodeTree != null) {
			copy.tree = ((RecordTree) nodeTree).copy();
		}
		return copy;
	}

	public void setPrevTaskMode(char prevTaskMode) {
		this.prevTaskMode = prevTaskMode;
	}

	/**
	 * Both ends are marked included, so an empty table counts as empty and a move to the first
	 * record does not fetch.
	 */
	public void reset() {
		currRecId = Integer.MIN_VALUE;
		currRecIdx = Integer.MIN_VALUE;
		updateCurrRec((Record) null);
		setTopRecIdx(Integer.MIN_VALUE);
		setIncludesFirst(true);
		setIncludesLast(true);
	}

	@Override
	public void fillHeaderData() {
		XmlParser parser = ClientManager.getInstance().getXmlReader();
		// Reads tags until processHeaderTag returns false, that is, until a tag other than
		// dvheader.
		while (processHeaderTag(parser, parser.readTagName())) {
		}
	}

	public void clearAtTop() {
		atTop = false;
	}

	/**
	 * Undoes the latest setTopRecIdx by putting back the top index saved in baseIdx.
	 */
	public void restoreTopRecIdx() {
		topIdx = baseIdx;
	}

	/**
	 * Copies only an unmodified record, so repeated calls during an edit keep the values from
	 * before the edit.
	 */
	public void saveOriginalRec() {
		if (!peekCurrRec().isModified()) {
			anchorRec = peekCurrRec().replicate();
		}
	}

	/**
	 * The table is invalidated only when the flag actually changes.
	 */
	public void setIncludesFirst(boolean value) {
		boolean prevValue = includesFirst;
		includesFirst = value;
		if (value != prevValue) {
			Form form = task.getForm();
			if (form != null) {
				((TableForm) form).invalidateTable();
			}
		}
	}

	void setLastFetchTime() {
		lastFetchTime = CommonUtils.getTimestamp();
	}

	public void setIncludesLast(boolean includesLast) {
		this.includesLast = includesLast;
	}

	public void markCurrRec() {
		markedRec = peekCurrRec();
	}

	public void setTransCleared() {
		transCleared = true;
	}

	public void setKeepCurrent(boolean keepCurrent) {
		this.keepCurrent = keepCurrent;
	}

	public void invalidateFields() {
		((FieldTable) fieldTable).invalidate();
	}

	protected void resetRecs() {
		recs.refresh();
	}

	/** Drops the records held, so that they are read again. */
	@Override
	public void refresh() {
		resetRecs();
	}

	public void setDbViewSize(int dbViewSize) {
		this.dbViewSize = dbViewSize;
	}

	/**
	 * A view is empty only when it holds both ends and no records; a partial view with no rows
	 * held is not empty, since more can be fetched.
	 */
	@Override
	public boolean isEmpty() {
		if (includesFirst && includesLast) {
			RecordsTable records = recs;
			if (records == null || records.getSize() == 0) {
				return true;
			}
		}
		return false;
	}

	public Record peekCurrRec() {
		return currRec;
	}

	public boolean isHybridCompute() {
		return hybridCompute;
	}

	/**
	 * Expects at most one deleted record and returns it, or null when there is none.
	 */
	public Record getDeletedRec() {
		Record rec;
		if (deletedRecs.getSize() > 0) {
			CommonUtils.assertTrue(deletedRecs.getSize() == 1);
			rec = deletedRecs.getRecByIdx(0);
		} else {
			rec = null;
		}
		return rec;
	}

	public boolean hasMainTable() {
		return hasMainTbl;
	}

	public void addCurrToDeletedAsNew() {
		addCurrToDeleted(true);
	}

	public void addFirstRecord() {
		// Adds a record with id 0 at index 0, without suffix and without computing; it is an
		// insert in create mode and a plain row otherwise.
		addRecord(false, true, true, 0, getTask().getMode() == 'C' ? RowOperation.INSERT : RowOperation.NONE);
	}

	public Record getCurrRecCopy() {
		return peekCurrRec().replicate();
	}

	/**
	 * Sets the chunk size from the chunk size expression, or from the form's mode when there is no expression.
	 */
	public void evaluateChunkSize() {
		Task baseTask = (Task) this.task;
		// Example: an expression result of 0 or less gives 30, 1500 gives 999 and 50 stays 50.
		// Without an expression, screen mode reads one record per chunk and a table reads 30; with
		// no form, the size stays 1.
		chunkSize = 1;
		if (chunkSizeExpression != 0) {
			Holder wasEvaluated = new Holder<>(false);
			// The result is formatted as a number with an empty picture and trimmed before it is
			// parsed.
			String result = baseTask.evaluateExpression(chunkSizeExpression, FieldType.NUMERIC, null, false, FieldType.NONE, true, wasEvaluated);
			int size = Integer.parseInt(ValueFormatter.getInstance()
					.format(result, "", FieldType.NUMERIC, 0, false).trim());
			chunkSize = size;
			if (size <= 0) {
				chunkSize = 30;
			} else if (size > 999) {
				chunkSize = 999;
			}
		} else if (baseTask.getForm() != null) {
			if (((TableForm) baseTask.getForm()).isScreenMode()) {
				chunkSize = 1;
			} else {
				chunkSize = 30;
			}
		}
	}

	public void clear() {
		// Clears the records, the deleted records and the anchor, and invalidates the table; init
		// then resets the position, the mark and the fetch state.
		recs.clear();
		anchorRec = null;
		if ((TableForm) task.getForm() != null) {
			((TableForm) task.getForm()).invalidateTable();
		}
		deletedRecs.clear();
		init();
	}

	public boolean isComputeByClient() {
		return computeBy == 'C';
	}

	public void computeCurrRec() {
		// When subforms need a refresh and refreshSubforms returns true, the record is not
		// computed here; otherwise computeValues runs as for a server-sent record.
		if (getTask().hasSubformsToRefresh(true)) {
			if (!getTask().refreshSubforms(true)) {
				computeValues(true, false);
			}
		} else {
			computeValues(true, false);
		}
	}

	public void fillData() {
		// reloadPending is cleared first, so only this message's invalidate request decides
		// whether its content is skipped; atTop is cleared after the first fill.
		reloadPending = false;
		XmlParser parser = ClientManager.getInstance().getXmlReader();
		while (processDataviewTag(parser, parser.readTagName())) {
		}
		clearAtTop();
	}

	public boolean isChanged() {
		return changed;
	}

	private boolean processDataviewTag(XmlParser parser, String tag) {
		TableForm form = (TableForm) task.getForm();
		boolean stopExecution = false;
		// Returns true only after an opening dataview tag, so fillData keeps reading; the closing
		// tag and any other tag end the loop.
		if (tag == null) {
			return false;
		}
		if (tag.equals("dataview")) {
			// getAttributes may clear the whole view (an accepted invalidate) or set reloadPending
			// (a stale one) before the content is read.
			boolean invalidate = getAttributes(parser);
			if (reloadPending) {
				// Stale content is skipped by jumping past "</dataview>", whose 11 characters are
				// added to the index found.
				parser.setPosition(parser.getXml().indexOf("</dataview>", parser.getPosition()) + 11);
			} else {
				// The order follows the message: execution stack entries first, then dc_vals
				// elements, then the records, each reader stopping at the first tag it does not
				// handle.
				fillExecStack(parser);
				parseDcValues(parser);
				if (invalidate && form != null) {
					form.invalidateTable();
				}
				// The records table reads the rows, placing them according to insertAt, and
				// returns the refresh type.
				char refreshType = recs.fillData(this, this.insertAt);
				if (form != null) {
					// Rows added before the held ones shift every row, so the table is
					// invalidated.
					if (this.insertAt == 'B' && (invalidate || recs.getInsertedRecsCount() > 0)) {
						form.invalidateTable();
					}
					form.setRefreshAll(false);
					if (invalidate) {
						NodeTree nodeTree = tree;
						if (nodeTree != null) {
							nodeTree.clear();
						}
					}
				}
				// A record that is still computing turns a refresh type of 'N' into 'C', and an
				// invalidated view always gets 'F'.
				if (peekCurrRec() != null && peekCurrRec().isComputing() && refreshType == 'N') {
					refreshType = 'C';
				}
				if (invalidate) {
					refreshType = 'F';
					if (task.isSubForm()) {
						getTask().setInvalidated(true);
					}
				}
				task.setRefreshType(refreshType);
				// Indexes are shifted before the server's current record id is read, so they match
				// the enlarged table.
				updateIndexesAfterTopInsert();
				int newCurrRecId = recs.getInitialCurrRecId();
				// The server's current record is taken when there is no recovery, or on the first
				// fill. On that first fill without recovery, a task level of '\0' or 'T' becomes
				// 'T'.
				if (newCurrRecId != Integer.MIN_VALUE && (recoveryMode == '\0' || atTop)) {
					if (atTop && recoveryMode == '\0' && (task.getLevel() == '\0' || task.getLevel() == 'T')) {
						task.setLevel('T');
					}
					((FieldTable) fieldTable).setFetchState(true, false);
					// A new current record is computed only after the first fill, and the anchor
					// copies it; the same record only has its fields invalidated.
					if (newCurrRecId != currRecId) {
						setCurrRec(newCurrRecId, !atTop);
						anchorRec = getCurrRec().replicate();
						if (atTop) {
							invalidateFields();
						}
						if (task.getForm() != null) {
							((TableForm) task.getForm()).updateGuiCurrentRow();
						}
					} else {
						invalidateFields();
					}
				} else if (invalidate && recs.getSize() > 0) {
					if (form != null && !form.isScreenMode()) {
						((FieldTable) fieldTable).setFetchState(true, false);
						setTopRecIdx(0);
						if (task.getForm() != null) {
							((TableForm) task.getForm()).setTableTopIndex();
						}
						try {
							if (false) {
								throw (RecordException) null;
							}
							setCurrRecByIdx(0, false, true, true, 0);
							if (task.getForm() != null && tree == null) {
								((TableForm) task.getForm()).updateGuiCurrentRow();
							}
						} catch (RecordException e) {
						}
						// A subform at level 'C' without a tree is refreshed after the move.
						if (task.getLevel() == 'C' && task.getSubformCtrl() != null && tree == null) {
							task.getSubformCtrl().refreshIfNeeded(true);
						}
					} else {
						try {
							if (false) {
								throw (RecordException) null;
							}
							setCurrRecByIdx(0, false, true, false, 0);
						} catch (RecordException e) {
						}
					}
					saveOriginalRec();
					((FieldTable) fieldTable).setFetchState(true, true);
				}
				// The first fill marks the record it starts on.
				if (atTop) {
					markCurrRec();
				}
				if (task.isSubForm() & invalidate) {
					task.getForm().getParentControl().setRefreshRequired(true);
				}
				// Without recovery, an open transaction of type 'T' on a task that is not closing
				// sets the level to 'R'.
				if (recoveryMode == '\0') {
					if (getTask().hasTransaction('T') && !getTask().isClosing()) {
						task.setLevel('R');
					}
				} else {
					// Mode 'T' applies the option through performRecovery and stops, and any mode
					// other than 'R' only stops. Mode 'R' sets a rollback: option 'P' on an
					// interactive task outside mode 'D' re-applies the record's operation, takes a
					// new anchor and leaves 'C' pending. Any option but 'P' and 'O' sets level 'T'
					// and leaves 'T' pending.
					char option = getRecoveryOption();
					char mode = recoveryMode;
					if (mode != 'R') {
						if (mode == 'T') {
							performRecovery(option);
						}
						stopExecution = true;
					} else {
						getTask().getRecoveryHandler().setRollbackType(RollbackCommand.RollbackType.ROLLBACK);
						if (option == 'P') {
							if (task.getMode() != 'D' && task.isInteractive()) {
								getTask().setTransactionAction('R');
								peekCurrRec().applyOperation(peekCurrRec().getMode());
								peekCurrRec().clearModified();
								anchorRec = peekCurrRec().replicate();
								transState = 'C';
								stopExecution = true;
							}
						} else {
							if (option != 'O') {
								task.setLevel('T');
								transState = 'T';
								getTask().setTransactionAction('R');
							}
							stopExecution = true;
						}
					}
					if (stopExecution) {
						ClientManager.getInstance().getEventPump().setStopExecution(true);
					}
				}
			}
			return true;
		}
		if (tag.equals("/dataview")) {
			// At the closing tag, a complete view with no rows forgets its current record and top
			// index.
			if (includesFirst && includesLast && isEmpty()) {
				currRecId = Integer.MIN_VALUE;
				currRecIdx = Integer.MIN_VALUE;
				updateCurrRec((Record) null);
				setTopRecIdx(Integer.MIN_VALUE);
			}
			parser.skipTagEnd();
		}
		return false;
	}

	private void updateCurrRec(Record rec) {
		Record prevRec = currRec;
		// The old record loses its current mark when it is replaced or cleared; the new record
		// gains the mark.
		if (prevRec != null && prevRec != rec) {
			prevRec.clearCurrent();
		}
		// Every change of currRec passes through here, including the temporary swap in
		// computeValues.
		currRec = rec;
		if (rec != null) {
			rec.markCurrent();
		}
	}

	private int getNewCurrRecIdx(boolean deleted) {
		NodeTree nodeTree = tree;
		int idx;
		// With a tree, the neighbour node decides, and the flag passes on whether the record was
		// deleted.
		if (nodeTree != null) {
			idx = nodeTree.indexOfNeighbor(deleted);
		} else if (deleted) {
			idx = currRecIdx;
		} else {
			idx = currRecIdx;
			if (idx > 0) {
				idx--;
			}
		}
		return idx;
	}

	public Record getRecById(int id) {
		return recs.getRecById(id);
	}

	void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	@Override
	public int getSize() {
		return recs.getSize();
	}

	@Override
	public int getTopRecIdx() {
		return topIdx;
	}

	public void setLocateFirst(int locateFirst) {
		this.locateFirst = locateFirst;
	}

	private void performRecovery(char option) {
		// Option 'P' keeps the transaction open at level 'R' and re-applies the record's
		// operation; after the first fill it also invalidates the fields and leaves 'B' pending.
		// Any option other than 'P' and 'O' opens the transaction at level 'T' and leaves 'S'
		// pending. 'O' changes nothing.
		if (option == 'P') {
			task.setLevel('R');
			getTask().setTransactionOpened(true);
			getTask().setTransactionAction('T');
			peekCurrRec().applyOperation(peekCurrRec().getMode());
			if (!atTop) {
				invalidateFields();
				transState = 'B';
			}
		} else if (option != 'O') {
			task.setLevel('T');
			transState = 'S';
			getTask().setTransactionAction('T');
			getTask().setTransactionOpened(true);
		}
	}

	public boolean recExistsByIdx(int idx) {
		// For an empty table lastIdx is -1, so no index exists.
		int lastIdx = recs.getSize() - 1;
		return idx >= 0 && idx <= lastIdx;
	}

	public boolean recExistsById(int id) {
		return recs.getRecById(id) != null;
	}

	@Override
	public FieldTable getFieldsTab() {
		return (FieldTable) fieldTable;
	}

	public boolean hasRecordWithId(int id) {
		return recs.getRecById(id) != null;
	}

	private boolean getAttributes(XmlParser parser) {
		// recoveryMode, insertAt and locateFirst are reset for each dataview tag, so a value the
		// tag does not repeat does not carry over.
		recoveryMode = '\0';
		int endContext = parser.getXml().indexOf(">", parser.getPosition());
		if (endContext != -1 && endContext < parser.getXml().length()) {
			parser.skip(parser.readText(endContext).indexOf("dataview") + 8);
			ArrayList<String> tokens = XmlParser.splitTokensDefault(parser.readText(endContext), "\"");
			this.insertAt = ' ';
			// Invalidate is handled before the loop, because the clear it may run resets the
			// inclusion flags through init; flags set later in the same tag survive.
			boolean invalidate = checkInvalidate(tokens);
			// A data source that is not ready unflags the empty view.
			if (!getTask().getDataSource().isReady()) {
				setEmptyDataview(false);
			}
			locateFirst = 0;
			for (int i = 0; i < tokens.size(); i += 2) {
				String attr = tokens.get(i);
				String valueStr = tokens.get(i + 1);
				if (attr.equals("insert_at")) {
					this.insertAt = valueStr.charAt(0);
				} else if (attr.equals("include_first")) {
					setIncludesFirst(XmlParser.toBoolean(valueStr));
				} else if (attr.equals("include_last")) {
					setIncludesLast(XmlParser.toBoolean(valueStr));
				} else if (attr.equals("isonewaykey")) {
					setForceRefresh(XmlParser.toBoolean(valueStr));
				} else if (attr.equals("dbviewsize")) {
					setDbViewSize(XmlParser.parseIntTrimmed(valueStr));
				} else if (!attr.equals("invalidate")) {
					if (attr.equals("top_rec_id")) {
						topRecId = Integer.parseInt(valueStr);
					} else if (attr.equals("taskmode")) {
						// The original mode is taken only when it is unset (' ') or the view is
						// invalidated; property 197 always gets the value.
						if (task.getOriginalMode() == ' ' || invalidate) {
							task.setOriginalMode(valueStr);
						}
						task.setProp(197, valueStr);
					} else if (attr.equals("EmptyDataview")) {
						setEmptyDataview(true);
					} else if (!attr.equals("taskid")) {
						if (attr.equals("low_id")) {
							lowId = Integer.parseInt(valueStr);
						} else if (attr.equals("trans_stat")) {
							// 'C' queues a closed-state command and marks the transaction not
							// opened, 'O' queues an open-state command, and other letters are
							// ignored.
							char transStat = valueStr.charAt(0);
							if (transStat != 'C') {
								if (transStat == 'O') {
									SetTransactionStateCommand cmd = CommandFactory.createSetTransactionState(getTask().getTaskId(), true);
									getTask().getCommandQueue().add(cmd);
								}
							} else {
								SetTransactionStateCommand cmd = CommandFactory.createSetTransactionState(getTask().getTaskId(), false);
								getTask().getCommandQueue().add(cmd);
								getTask().setTransactionOpened(false);
							}
						} else if (attr.equals("recovery")) {
							// A recovery ends the task's initialization before the task prepares
							// for it; the mode letter is handled later in processDataviewTag.
							if (((Task) task).isInitializing()) {
								getTask().setInitializing(false);
							}
							getTask().prepareRecovery();
							recoveryMode = valueStr.charAt(0);
						} else if (attr.equals("dvPosValue")) {
							dvPosValue = Long.parseLong(valueStr);
						} else if (attr.equals("locateFirstRec")) {
							locateFirst = Integer.parseInt(valueStr);
						} else if (attr.equals("offset")) {
							getTask().offset.value = Integer.parseInt(valueStr);
						} else if (attr.equals("userSort")) {
							((TableForm) task.getForm()).setSorting(XmlParser.toBoolean(valueStr));
						} else {
							Logger.getInstance().logError("Unknown attribute for <dataview> tag: " + attr);
						}
					}
				}
			}
			parser.setPosition(endContext + 1);
			return invalidate;
		}
		Logger.getInstance().logError("in DataView.getAttributes(): out of bounds");
		return false;
	}

	public void insertRecord(Record rec) {
		// The inserted count is zeroed first, so the index shift below counts only this insert.
		recs.setInsertedRecsCount(0);
		recs.insertRecord(insertAt, rec);
		updateIndexesAfterTopInsert();
	}

	@Override
	public Task getTask() {
		CommonUtils.assertTrue(task instanceof Task);
		return (Task) task;
	}

	public boolean deletedRecExists(int id) {
		return deletedRecs.getRecById(id) != null;
	}

	private void parseDcValues(XmlParser parser) {
		DcValuesReader dcValuesBuilder = new DcValuesReader();
		// Reads dc_vals elements one after another and stops at the first other tag; one that
		// cannot be built is logged with its starting position and skipped.
		for (String tag = parser.readTagName(); tag != null && tag.equals("dc_vals"); tag = parser.readTagName()) {
			int pos = parser.getPosition();
			dcValuesBuilder.setXml(parser.readElement());
			DcValues dcValues = dcValuesBuilder.newDcValues();
			if (dcValues != null) {
				addDcValues(dcValues);
			} else {
				Logger.getInstance().logError("Error while parsing DC values at position " + pos);
			}
		}
	}

	private void fillInnerExecStack(XmlParser parser) {
		// The entry is a self-closing tag: endContext is its "/>", the skip of 14 characters
		// passes the word "execstackentry", and missing attributes default to "" and 0.
		int endContext = parser.getXml().indexOf("/>", parser.getPosition());
		if (endContext != -1 && endContext < parser.getXml().length()) {
			parser.skip(parser.readText(endContext).indexOf("execstackentry") + 14);
			ArrayList<String> tokens = XmlParser.splitTokensDefault(parser.readText(endContext), "\"");
			String taskId = "";
			String handlerId = "";
			int operIdx = 0;
			for (int i = 0; i < tokens.size(); i += 2) {
				String attr = tokens.get(i);
				String valueStr = tokens.get(i + 1);
				if (attr.equals("taskid")) {
					taskId = valueStr;
				} else if (attr.equals("handlerid")) {
					handlerId = valueStr;
				} else if (attr.equals("operidx")) {
					operIdx = XmlParser.parseIntTrimmed(valueStr);
				}
			}
			ClientManager.getInstance().getEventPump().pushExecStack(taskId, handlerId, operIdx);
			// Moves past the two characters of "/>".
			endContext += 2;
			parser.setPosition(endContext);
		} else {
			Logger.getInstance().logError("in DataView.fillInnerExecStack() out of bounds");
		}
	}

	public void addDcValues(DcValues dcValues) {
		dcValsCollection.put(dcValues.getIndex(), dcValues);
	}

	/**
	 * Clears the dataview when the server asks to invalidate it and the request is not older than the last
	 * invalidation; an older request marks the dataview content to be skipped.
	 */
	private boolean checkInvalidate(ArrayList tokens) {
		// Example: with lastInvalidateTime 1000, a task timestamp of 900 sets reloadPending and
		// returns false, while 1200 clears the view, stores 1200 and returns true. Only the first
		// invalidate token counts, and a false value returns false without changing anything.
		long time = ((Task) task).getTimestamp().getTime();
		for (int i = 0; i < tokens.size(); i += 2) {
			if (((String) tokens.get(i)).equals("invalidate")) {
				if (XmlParser.toBoolean((String) tokens.get(i + 1))) {
					if (time >= lastInvalidateTime) {
						lastInvalidateTime = time;
						clear();
						return true;
					}
					reloadPending = true;
				}
				return false;
			}
		}
		return false;
	}

	public FieldDefinition getFieldByName(String fieldName) {
		FieldsTable fieldsTable = fieldTable;
		if (fieldsTable != null) {
			return (FieldDefinition) fieldsTable.getFieldByName(fieldName);
		}
		Logger.getInstance().logError("in DataView.getField(String): There is no fieldsTab object");
		return null;
	}

	public void buildXml(StringBuilder message) {
		// The element carries, in order, its attributes, the one-shot range, locate and sort
		// blocks, cache and dc_vals removals, the deleted records and the current record.
		String taskId = this.task.getTaskId();
		int taskLevel = this.task.getTaskDepth();
		Task parentTask = (Task) getTask().getParentTask();
		String parentTaskId;
		if (parentTask == null || parentTask.isMainProgram()) { // a root task (the main program) has no parent
			parentTaskId = "-99999";
		} else {
			parentTaskId = parentTask.getTaskId();
		}
		message.append("\n      <dataview taskid=\"" + taskId + "\"");
		message.append(" tasklevel=\"" + taskLevel + "\"");
		// For a main program as caller, the id of the program at its control index is sent; with
		// no caller, "0" is sent.
		Task callingTask = getTask().getCallingTask();
		String callingTaskId;
		if (callingTask != null) {
			if (callingTask.isMainProgram()) {
				int ctlIdx = callingTask.getCtlIdx();
				callingTaskId = DataManager.getInstance().getProgram(ctlIdx).getTaskId();
			} else {
				callingTaskId = callingTask.getTaskId();
			}
		} else {
			callingTaskId = "0";
		}
		// The full element is written only when a current record id is set; otherwise only the
		// invoker ids go out, plus the empty flag when there is a tree.
		if (currRecId > Integer.MIN_VALUE) {
			if (peekCurrRec() != null) {
				message.append(" curr_rec=\"" + currRecId + "\"");
			}
			message.append(" taskmode=\"" + this.task.getMode() + "\"");
			if (transCleared) {
				message.append(" trans_cleared=\"1\"");
				transCleared = false;
			}
			message.append(" invokerid=\"" + parentTaskId + "," + callingTaskId + "\"");
			if (getTask().usesDvCache()) {
				message.append(" dvPosValue=\"" + dvPosValue + "\"");
			}
			message.append(" loop_counter=\"" + getTask().getLoopCounter() + "\"");
			if (this.task.isSubForm()) {
				ControlBase subformCtrl = (FormControl) this.task.getForm().getParentControl();
				if (!subformCtrl.isVisible() && !subformCtrl.getPropFlag(472, false)) {
					message.append(" visible=\"0\"");
				}
			}
			if (!this.task.isInteractive()) {
				message.append(" task_counter=\"" + getTask().getCounter() + "\"");
			}
			BaseTask baseTask = this.task;
			// Property 446 adds the ids of the last and first held records.
			if (baseTask != null && baseTask.checkProp(446, false)) {
				message.append(" lastRecIdx=\"" + recs.getRecByIdx(getSize() - 1).getId() + "\"");
				message.append(" oldFirstRecIdx=\"" + recs.getRecByIdx(0).getId() + "\"");
			}
			if (this.task.isInteractive()) {
				TableForm form = (TableForm) this.task.getForm();
				// currRecPosInForm is sent only for forms with more than one page.
				if (form != null && form.getPages() > 1) {
					message.append(" currRecPosInForm=\"" + form.getRelativeCurrRow() + "\"");
				}
			}
			message.append(">");
			// Ranges, locates and sorts are sent once. A reset flag is cleared after it is
			// written, and the range and locate lists are cleared and set to null; a reset without
			// a list is closed with "/>".
			if (getTask().isRangeReset() || getTask().getRanges() != null) {
				message.append("\n   <ranges");
				if (getTask().isRangeReset()) {
					message.append(" rangeReset=\"1\"");
					getTask().setRangeReset(false);
				}
				if (getTask().getRanges() != null) {
					getTask().buildRangeXml(message, getTask().getRanges(), false);
					getTask().getRanges().clear();
					getTask().setRanges((ArrayList) null);
				} else {
					message.append("/>");
				}
			}
			if (getTask().isLocateReset() || getTask().getLocates() != null) {
				message.append("\n   <locates");
				if (getTask().isLocateReset()) {
					message.append(" locateReset=\"1\"");
					getTask().setLocateReset(false);
				}
				if (getTask().getLocates() != null) {
					getTask().buildRangeXml(message, getTask().getLocates(), true);
					getTask().getLocates().clear();
					getTask().setLocates((ArrayList) null);
				} else {
					message.append("/>");
				}
			}
			if (getTask().isSortReset() || getTask().getSorts() != null) {
				message.append("\n   <sorts");
				if (getTask().isSortReset()) {
					message.append(" sortReset=\"1\"");
					getTask().setSortReset(false);
				}
				if (getTask().getSorts() != null) {
					getTask().buildSortsXml(message);
				} else {
					message.append("/>");
				}
			}
			if (getTask().usesDvCache()) {
				String deleteList = getTask().getDvCache().evictedKeys();
				// Evicted cache keys are sent for removal. If the view's own position was evicted,
				// the view is marked changed, and the evicted set is then cleared.
				if (!deleteList.equals("")) {
					message.append("\n   <cacheDelList");
					message.append(" id=\"" + this.task.getTaskId() + "\"");
					message.append(" remove=\"" + deleteList + "\"");
					message.append("/>");
					if (getTask().getDvCache().isEvicted(dvPosValue)) {
						setChanged(true);
					}
					getTask().getDvCache().clearEvicted();
				}
			}
			// The values are copied to an array first, since removing from the collection inside
			// the loop would shift valueAt indexes.
			int size = dcValsCollection.size();
			DcValues[] dcValuesArr = new DcValues[size];
			for (int i = 0; i < dcValsCollection.size(); i++) {
				dcValuesArr[i] = dcValsCollection.valueAt(i);
			}
			for (int i = 0; i < size; i++) {
				DcValues dcValues = dcValuesArr[i];
				// Unreferenced dc values are sent with remove="1" and dropped locally.
				if (!dcValues.isReferenced()) {
					message.append("\n   <dc_vals");
					message.append(" id=\"" + dcValues.getIndex() + "\"");
					message.append(" remove=\"1\"");
					message.append("/>");
					dcValsCollection.remove(dcValues.getIndex());
				}
			}
			// A current record that was inserted and then deleted, and sits in the deleted list,
			// is not written again after that list.
			boolean skipCurrRec = peekCurrRec() != null && peekCurrRec().getMode() == RowOperation.DELETE
					&& this.deletedRecs.getRecById(peekCurrRec().getId()) != null && peekCurrRec().isInserted();
			boolean keepCurrRec;
			// The event pump is asked whether the current record stays in the deleted list only
			// when it is in that list.
			if (peekCurrRec() != null && this.deletedRecs.getRecById(peekCurrRec().getId()) != null) {
				keepCurrRec = ClientManager.getInstance().getEventPump().shouldKeepCurrRec(getTask());
			} else {
				keepCurrRec = false;
			}
			this.deletedRecs.buildXml((FieldTable) fieldTable, message, keepCurrRec, peekCurrRec().getId());
			Record origRec = anchorRec;
			if (origRec != null) {
				origRec.clearHistory();
			}
			// Walks from the end so removals do not shift unvisited entries; every deleted record
			// except a kept current one has its flags cleared and leaves the list.
			for (int i = this.deletedRecs.getSize() - 1; i >= 0; i--) {
				if (!keepCurrRec || this.deletedRecs.getRecByIdx(i).getId() != peekCurrRec().getId()) {
					this.deletedRecs.getRecByIdx(i).clearFlags();
					this.deletedRecs.removeRecByIdx(i);
				}
			}
			if (peekCurrRec() != null && !skipCurrRec) {
				// The request counts as the first while the task is started and the client
				// sequence is still -1.
				boolean isFirstRequest = this.task.isStarted() && ClientManager.getInstance().getClientSequence() == -1L;
				peekCurrRec().buildXml(message, true, isFirstRequest);
			}
		} else {
			if (tree != null && isEmptyDataview()) {
				message.append(" EmptyDataview=\"1\"");
			}
			message.append(" invokerid=\"" + parentTaskId + "," + callingTaskId + "\">");
		}
		message.append("\n      </dataview>");
	}

	@Override
	public int getCurrRecIdx() {
		// Resolves an unset index from the id through setCurrRec, which also computes. A failure
		// is logged as a warning unless the task is terminating, and MIN_VALUE is returned.
		if (currRecIdx == Integer.MIN_VALUE && !setCurrRec(currRecId, true) && !getTask().isTerminating()) {
			Logger.getInstance().warn("DataView.getCurrRecIdx(): _task " + getTask().getDisplayName() + ", record " + currRecId + " not found");
		}
		return currRecIdx;
	}

	public void currRecCompute(boolean refresh) {
		((FieldTable) fieldTable).setFetchState(false, true);
		// The fetch state is reset, then the record is computed as a client-side change
		// (fromServer false).
		computeValues(false, refresh);
	}

	/**
	 * Restores the current record from the original record, or removes it when it is a new record.
	 */
	public boolean cancelEdit(boolean onlyRec, boolean fromRollback) {
		// A stopped task restores only the record. The method returns true only when a new record
		// was removed.
		boolean stopped = ((Task) task).isStopped();
		if (stopped) {
			onlyRec = true;
		}
		// A new inserted record is removed when the task has a main table, unless the view is
		// complete and holds only this record; the anchor then copies the record that became
		// current. Otherwise the record takes the anchor's values.
		if (peekCurrRec().getMode() == RowOperation.INSERT && peekCurrRec().isNewRec()) {
			restoreRec: {
				if (includesFirst && includesLast) {
					RecordsTable records = recs;
					if (records == null || records.getSize() == 1) {
						break restoreRec;
					}
				}
				if (hasMainTable()) {
					removeCurrRec();
					anchorRec = peekCurrRec().replicate();
					return true;
				}
			}
			if (anchorRec != null) {
				peekCurrRec().setSameAs(anchorRec, onlyRec);
			}
		} else {
			// An unmodified record refreshes its subform first.
			if (!peekCurrRec().isModified()) {
				ControlBase subformCtrl = (FormControl) task.getSubformCtrl();
				if (subformCtrl != null) {
					subformCtrl.refreshIfNeeded(true);
				}
			}
			// On rollback, a copy taken before the restore shows whether the restore changed the
			// data; if it did, fields needing sync are updated from the anchor.
			Record currRecCopy = fromRollback ? peekCurrRec().replicate() : null;
			if (anchorRec != null) {
				peekCurrRec().setSameAs(anchorRec, onlyRec);
			}
			if (anchorRec != null && fromRollback && !peekCurrRec().isSameRecData(currRecCopy, false, false)) {
				updateFieldsFromRecord(anchorRec);
			}
			// The fields are invalidated and a fresh anchor is taken, so the next cancel restores
			// these values.
			invalidateFields();
			anchorRec = peekCurrRec().replicate();
		}
		return false;
	}

	@Override
	public void setTopRecIdx(int idx) {
		// Example: with topIdx 5, setTopRecIdx(9) leaves baseIdx 5 and topIdx 9, and
		// restoreTopRecIdx returns to 5.
		baseIdx = getTopRecIdx();
		topIdx = idx;
	}

	private void updateFieldsFromRecord(Record rec) {
		// Works on the fields from the field table's rm index, over its rm size.
		int rmStart = ((FieldTable) fieldTable).getRmIdx();
		int rmSize = ((FieldTable) fieldTable).getRmSize();
		Record currRecord = getCurrRec();
		// The first scan stops at the first virtual field that is not computed on the server and
		// needs sync, and records 'Y' so later calls skip the scan.
		if (fieldSyncState == 'M') {
			for (int i = rmStart; i < rmStart + rmSize && fieldSyncState == 'M'; i++) {
				FieldDefinition field = (FieldDefinition) fieldTable.getField(i);
				if (field.isVirtual() && !field.isComputedOnServer() && field.needsSync()) {
					fieldSyncState = 'Y';
				}
			}
		}
		if (fieldSyncState == 'Y' && currRecord != null) {
			for (int i = rmStart; i < rmStart + rmSize; i++) {
				FieldDefinition field = (FieldDefinition) fieldTable.getField(i);
				// For each such field whose value differs from rec, the record takes rec's value,
				// while the field gets the record's previous value and null flag and starts a
				// recompute.
				if (field.isVirtual() && !field.isComputedOnServer() && field.needsSync() && !currRecord.isSameValue(rec, i)) {
					String value = currRecord.getFieldValue(i);
					boolean isNull = currRecord.isFieldNull(i);
					currRecord.setFieldValue(i, rec.getFieldValue(i), false);
					field.setValueAndStartRecompute(value, isNull, false, false, false);
				}
			}
		}
	}

	public void setViewRefreshed(boolean viewRefreshed) {
		this.viewRefreshed = viewRefreshed;
	}

	@Override
	public Record getRecByIdx(int idx) {
		return recs.getRecByIdx(idx);
	}

	public void moveToRecord(Record rec) {
		// rec may be a separate object; the held record with its id becomes current and takes
		// rec's data, and the fields are invalidated.
		CommonUtils.assertTrue(rec instanceof Record);
		int id = currRecId = rec.getId();
		int idx = currRecIdx = recs.getRecIdx(id);
		updateCurrRec(recs.getRecByIdx(idx));
		peekCurrRec().setSameAs(rec, false);
		invalidateFields();
	}

	private void computeValues(boolean fromServer, boolean refresh) {
		// A refresh computes as the client for this call only; computeBy is put back in the
		// finally block.
		boolean notByClient = !isComputeByClient();
		char prevComputeBy = this.computeBy;
		if (refresh) {
			this.computeBy = 'C';
		}
		try {
			peekCurrRec().setComputing(true);
			// A client-side compute switches a new record to mode 'C' unless the view is flagged
			// empty, and switches an existing record from 'C' to 'M'.
			if (!fromServer) {
				if (peekCurrRec().isNewRec()) {
					if (task.getMode() != 'C' && !isEmptyDataview()) {
						task.setMode('C');
					}
				} else if (task.getMode() == 'C') {
					task.setMode('M');
				}
			}
			boolean computeByServer;
			// computeByServer is false only when the client computes and the task is past its
			// first cycle.
			if (!notByClient && !((Task) task).isFirstCycle()) {
				computeByServer = false;
			} else {
				computeByServer = true;
			}
			// Fields are computed here for a client-side change when the client computes, the
			// record needs a recompute, or this is a refresh. A server-sent record, or a
			// server-computed change that needs none, queues a counted command instead.
			if (!fromServer && (!computeByServer || peekCurrRec().needsRecompute() || refresh)) {
				Record tmpRec = computeByServer ? new Record(peekCurrRec().getId(), this, true) : null;
				((FieldTable) fieldTable).setComputed(false);
				int rmStart = ((FieldTable) fieldTable).getRmIdx();
				int rmSize = ((FieldTable) fieldTable).getRmSize();
				for (int i = rmStart; i < rmStart + rmSize; i++) {
					FieldDefinition field = (FieldDefinition) fieldTable.getField(i);
					// On a server-computed view, virtual fields that are neither stored nor
					// computed on the server get their initial value against a blank temporary
					// record swapped in as current. The finally block restores the real record
					// even if computing fails.
					if (computeByServer && ((FieldTable) fieldTable).needsRecompute() && field.isVirtual() && !field.isStored() && !field.isComputedOnServer()) {
						Record savedRec = peekCurrRec();
						updateCurrRec(tmpRec);
						try {
							field.computeInitValue();
						} finally {
							updateCurrRec(savedRec);
						}
					}
					// Fields are not computed while the form is refreshing itself.
					if (!((TableForm) task.getForm()).isInFormRefresh()) {
						field.compute(false);
					}
				}
				if (task != null && task.getForm() != null && task.isInteractive()) {
					((TableForm) task.getForm()).setRefreshRequired(true);
				}
			} else {
				ObjectCommand cmd = CommandFactory.createCounted(task.getTaskId(), fromServer, currRecId);
				((Task) task).getCommandQueue().add(cmd);
			}
		} finally {
			// The computing flags are cleared whatever happens, on the record that is current at
			// this point.
			peekCurrRec().setComputing(false);
			peekCurrRec().setInRecompute(false);
			this.computeBy = prevComputeBy;
		}
	}

	private void fillExecStack(XmlParser parser) {
		// Entries are pushed in document order; the stack is then reversed and a new one pushed.
		// With no entries the stack is left alone.
		String tag = parser.readTagName();
		boolean foundEntries = false;
		while (tag != null && tag.equals("execstackentry")) {
			fillInnerExecStack(parser);
			tag = parser.readTagName();
			foundEntries = true;
		}
		if (foundEntries) {
			ClientManager.getInstance().getEventPump().reverseExecStack();
			ClientManager.getInstance().getEventPump().pushNewExecStack();
		}
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	@Override
	public int getRecIdx(int id) {
		return recs.getRecIdx(id);
	}

	@Override
	public Record getCurrRec() {
		// A missing record object is looked up again by id, with a compute; a failure is logged
		// and null is returned.
		if (peekCurrRec() == null) {
			int id = currRecId;
			if (id > Integer.MIN_VALUE && !setCurrRec(id, true)) {
				Logger.getInstance().logError("DataView.getCurrRec(): record " + currRecId + " not found");
			}
		}
		return peekCurrRec();
	}

	public void removeRecord(Record rec) {
		// Indexes above the removed one move down by one. Example: with topIdx 6 and currRecIdx 2,
		// removing index 2 gives topIdx 5 and leaves currRecIdx at 2; unset indexes lie below any
		// index and stay unset.
		int removedIdx = recs.getRecIdx(rec.getId());
		int top = topIdx;
		if (top > removedIdx) {
			top--;
			topIdx = top;
		}
		int base = baseIdx;
		if (base > removedIdx) {
			base--;
			baseIdx = base;
		}
		int idx = this.currRecIdx;
		if (idx > removedIdx) {
			idx--;
			this.currRecIdx = idx;
		}
		recs.removeRecord(rec);
	}

	public void addCurrToDeleted(boolean setNew) {
		// After the record enters the deleted list, an open-transaction state command is queued
		// for the task.
		this.deletedRecs.addRecord(peekCurrRec());
		if (setNew) {
			peekCurrRec().setNewRec();
		}
		SetTransactionStateCommand cmd = CommandFactory.createSetTransactionState(getTask().getTaskId(), true);
		getTask().getCommandQueue().add(cmd);
	}

	public void setSameAs(DataView other) {
		// Copies state back from a cached view. The tables, tree, task and dc values are shared
		// rather than copied, and the mark is dropped.
		rmPosEnd = other.rmPosEnd;
		rmPosStart = other.rmPosStart;
		computeBy = other.computeBy;
		hybridCompute = other.hybridCompute;
		currRecId = other.currRecId;
		currRecIdx = other.currRecIdx;
		topRecId = other.topRecId;
		updateCurrRec(other.peekCurrRec());
		anchorRec = other.anchorRec;
		markedRec = null;
		fieldTable = other.fieldTable;
		recs = other.recs;
		deletedRecs = other.deletedRecs;
		includesFirst = other.includesFirst;
		includesLast = other.includesLast;
		insertAt = other.insertAt;
		lowId = other.lowId;
		task = other.task;
		dcValsCollection = other.dcValsCollection;
		recoveryMode = other.recoveryMode;
		transState = other.transState;
		hasMainTbl = other.hasMainTbl;
		chunkSize = other.chunkSize;
		atTop = other.atTop;
		lastInvalidateTime = other.lastInvalidateTime;
		reloadPending = other.reloadPending;
		fieldSyncState = other.fieldSyncState;
		transCleared = other.transCleared;
		dvPosValue = other.dvPosValue;
		lastFetchTime = other.lastFetchTime;
		changed = other.changed;
		locateFirst = other.locateFirst;
		tree = other.tree;
		setEmptyDataview(other.isEmptyDataview());
		// The task goes back to the mode saved in the other view.
		task.setMode(other.prevTaskMode);
		try {
			if (false) {
				throw (RecordException) null;
			}
			// With a cached position, the view returns to the record whose id is locateFirst and
			// makes it the top row. Otherwise it moves to the first record with events suspended
			// and puts the top at 0.
			if (getTask().isPositionCached()) {
				setCurrRec(locateFirst, true);
				setTopRecIdx(recs.getRecIdx(locateFirst));
			} else {
				getTask().setSuspendEvents(true);
				setCurrRecByIdx(Integer.MIN_VALUE, true, false, true, Integer.MIN_VALUE);
				getTask().setSuspendEvents(false);
				setTopRecIdx(0);
			}
			// A table then moves the current record to the top row.
			if (!((TableForm) task.getForm()).isScreenMode()) {
				setCurrRecByIdx(topIdx, true, false, true, Integer.MIN_VALUE);
			}
			if (task.getForm() != null) {
				((TableForm) task.getForm()).updateGuiCurrentRow();
			}
		} catch (RecordException e) {
			Logger.getInstance().logError("wrong top record idx in DataView.setSameAs" + e.getMessage());
		}
	}

	public boolean setCurrRec(int id, boolean compute) {
		// An unset id clears the current record and the anchor, and an id that is not held only
		// clears the anchor; both return false.
		int oldId = currRecId;
		if (id > Integer.MIN_VALUE) {
			int idx = recs.getRecIdx(id);
			if (idx != -1) {
				try {
					if (false) {
						throw (RecordException) null;
					}
					boolean noCurrRec;
					if (currRecId == Integer.MIN_VALUE) {
						noCurrRec = true;
					} else {
						noCurrRec = false;
					}
					// The suffix runs only when a record was current, and a first positioning
					// ignores the current record; the anchor is retaken only when the id changed.
					setCurrRecByIdx(idx, !noCurrRec, noCurrRec, compute, Integer.MIN_VALUE);
					if (id != oldId) {
						saveOriginalRec();
					}
					return true;
				} catch (RecordException e) {
					return false;
				}
			}
			anchorRec = null;
		} else {
			updateCurrRec((Record) null);
			anchorRec = null;
			currRecId = Integer.MIN_VALUE;
		}
		return false;
	}

	@Override
	public void setCurrRecByIdx(int newIdx, boolean doSuffix, boolean ignoreCurrRec, boolean compute, int newDisplayLine) {
		try {
			int lastIdx = recs.getSize() - 1;
			boolean forceMove;
			if (newIdx == Integer.MIN_VALUE) {
				if (!includesFirst) {
					fetchChunkFromServer('T', doSuffix);
					setCurrRecByIdx(newIdx, false, ignoreCurrRec, compute, Integer.MIN_VALUE);
					return;
				}
				int idx = this.currRecIdx;
				// A current index below zero that is not unset blocks the move to the first
				// record.
				if (idx < 0 && idx != Integer.MIN_VALUE) {
					throw new RecordException(RecordException.Type.TOP);
				}
				newIdx = 0;
				forceMove = true;
			} else if (newIdx != Integer.MAX_VALUE) {
				// Example: newIdx -1 with the first record at index 0. A previous chunk of 30
				// moves that record to 30, so the retry goes to 29. When no record was held, the
				// offset is the new size; an offset of 0 returns without moving.
				if (newIdx < 0) {
					if (includesFirst) {
						throw new RecordException(RecordException.Type.TOP);
					}
					Record firstRec = recs.getRecByIdx(0);
					if (recs.getSize() <= 0 && !shouldFetchPrev()) {
						if (recs.getSize() == 0 && shouldFetchFirst()) {
							fetchChunkFromServer('T', doSuffix);
						} else {
							Logger.getInstance().logError("in DataView.fetchChunkFromServer() wrong option");
						}
					} else {
						fetchChunkFromServer('P', doSuffix);
					}
					int offset;
					if (firstRec != null) {
						offset = recs.getRecIdx(firstRec.getId());
					} else {
						offset = recs.getSize();
					}
					if (offset != 0) {
						setCurrRecByIdx(newIdx + offset, false, ignoreCurrRec, compute, Integer.MIN_VALUE);
					}
					return;
				}
				// Past the last row, the next chunk is read and the move retried; a view that
				// holds its end throws BOTTOM instead.
				if (newIdx > lastIdx) {
					if (includesLast) {
						throw new RecordException(RecordException.Type.BOTTOM);
					}
					fetchChunkFromServer('N', doSuffix);
					setCurrRecByIdx(newIdx, false, ignoreCurrRec, compute, Integer.MIN_VALUE);
					return;
				}
				forceMove = false;
			} else {
				// For the last record, the bottom chunk is read, then previous chunks are added
				// while the form shows at least as many rows as are held.
				if (!includesLast) {
					fetchChunkFromServer('B', doSuffix);
					if (!includesLast) {
						throw new RecordException(RecordException.Type.BOTTOM);
					}
					Form form = (TableForm) task.getForm();
					if (form != null) {
						while (!includesFirst && form.getVisibleRowCount() >= getSize()) {
							fetchChunkFromServer('P', false);
						}
					}
					setCurrRecByIdx(newIdx, false, ignoreCurrRec, compute, Integer.MIN_VALUE);
					return;
				}
				if (this.currRecIdx > lastIdx) {
					throw new RecordException(RecordException.Type.BOTTOM);
				}
				newIdx = lastIdx;
				forceMove = true;
			}
			// The move happens for a forced first or last move, a new index, or a compute that
			// ignores the current record.
			if (forceMove || newIdx != this.currRecIdx || ignoreCurrRec && compute) {
				if (!ignoreCurrRec && doSuffix && peekCurrRec() != null) {
					int oldSize = recs.getSize();
					Record newRec = recs.getRecByIdx(newIdx);
					// Property 202 checking false stops a move onto a new record outside mode 'C'.
					// Otherwise the suffix event 1004 runs, and a stop at that point throws
					// REC_SUFFIX_FAILED.
					if (newRec.isNewRec() && task.getMode() != 'C' && !task.checkProp(202, true)) {
						ClientManager.getInstance().getEventPump().setStopExecution(true);
					}
					if (!ClientManager.getInstance().getEventPump().isStopExecution()) {
						int savedTopIdx;
						if (keepCurrent) {
							savedTopIdx = getTopRecIdx();
							restoreTopRecIdx();
						} else {
							savedTopIdx = 0;
						}
						ClientManager.getInstance().getEventPump().handleInternalEvent(task, 1004);
						if (keepCurrent) {
							setTopRecIdx(savedTopIdx);
						}
					}
					if (ClientManager.getInstance().getEventPump().isStopExecution()) {
						throw new RecordException(RecordException.Type.REC_SUFFIX_FAILED);
					}
					// A task with a record-level transaction goes to level 'T' when it leaves the
					// record.
					if (newRec != peekCurrRec() && getTask().hasRecordLevelTransaction()) {
						task.setLevel('T');
					}
					// If the suffix took one record out and the target lay after the current
					// index, the target moves down by one, so current 3 and target 5 give 4. A
					// target equal to the current index ends the move after fixing the mode.
					if (oldSize - 1 == recs.getSize() && this.currRecIdx < newIdx) {
						newIdx--;
					}
					if (newIdx == this.currRecIdx) {
						if (task.getMode() == 'C' && !peekCurrRec().isNewRec() && !((TableForm) task.getForm()).isInFormRefresh()) {
							task.setMode('M');
						}
						return;
					}
				}
				updateCurrRec(recs.getRecByIdx(newIdx));
				if (peekCurrRec() == null) {
					throw new Exception("in DataView.setCurrRecByIdx() current record not found!");
				}
				currRecId = peekCurrRec().getId();
				this.currRecIdx = newIdx;
				if (task.getForm() != null) {
					// Without a display line, a tree puts the row at the record's tree line, and a
					// table at its current row.
					if (newDisplayLine == Integer.MIN_VALUE) {
						NodeTree nodeTree = tree;
						if (nodeTree != null && ((RecordTree) nodeTree).isActive()) {
							((TableForm) task.getForm()).setCurrRow(((RecordTree) tree).getLineOfRec(currRecId), false, false);
						} else {
							((TableForm) task.getForm()).updateGuiCurrentRow();
						}
					} else {
						((TableForm) task.getForm()).setCurrRow(newDisplayLine, false, false);
					}
				}
				// Moving onto an existing record leaves mode 'C' unless the form is refreshing.
				if (task.getMode() == 'C' && !peekCurrRec().isNewRec() && !((TableForm) task.getForm()).isInFormRefresh()) {
					task.setMode('M');
				}
				if (compute) {
					currRecCompute(false);
				}
				// the record moved to keeps its original values, which a request compares its fields with; a move that
				// ignores the current record (a table's paint of its rows, a recompute) keeps the original of the record it restores
				if (!ignoreCurrRec)
					saveOriginalRec();
			}
		} catch (Throwable thrown) {
			// rethrow passes RecordException and any other throwable on unchanged, without
			// declaring them.
			throw rethrow(thrown);
		}
	}

	/** Asks for the first chunk of records, as a view with none is filled. */
	public void fetchRecords() {
		try {
			fetchChunkFromServer('T', false);
		} catch (RecordException e) {
			Logger.getInstance().logError("in DataView.fetchRecords(): " + e.getMessage());
		}
	}

	public int addNewRecord(boolean doSuffix, boolean ignoreCurrRec) {
		// lowId is decremented first, so each new record gets an id below the last one.
		return addRecord(doSuffix, ignoreCurrRec, false, --lowId, RowOperation.INSERT);
	}

	void fetchChunkFromServer(char chunkId, boolean doSuffix) throws RecordException {
		// The suffix runs first; a stop or an abort throws REC_SUFFIX_FAILED before anything is
		// requested.
		getTask().getChunkHandler().setLastFetchTime();
		((TableForm) task.getForm()).setFetching(true);
		if (doSuffix && peekCurrRec() != null) {
			ClientManager.getInstance().getEventPump().handleInternalEvent(task, 1004);
			if (ClientManager.getInstance().getEventPump().isStopExecution() || task.isAborting()) {
				throw new RecordException(RecordException.Type.REC_SUFFIX_FAILED);
			}
			((TableForm) task.getForm()).clearCurrRowLine();
		}
		// The client record id is the current id for 'T' and 'B', the first record's id for 'P'
		// and the last record's for 'N', or 0 when there is no such record. 'T' sends event 1013,
		// 'B' 1014, 'P' 1015 and 'N' 1016.
		int clientRecId = currRecId;
		int eventCode;
		if (chunkId != 'B') {
			if (chunkId != 'N') {
				if (chunkId != 'P') {
					if (chunkId != 'T') {
						// An unknown chunk id is logged and nothing is sent.
						Logger.getInstance().logError("in DataView.fetchChunkFromServer() unknown chunk id: " + chunkId);
						return;
					}
					eventCode = 1013;
				} else {
					clientRecId = getFirstRecord() == null ? 0 : getFirstRecord().getId();
					eventCode = 1015;
				}
			} else {
				eventCode = 1016;
				clientRecId = getLastRecord() == null ? 0 : getLastRecord().getId();
			}
		} else {
			eventCode = 1014;
		}
		EventCommand cmd = CommandFactory.createCoded(task.getTaskId(), eventCode);
		cmd.setClientRecId(clientRecId);
		// the chunk is read now: its callers look for the records it brings when it returns, and the table has a row for each;
		// a local view reads it from the local database, through the task's data controller
		if (getTask().getDataController().isUseDataView())
			getTask().getDataController().execute(cmd);
		else {
			getTask().getCommandQueue().add(cmd);
			getTask().getDataSource().send(app.client.SyncSession.TaskMode.ONLY_COMMANDS);
		}
		((TableForm) task.getForm()).updateTableItemsCount(false);
	}

	/**
	 * Returns the null flag and the value of the given field in the previous record, or null if there is none.
	 */
	public String[] getPrevRecFieldValue(FieldDefinition field) {
		String[] result = new String[2];
		// There is no previous record when the index is 0 or unset.
		if (currRecIdx <= 0) {
			return null;
		}
		try {
			if (false) {
				throw (RecordException) null;
			}
			if (task.getForm() != null) {
				// Moves to the previous record, computes the field there and reads it, then moves
				// forward again; a result looks like {"0", value}. Without a form, both entries
				// come back null.
				setCurrRecByIdx(currRecIdx - 1, false, false, true, Integer.MIN_VALUE);
				field.compute(false);
				result[0] = field.isNull() ? "1" : "0";
				result[1] = field.getValue(false);
				setCurrRecByIdx(currRecIdx + 1, false, false, true, Integer.MIN_VALUE);
			}
			return result;
		} catch (RecordException e) {
			return null;
		}
	}

	public boolean isCurrRecSameAsMarked(int[] fieldIdxs) {
		// When either record is missing, the result is true only if both are null.
		if (peekCurrRec() != null && markedRec != null) {
			// The same record object matches at once; otherwise each listed field must be equal,
			// and an empty list matches.
			if (peekCurrRec().equals(markedRec)) {
				return true;
			}
			for (int i = 0; i < fieldIdxs.length; i++) {
				if (!peekCurrRec().isSameValue(markedRec, fieldIdxs[i])) {
					return false;
				}
			}
		} else if (peekCurrRec() != markedRec) {
			return false;
		}
		return true;
	}

	public boolean hasRecomputedField(int from, int count) {
		// from is the first field index and count is how many fields follow it.
		for (int i = from; i < from + count; i++) {
			if (((FieldDefinition) getField(i)).isRecomputed()) {
				return true;
			}
		}
		return false;
	}

	public void setMarkedRec(Record rec) {
		markedRec = (Record) rec;
	}

	public void copyTo(DataView other) {
		// Every field is assigned by reference, tables, tree and records included, so the two
		// views share those objects.
		other.lastFetchTime = lastFetchTime;
		other.changed = changed;
		other.chunkSize = chunkSize;
		other.computeBy = computeBy;
		other.currRecId = currRecId;
		other.currRecIdx = currRecIdx;
		other.dbViewSize = dbViewSize;
		other.dvPosValue = dvPosValue;
		other.hybridCompute = hybridCompute;
		other.hasMainTbl = hasMainTbl;
		other.insertAt = insertAt;
		other.lowId = lowId;
		other.lastInvalidateTime = lastInvalidateTime;
		other.locateFirst = locateFirst;
		other.baseIdx = baseIdx;
		other.transState = transState;
		other.recoveryMode = recoveryMode;
		other.rmPosStart = rmPosStart;
		other.rmPosEnd = rmPosEnd;
		other.reloadPending = reloadPending;
		other.topRecId = topRecId;
		other.topIdx = topIdx;
		other.keepCurrent = keepCurrent;
		other.transCleared = transCleared;
		other.fieldSyncState = fieldSyncState;
		other.fieldTable = fieldTable;
		other.tree = tree;
		other.dcValsCollection = dcValsCollection;
		other.deletedRecs = deletedRecs;
		other.anchorRec = anchorRec;
		other.markedRec = markedRec;
		other.recs = recs;
		other.task = task;
		other.includesFirst = includesFirst;
		other.includesLast = includesLast;
		other.atTop = atTop;
		other.forceRefresh = forceRefresh;
		other.prevTaskMode = prevTaskMode;
		other.setEmptyDataview(isEmptyDataview());
	}

	int addRecord(boolean doSuffix, boolean ignoreCurrRec, boolean isFirstRec, int id, RowOperation mode) {
		try {
			// The new record goes right after the current one, or at 0 when none is set;
			// currRecIdx 4 puts it at 5.
			int newIdx = 0;
			Record rec = new Record(id, this, false, isFirstRec);
			int idx = this.currRecIdx;
			if (idx != Integer.MIN_VALUE) {
				newIdx = idx + 1;
			}
			recs.addRecordAt(rec, newIdx);
			rec.setMode(mode);
			// The first record is not computed; outside mode 'C' it is flagged new after the move.
			boolean compute = !isFirstRec;
			try {
				if (false) {
					throw (RecordException) null;
				}
				setCurrRecByIdx(newIdx, doSuffix, ignoreCurrRec, compute, Integer.MIN_VALUE);
				if (isFirstRec && getTask().getMode() != 'C') {
					rec.setNewRec();
				}
			} catch (RecordException e) {
				// A failed move is accepted only when execution was stopped, and then -1 is
				// returned while the record stays in the table.
				if (!ClientManager.getInstance().getEventPump().isStopExecution()) {
					throw new Exception("in DataView.addRecord() invalid exception");
				}
				newIdx = -1;
			}
			return newIdx;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public void setInsertAt(char insertAt) {
		this.insertAt = insertAt;
	}

	/**
	 * Rethrows the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Generic erasure makes the cast do nothing at run time, so any throwable leaves
		// unchanged, checked ones included; the return type lets callers write throw rethrow(e).
		throw (T) thrown;
	}

	// the base view's names for this view's records and position

	@Override
	public int getWidth() {
		return getSize();
	}

	@Override
	public int getHeight() {
		return getDbViewSize();
	}

	@Override
	public void setHeight(int height) {
		setDbViewSize(height);
	}

	@Override
	public int getOffset() {
		return getTopRecIdx();
	}

	@Override
	public int getDataLength(int id) {
		// Returns the index of the record with this id.
		return getRecIdx(id);
	}

	@Override
	public Record getRowInfo() {
		return getCurrRec();
	}

	@Override
	public Record getColumn(int idx) {
		return getRecByIdx(idx);
	}

	@Override
	public Task getDisplayType() {
		return getTask();
	}

	@Override
	public void clear2() {
		clear();
	}

	@Override
	public boolean isActive() {
		// Active means not empty in the sense of isEmpty.
		return !isEmpty();
	}

	@Override
	public void update(int row, boolean doSuffix, boolean ignoreCurrRec, boolean compute, int newDisplayLine) {
		setCurrRecByIdx(row, doSuffix, ignoreCurrRec, compute, newDisplayLine);
	}

	// set when the server sends an empty view, or when the task leaves create mode on one
	private boolean emptyDataview;

	@Override
	public boolean isEmptyDataview() {
		return emptyDataview;
	}

	@Override
	public void setEmptyDataview(boolean value) {
		emptyDataview = value;
	}

	@Override
	public Record getRecord() {
		return getCurrRec();
	}

	/** The current record, or while there is none the original record saved before an edit. */
	public Record getCurrRecOrSaved() {
		// Falls back to the anchor only when no current record resolves by id.
		return getCurrRec() != null ? getCurrRec() : anchorRec;
	}


	public FieldTable getFieldTable() {
		return getFieldsTab();
	}

	// set while the table form shifts its rows without verifying the records it passes
	private boolean skipVerify;

	public void setSkipVerify(boolean value) {
		skipVerify = value;
	}

	public boolean isSkipVerify() {
		return skipVerify;
	}

	// records may be written; a write loop saves the flag and puts it back when it ends
	private boolean writeAllowed = true;

	public boolean isWriteAllowed() {
		return writeAllowed;
	}

	public void setWriteAllowed(boolean value) {
		writeAllowed = value;
	}

	/** Either inclusion flag differs from the given ones. */
	public boolean includesChanged(boolean first, boolean last) {
		return first != includesFirst || last != includesLast;
	}

	/** The transaction state of the task's data, as the task's transaction property (604) holds it. */
	public TransactionState getState() {
		Property prop = task.getProp(604);
		String value = prop != null ? prop.getValue() : null;
		// Example: "2" is read as code 2 and "O" as the letter 'O'; a missing or empty value, or
		// one fromCode maps to null, gives NONE.
		TransactionState state = null;
		// the property holds the state's letter, or its code once the task is loaded as a subform
		if (value != null && value.length() > 0)
			state = Character.isDigit(value.charAt(0)) ? TransactionState.fromCode(XmlParser.parseIntTrimmed(value))
					: TransactionState.fromCode(value.charAt(0));
		return state != null ? state : TransactionState.NONE;
	}

	/** The view skips a stale content that an older invalidate request refers to. */
	public boolean isInvalidated() {
		return reloadPending;
	}

	/** With no records held, the view lies at its end, so only the chunk before it can be read. */
	private boolean shouldFetchPrev() {
		return includesLast;
	}

	/**
	 * Used when no records are held: a view that lacks its last row reads the top chunk.
	 */
	private boolean shouldFetchFirst() {
		return !includesLast;
	}
}
