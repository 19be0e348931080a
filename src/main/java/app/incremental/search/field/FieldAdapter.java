/*
 * Adapts one FieldDefinition to the SearchField contract so the incremental search can read a
 * column through a single interface. Each interface method forwards to one delegate call or field,
 * so setDelegate must run before any of them; FieldCollector calls it right after construction.
 * Besides the delegate, the adapter keeps the text typed for this column and the matched length,
 * which callers read and update between search commands.
 */
package app.incremental.search.field;

import app.common.FieldType;
import app.field.FieldDefinition;
import app.links.Boundary;

public class FieldAdapter implements SearchField
{

	@Override
	public boolean isRequired()
	{
		return getDelegate().hasInitializer();
	}

	public final void setDelegate(FieldDefinition delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public final boolean isModified()
	{
		return getDelegate().isLinkField();
	}

	@Override
	public final int getPosition()
	{
		return getDelegate().getLinkIndex();
	}

	@Override
	public String getName()
	{
		return getDelegate().getPicture();
	}

	@Override
	public int getSize()
	{
		return getDelegate().getSize();
	}

	@Override
	public final String getText()
	{
		return getDelegate().getValue(false);
	}

	@Override
	public final Boundary getValue()
	{
		// Reads the delegate's locateRange field directly; ConditionList builds a range condition
		// only when this is non-null.
		return getDelegate().locateRange;
	}

	@Override
	public boolean isVisible()
	{
		return getDelegate().isNull();
	}

	@Override
	public final boolean isSearchable()
	{
		return getDelegate().isVirtual();
	}

	@Override
	public final FieldType getDataType()
	{
		return getDelegate().getDataType();
	}

	@Override
	public final boolean isComplete()
	{
		// True when the delegate treats a virtual as real, or whenever isSearchable is false, that
		// is, when the delegate is not virtual.
		return getDelegate().isVirtualAsReal() || !this.isSearchable();
	}

	@Override
	public final Boundary getLowerBound()
	{
		// ConditionList builds a locate condition for this field only when this is non-null.
		return getDelegate().getRangeLocator();
	}

	@Override
	public final boolean isUpperSet()
	{
		return getDelegate().shouldRecalculate();
	}

	@Override
	public void refresh()
	{
		// Any failure while reloading from the record is printed and swallowed, so callers cannot
		// tell whether the value was refreshed.
		try
		{
			getDelegate().loadValueFromRecord();
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}

	/**
	 * Null until setDelegate is called, and every SearchField method dereferences it.
	 */
	private FieldDefinition delegate;

	// the text an incremental search has typed into this column so far, kept between the search
	// commands, and the length of the part of it that the last search matched
	private String inputText = "";
	private int inputLength;

	public final String getInputText()
	{
		return inputText;
	}

	public final void setInputText(String text)
	{
		inputText = text;
	}

	public final int getInputLength()
	{
		return inputLength;
	}

	public final void setInputLength(int length)
	{
		inputLength = length;
	}

	public final FieldDefinition getDelegate()
	{
		return this.delegate;
	}

	@Override
	public final int getIndex()
	{
		// the column the field is registered at: its place among the task's fields
		return getDelegate().getIndex();
	}

	@Override
	public final void setEnabled(boolean enable)
	{
		getDelegate().setUseDbValue(enable);
	}
}
