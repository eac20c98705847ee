/*
 * Drives the configuration and maintenance dialogs against one App started in class setup. Setup
 * points scan.user.home at a temporary folder and indexes two documents under .scan/repository,
 * one of them tagged. It then overwrites the repository file with an empty version 2 repository,
 * so the index holds documents of a location that is no longer named. The dialogs are built and
 * clicked inside invokeAndWait on the event thread. The static fields carry the dialogs and the
 * Start/Stop button from those runnables to the assertions on the test thread.
 */
package com.obsarex.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.obsarex.scan.Fixtures.directory;
import static com.obsarex.scan.Fixtures.find;
import static com.obsarex.scan.Fixtures.repository;
import static com.obsarex.scan.Fixtures.write;

import com.obsarex.scan.impl.RepositoryImpl;
import com.obsarex.scan.util.Config;
import com.obsarex.scan.util.Util;

import java.awt.Container;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tools > Configure... (ConfigDialog) and its Index maintenance (MaintenanceDialog).
 */
public class ConfigureTest {
	/**
	 * A class rule, so one home folder serves setup and both tests.
	 */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	static App app;
	static ConfigDialog dlg;
	static MaintenanceDialog mdlg;
	static AbstractButton startStop;

	/**
	 * find locates a component of the given type by its text, and doClick runs the button's
	 * listeners before returning.
	 */
	private static void click(Container c, String text) {
		((AbstractButton) find(c, AbstractButton.class, text)).doClick();
	}

	/**
	 * The index holds two documents, one of them tagged, of a location the repository file no
	 * longer names: what Index maintenance is there to clean.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// Set before App.getInstance is first called; the repository path below is built under the
		// same root.
		System.setProperty("scan.user.home", home.getRoot().getPath());
		File docs = home.newFolder("docs");
		File fruit = write(docs, "fruit.txt", "Fruit\nApples and pears.");
		write(docs, "tree.txt", "Tree\nA pear tree.");
		File repo = new File(home.getRoot(), ".scan/repository");
		RepositoryImpl rep = repository(repo);
		rep.addLocation(directory(docs, null, "en"));
		// Tagging one document gives maintenance stage 2 its single tag to count.
		rep.addTag(rep.getDocument(Util.file2uri(fruit)), "fruit");
		rep.close();
		// Overwrites the repository file left by close with one that names no location, while the
		// index directory beside it keeps both documents.
		write(repo, "repository", "<repository version=\"2\"/>");

		app = App.getInstance();
		// invokeAndWait returns only after init has run, so the tests start with the App
		// initialized.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				app.init();
			}
		});
	}

	@Test
	public void okKeepsTheSettingsInScanConfForTheNextStart() throws Exception {
		final File newRepo = home.newFolder("repo2");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dlg = new ConfigDialog(app, false);
				((LanguageSelector) find(dlg, LanguageSelector.class, null)).setSelectedLanguage("de");
				// The stored scan.analyzer.stemming is later expected to be false, so this click
				// turns stemming off.
				click(dlg, "Apply stemming");
				click(dlg, "Use interval updating");
				dlg.updInterval.setValue(2);
				// Unit index 1 turns the value 2 into an interval of 120, as the assertions below
				// expect: 2 × 60 = 120.
				dlg.updIntervalUnits.setSelectedIndex(1);
				click(dlg, "Update on start");
				((JTextField) find(dlg, JTextField.class, Config.getDefaultRepositoryPath())).setText(newRepo.getPath());
				click(dlg, "Ok");
			}
		});
		assertEquals(120, App.getRepository().getAutoUpdateInterval());
		// Quit ends the process only if the update timers are daemons.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-"))
				assertTrue(t.getName(), t.isDaemon());

		// Running the exit listeners writes the settings; the properties are then cleared and
		// loaded from the file, so the following values can only come from scan.conf.
		for (App.ExitListener l : app.getExitListeners())
			l.onExit();
		// the next start reads scan.conf anew
		Config.getProperties().clear();
		assertTrue(Config.loadPropertiesFromFile(Config.getPropertiesFile()));
		assertEquals("de", Config.getDefaultLanguage());
		assertEquals("false", Config.getProperty("scan.analyzer.stemming"));
		assertEquals("120", Config.getProperty("scan.update.interval"));
		assertEquals("true", Config.getProperty("scan.update.onstart"));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dlg = new ConfigDialog(app, false);
			}
		});
		// The new dialog's interval spinner holds 120.
		assertEquals(120, dlg.updInterval.getValue());
		assertEquals(newRepo.getPath(), Config.getDefaultRepositoryPath());
	}

	@Test
	public void maintenanceDropsAndCountsTheOrphansAndClearsTheCache() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				mdlg = new MaintenanceDialog(app, false);
				startStop = (AbstractButton) find(mdlg, AbstractButton.class, "Start");
				startStop.doClick();
			}
		});
		// Waits up to 300 × 100 ms, 30 seconds, while the button still reads Stop, since
		// maintenance runs on after the click.
		for (int i = 0; i < 300 && startStop.getText().equals("Stop"); i++)
			Thread.sleep(100);
		// Both documents and the one tag belong to the location the repository no longer names, so
		// every item is counted as an error and removed.
		assertEquals("Stage 1: 2 documents (2 errors)", ((JLabel) find(mdlg, JLabel.class, "Stage 1")).getText());
		assertEquals("Stage 2: 1 tags (1 errors)", ((JLabel) find(mdlg, JLabel.class, "Stage 2")).getText());
		assertEquals(0, App.getRepository().getDocumentsNumber());
		assertTrue(App.getRepository().getTags().isEmpty());

		// A file placed in the repository's cache folder must be deleted by Clear cache.
		File cached = write(new File(home.getRoot(), ".scan/repository/cache"), "1,2", "x");
		click(mdlg, "Clear cache");
		assertFalse(cached.exists());
	}
}
