/*
 * Runs the repository check on a background thread and shows its progress, and offers a button
 * that clears the cache. The check reports no progress directly, so run() attaches a temporary
 * java.util.logging Handler to the shared logger. The handler reads the check's messages: document
 * messages count stage one, tag messages count stage two, and "Found orphaned" records count as
 * errors. It updates the labels and the progress bar from these counts. One Start/Stop button
 * starts a check or, while the volatile running flag is set, asks the repository to break the
 * current operation. The worker thread removes the handler and restores the buttons when
 * checkRepository returns.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.util.Cache;
import com.obsarex.scan.util.Config;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class MaintenanceDialog extends JDialog {

    /** Creates new form MaintenanceDialog */
    public MaintenanceDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Centres the dialog over its parent, which must not be null; this runs after
        // initComponents because pack() there fixes the dialog's size. For a parent at x 100 with
        // width 800 and a dialog 400 wide, x is 100 + (800 - 400) / 2 = 300.
        setLocation(parent.getLocation().x+(parent.getWidth()-getWidth())/2, parent.getLocation().y+(parent.getHeight()-getHeight())/2);
    }

    /**
     * Written by the worker thread and read by the Start/Stop handler on the event thread;
     * volatile so the handler sees the worker's reset to false.
     */
    volatile boolean running = false;
    /**
     * Tag count taken before the check starts; the log handler uses it as the bar maximum once
     * stage two begins.
     */
    int tagsNum = 0;
    
    /**
     * Starts one check: the button turns to Stop, Close is locked, and the bar is scaled to the
     * document count for stage one. The handler is attached before the worker starts so that early
     * messages are not missed.
     */
    private void run () {
        startStopB.setText("Stop");
        closeB.setEnabled(false);
        tagsNum = App.getRepository().getTags().size();
        bar.setMaximum(App.getRepository().getDocumentsNumber());
        // Tracks the repository check progress through its log messages
        final Handler h = new Handler () {
            // Counters for the current stage. stage2 turns true on the first tag message and never
            // turns back, so documents and tags are counted separately.
            int total = 0;
            int fixed = 0;
            boolean stage2 = false;
            
            @Override
            public void close() throws SecurityException {
            }
            @Override
            public void flush() {
            }
            @Override
            public void publish(LogRecord r) {
                // Each document message adds one to stage one; errors come only from the "Found
                // orphaned" branch below.
                if (r.getLevel()==Level.INFO && r.getMessage().startsWith("Check document")) {
                    total++;
                    info1.setText("Stage 1: "+total+" documents ("+fixed+" errors)");
                }
                else if (r.getLevel()==Level.INFO && r.getMessage().startsWith("Check tag")) {
                    // The first tag message ends stage one: the counters restart at zero and the
                    // bar is rescaled to the tag count, so 40 tags give a bar from 0 to 40. info1
                    // keeps its last stage-one text.
                    if (!stage2) {
                        stage2 = true;
                        total = 0;
                        fixed = 0;
                        bar.setValue(0);
                        bar.setMinimum(0);
                        bar.setMaximum(tagsNum);
                    }
                    total++;
                    info2.setText("Stage 2: "+total+" tags ("+fixed+" errors)");
                }
                else if (r.getMessage().startsWith("Found orphaned")) {
                    fixed++;
                    if (stage2) info2.setText("Stage 2: "+total+" tags ("+fixed+" errors)");
                    else info1.setText("Stage 1: "+total+" documents ("+fixed+" errors)");
                }
                // Runs for every record, including unrelated ones, which just set the bar to the
                // current count again.
                bar.setValue(total);
            }
        };
        // While attached, the handler is given every record the shared logger publishes, not only
        // those from the check.
        Config.getLogger().addHandler(h);
        info1.setText("");
        info2.setText("");
        // Set before the thread starts, so a second quick click on Start stops this check
        // instead of starting another.
        running = true;
        Thread t = new Thread () {
            public void run() {
                App.getRepository().checkRepository();
                // Detached once the check returns, whether it finished or was broken off, so later
                // log output no longer touches this dialog.
                Config.getLogger().removeHandler(h);
                startStopB.setText("Start");
                // Cleared only here, after checkRepository returns. A Stop click only requests the
                // break, and this thread does the reset.
                running = false;
                closeB.setEnabled(true);
            }
        };
        t.start();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        closeB = new JButton();
        jPanel1 = new JPanel();
        info1 = new JLabel();
        bar = new JProgressBar();
        info2 = new JLabel();
        jPanel2 = new JPanel();
        clearCacheB = new JButton();
        jLabel1 = new JLabel();

        // Closing through the window frame disposes the dialog rather than hiding it.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Index maintenance");
        closeB.setText("Close");
        closeB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeBActionPerformed(evt);
            }
        });

        jPanel1.setBorder(BorderFactory.createTitledBorder("Check index entries"));
        // The labels start with spaces rather than empty text, so each takes a line of height in
        // the layout before any progress arrives.
        info1.setText("     ");

        // startStopB already exists here because its field initializer creates it, unlike the
        // components created above.
        startStopB.setText("Start");
        startStopB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                startStopBActionPerformed(evt);
            }
        });

        info2.setText("     ");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The fixed gaps of 163 and 161 place the Start/Stop button near the middle of the
        // 383-wide bar and labels.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(bar, GroupLayout.PREFERRED_SIZE, 383, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
            .add(GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                .add(163, 163, 163)
                .add(startStopB, GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                .add(161, 161, 161))
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(info1, GroupLayout.PREFERRED_SIZE, 383, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(info2, GroupLayout.PREFERRED_SIZE, 383, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(info1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(info2)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(bar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(startStopB)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel2.setBorder(BorderFactory.createTitledBorder("Cache"));
        clearCacheB.setText("Clear cache");
        clearCacheB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                clearCacheBActionPerformed(evt);
            }
        });

        // Style 0 is Font.PLAIN.
        jLabel1.setFont(new Font("Dialog", 0, 11));
        jLabel1.setText("<html>Caching the documents content accelerates repository<br>operations but may require an amount of a disk space.<br> To clear the cache, press this button.</html>");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED, 14, Short.MAX_VALUE)
                .add(clearCacheB)
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .add(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel1)
                    .add(jPanel2Layout.createSequentialGroup()
                        .addContainerGap()
                        .add(clearCacheB)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(GroupLayout.TRAILING, closeB))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(closeB)
                .addContainerGap(16, Short.MAX_VALUE))
        );
        pack();
    }

    private void clearCacheBActionPerformed(ActionEvent evt) {
        Cache.getInstance().clear();
    }

    private void closeBActionPerformed(ActionEvent evt) {
        dispose();
    }

    private void startStopBActionPerformed(ActionEvent evt) {
        // One button does both jobs. While a check runs, the click only asks the repository to
        // break it, and the worker thread then restores the button text and Close.
        if (running) App.getRepository().breakCurrentOperation();
        else run();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Builds the dialog on the event thread with a fresh frame as parent, because the
        // constructor needs a non-null parent to centre on.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new MaintenanceDialog(new JFrame(), true).setVisible(true);
            }
        });
    }

    private JProgressBar bar;
    private JButton clearCacheB;
    private JButton closeB;
    private JLabel info1;
    private JLabel info2;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    /**
     * Created at declaration and final, so it exists before initComponents runs and stays the same
     * button for the dialog's lifetime.
     */
    private final JButton startStopB = new JButton();
}
