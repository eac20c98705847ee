package com.obsarex.scan.ui;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Dialog for App.ProgressDialogThread: the text, an indeterminate bar and the last message
 * logged to the given logger while it is open. The worker may call dispose() before the caller
 * calls setVisible(true), so dispose() sets the done flag and setVisible(true) then returns at
 * once.
 */
public class ProgressDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Volatile because dispose() may run on the worker thread while setVisible runs on the event
	 * thread.
	 */
	volatile boolean done = false;
	Logger _logger = null;

	Handler logHandler = new Handler() {
		public void close() throws SecurityException {
		}

		public void flush() {
		}

		// Records may be published from any thread, so the label is only changed on the event
		// thread.
		public void publish(final LogRecord record) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Shows the raw message, without formatting. Each record replaces the one
					// before it.
					messageLabel.setText(record.getMessage());
				}
			});
		}
	};

	public ProgressDialog(java.awt.Frame parent, String text, Logger logger, boolean modal) {
		super(parent, modal);
		initComponents();
		textLabel.setText(text);
		pack();
		setLocationRelativeTo(parent);
		_logger = logger;
		// The logger must not be null. The handler stays attached until dispose().
		_logger.addHandler(logHandler);
	}

	@Override
	public void setVisible(boolean yes) {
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
		// Detached at once, so no new messages are queued after dispose. Messages already queued
		// may still set the label.
		_logger.removeHandler(logHandler);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ProgressDialog.super.dispose();
			}
		});
	}

	private void initComponents() {
		textLabel = new JLabel();
		progressBar = new JProgressBar();
		messageLabel = new JLabel();

		// The user cannot close it; only dispose() ends it.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("Please wait");
		progressBar.setIndeterminate(true);
		// Keeps the label's height before the first message.
		messageLabel.setText(" ");

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(layout.createParallelGroup(GroupLayout.LEADING)
								.add(textLabel)
								.add(progressBar, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
								.add(messageLabel, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE))
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(textLabel)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(messageLabel)
						.addContainerGap()));
	}

	private JLabel textLabel;
	private JProgressBar progressBar;
	private JLabel messageLabel;
}
