/*
 * Presents a modal dialog for three auto-tagging settings: a tag count from 1 to 10, whether
 * existing tags are kept, and whether new tags may be created. As a Context, it registers with
 * ContextManager during construction, and ContextManager restores the last saved settings into the
 * widgets. Pressing Ok writes the settings back and clears CANCELLED. A caller can read CANCELLED
 * and getAutoTagOptions once the modal dialog closes. setAutoTagOptions loads values into the
 * widgets directly, without the saved state.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.util.AutoTagOptions;

import java.awt.Frame;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AutoTaggingDialog extends JDialog implements Context {
	private static final long serialVersionUID = -8670841125137627813L;
	/**
	 * Stays true unless Ok is pressed, so closing the window and pressing Cancel both report
	 * cancellation.
	 */
	public boolean CANCELLED = true;
	private javax.swing.JButton cancelB;
	private javax.swing.JCheckBox doNotCrNewCB;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JButton okB;
	private javax.swing.JCheckBox preserveTagsCB;
	private javax.swing.JSlider tagsNumSlider;

	/**
	 * Uses the application's main frame as owner, so the dialog is centered over that frame.
	 */
	public AutoTaggingDialog() {
		this(App.getInstance());
	}

	public AutoTaggingDialog(Frame parent) {
		super(parent, true);
		initComponents();
		// Centers over the parent, using the size that pack in initComponents has just set.
		// Example: an 800x600 parent at 100,100 and a 420x220 dialog give 100 + (800 - 420) / 2 =
		// 290 and 100 + (600 - 220) / 2 = 290.
		setLocation(parent.getLocation().x
				+ (parent.getWidth() - getWidth()) / 2, parent.getLocation().y
				+ (parent.getHeight() - getHeight()) / 2);
		// Must run after initComponents, because restoring saved state writes straight into the
		// slider and check boxes.
		ContextManager.getInstance().initContext(this);
		// Pressing Enter anywhere in the dialog triggers Ok.
		getRootPane().setDefaultButton(okB);
	}

	private void initComponents() {
		cancelB = new javax.swing.JButton();
		okB = new javax.swing.JButton();
		tagsNumSlider = new javax.swing.JSlider();
		jLabel1 = new javax.swing.JLabel();
		preserveTagsCB = new javax.swing.JCheckBox();
		doNotCrNewCB = new javax.swing.JCheckBox();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		cancelB.setText("Cancel");
		cancelB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelBActionPerformed(evt);
			}
		});

		okB.setText("Ok");
		okB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okBActionPerformed(evt);
			}
		});

		// The slider snaps to whole values 1 to 10, with a label for each value; 3 holds only
		// until saved state is restored.
		tagsNumSlider.setMajorTickSpacing(1);
		tagsNumSlider.setMaximum(10);
		tagsNumSlider.setMinimum(1);
		tagsNumSlider.setPaintLabels(true);
		tagsNumSlider.setSnapToTicks(true);
		tagsNumSlider.setValue(3);

		jLabel1.setText("Tags per document:");

		preserveTagsCB.setSelected(true);
		preserveTagsCB.setText("Preserve existing tags");
		preserveTagsCB.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		preserveTagsCB.setMargin(new Insets(0, 0, 0, 0));

		doNotCrNewCB.setText("Do not create new tags");
		doNotCrNewCB.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		doNotCrNewCB.setMargin(new Insets(0, 0, 0, 0));

		// Horizontally, the slider stretches with the width, and Ok and Cancel sit at a fixed 90
		// pixels each on the trailing edge. Vertically come the label, a 42-pixel slider and the
		// two check boxes, then a flexible gap that keeps the baseline-aligned buttons at the
		// bottom.
		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				org.jdesktop.layout.GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(
								org.jdesktop.layout.GroupLayout.LEADING).add(
								tagsNumSlider,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								391, Short.MAX_VALUE)
								.add(
										org.jdesktop.layout.GroupLayout.TRAILING,
										layout
												.createSequentialGroup()
												.add(
														layout
																.createParallelGroup(
																		org.jdesktop.layout.GroupLayout.TRAILING)
																.add(
																		layout
																				.createSequentialGroup()
																				.add(
																						jLabel1)
																				.addPreferredGap(
																						org.jdesktop.layout.LayoutStyle.RELATED,
																						178,
																						Short.MAX_VALUE))
																.add(
																		layout
																				.createSequentialGroup()
																				.add(
																						okB,
																						org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																						90,
																						org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
																				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)))
												.add(cancelB,
														org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
														90,
														org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
								.add(preserveTagsCB).add(doNotCrNewCB)).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(
				org.jdesktop.layout.GroupLayout.LEADING).add(
				org.jdesktop.layout.GroupLayout.TRAILING,
				layout.createSequentialGroup().addContainerGap().add(jLabel1)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(tagsNumSlider,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
								42,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(preserveTagsCB).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(doNotCrNewCB).addPreferredGap(
								org.jdesktop.layout.LayoutStyle.RELATED, 
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE).add(
								layout.createParallelGroup(
										org.jdesktop.layout.GroupLayout.BASELINE).add(
										cancelB).add(
										okB)).addContainerGap()));

		// Sizes the dialog to its preferred layout; the constructor's centering reads this size.
		pack();
	}

	/**
	 * Saves the settings under this dialog's id before disposing, so the next instance restores
	 * them; the widget values stay readable through getAutoTagOptions after dispose.
	 */
	private void okBActionPerformed(java.awt.event.ActionEvent evt) {
		ContextManager.getInstance().saveContext(getContextId());
		CANCELLED = false;
		dispose();

	}

	private void cancelBActionPerformed(java.awt.event.ActionEvent evt) {
		dispose();
	}

	/**
	 * Builds a new options object from the current widget values on each call.
	 */
	public AutoTagOptions getAutoTagOptions() {
		return new AutoTagOptions(tagsNumSlider.getValue(), preserveTagsCB
				.isSelected(), doNotCrNewCB.isSelected());
	}

	/**
	 * Slider values outside 1 to 10 are clamped by the slider's range model.
	 */
	public void setAutoTagOptions(AutoTagOptions aopts) {
		tagsNumSlider.setValue(aopts.getNumOfTags());
		preserveTagsCB.setSelected(aopts.isExistingTagsPreserved());
		doNotCrNewCB.setSelected(aopts.isDoNotCreateNew());
	}

	@Override
	public void contextUpdated() {		
	}

	@Override
	public String getContextId() {
		return "autotagging.dialog";
	}

	/**
	 * Reads the three attributes that saveState writes. A tagsLimit that is not a number makes
	 * parseInt throw before any widget changes, and ContextManager prints the exception. A boolean
	 * attribute other than true, in any letter case, reads as false.
	 */
	@Override
	public void restoreState(Document doc) throws Exception {		
		Element root = doc.getDocumentElement();
		tagsNumSlider.setValue(Integer.parseInt(root.getAttribute("tagsLimit")));
		preserveTagsCB.setSelected(Boolean.parseBoolean(root.getAttribute("existingTagsPreserved")));
		doNotCrNewCB.setSelected(Boolean.parseBoolean(root.getAttribute("doNotCreateNewTags")));
	}

	@Override
	public Document saveState() throws Exception {
		// The root element's name is fixed; restoreState reads only its attributes, through the
		// document element.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("AutotaggingDialog");
		root.setAttribute("id", getContextId());
		doc.appendChild(root);
		root.setAttribute("tagsLimit", Integer.toString(tagsNumSlider.getValue()));
		root.setAttribute("existingTagsPreserved", Boolean.toString(preserveTagsCB.isSelected()));
		root.setAttribute("doNotCreateNewTags", Boolean.toString(doNotCrNewCB.isSelected()));
		return doc;
	}

	
}
