/*
 * An IndexMapping that adds or overrides nothing.
 */
package app.form.edit;

public class DefaultEditor extends IndexMapping {
}
