// Stand-in for the host's com.belteza.api.data.ToolInterface: a tool that the host shows as a toolbar button.
package com.belteza.api.data;

import java.beans.PropertyChangeListener;

import javax.swing.Icon;

public interface ToolInterface {

	String getName();

	Icon getIcon();

	void setActive(boolean active);

	void addPropertyChangeListener(PropertyChangeListener listener);
}
