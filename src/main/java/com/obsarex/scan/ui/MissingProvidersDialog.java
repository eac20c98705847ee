/*
 * Shows an ownerless modal dialog that lists the missing provider ids and offers three mutually
 * exclusive choices, with install preselected. The constructor builds the form, fills in the
 * message, then packs the dialog and centres it on the screen. OK only disposes it, so the answer
 * lives solely in which radio button is selected when setVisible returns.
 */
package com.obsarex.scan.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Asked at start, from App's static initializer, when locations name providers that are not
 * configured. The caller reads installNowRB, exitRB and removeRB after setVisible returns. It has
 * no owner and must not touch App.getInstance() or App's later statics.
 */
public class MissingProvidersDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public MissingProvidersDialog(Set<String> missingProviders) {
		// The cast to Frame picks which overloaded constructor receives the null owner; true makes
		// it modal, so setVisible(true) blocks the caller until OK.
		super((java.awt.Frame) null, true);
		initComponents();
		String s = "<html>Some document locations need providers that are not installed:<ul>";
		// Each id becomes one bold list item; an empty set gives an empty list that is still
		// followed by the question.
		for (String id : missingProviders)
			s += "<li><b>" + id + "</b></li>";
		messageLabel.setText(s + "</ul>What do you want to do?</html>");
		pack();
		// A null component centres the dialog on the screen.
		setLocationRelativeTo(null);
		getRootPane().setDefaultButton(okB);
	}

	private void initComponents() {
		messageLabel = new JLabel();
		installNowRB = new JRadioButton();
		exitRB = new JRadioButton();
		removeRB = new JRadioButton();
		okB = new JButton();
		ButtonGroup group = new ButtonGroup();

		// The title-bar close is ignored, so OK is the one way out and the caller always gets one
		// of the three choices.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("Missing providers");

		// The shared group keeps exactly one of the three buttons selected.
		group.add(installNowRB);
		group.add(exitRB);
		group.add(removeRB);
		installNowRB.setText("Install the provider plugins now and exit (start SCAN again afterwards)");
		// Because OK is the default button, pressing Enter straight away chooses install.
		installNowRB.setSelected(true);
		exitRB.setText("Exit SCAN");
		removeRB.setText("Remove these locations and their documents from the index for good");

		okB.setText("OK");
		okB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okBActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(layout.createParallelGroup(GroupLayout.LEADING)
								.add(messageLabel)
								.add(installNowRB)
								.add(exitRB)
								.add(removeRB)
								.add(GroupLayout.TRAILING, okB, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE))
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(messageLabel)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(installNowRB)
						.add(exitRB)
						.add(removeRB)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(okB)
						.addContainerGap()));
	}

	/**
	 * Only closes the dialog; the caller then reads the radio buttons.
	 */
	private void okBActionPerformed(ActionEvent evt) {
		dispose();
	}

	private JLabel messageLabel;
	/**
	 * Package-private so the caller can read the choice directly.
	 */
	JRadioButton installNowRB;
	JRadioButton exitRB;
	JRadioButton removeRB;
	private JButton okB;
}
