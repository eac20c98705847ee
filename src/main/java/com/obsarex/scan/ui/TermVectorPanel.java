/*
 * Shows a document's weighted terms as a cloud list and lets a slider hide the lighter ones.
 * setTermVector stores the vector and its map, then filters; afterwards every slider move
 * re-filters the same map. The filter keeps, in map order, each term whose weight is at least a
 * fraction of the first entry's weight, the fraction falling as the slider moves right.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.Document;
import com.obsarex.scan.util.TermVector;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 *  Displays term vector.
 *
 */
public class TermVectorPanel extends javax.swing.JPanel {
	private static final long serialVersionUID = -382749346053026820L;

	public TermVectorPanel() {
		initComponents();
		// Attached after initComponents because the slider only exists from then on.
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Update terms list
				update();
			}
		});
	}

	private void initComponents() {
		controlPanel = new JPanel();
		slider = new JSlider();
		jPanel1 = new JPanel();
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		termsList = new CloudsList();

		setLayout(new BorderLayout());

		controlPanel.setLayout(new BorderLayout());

		slider.setToolTipText("Drag to display more or fewer terms");
		controlPanel.add(slider, BorderLayout.CENTER);

		jLabel1.setFont(new Font("Dialog", 0, 12));
		jLabel1.setText("Less terms");

		jLabel2.setFont(new Font("Dialog", 0, 12));
		jLabel2.setHorizontalAlignment(SwingConstants.TRAILING);
		jLabel2.setText("More terms");

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
			.add(GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
				.addContainerGap()
				.add(jLabel1, GroupLayout.PREFERRED_SIZE, 68, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED, 182, Short.MAX_VALUE)
				.add(jLabel2)
				.addContainerGap())
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
			.add(GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
				.add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
					.add(jLabel2)
					.add(jLabel1))
			.addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		controlPanel.add(jPanel1, BorderLayout.SOUTH);

		add(controlPanel, BorderLayout.SOUTH);
		add(termsList, BorderLayout.CENTER);
	}

	public CloudsList getTermsList() {
		return termsList;
	}
	
	JLabel wait = new JLabel();
	TermVector termVector = null;
	/**
	 * Terms to weights in the vector's own order; null until a vector is set.
	 */
	Map<String, Number> termVectorMap;

	public void setDocument(Document d) {
		setTermVector(d.getTermVector());
	}

	public void setTermVector(TermVector tv) {
		termVector = tv;
		termVectorMap = termVector.getSortedTermVectorMap(false);
		initMap();
	}

	synchronized void initMap() {
		update();
	}

	private void update() {
		// The slider can move before any term vector is set; there is nothing to list then.
		if (termVectorMap == null)
			return;
		// With the default 0 to 100 slider range, a value of 70 gives a fraction of 0.3 and a
		// value of 100 keeps every term.
		double limit = 0;
		int sv = slider.getValue();
		double maxWeight = 0;

		// limit is 0.0 <= x <= 1.0
		limit = (100 - sv)/100.0;
		Map<String, Number> terms = new LinkedHashMap<String, Number>();
		for(Map.Entry<String, Number> entry : termVectorMap.entrySet()) {
			// Values must be Double; any other Number fails the cast.
			double w = ((Double)entry.getValue()).doubleValue();
			// Scale to max (on first run)
			if(maxWeight == 0) {
			    // The first weight becomes the reference: fraction 0.3 and first weight 2.0 give a
			    // threshold of 0.6. If that first weight is 0 the threshold stays 0, so every term
			    // passes.
			    maxWeight = w;
				limit *= maxWeight;
			}
			// For non-negative weights the first term always passes, as its threshold is at most
			// its own weight.
			if(w >= limit)
				terms.put(entry.getKey(), entry.getValue());
		}
		// The list gets a fresh insertion-ordered map each time, never the stored one.
		termsList.setModel(terms);
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JPanel controlPanel;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JPanel jPanel1;
	private JSlider slider;
	private CloudsList termsList;
	// End of variables declaration//GEN-END:variables

}
