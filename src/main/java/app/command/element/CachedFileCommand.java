/*
 * Query command for one cached file, whose query type text closes the quote that QueryCommand
 * opens.
 */
package app.command.element;

public class CachedFileCommand extends QueryCommand {
    private String filePath;

    CachedFileCommand() {}

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    protected String getQueryType() {
        ArgumentBuilder builder = new ArgumentBuilder();
        builder.appendAttribute("filepath", getFilePath());
        // Once QueryCommand prefixes it, this yields query_type="cachedFile" filepath="..." for
        // the stored path.
        return "cachedFile\"" + builder.build();
    }

    public String getFilePath() {
        return filePath;
    }
}
