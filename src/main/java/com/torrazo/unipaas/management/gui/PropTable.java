package com.torrazo.unipaas.management.gui;

import android.util.SparseArray;

import app.bridge.CallbackHub;
import app.bridge.ClientManager;
import app.task.schedule.BaseTask;
import app.device.xml.XmlParser;
import app.data.query.Property;

import java.util.ArrayList;

public class PropTable
{
	static int depth = 0;	// counts the calls to applyAll

	private ControlContext parent;			// the control to which the properties belong
	private ArrayList<Property> entries = new ArrayList<Property>();	// array of prop table entries in the sequence they appear
	private SparseArray<Property> entriesById = new SparseArray<Property>(20);		// map for accessing prop table entries by their id

	public PropTable()
	{
		super();
	}

	public PropTable(ControlContext ctrl)
	{
		this();
		parent = ctrl;
	}

	public void addEntry(Property prop, boolean bAdd)
	{
		// With bAdd false, a second entry with the same id is appended to entries while the id map
		// keeps only the latest one.
		if (bAdd) // if true, an entry that already exists gets the value of prop instead of a second entry being added
		{
			Property propFound = getEntry(prop.getPropertyId());
			if (propFound != null)
				propFound.setValue(prop.getValue());
			else
				putEntry(prop, prop.getPropertyId());
		} else
			putEntry(prop, prop.getPropertyId());
	}

	private void putEntry(Property prop, Integer nAttrId)
	{
		// Both collections are updated together, so entries keeps insertion order and entriesById
		// allows lookup by id.
		entriesById.put(nAttrId, prop);
		entries.add(prop);
	}

	public Property getEntry(int nAttrId)
	{
		return entriesById.get(nAttrId);
	}

	public boolean propExists(int nAttrId)
	{
		return getEntry(nAttrId) != null;
	}

	public ControlBase getControl()
	{
		return (parent instanceof ControlBase) ? (ControlBase) parent : null;
	}

	public int count()
	{
		return entries.size();
	}

	public Property getEntryAt(int i)
	{
		// An index out of range returns null instead of throwing.
		return i < 0 || i >= entries.size() ? null : entries.get(i);
	}

	public void refreshAll(int contentHandle)
	{
		for (int i = 0; i < entries.size(); ++i)
		{
			Property prop = entries.get(i);
			prop.refreshDisplay(true, contentHandle);
		}

	}

	/**
	 * Sizes the values the properties show per row to the given number of rows.
	 */
	public void clearRow(int row)
	{
		for (int i = 0; i < entries.size(); ++i)
			entries.get(i).ensureDisplaySize(row);
	}

	// ---------------- XML loading

	public void fill(ControlContext controlContext, char separator)
	{
		while (addPropFromTag(ClientManager.getStyleProvider().readTagName(), controlContext, separator))
		{
		}
	}

	public void fillFromDoc(BaseTask task)
	{
		while (parseTag(ClientManager.getStyleProvider().readTagName(), task))
		{
		}
	}

	private boolean addPropFromTag(String tagName, ControlContext controlContext, char separator)
	{
		if (tagName != null && tagName.equals("prop"))
		{
			Property entry = new Property();
			entry.fillData(controlContext, separator);
			addEntry(entry, true);
			return true;
		}
		return false;
	}

	/**
	 * Reads one tag and returns true while fillFromDoc should keep reading; prop tags copy
	 * properties that already exist on the current parent.
	 */
	private boolean parseTag(String tag, BaseTask baseTask)
	{
		if (tag == null)
			return false;

		int tagEndPos;
		if (tag.equals("control"))
			tagEndPos = ClientManager.getStyleProvider().getXml().indexOf(">", ClientManager.getStyleProvider().getPosition());
		else if (tag.equals("prop"))
			tagEndPos = ClientManager.getStyleProvider().getXml().indexOf("/>", ClientManager.getStyleProvider().getPosition());
		else
		{
			// Closing a control or reaching a form tag ends this fill loop, after the parser has
			// stepped over the tag.
			if (tag.equals("/control") || Form.isFormTag(tag))
			{
				ClientManager.getStyleProvider().skipTagEnd();
				return false;
			}
			tagEndPos = -1;
		}

		if (tagEndPos != -1 && tagEndPos < ClientManager.getStyleProvider().getXml().length())
		{
			// we are inside the tag: read its attributes
			String params = ClientManager.getStyleProvider().readText(tagEndPos);
			// move past the tag name
			ClientManager.getStyleProvider().skip(params.indexOf(tag) + tag.length());
			// Tokens alternate attribute name and value, split on the double quote, which is the
			// layout findIdAttribute expects.
			ArrayList<String> tokens = XmlParser.splitTokensDefault(ClientManager.getStyleProvider().readText(tagEndPos), "\"");

			if (tag.equals("control"))
			{
				// remember pointer to the new control
				parent = baseTask.getControlAt(Integer.parseInt(findIdAttribute(tokens)));
				// move position to symbol AFTER nearest >, so we will be able to process text
				// between
				// > and </control> (in the same context). For example, <control dnt=3>text</control>.
				ClientManager.getStyleProvider().setPosition(tagEndPos + 1);
				return true;
			}
			if (!tag.equals("prop"))
			{
				// this error should not occur
				CallbackHub.logInfo(String.format("in PropTable.fillExistInnerObjects() illegal tag name: %s", tag));
				ClientManager.getStyleProvider().setPosition(tagEndPos + 1);
				return true;
			}
			if (parent != null)
			{
				String dittoIndex = findIdAttribute(tokens);
				int propId = Integer.parseInt(dittoIndex);
				Property entryCtrl = null;
				// The second null check on parent is always true here, since the branch is already
				// inside parent != null.
				if (parent != null)
					entryCtrl = parent.getItem(propId);
				if (entryCtrl == null)
					CallbackHub.logInfo(String.format("in PropTable.fillExistInnerObjects() no property with id=%s", dittoIndex));
				else
					addEntry(entryCtrl, false);
				// A prop tag ends at "/>", so the index moves 2 chars past its start, e.g. "/>"
				// found at 40 resumes parsing at 42.
				tagEndPos += 2; // 2 because we move after symbol /*>*/, which occupies 2 chars
				ClientManager.getStyleProvider().setPosition(tagEndPos);
				return true;
			}
			CallbackHub.logInfo("in PropTable.fillExistInnerObjects() missing control");
		}

		// we are outside of the tag
		if (tag.equals("control"))
		{
			ClientManager.getStyleProvider().setPosition(tagEndPos + 1);
			return true;
		}
		else if (Form.isFormTagName(tag)) // start parsing new form
		{
			parent = baseTask.getForm();
			((Form) parent).fillName(tag);
			return true;
		}
		else if (tag.equals("/fld"))
			return false;
		else
		{
			tagEndPos = ClientManager.getStyleProvider().getXml().indexOf("/>", ClientManager.getStyleProvider().getPosition());
			if (tagEndPos == -1)
				return false;
			tagEndPos += 2; // 2 because we move after symbol /*>*/
			ClientManager.getStyleProvider().setPosition(tagEndPos);
			return true;
		}
	}

	// returns the value of the 'ditidx' or 'id' attribute.
	// Even tokens ([0], [2], etc.) are attribute names, odd tokens are the attribute values.
	private String findIdAttribute(ArrayList<String> tokensList)
	{
		String currAttr = null;
		// Steps by two, so an odd token count makes get(i + 1) read past the end and throw.
		for (int i = 0; i < tokensList.size(); i += 2)
		{
			currAttr = tokensList.get(i);
			String currAttrVal = tokensList.get(i + 1);

			if (currAttr.equals("ditidx") ||
					currAttr.equals("id"))
			{
				return currAttrVal;
			}
		}
		// Reached when neither "ditidx" nor "id" is present; callers pass the null on to
		// Integer.parseInt, which throws.
		CallbackHub.logInfo(String.format("Unrecognized attribute: '%s'", currAttr));
		return null;
	}

	public void setEntry(int cmpAttrId, String val, ControlContext controlContext, char separator)
	{
		Property prop = getEntry(cmpAttrId);
		if (prop == null)
		{
			prop = new Property(cmpAttrId, controlContext, separator);
			addEntry(prop, true);
		}
		prop.setValue(val);
		prop.saveOriginalValue();
	}

	/**
	 * Apply properties
	 * 
	 * @param bCntrInSameRow
	 *            - passed on to each property when it is applied
	 * @param setTypeProp
	 *            - selects which of the two apply methods of each property is used
	 * @param onlyAligned
	 *            - apply only the properties for which Property.isAlignedProperty() is true
	 * @return false if applying any of the properties failed
	 */
	public boolean applyAll(boolean bCntrInSameRow, boolean setTypeProp, boolean onlyAligned)
	{

		boolean result = true;
		// depth is incremented and never decremented here, so it counts all calls ever made.
		++depth;
		Form frm = null;

		if (parent != null)
		{
			if (parent instanceof ControlBase)
				frm = ((ControlBase) parent).getForm();
		}

		// The form name is set before the loop and restored after it, framing all property
		// applies.
		if (frm != null)
			frm.setFormName(frm.getFormName());

		for (int j = 0; j < count(); j++)
		{
			Property prop = getEntryAt(j);
			// A failing property is logged and the loop continues, so one bad entry does not stop
			// the others; only the result turns false.
			try
			{
				if (!onlyAligned || Property.isAligned(prop.getPropertyId()))
				{
					if (setTypeProp)
						prop.refreshDisplay(bCntrInSameRow, Integer.MIN_VALUE, false);
					else
						prop.refreshDisplay(bCntrInSameRow);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				CallbackHub.logInfo(e.getMessage() + ":" + e.toString());
				result = false;
			}
		}

		if (frm != null)
			frm.setFormName(frm.getFormName());

		return result;
	}
};
