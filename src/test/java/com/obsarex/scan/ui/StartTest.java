package com.obsarex.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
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
 * The main window as App.main builds it, and what its exit listeners keep.
 */
public class StartTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	/**
	 * Depth-first walk that records each SelectTabButton's text in the order met, then descends
	 * into any Container; the tab order asserted below rests on this order.
	 */
	private static void collect(Component c, Vector<String> tabs) {
		if (c instanceof App.SelectTabButton)
			tabs.add(((App.SelectTabButton) c).getText());
		if (c instanceof java.awt.Container)
			for (Component child : ((java.awt.Container) c).getComponents())
				collect(child, tabs);
	}

	@Test
	public void buildsTheWindowAndKeepsItsGeometryAtExit() throws Exception {
		// Points the user home at the temporary folder, so the scan.conf read back at the end lies
		// under home/.scan.
		System.setProperty("scan.user.home", home.getRoot().getPath());
		final App app = App.getInstance();
		// invokeAndWait returns only after init and setSize have run on the event thread, so the
		// checks below see the built 640 by 480 window.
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
		// The conf is read as Properties XML; if the exit listeners wrote no file there,
		// FileInputStream throws and the test fails.
		conf.loadFromXML(new FileInputStream(new File(home.getRoot(), ".scan/scan.conf")));
		assertEquals("640", conf.getProperty("scan.window.width"));
		assertEquals("480", conf.getProperty("scan.window.height"));
	}

	/**
	 * Volatile because the event thread sets it while the test thread polls it.
	 */
	static volatile boolean returned;

	/**
	 * Starts a wait thread on the event thread as doExit does, and tells whether its modal dialog
	 * closed within five seconds. A dialog still open then is closed, so the run goes on.
	 */
	static boolean closes(final Runnable start) throws Exception {
		returned = false;
		// invokeLater, not invokeAndWait: a modal dialog keeps start.run from returning, so the
		// test thread must stay free to poll and to dispose the dialog.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				start.run();
				returned = true;
			}
		});
		// Polls at most 50 times at 100 ms, five seconds in all, stopping as soon as returned is
		// set.
		for (int i = 0; i < 50 && !returned; i++)
			Thread.sleep(100);
		// The answer is fixed here, before the disposal below would let a stuck start return as
		// well.
		boolean closed = returned;
		// Disposing any dialog left open unblocks the event thread, and the second wait lets start
		// finish, so later tests do not hang behind it.
		for (Window w : Window.getWindows())
			if (w instanceof PleaseWaitDialog || w instanceof ProgressDialog)
				w.dispose();
		for (int i = 0; i < 50 && !returned; i++)
			Thread.sleep(100);
		return closed;
	}

	@Test
	public void aWorkThatThrowsStillClosesItsDialog() throws Exception {
		System.setProperty("scan.user.home", home.getRoot().getPath());
		assertTrue(closes(new Runnable() {
			public void run() {
				new App.PleaseWaitThread("Shutdown. Please wait...") {
					public void todo() {
						throw new IllegalStateException("an exit listener failed");
					}
				};
			}
		}));
		assertTrue(closes(new Runnable() {
			public void run() {
				new App.ProgressDialogThread("Updating plugin list...", true) {
					public void todo() {
						throw new IllegalStateException("the list cannot be read");
					}
				};
			}
		}));
	}
}
