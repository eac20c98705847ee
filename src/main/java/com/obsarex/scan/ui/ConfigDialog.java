/*
 * Shows a modal settings dialog that loads indexing, update, repository-path and autotagging
 * options from Config into Swing controls, and writes them back only when OK is pressed. The
 * constructor builds and lays out the controls in initComponents, centers the dialog over its
 * parent, then fills the controls in init. init must come after initComponents because it writes
 * into those controls and attaches the listener that enables or disables the OK button. apply
 * turns control values back into property strings, pushes a changed update interval to the
 * repository and notifies each plugin. Plugins may add their own tabs, and the CANCELLED flag
 * records whether OK ended the dialog.
 */
package com.obsarex.scan.ui;

import com.l2fprod.common.swing.JDirectoryChooser;
import com.obsarex.scan.index.mimetypes.MimeType;
import com.obsarex.scan.index.mimetypes.MimeTypeController;
import com.obsarex.scan.ui.plugins.AppPlugin;
import com.obsarex.scan.ui.plugins.PluginsController;
import com.obsarex.scan.util.Config;
import com.obsarex.scan.util.NativeRunner;
import com.obsarex.scan.util.ProgramManager;
import com.obsarex.scan.util.Runner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import org.jdesktop.layout.GroupLayout;

/**
 * Holds every control as a field so init, apply and the event handlers can reach them after
 * initComponents creates them. The dialog is disposed on close, so each showing needs a new
 * instance.
 */
public class ConfigDialog extends JDialog
{
	private static final long	serialVersionUID	= 3134218585030629598L;

	/**
	 * Opens the dialog modal, so setVisible(true) blocks the caller until OK, Cancel or closing
	 * the window disposes it.
	 */
	public ConfigDialog(Frame parent)
	{
		this(parent, true);
	}

	/**
	 * parent must not be null, because its location and size are read to center the dialog.
	 */
	public ConfigDialog(Frame parent, boolean modal)
	{
		super(parent, modal);
		initComponents();
		// Centers over the parent; getWidth and getHeight already hold the packed size because
		// initComponents ends with pack. Example: a parent at x 100 that is 800 wide and a dialog
		// 420 wide give x = 100 + (800 - 420) / 2 = 290.
		setLocation(parent.getLocation().x + (parent.getWidth() - getWidth()) / 2, parent.getLocation().y + (parent.getHeight() - getHeight()) / 2);
		// Runs after initComponents so stored settings replace the placeholder values set there,
		// such as slider positions 25 and 100 and the checked stemming box.
		init();
		// Makes Enter trigger OK; while HighlightListener keeps okB disabled for a bad repository
		// path, Enter does nothing.
		getRootPane().setDefaultButton(okB);
	}

	void init()
	{
		// Boolean options are stored as text and count as set only when they equal true in any
		// letter case, so a value such as yes leaves the box cleared.
		defaultLangSelector.setSelectedLanguage(Config.getProperty("scan.language.default"));
		applyStemmingCB.setSelected(Config.getProperty("scan.analyzer.stemming").equalsIgnoreCase("true"));
		filterStopWordsCB.setSelected(Config.getProperty("scan.analyzer.stopfilter").equalsIgnoreCase("true"));

		// The interval is stored in minutes, and zero or less means interval updating is off. A
		// non-integer value makes parseInt throw NumberFormatException, so the constructor throws.
		int updInt = Integer.parseInt(Config.getProperty("scan.update.interval"));
		// One test drives the checkbox and the enabled state of the label, spinner and unit box,
		// matching what useIntervalUpdatingCBActionPerformed does on a click. The spinner shows
		// the raw minute count and the unit box stays on its first entry, Minutes, so an interval
		// saved as 2 hours reappears as 120 minutes.
		useIntervalUpdatingCB.setSelected(updInt > 0);
		updInterval.setValue(updInt);
		updInterval.setEnabled(updInt > 0);
		updEveryLabel.setEnabled(updInt > 0);
		updIntervalUnits.setEnabled(updInt > 0);

		updOnStartCB.setSelected(Config.getProperty("scan.update.onstart").equalsIgnoreCase("true"));

		repPath.setText(Config.getProperty("scan.dir.repository"));
		// The listener attaches itself to repPath's document and checks the path at once, so OK
		// starts disabled when the stored repository is not an existing directory.
		new HighlightListener(repPath);

		// Selecting the first entry fires mimeTypesListValueChanged, which decides whether the
		// MIME Configure button starts enabled.
		mimeTypesList.setListData(MimeTypeController.getInstance().getMimeTypes().toArray());
		mimeTypesList.setSelectedIndex(0);

		// The stored threshold is a fraction and the slider holds it times 100, so 0.25 becomes
		// 25. JSlider's default range of 0 to 100 clamps anything above 1.0.
		float thr = Float.parseFloat(Config.getProperty("scan.autotag.similarity.threshold"));
		tagSpecSL.setValue(Math.round(thr * 100));

		float tboost = Float.parseFloat(Config.getProperty("scan.autotag.tagboost"));
		// The slider runs opposite to the boost: position = 110 - round(boost x 10), so boost 1.5
		// becomes 95, and apply turns 95 back into 11 - 9.5 = 1.5. With the default 0 to 100
		// range, positions cover boosts from 11.0 down to 1.0, and boosts outside that range are
		// clamped.
		tagNovSL.setValue(11 * 10 - Math.round(tboost * 10));

		float aptthr = Float.parseFloat(Config.getProperty("scan.populatetag.threshold"));
		// Same fraction-to-percent scaling as the specificity slider, so 0.6 becomes 60.
		tagAutoPopSL.setValue(Math.round(aptthr * 100));

		// Plugin tabs are added last, so they follow General, MIME types and Autotagging.
		initPluginTabs();
	}

	/**
	 * Adds one tab for each plugin that returns a configuration panel, titled with the panel's
	 * component name. Plugins returning null get no tab.
	 */
	private void initPluginTabs()
	{
		for (AppPlugin plugin : PluginsController.getInstance().getPlugins())
		{
			JPanel p = plugin.getConfigurationPanel();
			if (p != null)
				tabbedPane.add(p.getName(), p);
		}
	}

	/**
	 * Writes each control back into Config using the inverse of the conversions in init, then
	 * tells every plugin that the configuration changed. Called only from okBActionPerformed,
	 * after CANCELLED is cleared.
	 */
	void apply()
	{
		Config.setProperty("scan.language.default", defaultLangSelector.getSelectedLanguage());
		Config.setProperty("scan.analyzer.stemming", Boolean.toString(applyStemmingCB.isSelected()));
		Config.setProperty("scan.analyzer.stopfilter", Boolean.toString(filterStopWordsCB.isSelected()));

		// renew auto update interval if necessary
		int intv = 0;
		// An unchecked box saves 0, which init reads back as interval updating off.
		if (useIntervalUpdatingCB.isSelected())
		{
			// The spinner is built with its default number model, which holds Integer values, so
			// this cast matches.
			intv = (Integer) updInterval.getValue();
			// Index 1 is the second entry of the unit model built in initComponents. Multiplying
			// keeps the saved value in minutes, so 3 hours becomes 180.
			if (updIntervalUnits.getSelectedIndex() == 1) // hours
				intv = intv * 60;
		}

		// if interval was changed, update repository interval
		if (intv != App.getRepository().getAutoUpdateInterval())
			App.getRepository().setAutoUpdateInterval(intv);

		// Saved even when unchanged, so the stored interval always matches what the dialog showed
		// at OK.
		Config.setProperty("scan.update.interval", Integer.toString(intv));
		Config.setProperty("scan.update.onstart", Boolean.toString(updOnStartCB.isSelected()));

		// Trimmed the same way HighlightListener trims before its check, so the saved text is the
		// one that passed the directory test that enabled OK.
		Config.setProperty("scan.dir.repository", repPath.getText().trim());

		// Inverse of the scaling in init: 25 becomes 0.25, and position 95 becomes boost 11 - 9.5
		// = 1.5. The 100f and 10f keep the division in floating point, so 95 does not truncate to
		// 9.
		Config.setProperty("scan.autotag.similarity.threshold", Float.toString(tagSpecSL.getValue() / 100f));
		Config.setProperty("scan.autotag.tagboost", Float.toString(11 - tagNovSL.getValue() / 10f));

		Config.setProperty("scan.populatetag.threshold", Float.toString(tagAutoPopSL.getValue() / 100f));

		// Runs after every property is set, so a plugin that reads Config in
		// onConfigurationUpdated sees the new values.
		for (AppPlugin plugin : PluginsController.getInstance().getPlugins())
			plugin.onConfigurationUpdated();
	}

	/**
	 * Marks a text field that must hold a directory path. While the trimmed text is not an
	 * existing directory, the field gets an orange border and a tooltip and the dialog's OK button
	 * is disabled. As an inner class it reaches okB of the enclosing dialog.
	 */
	public class HighlightListener implements DocumentListener
	{
		JTextComponent	comp				= null;
		/**
		 * The border the field had when the listener was attached, restored whenever the path
		 * becomes valid again.
		 */
		Border			defaultBorder		= null;
		Border			highlightBorder		= null;

		/**
		 * Captures the field's current border before changing anything, attaches to its document,
		 * then checks the current text so the first state is right without waiting for an edit.
		 */
		public HighlightListener(JTextComponent jtc)
		{
			highlightBorder = BorderFactory.createLineBorder(Color.ORANGE);
			comp = jtc;
			defaultBorder = comp.getBorder();
			comp.getDocument().addDocumentListener(this);
			maybeHighlight();
		}

		/**
		 * All three document events re-run the same check, so typing, deleting and setText from
		 * the Browse button all update the OK button.
		 */
		@Override
		public void insertUpdate(DocumentEvent e)
		{
			maybeHighlight();
		}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			maybeHighlight();
		}

		@Override
		public void changedUpdate(DocumentEvent e)
		{
			maybeHighlight();
		}

		/**
		 * A blank field becomes new File(""), which is not a directory, so it counts as invalid.
		 * An existing plain file is also invalid, because isDirectory is false for it.
		 */
		private void maybeHighlight()
		{
			File f = new File(comp.getText().trim());
			boolean ok = f.isDirectory();
			comp.setToolTipText(ok ? "" : "Directory doesn't exist");
			comp.setBorder(ok ? defaultBorder : highlightBorder);
			// No other code changes okB's enabled state, so OK and the Enter key stay blocked
			// until the path names a directory.
			okB.setEnabled(ok);
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents()
	{

		// Creates every control first so the layout code below can reference any of them, then
		// sets texts, defaults and listeners group by group. Each anonymous listener only forwards
		// to one handler method of the dialog.
		tabbedPane = new JTabbedPane();
		okB = new JButton();
		cancelB = new JButton();
		autotaggingTab = new JPanel();
		jLabel4 = new JLabel();
		tagSpecSL = new JSlider();
		jLabel5 = new JLabel();
		jLabel6 = new JLabel();
		jLabel14 = new JLabel();
		tagDefaultsB = new JButton();
		jLabel17 = new JLabel();
		tagAutoPopSL = new JSlider();
		jLabel18 = new JLabel();
		jLabel19 = new JLabel();
		jLabel3 = new JLabel();
		tagNovSL = new JSlider();
		jLabel21 = new JLabel();
		jLabel23 = new JLabel();
		providersTab = new JPanel();
		jScrollPane3 = new JScrollPane();
		providersList = new JList();
		providerConfigB = new JButton();
		pluginsTab = new JPanel();
		jScrollPane2 = new JScrollPane();
		pluginsList = new JList();
		pluginUpB = new JButton();
		pluginDownB = new JButton();
		pluginConfigB = new JButton();
		mimetypesTab = new JPanel();
		jScrollPane1 = new JScrollPane();
		mimeTypesList = new JList();
		mimeSetAppB = new JButton();
		mimeConfigB = new JButton();
		generalTab = new JPanel();
		jPanel4 = new JPanel();
		defaultLangSelector = new LanguageSelector();
		jLabel1 = new JLabel();
		applyStemmingCB = new JCheckBox();
		filterStopWordsCB = new JCheckBox();
		jLabel2 = new JLabel();
		jPanel5 = new JPanel();
		useIntervalUpdatingCB = new JCheckBox();
		updEveryLabel = new JLabel();
		updInterval = new JSpinner();
		updIntervalUnits = new JComboBox();
		updOnStartCB = new JCheckBox();
		jLabel15 = new JLabel();
		repPath = new JTextField();
		repPathBrowseB = new JButton();
		jLabel16 = new JLabel();
		maintenanceB = new JButton();

		jScrollPane3.setViewportView(providersList);

		providerConfigB.setText("Configure");
		providerConfigB.setEnabled(false);
		providerConfigB.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				providerConfigBActionPerformed(evt);
			}
		});

		GroupLayout providersTabLayout = new org.jdesktop.layout.GroupLayout(providersTab);
		providersTab.setLayout(providersTabLayout);
		providersTabLayout.setHorizontalGroup(providersTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				org.jdesktop.layout.GroupLayout.TRAILING,
				providersTabLayout.createSequentialGroup().addContainerGap().add(jScrollPane3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 292, Short.MAX_VALUE).addPreferredGap(
						org.jdesktop.layout.LayoutStyle.RELATED).add(providerConfigB).addContainerGap()));
		providersTabLayout.setVerticalGroup(providersTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				providersTabLayout.createSequentialGroup().addContainerGap().add(
						providersTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(providerConfigB).add(jScrollPane3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 366,
								Short.MAX_VALUE)).addContainerGap()));

		jScrollPane2.setViewportView(pluginsList);

		pluginUpB.setText("Up");
		pluginUpB.setMaximumSize(new Dimension(100, 25));
		pluginUpB.setPreferredSize(new Dimension(96, 25));

		pluginDownB.setText("Down");
		pluginDownB.setMaximumSize(new Dimension(100, 25));
		pluginDownB.setPreferredSize(new Dimension(96, 25));

		pluginConfigB.setText("Configure");
		pluginConfigB.setEnabled(false);
		pluginConfigB.setMaximumSize(new Dimension(100, 25));

		GroupLayout pluginsTabLayout = new org.jdesktop.layout.GroupLayout(pluginsTab);
		pluginsTab.setLayout(pluginsTabLayout);
		pluginsTabLayout.setHorizontalGroup(pluginsTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				org.jdesktop.layout.GroupLayout.TRAILING,
				pluginsTabLayout.createSequentialGroup().addContainerGap().add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 292, Short.MAX_VALUE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(
								pluginsTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING).add(pluginUpB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE).add(pluginDownB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(pluginConfigB,
										GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap()));
		pluginsTabLayout.setVerticalGroup(pluginsTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				pluginsTabLayout.createSequentialGroup().addContainerGap().add(
						pluginsTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 366, Short.MAX_VALUE).add(
								pluginsTabLayout
										.createSequentialGroup()
										.add(pluginUpB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
										.add(pluginDownB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.add(47, 47, 47)
										.add(pluginConfigB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
						.addContainerGap()));

		// Disposing on close leaves CANCELLED true, so closing the window counts as cancelling.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Configure SCAN");

		cancelB.setText("Cancel");
		cancelB.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				cancelBActionPerformed(evt);
			}
		});

		okB.setText("Ok");
		okB.setPreferredSize(new Dimension(75, 25));
		okB.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				okBActionPerformed(evt);
			}
		});

		jPanel4.setBorder(BorderFactory.createTitledBorder("Indexing"));

		defaultLangSelector.init();

		jLabel1.setText("Default language:");

		// These checked defaults are only placeholders; init overwrites them from Config right
		// after this method.
		applyStemmingCB.setSelected(true);
		applyStemmingCB.setText("Apply stemming");
		applyStemmingCB.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		applyStemmingCB.setMargin(new Insets(0, 0, 0, 0));
		applyStemmingCB.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				applyStemmingCBActionPerformed(evt);
			}
		});

		filterStopWordsCB.setSelected(true);
		filterStopWordsCB.setText("Filter stopwords");
		filterStopWordsCB.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		filterStopWordsCB.setMargin(new Insets(0, 0, 0, 0));

		jLabel2.setFont(new Font("Dialog", 0, 10)); // NOI18N
		jLabel2.setText("Changes will be applied to new documents only");

		GroupLayout jPanel4Layout = new org.jdesktop.layout.GroupLayout(jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		jPanel4Layout.setHorizontalGroup(jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				jPanel4Layout.createSequentialGroup().addContainerGap().add(
						jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(defaultLangSelector, GroupLayout.PREFERRED_SIZE, 214, GroupLayout.PREFERRED_SIZE).add(jLabel1)
								.add(applyStemmingCB).add(filterStopWordsCB).add(jLabel2)).addContainerGap(152, Short.MAX_VALUE)));
		jPanel4Layout.setVerticalGroup(jPanel4Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				jPanel4Layout
						.createSequentialGroup()
						.add(jLabel1)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(defaultLangSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(applyStemmingCB)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(filterStopWordsCB)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jLabel2)
						.addContainerGap(23, Short.MAX_VALUE)));

		jPanel5.setBorder(BorderFactory.createTitledBorder("Update collection"));

		useIntervalUpdatingCB.setText("Use interval updating");
		useIntervalUpdatingCB.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		useIntervalUpdatingCB.setMargin(new Insets(0, 0, 0, 0));
		useIntervalUpdatingCB.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				useIntervalUpdatingCBActionPerformed(evt);
			}
		});

		updEveryLabel.setText("Update every:");
		// Disabled until init or the checkbox enables them, because they have no effect while
		// interval updating is off.
		updEveryLabel.setEnabled(false);

		updInterval.setEnabled(false);

		// Order matters: apply treats index 1 as hours and any other index as minutes.
		updIntervalUnits.setModel(new DefaultComboBoxModel(new String[] { "Minutes", "Hours" }));
		updIntervalUnits.setEnabled(false);

		updOnStartCB.setText("Update on start");
		updOnStartCB.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		updOnStartCB.setMargin(new Insets(0, 0, 0, 0));

		GroupLayout jPanel5Layout = new org.jdesktop.layout.GroupLayout(jPanel5);
		jPanel5.setLayout(jPanel5Layout);
		jPanel5Layout.setHorizontalGroup(jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				jPanel5Layout.createSequentialGroup().addContainerGap().add(
						jPanel5Layout
								.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
								.add(useIntervalUpdatingCB)
								.add(
										jPanel5Layout.createSequentialGroup().add(17, 17, 17).add(updEveryLabel).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(updInterval,
												GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
												.add(updIntervalUnits, GroupLayout.PREFERRED_SIZE, 78, GroupLayout.PREFERRED_SIZE)).add(updOnStartCB)).addContainerGap(106, Short.MAX_VALUE)));
		jPanel5Layout.setVerticalGroup(jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				jPanel5Layout.createSequentialGroup().add(useIntervalUpdatingCB).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(
						jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(updEveryLabel).add(updInterval, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).add(
								updIntervalUnits, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(updOnStartCB)
						.addContainerGap(13, Short.MAX_VALUE)));

		jLabel15.setText("Repository path:");

		repPathBrowseB.setText("Browse");
		repPathBrowseB.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				repPathBrowseBActionPerformed(evt);
			}
		});

		jLabel16.setFont(new Font("Dialog", 0, 10)); // NOI18N
		jLabel16.setText("New path will be used after restarting application");

		maintenanceB.setText("Index maintenance");
		maintenanceB.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				maintenanceBActionPerformed(evt);
			}
		});

		// Stacks the Indexing and Update panels, then the repository label, the field with its
		// Browse button, the restart note and the maintenance button. The stretchable gap before
		// maintenanceB pushes it to the bottom edge.
		GroupLayout generalTabLayout = new org.jdesktop.layout.GroupLayout(generalTab);
		generalTab.setLayout(generalTabLayout);
		generalTabLayout.setHorizontalGroup(generalTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(
				org.jdesktop.layout.GroupLayout.TRAILING, jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(
				generalTabLayout.createSequentialGroup().addContainerGap().add(jLabel15).addContainerGap(287, Short.MAX_VALUE)).add(
				generalTabLayout.createSequentialGroup().addContainerGap().add(repPath, GroupLayout.DEFAULT_SIZE, 286, Short.MAX_VALUE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(
						repPathBrowseB).addContainerGap()).add(generalTabLayout.createSequentialGroup().addContainerGap().add(jLabel16).addContainerGap(158, Short.MAX_VALUE)).add(
				generalTabLayout.createSequentialGroup().addContainerGap().add(maintenanceB).addContainerGap(240, Short.MAX_VALUE)));
		generalTabLayout.setVerticalGroup(generalTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				generalTabLayout
						.createSequentialGroup()
						.add(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jLabel15)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(
								generalTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(repPath, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE).add(repPathBrowseB))
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jLabel16).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(
								maintenanceB).addContainerGap()));

		// Tabs are added in the order General, MIME types, Autotagging; initPluginTabs later
		// appends plugin tabs after these.
		tabbedPane.addTab("General", generalTab);

		// Every selection change, including the one init makes, updates whether the MIME Configure
		// button is enabled.
		mimeTypesList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent evt)
			{
				mimeTypesListValueChanged(evt);
			}
		});
		jScrollPane1.setViewportView(mimeTypesList);

		mimeSetAppB.setText("Set application");
		mimeSetAppB.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				mimeSetAppBActionPerformed(evt);
			}
		});

		mimeConfigB.setText("Configure");
		mimeConfigB.setEnabled(false);
		mimeConfigB.setMaximumSize(new Dimension(126, 25));
		mimeConfigB.setPreferredSize(new Dimension(126, 25));
		mimeConfigB.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				mimeConfigBActionPerformed(evt);
			}
		});

		GroupLayout mimetypesTabLayout = new org.jdesktop.layout.GroupLayout(mimetypesTab);
		mimetypesTab.setLayout(mimetypesTabLayout);
		mimetypesTabLayout.setHorizontalGroup(mimetypesTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				org.jdesktop.layout.GroupLayout.TRAILING,
				mimetypesTabLayout.createSequentialGroup().addContainerGap().add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 238, Short.MAX_VALUE).add(14, 14, 14).add(
						mimetypesTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false).add(mimeConfigB, 0, 0, Short.MAX_VALUE).add(mimeSetAppB, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));
		mimetypesTabLayout.setVerticalGroup(mimetypesTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				mimetypesTabLayout.createSequentialGroup().addContainerGap().add(
						mimetypesTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 362, Short.MAX_VALUE).add(
								mimetypesTabLayout.createSequentialGroup().add(mimeSetAppB).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(mimeConfigB, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).addContainerGap()));

		tabbedPane.addTab("MIME types", mimetypesTab);

		jLabel4.setText("Tags specificity");

		tagSpecSL.setMajorTickSpacing(10);
		tagSpecSL.setPaintTicks(true);
		// Placeholder position; init and Reset to defaults replace it.
		tagSpecSL.setValue(25);

		jLabel5.setFont(new Font("Dialog", 0, 10)); // NOI18N
		jLabel5.setText("< Tags are more general");

		jLabel6.setFont(new Font("Dialog", 0, 10)); // NOI18N
		jLabel6.setHorizontalAlignment(SwingConstants.TRAILING);
		jLabel6.setText("Tags are more document-specific >");

		jLabel14.setFont(new Font("Dialog", 0, 10)); // NOI18N
		jLabel14.setText("These tunings affect a way the autotagging functions work.");

		tagDefaultsB.setText("Reset to defaults");
		tagDefaultsB.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				tagDefaultsBActionPerformed(evt);
			}
		});

		jLabel17.setText("Tags autopopulation relevancy threshold");

		tagAutoPopSL.setMajorTickSpacing(10);
		tagAutoPopSL.setPaintTicks(true);

		jLabel18.setFont(new Font("Dialog", 0, 10)); // NOI18N
		jLabel18.setText("< More documents / Low relevancy");

		jLabel19.setFont(new Font("Dialog", 0, 10)); // NOI18N
		jLabel19.setHorizontalAlignment(SwingConstants.TRAILING);
		jLabel19.setText("Less documents / High relevancy >");

		jLabel3.setText("Tags novelty");

		tagNovSL.setMajorTickSpacing(10);
		tagNovSL.setPaintTicks(true);
		// Position 100 stands for a boost of 1.0 under the mapping used in init and apply; init
		// replaces it.
		tagNovSL.setValue(100);

		jLabel21.setFont(new Font("Dialog", 0, 10)); // NOI18N
		jLabel21.setText("Create new tags if possible >");

		jLabel23.setFont(new Font("Dialog", 0, 10)); // NOI18N
		jLabel23.setHorizontalAlignment(SwingConstants.TRAILING);
		jLabel23.setText("< Re-use existing tags if possible");

		// Three slider blocks, each with a caption and two end labels, sit under the explanatory
		// note. A gap that grows from 102 keeps the Reset button at the bottom.
		GroupLayout autotaggingTabLayout = new org.jdesktop.layout.GroupLayout(autotaggingTab);
		autotaggingTab.setLayout(autotaggingTabLayout);
		autotaggingTabLayout.setHorizontalGroup(autotaggingTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				autotaggingTabLayout
						.createSequentialGroup()
						.addContainerGap()
						.add(
								autotaggingTabLayout
										.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
										.add(autotaggingTabLayout.createSequentialGroup().add(tagSpecSL, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE).addContainerGap())
										.add(autotaggingTabLayout.createSequentialGroup().add(jLabel14).add(96, 96, 96))
										.add(
												org.jdesktop.layout.GroupLayout.TRAILING,
												autotaggingTabLayout.createSequentialGroup().add(
														autotaggingTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jLabel4).add(
																autotaggingTabLayout.createSequentialGroup().add(jLabel5).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 94, Short.MAX_VALUE).add(jLabel6)))
														.addContainerGap())
										.add(autotaggingTabLayout.createSequentialGroup().add(tagDefaultsB).addContainerGap(251, Short.MAX_VALUE))
										.add(autotaggingTabLayout.createSequentialGroup().add(jLabel3).addContainerGap(309, Short.MAX_VALUE))
										.add(
												org.jdesktop.layout.GroupLayout.TRAILING,
												autotaggingTabLayout.createSequentialGroup().add(jLabel23).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 84, Short.MAX_VALUE).add(jLabel21)
														.addContainerGap())
										.add(autotaggingTabLayout.createSequentialGroup().add(tagNovSL, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE).addContainerGap())
										.add(autotaggingTabLayout.createSequentialGroup().add(jLabel17).addContainerGap(150, Short.MAX_VALUE))
										.add(autotaggingTabLayout.createSequentialGroup().add(tagAutoPopSL, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE).addContainerGap()).add(
												autotaggingTabLayout.createSequentialGroup().add(jLabel18).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 47, Short.MAX_VALUE).add(jLabel19)
														.addContainerGap()))));
		autotaggingTabLayout.setVerticalGroup(autotaggingTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				autotaggingTabLayout
						.createSequentialGroup()
						.addContainerGap()
						.add(jLabel14)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jLabel4)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(tagSpecSL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(autotaggingTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(jLabel5).add(jLabel6))
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jLabel3)
						.add(5, 5, 5)
						.add(tagNovSL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(autotaggingTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(jLabel21).add(jLabel23))
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jLabel17)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(tagAutoPopSL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(autotaggingTabLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(jLabel18).add(jLabel19))
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 102, Short.MAX_VALUE).add(tagDefaultsB).addContainerGap()));

		tabbedPane.addTab("Autotagging", autotaggingTab);

		GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The tabbed pane fills the width above a trailing OK and Cancel row; 399 and 414 are the
		// tabbed pane's preferred width and height.
		layout.setHorizontalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				org.jdesktop.layout.GroupLayout.TRAILING,
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING).add(org.jdesktop.layout.GroupLayout.LEADING, tabbedPane, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE).add(
								layout.createSequentialGroup().add(okB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(
										org.jdesktop.layout.LayoutStyle.RELATED).add(cancelB))).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				org.jdesktop.layout.GroupLayout.TRAILING,
				layout.createSequentialGroup().addContainerGap().add(tabbedPane, GroupLayout.DEFAULT_SIZE, 414, Short.MAX_VALUE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(
						layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(cancelB).add(okB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addContainerGap()));

		// Sizes the dialog to its preferred layout; the constructor's centering depends on this
		// size.
		pack();
	}

	/**
	 * Opens the maintenance dialog modal over the main application window rather than over this
	 * dialog.
	 */
	private void maintenanceBActionPerformed(ActionEvent evt)
	{
		MaintenanceDialog dlg = new MaintenanceDialog(App.getInstance(), true);
		dlg.setVisible(true);
	}

	/**
	 * The selection is null while the list is cleared, and the button then keeps its state.
	 * Otherwise Configure is enabled only when the type's UI supplies a configuration panel.
	 */
	private void mimeTypesListValueChanged(ListSelectionEvent evt)
	{
		MimeType mt = (MimeType) mimeTypesList.getSelectedValue();
		if (mt == null)
			return;

		mimeConfigB.setEnabled(mt.getMimeTypeUI().getConfigurationPanel() != null);
	}

	/**
	 * Moves the three autotagging sliders to the values in Config's defaults, using the same
	 * scaling as init. Nothing is saved until OK runs apply.
	 */
	private void tagDefaultsBActionPerformed(ActionEvent evt)
	{
		float thr = Float.parseFloat(Config.getPropertyDefaults().getProperty("scan.autotag.similarity.threshold"));
		tagSpecSL.setValue(Math.round(thr * 100));

		float tboost = Float.parseFloat(Config.getPropertyDefaults().getProperty("scan.autotag.tagboost"));
		tagNovSL.setValue(11 * 10 - Math.round(tboost * 10));

		float aptthr = Float.parseFloat(Config.getPropertyDefaults().getProperty("scan.populatetag.threshold"));
		tagAutoPopSL.setValue(Math.round(aptthr * 100));
	}

	/**
	 * Starts true and becomes false only in okBActionPerformed, so Cancel and closing the window
	 * both leave it true. A caller can read it after the modal dialog returns.
	 */
	boolean							CANCELLED	= true;

	private JCheckBox				applyStemmingCB;
	private JPanel					autotaggingTab;
	private JButton					cancelB;
	private LanguageSelector		defaultLangSelector;
	private JCheckBox				filterStopWordsCB;
	private JPanel					generalTab;
	private JLabel					jLabel1;
	private JLabel					jLabel14;
	private JLabel					jLabel15;
	private JLabel					jLabel16;
	private JLabel					jLabel17;
	private JLabel					jLabel18;
	private JLabel					jLabel19;
	private JLabel					jLabel2;
	private JLabel					jLabel21;
	private JLabel					jLabel23;
	private JLabel					jLabel3;
	private JLabel					jLabel4;
	private JLabel					jLabel5;
	private JLabel					jLabel6;
	private JPanel					jPanel4;
	private JPanel					jPanel5;
	private JScrollPane				jScrollPane1;
	private JScrollPane				jScrollPane2;
	private JScrollPane				jScrollPane3;
	private JButton					maintenanceB;
	private JButton					mimeConfigB;
	private JButton					mimeSetAppB;
	private JList					mimeTypesList;
	private JPanel					mimetypesTab;
	private JButton					okB;
	private JButton					pluginConfigB;
	private JButton					pluginDownB;
	private JButton					pluginUpB;
	private JList					pluginsList;
	private JPanel					pluginsTab;
	private JButton					providerConfigB;
	private JList					providersList;
	private JPanel					providersTab;
	private JTextField				repPath;
	private JButton					repPathBrowseB;
	private JTabbedPane				tabbedPane;
	private JSlider					tagAutoPopSL;
	private JButton					tagDefaultsB;
	private JSlider					tagNovSL;
	private JSlider					tagSpecSL;
	private JLabel					updEveryLabel;
	/**
	 * Public, unlike the other controls, so code holding the dialog can read or set the interval
	 * spinner and unit box directly.
	 */
	public JSpinner					updInterval;
	public JComboBox				updIntervalUnits;
	private JCheckBox				updOnStartCB;
	private JCheckBox				useIntervalUpdatingCB;

	/**
	 * Disposes without calling apply, so nothing edited in the dialog reaches Config.
	 */
	private void cancelBActionPerformed(ActionEvent evt)
	{
		dispose();
	}

	/**
	 * Clears CANCELLED before apply and dispose, so the flag is already false when a modal caller
	 * resumes.
	 */
	private void okBActionPerformed(ActionEvent evt)
	{
		CANCELLED = false;
		apply();
		dispose();
	}

	private void providerConfigBActionPerformed(ActionEvent evt)
	{
	}

	private void mimeConfigBActionPerformed(ActionEvent evt)
	{
	}

	/**
	 * Lets the user pick the program that opens the selected MIME type, stores it as a native
	 * runner and saves the program list at once.
	 */
	private void mimeSetAppBActionPerformed(ActionEvent evt)
	{
		MimeType mt = (MimeType) mimeTypesList.getSelectedValue();

		if (mt == null)
			return;

		ProgramSelectDialog dlg = new ProgramSelectDialog(App.getInstance());
		dlg.setTitle("Select program to open '" + mt.getTitle() + "'");
		Runner r = ProgramManager.getInstance().getDefaultRunner(mt.getId());

		if (r != null)
		{
			// When the current default runner is some other kind, the method returns without
			// showing the dialog, so that runner cannot be replaced here.
			if (r instanceof NativeRunner == false)
				return;
			// Prefills the program dialog from the existing native default and ticks the default
			// box, so pressing OK without edits saves the same program again as the default.
			dlg.appField.setText(((NativeRunner) r).getExecutable());
			dlg.optionsField.setText(((NativeRunner) r).getOptions());
			dlg.defaultCB.setSelected(true);
		}

		dlg.setVisible(true);

		// CANCELLED is read as soon as setVisible returns; a cancelled selection adds no runner.
		if (dlg.CANCELLED)
			return;

		// The third argument makes the new runner the type's default only when the box stays
		// ticked.
		ProgramManager.getInstance().addRunner(mt.getId(), new NativeRunner(dlg.getProgramFilePath(), dlg.getOptions()), dlg.defaultCB.isSelected());

		// A failed save is logged and printed but not shown in the dialog, and the runner added
		// above is not removed.
		try
		{
			ProgramManager.getInstance().save();
		} catch (Exception e)
		{
			Config.getLogger().severe(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Setting the chosen path fires HighlightListener, so OK becomes enabled once a directory is
	 * picked. Cancelling the chooser leaves the field unchanged.
	 */
	private void repPathBrowseBActionPerformed(ActionEvent evt)
	{
		JDirectoryChooser jdc = new JDirectoryChooser();
		int ret = jdc.showOpenDialog(this);
		if (ret == JFileChooser.APPROVE_OPTION)
			repPath.setText(jdc.getSelectedFile().getAbsolutePath());
	}

	/**
	 * Only the enabled state changes here. apply reads the checkbox itself, so spinner and unit
	 * values are ignored while it is cleared, not reset.
	 */
	private void useIntervalUpdatingCBActionPerformed(ActionEvent evt)
	{
		boolean en = useIntervalUpdatingCB.isSelected();
		updEveryLabel.setEnabled(en);
		updInterval.setEnabled(en);
		updIntervalUnits.setEnabled(en);
	}

	private void applyStemmingCBActionPerformed(ActionEvent evt)
	{
	}

	/**
	 * Shows the dialog on the event dispatch thread with a new, never-shown frame as parent. It
	 * still needs Config, the plugin and MIME type controllers, and App's repository when OK is
	 * pressed.
	 */
	public static void main(String args[])
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				new ConfigDialog(new JFrame(), true).setVisible(true);
			}
		});
	}
}
