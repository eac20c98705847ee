package com.obsarex.scan.ui;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Modal dialog that picks a program (and its options) to open documents with. The caller sets
 * the title, reads CANCELLED after setVisible returns, then builds a NativeRunner from
 * getProgramFilePath and getOptions.
 */
public class ProgramSelectDialog extends JDialog {
	private static final long serialVersionUID = 3169412370519384216L;

	/** Starts true and only OK clears it, so closing the window or Cancel both count as cancelled. */
	public boolean CANCELLED = true;

	/** Creates new form ProgramSelectDialog */
	public ProgramSelectDialog(Frame parent) {
		super(parent, true);
		initComponents();
		// OK follows appField, also when a caller fills it after construction.
		appField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { updateOkB(); }
			public void removeUpdate(DocumentEvent e) { updateOkB(); }
			public void changedUpdate(DocumentEvent e) { updateOkB(); }
		});
		// The listener fires only on later edits, so this sets the starting state: an empty field
		// starts with OK disabled.
		updateOkB();
		// Centres on the parent using the size that pack() computed, so the parent must not be
		// null. For example, an 800x600 parent at (100,50) and a 400x200 dialog place the dialog
		// at (300,250).
		setLocation(parent.getLocation().x + (parent.getWidth() - getWidth()) / 2, parent.getLocation().y + (parent.getHeight() - getHeight()) / 2);
		// Enter in any field confirms the dialog through OK.
		getRootPane().setDefaultButton(okB);
	}

	private void updateOkB() {
		// Text that is only whitespace counts as empty, in line with the trim in
		// getProgramFilePath.
		okB.setEnabled(appField.getText().trim().length() > 0);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		appLabel = new JLabel();
		appField = new JTextField();
		browseB = new JButton();
		optionsLabel = new JLabel();
		optionsField = new JTextField();
		hintLabel = new JLabel();
		defaultCB = new JCheckBox();
		okB = new JButton();
		cancelB = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setModal(true);
		setResizable(false);

		appLabel.setLabelFor(appField);
		appLabel.setText("Program:");
		browseB.setText("Browse");
		browseB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				browseBActionPerformed(evt);
			}
		});

		optionsLabel.setLabelFor(optionsField);
		optionsLabel.setText("Options:");
		// NativeRunner replaces the token $$ with the path; with no options the path is the only
		// argument.
		hintLabel.setText("$$ stands for the document path (empty options pass the path alone)");

		defaultCB.setText("Use as default program for this type");
		defaultCB.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		defaultCB.setMargin(new Insets(0, 0, 0, 0));

		okB.setText("OK");
		okB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okBActionPerformed(evt);
			}
		});

		cancelB.setText("Cancel");
		cancelB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelBActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup(GroupLayout.LEADING)
					.add(appLabel)
					.add(layout.createSequentialGroup()
						.add(appField, GroupLayout.DEFAULT_SIZE, 309, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(browseB))
					.add(optionsLabel)
					.add(optionsField, GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
					.add(hintLabel)
					.add(defaultCB)
					.add(GroupLayout.TRAILING, layout.createSequentialGroup()
						.add(okB, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(cancelB, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(appLabel)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(appField, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
					.add(browseB, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(optionsLabel)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(optionsField, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(hintLabel)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(defaultCB)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(okB)
					.add(cancelB))
				.addContainerGap())
		);
		// The size computed here is what the constructor uses to centre the dialog.
		pack();
	}

	private void browseBActionPerformed(ActionEvent evt) {
		// The text stays editable: a command on the PATH works without browsing.
		JFileChooser jfc = new JFileChooser();
		if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			appField.setText(jfc.getSelectedFile().getAbsolutePath());
	}

	private void cancelBActionPerformed(ActionEvent evt) {
		dispose();
	}

	/** Reachable only while appField is not blank, since okB is otherwise disabled. */
	private void okBActionPerformed(ActionEvent evt) {
		// Set before dispose, so the flag is already false when the modal setVisible returns to
		// the caller.
		CANCELLED = false;
		dispose();
	}

	public String getProgramFilePath() {
		// Trimmed. After OK this is never blank, because OK stays disabled for blank text.
		return appField.getText().trim();
	}

	public String getOptions() {
		// Trimmed and may be empty. Empty options mean the path is passed alone, as the hint says.
		return optionsField.getText().trim();
	}

	public boolean isDefault() {
		return defaultCB.isSelected();
	}

	// Variables declaration
	private JLabel appLabel;
	/**
	 * Public so a caller can fill in a path beforehand; the document listener keeps OK in step
	 * with it.
	 */
	public JTextField appField;
	private JButton browseB;
	private JLabel optionsLabel;
	public JTextField optionsField;
	private JLabel hintLabel;
	public JCheckBox defaultCB;
	private JButton okB;
	private JButton cancelB;
	// End of variables declaration
}
