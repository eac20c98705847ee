/*
 * Modal dialog listing the documents the repository reports as similar to one document, with a
 * slider controlling how many are asked for. The constructor builds and packs the components,
 * centers the packed dialog on its parent, then loads the list. setDocument can later switch to
 * another document and reloads the list. Each slider change stores the new value in _limit and
 * reruns the same query, replacing the panel's contents.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.Document;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class SimilarDocumentsDialog extends JDialog {
	private static final long serialVersionUID = 4597137543955234393L;

	public SimilarDocumentsDialog(Frame parent, Document doc) {
		super(parent, true);
		// Must run first: it creates the panel and Close button used below, and its pack() sets
		// the size the centering relies on.
		initComponents();
		// Example: a parent at x 100 and 800 wide with a 620-wide dialog gives x 100 + 90 = 190.
		setLocation(
			parent.getLocation().x + (parent.getWidth() - getWidth())/2,
			parent.getLocation().y + (parent.getHeight() - getHeight())/2
		);
		setDocument(doc);
		// Enter in the dialog then triggers Close.
		getRootPane().setDefaultButton(closeB);
	}

	transient Document _doc = null;
	/**
	 * Slider value, 1 to 20; only half of it, rounded down, is passed as the result count.
	 */
	int _limit = 10;

	public void setDocument(Document d) {
		_doc = d;
		// The document must not be null, since its title is read here.
		setTitle("Documents, similar to '" + d.getTitle() + "'");
		initDocsPanel();
	}
	
	void initDocsPanel() {
		Vector<Document> v = new Vector<Document>();
		// Integer halving: the default 10 asks for 5 documents, 3 asks for 1, and the minimum 1
		// asks for 0.
		Iterator<Document> i = App.getRepository().getSimilarDocuments(_doc, _limit/2);
		while(i.hasNext())
			v.add(i.next());
		// The iterator is drained into a Vector because the panel takes a whole collection.
		documentsPanel.setDocuments(v);
	}

    private void initComponents() {//GEN-BEGIN:initComponents
        documentsPanel = new DocumentsPanel();
        closeB = new JButton();
        slider = new JSlider();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        closeB.setText("Close");
        closeB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeBActionPerformed(evt);
            }
        });

        // Snapping to unit ticks keeps the slider on whole values between 1 and 20, matching the
        // default _limit of 10.
        slider.setMajorTickSpacing(1);
        slider.setMaximum(20);
        slider.setMinimum(1);
        slider.setSnapToTicks(true);
        slider.setValue(10);
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                sliderStateChanged(evt);
            }
        });

        jLabel1.setFont(new Font("Dialog", 0, 10));
        jLabel1.setText("Less documents");
        jLabel2.setFont(new Font("Dialog", 0, 10));
        jLabel2.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel2.setText("More documents");

        // Horizontally the document panel spans the full width, with the slider and its end labels
        // at left and Close pushed right; vertically the panel sits on top at 410 pixels above
        // that control row.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
        	layout.createParallelGroup(GroupLayout.LEADING)
        	.add(GroupLayout.LEADING, layout.createSequentialGroup()
        		.add(layout.createParallelGroup(GroupLayout.LEADING)
        			.add(GroupLayout.LEADING, layout.createSequentialGroup()
        				.add(21, 21, 21)
        				.add(jLabel1)
        				.add(141, 141, 141)
        				.add(jLabel2)
            		)
            		.add(GroupLayout.LEADING, layout.createSequentialGroup()
            			.addContainerGap()
            			.add(slider, GroupLayout.PREFERRED_SIZE, 319, GroupLayout.PREFERRED_SIZE))
        		)
        	.addPreferredGap(LayoutStyle.RELATED, 171, Short.MAX_VALUE)
        	.add(closeB, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
        	.addContainerGap())
        	.add(documentsPanel, GroupLayout.DEFAULT_SIZE, 604, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
        	layout.createParallelGroup(GroupLayout.LEADING)
        	.add(GroupLayout.TRAILING, layout.createSequentialGroup()
        		.add(documentsPanel, GroupLayout.PREFERRED_SIZE, 410, GroupLayout.PREFERRED_SIZE)
        		.addPreferredGap(LayoutStyle.RELATED, 11, Short.MAX_VALUE)
        		.add(layout.createParallelGroup(GroupLayout.LEADING)
        			.add(GroupLayout.LEADING, layout.createSequentialGroup()
        				.add(10, 10, 10)
        				.add(closeB))
        				.add(GroupLayout.LEADING, layout.createSequentialGroup()
        					.addPreferredGap(LayoutStyle.RELATED)
        					.add(slider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        					.addPreferredGap(LayoutStyle.RELATED)
        					.add(layout.createParallelGroup(GroupLayout.TRAILING)
        						.add(jLabel1)
        						.add(jLabel2))))
        				.addContainerGap())
        );
        pack();
    }//GEN-END:initComponents

    private void sliderStateChanged(ChangeEvent evt) {//GEN-FIRST:event_sliderStateChanged
	// Each value change, including those during a drag, reruns the repository query.
	_limit = slider.getValue();
	initDocsPanel();
    }//GEN-LAST:event_sliderStateChanged

    private void closeBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_closeBActionPerformed
	dispose();
    }//GEN-LAST:event_closeBActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton closeB;
    private DocumentsPanel documentsPanel;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JSlider slider;
    // End of variables declaration//GEN-END:variables

}
