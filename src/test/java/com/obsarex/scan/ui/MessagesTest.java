/*
 * Starts the App under a temporary home, adds a folder location, then deletes the folder's only
 * file and the folder itself. Updating the location logs a warning to App.warnLog, and the test
 * checks the record and the status button's tooltip. Clicking the button opens warnDlg, whose list
 * shows that same record. "Clear and close" empties the log, resets the tooltip and hides the
 * dialog.
 */
package com.obsarex.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static com.obsarex.scan.Fixtures.directory;
import static com.obsarex.scan.Fixtures.find;
import static com.obsarex.scan.Fixtures.write;

import com.obsarex.scan.Location;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Warnings reach the status bar button and WarnLogDialog until Clear and close.
 */
public class MessagesTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@Test
	public void updatingALocationWhoseFolderIsGoneWarnsUntilCleared() throws Exception {
		System.setProperty("scan.user.home", home.getRoot().getPath());
		final App app = App.getInstance();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				app.init();
			}
		});
		File docs = home.newFolder("docs");
		File fruit = write(docs, "fruit.txt", "Fruit\nApples and pears.");
		Location l = directory(docs, null, "en");
		App.getRepository().addLocation(l);
		// The file goes first because File.delete does not remove a directory that still has
		// entries.
		fruit.delete();
		docs.delete();

		App.getRepository().updateLocation(l);
		LogRecord last = App.warnLog.lastElement();
		assertEquals(Level.WARNING, last.getLevel());
		// The message names the folder by its absolute path.
		assertEquals(docs.getAbsolutePath() + " cannot be read.", last.getMessage());
		// The count is taken from the log's size, so warnings logged earlier in the run do not
		// break the check.
		assertEquals(App.warnLog.size() + " warnings", app.logStatusB.getToolTipText());

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				app.logStatusB.doClick();
			}
		});
		assertTrue(app.warnDlg.isVisible());
		// assertSame: the list holds the record object itself, and the one appended last sits at
		// index 0.
		assertSame(last, ((JList) find(app.warnDlg, JList.class, null)).getModel().getElementAt(0));

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((AbstractButton) find(app.warnDlg, AbstractButton.class, "Clear and close")).doClick();
			}
		});
		// Clear empties the shared log as well as the list shown in the dialog.
		assertTrue(App.warnLog.isEmpty());
		assertEquals("No warnings", app.logStatusB.getToolTipText());
		assertFalse(app.warnDlg.isVisible());
	}
}
