/*
 * Builds the collection tab for the plugin host. A CollectionPanel is the main panel, and a
 * Collection menu reuses that panel's actions, so the menu items and the panel share one enabled
 * state. Selecting or unselecting the tab turns those actions on or off, and update() is passed on
 * to the panel.
 */
package com.obsarex.scan.ui.plugins.collection;

import com.obsarex.scan.ui.plugins.AbstractPlugin;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class CollectionPlugin extends AbstractPlugin  {

	CollectionPanel _panel=null;
	ImageIcon _icon=null;
        JMenu collectionMenu=null;

	public CollectionPlugin() {
		super();
		_panel = new CollectionPanel();
		// The icon path is relative to this class's package, so the image must sit in an icons
		// folder beside the class.
		_icon = new ImageIcon(getClass().getResource("icons/collectiontab.png"));
                collectionMenu=new JMenu();
                collectionMenu.setMnemonic('c');
                collectionMenu.setText("Collection");
                collectionMenu.add(_panel.addDocumentsMenu);
                collectionMenu.add(_panel.editLocationAction);
                collectionMenu.add(_panel.removeLocationAction);
                collectionMenu.addSeparator();
                collectionMenu.add(_panel.updateLocationAction);
                collectionMenu.add(_panel.updateAllAction);
	}
	
	public ImageIcon getButtonIcon() {
		return _icon;
	}

	public String getButtonText() {
		return "Browse";
	}
	public JPanel getMainPanel() {
		return _panel;
	}

    public JMenu[] getMenus() {
        return new JMenu[] { collectionMenu };
    }

    public void onSelect() {
        _panel.enableCollectionActions(true);
    }

    public void onUnselect() {
        _panel.enableCollectionActions(false);
    }

    public void update() {
        _panel.update();
    }

}
