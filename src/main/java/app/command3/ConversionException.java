/*
 * Checked exception that carries only a message.
 */
package app.command3;

public class ConversionException extends Exception {

    public ConversionException(String msg) {
        super(msg);
    }
}
