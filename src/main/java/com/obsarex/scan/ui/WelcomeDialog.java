/*
 * Builds a welcome window with a read-only HTML pane, a row of buttons made from each registered
 * provider's new-location action, and a Close button. The text embeds App's version string and
 * manual URL. Activating the manual link opens that URL through BrowserRunner and logs any
 * failure. All content is fixed at construction from what App and ProvidersController report at
 * that moment. Both Close and the window's close box dispose the dialog.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.providers.Provider;
import com.obsarex.scan.providers.ProvidersController;
import com.obsarex.scan.util.BrowserRunner;
import com.obsarex.scan.util.Config;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * First-run guide: the version, one button per provider to add a first location, and a link to
 * the user's manual.
 */
public class WelcomeDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public WelcomeDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		setLocationRelativeTo(parent);
		getRootPane().setDefaultButton(closeB);
	}

	private void initComponents() {
		jScrollPane1 = new JScrollPane();
		editorPane = new JEditorPane();
		providersPanel = new JPanel();
		closeB = new JButton();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Welcome to SCAN");

		editorPane.setEditable(false);
		editorPane.setContentType("text/html");
		editorPane.setText("<html><head><style>body {font-family:sans-serif}</style></head><body>" +
				"<h1>Welcome to SCAN " + App.getVersionString() + "</h1>" +
				"SCAN indexes your documents so that you can browse, search and tag them.<br><br>" +
				"To start, add a location with your documents: pick its kind below. " +
				"SCAN then indexes its documents and lists them in the Browse tab.<br><br>" +
				"More is told in the <a href=\"" + App.DOCS_URL + "\">User's Manual</a>." +
				"</body></html>");
		// Collapses the selection to offset 0, so the caret sits at the start of the text.
		editorPane.select(0, 0);
		editorPane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent evt) {
				// Only ACTIVATED acts; the ENTERED and EXITED hover events are ignored. The
				// listener opens App.DOCS_URL rather than the event's URL, which amounts to the
				// same thing because that is the only link in the text.
				if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						BrowserRunner.getInstance().run(App.DOCS_URL);
					} catch (Exception ex) {
						// The failure is logged and printed, but nothing is shown to the user and
						// the dialog stays open.
						Config.getLogger().severe("Cannot open URL in a web browser:\n" + ex.getMessage());
						ex.printStackTrace();
					}
				}
			}
		});
		jScrollPane1.setViewportView(editorPane);

		// The providers' shared add actions, as in CollectionPanel's Add documents menu.
		providersPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		// One button per provider, in the order getProviders returns them. Each button is bound to
		// the provider's Action, so its text, icon and enabled state follow that action.
		for (Provider p : ProvidersController.getInstance().getProviders()) {
			providersPanel.add(new JButton(p.getProviderUI().getNewLocationAction()));
		}

		closeB.setText("Close");
		closeB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				closeBActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(layout.createParallelGroup(GroupLayout.LEADING)
								.add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
								.add(providersPanel, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
								.add(GroupLayout.TRAILING, closeB, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE))
						.addContainerGap()));
		// The provider row keeps its preferred height, while the text pane takes up any extra
		// height.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(providersPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(closeB)
						.addContainerGap()));
		pack();
	}

	/**
	 * The window's close box also disposes the dialog, through DISPOSE_ON_CLOSE.
	 */
	private void closeBActionPerformed(ActionEvent evt) {
		dispose();
	}

	private JScrollPane jScrollPane1;
	private JEditorPane editorPane;
	private JPanel providersPanel;
	private JButton closeB;
}
