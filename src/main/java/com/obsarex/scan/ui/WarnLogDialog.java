/*
 * Lists the warning and error records held in App.warnLog, newest first, with an error or warning
 * icon per record, and shows the JVM's memory use in megabytes. The list model reads App.warnLog
 * directly and never notifies the list. A handler added to the configured logger repaints the list
 * on WARNING or SEVERE records and refreshes the memory figures on every record. Buttons close the
 * dialog, clear the log and close it, or request garbage collection.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.util.Config;

import java.awt.Component;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Dialog listing logged warnings and errors together with memory usage.
 */
public class WarnLogDialog extends javax.swing.JDialog {

	private static final long serialVersionUID = -6086977024802314291L;

	/**
	 * Instantiates a new warn log dialog.
	 * 
	 * @param parent
	 *            the parent frame
	 * @param modal
	 *            whether the dialog is modal
	 */
	public WarnLogDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		initList();
		// Pressing Enter triggers Close.
		getRootPane().setDefaultButton(closeB);
	}

	@Override
	public void setVisible(boolean yes) {
		// Centres the dialog over its parent. With the parent at x=100 and 800 wide and the dialog
		// 400 wide, x = 100 + (800 - 400) / 2 = 300. This runs for setVisible(false) too.
		setLocation(
				getParent().getLocation().x
						+ (getParent().getWidth() - getWidth()) / 2, getParent()
						.getLocation().y
						+ (getParent().getHeight() - getHeight()) / 2);
		// Memory figures are recomputed each time the dialog is shown, not only when a record is
		// logged.
		updateMemStatus();
		super.setVisible(yes);
	}

	void initList() {
		// newest entries are shown first
		warnList.setModel(new javax.swing.ListModel() {
			public int getSize() {
				return App.warnLog.size();
			}

			public Object getElementAt(int index) {
				// Reverses the order: with 5 records, row 0 shows record 4 and row 4 shows record
				// 0.
				return App.warnLog.get(App.warnLog.size() - 1 - index);
			}

			public void addListDataListener(javax.swing.event.ListDataListener l) {
			}

			public void removeListDataListener(
					javax.swing.event.ListDataListener l) {
			}
		});
		warnList.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
			private static final long serialVersionUID = 2297923033177637213L;

			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JLabel c = (JLabel) super.getListCellRendererComponent(list,
						value, index, isSelected, cellHasFocus);
				LogRecord record = (LogRecord) value;
				String msg = record.getMessage();
				// The throwable's message is added after the log message when a record carries
				// one.
				if (record.getThrown() != null)
					msg += " : " + record.getThrown().getMessage();
				c.setText(msg);
				// Only SEVERE gets the error icon; WARNING and every other level get the warning
				// icon.
				if (record.getLevel().equals(Level.SEVERE))
					c.setIcon(App.errLogIcon);
				else
					c.setIcon(App.warnLogIcon);
				return c;
			}
		});
		// This handler stores nothing; records reach the list only through App.warnLog.
		Config.getLogger().addHandler(new Handler() {
			public void close() throws SecurityException {
			}

			public void flush() {
			}

			public void publish(LogRecord record) {
				if (record.getLevel().equals(Level.SEVERE)
						|| record.getLevel().equals(Level.WARNING))
					warnList.updateUI();
				updateMemStatus();
			}
		});
	}

	void updateMemStatus() {
		// Bytes are divided by 1048576 to give whole megabytes, and 1 is added after truncation.
		// For example, 67,108,864 total bytes gives 64 + 1 = 65, and 20,000,000 free bytes gives
		// 19 + 1 = 20, so 45M is shown as used.
		int free = (int) (Runtime.getRuntime().freeMemory() / 1048576) + 1;
		int total = (int) (Runtime.getRuntime().totalMemory() / 1048576) + 1;
		int max = Math.round(Runtime.getRuntime().maxMemory() / 1048576) + 1;
		memStatus.setText("Memory used: " + (total - free) + "M (total: "
				+ total + "M; max: " + max + "M)");
		// The bar's range follows the current heap total, not the maximum, so a full bar means the
		// allocated heap is used up.
		memBar.setMaximum(total);
		memBar.setValue(total - free);
		memBar.setString((total - free) + "M of " + total + "M");
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		jScrollPane1 = new javax.swing.JScrollPane();
		warnList = new javax.swing.JList<>();
		closeB = new javax.swing.JButton();
		clearcloseB = new javax.swing.JButton();
		memBar = new javax.swing.JProgressBar();
		memStatus = new javax.swing.JLabel();
		gcB = new javax.swing.JButton();

		// Closing the window disposes the dialog instead of just hiding it.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		// Style 0 is plain, at 10 points.
		warnList.setFont(new java.awt.Font("Dialog", 0, 10));
		jScrollPane1.setViewportView(warnList);

		closeB.setText("Close");
		closeB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				closeBActionPerformed(evt);
			}
		});

		clearcloseB.setText("Clear and close");
		clearcloseB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				clearcloseBActionPerformed(evt);
			}
		});

		memBar.setString("0M of 0M");
		memBar.setStringPainted(true);

		memStatus.setText("Memory used: 0M (total: 0M; max: 0M) ");

		gcB.setText("GC");
		gcB.setToolTipText("Force garbage collection");
		gcB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				gcBActionPerformed(evt);
			}
		});

		// Layout from the swing-layout library: the list takes the spare space, with the memory
		// label below it and then one row holding the memory bar, GC, a stretchable gap, Clear and
		// close, and Close.
		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(
						org.jdesktop.layout.GroupLayout.LEADING)
				.add(org.jdesktop.layout.GroupLayout.TRAILING,
						layout.createSequentialGroup()
								.addContainerGap()
								.add(layout
										.createParallelGroup(
												org.jdesktop.layout.GroupLayout.TRAILING)
										.add(org.jdesktop.layout.GroupLayout.LEADING,
												jScrollPane1,
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
												546,
												Short.MAX_VALUE)
										.add(org.jdesktop.layout.GroupLayout.LEADING,
												layout.createSequentialGroup()
														.add(memBar,
																org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(
																org.jdesktop.layout.LayoutStyle.RELATED)
														.add(gcB)
														.addPreferredGap(
																org.jdesktop.layout.LayoutStyle.RELATED,
																144,
																Short.MAX_VALUE)
														.add(clearcloseB)
														.addPreferredGap(
																org.jdesktop.layout.LayoutStyle.RELATED)
														.add(closeB))
										.add(org.jdesktop.layout.GroupLayout.LEADING,
												memStatus))
								.addContainerGap()));
		layout.setVerticalGroup(layout
				.createParallelGroup(
						org.jdesktop.layout.GroupLayout.LEADING)
				.add(org.jdesktop.layout.GroupLayout.TRAILING,
						layout.createSequentialGroup()
								.addContainerGap()
								.add(jScrollPane1,
										org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
										302, Short.MAX_VALUE)
								.addPreferredGap(
										org.jdesktop.layout.LayoutStyle.RELATED)
								.add(memStatus)
								.addPreferredGap(
										org.jdesktop.layout.LayoutStyle.RELATED)
								.add(layout
										.createParallelGroup(
												org.jdesktop.layout.GroupLayout.TRAILING)
										.add(layout
												.createParallelGroup(
														org.jdesktop.layout.GroupLayout.BASELINE)
												.add(closeB).add(gcB)
												.add(clearcloseB))
										.add(memBar,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
												26,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
								.addContainerGap()));
		pack();
	}

	/**
	 * Requests a collection and then shows the figures again, so any freed memory appears at once.
	 */
	private void gcBActionPerformed(java.awt.event.ActionEvent evt) {
		Runtime.getRuntime().gc();
		updateMemStatus();
	}

	private void clearcloseBActionPerformed(java.awt.event.ActionEvent evt) {
		// The log is cleared before refreshWarnLogButton so that the main window's button reflects
		// the now-empty log.
		App.warnLog.clear();
		App.getInstance().refreshWarnLogButton();
		dispose();
	}

	private void closeBActionPerformed(java.awt.event.ActionEvent evt) {
		dispose();
	}

	/**
	 * Shows the dialog standalone.
	 * 
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {
		// Builds the dialog on the event thread with a new, empty JFrame as its parent. That frame
		// sits at (0, 0) with size 0, so a 600-wide dialog is placed at x = -300.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				new WarnLogDialog(new javax.swing.JFrame(), true)
						.setVisible(true);
			}
		});
	}

	private javax.swing.JButton clearcloseB;
	private javax.swing.JButton closeB;
	private javax.swing.JButton gcB;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JProgressBar memBar;
	private javax.swing.JLabel memStatus;
	private javax.swing.JList warnList;
	
}
