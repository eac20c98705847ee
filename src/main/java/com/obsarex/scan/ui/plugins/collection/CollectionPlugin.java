/*
 * Wraps one CollectionPanel as a plugin tab labelled "Browse" and builds a Collection menu from
 * the panel's public action fields. Selecting or leaving the tab switches the panel's location
 * actions on or off, and update reloads its location list.
 */
package com.obsarex.scan.ui.plugins.collection;

import com.obsarex.scan.ui.plugins.AbstractPlugin;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class CollectionPlugin extends AbstractPlugin {

	CollectionPanel _panel = null;
	ImageIcon _icon = null;

	public CollectionPlugin() {
		super();
		// The panel must exist before the menu is built, since its constructor creates
		// addDocumentsMenu and the actions added below.
		_panel = new CollectionPanel();
		_icon = new ImageIcon(getClass().getResource("icons/collectiontab.png"));
		collectionMenu = new JMenu();
		collectionMenu.setMnemonic('c');
		collectionMenu.setText("Collection");
		collectionMenu.add(_panel.addDocumentsMenu);
		// These are the same Action instances used by the panel's toolbar and popup, so enabling
		// or disabling one affects every place it appears.
		collectionMenu.add(_panel.editLocationAction);
		collectionMenu.add(_panel.removeLocationAction);
		collectionMenu.addSeparator();
		collectionMenu.add(_panel.autoTagLocationAction);
		collectionMenu.addSeparator();
		collectionMenu.add(_panel.updateLocationAction);
		collectionMenu.add(_panel.rescanLocationAction);
		collectionMenu.add(_panel.updateAllAction);
	}

	public ImageIcon getButtonIcon() {
		return _icon;
	}

	public String getButtonText() {
		return "Browse";
	}

	JMenu collectionMenu = null;

	public JPanel getMainPanel() {
		return _panel;
	}

	public JMenu[] getMenus() {
		return new JMenu[] { collectionMenu };
	}

	public void onSelect() {
		// Location actions are active only while this plugin's tab is selected.
		_panel.enableCollectionActions(true);
	}

	public void onUnselect() {
		_panel.enableCollectionActions(false);
	}

	public void update() {
		_panel.update();
	}
}
