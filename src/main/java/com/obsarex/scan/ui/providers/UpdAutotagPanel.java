/*
 * A settings panel for a source, with an optional custom update interval and optional autotagging
 * of new documents. Both groups start disabled and are unlocked by their checkboxes, customUpdCB
 * for the interval spinner and units, autotagCB for the options button. The autotagging options
 * live in one AutoTaggingDialog created in the constructor and reused each time the button is
 * pressed. getAutoTagOptions returns them only while autotagCB is checked, and setAutoTagOptions
 * loads options into the dialog and turns autotagging on.
 */
package com.obsarex.scan.ui.providers;

import com.obsarex.scan.ui.AutoTaggingDialog;
import com.obsarex.scan.util.AutoTagOptions;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class UpdAutotagPanel extends JPanel {

	private static final long serialVersionUID = 4271481111825139556L;

	/**
	 * Created once in the constructor, so options set here or edited in the dialog stay there
	 * across openings and across toggling autotagCB.
	 */
	AutoTaggingDialog autoTaggingDialog = null;

	/** Creates new form UpdAutotagPanel */
	public UpdAutotagPanel() {
		initComponents();

		autoTaggingDialog = new AutoTaggingDialog();
	}

	/**
	 * A null argument changes nothing, so it does not uncheck a box that is already checked.
	 * setSelected fires no ActionEvent, which is why the options button is enabled here by hand.
	 */
	public void setAutoTagOptions(AutoTagOptions aopts) {
		if (aopts != null) {
			autoTaggingDialog.setAutoTagOptions(aopts);
			autotagCB.setSelected(true);
			autotagOptionsB.setEnabled(true);
		}
	}

	/**
	 * A null result means autotagging is off, even when the dialog still holds options from
	 * earlier.
	 */
	public AutoTagOptions getAutoTagOptions() {
		if (autotagCB.isSelected())
			return autoTaggingDialog.getAutoTagOptions();
		return null;
	}

	private void initComponents() {
		customUpdCB = new JCheckBox();
		jLabel3 = new JLabel();
		updInterval = new JSpinner();
		// updInterval uses JSpinner's default model, an unbounded integer starting at 0; the panel
		// does not convert its value using the chosen unit.
		updIntervalUnits = new JComboBox<>();
		autotagOptionsB = new JButton();
		autotagCB = new JCheckBox();

		customUpdCB.setText("Use a custom update interval");
		customUpdCB.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		customUpdCB.setMargin(new Insets(0, 0, 0, 0));
		customUpdCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				customUpdCBActionPerformed(evt);
			}
		});

		jLabel3.setText("Update every:");
		jLabel3.setEnabled(false);

		updInterval.setEnabled(false);

		// The unit choices are "Minutes" and "Hours", and the default selection is the first one.
		updIntervalUnits.setModel(new DefaultComboBoxModel<>(new String[] { "Minutes", "Hours" }));
		updIntervalUnits.setEnabled(false);

		autotagOptionsB.setText("Autotagging options");
		autotagOptionsB.setEnabled(false);
		autotagOptionsB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				autotagOptionsBActionPerformed(evt);
			}
		});

		autotagCB.setText("Apply autotagging for new documents");
		autotagCB.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		autotagCB.setMargin(new Insets(0, 0, 0, 0));
		autotagCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				autotagCBActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup().addContainerGap().add(customUpdCB).addContainerGap(203, Short.MAX_VALUE))
				.add(GroupLayout.TRAILING,
						layout.createSequentialGroup().addContainerGap(160, Short.MAX_VALUE).add(jLabel3).addPreferredGap(LayoutStyle.RELATED)
								.add(updInterval, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED)
								.add(updIntervalUnits, GroupLayout.PREFERRED_SIZE, 78, GroupLayout.PREFERRED_SIZE).addContainerGap())
				.add(layout.createSequentialGroup().addContainerGap().add(autotagCB).addContainerGap(140, Short.MAX_VALUE))
				.add(GroupLayout.TRAILING, layout.createSequentialGroup().addContainerGap(248, Short.MAX_VALUE).add(autotagOptionsB).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup()
				.add(layout.createParallelGroup(GroupLayout.LEADING)
						.add(layout.createSequentialGroup().addContainerGap().add(customUpdCB))
						.add(layout.createSequentialGroup().add(30, 30, 30)
								.add(layout.createParallelGroup(GroupLayout.BASELINE)
										.add(updIntervalUnits, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.add(updInterval, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).add(jLabel3))))
				.addPreferredGap(LayoutStyle.RELATED).add(autotagCB).addPreferredGap(LayoutStyle.RELATED).add(autotagOptionsB)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
	}

	/**
	 * Keeps what the dialog returned before it is shown, and puts it back if the dialog's
	 * CANCELLED flag is set once setVisible returns.
	 */
	private void autotagOptionsBActionPerformed(ActionEvent evt) {
		AutoTagOptions aopts = autoTaggingDialog.getAutoTagOptions();
		autoTaggingDialog.setTitle("Autotagging options");
		autoTaggingDialog.setVisible(true);
		if (autoTaggingDialog.CANCELLED)
			autoTaggingDialog.setAutoTagOptions(aopts);
	}

	/**
	 * Unchecking disables only the button; the options stay in the dialog, so checking the box
	 * again brings them back through getAutoTagOptions.
	 */
	private void autotagCBActionPerformed(ActionEvent evt) {
		autotagOptionsB.setEnabled(autotagCB.isSelected());
	}

	/**
	 * Public so code that sets customUpdCB itself can call it: setSelected fires no ActionEvent,
	 * so without this call the spinner, units and label would not follow the box.
	 */
	public void customUpdCBActionPerformed(ActionEvent evt) {
		boolean en = customUpdCB.isSelected();
		updInterval.setEnabled(en);
		updIntervalUnits.setEnabled(en);
		jLabel3.setEnabled(en);
	}

	// Variables declaration - do not modify
	public JCheckBox customUpdCB;
	private JLabel jLabel3;
	public JSpinner updInterval;
	public JComboBox<String> updIntervalUnits;
	private JButton autotagOptionsB;
	public JCheckBox autotagCB;
}
