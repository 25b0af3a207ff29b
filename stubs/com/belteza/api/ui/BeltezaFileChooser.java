// Stand-in for the host's com.belteza.api.ui.BeltezaFileChooser: a file chooser for one file extension.
package com.belteza.api.ui;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class BeltezaFileChooser extends JFileChooser {

	public BeltezaFileChooser(String extension, Class<?> owner) {
		setFileFilter(new FileNameExtensionFilter(extension, extension.replace(".", "")));
	}
}
