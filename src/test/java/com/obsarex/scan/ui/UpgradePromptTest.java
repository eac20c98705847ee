package com.obsarex.scan.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.obsarex.scan.Fixtures.write;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Level;

import javax.swing.Timer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * At start: App warns about an old repository file and asks, and its question leaves no
 * frame behind that would keep the process alive after Quit.
 */
public class UpgradePromptTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	/**
	 * Written on the event thread by the timer and read by the main thread.
	 */
	static volatile boolean asked = false;

	@Test
	public void warnsAndAsksWithoutAFrameOfItsOwn() throws Exception {
		System.setProperty("scan.user.home", home.getRoot().getPath());
		// A repository file with version="1" triggers the incompatibility warning and the
		// question.
		write(new File(home.getRoot(), ".scan/repository"), "repository",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><repository version=\"1\"/>");

		// Closes the question, which leaves the repository as it is, a tick after it shows, once
		// the main thread blocks in its modal loop.
		Timer answer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof Dialog
							&& "Upgrade the repository".equals(((Dialog) w).getTitle())) {
						// The first tick only notes the question, so the dialog is seen showing
						// before it is closed.
						if (asked)
							w.dispose();
						asked = true;
					}
			}
		});
		answer.start();
		// This blocks in the question's modal loop until the timer closes it.
		App.getRepository();
		answer.stop();

		assertTrue(asked);
		assertTrue(App.warnLog.get(0).getLevel().equals(Level.WARNING)
				&& App.warnLog.get(0).getMessage().contains("may be incompatible"));
		for (Frame f : Frame.getFrames())
			assertFalse(f instanceof App && f.isDisplayable());
		App.getRepository().close();
	}
}
