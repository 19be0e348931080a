/*
 * Supplies the default string value of a property id for an owner whose class code is T, C or F,
 * with null meaning there is no default. getDefaultValue first lets resolveFlag answer a few ids
 * for T. It then returns null for most ids of a C control whose horizontal alignment is inherited.
 * Otherwise it picks the value by id in one switch, sometimes refined by control type or form
 * kind. Many values pass through formatValue, which formats a digit string through a numeric
 * Picture; createValueItem wraps any non-null default in a Property.
 */
package com.torrazo.unipaas.management.gui;

import app.common.CommonUtils;
import app.common.TransactionState;
import app.common.FieldType;
import app.data.query.Control;
import app.data.query.Property;
import app.data.view.BlobType;
import com.prirara.java.elemnts.Holder;
import com.torrazo.unipaas.gui.ControlType;
import com.torrazo.unipaas.gui.SelectionMode;

public class ValueDefaults {
	/**
	 * Formats value with an empty fill string and BlobType.ansiCode, through a numeric Picture
	 * with mask "3" bound to the context's index.
	 */
	private static String formatValue(ControlContext context, String value) {
		Picture pic = new Picture("3", FieldType.NUMERIC, context.getIndex());
		
		return ValueFormatter.getInstance().formatWithFill(value, "", pic, context.getIndex(), BlobType.ansiCode);
	}

	/**
	 * Class codes C and F cast the context to ControlBase or Form, so the context must be of that
	 * type.
	 */
	public static String getDefaultValue(int id, char classCode, ControlContext context) {
		String defaultValue = null;
		if (classCode == 'T') {
			Holder<Boolean> specialVal = new Holder<Boolean>(false);
			defaultValue = resolveFlag(id, classCode, context, specialVal);
			// A T-class id listed in resolveFlag is answered there; other ids go on to the switch
			// with defaultValue still null.
			if (specialVal.value)
				return defaultValue;
		}
		// For a C control with inherited horizontal alignment, only ids 53, 269, 315, 656, 61 and
		// 62 can keep a default; any other id yields null.
		if (classCode == 'C' && ((ControlBase)context).isHorAlignInherited()) {
			if (id != 53 && id != 269 && id != 315 && id != 656
				 && id != 61  && id != 62)
				return null;
		}
		switch (id) {
		case 51: 
		case 663:
		case 665: 
		case 667: 
		case 677: 
			// Example: id 51 on a C button that is an image button gives formatValue(context,
			// "0"), as does an F form that is an MDI frame; any other owner gets
			// formatValue(context, "1").
			defaultValue = formatValue(context, "1");
			if (classCode == 'C') {
				Control ctrl = (ControlBase)context;
				if (ctrl.getCtrlType() == ControlType.CTRL_TYPE_BUTTON) {
					if (ctrl.isImageButton())
						defaultValue = formatValue(context, "0");
				}
			} else if ((classCode == 'F') && ((Form)context).isMdiFrame())
			{
				defaultValue = formatValue(context, "0");
			}
			break;

		case 19:
		case 42:
			defaultValue = "";
			break;

		// Ids that only break leave defaultValue null, so createValueItem returns null for them.
		case 20:
		case 43:
			break; 

		case 33:
		case 50: 
		case 65: 
		case 67: 
		case 87: 
		case 156:
		case 275:
		case 317: 
		case 318: 
		case 362: 
		case 391: 
		case 395: 
		case 411: 
		case 448: 
		case 481:
			defaultValue = formatValue(context, "1");
			break;

		case 52:
			defaultValue = "0";
			break;

		case 60:
		case 71:
		case 85:
		case 130:
		case 134:
		case 189:
		case 286:
		case 252: 
		case 253: 
		case 390:
		case 392:
		case 472:
		case 482:
		case 572:
		case 656:
		case 658: 
		case 728:
			defaultValue = "0";
			break;

		case 21:
		case 22:
		case 25:
		case 34:
		case 35:
		case 68:
			defaultValue = formatValue(context, "0");
			break;

		case 28:
		case 29:
		case 73:
		case 74:
		case 78:
			defaultValue = "0";
			break;

		case 26:
		case 27:
		case 53:
		case 61:
		case 62:
		case 77:
		case 216:
		case 249:
		case 250:
		case 267:
		case 312:
		case 315:
		case 360:
		case 396:
		case 433:
		case 456:
			defaultValue = "1";
			break;

		case 45:
		case 56:
		case 57:
		case 58:
		case 88:
		case 183:
		case 234:
		case 247:
		case 248:
		case 256:
		case 257:
		case 303:
		case 314:
		case 441:
		case 442:
		case 476:
		case 478:
		case 487:
		case 573:
		case 671:
			break; 
		case 408:
		case 356: 
			defaultValue = "";
			break;

		case 63:
			// Only combo, checkbox and radio controls get a default; other controls and other
			// class codes return null.
			if (classCode == 'C') {
				Control ctrl = (ControlBase)context;
				switch (ctrl.getCtrlType()) {
				case CTRL_TYPE_COMBO:
					defaultValue = formatValue(context, "2");
					break;
				case CTRL_TYPE_CHECKBOX:
				case CTRL_TYPE_RADIO:
					defaultValue = formatValue(context, "3");
					break;
				}
			}
			break;

		case 64:
		case 313:
		case 455: 
			defaultValue = formatValue(context, "2");
			break;

		case 89:
			defaultValue = formatValue(context, "2");
			break;

		case 269:
			// Owners that are not C get null.
			if (classCode == 'C') {
				if (((ControlBase)context).isDefaultOn()) {
					defaultValue = "1";
					break;
				}
				defaultValue = "0";
			}
			break;

		case 288:
			defaultValue = formatValue(context, Integer.toString(SelectionMode.SINGLE.getValue()));
			break;

		case 358:
			defaultValue = formatValue(context, "6");
			break;

		case 452:
		case 679:
			// Every subform gets "0", with or without a frame-set target. Text, table, list, tree
			// and browser controls get "1". Any other control, and any owner that is not C, gets
			// "0".
			if (classCode == 'C') {
				ControlBase ctrl = (ControlBase)context;
				switch (ctrl.getCtrlType()) {
				case CTRL_TYPE_SUBFORM:
					if (ctrl.getControl().isFrameSet()) {
						Object target = ctrl.getTarget();
						if (target instanceof ControlBase
								&& ((ControlBase)target).getCtrlType() == ControlType.CTRL_TYPE_FRAME_SET) {
							defaultValue = "0";
							break;
						}
					}
					defaultValue = "0";
					break;

				case CTRL_TYPE_TEXT:
				case CTRL_TYPE_TABLE:
				case CTRL_TYPE_LIST:
				case CTRL_TYPE_TREE:
				case CTRL_TYPE_BROWSER:
					defaultValue = "1";
					break;

				default:
					defaultValue = "0";
				}
			} else {
				defaultValue = "0";
			}
			break;

		case 409:
			defaultValue = formatValue(context, "4");
			break;

		case 132:
		case 258:
		case 290: 
		case 419:
		case 443:
		case 444: 
		case 445: 
		case 461:
			defaultValue = formatValue(context, "0");
			break;

		case 604:
			defaultValue = TransactionState.PHYSICAL.toString();
			break;

		case 659:
			defaultValue = formatValue(context, "1");
			break;
		case 660:
		case 661:
		case 662:
		case 664:
		case 666:
		case 668:
		case 670: 
		case 683: 
			defaultValue = formatValue(context, "0");
			break;
		case 673: 
		case 674: 
			defaultValue = formatValue(context, "1");
			break;

		case 676:
			defaultValue = "";
			break;

		default:
			// An unlisted id trips the assertion and, if that call returns, yields null.
			CommonUtils.assertTrue(false);
		}
		return defaultValue;
	}

	/**
	 * Sets isDefault to true and returns "1" or "0" for the listed ids; otherwise sets it to false
	 * and returns null. The class code and context are not read.
	 */
	public static String resolveFlag(int id, char propCode, ControlContext context, Holder<Boolean> isDefault) {
		isDefault.value = Boolean.TRUE;
		switch (id) {
			case 446: 
			case 486: 
			case 488: 
			case 489: 
			case 490: 
			case 491: 
			case 592: 
				return "1";
			case 496:
				return "0";
		}
		isDefault.value = Boolean.FALSE;
		return null;
	}

	/**
	 * Returns null when getDefaultValue has no default for this id and class code.
	 */
	public static Property createValueItem(int id, char classCode, ControlContext context) {
		String value = getDefaultValue(id, classCode, context);
		if (value != null)
			return new Property(id, context, classCode, value);
		return null;
	}
}
