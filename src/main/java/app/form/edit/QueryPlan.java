/*
 * Holds the nodes of one task's query plan and drives them through opening, reading, writing and
 * closing. setMainNode, setSecondaryNode and addNode also append to the nodes list, and the
 * setters for the main node, secondary node, dispatcher and both handler chains assert they run
 * once. registerColumns routes columns to nodes through selectNode. runFirst opens the index nodes
 * and then the children. findByRange and insertMain work on the main node, while executeOp sends a
 * row operation to every WriteNode. executeChild adds children at run time and keys a cursor cache
 * handler into the primary store.
 */
package app.form.edit;

import app.command3.ClassKey;
import app.command3.ClassKeys;
import app.common.CommonUtils;
import app.data.view.DataView2;
import app.data.view.DcValues;
import app.data.view.RowOperation;
import app.data.view.ValueParser;
import app.db.cursor.model.BinaryValue;
import app.db.schema.DataSourceId;
import app.db.session.DatabaseError;
import app.engine.sort.SortList;
import app.field.DataView;
import app.form.edit.handler.CursorCacheHandler;
import app.form.edit.handler.HandlerChain;
import app.gui.subform.Task;
import app.incremental.search.field.SearchField;
import app.incremental.search.model.SearchMode;
import app.links.EntryState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;

/**
 * This class contains all filter nodes.
 */
public class QueryPlan {
  private WriteNode mainNode;
  private SubqueryMapping secondaryNode;
  private ArrayList<SearchField> columns = new ArrayList<SearchField> ();
  private Hashtable<Integer, RecordEditor> nodesByColumn;
  private DefaultEditor dispatcher;
  private Task session;
  private ArrayList<IndexMapping> nodes;
  private HandlerChain primaryStore;
  private HandlerChain secondaryStore;
    private ArrayList<IndexSetup> children = new ArrayList<IndexSetup>();
private boolean sorted;

   public QueryPlan() {
      nodes = new ArrayList<IndexMapping> ();
      nodesByColumn = new Hashtable<Integer, RecordEditor> ();
  }

  public final void setSession(Task session) {
    this.session = session;
  }

  public final void finish() {
    if (getMainNode() != null)
      getMainNode().closeQuery();
  }

  public void flushAll() {
    for (IndexSetup child : getChildren()) {
      child.closeQuery();
    }
  }

  public final ArrayList<IndexSetup> getChildren() {
    return children;
  }

  public final ArrayList<SearchField> getColumns() {
    return columns;
  }

    public final Hashtable<Integer, RecordEditor> getNodesByColumn() {
      return nodesByColumn;
    }

    public final HandlerChain getSecondaryStore() {
        return secondaryStore;
      }

    /**
     * The main node takes precedence; the secondary node is used only when no main node exists.
     */
    public final IndexMapping getActiveNode() {
      return (getMainNode() != null) ? (IndexMapping) getMainNode() : getSecondaryNode();
    }

    public final HandlerChain getPrimaryStore() {
        return primaryStore;
      }

        public final ArrayList<IndexMapping> getNodes() {
          return nodes;
        }

    public final DefaultEditor getDispatcher() {
    return dispatcher;
  }

  /**
   * Returns the current session.
   * @return Task
   */
  public final Task getSession() {
    return session;
  }

  /**
   * The records of the session's data view that the nodes read into.
   * @return DataView
   */
  public final DataView getRowState() {
    return getSession().getDataView();
  }

  /**
   * Nothing is pending unless the session is activated; then either node having pending work,
   * attribute 634 on the session, or a descending sort is enough.
   */
  public final boolean needsOrder() {
    return ( (getMainNode() != null && getMainNode().hasPending()) ||
            (getSecondaryNode() != null && getSecondaryNode().hasPending()) ||
            getSession().hasAttribute(634) ||
            getSession().isDescendingSorted()) &&
        getSession().isActivated();
  }

  public boolean isSorted() {
    return sorted;
  }

  public final WriteNode getMainNode() {
    return mainNode;
  }

  public final SubqueryMapping getSecondaryNode() {
    return secondaryNode;
  }

  /**
   * The column's index in the list becomes the position passed to registerSort, so positions
   * follow the order of the columns list.
   */
  public final void registerColumns() {
    for (int i = 0; i < getColumns().size(); i++) {
      SearchField f = (SearchField)getColumns().get(i);
      selectNode(f).registerSort(f, i);
    }
  }


  public final DatabaseError runFirst() {
    // Loads the main node's sort fields before any node is opened.
    initNodes();
    for (IndexMapping node : getNodes()) {
      if (node instanceof IndexSetup) {
        // Stops at the first node or child that fails and returns its error. The node's table is
        // opened before its cursor is registered on it.
        DatabaseError error = ( (IndexSetup) node).fetchSource();
        if (error.isDefault())
          error = ( (IndexSetup) node).initialize();
        if (!error.isDefault())
          return error;
      }
    }

    // Children are initialized only after every index node opened without error.
    for (IndexSetup child: getChildren()) {
      DatabaseError error = child.initialize();
      if (!error.isDefault())
        return error;
    }

    return new DatabaseError();
  }

  /**
   * Advances every index node and every child to the next record.
   */
  public final void prepareAll() {
    // Calls closeQuery on each IndexSetup node in the nodes list and then on each child.
    for (IndexMapping node : getNodes()) {
      if (node instanceof IndexSetup) {
        ( (IndexSetup) node).closeQuery();
      }
    }

    for (IndexSetup child : getChildren()) {
      child.closeQuery();
    }
  }

  /**
   * The loop body is empty. The update clause calls skip on the node stored under key i, and the
   * condition stops after the first non-default error. Keys are read from zero to size minus one,
   * so nodesByColumn must be keyed by that range.
   */
  private DatabaseError scan(DataView2 Z) {
    DatabaseError error = new DatabaseError();
    for (int i = 0; i < getNodesByColumn().size() && error.isDefault();
         error = getNodesByColumn().get(i).skip(Z), i++)
      {}
    return error;
  }

  public void setSorted(boolean flag) {
    sorted =flag;
  }

  /**
   * Searchable fields go to the secondary node. Other fields go by position: to the main node if
   * its link id equals the position, else to the RecordEditor stored under that id, else to the
   * dispatcher. For example, with main link id 3 and a filter node keyed 5, position 3 goes to the
   * main node, 5 goes to the filter and 7 goes to the dispatcher.
   */
  private IndexMapping selectNode(SearchField field) {
    IndexMapping node = null;
    if (field.isSearchable())
      node = getSecondaryNode();
    else {
      int columnId = field.getPosition();
      node = (getMainNode() != null && ( (EntryState) getMainNode().getProvider()).getId() == columnId) ?
          (IndexMapping) getMainNode() :
          (getNodesByColumn().containsKey(columnId)) ? (IndexMapping) getNodesByColumn().get(columnId) : getDispatcher();
    }
    return node;
  }

  /**
   * Logs the changes of the current record with fully loaded values.
   *
   * @param rowArray DataView2
   */
  public final void propagateChange(DataView2 rowArray) {
    for (IndexMapping node : getNodes()) {
      if (node instanceof WriteNode) {
        ( (WriteNode) node).logChange(rowArray);
      }
    }
  }

  /**
   * With no main node, a default error is returned. Otherwise the record is filled only when
   * initialize succeeds.
   */
  public final DatabaseError insertMain(DataView2 Z) {
      DatabaseError error = new DatabaseError();
      if (getMainNode() != null) {
          error = getMainNode().initialize();
          if (error.isDefault())
              getMainNode().fillRecord(Z);
      }
    return error;
  }

  public final void setPrimaryStore(HandlerChain store) {
    CommonUtils.assertTrue(getPrimaryStore() == null);
    primaryStore = store;
  }

  public final DatabaseError findByRange(boolean requiresAbort,
                                         BinaryValue recordToOmit) {
      // Without a main node, nothing is read and a default error is returned.
      DatabaseError x = new DatabaseError();
      if (getMainNode() != null) {
          // A main node exists at this point, so the active node is the main node and the sort
          // comes from its owner.
          SortList sort = getActiveNode().getOwner().getRowSource();
          if (sort !=null && sort.size() > 0)
            applyRanges(sort);
          // The main node's cursor is prepared again when its key changed (a sort applied, or the
          // link's own key after a sort reset), so that the records are read in the key's order.
          if (getMainNode().getActive().getStatement().query != getMainNode().getProvider().getRecord())
            getMainNode().initialize();
      // The seek runs in RANGE mode whether or not a sort was applied.
      x = getMainNode().seek(requiresAbort, recordToOmit, EnumSet.of(SearchMode.RANGE));
      }
    return x;
  }

  public final DatabaseError executeOp(DataView2 Z) {
      DatabaseError x = new DatabaseError();
    // Before the write nodes run a delete, every filter node skips the row; an error there stops
    // the delete.
    if (Z.getCursor() == RowOperation.DELETE)
      x = scan(Z);
    // WriteNodes run in the order they were added and stop at the first error.
    for (int i = 0; i < getNodes().size() && x.isDefault(); i++) {
      if (getNodes().get(i) instanceof WriteNode)
          x = ( (WriteNode) getNodes().get(i)).dispatch(Z);
    }
    return x;
  }

  /**
   * Applies the given sort list as a range key on the main node.
   *
   * @return boolean
   */
  public boolean applyRanges(SortList fields) {
    // With no main node, no range is applied and false is returned.
    return (mainNode != null) ? mainNode.applyRange(fields) : false;
  }

  public void initNodes() {
    if (getMainNode() != null)
    ((WriteNode) getMainNode()).loadSortFields();
  }

  public final void setMainNode(WriteNode mainNode) {
    CommonUtils.assertTrue(getMainNode() == null);
      this.mainNode = mainNode;
      // Adding the main node to the nodes list lets finishNodes, runFirst and executeOp reach it.
      getNodes().add(mainNode);
  }

  public final void addNode(int columnId, RecordEditor node) {
    getNodesByColumn().put(columnId, node);
    getNodes().add(node);
  }

  public final void setSecondaryNode(SubqueryMapping secondaryNode) {
    CommonUtils.assertTrue(getSecondaryNode() == null);
      this.secondaryNode = secondaryNode;
      getNodes().add(secondaryNode);
  }



  public final DatabaseError executeChild(IndexSetup child, ValueParser p) {
    // The child is added before anything can fail, so flushAll and prepareAll still reach it when
    // fetchRecords reports an error.
    getChildren().add(child);
      int nodeId = ((IndexOrder)child.getProvider()).getPosition();
      DataSourceId linkId = child.getProvider().getSource().getDataSource().getSourceId();
    CursorCacheHandler handler = new CursorCacheHandler(nodeId, p,
                                                       child.getBinding(), linkId);

    // The handler is keyed by DcValues and the child's position, the same position used to build
    // the handler.
    ClassKey key = ClassKeys.keyFor(DcValues.class, nodeId);
      getPrimaryStore().addKeyedHandler(key, handler);
      DatabaseError error = child.fetchRecords();
      child.createQuery();
    // createQuery runs regardless of the fetch result. initialize runs only after a successful
    // fetch, and the error from fetchRecords is what the method returns.
    if (error.isDefault())
      child.initialize();
    return error;
  }

  public final void setDispatcher(DefaultEditor dispatcher) {
    CommonUtils.assertTrue(getDispatcher() == null);
    this.dispatcher = dispatcher;
  }

  public final void setSecondaryStore(HandlerChain secondaryStore) {
    CommonUtils.assertTrue(getSecondaryStore() == null);
    this.secondaryStore = secondaryStore;
  }

}
