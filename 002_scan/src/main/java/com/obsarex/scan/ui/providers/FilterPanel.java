/*
 * Builds a form for choosing which files or URLs to scan, using regular expressions. A checkbox,
 * checked by default, means all known document types are included; while it is checked the
 * "include only" field and its label are disabled, and clearing it enables them. The exclude field
 * is always editable. The checkbox and both text fields are public so that the owning code can
 * read the user's choices.
 */
package com.obsarex.scan.ui.providers;

public class FilterPanel extends javax.swing.JPanel {

	
	private static final long serialVersionUID = 493907401099096429L;
	/**
     * Creates new form FilterPanel
     */
    public FilterPanel() {
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        defaultCB = new javax.swing.JCheckBox();
        jLabel4 = new javax.swing.JLabel();
        excludeF = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        includeF = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();

        // The starting state must match the checkbox handler's result: checked here, so the
        // include field and its label start disabled below.
        defaultCB.setSelected(true);
        defaultCB.setText("Include all known document types");
        defaultCB.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        defaultCB.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // Only user clicks reach this listener; setting the checkbox from code does not fire an
        // action event.
        defaultCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                defaultCBActionPerformed(evt);
            }
        });

        // Style 0 is Font.PLAIN, so the hint is shown in a plain 10-point Dialog font.
        jLabel4.setFont(new java.awt.Font("Dialog", 0, 10)); // NOI18N
        jLabel4.setText("Use regular expressions for file names or URL's you want to include and exclude. ");

        // An unbounded maximum width with a fixed height of 20 lets the layout stretch the field
        // sideways but not vertically.
        excludeF.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 20));
        excludeF.setMinimumSize(new java.awt.Dimension(4, 20));
        excludeF.setPreferredSize(new java.awt.Dimension(4, 20));
        excludeF.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                excludeFMouseClicked(evt);
            }
        });

        jLabel3.setText("Exclude:");

        // Starts disabled because defaultCB starts checked; enableFilters turns it back on.
        includeF.setEnabled(false);
        includeF.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 20));
        includeF.setMinimumSize(new java.awt.Dimension(4, 20));
        includeF.setPreferredSize(new java.awt.Dimension(4, 20));
        includeF.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                includeFMouseClicked(evt);
            }
        });

        jLabel2.setText("or include only:");
        jLabel2.setEnabled(false);

        // Uses the org.jdesktop.layout GroupLayout, so both a horizontal and a vertical group have
        // to be defined.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the hint, exclude field and exclude label share the left edge, while the
        // "or include only" row is indented 17 pixels and its field takes the remaining width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(org.jdesktop.layout.GroupLayout.TRAILING, jLabel4, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 413, Short.MAX_VALUE)
                        .add(excludeF, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 413, Short.MAX_VALUE)
                        .add(jLabel3))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(17, 17, 17)
                        .add(jLabel2)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(includeF, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE))
                    .add(defaultCB))
                .addContainerGap())
        );
        // Vertically the order is checkbox, include row beside the exclude label, exclude field,
        // then the hint, with any spare height left at the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                .addContainerGap()
                .add(defaultCB, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 15, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jLabel3)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(includeF, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 25, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(jLabel2))
                        .add(24, 24, 24)))
                .add(excludeF, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 25, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel4)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

/**
 * Empty handler: clicking the exclude field does nothing.
 */
private void excludeFMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_excludeFMouseClicked
}//GEN-LAST:event_excludeFMouseClicked

private void defaultCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_defaultCBActionPerformed
	// The enable state is the inverse of the checkbox: checked (all known types) disables the
	// include filter, and unchecked enables it.
	boolean enable = !defaultCB.isSelected();
	enableFilters(enable);
}//GEN-LAST:event_defaultCBActionPerformed

/**
 * Changes only the include field and its label; the exclude field keeps its state.
 */
private void enableFilters(boolean b) {
	includeF.setEnabled(b);
	jLabel2.setEnabled(b);
}


    // Variables declaration - do not modify//GEN-BEGIN:variables
    public javax.swing.JCheckBox defaultCB;
    /**
     * Public so that callers can read the regular expressions typed by the user.
     */
    public javax.swing.JTextField excludeF;
    public javax.swing.JTextField includeF;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    // End of variables declaration//GEN-END:variables
}
