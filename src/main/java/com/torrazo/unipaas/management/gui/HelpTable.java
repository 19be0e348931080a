/*
 * Reads a help table from the client's style provider into an indexed list of help items. parse
 * repeatedly reads the next tag name and hands it to handleCommand. handleCommand skips the
 * opening table tag, turns each helpitem element into attribute tokens for addItem, and stops on
 * the closing tag or anything unexpected. addItem picks a HelpItem subclass from the item's type
 * code and copies the recognised name/value pairs into it. Items are kept in read order and
 * fetched by position with getItem; the nested enums map integer codes to constants through a
 * shared lookup table.
 */
package com.torrazo.unipaas.management.gui;

import app.bridge.CallbackHub;
import app.bridge.ClientManager;
import app.device.xml.XmlParser;

import java.util.ArrayList;

public class HelpTable
{
    private ArrayList<HelpItem> items;

    /**
     * Returns true to keep parse reading and false to stop. The provider position is captured
     * before the null check, so each search below starts from the provider's current position.
     */
    private boolean handleCommand(String cmd)
    {
        int pos = ClientManager.getStyleProvider().getPosition();
        if (cmd == null)
            return false;

        if (cmd.equals("helptable"))
        {
            // skip the end of the tag
            ClientManager.getStyleProvider().setPosition(ClientManager.getStyleProvider().getXml().indexOf(">", pos) + 1);
        }
        else if (cmd.equals("helpitem"))
        {
            // The item is self-closing, so its attributes lie between the current position and the
            // next '/>'.
            int posOfEndTag = ClientManager.getStyleProvider().getXml().indexOf("/>", pos);
            // With no '/>' ahead nothing is read or added, and true is returned so parsing
            // continues.
            if (posOfEndTag == -1 ||  posOfEndTag >= ClientManager.getStyleProvider().getXml().length())
                return true;

            // read the helpitem attributes and split them by '"'
            String data = ClientManager.getStyleProvider().readText(posOfEndTag);
            // Offset just past the word helpitem in the text read, used to advance the provider
            // beyond the element name before the attributes are read again.
            int startDataPos = data.indexOf("helpitem") + "helpitem".length();
            
            ClientManager.getStyleProvider().skip(startDataPos);
            // Splitting on double quotes gives the tokens addItem expects: entry 1 holds the type
            // code, and entries from 2 on alternate between a property name and its value.
            ArrayList<String> alAttribs = XmlParser.splitTokensDefault(ClientManager.getStyleProvider().readText(posOfEndTag),"\"");
            addItem(alAttribs);
            // Moves past the '/>' so the next readTagName starts after this item.
            ClientManager.getStyleProvider().setPosition(posOfEndTag + "/>".length());
        }
        else if (cmd.equals("/helptable"))
        {
            ClientManager.getStyleProvider().skipTagEnd();
            return false;
        }

        else
        {
            // Any other tag is logged and ends parsing.
            CallbackHub.logInfo("in Command.FillData() out of string bounds");
            return false;
        }
        return true;
    }

    /**
     * Entry 0 is not read; entry 1, unescaped, chooses the item type, and a code matching no
     * branch adds nothing. In every branch, a trailing name with no value makes attribs.get(i + 1)
     * throw IndexOutOfBoundsException.
     */
    private void addItem(ArrayList<String> attribs)
    {
        String name = attribs.get(0);
        String attr = XmlParser.unescape(attribs.get(1));

        if (attr.equals("T"))
        {
            TooltipHelp item = new TooltipHelp();
            for (int i = 2; i < attribs.size(); i += 2)
            {
                String propName = attribs.get(i);
                String propStringVal = attribs.get(i + 1);
                if (propName.equals("val"))
                    item.text = propStringVal;
                else
                {
                    CallbackHub.logInfo(String.format("There is no such tag in <helptable><helpitem ..>.Insert case to HelpTable.FillHelpItem for %s", propName));
                }
            }
            items.add(item);
        }
        else if (attr.equals("P"))
        {
            PromptHelp item = new PromptHelp();
            for (int i = 2; i < attribs.size(); i += 2)
            {
                String propName = attribs.get(i);
                String propStringVal = attribs.get(i + 1);
                if (propName.equals("val"))
                    item.text = propStringVal;
                else
                {
                    CallbackHub.logInfo(String.format("There is no such tag in <helptable><helpitem ..>.Insert case to HelpTable.FillHelpItem for %s", propName));
                }
            }
            items.add(item);
        }
        else if (attr.equals("U"))
        {
            // Names other than val are ignored here without logging.
            UrlHelp item = new UrlHelp();
            for (int i = 2; i < attribs.size(); i += 2)
            {
                String propName = attribs.get(i);
                String propStringVal = attribs.get(i + 1);
                if (propName.equals("val"))
                    item.url = XmlParser.unescape(propStringVal);
            }
            items.add(item);
        }

        else if (attr.equals("I"))
        {
            // val and name are stored unescaped. The other listed names are parsed with
            // Integer.parseInt, so a non-numeric value throws NumberFormatException; unlisted
            // names are logged.
            InternalHelp item = new InternalHelp();
            for (int i = 2; i < attribs.size(); i += 2)
            {
                String propName = attribs.get(i);
                String propStringVal = attribs.get(i + 1);
                if (propName.equals("val"))
                    item.value = XmlParser.unescape(propStringVal);
                else if (propName.equals("name"))
                    item.itemName = XmlParser.unescape(propStringVal);
                else if (propName.equals("framex"))
                {
                    int framex = Integer.parseInt(XmlParser.unescape(propStringVal));
                }
                else if (propName.equals("framey"))
                {
                    int framey = Integer.parseInt(XmlParser.unescape(propStringVal));
                }
                else if (propName.equals("famedx"))
                {
                    int famedx = Integer.parseInt(XmlParser.unescape(propStringVal));
                }
                else if (propName.equals("framedy"))
                {
                    int framedy = Integer.parseInt(XmlParser.unescape(propStringVal));
                }
                else if (propName.equals("sizedx"))
                {
                    int sizedx = Integer.parseInt(XmlParser.unescape(propStringVal));
                }
                else if (propName.equals("sizedy"))
                {
                    int sizedy = Integer.parseInt(XmlParser.unescape(propStringVal));
                }
                else if (propName.equals("factorx"))
                {
                    int factorx = Integer.parseInt(XmlParser.unescape(propStringVal));
                }
                else if (propName.equals("factory"))
                {
                    int factory = Integer.parseInt(XmlParser.unescape(propStringVal));

                }
                else if (propName.equals("borderstyle"))
                {
                    int borderstyle = Integer.parseInt(XmlParser.unescape(propStringVal));
                }
                else if (propName.equals("titlebar"))
                {
                    int titlebar = Integer.parseInt(XmlParser.unescape(propStringVal));

                }
                else if (propName.equals("sysmenu"))
                {
                    int sysmenu = Integer.parseInt(XmlParser.unescape(propStringVal));
                }
                else if (propName.equals("fonttableindex"))
                {
                    int fonttableindex = Integer.parseInt(XmlParser.unescape(propStringVal));
                }
                else
                {
                    CallbackHub.logInfo(String.format("There is no such tag in <helptable><helpitem ..>.Insert case to HelpTable.FillHelpItem for %s", propName));
                }

            }
            items.add(item);
        }

        else if (attr.equals("W"))
        {
            // command is parsed as an integer and mapped through HelpCommand.fromCode, e.g. "2"
            // gives HLP_COMMAND_CONTENTS and an unregistered code gives null; file is stored as
            // read, while key is unescaped.
            WindowsHelp item = new WindowsHelp();
            for (int i = 2; i < attribs.size(); i += 2)
            {
                String propName = attribs.get(i);
                String propStringVal = attribs.get(i + 1);
                if (propName.equals("file"))
                    item.file = propStringVal;
                else if (propName.equals("command"))
                    item.command = HelpCommand.fromCode(Integer.parseInt(propStringVal));
                else if (propName.equals("key"))
                    item.key = XmlParser.unescape(propStringVal);
                else
                {
                    CallbackHub.logInfo(String.format("There is no such tag in <helptable><helpitem ..>.Insert case to HelpTable.FillHelpItem for %s", propName));
                }
            }
            items.add(item);
        }
        

    }

    
    
    /**
     * Each constant carries an integer code that its constructor registers in a shared
     * SparseArray.
     */
    public enum HelpType
    {
        HLP_TYP_TOOLTIP(84), HLP_TYP_PROMPT(80), HLP_TYP_URL(85), HLP_TYP_INTERNAL(73), HLP_TYP_WINDOWS(87);

        /**
         * Has no initializer, so the map filled while the constants are constructed is not
         * overwritten by the static initialisation that runs after them; an initializer here would
         * reset it once the constants had registered.
         */
        private static android.util.SparseArray<HelpType> codes;

        private HelpType(int value)
        {
            // Enum constructors may not read a non-constant static field directly, so the map is
            // reached through a method that creates it on first use.
            getTypeMap().put(value, this);
        }

        /**
         * Created lazily under the class lock with a second null check; it first runs from the
         * first constant's constructor.
         */
        private static android.util.SparseArray<HelpType> getTypeMap()
        {
            if (codes == null)
            {
                synchronized (HelpType.class)
                {
                    if (codes == null)
                    {
                        codes = new android.util.SparseArray<HelpType>();
                    }
                }
            }

            return codes;
        }
    }

    /**
     * Uses the same registration scheme as HelpType, with codes 1 to 9 in declaration order, so
     * fromCode can map the integers read for W items back to constants.
     */
    public enum HelpCommand
    {
        HLP_COMMAND_CONTEXT(1), HLP_COMMAND_CONTENTS(2), HLP_COMMAND_SETCONTENTS(3), HLP_COMMAND_CONTEXTPOPUP(4), HLP_COMMAND_KEY(5), HLP_COMMAND_COMMAND(
                6), HLP_COMMAND_FORCEFILE(7), HLP_COMMAND_HELPONHELP(8), HLP_COMMAND_QUIT(9);

        private HelpCommand(int value)
        {
            getCodes().put(value, this);
        }

        private static android.util.SparseArray<HelpCommand> codes;

        private static android.util.SparseArray<HelpCommand> getCodes()
        {
            if (codes == null)
            {
                synchronized (HelpCommand.class)
                {
                    if (codes == null)
                    {
                        codes = new android.util.SparseArray<HelpCommand>();
                    }
                }
            }

            return codes;
        }

        public static HelpCommand fromCode(int code)
        {
            // SparseArray.get returns null for a code that no constant registered.
            return getCodes().get(code);
        }

    }

    /**
     * The item classes are non-static inner classes, so each instance is bound to the HelpTable
     * that created it; getType reports which kind a caller is holding.
     */
    public abstract class HelpItem
    {
        public abstract HelpType getType();
    }

    public class WindowsHelp extends HelpItem
    {
        public String file;
        public HelpCommand command;
        public String key;

        @Override
        public HelpType getType()
        {
            return HelpType.HLP_TYP_WINDOWS;
        }
    }

    public class InternalHelp extends HelpItem
    {

        public String value;
        public String itemName;

        @Override
        public HelpType getType()
        {
            return HelpType.HLP_TYP_INTERNAL;
        }
    }

    public class PromptHelp extends HelpItem
    {
        public String text;

        @Override
        public HelpType getType()
        {
            return HelpType.HLP_TYP_PROMPT;
        }
    }

    public class TooltipHelp extends HelpItem
    {
        public String text;

        @Override
        public HelpType getType()
        {
            return HelpType.HLP_TYP_TOOLTIP;
        }
    }

    public class UrlHelp extends HelpItem
    {
        public String url;

        @Override
        public HelpType getType()
        {
            return HelpType.HLP_TYP_URL;
        }
    }

    public HelpTable()
    {
        items = new ArrayList<HelpItem>();
    }

    public void parse()
    {
        // Each pass consumes one tag; the loop ends when handleCommand returns false, at the
        // closing tag or at an unexpected one.
        while (handleCommand(ClientManager.getStyleProvider().readTagName()))
            ;
    }

    public HelpItem getItem(int index)
    {
        // Out-of-range indexes, negative ones included, give null rather than throwing.
        if (index >= 0 && index < items.size())
            return items.get(index);

        return null;
    }
}
