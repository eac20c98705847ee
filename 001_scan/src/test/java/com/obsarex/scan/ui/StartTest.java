package com.obsarex.scan.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J1: the main window as App.main builds it, and what its exit listeners keep.
 */
public class StartTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static void collect(Component c, Vector<String> tabs) {
		if (c instanceof App.SelectTabButton)
			tabs.add(((App.SelectTabButton) c).getText());
		if (c instanceof java.awt.Container)
			for (Component child : ((java.awt.Container) c).getComponents())
				collect(child, tabs);
	}

	@Test
	public void buildsTheWindowAndKeepsItsGeometryAtExit() throws Exception {
		System.setProperty("scan.user.home", home.getRoot().getPath());
		final App app = App.getInstance();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				app.init();
				app.setSize(640, 480);
			}
		});

		Vector<String> tabs = new Vector<String>();
		collect(app.getContentPane(), tabs);
		assertEquals("[Browse, Search, Tags]", tabs.toString());
		Vector<String> menus = new Vector<String>();
		for (int i = 0; i < app.getJMenuBar().getMenuCount(); i++)
			menus.add(app.getJMenuBar().getMenu(i).getText());
		assertEquals("[Document, Collection, Tag, Select, View, Tools, Help]", menus.toString());
		assertEquals(JFrame.EXIT_ON_CLOSE, app.getDefaultCloseOperation());

		for (App.ExitListener l : app.getExitListeners())
			l.onExit();
		App.getRepository().close();

		Properties conf = new Properties();
		conf.loadFromXML(new FileInputStream(new File(home.getRoot(), ".scan/scan.conf")));
		assertEquals("640", conf.getProperty("scan.window.width"));
		assertEquals("480", conf.getProperty("scan.window.height"));
	}
}
