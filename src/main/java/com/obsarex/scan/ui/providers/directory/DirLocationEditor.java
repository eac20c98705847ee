/*
 * Shows a modal dialog that collects a directory location's title, base folder, recursion flag,
 * language, URI filter, custom update interval and auto-tag options, and can either create a new
 * location or edit an existing one. The provider constructor builds the form, and the location
 * constructor calls it and then fills the form from the location and locks the folder and
 * recursion fields. After the modal setVisible(true) returns, callers check CANCELLED and only
 * then call getLocationInfo, which writes the form's values into the location, creating it from
 * the provider if needed.
 */
package com.obsarex.scan.ui.providers.directory;

import com.l2fprod.common.swing.JDirectoryChooser;
import com.obsarex.scan.Location;
import com.obsarex.scan.index.URIFilter;
import com.obsarex.scan.providers.Provider;
import com.obsarex.scan.ui.LanguageSelector;
import com.obsarex.scan.ui.providers.FilterPanel;
import com.obsarex.scan.ui.providers.UpdAutotagPanel;
import com.obsarex.scan.util.AutoTagOptions;
import com.obsarex.scan.util.DefaultURLFilter;
import com.obsarex.scan.util.IncludeExcludeFilter;
import com.obsarex.scan.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URISyntaxException;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class DirLocationEditor extends JDialog {
	private static final long serialVersionUID = -4762799317078724710L;
	/**
	 * Stays true unless the Add/Ok button is pressed, so closing the window or pressing Cancel
	 * both leave it true.
	 */
	public boolean CANCELLED = true;
	Provider _prov = null;
	/**
	 * Null for a new location until getLocationInfo creates one; set by the edit constructor
	 * otherwise.
	 */
	Location _loc = null;
	
	/** Creates new form DirLocationEditor */
	public DirLocationEditor(Frame parent, Provider p) {
		super(parent, true);
		initComponents();
		// Registered after initComponents because the listener reads addB and titleField; its
		// first check disables addB while the path field is empty.
		new HighlightListener(pathField);
		// Centers the dialog on the parent using the size fixed by pack(); e.g. parent at x=100
		// with width 800 and dialog width 450 gives x=100+(800-450)/2=275.
		setLocation(parent.getLocation().x+(parent.getWidth()-getWidth())/2, parent.getLocation().y+(parent.getHeight()-getHeight()) /2);
		_prov = p;
        // Enter presses addB only while the listener keeps it enabled.
        getRootPane().setDefaultButton(addB);
	}

	/**Used for editing an existing location */
	public DirLocationEditor(Frame parent, Location l) {
		this(parent, l.getProvider());

		// Title is filled before the path so the listener, which fills the title only when it is
		// blank, keeps a stored title.
		_loc = l;
		titleField.setText(l.getTitle());
		try {
		// Setting the path fires the listener; if the stored folder is not a directory, the Ok
		// button stays disabled.
		pathField.setText(Util.uri2file(l.getBaseURI()).getPath());
		} catch (URISyntaxException ex) { ex.printStackTrace(); }
		// In edit mode only the title, language, filter and settings can change, so
		// getLocationInfo never resets the base URI of an existing location.
		pathField.setEnabled(false);
		// Checked only when the "recursive" property exists and equals "true", the string
		// getLocationInfo writes.
		incSubdirsChB.setSelected(l.getProperties().containsKey("recursive") &&
				l.getProperties().get("recursive").equals("true"));
		incSubdirsChB.setEnabled(false);
		browseB.setEnabled(false);
		
        languageSelector.setSelectedLanguage(l.getLanguage());

		IncludeExcludeFilter flt = (IncludeExcludeFilter) l.getURIFilter();
		// A default filter restores only the checkbox, while any other filter also restores its
		// include pattern; the exclude pattern is restored in both cases.
		if (flt instanceof DefaultURLFilter)
			filterPanel.defaultCB.setSelected(true);
		else {
			if (flt.getIncludePattern() != null)
				filterPanel.includeF.setText(flt.getIncludePattern().toString());
		}
		if (flt.getExcludePattern() != null)
			filterPanel.excludeF.setText( flt.getExcludePattern().toString());

		if (l.getCustomUpdateInterval()>0) {
			updAutotagPanel.customUpdCB.setSelected(true);
			// Runs the checkbox's own action handler as a click would, before the interval value
			// is set.
			updAutotagPanel.customUpdCBActionPerformed(null);
			// The stored number is put back as it is, and the unit selector is left unchanged.
			updAutotagPanel.updInterval.setValue(l.getCustomUpdateInterval());
		}

		if (l.getAutoTagOnUpdate() != null)
		    updAutotagPanel.setAutoTagOptions(l.getAutoTagOnUpdate());
		addB.setText("Ok");
	}

	/**
	 * Checks the text component against the file system on every document change, marking it with
	 * an orange border and tooltip when it is not an existing directory.
	 */
	public class HighlightListener implements DocumentListener {
		JTextComponent comp = null;
		Border defaultBorder = null;
		Border highlightBorder = BorderFactory.createLineBorder(Color.ORANGE);
		public HighlightListener(JTextComponent jtc) {
			comp = jtc;
			defaultBorder = comp.getBorder();
			comp.getDocument().addDocumentListener(this);
			// Called once here so the border, tooltip and addB match the initial text even before
			// any edit.
			maybeHighlight();
		}
		public void insertUpdate(DocumentEvent e) { maybeHighlight(); }
		public void removeUpdate(DocumentEvent e) { maybeHighlight(); }
		public void changedUpdate(DocumentEvent e) { maybeHighlight(); }
		private void maybeHighlight() {
			// Trimmed, so surrounding spaces do not make a valid folder fail; an empty string is
			// not a directory.
			File f = new File(comp.getText().trim());
			boolean ok = f.isDirectory();
			comp.setToolTipText(ok ? "" : "Directory doesn't exist");
			comp.setBorder(ok ? defaultBorder : highlightBorder);
			// addB can be pressed only while the text names an existing directory.
			addB.setEnabled(ok);
			// Fills a blank title with the folder's last name element, e.g. "/home/docs" gives
			// "docs"; a title already typed is never overwritten.
			if (titleField.getText().trim().length() == 0 && ok)
				titleField.setText(f.getName());
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
    private void initComponents() {//GEN-BEGIN:initComponents
        addB = new JButton();
        cancelB = new JButton();
        jTabbedPane1 = new JTabbedPane();
        locPanel = new JPanel();
        jLabel1 = new JLabel();
        titleField = new JTextField();
        jPanel2 = new JPanel();
        jLabel2 = new JLabel();
        pathField = new JTextField();
        browseB = new JButton();
        incSubdirsChB = new JCheckBox();
        jLabel3 = new JLabel();
        languageSelector = new LanguageSelector();
        filterPanel = new FilterPanel();
        updAutotagPanel = new UpdAutotagPanel();

        // Closing the window disposes it without touching CANCELLED, so it counts as cancelled.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setModal(true);
        setResizable(false);
        addB.setText("Add");
        // Starts disabled; the HighlightListener enables it once the path names a directory.
        addB.setEnabled(false);
        addB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addBActionPerformed(evt);
            }
        });

        cancelB.setText("Cancel");
        cancelB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelBActionPerformed(evt);
            }
        });

        jTabbedPane1.setMinimumSize(new Dimension(424, 11));
        jLabel1.setLabelFor(titleField);
        jLabel1.setText("Location title:");
        jLabel2.setLabelFor(pathField);
        jLabel2.setText("Base directory:");
        pathField.setMaximumSize(new Dimension(2000, 20));
        pathField.setMinimumSize(new Dimension(4, 20));
        pathField.setPreferredSize(new Dimension(200, 20));
        browseB.setText("Browse");
        browseB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browseBActionPerformed(evt);
            }
        });

        incSubdirsChB.setText("Include subdirectories");
        incSubdirsChB.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        incSubdirsChB.setMargin(new Insets(0, 0, 0, 0));
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .add(pathField, GroupLayout.DEFAULT_SIZE, 309, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(browseB))
            .add(incSubdirsChB)
            .add(jLabel2)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .add(jLabel2)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(pathField, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .add(browseB, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(incSubdirsChB))
        );
        jLabel3.setText("Language:");
        languageSelector.init();
        GroupLayout locPanelLayout = new GroupLayout(locPanel);
        locPanel.setLayout(locPanelLayout);
        locPanelLayout.setHorizontalGroup(
            locPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(locPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(locPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jLabel1)
                    .add(titleField, GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
                    .add(jLabel3)
                    .add(languageSelector, GroupLayout.PREFERRED_SIZE, 191, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        locPanelLayout.setVerticalGroup(
            locPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(locPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(titleField, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(11, 11, 11)
                .add(jLabel3)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(languageSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(33, 33, 33))
        );
        jTabbedPane1.addTab("Location", locPanel);
        jTabbedPane1.addTab("Filter", filterPanel);
        jTabbedPane1.addTab("Settings", updAutotagPanel);
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 424, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(addB, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(cancelB, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 247, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(cancelB)
                    .add(addB))
                .addContainerGap())
        );
        // Fixes the dialog size that the constructor's centering step reads.
        pack();
    }//GEN-END:initComponents
        
    private void languageCBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_languageCBActionPerformed
    }//GEN-LAST:event_languageCBActionPerformed

    private void browseBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_browseBActionPerformed
        JDirectoryChooser jdc = new JDirectoryChooser();
        int ret = jdc.showOpenDialog(this);
        // Only an approved choice changes the field; the new text then goes through the same
        // directory check as typed input.
        if (ret == JFileChooser.APPROVE_OPTION) {
            pathField.setText(jdc.getSelectedFile().getAbsolutePath());
        }
    }//GEN-LAST:event_browseBActionPerformed

    private void cancelBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelBActionPerformed
        dispose();
    }//GEN-LAST:event_cancelBActionPerformed

    private void addBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addBActionPerformed
        // Set before dispose so the caller, unblocked when the modal dialog closes, sees the
        // confirmation.
        CANCELLED = false;
        dispose();
    }//GEN-LAST:event_addBActionPerformed
    
    /**
     * Writes the form values into the location and returns it, creating a new one from the
     * provider and the trimmed path when none was given for editing; declared to throw Exception,
     * which callers log.
     */
    public Location getLocationInfo() throws Exception {
        if (_loc == null) {
            _loc = _prov.createLocation();
            _loc.setBaseURI(Util.file2uri(new File(pathField.getText().trim())));
        }
        // A blank title leaves the location's current title; a non-blank one is stored untrimmed.
        if (titleField.getText().trim().length()>0)
            _loc.setTitle(titleField.getText());
        
        // With the default box checked only the exclude text is used; otherwise both include and
        // exclude texts build the filter.
        URIFilter flt = null;
        if (filterPanel.defaultCB.isSelected())
            flt = new DefaultURLFilter(filterPanel.excludeF.getText());
        else
            flt = new IncludeExcludeFilter(filterPanel.includeF.getText(),filterPanel.excludeF.getText());
        
        _loc.setURIFilter(flt);
        Hashtable<String, String> props = new Hashtable<String, String>();
        // Concatenation yields "true" or "false", the form the edit constructor compares against.
        props.put("recursive", ("" + incSubdirsChB.isSelected()).toString());
        // A new table holding only the "recursive" key is passed in.
        _loc.setProperties(props);
        _loc.setLanguage(languageSelector.getSelectedLanguage());
        // The interval is written only when the custom box is checked and the value is positive.
        // An unchecked box clears it to 0, no own interval.
        if (updAutotagPanel.customUpdCB.isSelected()) {
            // Checked with a value of zero or less, nothing is written and the location keeps
            // whatever interval it had.
            int intv = (Integer) updAutotagPanel.updInterval.getValue();
            if (intv>0) {
                // second unit entry is hours, stored in minutes
                if (updAutotagPanel.updIntervalUnits.getSelectedIndex()==1)
                    intv*=60;
                // E.g. 2 with the hours entry selected is stored as 120.
                _loc.setCustomUpdateInterval(intv);
            }
        } else _loc.setCustomUpdateInterval(0);
        // Auto-tag options are always written, whatever the custom interval box shows.
        AutoTagOptions aopts = updAutotagPanel.getAutoTagOptions();
        _loc.setAutoTagOnUpdate(aopts);
        return _loc;
    }

    // Variables declaration//GEN-BEGIN:variables
    private JButton addB;
    private JButton browseB;
    private JButton cancelB;
    private FilterPanel filterPanel;
    public JCheckBox incSubdirsChB;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel2;
    private JTabbedPane jTabbedPane1;
    private LanguageSelector languageSelector;
    private JPanel locPanel;
    public JTextField pathField;
    private JTextField titleField;
    private UpdAutotagPanel updAutotagPanel;
    // End of variables declaration//GEN-END:variables

}
