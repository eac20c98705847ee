package com.obsarex.scan.ui.plugins;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * Interface that is the contract between WebScanner core application and third-
 * party plugins. If at least one plugin is being registered, application will
 * display additional panel for each one of them below main browsing panel.
 * 
 */
public interface AppPlugin extends Comparable<Object> {

	/**
	 * Returns unique plugin identifier. <b>The only condition is that it has to
	 * be unique among other plugins (exactly one plugin can be assigned to one
	 * id)</b>
	 * 
	 * @return existing plugin id
	 */
	public abstract String getId();

	/**
	 * Returns main panel which will be displayed when plugin button is clicked.
	 * if <code>null</code> has been returned, it will be ignored.
	 * 
	 * @return plugin panel
	 */
	public abstract JPanel getMainPanel();

	/**
	 * Returns list of menu components which will be inserted in the swing menu
	 * when plugin button will be clicked.
	 * 
	 * @return non-<code>null</code> menu components list
	 */
	public abstract JMenu[] getMenus();

	/**
	 * Should return smallest squared {@link javax.swing.ImageIcon} which will
	 * be placed on the top-left toolbar button when plugin is initializing.
	 * 
	 * @return non-<code>null</code> {@link javax.swing.ImageIcon}
	 */
	public abstract ImageIcon getButtonIcon();

	/**
	 * Should return short name which will be placed on the top-left toolbar
	 * button when plugin is initializing.
	 * 
	 * @return non-<code>null</code>, preferably non-<code>empty</code>
	 *         <code>String</code>
	 */
	public abstract String getButtonText();

	/**
	 * Should return configuration panel which will be put into default plugin
	 * configuration dialog. If <code>null</code> has been returned, plugin will
	 * have no settings panel in GUI (but still its configuration settings can
	 * be put to XML file e.g. <code>config.xml</code>)
	 * 
	 * @return {@link javax.swing.JPanel} or <code>null</code>
	 */
	public abstract JPanel getConfigurationPanel();

	/**
	 * Called once after plugin is created, once after plugin is selected and
	 * once after plugin is unselected.
	 */
	public abstract void update();

	/**
	 * Called after plugin has been selected (i.e. getMainPanel is visible).
	 */
	public abstract void onSelect();

	/**
	 * Called after plugin has been unselected (i.e. getMainPanel is no longer
	 * visible).
	 */
	public abstract void onUnselect();

	/**
	 * Called after configuration panel has been closed or any changes in
	 * configuration panel have been done. Note that is will not be called if
	 * there was no configuration panel specified.
	 */
	public abstract void onConfigurationUpdated();

	/**
	 * Returns weight of the plugin. Weight is applied when sorting plugins
	 * toolbar buttons:
	 * <ul>
	 * <li>when <code>getWeight</code> value is 0, button will be placed next to
	 * lastly positioned toolbar button</li>
	 * <li>when <code>getWeight</code> value is positive, button will be
	 * positioned at the end of toolbar</li>
	 * <li>when <code>getWeight</code> value is negative, button will be
	 * positioned where previous toolbar buttons are.</li>
	 * </ul>
	 * 
	 * @return any double value
	 */
	public abstract double getWeight();

	/**
	 * Sets weight of the plugin.
	 * 
	 * @see #getWeight()
	 * @param w
	 *            any double value
	 */
	public abstract void setWeight(double w);

}
