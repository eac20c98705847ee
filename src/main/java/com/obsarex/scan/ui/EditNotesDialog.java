package com.obsarex.scan.ui;

import com.obsarex.scan.Document;
import com.obsarex.scan.Property;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Modal dialog, owned by the main window, that edits the notes of one document or of several.
 * The caller reads CANCELLED after setVisible returns, then getText.
 */
public class EditNotesDialog extends JDialog {
	private static final long serialVersionUID = -2790317453846015529L;

	/** Starts true and only OK clears it, so closing the window or Cancel both count as cancelled. */
	public boolean CANCELLED = true;

	/** Edits the notes of one document, pre-filled with its current notes. */
	public EditNotesDialog(Document d) {
		this("Edit notes: " + d.getTitle(), null);
		Object notes = d.get(Property.NOTES);
		if (notes != null)
			notesTextArea.setText(notes.toString());
	}

	/** Edits the notes of several documents; starts empty, and empty text keeps their notes. */
	public EditNotesDialog(Document[] docs) {
		this("Edit notes for " + docs.length + " documents", "Leave empty to keep the existing notes.");
	}

	private EditNotesDialog(String title, String hint) {
		// Modal and owned by the main window, so setVisible blocks until OK, Cancel or close.
		super(App.getInstance(), true);
		initComponents();
		setTitle(title);
		hintLabel.setText(hint);
		// The hint label is hidden when there is no hint, as for a single document.
		hintLabel.setVisible(hint != null);
		// Packed before centring because the position uses the dialog's final size.
		pack();
		Frame owner = App.getInstance();
		// Centres on the owner: an owner at x 100 and 800 wide with a 430 wide dialog puts it at x
		// 100 + 185 = 285.
		setLocation(owner.getLocation().x + (owner.getWidth() - getWidth()) / 2, owner.getLocation().y + (owner.getHeight() - getHeight()) / 2);
		getRootPane().setDefaultButton(okB);
	}

	/** The edited text, trimmed; never null. */
	public String getText() {
		return notesTextArea.getText().trim();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		hintLabel = new JLabel();
		jScrollPane1 = new JScrollPane();
		notesTextArea = new JTextArea();
		okB = new JButton();
		cancelB = new JButton();

		// Closing the window only disposes it, leaving CANCELLED true.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setModal(true);

		notesTextArea.setColumns(20);
		notesTextArea.setRows(5);
		jScrollPane1.setViewportView(notesTextArea);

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
					.add(hintLabel)
					.add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 410, Short.MAX_VALUE)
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
				.add(hintLabel)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(okB)
					.add(cancelB))
				.addContainerGap())
		);
		pack();
	}

	private void cancelBActionPerformed(ActionEvent evt) {
		dispose();
	}

	private void okBActionPerformed(ActionEvent evt) {
		// CANCELLED is cleared before dispose, so it is already false when the modal setVisible
		// call returns.
		CANCELLED = false;
		dispose();
	}

	// Variables declaration
	private JLabel hintLabel;
	private JScrollPane jScrollPane1;
	private JTextArea notesTextArea;
	private JButton okB;
	private JButton cancelB;
	// End of variables declaration
}
