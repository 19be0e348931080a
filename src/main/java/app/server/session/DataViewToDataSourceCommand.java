/*
 * Copies data from a task's data view into a destination data source. The request names the main
 * task. The destination is found as a sub-item by the request's count, and its table metadata by
 * depth and index. execute checks that the table exists, validates the source names (key) and
 * destination names (value), pairs them, checks type convertibility, then resolves a destination
 * path and runs an AssignTaskCommand through the main task's data store. Each failure is logged,
 * recorded on ClientManager and returned as the operation-failed message.
 */
package app.server.session;

import app.client.ClientManager;
import app.command.element.AssignTaskCommand;
import app.command.element.DataviewRefCommand;
import app.command3.ConfigNode;
import app.command3.ConfigValue;
import app.common.FieldType;
import app.common.FieldTypeChecks;
import app.common.FileType;
import app.common.Logger;
import app.common.MessageCatalog;
import app.data.view.Field;
import app.db.schema.DbField;
import app.db.schema.Table;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.task.schedule.BaseTask;
import app.ui.expression.ExpressionEvaluator;
import app.data.view.FieldsTable;
import com.prirara.java.elemnts.TextUtils;

import java.util.ArrayList;

public class DataViewToDataSourceCommand extends BaseCommand
{
    private DataviewRefCommand dataViewRequest;
    BaseTask mainDataSource;
    BaseTask destinationDataSource;
    /**
     * Null when the lookup by depth and index finds no table; execute reports that case before any
     * validation.
     */
    Table destinationMetadata;

    public DataViewToDataSourceCommand(DataviewRefCommand r) 
    {
    	super(r);     
    	
        dataViewRequest = r;
        mainDataSource = (BaseTask)DataManager.getInstance().findTask(r.getName());

        try 
        {              
        	destinationDataSource = ExpressionEvaluator.findSubItem(mainDataSource, r.getCount());
        } 
        catch (Exception e)
        {
        	e.printStackTrace();
        }
      
        // The lookup uses the destination's depth and the request's index; execute repeats the
        // same lookup to choose its error text.
        destinationMetadata = 
        		ClientManager.getInstance().getStateHolder().
        		getSession().getDbhLoader().
        		findTable(destinationDataSource.getDepth(), r.getIndex());
    }

    /**
     * Returns true only when every comma-separated name in the request value equals the mask of
     * some field in destinationMetadata. The inner loop resets valid on each miss and stops at the
     * first hit. At the first name with no match it logs the error, records it and returns false.
     * Example: value "A,B" with masks A and C fails on "B".
     */
    private boolean validateDestinationColumns()
    {
        boolean valid = false; 

        String destinationColumns =  dataViewRequest.getValue();
        String[] destinations = destinationColumns.split(",");

        for (String d : destinations)
        {
            for (DbField field : destinationMetadata.fields)
            {
                if (d.equals(field.getMask()))
                {
                    valid = true;
                    break;
                }
                else
                {
                	valid = false;
                }
            }

            if (valid == false)
            {
                String errMsg =  String.format("DataViewToDataSource - Illegal destination columns specified : %s", d);
                Logger.getInstance().logError(errMsg);
                ClientManager.getInstance().setRequestSource(errMsg);
                return valid;
            }
        }

        return valid;
    }

    /**
     * Same check for the request key, with each name compared to getNameOrEmpty of the fields in
     * destinationDataSource's container fields table.
     */
    private boolean validateSourceColumns()
    {
        boolean valid = false;

        String sourceColumns = dataViewRequest.getKey();
        String[] sources = sourceColumns.split(",");
        FieldsTable fieldsTable = destinationDataSource.getContainer().getFieldsTab();

        for (String s : sources)
        {
            for (int i = 0; i < fieldsTable.getFieldCount(); i++)
            {
                Field field = fieldsTable.getField(i);

                if (s.equals(field.getNameOrEmpty()))
                {
                    valid = true;
                    break;
                }
                else
                {
                	valid = false;
                }
            }

            if (valid == false)
            {
                String errMsg =  String.format("DataViewToDataSource - Illegal source columns specified : %s", s);
                Logger.getInstance().logError(errMsg);
                ClientManager.getInstance().setRequestSource(errMsg);
                return valid;
            }
        }

        return valid;
    }

    /**
     * Returns the matched fields in fields-table order, not in key order, and rewrites the request
     * value so that each destination name sits at the same position as its source field. Example:
     * key "B,A", value "x,y", fields ordered A then B. A matches key position 1, so temp[0]="y". B
     * matches position 0, so temp[1]="x". The value becomes "y,x,".
     */
    private ArrayList<Field> buildMatchedSourceColumns()
    {     
        ArrayList<Field> matchedSourceColumns = new ArrayList<Field>();
        int fieldCount = destinationDataSource.getContainer().getFieldsTab().getFieldCount();
        String[] sourceColumns = dataViewRequest.getKey().split(",");
        String[] destinationColumns = dataViewRequest.getValue().split(",");        
        // temp starts as a copy of the destination names, so slots not rewritten below keep their
        // original names.
        String[] temp = dataViewRequest.getValue().split(",");   
        
        int i = 0;

        for (int j = 0; j < fieldCount; j++)
        {                
            int k = 0;

            for (String s : sourceColumns)
            {                     
                Field field = destinationDataSource.getContainer().getFieldsTab().getField(j);

                if (field.getNameOrEmpty().equals(s))
                {                                           
                    // A key name listed twice adds its field only once.
                    boolean alreadyAdded = false;

                    for (Field f : matchedSourceColumns)
                    {
                        if (f.getNameOrEmpty().equals(s))
                        {
                            alreadyAdded = true;
                            break;
                        }
                    }

                    if (!alreadyAdded)
                    {
                        matchedSourceColumns.add(field);

                        // A destination is moved only when one exists at the source name's key
                        // position k; with fewer destinations than sources, i stops advancing for
                        // the extra ones.
                        if (destinationColumns.length >= (k + 1))
                        {
                            temp[i] = destinationColumns[k];
                            i++;
                        }

                        break;
                    }
                }

                k++;
            }            
        }

        // Rebuilds the value with a trailing comma; String.split drops trailing empty strings, so
        // selectDestinationColumns still sees only the names.
        if (destinationColumns.length>0)
        {
            dataViewRequest.setValue("");

            for (int j = 0; j < destinationColumns.length; j++)
            {
                dataViewRequest.setValue(dataViewRequest.getValue() + temp[j] + ",");
            }                
        }

        return matchedSourceColumns;
    }

    @Override
    public ConfigNode execute()
    {        	
        String errMsg;
        ConfigValue result = new ConfigValue();
                   
        // Runs the table lookup again only to choose between the two error messages.
        if (destinationMetadata == null)
        {
        	if(ClientManager.getInstance().getStateHolder().getSession().getDbhLoader().findTable(destinationDataSource.getDepth(), dataViewRequest.getIndex()) == null)//doesn't exist anywhere
            {
        		errMsg = "DataViewToDataSource - Invalid data source.";                
            }
            else
            {
            	errMsg = "DataViewToDataSource- The main data source and destination data source cannot both be on the server database";
            }

            Logger.getInstance().logError(errMsg);
            ClientManager.getInstance().setRequestSource(errMsg);

            result = new ConfigValue(MessageCatalog.strDataviewToDatasourceOperationFailed);
        }
        else if (!validateSourceColumns() || !validateDestinationColumns())
        {
        	result = new ConfigValue(MessageCatalog.strDataviewToDatasourceOperationFailed);
        }
        else
        {
            ArrayList<DbField> destinationFields;
            // Must run before selectDestinationColumns, which reads the request value that this
            // call rewrites into matched order.
            ArrayList<Field> matchedSourceColumns = buildMatchedSourceColumns();
            destinationFields = selectDestinationColumns(matchedSourceColumns.size());               

            if (!areTypesCompatible(matchedSourceColumns, destinationFields))
            {
                errMsg = "DataViewToDataSource - Source and destination types are incompatible.";
                Logger.getInstance().logError(errMsg);
                ClientManager.getInstance().setRequestSource(errMsg);
                result = new ConfigValue(MessageCatalog.strDataviewToDatasourceOperationFailed);
            }
            else
            {
                boolean firstColumn = true;
                String destinationColumnSizeString = "";

                // Builds the field indexes as a comma list, for example "10,4".
                for (DbField dbField : destinationFields)
                {
                    if (firstColumn)
                    {
                        firstColumn = false;
                    }
                    else
                    {
                    	destinationColumnSizeString += ",";
                    }

                    destinationColumnSizeString += dbField.getIndex();
                }

                // The path is built from the main task, the request's count, key and index, the
                // client file type, and the comma list of destination field indexes.
                String destinationPath = ClientManager.getInstance().
                		getEventPump().
                		resolveDestinationPath(
                				mainDataSource, 
                				dataViewRequest.getCount(), 
                				dataViewRequest.getKey(), 
                				FileType.CLIENT_FILE, 
                				dataViewRequest.getIndex(), 
                				destinationColumnSizeString
                				);
             		
                // A null or empty path leaves result as the empty ConfigValue made at the start,
                // with no error logged.
                if (!TextUtils.isNullOrEmpty(destinationPath))
                {                		
                	AssignTaskCommand atc = app.command.element.CommandFactory.createPageCommand(destinationDataSource.getTaskId(), 
                	dataViewRequest.getKey(), 
                	dataViewRequest.getIndex(), 
                	dataViewRequest.getText(), 
                	dataViewRequest.getValue(), 
                	destinationPath, 
                	matchedSourceColumns, 
                	destinationFields);
                	
                	result = ((Task)mainDataSource).getDataController().getStore().execute(atc);   
                }
            } 
        }

        
        return result;
    }

    /**
     * Pairs entries by position and returns false at the first source type that cannot convert to
     * the FieldType for the destination field's kind. With no destination fields it returns false,
     * because areCompatible starts false. Source columns beyond destinationFields.size() are not
     * checked.
     */
    private boolean areTypesCompatible(ArrayList<Field> matchedSourceColumns, ArrayList<DbField> destinationFields)
    {
        boolean areCompatible = false;

        for (int i = 0; i < destinationFields.size(); i++)
        {        	        	
        	areCompatible = FieldTypeChecks.isConvertible(
        			matchedSourceColumns.get(i).
        			getType(), 
        			FieldType.fromCode(destinationFields.get(i).getKind()));
            
            if (!areCompatible)
            {
                return areCompatible;
            }
        }

        return areCompatible;
    }

    /**
     * Takes the first min(sourceColumnsCount, number of destination names) names from the request
     * value and, for each, adds the metadata field whose mask equals it; names with no match are
     * skipped. Example: count 2 and value "y,x," give the fields masked y then x.
     */
    private ArrayList<DbField> selectDestinationColumns(int sourceColumnsCount)
    {
        ArrayList<DbField> matchings = new ArrayList<DbField>();
        String destinationColumns = dataViewRequest.getValue();
        String[] destination = destinationColumns.split(",");
        int i = sourceColumnsCount;

        if (i >= destination.length)
        {
        	i = destination.length;
        }

        for (int j = 0; j < i; j++)
        {
            String dd = destination[j];

            for (DbField field : destinationMetadata.fields)
            {
                if (field.getMask().equals(dd))
                {
                    matchings.add(field);
                    break;
                }
            }
        }

        return matchings;
    }
}
