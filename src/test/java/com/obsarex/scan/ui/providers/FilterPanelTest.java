/*
 * Two checks of the location editor. Clicking the disabled include field of a fresh FilterPanel
 * enables it and unticks the default check box. In a DirLocationEditor for a location with a
 * custom update interval of 5, clicking the custom interval box leaves an interval of 0.
 */
package com.obsarex.scan.ui.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.obsarex.scan.Fixtures.directory;
import static com.obsarex.scan.Fixtures.find;

import com.obsarex.scan.Location;
import com.obsarex.scan.ui.providers.directory.DirLocationEditor;

import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The filter and update tabs of DirLocationEditor.
 */
public class FilterPanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void clickingTheGreyedIncludeFieldSwitchesToIncludeOnly() {
		FilterPanel p = new FilterPanel();
		assertFalse(p.includeF.isEnabled());
		// A single MOUSE_CLICKED at (5, 5) with click count 1, dispatched to the field itself.
		p.includeF.dispatchEvent(new MouseEvent(p.includeF, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
		assertTrue(p.includeF.isEnabled());
		assertFalse(p.defaultCB.isSelected());
	}

	@Test
	public void untickingTheCustomIntervalInEditLocationTurnsItOff() throws Exception {
		Location l = directory(tmp.newFolder("docs"), null, "en");
		// A non-zero interval, so a result of 0 shows that the click changed it.
		l.setCustomUpdateInterval(5);
		DirLocationEditor dlg = new DirLocationEditor(new JFrame(), l);
		((AbstractButton) find(dlg, AbstractButton.class, "Use a custom update interval")).doClick();
		assertEquals(0, dlg.getLocationInfo().getCustomUpdateInterval());
	}
}
