/*
 * Shows a plugin category: its description sits above a scrollable column holding one
 * PluginItemPanel for each descriptor in the category. The no-argument constructor builds an empty
 * panel, and init fills or refills it.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.util.PluginsManager;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class PluginCategoryPanel extends JPanel {

    public PluginCategoryPanel() {
        initComponents();
    }

    public PluginCategoryPanel(PluginsManager.PluginCategory cat) {
        this();
        init(cat);
    }

    public void init(PluginsManager.PluginCategory cat) {
        catDesc.setText(cat.getDescription());
        // Old rows are removed first, so calling init again replaces the list instead of adding to
        // it.
        pane.removeAll();
        for (PluginsManager.PluginDescriptor pl : cat.getPluginDescriptors()) {
            pane.add(new PluginItemPanel(pl));
        }
    }

    private JTextPane catDesc;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JPanel pane;

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        jScrollPane2 = new JScrollPane();
        catDesc = new JTextPane();
        jScrollPane1 = new JScrollPane();
        pane = new JPanel();

        setLayout(new BorderLayout());

        // The scroll pane and text pane are both non-opaque, so the description shows the panel's
        // own background.
        jScrollPane2.setOpaque(false);
        catDesc.setEditable(false);
        catDesc.setOpaque(false);
        jScrollPane2.setViewportView(catDesc);

        add(jScrollPane2, BorderLayout.NORTH);

        // A vertical BoxLayout stacks the rows. Each row caps its own height at 100, so rows keep
        // that height and stretch only in width.
        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
        jScrollPane1.setViewportView(pane);

        add(jScrollPane1, BorderLayout.CENTER);
    }


}
