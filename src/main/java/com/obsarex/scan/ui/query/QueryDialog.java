/*
 * Modal dialog that lets the user build a search in a QueryPanel and optionally name it for
 * saving. The Search button starts disabled and is turned on and off by the panel's searchEnabled
 * callback, while panelChanged re-packs the window to fit. Search sets CANCELLED to false and
 * disposes the dialog; Cancel or closing the window disposes it with CANCELLED still true. Because
 * the dialog is modal, showing it blocks until it is disposed, after which CANCELLED tells whether
 * getQuery and getQueryName reflect a confirmed search.
 */
package com.obsarex.scan.ui.query;

import com.obsarex.scan.index.analysis.LanguageDetector;
import com.obsarex.scan.query.Query;
import com.obsarex.scan.util.Config;

import javax.swing.BorderFactory;

public class QueryDialog extends javax.swing.JDialog {

	private static final long serialVersionUID = -5772142711494984013L;

	/**
	 * Public result flag read after the dialog closes; only the Search button's handler sets it to
	 * false.
	 */
	public boolean CANCELLED = true;

	private javax.swing.JButton cancelB;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JButton okB;
	private com.obsarex.scan.ui.query.QueryPanel queryPanel;
	private javax.swing.JTextField saveField;

	/**
	 * The panel listener can only be attached after initComponents, because queryPanel and okB are
	 * created there.
	 */
	public QueryDialog(java.awt.Frame parent) {
		super(parent, true);

		initComponents();

		// Search stays disabled until the panel calls searchEnabled(true).
		okB.setEnabled(false);

		queryPanel.addChangeListener(new QueryPanel.ChangeListener() {
			public void panelChanged() {
				// Re-pack so the window size follows the panel's new preferred size.
				pack();
			}

			public void searchEnabled(boolean enabled) {
				okB.setEnabled(enabled);
			}
		});

		// Enter activates Search, but a disabled default button does nothing, so Enter cannot
		// confirm while the panel has search switched off.
		getRootPane().setDefaultButton(okB);
	}

	/**
	 * Opens the dialog pre-filled with an existing query; a null name leaves the save field empty,
	 * and the final pack fits the window to the loaded rules.
	 */
	public QueryDialog(java.awt.Frame parent, Query q, String name) {
		this(parent);
		queryPanel.setQuery(q);
		if (name != null)
			saveField.setText(name);
		pack();
	}

	/**
	 * Returns the panel's query with its language set: when the default language is "auto", the
	 * values of the query and of each query from getAllQueries are joined and passed to
	 * LanguageDetector; otherwise the configured language is applied as is.
	 */
	public Query getQuery() {
		Query q = queryPanel.getQuery();

		if (Config.getDefaultLanguage().equals("auto")) {
			// Each value gets a trailing space, e.g. a value "red car" plus one query from
			// getAllQueries valued "fast" gives "red car fast ".
			String val = q.getValue().toString() + " ";
			for (Query qi : q.getAllQueries())
				val += qi.getValue().toString() + " ";

			q.setLanguage(LanguageDetector.detectLanguage(val));
		} else
			q.setLanguage(Config.getDefaultLanguage());

		return q;
	}

	private void initComponents() {
		queryPanel = new QueryPanel();
		saveField = new javax.swing.JTextField();
		cancelB = new javax.swing.JButton();
		okB = new javax.swing.JButton();
		jLabel1 = new javax.swing.JLabel();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Advanced search");
		queryPanel.setBorder(BorderFactory.createTitledBorder("Search rules"));
		saveField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				saveFieldActionPerformed(evt);
			}
		});

		cancelB.setText("Cancel");
		cancelB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelBActionPerformed(evt);
			}
		});

		okB.setText("Search");
		okB.setEnabled(false);
		okB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okBActionPerformed(evt);
			}
		});

		jLabel1.setText("Save search as:");

		// The query panel fills the top and stretches both ways; below it sit the label, then one
		// row holding the fixed-width save field, a stretchable gap, and the Search and Cancel
		// buttons aligned on their baseline.
		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(
								org.jdesktop.layout.GroupLayout.LEADING)
						.add(
								org.jdesktop.layout.GroupLayout.LEADING,
								layout
										.createSequentialGroup()
										.addContainerGap()
										.add(
												layout
														.createParallelGroup(
																org.jdesktop.layout.GroupLayout.LEADING)
														.add(
																queryPanel,
																org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																540,
																Short.MAX_VALUE)
														.add(
																org.jdesktop.layout.GroupLayout.TRAILING,
																layout
																		.createSequentialGroup()
																		.add(
																				saveField,
																				org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																				250,
																				org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				org.jdesktop.layout.LayoutStyle.RELATED,
																				134,
																				Short.MAX_VALUE)
																		.add(
																				okB,
																				org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																				75,
																				org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
																		.add(
																				cancelB,
																				org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																				75,
																				org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED))
														.add(jLabel1)).addContainerGap()));
		layout
				.setVerticalGroup(layout
						.createParallelGroup(
								org.jdesktop.layout.GroupLayout.LEADING)
						.add(
								org.jdesktop.layout.GroupLayout.TRAILING,
								layout
										.createSequentialGroup()
										.addContainerGap()
										.add(
												queryPanel,
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
												104,
												Short.MAX_VALUE)
										.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
										.add(jLabel1)
										.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
										.add(
												layout
														.createParallelGroup(
																org.jdesktop.layout.GroupLayout.BASELINE)
														.add(okB).add(cancelB).add(saveField,
																org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																25,
																org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
										.addContainerGap()));
		pack();
	}

	private void cancelBActionPerformed(java.awt.event.ActionEvent evt) {
		dispose();
	}

	/**
	 * The only place CANCELLED becomes false; dispose ends the modal wait.
	 */
	private void okBActionPerformed(java.awt.event.ActionEvent evt) {
		CANCELLED = false;
		dispose();
	}

	private void saveFieldActionPerformed(java.awt.event.ActionEvent evt) {
	}

	/**
	 * Returns the trimmed save name, or null when the field is empty or holds only whitespace.
	 */
	public String getQueryName() {
		return (saveField.getText().trim().length() > 0 ? saveField.getText()
				.trim() : null);
	}
}
