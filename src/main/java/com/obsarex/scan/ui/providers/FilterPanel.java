/*
 * A form for choosing which files or URLs to include or exclude, using regular expressions. The
 * "include all known document types" checkbox and the include field work as alternatives: the box
 * starts checked and the field starts disabled, and checking the box disables the field again.
 * Clicking the include field unlocks it and clears the box, and typing into it keeps the two in
 * step. The exclude field is always editable. The checkbox and both text fields are public so
 * other classes can reach them directly.
 */
package com.obsarex.scan.ui.providers;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class FilterPanel extends JPanel {

	private static final long serialVersionUID = 493907401099096429L;

	/** Creates new form FilterPanel */
	public FilterPanel() {
		initComponents();

		// Only insertions are handled. Typing "a" into an empty field enables the filters and
		// unchecks the default box; inserting only "  " trims to length 0, so the field is
		// disabled and the box is checked again.
		includeF.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
			}

			public void insertUpdate(DocumentEvent e) {
				enableFilters(includeF.getText().trim().length() > 0);
				defaultCB.setSelected(includeF.getText().trim().length() == 0);
			}

			public void removeUpdate(DocumentEvent e) {
			}
		});
	}

	private void initComponents() {
		defaultCB = new JCheckBox();
		jLabel4 = new JLabel();
		excludeF = new JTextField();
		jLabel3 = new JLabel();
		includeF = new JTextField();
		jLabel2 = new JLabel();

		// Starting checked goes with includeF and jLabel2 starting disabled, so the form opens in
		// the "all known types" state.
		defaultCB.setSelected(true);
		defaultCB.setText("Include all known document types");
		defaultCB.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		defaultCB.setMargin(new Insets(0, 0, 0, 0));
		defaultCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				defaultCBActionPerformed(evt);
			}
		});

		// Style 0 is Font.PLAIN; the help text uses 10-point Dialog.
		jLabel4.setFont(new Font("Dialog", 0, 10));
		jLabel4.setText(
				"<html>Use regular expressions for file names or URL's you want to include and exclude. <br>\nExamples:<br><br>\n<b>.*html</b> - All URLs ending with \"html\" <br>\n<b>.*html|.*txt</b> - All URLs ending with \"html\" or \"txt\"<br>\n<b>http:.*</b> - All URLs starting with \"http:\" ");

		// Fixing the minimum, preferred and maximum height at 20 lets the field stretch only in
		// width.
		excludeF.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
		excludeF.setMinimumSize(new Dimension(4, 20));
		excludeF.setPreferredSize(new Dimension(4, 20));
		excludeF.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				excludeFMouseClicked(evt);
			}
		});

		jLabel3.setText("Exclude:");

		includeF.setEnabled(false);
		includeF.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
		includeF.setMinimumSize(new Dimension(4, 20));
		includeF.setPreferredSize(new Dimension(4, 20));
		includeF.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				includeFMouseClicked(evt);
			}
		});

		jLabel2.setText("or include only:");
		jLabel2.setEnabled(false);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup()
				.addContainerGap().add(layout.createParallelGroup(GroupLayout.LEADING)
						.add(GroupLayout.TRAILING, jLabel4, GroupLayout.DEFAULT_SIZE, 413, Short.MAX_VALUE)
						.add(excludeF, GroupLayout.DEFAULT_SIZE, 413, Short.MAX_VALUE).add(jLabel3)
						.add(GroupLayout.TRAILING,
								layout.createSequentialGroup().add(17, 17, 17).add(jLabel2).addPreferredGap(LayoutStyle.RELATED)
										.add(includeF, GroupLayout.DEFAULT_SIZE, 301, Short.MAX_VALUE))
						.add(defaultCB))
				.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup().addContainerGap().add(defaultCB, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(layout.createParallelGroup(GroupLayout.LEADING)
								.add(GroupLayout.TRAILING, layout.createSequentialGroup().add(jLabel3).addPreferredGap(LayoutStyle.RELATED))
								.add(GroupLayout.TRAILING, layout.createSequentialGroup()
										.add(layout.createParallelGroup(GroupLayout.BASELINE)
												.add(includeF, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE).add(jLabel2))
										.add(24, 24, 24)))
						.add(excludeF, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED)
						.add(jLabel4).addContainerGap(37, Short.MAX_VALUE)));
	}

	private void excludeFMouseClicked(MouseEvent evt) {
	}

	/**
	 * This handler is how a disabled include field gets unlocked: Swing still calls mouse
	 * listeners on a disabled field, so a click enables it, clears the default box and moves focus
	 * into it.
	 */
	private void includeFMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_includeFMouseClicked
		enableFilters(true);
		defaultCB.setSelected(false);
		includeF.grabFocus();
	}//GEN-LAST:event_includeFMouseClicked

	/**
	 * Toggles only the include field and its label; excludeF is never disabled.
	 */
	public void enableFilters(boolean en) {
		includeF.setEnabled(en);
		jLabel2.setEnabled(en);
	}

	/**
	 * Checking the box disables the include filter, and unchecking it enables it.
	 */
	private void defaultCBActionPerformed(ActionEvent evt) {
		enableFilters(!defaultCB.isSelected());
	}

	// Variables declaration - do not modify
	public JCheckBox defaultCB;
	private JLabel jLabel4;
	public JTextField excludeF;
	private JLabel jLabel3;
	public JTextField includeF;
	private JLabel jLabel2;
}
