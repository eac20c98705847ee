package com.obsarex.scan.providers;

import com.obsarex.scan.Location;

import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * Swing-side companion of a Provider: icon, add and edit actions, and enabling.
 */
public interface ProviderUI
{
	/**
	 * Returns the most representative provider icon
	 */
	ImageIcon getIcon();
	/**
	 * Returns the action for adding a new location
	 */
	Action getNewLocationAction();
	/**
	 * Returns the action for editing the given location
	 */
	Action getEditLocationAction(Location loc);
	/**
	 * Returns the provider associated with the UI
	 */
	Provider getProvider();
	/**
	 * Enables or disables whatever actions are active for the provider
	 */
	void setActionsEnabled(boolean state);
}
