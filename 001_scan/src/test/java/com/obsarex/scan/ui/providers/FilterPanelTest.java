package com.obsarex.scan.ui.providers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;

import org.junit.Test;

/**
 * The filter tab of DirLocationEditor.
 */
public class FilterPanelTest {
	@Test
	public void clickingTheGreyedIncludeFieldSwitchesToIncludeOnly() {
		FilterPanel p = new FilterPanel();
		assertFalse(p.includeF.isEnabled());
		p.includeF.dispatchEvent(new MouseEvent(p.includeF, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
		assertTrue(p.includeF.isEnabled());
		assertFalse(p.defaultCB.isSelected());
	}
}
