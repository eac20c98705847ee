/*
 * Wraps a single TagsPanel as a plugin with an icon, a "Tags" label and a "Tag" menu built from
 * the panel's three actions. onSelect and onUnselect toggle the panel's tag actions, and update
 * refreshes its tag list.
 */
package com.obsarex.scan.ui.plugins.tags;

import com.obsarex.scan.ui.plugins.AbstractPlugin;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class TagsPlugin extends AbstractPlugin {
	
	TagsPanel _panel = null;
	ImageIcon _icon = null;
	JMenu tagMenu = null;

	public TagsPlugin() {
		_panel = new TagsPanel();
		_icon = new ImageIcon(getClass().getResource("icons/tagstab.png"));
		
		tagMenu = new JMenu();
		tagMenu.setMnemonic('t');
		tagMenu.setText("Tag");
		
		tagMenu.add(_panel.populateTagAction);
		tagMenu.add(_panel.populateAllTagsAction);
		tagMenu.add(_panel.deleteTagAction);

	}

	public ImageIcon getButtonIcon() {
		return _icon;
	}

	public String getButtonText() {
		return "Tags";
	}

	public JPanel getMainPanel() {
		return _panel;
	}

	public JMenu[] getMenus() {		
		return new JMenu[] {tagMenu};
	}

	/**
	 * Actions still stay disabled unless tags are selected, because enableTagActions also checks
	 * the selection.
	 */
	public void onSelect() {
		_panel.enableTagActions(true);
	}

	public void onUnselect() {
		_panel.enableTagActions(false);		
	}

	@Override
	public void update() {
		_panel.update();
	}

}
