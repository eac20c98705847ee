package com.obsarex.scan.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Modal "please wait" dialog for App.PleaseWaitThread. The worker may call dispose() before the
 * caller calls setVisible(true), so dispose() sets the done flag and setVisible(true) then
 * returns at once.
 */
public class PleaseWaitDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Volatile because the worker sets it and the event thread reads it.
	 */
	volatile boolean done = false;

	public PleaseWaitDialog(java.awt.Frame parent, String text) {
		// Modal, so the caller blocks until the worker is done.
		super(parent, true);
		setTitle("Please wait");
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JLabel label = new JLabel(text, App.WAIT_ICON, JLabel.LEADING);
		label.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));
		getContentPane().add(label, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(parent);
	}

	@Override
	public void setVisible(boolean yes) {
		// If the worker already finished, showing now would block on a modal dialog that nothing
		// disposes again.
		if (yes && done)
			return;
		super.setVisible(yes);
	}

	/**
	 * May be called from any thread. The real dispose runs on the event thread, after a show that
	 * is already under way.
	 */
	@Override
	public void dispose() {
		done = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				PleaseWaitDialog.super.dispose();
			}
		});
	}
}
