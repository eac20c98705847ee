/*
 * Installs, upgrades and uninstalls plugins from the Swing UI. Install and upgrade both download
 * the descriptor's remote path to a temporary file through downloadFile, which shows a progress
 * monitor and returns null on failure or cancellation. A downloaded file is opened as a ZipFile
 * and handed to the shared PluginsManager, and a dialog tells the user that the change applies
 * after a restart. Failures are only logged and printed, so callers get no return value or
 * exception.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.util.Config;
import com.obsarex.scan.util.PluginsManager;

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

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;

public class PluginUtils {
	public static void install(String pluginId) {
		// The descriptor overload dereferences the result at once, so the id must resolve to a
		// descriptor.
		install(PluginsManager.getInstance().getPluginDescriptor(pluginId));
	}

	public static void install(PluginsManager.PluginDescriptor plugin) {
		Config.getLogger().info("Installing plugin " + plugin.getPath()+"...");
		File f = downloadFile(plugin.getRemotePath());
		// Null covers both a failed and a cancelled download; downloadFile has already logged
		// which, so nothing more is reported here.
		if (f == null)
			return;

		try {
			// ZipException is a subclass of IOException, so its catch must come first for the
			// invalid-archive message to be logged.
			PluginsManager.getInstance().installPlugin(new ZipFile(f));
			Config.getLogger().info("Installation completed");
			JOptionPane.showMessageDialog(App.getInstance(),"The plugin will be enabled when SCAN is restarted");
		} catch (ZipException ex) {
			Config.getLogger().severe("Invalid ZIP file!\n"+ex.getMessage());
			ex.printStackTrace();
		} catch (IOException ex) {
			Config.getLogger().severe("Error installing plugin!\n"+ex.getMessage());
			ex.printStackTrace();
		}

	}

	public static void upgrade(String pluginId) {
		upgrade(PluginsManager.getInstance().getPluginDescriptor(pluginId));
	}

	public static void upgrade(PluginsManager.PluginDescriptor plugin) {
		Config.getLogger().info("Upgrading plugin to " + plugin.getPath()+"...");
		File f = downloadFile(plugin.getRemotePath());
		if (f == null)
			return;

		try {
			// The archive is opened before uninstalling, so a download that is not a valid ZIP
			// throws here and the installed version is left in place.
			ZipFile zf = new ZipFile(f);
			PluginsManager.getInstance().uninstallPlugin(plugin.getId());
			PluginsManager.getInstance().installPlugin(zf);
			Config.getLogger().info("Upgrading completed");
			JOptionPane.showMessageDialog(App.getInstance(),"New version of the plugin will be enabled when SCAN is restarted");
		} catch (ZipException ex) {
			Config.getLogger().severe("Invalid ZIP file!\n"+ex.getMessage());
			ex.printStackTrace();
		} catch (IOException ex) {
			Config.getLogger().severe("Error installing plugin!\n"+ex.getMessage());
			ex.printStackTrace();
		}

	}

	public static void uninstall(String pluginId) {
		PluginsManager.getInstance().uninstallPlugin(pluginId);
		JOptionPane.showMessageDialog(App.getInstance(),"The plugin will be uninstalled when SCAN is restarted");
	}

	public static void uninstall(PluginsManager.PluginDescriptor plugin) {
		uninstall(plugin.getId());
	}

	private static File downloadFile(String urlString) {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		File file = null;

		try {
			Config.getLogger().info("Download file from " + urlString + " ...");
			URL url = new URL(urlString);
			// Open connection to the URL
			URLConnection connection = url.openConnection();
			// Connect
			connection.connect();
			// getContentLength returns -1 when the server sends no Content-Length; the int is
			// widened to long here.
			long length = connection.getContentLength();
			Config.getLogger().info(length + " bytes");
			file = File.createTempFile("scan-download", "");
			// Open the URL for reading
			ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(App.getInstance(), url.getFile(), connection.getInputStream());
			bis = new BufferedInputStream(pmis);
			bos = new BufferedOutputStream(new FileOutputStream(file));
			ProgressMonitor monitor = pmis.getProgressMonitor();
			monitor.setMinimum (0);
		    monitor.setMaximum ((int) length);
		    // Both delays are zero so the progress dialog appears at once instead of after the
		    // monitor's default waits.
		    monitor.setMillisToDecideToPopup (0);
		    monitor.setMillisToPopup(0);
		    // length / 1024 is integer division before Math.round, so 1500 bytes shows as 1 KBytes
		    // and an unknown length of -1 shows as 0.
		    monitor.setNote("Downloading " + Math.round(length / 1024) + " KBytes from " + url.getHost());

			// i counts bytes copied; the post-increment compares before adding, so a length of 3
			// allows exactly the passes i = 0, 1, 2.
			long i = 0;
			int b;
			// Without a Content-Length (length is -1) the file is read to the end of the stream.
			while (length < 0 || i++ < length) {
				try {
					// read returns -1 at end of stream, which also stops the copy when the server
					// sends fewer bytes than announced.
					if ((b = bis.read()) < 0)
						break;
					bos.write(b);
				} catch (InterruptedIOException ex) {
					Config.getLogger().warning("Plugin installation is cancelled");
					// A null result makes install and upgrade stop; the streams are still closed
					// after the loop.
					file = null;
					break;
				}
			}
			bis.close();
			bos.close();
			if (file != null)
				Config.getLogger().info("Download completed");
		} catch (IOException e) {
			Config.getLogger().severe("Error downloading from " + urlString + "!\n"+e.getMessage());
			e.printStackTrace();
			file = null;
			// streams left open by a failed read or write
			try {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (IOException ex) {
			}
		}

		return file;
	}

}
