package app.input.action;

import app.command.element.ExecOperCommand;
import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.common.MessageCatalog;
import app.common.OperationType;
import app.data.view.DataView2;
import app.field.FieldDefinition;
import app.form.edit.RecordEditor;

/**
 * Rejects writes to a field unless it is virtual or is a link whose editor is creating, or writing
 * a record not yet found.
 */
public class ValidateWriteTask extends BaseTask {

  FieldDefinition recordSource;

  public ValidateWriteTask(ExecOperCommand command) {
    super(command);
    recordSource = command.getTarget().getField();
  }

  @Override
  public ConfigNode execute() {
    if (getRecordSource().isVirtual()) {
      return new ConfigValue();
    }

    if (recordSource.isLinkField()) {
      RecordEditor editor = getProcessor().getNodesByColumn().get(recordSource.getLinkIndex());
      DataView2 cached = getCursorHolder().getCurrentRecord();

      // && binds tighter than ||: CREATE always passes, WRITE only when the cached record is
      // absent.
      if (editor.getOperation().getOperationType() == OperationType.WRITE && editor.findRecord(cached) == null
          || editor.getOperation().getOperationType() == OperationType.CREATE) {
        return new ConfigValue();
      }
    }

    return new ConfigValue(MessageCatalog.rtStrNonModifiable);
  }

  public FieldDefinition getRecordSource() {
    return recordSource;
  }
}
