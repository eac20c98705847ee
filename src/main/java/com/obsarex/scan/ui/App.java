/*
 * Builds and runs the application's main window as one frame shared through getInstance, backed by
 * one static repository. Class initialization installs a log handler that collects warnings and
 * shows severe errors as dialogs. It then opens the repository, which may exit the process or
 * start an upgrade, before any window is built. main calls init, which lays out the status bar,
 * menus and one card per plugin panel, and registers two listeners: a repository listener that
 * drives the status bar and an exit listener that saves window geometry. Closing or Quit runs
 * every exit listener and closes the repository on a worker thread behind a wait dialog.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.Property;
import com.obsarex.scan.Repository;
import com.obsarex.scan.impl.RepositoryImpl;
import com.obsarex.scan.ui.plugins.AppPlugin;
import com.obsarex.scan.ui.plugins.PluginsController;
import com.obsarex.scan.util.BrowserRunner;
import com.obsarex.scan.util.Config;
import com.obsarex.scan.util.PluginsManager;
import com.obsarex.scan.util.RepositoryListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * 
 * Main application class.
 */
public class App extends javax.swing.JFrame {

  private static final long serialVersionUID = 1L;
  public static final int VERSION_MAJOR     = 1;
  public static final int VERSION_MINOR     = 3;
  public static final int VERSION_SUBMINOR  = 2;
  public static final String DOCS_URL       = "http://scan.sourceforge.net/?page_id=4";
  public static final String PLUGINS_URL    = "http://scan.sourceforge.net/?page_id=6";
  public static final String BUGS_URL       = "http://sourceforge.net/tracker/?group_id=189359&atid=929010";
  /**
   * Shared wait icon shown in the status bar while a repository operation or a background task is
   * running.
   */
  public static final Icon WAIT_ICON        = new ImageIcon(App.class.getResource("/com/obsarex/scan/ui/resources/icons/indicator.white.gif"));
  /**
   * Read once at class initialization; initRepository opens the repository at this path.
   */
  static String baseDir                     = Config.getDefaultRepositoryPath();
  /**
   * Single repository for the whole process, set by initRepository and returned by getRepository.
   */
  static Repository _rep                    = null;
  /**
   * Every SEVERE and WARNING record seen by ErrorWarningHandler, kept for the warning log dialog
   * and the status-bar button; Vector access is synchronized, which matters because records can be
   * published from worker threads.
   */
  static Vector<LogRecord> warnLog          = null;

  static {
    warnLog = new Vector<LogRecord>();
    // The handler is installed before initRepository, so failures while opening the repository
    // already show as error dialogs and are recorded.
    Config.getLogger().addHandler(new ErrorWarningHandler());

    initRepository();
    
    Property.getAllProperties();
    
    // A frame made as the parent of a message during start-up is dropped; disposing it keeps it
    // from holding the process alive after Quit.
    if (App._instance != null) App._instance.dispose();
    _instance = null;
    
    // These icons are assigned after initRepository; refreshWarnLogButton does nothing until
    // initComponents creates the button, so the icons are set before their first use.
    warnLogIcon       = new ImageIcon(App.class.getResource("/com/obsarex/scan/ui/resources/icons/bullet_error.png"));
    errLogIcon        = new ImageIcon(App.class.getResource("/com/obsarex/scan/ui/resources/icons/bullet_stop.png"));
    warnLogEmptyIcon  = new ImageIcon(App.class.getResource("/com/obsarex/scan/ui/resources/icons/bullet_green.png"));
  }

  /**
   * Builds the frame and shows it, then opens the welcome dialog on top when the repository has no
   * document locations yet.
   */
  public static void main(String[] args) {
    App app = getInstance();
    app.init();

    app.setVisible(true);

    // Show the welcome dialog if no document locations there
    if (_rep.getLocations().size() == 0) {
      WelcomeDialog wdlg = new WelcomeDialog(app, false);
      wdlg.setVisible(true);
    }
  }

  static App _instance = null;

  /**
   * Lazily creates the single frame; every caller, including the log handler and dialogs raised
   * during start-up, gets the same instance.
   */
  public static App getInstance() {
    if (_instance == null)
      _instance = new App();
    return _instance;
  }

  /**
   * Joins the three version numbers with dots, so 1, 3 and 2 give 1.3.2.
   */
  public static String getVersionString() {
    return VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_SUBMINOR;
  }

  /**
   * Must run once, after class initialization has opened the repository; the components come first
   * because the repository listener and the exit listener both use the status bar and the window
   * geometry.
   */
  void init() {
    initComponents();

    // Registered only after initComponents, since every callback writes to statusBarLabel and
    // statusBar.
    _rep.addRepositoryListener(new AppRepositoryListener());

    // Saves the frame position and size on exit and writes all properties to the properties file
    // as XML; initComponents reads the same four keys back on the next start.
    addExitListener(new ExitListener() {
      public void onExit() {
        Config.setProperty("scan.window.x", Integer.toString(getLocation().x));
        Config.setProperty("scan.window.y", Integer.toString(getLocation().y));
        Config.setProperty("scan.window.width", Integer.toString(getSize().width));
        Config.setProperty("scan.window.height", Integer.toString(getSize().height));
        try {
          Config.getProperties().storeToXML(
                  new FileOutputStream(Config.getPropertiesFile()),
                  "SCAN properties");
        } catch (Exception e) {
          // A failed write is logged as SEVERE, so the user sees an error dialog, and the
          // exception is caught so the remaining exit steps still run.
          Config.getLogger().severe("Cannot write into properties file: " + Config.getPropertiesFile().getPath());
          e.printStackTrace();
        }
      }
    });
    
    afterStart();
  }

  static ImageIcon warnLogIcon;
  static ImageIcon errLogIcon;
  static ImageIcon warnLogEmptyIcon;

  /**
   * Logging handler for the application logger. SEVERE records pop up an error dialog over the
   * frame, and both SEVERE and WARNING records are appended to warnLog. Levels are compared with
   * equals, so INFO, FINE and other levels are ignored.
   */
  static class ErrorWarningHandler extends Handler {
    @Override
    public void close() throws SecurityException {
      // do nothing
    }

    @Override
    public void flush() {		
    }

    @Override
    public void publish(LogRecord record) {
      if (record.getLevel().equals(Level.SEVERE)) {
        String msg = record.getMessage();			
        if (record.getThrown() != null)
          msg += "\n" + record.getThrown().getMessage();
        // getInstance creates the frame here if none exists yet, which is the case when a severe
        // error is logged during class initialization.
        JOptionPane.showMessageDialog(App.getInstance(), msg, "Application error", JOptionPane.ERROR_MESSAGE);
      }		

      if (record.getLevel().equals(Level.SEVERE) || record.getLevel().equals(Level.WARNING)){
        warnLog.add(record);
        // Before the frame exists there is no button to update; the record is still kept and
        // appears once initComponents calls refreshWarnLogButton.
        if (App._instance != null) {
          App._instance.refreshWarnLogButton();										
        }
      }
    }		
  }

  /**
   * Shows the warning icon and a count when warnLog has records, and the green icon otherwise; the
   * count includes SEVERE records, so two warnings and one error read "3 warnings".
   */
  void refreshWarnLogButton() {
    if (logStatusB == null)
      return;

    if (!warnLog.isEmpty()) {
      logStatusB.setIcon(warnLogIcon);
      logStatusB.setToolTipText(warnLog.size() + " warnings");
    } else {
      logStatusB.setIcon(warnLogEmptyIcon);
      logStatusB.setToolTipText("No warnings");
    }
  }

  /**
   * Mirrors repository activity in the status bar. Each started callback shows the wait icon, a
   * message and a cancel button; each finished callback restores the document count and removes
   * the button. One cancel button is reused for every operation.
   */
  class AppRepositoryListener implements RepositoryListener {
    JButton cancelB = null;

    AppRepositoryListener() {
      cancelB = new JButton();
      cancelB.setMaximumSize(new Dimension(20, 20));
      cancelB.setPreferredSize(new Dimension(20, 20));
      cancelB.setIcon(new ImageIcon(getClass().getResource(
              "/com/obsarex/scan/ui/resources/icons/cancel.png")));
      cancelB.setToolTipText("Break current operation");
      cancelB.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          // Asks the shared repository to stop whatever operation is running.
          getRepository().breakCurrentOperation();
        }
      });
    }

    public void updatingFinished(int docs) {
      statusBarLabel.setIcon(null);
      statusBarLabel.setText(_rep.getDocumentsNumber() + " documents in the collection");
      statusBar.remove(cancelB);
      statusBar.updateUI();
      // Plugins are refreshed only when docs is above zero; an update that reports 0 leaves their
      // views as they are.
      if (docs > 0)
        refresh();
    }

    public void updatingStarted() {
      statusBarLabel.setIcon(WAIT_ICON);
      statusBarLabel.setText("Updating collection...");
      statusBar.add(cancelB);
      statusBar.updateUI();
    }

    public void addingStarted() {
      statusBarLabel.setIcon(WAIT_ICON);
      statusBarLabel.setText("Add documents...");
      statusBar.add(cancelB);
      statusBar.updateUI();
    }

    public void addingFinished(int docs) {
      statusBarLabel.setIcon(null);
      statusBarLabel.setText(_rep.getDocumentsNumber() + " documents in the collection");
      statusBar.remove(cancelB);
      statusBar.updateUI();
      // Unlike updatingFinished, adding always refreshes the plugins, even when docs is 0.
      refresh();
    }

    /**
     * Tag changes restore the status bar but trigger no plugin refresh here.
     */
    public void tagsChangingFinished() {
      statusBarLabel.setIcon(null);
      statusBarLabel.setText(_rep.getDocumentsNumber() + " documents in the collection");
      statusBar.remove(cancelB);
      statusBar.updateUI();
    }

    public void tagsChangingStarted() {
      statusBarLabel.setIcon(WAIT_ICON);
      statusBarLabel.setText("Set tags...");
      statusBar.add(cancelB);
      statusBar.updateUI();
    }
  }

  /**
   * Asks each plugin, in controller order, to update itself, including plugins that have no main
   * panel.
   */
  public void refresh() {
    for (AppPlugin pl : plugins) {
      pl.update();
    }
  }

  public static Repository getRepository() {
    return _rep;
  }

  /**
   * Opens the repository at baseDir during class initialization, before main builds the window. If
   * location providers are missing, the user chooses to install them and exit, to exit, or to
   * continue. After that the repository is initialized and its version checked. Any
   * RuntimeException ends the process with status 1.
   */
  @SuppressWarnings("unchecked")
	private static void initRepository() {
    try {
      _rep = new RepositoryImpl(baseDir);

      Set<String> missingProviders = ((RepositoryImpl) _rep).checkLocationProviders();
      if (!missingProviders.isEmpty()) {
        // Show dialog
        MissingProvidersDialog dlg = new MissingProvidersDialog(missingProviders);
        dlg.setVisible(true);

        if (dlg.installNowRB.isSelected()) {
          // Install required plugins and exit
          for (String pid : missingProviders) {
            // Descriptors are looked up by a name built from the provider id, so id x becomes
            // scan-x-plugin; ids with no descriptor are skipped.
            PluginsManager.PluginDescriptor pd = PluginsManager.getInstance().getPluginDescriptor("scan-" + pid + "-plugin");
            if (pd != null) {
              PluginUtils.install(pd);
            }
          }
          // The process exits right after installing, so the new plugins take effect only on the
          // next start.
          JOptionPane.showMessageDialog(null, "SCAN will exit now.\nPlease start the program again to continue.");
          System.exit(0);
        } else if (dlg.exitRB.isSelected()) {
          // Exit
          Config.getLogger().log(Level.SEVERE, "Application halted.");
          System.exit(0);
        } else if (dlg.removeRB.isSelected()) {
          // Remove bugged locations. Just continue.
        }
      }

      // Reached when no providers were missing, when the remove option was chosen, or when none of
      // the three options is selected.
      _rep.init();

      if (!((RepositoryImpl) _rep).checkVersion()) {
        // Logged as WARNING, so it goes into warnLog without a dialog; the confirmation below is
        // what the user sees.
        Config.getLogger().log(Level.WARNING, 
                "Repository found at path\n" +
                baseDir +
                " may be incompatible with current version of SCAN!");
        int n = JOptionPane.showConfirmDialog(getInstance(),
                "It is recommended to re-scan existing repository\n" + 
                "for full compatibility with the current version of SCAN.\n\n" +
                "You may want to install all required Document Type plugins first, \nrestart SCAN and upgrade the repository manually: \n" + 
                "Tools > Configure... > Index Maintenance > Rescan the repository\n\n" + 
                "Upgrade the repository now?", 
                "Upgrade the repository", 
                JOptionPane.YES_NO_OPTION);

        if (n == JOptionPane.YES_OPTION) {
          // The upgrade runs on its own thread, so class initialization, and then main, go on
          // without waiting for it.
          Thread t = new Thread() {
            @Override
            public void run() {
              ((RepositoryImpl) _rep).upgrade();
            }
          };
          t.start();
        }
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
      // Instant kill
      Config.getLogger().log(Level.SEVERE, e.getMessage() + "\n" + 
              "Application halted.");
      // Status 1 marks this abnormal stop, unlike the status 0 used when the user chooses to exit.
      System.exit(1);
    }
  }

  /**
   * Replaced by the plugin controller's list in initComponents.
   */
  private Vector<AppPlugin> plugins = new Vector<AppPlugin>();
  /**
   * Menus from all plugins, added again to the menu bar each time initMenus rebuilds it.
   */
  private Vector<JMenu> pluginMenus = new Vector<JMenu>();
  private javax.swing.JMenuItem welcomeHelpMenu;
  private javax.swing.JMenuItem docHelpMenu;
  private javax.swing.JMenuItem pluginsHelpMenu;
  private javax.swing.JMenuItem bugsHelpMenu;
  private javax.swing.JMenuItem aboutMenu;
  private javax.swing.JMenuItem pluginsMenu;
  private javax.swing.JMenuItem configureMenu;
  private javax.swing.JMenu helpMenu;
  private javax.swing.JMenuBar menuBar;
  private javax.swing.JMenuItem quitMenu;
  private javax.swing.JPanel statusBar;
  private javax.swing.JLabel	statusBarLabel;
  /**
   * Despite its name, this is a CardLayout panel: each plugin panel is a card keyed by the plugin
   * id.
   */
  private javax.swing.JPanel tabbedPane;
  /**
   * Vertical strip of SelectTabButton instances on the left, one for each plugin that has a main
   * panel.
   */
  private javax.swing.JToolBar tabbedPaneBar;
  private javax.swing.JMenu toolsMenu;
  /**
   * Status-bar button whose icon reflects warnLog; clicking it shows warnDlg, or disposes it when
   * it is already visible.
   */
  JButton logStatusB;
  WarnLogDialog warnDlg;

  /**
   * Builds the whole frame: status bar at the bottom, plugin tab strip on the left, plugin cards
   * in the center, and the menu bar, then restores the saved geometry. The first tab is selected
   * before initMenus runs because initMenus reads selectedTab.
   */
  private void initComponents() {

    // The window listener below calls doExit when the window is closing; JFrame applies the
    // EXIT_ON_CLOSE action after its listeners run.
    setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
    setTitle("SCAN");
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent evt) {
        formWindowClosing(evt);
      }
    });
    // Blank icon used on menu items that have no picture of their own.
    ImageIcon spacer = new ImageIcon(getClass().getResource("resources/icons/spacer.png"));

    tabbedPane = new javax.swing.JPanel();
    tabbedPaneBar = new javax.swing.JToolBar();
    statusBar = new javax.swing.JPanel();
    statusBarLabel = new javax.swing.JLabel();
    menuBar = new javax.swing.JMenuBar();
    quitMenu = new javax.swing.JMenuItem();
    toolsMenu = new javax.swing.JMenu();
    pluginsMenu = new javax.swing.JMenuItem();
    configureMenu = new javax.swing.JMenuItem();
    helpMenu = new javax.swing.JMenu();
    docHelpMenu = new javax.swing.JMenuItem();
    pluginsHelpMenu = new javax.swing.JMenuItem();
    bugsHelpMenu = new javax.swing.JMenuItem();
    welcomeHelpMenu = new javax.swing.JMenuItem();
    aboutMenu = new javax.swing.JMenuItem();
		
    statusBar.setPreferredSize(new Dimension(30, 25));
    // Right-aligned flow with no vertical gap: the label, the log button and, while an operation
    // runs, the cancel button line up against the right edge.
    FlowLayout sbfl = new FlowLayout(FlowLayout.RIGHT);
    sbfl.setHgap(5);sbfl.setVgap(0);
    statusBar.setLayout(sbfl);

    statusBarLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
    statusBarLabel.setText("  ");
    statusBar.add(statusBarLabel);
    
    warnDlg = new WarnLogDialog(this, false);
    logStatusB = new JButton();
    logStatusB.setText("");
    logStatusB.setMaximumSize(new Dimension(20, 20));
    logStatusB.setPreferredSize(new Dimension(20, 20));
    logStatusB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (warnDlg.isVisible())
          warnDlg.dispose();
        else
          warnDlg.setVisible(true);
      }          
    });
    // Shows records collected during start-up, which the handler could not show while the button
    // did not exist.
    refreshWarnLogButton();		
    statusBar.add(logStatusB);    
    
    getContentPane().add(statusBar, BorderLayout.SOUTH);

    quitMenu.setMnemonic('q');
    quitMenu.setText("Quit");
    quitMenu.setIcon(spacer);
    // Quit runs the same exit sequence as closing the window, then disposes the frame.
    quitMenu.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        doExit();
        App.getInstance().dispose();
      }
    });

    toolsMenu.setMnemonic('o');
    toolsMenu.setText("Tools");

    pluginsMenu.setText("Manage plugins...");
    pluginsMenu.setIcon(spacer);
    pluginsMenu.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        PluginsManagerDialog dlg = new PluginsManagerDialog(App.getInstance(), false);
        dlg.setVisible(true);
      }
    });

    configureMenu.setText("Configure...");
    configureMenu.setIcon(new ImageIcon(getClass().getResource("resources/icons/wrench.png")));
    configureMenu.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        ConfigDialog dlg = new ConfigDialog(App.getInstance());
        dlg.setVisible(true);
      }
    });

    toolsMenu.add(pluginsMenu);
    toolsMenu.add(configureMenu);

    helpMenu.setMnemonic('h');
    helpMenu.setText("Help");

    docHelpMenu.setText("User's Manual");
    docHelpMenu.setIcon(new ImageIcon(getClass().getResource("resources/icons/help.png")));
    docHelpMenu.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        try {
          BrowserRunner.getInstance().run(DOCS_URL);
        } catch (Exception ex) {
          // The browser failure is logged as SEVERE, so it reaches the user as an error dialog
          // through ErrorWarningHandler.
          Config.getLogger().severe("Cannot open URL in a web browser:\n" + ex.getMessage());
          ex.printStackTrace();
        }
      }
    });

    pluginsHelpMenu.setText("SCAN plugins");
    pluginsHelpMenu.setIcon(spacer);
    pluginsHelpMenu.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        try {
          BrowserRunner.getInstance().run(PLUGINS_URL);
        } catch (Exception ex) {
          Config.getLogger().severe("Cannot open URL in a web browser:\n" + ex.getMessage());
          ex.printStackTrace();
        }
      }
    });

    bugsHelpMenu.setText("Report a bug");
    bugsHelpMenu.setIcon(spacer);
    bugsHelpMenu.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        try {
          BrowserRunner.getInstance().run(BUGS_URL);
        } catch (Exception ex) {
          Config.getLogger().severe("Cannot open URL in a web browser:\n" + ex.getMessage());
          ex.printStackTrace();
        }
      }
    });

    welcomeHelpMenu.setText("Welcome");
    welcomeHelpMenu.setIcon(spacer);
    welcomeHelpMenu.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        WelcomeDialog dlg = new WelcomeDialog(App.getInstance(), false);
        dlg.setVisible(true);
      }
    });

    aboutMenu.setText("About SCAN");
    aboutMenu.setIcon(spacer);
    aboutMenu.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        AboutDialog dlg = new AboutDialog(App.getInstance());
        dlg.setVisible(true);
      }
    });

    helpMenu.add(docHelpMenu);
    helpMenu.addSeparator();
    helpMenu.add(pluginsHelpMenu);
    helpMenu.add(bugsHelpMenu);
    helpMenu.addSeparator();
    helpMenu.add(welcomeHelpMenu);
    helpMenu.add(aboutMenu);

    setJMenuBar(menuBar);

    tabbedPane.setBorder(BorderFactory.createEtchedBorder());
    tabbedPane.setLayout(new java.awt.CardLayout());

    tabbedPaneBar.setFloatable(false);
    tabbedPaneBar.setMargin(new java.awt.Insets(0, 0, 0, 0));
    tabbedPaneBar.setOrientation(javax.swing.SwingConstants.VERTICAL);

    // Init plugins
    plugins = PluginsController.getInstance().getPlugins();
    // A plugin without a main panel gets no card and no button but still contributes its menus;
    // the card name is the plugin id, which selectTab passes to CardLayout.show.
    for (final AppPlugin plugin : plugins) {
      JPanel jp = plugin.getMainPanel();
      if (jp != null) {
        tabbedPane.add(jp, plugin.getId());
        final SelectTabButton b = new SelectTabButton(plugin.getButtonText(), plugin.getButtonIcon());
        b.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent e) {
            selectTab(b, plugin);
          }
        });
        tabbedPaneBar.add(b);
      }
      JMenu[] pmenus = plugin.getMenus();
      for (int j = 0; j < pmenus.length; j++)
        pluginMenus.add(pmenus[j]);
    }

    getContentPane().add(tabbedPaneBar, BorderLayout.WEST);
    getContentPane().add(tabbedPane, BorderLayout.CENTER);

    // Pairs the first tab button with the first plugin, so at least one plugin is needed, and the
    // first plugin must have a main panel for the button and the plugin to match.
    selectTab((SelectTabButton) tabbedPaneBar.getComponent(0), plugins.get(0));

    // selectTab has already built the menus; this call rebuilds them again for the same selected
    // tab.
    initMenus();

    setIconImage(new ImageIcon(App.class.getResource("resources/icons/scan16.png")).getImage());
    
    // A saved position is used only if that point lies on the default screen; otherwise the frame
    // goes to 0,0, so a saved x of -500 on a single screen gives the top-left corner. With no
    // saved position, the default location stays.
    if (Config.getProperty("scan.window.x") != null && Config.getProperty("scan.window.y") != null) {
      int wx = Integer.parseInt(Config.getProperty("scan.window.x"));
      int wy = Integer.parseInt(Config.getProperty("scan.window.y"));
      if (GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds().
              contains(new Point(wx, wy))) 
        setLocation(wx, wy);        
      else
        setLocation(0, 0);
    }
    // Without a saved width and height, pack gives the frame its preferred size.
    if (Config.getProperty("scan.window.width") != null && Config.getProperty("scan.window.height") != null) {
      int ww = Integer.parseInt(Config.getProperty("scan.window.width"));
      int wh = Integer.parseInt(Config.getProperty("scan.window.height"));
      setSize(ww, wh);
    } else
      pack();
  }
  SelectTabButton selectedTabB = null;
  AppPlugin selectedTab = null;
  /**
   * Switches the visible plugin card. The old button is unselected and the new one highlighted,
   * the old plugin gets onUnselect, and the new plugin gets onSelect followed by a menu rebuild.
   * Choosing the tab that is already selected calls onUnselect and then onSelect on the same
   * plugin.
   */
  void selectTab(SelectTabButton b, AppPlugin tab) {
    if (selectedTabB != null)
      selectedTabB.setSelected(false);
    selectedTabB = b;
    selectedTabB.setSelected(true);

    CardLayout cl = (CardLayout) tabbedPane.getLayout();
    cl.show(tabbedPane, tab.getId());

    if (selectedTab != null)
      selectedTab.onUnselect();
    // selectedTab must be updated before tabbedPaneStateChanged, which calls onSelect and
    // initMenus on it.
    selectedTab = tab;

    tabbedPaneStateChanged();
  }

  private void tabbedPaneStateChanged() {
    if (selectedTab == null)
      return;

    selectedTab.onSelect();
    initMenus();
  }

  /**
   * Rebuilds the menu bar from scratch for the selected tab, in the order Document, plugin menus,
   * Select and View, Tools, Help. When the selected panel is a DocumentSelector, its own document,
   * select and view menus are used; otherwise a plain Document menu holds only Quit.
   */
  private void initMenus() {
    JMenu docMenu = new JMenu("Document");
    javax.swing.JMenu selectMenu = null;
    javax.swing.JMenu viewMenu = null;

    // Requires selectedTab to be set, since it is used here without a null check.
    if (DocumentSelector.class.isInstance(selectedTab.getMainPanel())) {
      DocumentSelector dsel = (DocumentSelector) selectedTab.getMainPanel();
      docMenu = dsel.getDocumentMenu();
      selectMenu = dsel.getSelectMenu();
      viewMenu = dsel.getViewMenu();
    }

    // The single Quit item is appended to whichever document menu is current; a Swing component
    // has one parent, so adding it moves it out of the previous tab's menu.
    docMenu.add(quitMenu);

    menuBar.removeAll();
    menuBar.add(docMenu);

    for (JMenu menu : pluginMenus)
      menuBar.add(menu);

    // The View menu is added only together with Select, so a selector that returns a select menu
    // must also return a view menu.
    if (selectMenu != null) {
      menuBar.add(selectMenu);
      menuBar.add(viewMenu);
    }

    menuBar.add(toolsMenu);
    menuBar.add(helpMenu);
  }

  private void formWindowClosing(java.awt.event.WindowEvent evt) {
    doExit();
  }

  /**
   * doExit runs these in registration order; the geometry saver is added in init.
   */
  Vector<ExitListener> exitListeners = new Vector<ExitListener>();

  public interface ExitListener {
    public void onExit();							
  }

  public void addExitListener(ExitListener l) {
    exitListeners.add(l);
  }

  public void removeExitListener(ExitListener l) {
    exitListeners.remove(l);
  }

  /**
   * Returns a new array, so changing it does not change the registered listeners.
   */
  public ExitListener[] getExitListeners() {
    return exitListeners.toArray(new ExitListener[0]);
  }

  /**
   * Runs every exit listener and then closes the repository on a worker thread while a please-wait
   * dialog shows; because the close comes last, listeners still find the repository open.
   */
  private void doExit() {
    new PleaseWaitThread("Shutdown. Please wait...") {
      public void todo() {							
        for (ExitListener el : exitListeners)
          el.onExit();
        _rep.close();
      }					
    };				
  }

  /**
   * Application actions
   */
  public static abstract class AppAction extends AbstractAction {
    /**
     * The shorter constructors pass null for the missing icon and accelerator to the full one.
     */
    public AppAction(String title, boolean isEnabled) {
      this(title, null, null, isEnabled);
    }

    public AppAction(String title, Icon icon, boolean isEnabled) {
      this(title, icon, null, isEnabled);
    }

    /**
     * The title doubles as the tooltip text; a null accKey leaves the action without an
     * accelerator.
     */
    public AppAction(String title, Icon icon, KeyStroke accKey, boolean isEnabled) {
      super(title, icon);
      putValue(ACCELERATOR_KEY, accKey);
      putValue(SHORT_DESCRIPTION, title);
      setEnabled(isEnabled);
    }
  }

  public void setStatusBar(String text) {
    this.statusBarLabel.setText(text);
  }

  public AppPlugin getSelectedTab() {
    return selectedTab;
  }

  /**
   * Called when background work ends: removes the wait icon and blanks the text.
   */
  public void resetStatusBar() {
    this.statusBarLabel.setIcon(null);
    this.statusBarLabel.setText(" ");		
  }

  public abstract class BackgroundThread {
    Thread _t = null;

    public BackgroundThread(String text) {
      _t = new Thread() {
        public void run() {
          todo();
          resetStatusBar();
        }
      };

      _t.start();

      App.this.statusBarLabel.setIcon(WAIT_ICON);
      App.this.statusBarLabel.setText(text);
    }

    public abstract void todo();
  }

  public static abstract class ProgressDialogThread {
    ProgressDialog _dlg = null;
    Thread _t = null;

    public ProgressDialogThread(String text, boolean modal) {
      // Uses the main frame as parent, creating it through getInstance if needed.
      this(App.getInstance(), text, modal);
    }

    public ProgressDialogThread(java.awt.Frame parent, String text, boolean modal) {
      _dlg = new ProgressDialog(parent, text, Config.getLogger(), modal);

      _t = new Thread() {
        public void run() {
          // The dialog is closed even when todo throws, so it never stays open.
          try {
            todo();
          } finally {
            _dlg.dispose();
          }
        }
      };

      _t.start();
      _dlg.setVisible(true);
    }

    public abstract void todo();
  }

  /**
   * Same pattern as ProgressDialogThread, with a plain wait dialog and no modal flag; doExit uses
   * it for shutdown.
   */
  public static abstract class PleaseWaitThread {
    PleaseWaitDialog _dlg = null;
    Thread _t = null;

    public PleaseWaitThread(String text) {
      this(App.getInstance(), text);
    }

    public PleaseWaitThread(java.awt.Frame parent, String text) {
      _dlg = new PleaseWaitDialog(parent, text);

      _t = new Thread() {
        public void run() {
          try {
            todo();
          } finally {
            _dlg.dispose();
          }
        }
      };

      _t.start();
      _dlg.setVisible(true);
    }

    public abstract void todo();
  }	

  /**
   * Fixed 75 by 75 tab button with its text under its icon. Border and content-area painting are
   * off and the button is opaque, so only its background color shows selection.
   */
  static class SelectTabButton extends javax.swing.JButton {
    private static final long serialVersionUID = 5201885039453530213L;
    public SelectTabButton(String text, ImageIcon icon) {
      super();
      this.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 10));
      this.setMinimumSize(new java.awt.Dimension(75, 75));
      this.setPreferredSize(new java.awt.Dimension(75, 75));
      this.setMaximumSize(new java.awt.Dimension(75, 75));
      this.setBorderPainted(false);
      this.setContentAreaFilled(false);
      this.setFocusPainted(false);
      this.setHorizontalTextPosition(SwingConstants.CENTER);
      this.setOpaque(true);
      this.setMargin(new java.awt.Insets(5,5,5,5));
      this.setVerticalAlignment(SwingConstants.TOP);
      this.setVerticalTextPosition(SwingConstants.BOTTOM);

      this.setText(text);
      this.setIcon(icon);
    }

    public void setSelected(boolean yes) {
      super.setSelected(yes);
      // Colors come from the current look-and-feel defaults: the list selection background when
      // selected, the button background otherwise.
      this.setBackground(yes ? UIManager.getDefaults().getColor("List.selectionBackground") : 
        UIManager.getDefaults().getColor("Button.background"));
    }		
  }
	
  /**
   * Runs at the end of init. When the update-on-start property is true, ignoring case, the
   * repository locations are updated on a separate thread so the window does not wait. The
   * repository listener is already registered by this point.
   */
  private void afterStart() {
    String upd = Config.getProperty("scan.update.onstart");
    if (upd.equalsIgnoreCase("true")) {
      Config.getLogger().info("scan.update.onstart=true found, starting update");
      
      Thread t = new Thread() {
        public void run() {
         _rep.updateLocations(); 
        }
      };
      t.start();      
    }
    
    return;
  }
	
}
