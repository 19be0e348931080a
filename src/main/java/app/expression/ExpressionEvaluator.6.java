package app.expression;


import android.util.SparseArray;
import android.util.Xml;

import app.client.ClientManager;
import app.cache.store.CacheManager;
import app.command.element.CommandFactory;
import app.command.element.SqlExecuteCommand;
import app.command3.ConfigValue;
import app.command3.ConversionException;
import app.command3.FileUtil;
import app.command3.Log2;
import app.command3.XmlProperties;
import app.common.FieldType;
import app.common.FieldType2;
import app.common.FieldTypeChecks;
import app.common.Logger;
import app.common.MessageCatalog;
import app.common.TextEncoding;
import app.common.TextUtils;
import app.data.query.FormControl;
import app.control.RuntimeForm;
import app.data.view.DecimalNumber;
import app.event.EventHandler;
import app.event.EventHandlerPosition;
import app.event.RTEvent;
import app.field.FieldDefinition;
import app.field.Record;
import app.gui.subform.Task;
import app.http.UrlCodec;
import app.links.ArgumentList;
import app.db.schema.DbField;
import app.task.schedule.TaskDescriptor;

import com.torrazo.unipaas.management.gui.ControlBase;
import java.util.Stack;

public class ExpressionEvaluator extends app.ui.expression.ExpressionEvaluator
{
  private final String charsetName ;

  private enum DataType {
    CHAR ('1'),
    SHORT ('2'),
    LONG ('4'),
    FLOAT ('F'),
    DOUBLE ('8'),
    VOID ('0'),
    STRING ('A'),
    BOOLEAN ('B');
    private char code ; 
    
    /**
     * Maps each one-character type code to its constant; SparseArray keys are ints, so the char
     * code is stored as its int value.
     */
    private static SparseArray<DataType> lookup ;
    
    DataType(char value) { 
      code = value ;
      // Enum constructors run before static initialisers, so the map is created lazily here; a
      // plain static initialiser on the field would still be null when the first constant
      // registers itself.
      getLookup().put(value, this) ; 
    }
    
    private static SparseArray<DataType> getLookup() {
      if (lookup == null) {
        synchronized(DataType.class) {
          if (lookup == null) lookup = new SparseArray<DataType>() ;
        }
      }
      return lookup; 
    }
    
    public Class<?> toJavaClass() {
      switch (code) {
      case '0' :   return void.class ;
      case '1' :   return char.class ;
      case '2' :   return short.class ;
      case '4' :   return int.class ;
      case '8' :   return double.class ;
      case 'F' :   return float.class ;
      case 'A' : return String.class;
      case 'B' : return boolean.class; 
      default : return null ;
      }
    }
    
    public Object readValue(ExpressionValue ev) {
      switch (code) {
      // An empty text throws StringIndexOutOfBoundsException here; only the first character is
      // used.
      case '1' : return ev.getText().charAt(0) ;
      // The int value is truncated to 16 bits, so 70000 becomes 4464.
      case '2' : return (short)ev.getNumericValue().intValue() ;
      case '4' : return ev.getNumericValue().intValue() ;
      case '8' : return ev.getNumericValue().toDouble() ; 
      case 'F' : return (float)ev.getNumericValue().toDouble() ; 
      case 'A' : return ev.getText() ;
      case 'B' : return ev.getBoolValue() ; 
      default : return null ;
      }
    }
    
    public void writeValue(Object value, ExpressionValue ev) {
      switch (code) {
      case '1' : 
        ev.setType(FieldType.UNICODE);
        ev.setText(Character.toString((Character)value)) ; break;
        
      // Both short and int expect an Integer argument; a Short passed here fails the cast with
      // ClassCastException.
      case '2' :
      case '4' :
        ev.setType(FieldType.NUMERIC);
        DecimalNumber dn = new DecimalNumber() ;
        dn.setInt((Integer)value);
        ev.setNumericValue(dn) ; break;
        
      // Both float and double cast the value to Double, so a Float argument fails the cast.
      case '8' :  
      case 'F' :   
        ev.setType(FieldType.NUMERIC);
        ev.setNumericValue(DecimalNumber.fromDouble((Double)value) );break;
      
      case 'A' :
        ev.setType(FieldType.UNICODE);
        ev.setText((String)value); break ;

      case 'B' :
        ev.setType(FieldType.BOOLEAN);
        ev.setBoolValue((Boolean)value); break ;
      
      // There is no break, so execution falls into the default case, which does nothing more.
      case '0' : ev.setType(FieldType.NONE);
      
      default : break; 
      }
    }
    
    /**
     * Returns null for any code that is not one of the eight constants.
     */
    public static DataType fromCode(char code) {
      return getLookup().get(code) ;
    }
    
  }
  
  private class IndexedValue {
    public int value ; 
    public int offset = 0 ;
    
    public IndexedValue() {}
    public IndexedValue(int value) { this.value = value ; }
    public IndexedValue(int offset, int value) { this.value = value ; this.offset = offset ; }
  }

  private void evaluateExpression(String exprString, ExpressionValue [] values, ExpressionValue result, FieldType resultType)
  {
    RTEvent evt = new RTEvent(this.context);
    // The event type 'F' together with the expression text selects the handler that matches this
    // expression.
    evt.setEventType('F') ;
    evt.setExpressionText(exprString);
    EventHandlerPosition pos = new EventHandlerPosition();
    pos.start(evt);
    EventHandler handler = pos.findNextHandler() ;
    // The handler runs only when one exists and its parameter list matches the supplied values.
    boolean exprFound = handler != null && handler.matchesArguments(values) ;
    boolean evaluated = false ;
    ExpressionValue returnValue = null ;
    
    if (exprFound) {  
      // The handler's current task is saved here and restored after execution, because running the
      // handler may change it.
      Task prevExecutingTask =  (Task)handler.getExpression().getTask();
    
      if (handler.getExpression() == (Task)handler.getExpression().getTask()) 
        handler.getExpression().setTarget(evt.getTarget());
      
      evt.setArgumentList(new ArgumentList(values));
      // Execution is wrapped in begin and end batch calls on the event pump; an exception from
      // execute would skip endBatch and the task restore.
      ClientManager.getInstance().getEventPump().beginBatch() ;
      handler.execute(evt, false, false);
      ClientManager.getInstance().getEventPump().endBatch() ;
      Expression expr = handler.getExpression().getExpression(handler.getTaskIndex().getResultIndex());
      if (expr != null) {
        returnValue = expr.readResult(resultType);
        evaluated = true ;
      }
      handler.getExpression().setTask(prevExecutingTask);
    }
    
    // handle evaluated expression failure
    if (!evaluated) {
      // When no handler ran or no result was produced, the result is a null value; NONE becomes
      // ALPHA so the null value still has a concrete type.
      if (resultType == FieldType.NONE) 
        resultType = FieldType.ALPHA;
      
      returnValue = new ExpressionValue(resultType, true, null);
    }

    result.copyFrom(returnValue);
  }

  private void substituteArguments(Stack stackExprValues, ExpressionValue result , int nItems)
  {
    ExpressionValue[] args = new ExpressionValue[nItems];
    for (int i = 0; i < nItems; i++)
    {
      // The stack is popped in reverse, so args ends up in push order.
      args[nItems-1-i] = (ExpressionValue)stackExprValues.pop();
    }

    copyValue(args[0],result);

    // substitute arguments

    StringBuilder str = new StringBuilder(result.getText());

    for (int i = 1; i < nItems; ++i)
    {
      int pos = 0;
      String tag = "@" + Integer.toString(i).trim() + "@";

      while (pos != -1 && (pos = str.toString().indexOf(tag, pos)) != -1)
      {
        int EscPos = str.toString().indexOf("\\" + tag, pos);

        // A tag preceded by a backslash is escaped: the index moves one past it and the tag stays
        // in place.
        if (EscPos != -1 && pos == ++EscPos)
        {
          pos++;
        }
        else
        {
          str = com.prirara.java.elemnts.TextUtils.replaceInRange(str, str.substring(pos, tag.length() + pos), args[i].getText().trim(), pos, tag.length());
          // Scanning resumes after the inserted text, so a replacement that itself contains the
          // tag is not replaced again.
          pos = args[i].getText().trim().length() + pos;
        }
      }
    }
    // Once all tags are done, each remaining "\@" is turned into a plain "@".
    str = com.prirara.java.elemnts.TextUtils.replaceInRange(str, "\\@", "@", 0, str.length());

    result.setText(str.toString());
  }
  
  /**
   * Builds a range, or a named locate when isNamedLocate is set, on the field numbered by
   * exprValues[0] with min exprValues[1] and an optional max exprValues[2]. Returns false for a
   * missing or zero field index, an unknown field, or an incompatible bound type.
   */
  private boolean addFieldConstraint(ExpressionValue[] exprValues, boolean isNamedLocate) {
    ExpressionValue firstValue = exprValues[0];
    ExpressionValue secondValue = exprValues[1];
    ExpressionValue thirdValue = null;
    if (firstValue.getNumericValue() == null)
      return false;
    int fieldIndex = firstValue.getNumericValue().intValue();
    if (fieldIndex == 0)
      return false;
    FieldDefinition optField = getFieldAt(fieldIndex);
    if (optField == null)
      return false;
    FieldDefinition fieldDef = ((FieldDefinition)optField);
    Task task = (Task)fieldDef.getInitializer();
    // The range uses a 1-based field number, so index 0 in the record becomes field 1.
    int lgcFieldNumber = fieldDef.getIndexInRecord() + 1 ;
    Task.LocateRange range = new Task.LocateRange();
    range.setFieldNumber(lgcFieldNumber);

    if (secondValue.isNull())
      range.setNullMin(true);
    // An empty ALPHA or UNICODE bound means the bound is skipped; it is not a match on the empty
    // string.
    if (!range.isNullMin() && (secondValue.getType() == FieldType.ALPHA ||  secondValue.getType() == FieldType.UNICODE)
        && secondValue.getText().length() == 0)
    {
      // skip min
      range.setSkipMin(true);
    }
    else if (!range.isNullMin())
    {
      if (!FieldTypeChecks.areCompatible(fieldDef.getType(), secondValue.getType()))
        return false; // incompatible
      if (FieldTypeChecks.isTextOrBlobPair(fieldDef.getType(), secondValue.getType()))
        onSetType(secondValue, fieldDef.getType());
      range.setMinValue(secondValue.asString());
    }

    if (exprValues.length == 3)
    {
      thirdValue = exprValues[2];
      if (thirdValue.isNull())
        range.setNullMax(true);
      if (!range.isNullMax() && (thirdValue.getType() == FieldType.ALPHA ||  thirdValue.getType() == FieldType.UNICODE)
          && thirdValue.getText().length() == 0)
      {
        /*
         * skip max
         */
        range.setSkipMax(true);
      }
      else if (!range.isNullMax())
      {
        if (!FieldTypeChecks.areCompatible(fieldDef.getType(), thirdValue.getType()))
          return false; // incompatible
        if (FieldTypeChecks.isTextOrBlobPair(fieldDef.getType(), thirdValue.getType()))
          onSetType(thirdValue, fieldDef.getType());
        range.setMaxValue(thirdValue.asString());
      }
    }
    else
      range.setSkipMax(true);

    // When both bounds are skipped no command is queued, but true is still returned.
    if (range.isSkipMin() && range.isSkipMax())
    {
      // skip the operation
    }
    else if (isNamedLocate)
    {
      app.command.element.AddUserLocateCommand cmd = CommandFactory.createAddUserLocateNamed(task.getCommandName(), range);
      task.getDataController().addCommand(cmd);
    }
    else // add range
    {
      app.command.element.AddUserRangeCommand cmd = CommandFactory.createAddUserRange(task.getCommandName(), range);
      task.getDataController().addCommand(cmd);
    }

    return true;
  }



  private static String stripPrefix(String string1, String string2)
  {
    String result = null;
    // This only checks that string1 occurs somewhere in string2, yet the cut is made by string1's
    // length. One extra character is dropped as the separator unless string1 already ends in a
    // slash. For example, "C:\a" and "C:\a\b.txt" give "b.txt".
    if (string2 != null && string1 != null && string2.indexOf(string1) != -1) {
      result = string2.substring(string1.length() + (string1.endsWith("\\") || string1.endsWith("/") ? 0 : 1));
    }
    return result;
  }

  /**
   * Called with false, this only sets the client busy and returns true. Called with true, it
   * deletes the cache directory and always throws, so the caller has to end the session.
   */
  private static boolean clearClientCache(boolean clearCache) throws ConversionException {
    ClientManager.getInstance().setBusy(!clearCache);
    String cachePath = CacheManager.getCacheDir();
    if (clearCache)  {
      try {
        // A failed deletion is ignored; the session-ending exception is thrown either way.
        FileUtil.deleteRecursively(cachePath);
      }
      catch (Exception e) { 
      }
      throw new ConversionException(
          "The client cache has been cleared. Client\u2019s session will be terminated.");
    }
    return true;
  }



  private void encodeString(ExpressionValue ev, String param)
  {
    ev.setType(FieldType.ALPHA);
    ev.setText("");

    // Each character is mapped separately through the task-mode table; a character with no match
    // adds a '\0' character.
    for (int i = 0; i < param.length(); i++)
    {
      String tmp = "" + mapCharacter('O', "MCDELRKSON ", param.charAt(i), MessageCatalog.exptabTskModeRt);

      ev.setText(ev.getText() + tmp);
    }
  }

  /**
   * The comma-separated table is paired by position with codeStr. 'I' maps a table letter back to
   * its code character, and any other direction maps a code character to the letter after the '&'
   * in its entry, upper-cased. The result is 0 when nothing matches.
   */
  private char mapCharacter(char direction, String codeStr, char chr, String exptabStr)
  {
    String exptabVal = ClientManager.getInstance().resolveValue(exptabStr);
    String[] exptab = TextUtils.splitBy(exptabVal, ",");
    char retChar = 0;
    int pos = 0;

    for (int i = 0; i < codeStr.length() && pos < exptab.length; i++, pos++)
    {
      // An entry with no '&' gives index 0, so its first character is used.
      char exptabChar = exptab[pos].charAt(exptab[pos].indexOf('&') + 1);
      exptabChar = Character.toUpperCase(exptabChar);

      if (direction == 'I')
      {
        if (chr == exptabChar)
        {
          retChar = codeStr.charAt(i);
          return retChar;
        }
      }
      else
      {
        if (chr == codeStr.charAt(i))
        {
          retChar = exptabChar;
          return retChar;
        }
      }
    }
    return retChar;
  }

  private void loginToServer(ExpressionValue retVal, ExpressionValue userName, ExpressionValue password, ExpressionValue server,
      ExpressionValue protocolTypeVal)
  {
    String userNameVal = userName.getText();
    String passwordVal = password.getText();
    String serverVal = server.getText();
    boolean protocolTypeHttp = protocolTypeVal.getBoolValue();
    retVal.setType(FieldType.BOOLEAN);
    // The return value starts as false and is never set to true in this method.
    retVal.setBoolValue(false);

    XmlProperties prop =  ClientManager.getInstance().getXmlReader();
    prop.parseXml(serverVal, Xml.Encoding.UTF_8.toString());

    prop.addFlag("debugclient");
    prop.addFlag("localid");
    prop.setValue("userName", userNameVal);
    prop.setValue("password", passwordVal);
    if (com.prirara.java.elemnts.TextUtils.isNullOrEmpty(userNameVal))
    {
      // An empty user name adds the SkipAuthentication flag.
      prop.addFlag("SkipAuthentication");
    }

    StringBuilder builder = new StringBuilder();
    prop.appendXml(builder);
    String propertiesXml = UrlCodec.encodeUrl(builder.toString(),  Xml.Encoding.UTF_8);

    try
    {
      Log2.log(propertiesXml);
      if (!protocolTypeHttp)
      {
        // The event is posted to the parent task when one exists, otherwise to the current
        // context.
        Task task = (Task)context.getParentTask() != null ? (Task)context.getParentTask() : context;
        ClientManager.getInstance().getEventPump().postEvent(task, 14);
      }
    }
    catch (Exception e)
    {
      Logger.getInstance().logException(e);
    }
  }

  private static char typeToCode(FieldType type) {
    // The field type's own code is used, except that blob kinds become 'B' and boolean becomes
    // 'L'.
    char typeCode = (char)type.getCode();
    if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR) 
      typeCode = 'B';
    else if (type == FieldType.BOOLEAN)
      typeCode = 'L';
    return typeCode;
  }

  @Override
  protected TaskDescriptor getTargetControl()
  {
    return ClientManager.getInstance().getCurrentTaskOrDefault() ;
  }

  @Override
  protected boolean isEvalEnabled(TaskDescriptor taskDescriptor, final ControlBase formControl, int rowPosition)
  {
    Task task = (Task)taskDescriptor;
    if (formControl != null)
    {
      Record dataView = (Record)task.getDataView();
      FormControl control = (FormControl)formControl;
      int tblLine = task.getController().getRowNumber();
      if (formControl.isRowPositioned() && rowPosition > 0)
      {
        task.getController().setFocusedRow();
        int currCursor = dataView.getCurrentRecord();
        // The row position is 1-based and counts from the current record; position 1 is
        // currCursor.
        tblLine = rowPosition + currCursor - 1;

        if (tblLine - currCursor - 1 >= task.getController().getRowCount())
        {
        /*
         * don't try to check table status if current line is after end of table.
         */
          return false;
        }
        if (!task.getController().checkRow(tblLine)) 
        {
          return false;
        }
      }

      if (control.isEditable())  
      {
        // a table field without a subform target is not evaluated
        boolean noTarget = false;
        // A table field is evaluated only when it has a subform target; a subform field uses its
        // parent form. Either way the form's current field receives the event.
        if (control.isTableField() || control.isSubformField())
        {
          RuntimeForm form = null;
          if (control.isTableField())  
          {
            if (control.getSubformTarget() == null)
            {
              noTarget = true;
            }
            else
            {
              form = (RuntimeForm)control.getSubformTarget().getParent();
            }
          }
          else
          {
            form = (RuntimeForm)control.getParent();
          }

          if (!noTarget)
          {
            control = form.getCurrentField();
          }
        }

        if (control != null && !noTarget)
        {
          RTEvent event = new RTEvent(control, tblLine);
          event.setInternalEvent(2001);
          ClientManager.getInstance().getEventPump().dispatchEvent(event);
          return true;
        }
      }

    }

    return false;
  }

  @Override
  protected String translateName(String fieldUri) {
    return ClientManager.getInstance().getRequestQueue().translate(fieldUri) ;
  }
  
  private void fetchRecordValues(ExpressionValue query, ExpressionValue con, ExpressionValue retstatus, ExpressionValue[] args) {
    
    String strQuery = query.getText();
    String strCon = con.getText();
    Task task = context ;
    FieldDefinition[] fieldDef = new FieldDefinition[args.length] ;
    FieldType[] fieldsTypes = new FieldType[args.length] ;
    DbField[] fields = new DbField[args.length] ;
    
    if(args.length > 0) 
    {
      int i=0 ;
      // The loop stops at the first argument without a numeric value, leaving the later slots
      // null.
      while ((i < args.length) && (args[i].getNumericValue() != null)) {
        fieldDef[i] = getFieldAt(args[i].getNumericValue().intValue());
        fieldsTypes[i] = fieldDef[i].getType() ;
        fields[i]  = new DbField() ;
        fields[i].setCaption(fieldDef[i].getPicture());
        fields[i].setLength(fieldDef[i].getLength());
        // A caption that contains '.' gives the field order 1.
        if((fields[i].getCaption() != null) && (fields[i].getCaption().contains("."))) {
          fields[i].setOrder(1);
        }
  
        FieldType type = fieldDef[i].getFieldType() ;
        if (type != null) {
          switch(type) {
          case BLOB :
            fields[i].setType(FieldType2.BLOB) ;
            fields[i].setCodec(TextEncoding.BINARY);  
            break ;
          case ANSI_BLOB : 
            fields[i].setType(FieldType2.ANSI_BLOB) ;  
            fields[i].setCodec(TextEncoding.ANSI); 
            break ;
          case UNICODE_BLOB : 
            fields[i].setType(FieldType2.UNICODE_BLOB) ;  
            fields[i].setCodec(TextEncoding.UNICODE) ; 
            break ;
          default : break ;
          }
        }
        i++;
      }
      
    }
    SqlExecuteCommand cmd = CommandFactory.createSqlExecute(strQuery, strCon, fieldsTypes, fields) ;
    ConfigValue stat = task.getDataController().getExecutor().execute(cmd);
  
    Object[] values = cmd.values ;
    // Each returned value is written to the field in the same position, so there must be no more
    // values than resolved fields, or fieldDef[j] is null.
    for (int j = 0; j < values.length; j++)
    {
      String strValue = null;
      if (values[j] != null)
        strValue = values[j].toString();

      // set when the field belongs to another task, or to the "RS" task
      boolean otherTaskOrRoot = (fieldDef[j].getInitializer() != context) || ((Task)fieldDef[j].getInitializer()).getTaskName().equals("RS");
      boolean valueIsNull = (values[j] == null);
      fieldDef[j].setValueSimple(strValue, valueIsNull, true, otherTaskOrRoot, false);
      fieldDef[j].applyCurrentValue();
    }

  
    retstatus.setType(FieldType.BOOLEAN);
    // The status is true only when the executor returns its default value.
    retstatus.setBoolValue(stat.isDefault());
  }
 
  private static int packBytes(int HiByte1, int LoByte1, int HiByne2, int LoByte2)
  {
    // The four bytes are packed from most to least significant. Inputs must lie between 0 and 255,
    // or they overlap neighbouring bytes.
    return (HiByte1 << 24) | (LoByte1 << 16) | (HiByne2 << 8) | (LoByte2);
  }

  private static short highByte(short param)
  {
    return (short)((param & 0xFF00) >> 8);
  }

  private static short joinShorts(short highByte, short lowByte)
  {
    // The char casts keep the low byte from sign-extending into the high byte.
    return (short)((char)(highByte << 8) | (char)lowByte);
  }

  private static short lowByte(short param)
  {
    return (short)(param & 0xFF);
  }
  
  public static boolean isSimpleType(int typeNumeric)
  {
    return (typeNumeric <= 8) || (typeNumeric == 485) || (typeNumeric == 165) || (typeNumeric == 243)
        || (typeNumeric == 236);
  }
  
  public static class EvaluationException extends Exception {
   private FieldType error = FieldType.NONE ;
   
   public EvaluationException(FieldType errorType) {
     this.error = errorType ;
   }
   
   protected FieldType getError(){
     return error ;
   }
  }

  private enum FileInfoField 
  { 
    FI_Name (1),
    FI_Path (2),
    FI_FullName (3),
    FI_Attributes (4),
    FI_Size (5),
    FI_CDate (6),
    FI_CTime (7),
    FI_MDate (8),
    FI_MTime (9),
    FI_ADate (10),
    FI_ATime (11);
    
    private static SparseArray<FileInfoField> lookup ;
    
    private static SparseArray<FileInfoField> getCache() {
      if (lookup == null) {
        synchronized(FileInfoField.class) {
          if (lookup == null) lookup = new SparseArray<FileInfoField>() ;
        }
      }
      return lookup;
    }
    
    /**
     * This uses the same lazy map as DataType, for the same reason about static initialisation
     * order.
     */
    FileInfoField(int type) { getCache().put(type, this) ; }
    
    public static FileInfoField fromId(int type) { return getCache().get(type) ; }
    
 
  }

}
