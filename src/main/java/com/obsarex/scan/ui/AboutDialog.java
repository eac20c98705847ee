/*
 * Shows a modal dialog with three tabs of read-only HTML: About (logo, version and credits),
 * Plugins (the registered plugins, providers, mime types and analyzers) and Configuration (each
 * defaulted setting with its current value). The constructor builds the components first, then
 * each generate method fills one pane from the live registries and Config, and the pack done while
 * building gives the size used to center the dialog over its parent. The Close button, the Enter
 * key and closing the window all dispose the dialog.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.index.analysis.AnalyzerController;
import com.obsarex.scan.index.mimetypes.MimeType;
import com.obsarex.scan.index.mimetypes.MimeTypeController;
import com.obsarex.scan.providers.Provider;
import com.obsarex.scan.providers.ProvidersController;
import com.obsarex.scan.ui.plugins.AppPlugin;
import com.obsarex.scan.ui.plugins.PluginsController;
import com.obsarex.scan.util.Config;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * An application information dialog.
 */
public class AboutDialog extends JDialog {
	
	private static final long serialVersionUID = -4905857449207445213L;

    public AboutDialog(Frame parent) {
    	
		// Modal, so the caller's setVisible(true) blocks until the dialog is disposed.
		super(parent, true);
		// Must run before the generate methods, which write into editor panes created here; it
		// also packs, so getWidth and getHeight are known for the centering below.
		initComponents();
		generateInfo();
		generatePluginsInfo();
		generateConfigInfo();
		 
		// center over the parent frame
		setLocation(parent.getLocation().x + (parent.getWidth() - getWidth()) / 2, 
					parent.getLocation().y + (parent.getHeight() - getHeight()) / 2); 
		// Enter anywhere in the dialog presses Close.
		getRootPane().setDefaultButton(jButton1);
		 
    }
    
    void generateInfo(){
    	// Resolved relative to this class's package; the image must be on the classpath, since a
    	// null lookup would fail on toExternalForm.
    	String logo = AboutDialog.class.getResource("resources/about/scan.png").toExternalForm();
    	// The logo is referenced by its URL in the img tag so the HTML view can load it.
    	String s = "<html><head><style>body {font-family:sans-serif}</style></head><body>"+
    	           "<table width=\"100%\" border=\"0\" cellpadding=\"5\"><tr><td valign=\"top\">"+
    			   "<img src=\"" + logo + "\" border=\"0\"></td>" +
    			   "<td valign=\"top\" width=\"100%\">" +
    			   "<h1>SCAN</h1>" +
    			   "Smart Content Aggregation and Navigation" +
    			   "<h2>version " + App.getVersionString() + "</h2>" +
    			   "http://project.example<br><br>" +                   
    			   "Copyright &copy; 2007-2009 Example Corp.<br>" +
    			   "http://www.vendor.example<br>" +
    			   "All rights reserved." +
    			   "</td></tr></table></body></html>";
    			   
    	editorPane.setContentType("text/html");
    	editorPane.setText(s);
    	// Puts the caret at the start so the scroll pane opens at the top of the text.
    	editorPane.select(0, 0);
    }
    
    void generatePluginsInfo(){
    	String s = "<html>";
    	
    	//Plugins
    	s = "<h3>Plugins:</h3><ul>";
    	// Each of the following sections lists one registry's current contents in its own
    	// iteration order.
    	for (AppPlugin pl : PluginsController.getInstance().getPlugins()){
    		s += "<li><b>" + pl.getId() + "</b></li>";
    	}
    	s += "</ul>";

    	//Providers
    	s += "<h3>Providers:</h3><ul>";
    	for (Provider p : ProvidersController.getInstance().getProviders()) {
    		s += "<li><b>" + p.getTitle() + "</b><br>(" + p.getClass().getCanonicalName() + ")</li>";
    	}
    	s += "</ul>";
    	
    	//Mimetypes
    	s += "<h3>Mimetypes:</h3><ul>";
    	for (MimeType mt : MimeTypeController.getInstance().getMimeTypes()){
    		s += "<li><b>" + mt.getId() + "</b><br>(" + mt.getParserClassName() + ")</li>";
    	}
    	s += "</ul>";

    	//Analyzers
    	s += "<h3>Analyzers:</h3><ul>";
    	// One entry per language code, showing the language's name, its code and the analyzer
    	// class used for it.
    	for (String lang : AnalyzerController.getInstance().getLanguages()){
    		s += "<li><b>" + AnalyzerController.getInstance().getLanguageName(lang) + " (" + lang + ")</b>" +
    			 "<br>" + AnalyzerController.getInstance().getAnalyzer(lang).getClass().getCanonicalName() + "</li>";
    	}

    	pluginsText.setContentType("text/html");
    	// The closing ul here ends the Analyzers list, which the loop leaves open.
    	pluginsText.setText(s + "</ul></html>");
    	pluginsText.select(0, 0);
    }

    void generateConfigInfo(){
    	String s = "<html><table width='100%'>";
        // Only keys that have a default are listed, in the defaults table's iteration order;
        // settings with no default do not appear.
        for (Object key : Config.getPropertyDefaults().keySet()){
        	Object v =  Config.getProperty(key.toString());
        	// highlight values that differ from the defaults
        	if (!v.equals(Config.getPropertyDefaults().getProperty(key.toString()))){
        		// Both key and value are bolded when the current value differs from its default,
        		// so changed settings stand out.
        		v = "<b>" + v + "</b>";
        		key = "<b>" + key + "</b>";
        	}
        	s += "<tr><td>" + key + "</td><td>" + v + "</td></tr>";
        }

        // No content type is set here; the pane renders this as HTML because initComponents
        // already set text/html.
        configText.setText(s + "</table></html>");
        configText.select(0, 0);
    }

    private void initComponents() {
    	jTabbedPane1 = new JTabbedPane();
    	jPanel1 = new JPanel();
    	jScrollPane1 = new JScrollPane();
    	editorPane = new JEditorPane();
    	jPanel2 = new JPanel();
    	jScrollPane2 = new JScrollPane();
    	pluginsText = new JEditorPane();
    	jPanel3 = new JPanel();
    	jScrollPane3 = new JScrollPane();
    	configText = new JEditorPane();
    	jButton1 = new JButton();

    	// Closing the window behaves like the Close button.
    	setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    	jTabbedPane1.setTabPlacement(JTabbedPane.BOTTOM);

    	//About tab
    	editorPane.setEditable(false);
    	jScrollPane1.setViewportView(editorPane);
    	GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
    	jPanel1.setLayout(jPanel1Layout);
    	// Each tab's scroll pane prefers 470 by 275 and can grow without limit as the dialog is
    	// resized.
    	jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
    			.add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 470, Short.MAX_VALUE));
    	jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
    			.add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE));
    	jTabbedPane1.addTab("About", jPanel1);

    	//Plugins tab
    	pluginsText.setEditable(false);
    	pluginsText.setContentType("text/html");
    	jScrollPane2.setViewportView(pluginsText);
    	GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
    	jPanel2.setLayout(jPanel2Layout);
    	jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
    			.add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 470, Short.MAX_VALUE));
    	jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
    			.add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE));
    	jTabbedPane1.addTab("Plugins", jPanel2);

    	//Configuration tab
    	configText.setEditable(false);
    	configText.setContentType("text/html");
    	jScrollPane3.setViewportView(configText);
    	GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
    	jPanel3.setLayout(jPanel3Layout);
    	jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
    			.add(jScrollPane3, GroupLayout.DEFAULT_SIZE, 470, Short.MAX_VALUE));
    	jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
    			.add(jScrollPane3, GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE));
    	jTabbedPane1.addTab("Configuration", jPanel3);

    	jButton1.setText("Close");
    	jButton1.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent evt) {
    			jButton1ActionPerformed(evt);
    		}
    	});

    	GroupLayout layout = new GroupLayout(getContentPane());
    	getContentPane().setLayout(layout);
    	// The flexible gap of at least 396 keeps the button at the right edge while the tab pane
    	// spans the full width.
    	layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
    			.add(GroupLayout.TRAILING, layout.createSequentialGroup()
    					.addContainerGap(396, Short.MAX_VALUE)
    					.add(jButton1)
    					.addContainerGap())
    			.add(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 475, Short.MAX_VALUE));
    	// The tab pane takes the extra height; the button sits below it after a related-components
    	// gap.
    	layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
    			.add(GroupLayout.TRAILING, layout.createSequentialGroup()
    					.add(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 303, Short.MAX_VALUE)
    					.addPreferredGap(LayoutStyle.RELATED)
    					.add(jButton1)
    					.addContainerGap()));

    	// Sizes the dialog to its preferred layout; the constructor's centering depends on this
    	// size.
    	pack();
    }

	// Variables declaration
	private JTabbedPane jTabbedPane1;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JEditorPane editorPane;
	private JPanel jPanel2;
	private JScrollPane jScrollPane2;
	private JEditorPane pluginsText;
	private JPanel jPanel3;
	private JScrollPane jScrollPane3;
	private JEditorPane configText;
	private JButton jButton1;
	// End of variables declaration

	private void jButton1ActionPerformed(ActionEvent evt) {
		// Disposing releases the window and lets the blocked setVisible call return.
		dispose();
	}

	/**
	 * Shows this dialog standalone.
	 */
	public static void main(String[] args) {
		// Builds and shows the dialog on the event dispatch thread, with a new, never-shown frame
		// as its owner.
		EventQueue.invokeLater(new Runnable() {

			public void run() {
				AboutDialog dialog = new AboutDialog(new JFrame());
				dialog.setVisible(true);
			}

		});
	}

}
