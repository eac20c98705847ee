/*
 * Puts a text field with a TextFieldHistoryPopup holding the one value "apples" into a shown
 * frame, then sets the text to "a". It checks that the popup shows while the field keeps focus,
 * and that Enter puts "apples" into the field.
 */
package com.obsarex.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The history popup of the quick search field.
 */
public class TextFieldHistoryPopupTest {
	final JFrame frame = new JFrame();
	final JTextField field = new JTextField(20);
	TextFieldHistoryPopup popup;

	@Test
	public void typingStaysInTheFieldAndEnterTakesAnEarlierText() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.getContentPane().add(field);
				frame.pack();
				popup = new TextFieldHistoryPopup(field, frame);
				popup.addValue("apples");
				frame.setVisible(true);
				field.requestFocus();
			}
		});
		// Focus arrives asynchronously after requestFocus, so this waits up to five seconds for
		// it.
		for (int i = 0; i < 50 && !field.isFocusOwner(); i++)
			Thread.sleep(100);
		assertTrue(field.isFocusOwner());

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				field.setText("a");
			}
		});
		// Gives the popup one second to appear after the text change, with no other signal
		// awaited.
		Thread.sleep(1000);
		assertTrue(popup.isVisible());
		assertTrue(field.isFocusOwner());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Enter is dispatched straight to the field on the event thread, so the text read
				// after invokeAndWait is final.
				field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
			}
		});
		assertEquals("apples", field.getText());
		frame.dispose();
	}
}
