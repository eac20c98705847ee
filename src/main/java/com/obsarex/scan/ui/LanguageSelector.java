/*
 * Offers the language codes listed by AnalyzerController in a combo box, preselects the configured
 * default language and displays each code as its language name followed by the code in
 * parentheses. init installs the model and renderer, so it has to run before the box is used; the
 * getter and setter work on the raw codes.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.index.analysis.AnalyzerController;
import com.obsarex.scan.util.Config;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public class LanguageSelector extends JComboBox {

	private static final long serialVersionUID = 85378496336706521L;
	
	public void init() {

		setModel(new DefaultComboBoxModel<>(AnalyzerController.getInstance().getLanguages().toArray(new String[0])));
		setSelectedItem(Config.getDefaultLanguage());
			
		setRenderer(new DefaultListCellRenderer() {

			private static final long serialVersionUID = -2551543341325647673L;

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// Only the displayed label changes; the item itself stays the raw code, and a null
				// value renders as an empty label.
				String label = "";
				if (value != null) {
					label = AnalyzerController.getInstance().getLanguageName((String) value) + " (" + value  + ")";
				}

				return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
			}

		});
	}
		
	public String getSelectedLanguage() {
		return (String) getSelectedItem();
	}
	
	public void setSelectedLanguage(String lang) {
		setSelectedItem(lang);
	}

}
