/*
 * Shows the plugin catalogue held by the PluginsManager singleton as tabs, one PluginCategoryPanel
 * per category, and can refresh it. initTabs reads the categories afresh each time it runs: once
 * at construction and again after Update list has run updatePluginDescriptors under a progress
 * dialog. A null catalogue gets one explanatory tab instead. The constructor centres the dialog
 * over its parent, so the parent must not be null.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.util.Config;
import com.obsarex.scan.util.PluginsManager;

import java.util.List;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Dialog listing the plugins of plugins/plugindesc.xml, one tab per category.
 */
public class PluginsManagerDialog extends javax.swing.JDialog {

	private static final long serialVersionUID = 1L;

	public PluginsManagerDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		initTabs();
		// x = parentX + (parentWidth - width) / 2; for example, a parent at x 100 that is 800 wide
		// and a 500-wide dialog give 100 + 150 = 250. The size comes from the pack in
		// initComponents, because the tabs added by initTabs do not repack.
		setLocation(parent.getLocation().x + (parent.getWidth() - getWidth()) / 2, parent.getLocation().y + (parent.getHeight() - getHeight()) / 2);
		getRootPane().setDefaultButton(closeB);
	}

	/**
	 * Rebuilds the tabs from the categories PluginsManager holds now.
	 */
	void initTabs() {
		// Clearing first makes a second call replace the tabs rather than append to them.
		tabbedPane.removeAll();
		List<PluginsManager.PluginCategory> cats = PluginsManager.getInstance().getCategories();
		// Null gets a single placeholder tab; an empty list leaves the pane with no tabs at all.
		if (cats == null) {
			tabbedPane.addTab("Plugins", new JLabel("No plugin descriptors: plugins/plugindesc.xml could not be read.", SwingConstants.CENTER));
			return;
		}
		for (PluginsManager.PluginCategory cat : cats) {
			tabbedPane.addTab(cat.getTitle(), new PluginCategoryPanel(cat));
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		tabbedPane = new javax.swing.JTabbedPane();
		updateB = new javax.swing.JButton();
		closeB = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Plugins");

		updateB.setText("Update list");
		updateB.setToolTipText("Read the plugin list from the plugin site");
		updateB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				updateBActionPerformed(evt);
			}
		});

		closeB.setText("Close");
		closeB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				closeBActionPerformed(evt);
			}
		});

		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				org.jdesktop.layout.GroupLayout.TRAILING,
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING).add(tabbedPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE).add(
								layout.createSequentialGroup().add(updateB).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(closeB,
										org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 75, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				org.jdesktop.layout.GroupLayout.TRAILING,
				layout.createSequentialGroup().addContainerGap().add(tabbedPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE).addPreferredGap(
						org.jdesktop.layout.LayoutStyle.RELATED).add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(updateB).add(closeB)).addContainerGap()));
		pack();
	}

	private void updateBActionPerformed(java.awt.event.ActionEvent evt) {
		// The progress dialog is modal, so the tabs are rebuilt after the update has ended.
		new App.ProgressDialogThread("Updating plugin list...", true) {
			public void todo() {
				try {
					// Failures are logged and swallowed, so the tabs below are rebuilt from
					// whatever the manager holds afterwards.
					PluginsManager.getInstance().updatePluginDescriptors();
				} catch (Exception ex) {
					Config.getLogger().log(Level.SEVERE, "Error updating plugin list!", ex);
				}
			}
		};
		initTabs();
		// revalidate and repaint make the rebuilt tabs appear in the dialog that is already on
		// screen.
		tabbedPane.revalidate();
		tabbedPane.repaint();
	}

	private void closeBActionPerformed(java.awt.event.ActionEvent evt) {
		dispose();
	}

	private javax.swing.JButton closeB;
	private javax.swing.JTabbedPane tabbedPane;
	private javax.swing.JButton updateB;
}
