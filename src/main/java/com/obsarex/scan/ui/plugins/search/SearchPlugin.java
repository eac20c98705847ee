/*
 * Wraps a SearchPanel as the Search tab, giving the host the panel, a tab label and an icon loaded
 * from the icons folder beside this class.
 */
package com.obsarex.scan.ui.plugins.search;

import com.obsarex.scan.ui.plugins.AbstractPlugin;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class SearchPlugin extends AbstractPlugin {
	SearchPanel _panel=null;
	ImageIcon _icon=null;
	public SearchPlugin() {
		super();
		_panel = new SearchPanel();
		_icon = new ImageIcon(getClass().getResource("icons/searchtab.png"));
	}
	
	public ImageIcon getButtonIcon() {
		return _icon;
	}

	public String getButtonText() {
		return "Search";
	}
	public JPanel getMainPanel() {
		return _panel;
	}


}
