// Stand-in for the host's com.belteza.api.data.BasicTool: name, icon and the "active" property of a tool.
package com.belteza.api.data;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Icon;

public class BasicTool implements ToolInterface {

	protected Icon icon;
	protected boolean active;
	protected PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private final String name;
	private final boolean exclusive;

	public BasicTool(String name, Icon icon, boolean toggle, boolean exclusive) {
		this.name = name;
		this.icon = icon;
		this.exclusive = exclusive;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Icon getIcon() {
		return icon;
	}

	@Override
	public void setActive(boolean newValue) {
		boolean oldValue = active;
		active = newValue;
		pcs.firePropertyChange("active", oldValue, newValue);
	}

	public boolean isExclusive() {
		return exclusive;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}
}
