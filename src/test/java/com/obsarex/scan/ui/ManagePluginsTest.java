package com.obsarex.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.obsarex.scan.Fixtures.write;

import com.obsarex.scan.ui.plugins.PluginsController;
import com.obsarex.scan.util.Config;
import com.obsarex.scan.util.PluginsManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.Timer;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The plugin list of plugins/plugindesc.xml, updated from the local plugin site, and the
 * sample plugin installed and uninstalled, in a temporary plugins folder; plugin archives and the
 * configured plugin elements.
 */
public class ManagePluginsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The temporary plugins folder. scan.dir.plugins names it for every test in this class.
	 */
	static File plugins;
	/**
	 * The list as shipped, read relative to the working directory. Tests write copies of it and
	 * leave the shipped file untouched.
	 */
	static String shipped;
	/**
	 * Log messages, which may be added from a download thread, so the list is synchronized.
	 */
	static List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void setUp() throws Exception {
		plugins = tmp.newFolder("plugins");
		shipped = new String(Files.readAllBytes(new File("plugins/plugindesc.xml").toPath()), "UTF-8");
		write(plugins, "plugindesc.xml", shipped);
		System.setProperty("scan.dir.plugins", plugins.getPath());
		System.setProperty("scan.user.home", tmp.newFolder("home").getPath());
		// Install results are checked through these log messages, for example "Installation
		// completed".
		Config.getLogger().addHandler(new Handler() {
			public void publish(LogRecord r) {
				messages.add(r.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
		// closes the message boxes PluginUtils shows
		new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
						w.dispose();
			}
		}).start();
	}

	@Test
	public void updatesTheListFromTheSiteThenInstallsAndUninstallsTheDemoPlugin() throws Exception {
		PluginsManager pm = PluginsManager.getInstance();
		// JUnit fixes no test order, and other tests overwrite plugindesc.xml, so each test writes
		// the list it needs.
		write(plugins, "plugindesc.xml", shipped);
		pm.initPluginDescriptors();
		// The shipped list has no categories until it is updated from its remote site.
		assertEquals(0, pm.getCategories().size());

		pm.updatePluginDescriptors();
		assertEquals("Document types", pm.getCategories().get(0).getTitle());
		// The fetched list is kept beside the local one as ~plugindesc.xml.
		assertTrue(new File(plugins, "~plugindesc.xml").isFile());
		PluginsManager.PluginDescriptor pd = pm.getPluginDescriptor("scan-demo-plugin");
		assertFalse(pd.isInstalled());

		PluginUtils.install(pd);
		assertTrue(new File(plugins, "scan-demo-plugin-1.0/conf/demo.xml").isFile());
		assertTrue(pd.isInstalled());

		PluginUtils.uninstall(pd);
		assertFalse(pd.isInstalled());
		// Uninstalling moves the plugin folder to a "__" prefixed name instead of deleting its
		// files.
		assertTrue(new File(plugins, "__scan-demo-plugin-1.0/conf/demo.xml").isFile());
	}

	@Test
	public void updatesAndInstallsWhenTheSiteSendsNoLength() throws Exception {
		// Port 0 lets the system pick a free port, and the server listens on loopback only.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// This is an array so the handler can read the address, which is known only after the
		// server starts.
		final String[] site = new String[1];
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// A length of 0 makes HttpServer use chunked encoding, so neither the list nor the
				// archive has a Content-Length.
				ex.sendResponseHeaders(200, 0); // chunked: no Content-Length
				OutputStream out = ex.getResponseBody();
				if (ex.getRequestURI().getPath().endsWith(".zip"))
					out.write(Files.readAllBytes(new File("stubs/plugin-site/scan-demo-plugin-1.0.zip").toPath()));
				else
					out.write(new String(Files.readAllBytes(new File("stubs/plugin-site/plugindesc.xml").toPath()),
							"UTF-8").replace("file:stubs/plugin-site/", site[0]).getBytes("UTF-8"));
				out.close();
			}
		});
		server.start();
		try {
			site[0] = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			String url = site[0] + "plugindesc.xml";
			// The local list names this server as the place to update from.
			write(plugins, "plugindesc.xml", shipped.replace("file:stubs/plugin-site/plugindesc.xml", url));
			PluginsManager pm = PluginsManager.getInstance();
			pm.initPluginDescriptors();

			pm.updatePluginDescriptors();
			assertEquals("Document types", pm.getCategories().get(0).getTitle());
			assertTrue(new String(Files.readAllBytes(new File(plugins, "~plugindesc.xml").toPath()), "UTF-8").contains(url));

			PluginsManager.PluginDescriptor pd = pm.getPluginDescriptor("scan-demo-plugin");
			File installed = new File(plugins, "scan-demo-plugin-1.0/conf/demo.xml");
			PluginUtils.install(pd);
			assertTrue(installed.isFile());

			// the Install button of the Manage plugins dialog downloads on its own thread
			assertTrue(installed.delete());
			messages.clear();
			new PluginItemPanel(pd).install();
			// Waits up to 100 × 100 ms = 10 s for the download thread to log completion.
			for (int i = 0; i < 100 && !messages.contains("Installation completed"); i++)
				Thread.sleep(100);
			assertTrue(installed.isFile());
			// not installed again, as the other cases expect
			assertTrue(installed.delete() && installed.getParentFile().delete()
					&& installed.getParentFile().getParentFile().delete());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void installsAnArchiveWithoutFolderEntriesAndReportsADamagedOne() throws Exception {
		byte[] conf = "<scannerConfig/>\n".getBytes("UTF-8");
		// This archive holds only a file entry and no folder entries, so install must create the
		// parent folders itself.
		zip(new File(tmp.getRoot(), "scan-flat-plugin-1.0.zip"), "scan-flat-plugin-1.0/conf/flat.xml", conf);
		File damaged = zip(new File(tmp.getRoot(), "scan-damaged-plugin-1.0.zip"), "scan-damaged-plugin-1.0/conf/damaged.xml", conf);
		// the first byte of the compressed data names a block type that does not exist
		RandomAccessFile raf = new RandomAccessFile(damaged, "rw");
		// A ZIP local file header is 30 bytes. Bytes 28 and 29 hold the extra field length,
		// little-endian.
		raf.seek(28);
		int extra = raf.read() | raf.read() << 8;
		// The compressed data starts right after the header, the name and the extra field. The
		// name is ASCII, so its length in chars equals its length in bytes.
		raf.seek(30 + "scan-damaged-plugin-1.0/conf/damaged.xml".length() + extra);
		raf.write(0xFF);
		raf.close();
		// remotebase is the temporary folder, which holds both archives named after each plugin
		// path plus ".zip".
		write(plugins, "plugindesc.xml", "<plugins remote=\"\" remotebase=\"" + tmp.getRoot().toURI() + "\">"
				+ "<category title=\"Local\">"
				+ "<plugin id=\"scan-flat-plugin\" path=\"scan-flat-plugin-1.0\" version=\"1.0\"/>"
				+ "<plugin id=\"scan-damaged-plugin\" path=\"scan-damaged-plugin-1.0\" version=\"1.0\"/>"
				+ "</category></plugins>");
		PluginsManager pm = PluginsManager.getInstance();
		pm.initPluginDescriptors();

		PluginUtils.install(pm.getPluginDescriptor("scan-flat-plugin"));
		assertTrue(new File(plugins, "scan-flat-plugin-1.0/conf/flat.xml").isFile());

		messages.clear();
		PluginUtils.install(pm.getPluginDescriptor("scan-damaged-plugin"));
		// The collected messages are shown if the check fails.
		assertFalse(messages.toString(), messages.contains("Installation completed"));
	}

	@Test
	public void skipsAConfiguredPluginWithoutClass() throws Exception {
		// The count is taken before the classless element is added.
		int configured = Config.getConfigurationElements("plugin").size();
		Element first = Config.getConfigurationElements("plugin").iterator().next();
		// The element is added to the live configuration document, so it is removed in finally to
		// keep other tests' configuration as it was.
		Node classless = first.getParentNode().appendChild(first.getOwnerDocument().createElement("plugin"));
		try {
			// The element without a class must be skipped, leaving the count unchanged.
			assertEquals(configured, new PluginsController() {}.getPlugins().size());
		} finally {
			classless.getParentNode().removeChild(classless);
		}
	}

	/**
	 * Writes an archive with one entry. ZipOutputStream deflates by default, which gives the
	 * damaged test compressed data to corrupt.
	 */
	static File zip(File f, String entry, byte[] content) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		out.putNextEntry(new ZipEntry(entry));
		out.write(content);
		out.close();
		return f;
	}
}
