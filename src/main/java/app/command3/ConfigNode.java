/*
 * Base for configuration entries that expose a raw value, a resolved text and a default flag,
 * optionally linked to a parent node.
 */
package app.command3;

public abstract class ConfigNode {
    public ConfigNode(ConfigNode parent) {
	this.parent = parent;
    }

    public ConfigNode() {
    }

    public ConfigNode getParent() {
	return parent;
    }

    public abstract Object getValue();

    public abstract String getResolved();

    public abstract boolean isDefault();

    private ConfigNode parent = null;
}
