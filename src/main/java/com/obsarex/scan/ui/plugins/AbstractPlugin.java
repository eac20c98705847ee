package com.obsarex.scan.ui.plugins;

import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * Simple class implementing empty functions for {@link AppPlugin} plugin which can be extended
 * to suit individual needs. 
 * <p>Note that if you are extending this plugin, you'll have to implement 
 * {@link #getButtonText()} and {@link #getButtonIcon()}, which are the only getter methods that do not 
 * have a default implementation here.
 */
public abstract class AbstractPlugin implements AppPlugin {

	/**
	 * Plugins start with weight 0 unless setWeight is called.
	 */
	double _weight = 0;
	
	
	
	/**
	 * By default it returns the fully qualified class name. Override if you want to change the id.
	 * 
	 * @see com.obsarex.scan.ui.plugins.AppPlugin#getId()
	 */
	public String getId() {
		// Two instances of the same class get the same id.
		return this.getClass().getName();
	}

	/* (non-Javadoc)
	 * @see com.obsarex.scan.ui.plugins.AppPlugin#getMainPanel()
	 */
	public JPanel getMainPanel() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.obsarex.scan.ui.plugins.AppPlugin#getMenus()
	 */
	public JMenu[] getMenus() {
		// An empty array satisfies the non-null contract of getMenus.
		return new JMenu[0];
	}

	/* (non-Javadoc)
	 * @see com.obsarex.scan.ui.plugins.AppPlugin#getWeight()
	 */
	public double getWeight() {
		return _weight;
	}

	/* (non-Javadoc)
	 * @see com.obsarex.scan.ui.plugins.AppPlugin#onConfigurationUpdated()
	 */
	public void onConfigurationUpdated() {		
	}

	/* (non-Javadoc)
	 * @see com.obsarex.scan.ui.plugins.AppPlugin#onSelect()
	 */
	public void onSelect() {		
	}

	/* (non-Javadoc)
	 * @see com.obsarex.scan.ui.plugins.AppPlugin#onUnselect()
	 */
	public void onUnselect() {		
	}

	/* (non-Javadoc)
	 * @see com.obsarex.scan.ui.plugins.AppPlugin#setWeight(double)
	 */
	public void setWeight(double w) {
		_weight  = w;
	}

	/* (non-Javadoc)
	 * @see com.obsarex.scan.ui.plugins.AppPlugin#update()
	 */
	public void update() {		
	}

	/* (non-Javadoc)
	 * @see com.obsarex.scan.ui.plugins.AppPlugin#getConfigurationPanel()
	 */
	public JPanel getConfigurationPanel() {
		return null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		// Orders plugins by ascending weight. Any object that is not an AppPlugin compares as
		// equal.
		if (o instanceof AppPlugin) {
			double w1 = ((AppPlugin) o).getWeight();			
			// Double.compare treats -0.0 as less than 0.0 and NaN as greater than every other
			// value, so the ordering stays consistent.
			return Double.compare(_weight, w1);			
		}
		return 0;
	}	

}
