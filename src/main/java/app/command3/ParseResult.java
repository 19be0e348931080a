package app.command3;

public enum ParseResult {
    /**
     * Outcome of parsing one param, which decides how ParamMap updates its entries.
     */
    OK, // = success
    TOUPPER, // = success + name was converted to upperCase
    DELETE, // = success + need delete item from list by param name
    FAILED
}
