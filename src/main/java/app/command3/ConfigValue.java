/*
 * Holds a string configuration entry; the constructors differ in which of value and resolved they
 * set and in whether the entry counts as default.
 */
package app.command3;

import app.client.ClientManager;

public class ConfigValue extends ConfigNode {

    /**
     * Makes c the parent and copies its default flag and resolved text; value stays null.
     */
    public ConfigValue(ConfigNode c) {
	super(c);
	defaultFlag = c.isDefault();
	resolved = c.getResolved();
    }

    public ConfigValue(String string, ConfigNode parent) {
	super(parent);
	defaultFlag = false;
	resolved = string;
    }

    public ConfigValue(String value) {
	defaultFlag = false;
	this.value = value;
	// resolved is computed once, at construction, by ClientManager.
	this.resolved = ClientManager.getInstance().resolveValue(value);
    }

    public ConfigValue() {
	defaultFlag = true;
	this.value = "";
    }

    public Object getValue() {
	return value;
    }

    /**
     * Shared default entry with an empty value and null resolved text.
     */
    public static ConfigValue EMPTY = new ConfigValue();
    private boolean defaultFlag;
    private String resolved = null;

    public String getResolved() {
	return resolved;
    }

    public boolean isDefault() {
	return defaultFlag;
    }

    private String value;

}
