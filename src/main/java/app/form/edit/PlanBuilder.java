/*
 * Assembles a QueryPlan for a task in a fixed order. buildPlan collects the task's search fields
 * as columns, installs a secondary SubqueryMapping and a DefaultEditor dispatcher, then turns each
 * IndexedEntry link into a node. A link without an id becomes the main WriteNode with an
 * InsertQueryBuilder, and any other link becomes a RecordEditor filter node keyed by its id.
 * Queries are created, columns registered and the two handler chains built only after all nodes
 * exist. buildPlan sets the owner that getSession reads, so the node builders depend on it having
 * run.
 */
package app.form.edit;

import app.dataview.RowController;
import app.gui.subform.Task;
import app.incremental.search.field.FieldCollector;
import app.incremental.search.field.SearchField;
import app.links.EntryInfo;
import app.links.EntryState;
import app.links.IndexedEntry;
import app.query.build.InsertQueryBuilder;
import app.query.build.QueryBuilder;
import app.form.edit.handler.HandlerChain;
import app.form.edit.handler.LocateChainBuilder;
import app.form.edit.handler.ChainBuilder;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Builds the query plan of a task together with its nodes.
 */
public class PlanBuilder {
  private Task owner;

  private FieldCollector builder;

    private RowController getSession() {
    return owner.getDataController().getRowController();
  }

  public final void setBuilder(FieldCollector builder) {
    this.builder = builder;
  }

  /**
   * Creates a new write node for the given link.
   * @param linkId EntryState
   * @return WriteNode
   */
public final WriteNode buildWriteNode(EntryState linkId) {
    WriteNode node = new WriteNode();
    node.setCurrent(new InsertQueryBuilder(node));
    attachNode(node, linkId);
    return node;
  }

  public final FieldCollector getBuilder() {
    return builder;
  }

  private void addColumns(QueryPlan plan) {
    Iterator it = owner.getLinks().entriesOf(IndexedEntry.class).iterator();
    while (it.hasNext()) {
        EntryState l = (EntryState) it.next();
      // setMainNode asserts that no main node exists yet, so a second link without an id trips
      // that assertion.
      if (l.hasNoId())
        plan.setMainNode(buildWriteNode(l));
      else
        plan.addNode(l.getId(), (RecordEditor) buildFilterNode(l));
    }
  }

  private void finishNodes(QueryPlan plan) {
    // buildFilterNode returns a RecordEditor as a WriteNode, so filter nodes get their queries
    // created here as well.
    for (IndexMapping node : plan.getNodes()) {
      if (node instanceof WriteNode)
        ( (WriteNode) node).createQuery();
    }
    // Only the main node gets an ordering query, built from the view's sort attribute.
    if (plan.getMainNode() != null)
      plan.getMainNode().initSortOrder();
  }

  public final QueryPlan buildPlan(Task session) {
    QueryPlan plan = new QueryPlan();
    owner = session;
    plan.setSession(session);

    ArrayList<SearchField> fieldList = getBuilder().collectFields(owner);
    plan.getColumns().addAll(fieldList);

    // The secondary node and the dispatcher must exist before registerColumns runs, because
    // selectNode falls back to them.
    plan.setSecondaryNode(newPlanNode());
    plan.setDispatcher(newDispatcher());
    addColumns(plan);
    finishNodes(plan);
    // Runs after addColumns so that the main node and nodesByColumn are filled when columns are
    // routed to nodes.
    plan.registerColumns();
    // Both chains are built last because their builders receive the finished plan.
    plan.setPrimaryStore(buildStore(plan));
    plan.setSecondaryStore(buildTail(plan));
    // With no main node, the session's row filter is switched to sorted and grouped.
    if (plan.getMainNode() == null) {
        getSession().getRowFilter().setSorted(true);
        getSession().getRowFilter().setGrouped(true);
    }

    return plan;
  }

public final SubqueryMapping newPlanNode() {
    SubqueryMapping node = new SubqueryMapping();
    node.setOwner(getSession());
    return node;
  }

  private HandlerChain buildStore(QueryPlan plan) {
      ChainBuilder store = new ChainBuilder();
      store.setEnvironment(getSession());
    store.setPlan(plan);
    return store.buildChain();
  }

  private HandlerChain buildTail(QueryPlan plan) {
      LocateChainBuilder chain = new LocateChainBuilder();
    chain.setEnvironment(getSession());
    chain.setPlan(plan);
    return chain.buildChain();
  }

  public final WriteNode buildFilterNode(EntryState linkId) {
    RecordEditor node = new RecordEditor();
    node.setCurrent(new QueryBuilder(node));
    attachNode(node, linkId);
    return node;
  }

  /**
   * The cast to IndexOrder means the link must be an IndexOrder, or a ClassCastException is
   * thrown.
   */
  public final IndexSetup buildChildNode(EntryInfo linkId) {
    IndexSetup node = new IndexSetup();
    attachNode(node, linkId);
    // Here the provider is attached before the query builder is set, the reverse of the write and
    // filter nodes.
    node.setCurrent(new QueryBuilder(node));
    node.setBinding( ( (IndexOrder) linkId).getBinding());
    return node;
  }

    private void attachNode(IndexSetup node, EntryInfo linkId) {
      node.setProvider(linkId, getSession());
   }

  public final DefaultEditor newDispatcher() {
      DefaultEditor rc = new DefaultEditor();
    return rc;

  }



}
