/*
 * Edits the update and autotagging settings. The custom-interval checkbox enables or disables the
 * interval spinner, its unit chooser and their label together. The autotagging checkbox enables
 * the options button, which opens an AutoTaggingDialog created once in the constructor and reused.
 * Chosen options are kept in autoTagOptions, which setAutoTagOptions also fills from outside while
 * pushing the same options into the dialog and switching autotagging on.
 */
package com.obsarex.scan.ui.providers;

import com.obsarex.scan.ui.AutoTaggingDialog;
import com.obsarex.scan.util.AutoTagOptions;

public class UpdAutotagPanel extends javax.swing.JPanel {

	private static final long serialVersionUID = 4271481111825139556L;
	/**
	 * Made once per panel and reused, so the dialog keeps its options between openings.
	 */
	AutoTaggingDialog autoTaggingDialog = null;
	/**
	 * Stays null until setAutoTagOptions is called or the options button is used.
	 */
	AutoTagOptions autoTagOptions = null;

    public UpdAutotagPanel() {
        initComponents();

        autoTaggingDialog = new AutoTaggingDialog();
        autoTaggingDialog.setTitle("Autotagging options");

    }

	public void setAutoTagOptions(AutoTagOptions autoTagOptions) {
		this.autoTagOptions = autoTagOptions;
		autoTaggingDialog.setAutoTagOptions(autoTagOptions);
		// setSelected fires no action event, so the button is enabled explicitly on the next line
		// instead of relying on autotagCBActionPerformed.
		autotagCB.setSelected(true);
		autotagOptionsB.setEnabled(true);
	}
	
	/**
	 * Clearing autotagCB does not reset this value, so callers have to check autotagCB to know
	 * whether autotagging is on.
	 */
	public AutoTagOptions getAutoTagOptions() {
		return autoTagOptions;
	}

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        customUpdCB = new javax.swing.JCheckBox();
        jLabel3 = new javax.swing.JLabel();
        // The no-argument JSpinner uses an unbounded integer number model starting at 0.
        updInterval = new javax.swing.JSpinner();
        updIntervalUnits = new javax.swing.JComboBox();
        autotagOptionsB = new javax.swing.JButton();
        autotagCB = new javax.swing.JCheckBox();

        customUpdCB.setText("Use a custom update interval");
        customUpdCB.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        customUpdCB.setMargin(new java.awt.Insets(0, 0, 0, 0));
        customUpdCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                customUpdCBActionPerformed(evt);
            }
        });

        jLabel3.setText("Update every:");
        jLabel3.setEnabled(false);

        updInterval.setEnabled(false);

        // The spinner's number is read together with this unit, for example 30 with "Hours".
        updIntervalUnits.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Minutes", "Hours" }));
        updIntervalUnits.setEnabled(false);

        autotagOptionsB.setText("Autotagging options");
        // Disabled until autotagCB is checked or setAutoTagOptions is called.
        autotagOptionsB.setEnabled(false);
        autotagOptionsB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                autotagOptionsBActionPerformed(evt);
            }
        });

        autotagCB.setText("Apply autotagging for new documents");
        autotagCB.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        autotagCB.setMargin(new java.awt.Insets(0, 0, 0, 0));
        autotagCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                autotagCBActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        // Each row is its own horizontal group; the interval row and the options button are pushed
        // to the right edge by flexible leading gaps.
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(customUpdCB)
                .addContainerGap(203, Short.MAX_VALUE))
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(160, Short.MAX_VALUE)
                .add(jLabel3)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(updInterval, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 72, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(updIntervalUnits, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 78, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(autotagCB)
                .addContainerGap(140, Short.MAX_VALUE))
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(248, Short.MAX_VALUE)
                .add(autotagOptionsB)
                .addContainerGap())
        );
        // The interval row starts 30 pixels down so that it sits beside the custom-update checkbox
        // row, and the autotag checkbox and button follow below.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(customUpdCB))
                    .add(layout.createSequentialGroup()
                        .add(30, 30, 30)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(updIntervalUnits, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(updInterval, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 20, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(jLabel3))))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(autotagCB)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(autotagOptionsB)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

private void autotagOptionsBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_autotagOptionsBActionPerformed
	
	// Taken before the dialog opens, so even after a cancel the field holds the dialog's current
	// options rather than a stale or null value.
	autoTagOptions = autoTaggingDialog.getAutoTagOptions();
	autoTaggingDialog.setVisible(true);
	
	// CANCELLED is read from the dialog after setVisible returns; when it is set, the value read
	// before opening is kept.
	if (autoTaggingDialog.CANCELLED) return;
	
	autoTagOptions = autoTaggingDialog.getAutoTagOptions();

}//GEN-LAST:event_autotagOptionsBActionPerformed

private void autotagCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_autotagCBActionPerformed
	// The options button simply follows the checkbox; the stored options are left as they are.
	autotagOptionsB.setEnabled(autotagCB.isSelected());
}//GEN-LAST:event_autotagCBActionPerformed

/**
 * Public, so code that sets customUpdCB with setSelected, which fires no action event, can call
 * this to bring the interval controls into line.
 */
public void customUpdCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_customUpdCBActionPerformed
	boolean enabled = customUpdCB.isSelected();
	updInterval.setEnabled(enabled);
	updIntervalUnits.setEnabled(enabled);
	jLabel3.setEnabled(enabled);
}//GEN-LAST:event_customUpdCBActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    public javax.swing.JCheckBox autotagCB;
    private javax.swing.JButton autotagOptionsB;
    /**
     * Public along with the spinner and unit chooser so that callers can read whether a custom
     * interval applies and its value.
     */
    public javax.swing.JCheckBox customUpdCB;
    private javax.swing.JLabel jLabel3;
    public javax.swing.JSpinner updInterval;
    public javax.swing.JComboBox updIntervalUnits;
    // End of variables declaration//GEN-END:variables
}
