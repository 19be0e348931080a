package app.ui.expression;

import app.common.FieldType;
import app.core.client.expression.ExpressionDict;
import app.data.view.BlobType;
import app.data.view.DecimalNumber;
import app.field.FieldDefinition;
import app.gui.subform.Task;
import app.task.schedule.BaseTask;
import app.task.schedule.TaskDescriptor;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.management.gui.ControlBase;

import java.util.regex.Pattern;

/**
 * Base of the expression evaluator: the value an expression computes, the task the expression
 * runs in, and the helpers that set result values.
 */
public abstract class ExpressionEvaluator {

   /**
    * Generation number that selects the main program instead of an ancestor of the task.
    */
   private static final int MAIN_PROGRAM_GENERATION = 500000;

   /**
    * One operand or result: its type, its value (text, number or boolean, by type) and its flags.
    */
   public static class ExpressionValue {
      private FieldType type = FieldType.NONE;
      private String text;
      private DecimalNumber numericValue;
      private boolean boolValue;
      private boolean nullFlag;
      private boolean noneFlag;
      private boolean blobFlag;
      private boolean includeBlobPrefix;
      private FieldDefinition vectorField;

      public ExpressionValue() {
      }

      public ExpressionValue(FieldType type, boolean isNull, String value) {
         initialize(type, isNull, value);
      }

      /**
       * Sets the type and the value from its stored form: text as is, a number, date or time as
       * the hex form of its DecimalNumber, a boolean as "1" for true.
       */
      public void initialize(FieldType type, boolean isNull, String value) {
         this.type = type;
         nullFlag = isNull;
         text = null;
         numericValue = null;
         boolValue = false;
         switch (type) {
            case NUMERIC:
            case DATE:
            case TIME:
               if (value != null)
                  numericValue = new DecimalNumber(value);
               break;
            case BOOLEAN:
               boolValue = "1".equals(value);
               break;
            default:
               text = value;
               break;
         }
      }

      /**
       * The value in its stored form, the inverse of initialize.
       */
      public String asString() {
         switch (type) {
            case NUMERIC:
            case DATE:
            case TIME:
               return numericValue != null ? numericValue.toHex() : null;
            case BOOLEAN:
               return boolValue ? "1" : "0";
            default:
               return text;
         }
      }

      public void copyFrom(ExpressionValue other) {
         type = other.type;
         text = other.text;
         numericValue = other.numericValue != null ? new DecimalNumber(other.numericValue) : null;
         boolValue = other.boolValue;
         nullFlag = other.nullFlag;
         noneFlag = other.noneFlag;
         blobFlag = other.blobFlag;
         includeBlobPrefix = other.includeBlobPrefix;
         vectorField = other.vectorField;
      }

      public void clear() {
         text = null;
         numericValue = null;
         boolValue = false;
         nullFlag = false;
         noneFlag = false;
         blobFlag = false;
         includeBlobPrefix = false;
         vectorField = null;
      }

      public FieldType getType() {
         return type;
      }

      public void setType(FieldType type) {
         this.type = type;
      }

      public String getText() {
         return text;
      }

      public void setText(String text) {
         this.text = text;
      }

      public DecimalNumber getNumericValue() {
         return numericValue;
      }

      public void setNumericValue(DecimalNumber numericValue) {
         this.numericValue = numericValue;
      }

      public boolean getBoolValue() {
         return boolValue;
      }

      public void setBoolValue(boolean boolValue) {
         this.boolValue = boolValue;
      }

      public boolean getNullFlag() {
         return nullFlag;
      }

      public boolean isNull() {
         return nullFlag;
      }

      public void setNullFlag(boolean nullFlag) {
         this.nullFlag = nullFlag;
      }

      /**
       * The null state of the field the value was read from, kept even where the value itself is
       * not null.
       */
      public boolean isTreatedAsNull() {
         return noneFlag;
      }

      public void setNoneFlag(boolean noneFlag) {
         this.noneFlag = noneFlag;
      }

      public boolean getBlobFlag() {
         return blobFlag;
      }

      public void setBlobFlag(boolean blobFlag) {
         this.blobFlag = blobFlag;
      }

      public boolean includesBlobPrefix() {
         return includeBlobPrefix;
      }

      public void setIncludeBlobPrefix(boolean includeBlobPrefix) {
         this.includeBlobPrefix = includeBlobPrefix;
      }

      /**
       * The vector field a BLOB_VECTOR value was read from.
       */
      public FieldDefinition getInfo() {
         return vectorField;
      }

      public void setVectorField(FieldDefinition vectorField) {
         this.vectorField = vectorField;
      }
   }

   protected Task context;

   public Task getContext() {
      return context;
   }

   public void setContext(Task context) {
      this.context = context;
   }

   protected abstract TaskDescriptor getTargetControl();

   protected abstract boolean isEvalEnabled(TaskDescriptor taskDescriptor, ControlBase formControl, int rowPosition);

   protected abstract String translateName(String fieldUri);

   /**
    * The task the given number of generations above the task (0: the task itself), or the main
    * program for the generation 500000; null past the outermost task.
    */
   public static BaseTask findSubItem(BaseTask task, int generation) {
      if (generation == MAIN_PROGRAM_GENERATION) {
         while (task != null && ((Task) task).getParentTask() != null)
            task = ((Task) task).getParentTask();
         return task;
      }
      for (int i = 0; i < generation && task != null; i++)
         task = ((Task) task).getParentTask();
      return task;
   }

   protected BaseTask getTaskByGeneration(int generation) {
      return findSubItem(context, generation);
   }

   /**
    * Changes the type of a value to the type its consumer expects; only a change to or from
    * DOTNET comes here, and it takes the new type as it is.
    */
   protected void onSetType(ExpressionValue exp, FieldType newType) {
      exp.setType(newType);
   }

   protected static boolean isVarArgs(ExpressionDict.Operator operator) {
      return operator.operandCount < 0;
   }

   /**
    * Makes the value a null value of the type.
    */
   protected void setTypeAndClear(ExpressionValue value, FieldType type) {
      value.clear();
      value.setType(type);
      value.setNullFlag(true);
   }

   protected void setNullValue(ExpressionValue value, FieldType type) {
      setTypeAndClear(value, type);
   }

   protected void assignNumber(ExpressionValue value, int number, FieldType type) {
      value.setType(type);
      value.setNumericValue(new DecimalNumber());
      value.getNumericValue().setInt(number);
   }

   protected void assignValue(ExpressionValue value, FieldType type, String stored, FieldDefinition vectorField) {
      value.initialize(type, stored == null, stored);
      value.setVectorField(vectorField);
   }

   protected void setStringLiteral(ExpressionValue value, String literal) {
      value.setType(FieldType.ALPHA);
      value.setText(literal);
   }

   /**
    * The text of a text or blob value, the content of a blob without its prefix; "" for none.
    */
   protected static String readBlobText(ExpressionValue value) {
      String text = value.getText();
      if (text == null)
         return "";
      if (value.getType() == FieldType.BLOB && BlobType.isValidBlob(text))
         return BlobType.getString(text);
      return text;
   }

   protected String evalTrimmedText(ExpressionValue value) {
      return TextUtils.trimTrailing(readBlobText(value), ' ');
   }

   protected String normalizePicture(String picture) {
      return TextUtils.trimTrailing(picture, ' ');
   }

   /**
    * Whether the text begins with a match of the regular expression.
    */
   protected static boolean matchesRegex(String text, String pattern) {
      return Pattern.compile(pattern).matcher(text).lookingAt();
   }

   /**
    * Lets a checked exception pass where it is not declared.
    */
   @SuppressWarnings("unchecked")
   protected static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
