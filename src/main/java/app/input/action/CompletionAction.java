package app.input.action;

import app.command.element.CommandFactory;
import app.command.element.SearchCommand;
import app.command3.ConfigNode;
import app.common.FieldType;
import app.db.session.DatabaseError;
import app.db.cursor.model.BinaryValue;
import app.incremental.search.field.FieldAdapter;
import app.incremental.search.field.SearchField;
import com.prirara.java.elemnts.TextUtils;

/**
 * Text completion for a search field: merges the incoming text with the field's current text, then
 * trims it until a record matches.
 */
public class CompletionAction extends FirstChunkCommand
{
    int position;
    String text;
    SearchCommand source;
    // the position of the record the last search text matched, or null
    BinaryValue matchedRow;

    private boolean enabled;

    public CompletionAction(SearchCommand taskData)
    {
        super(taskData);

        // Sets the first-chunk flag from the command's reset-search value; true replaces the field
        // text, false appends to it.
        this.setSkipNext(false);
        this.position =  taskData.getStart();
        this.text =  taskData.getSearchStr();
        this.setFirstChunkDone(taskData.isResetSearch());
        this.source = taskData;
    }

    private void findMatch( String searchText ){
        ViewBinder binder = new ViewBinder(this.getPendingRecord(), searchText);
        binder.setField(getInputField());
        binder.setValue(getRecordValue());
        binder.bind();
        this.matchedRow = binder.getResult();
    }

    /** The search column the command names, which keeps the text typed into it so far. */
    private FieldAdapter getInputField()
    {
        return (FieldAdapter) this.getProcessor().getColumns().get(this.position);
    }

    /**
     * Sets the column's matched length to the length of the text for alpha and unicode fields.
     */
    private void trackInputLength(String text )
    {
        SearchField pdesc = (SearchField) this.getProcessor().getColumns().get(this.position);
        FieldType dataType = pdesc.getDataType();

        if ( dataType == FieldType.ALPHA || dataType == FieldType.UNICODE )
            this.getInputField().setInputLength(text.length());
    }

    public void setText( String text ){
        this.text = text;
    }

    public void setFirstChunkDone( boolean backSpace){
        this.enabled = backSpace;
    }

    public boolean prepareChunk(){
        return this.enabled;
    }

    public String getText(){
        return this.text;
    }

    @Override
    public ConfigNode execute()
    {
        ConfigNode retVal = new DatabaseError();

        if (prepareChunk())
        {
            // A leading 0x00ff char marks a backspace: in replace mode it clears the field.
            if (TextUtils.isNullOrEmpty(getText())==false &&
                ((int)getText().charAt(0) == 0x00ff))
            {
                this.getInputField().setInputText("");
            }
            else
            {
                this.getInputField().setInputText(getText());
            }
        }
        else
        {
            if (TextUtils.isNullOrEmpty(getText())==false &&
                ((int)getText().charAt(0) == 0x00ff))
            {
                // In append mode a backspace drops the last character, and does nothing on an
                // empty field. For example, "abc" becomes "ab".
                if ((this.getInputField().getInputText().length()>0))
                {
                    int size = this.getInputField().getInputText().length();
                    this.getInputField().setInputText(this.getInputField().getInputText().substring(0,(size-1)));
                }
            }
            else
            {
                String val =  this.getInputField().getInputText() + getText();
                this.getInputField().setInputText(val);
            }
        }

        // From here the search works on the whole field text, not only the incoming chunk.
        setText(this.getInputField().getInputText());

        // Shorten the text one character at a time until a match is found or the text is empty.
        do
        {
            findMatch(getText());

            if (matchedRow!=null || getText().isEmpty())
            {
                break;
            }

            setText(getText().substring(0, getText().length() - 1));
        }
        while (TextUtils.isNullOrEmpty(getText()) == false);

        // On a match, the field shows the longest matched prefix. Otherwise the view is read again, as
        // its refresh (295) reads it, and a DatabaseError is returned.
        if (matchedRow != null)
        {
            // the view is read again from its start, on the matched record
            getWorkState().resetRowFilter();
            getProcessor().getRowState().clear();
            getProcessor().getRowState().reset();
            retVal = super.execute();
            moveToPosition(matchedRow);
            this.getInputField().setInputText(getText());

            trackInputLength(text);
        }
        else
        {
            getTask().getDataController().execute(CommandFactory.createUserSortFromTask(getTask().getTaskTag(), 295, 0, null, 0));
        }

        return retVal;
    }


    @Override
    public SearchCommand getPendingRecord()
    {
        return this.source;
    }
}
