package com.obsarex.scan.ui;

import com.obsarex.scan.Document;

import javax.swing.JMenu;

/**
 * A main panel whose documents can be selected. App reads its menus on each tab change.
 */
public interface DocumentSelector {
	/**
	 * Null when nothing is selected.
	 */
	public Document getSelectedDocument();

	public Document[] getSelectedDocuments();

	public boolean isMultipleDocumentsSelected();

	/**
	 * Never null: App adds Quit to it.
	 */
	public JMenu getDocumentMenu();

	/**
	 * Null leaves out both the Select and the View menu.
	 */
	public JMenu getSelectMenu();

	/**
	 * Ignored when getSelectMenu returns null, since both menus are then left out.
	 */
	public JMenu getViewMenu();
}
