/*
 * One row of the plugin list. It shows a title with a status icon, the plugin description, an info
 * button that opens the plugin web page, and Install, Upgrade or Uninstall buttons. update()
 * chooses the buttons from the descriptor's state and from whether the fixed platform version 1.2
 * lies in the plugin's supported range. Install and upgrade each run on a new thread: downloadFile
 * copies the remote ZIP to a temp file behind a progress monitor, PluginsManager is given the
 * opened ZipFile, and update() rebuilds the row. Uninstall runs on the calling thread.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.util.BrowserRunner;
import com.obsarex.scan.util.Config;
import com.obsarex.scan.util.PluginsManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class PluginItemPanel extends JPanel {

    private JPanel buttonsPanel;
    private ToolBarButton infoB;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JTextPane pluginDesc;
    private JLabel pluginTitle;
    /** Creates a new instance of PluginItemPanel */
    public PluginItemPanel() {
        initComponents();
    }
    /**
     * Stays null with the no-argument constructor; update, install, upgrade, uninstall and the
     * info button all dereference it, so only the descriptor constructor gives a working row.
     */
    PluginsManager.PluginDescriptor plugin = null;

    public PluginItemPanel(PluginsManager.PluginDescriptor plugin) {
        this();
        this.plugin = plugin;

        update();
    }

    void update() {
        // Versions compare as decimal floats: min "1.0" and max "1.5" accept 1.2, but max "1.10"
        // parses to 1.1 and rejects it. Any non-numeric version string makes parseFloat throw
        // NumberFormatException.
        float appVersion = Float.parseFloat("1.2");
        float minVersion = Float.parseFloat(plugin.getMinPlatformVersion());
        float maxVersion = Float.parseFloat(plugin.getMaxPlatformVersion());
        boolean versionOk = appVersion >= minVersion && appVersion <= maxVersion;
        String t = plugin.getTitle();
        // Built up front because both the upgradable branch and the installed branch show it.
        JButton uninstallB = new JButton("Uninstall");
        uninstallB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                uninstall();
            }
        });
        // Clearing first lets update run again after install, upgrade or uninstall without piling
        // up buttons.
        buttonsPanel.removeAll();

        // Upgradable is checked before installed, so an upgradable plugin always gets Upgrade plus
        // Uninstall. Here versionOk refers to the new version's range and only disables Upgrade.
        if (plugin.isUpgradable()) {
            JButton upgradeB = new JButton("Upgrade");
            upgradeB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    upgrade();
                }
            });
            if (versionOk) {
                t += " (new version " + plugin.getVersion() + " is available)";
                pluginTitle.setIcon(new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/plugin_new.png")));
            } else {
                t += " (new version " + plugin.getVersion() + " is available but incompatible with current SCAN platform)";
                pluginTitle.setIcon(new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/plugin_error.png")));
                upgradeB.setEnabled(false);
                upgradeB.setToolTipText("Please upgrade your SCAN installation");
            }
            buttonsPanel.add(upgradeB);
            buttonsPanel.add(uninstallB);
        } else if (plugin.isInstalled()) {
            t += " (installed)";
            buttonsPanel.add(uninstallB);
            pluginTitle.setIcon(new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/plugin_installed.png")));
        } else {
            JButton installB = new JButton("Install");
            installB.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    install();
                }
            });
            if (versionOk) {
                pluginTitle.setIcon(new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/plugin.png")));
            } else {
                t += " (plugin version " + plugin.getVersion() + " is incompatible with current SCAN platform)";
                pluginTitle.setIcon(new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/plugin_error_uninstalled.png")));
                installB.setEnabled(false);
                installB.setToolTipText("Please upgrade your SCAN installation");
            }
            buttonsPanel.add(installB);
        }

        pluginTitle.setText(t);
        pluginDesc.setText(plugin.getDescription());

        // The info button is enabled only for a non-empty web page string; getWebPage must not
        // return null.
        infoB.setEnabled(plugin.getWebPage().length() > 0);
    }

    void install() {

        // The download and install run on their own thread, so the event thread stays free to
        // paint the progress monitor that ProgressMonitorInputStream opens.
        new Thread(new Runnable() {

            public void run() {
                Config.getLogger().info("Installing plugin " + plugin.getPath() + "...");
                File f = downloadFile(plugin.getRemotePath());
                // null means the download was cancelled or failed; downloadFile has already logged
                // which.
                if (f == null) {
                    return;
                }
                try {
                    // ZipFile throws ZipException for a file that is not a ZIP. That catch comes
                    // before IOException because ZipException is a subclass, and the reverse order
                    // would not compile.
                    ZipFile zf = new ZipFile(f);
                    PluginsManager.getInstance().installPlugin(zf);
                    Config.getLogger().info("Installation completed");
                    JOptionPane.showMessageDialog(App.getInstance(), "The plugin will be enabled when SCAN is restarted");
                    // Rebuilds the row so the buttons and title reflect the state PluginsManager
                    // now reports.
                    update();
                } catch (ZipException ex) {
                    Config.getLogger().severe("Invalid ZIP file!\n" + ex.getMessage());
                    ex.printStackTrace();
                } catch (IOException ex) {
                    Config.getLogger().severe("Error installing plugin!\n" + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns the temp file holding the downloaded bytes, or null after a cancel or any
     * IOException.
     */
    private static File downloadFile(String path) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        File file = null;
        try {
            Config.getLogger().info("Download file from " + path + " ...");
            URL url = new URL(path);

            URLConnection connection = url.openConnection();
            connection.connect();
            // getContentLength gives -1 when the server sends no length, which the read loop
            // treats as "read until end of stream".
            long length = connection.getContentLength();
            Config.getLogger().info(length + " bytes");
            file = File.createTempFile("scan-download", "");

            // The monitor's message is the URL path. When the user presses Cancel, the stream's
            // read throws InterruptedIOException.
            ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(App.getInstance(), url.getFile(), connection.getInputStream());
            bis = new BufferedInputStream(pmis);
            bos = new BufferedOutputStream(new FileOutputStream(file));

            ProgressMonitor monitor = pmis.getProgressMonitor();
            monitor.setMinimum(0);
            monitor.setMaximum((int) length);
            // Both delays are zero, so the monitor pops up at once instead of after its default
            // waits.
            monitor.setMillisToDecideToPopup(0);
            monitor.setMillisToPopup(0);
            // length / 1024 is integer division before rounding, so 1,500,000 bytes shows as 1464
            // KBytes.
            monitor.setNote("Downloading " + (Math.round(length / 1024)) + " KBytes from " + url.getHost());

            long read = 0;
            int b;
            // Without a Content-Length (length is -1) the file is read to the end of the stream.
            while (length < 0 || read++ < length) {
                try {
                    if ((b = bis.read()) < 0) {
                        break;
                    }
                    bos.write(b);
                } catch (InterruptedIOException ex) {
                    // the user pressed Cancel in the progress monitor
                    Config.getLogger().warning("Plugin installation is cancelled");
                    // A cancel returns null, so the caller treats it like a failed download.
                    file = null;
                    break;
                }
            }
            bis.close();
            // Closing the buffered output flushes its last bytes into the file; this must happen
            // before the caller opens the file as a ZipFile.
            bos.close();
            if (file != null) {
                Config.getLogger().info("Download completed");
            }
        } catch (IOException e) {
            Config.getLogger().severe("Error downloading from " + path + "!\n" + e.getMessage());
            e.printStackTrace();
            file = null;
            // streams left open by a failed read or write
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException ex) {
            }
        }
        return file;
    }

    void uninstall() {
        // Uninstall involves no download, so it runs directly on the calling thread, then tells
        // the user and refreshes the row.
        PluginsManager.getInstance().uninstallPlugin(plugin.getId());
        JOptionPane.showMessageDialog(App.getInstance(), "The plugin will be uninstalled when SCAN is restarted");
        update();
    }

    void upgrade() {
        new Thread(new Runnable() {

            public void run() {
                Config.getLogger().info("Upgrading plugin to " + plugin.getPath() + "...");
                File f = downloadFile(plugin.getRemotePath());
                if (f == null) {
                    return;
                }
                try {
                    ZipFile zf = new ZipFile(f);
                    // The old version is uninstalled by id first, and the new one is then
                    // installed from the downloaded ZIP. Both steps take effect only after a
                    // restart, as the message says.
                    PluginsManager.getInstance().uninstallPlugin(plugin.getId());
                    PluginsManager.getInstance().installPlugin(zf);
                    Config.getLogger().info("Upgrading completed");
                    JOptionPane.showMessageDialog(App.getInstance(), "New version of the plugin will be enabled when SCAN is restarted");
                    update();
                } catch (ZipException ex) {
                    Config.getLogger().severe("Invalid ZIP file!\n" + ex.getMessage());
                    ex.printStackTrace();
                } catch (IOException ex) {
                    Config.getLogger().severe("Error installing plugin!\n" + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        jPanel1 = new JPanel();
        pluginTitle = new JLabel();
        infoB = new ToolBarButton();
        buttonsPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        pluginDesc = new JTextPane();

        setLayout(new BorderLayout());

        setBackground(new Color(255, 255, 255));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // A height cap of 100 with unlimited width keeps every row 100 pixels tall inside the
        // category's vertical BoxLayout.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));
        setMinimumSize(new Dimension(100, 100));
        setPreferredSize(new Dimension(110, 100));
        jPanel1.setMaximumSize(new Dimension(32767, 25));
        jPanel1.setPreferredSize(new Dimension(100, 25));
        pluginTitle.setText("Plugin title (plugin status)");

        infoB.setIcon(new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/information.png")));
        infoB.setToolTipText("More info");
        infoB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                infoBActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                .add(pluginTitle)
                .addPreferredGap(LayoutStyle.RELATED, 222, Short.MAX_VALUE)
                .add(infoB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(infoB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(pluginTitle))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        add(jPanel1, BorderLayout.NORTH);

        // Right-aligned with a 5-pixel gap between buttons and no vertical gap; not opaque, so the
        // row's white background shows through.
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttonsPanel.setOpaque(false);
        add(buttonsPanel, BorderLayout.SOUTH);

        jScrollPane1.setBorder(null);
        jScrollPane1.setOpaque(false);
        pluginDesc.setBorder(null);
        pluginDesc.setEditable(false);
        jScrollPane1.setViewportView(pluginDesc);

        add(jScrollPane1, BorderLayout.CENTER);
    }

    private void infoBActionPerformed(ActionEvent evt) {
        try {
            // Any exception from opening the browser is caught and logged, so a failure leaves the
            // row unchanged.
            BrowserRunner.getInstance().run(plugin.getWebPage());
        } catch (Exception ex) {
            Config.getLogger().severe("Cannot open URL in a web browser:\n" + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
