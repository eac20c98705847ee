/*
 * Supplies three sizes of HTML icon and no configuration panel. Building it also registers the
 * browser runner for text/html when no runner exists yet.
 */
package com.obsarex.scan.index.mimetypes.html;

import com.obsarex.scan.index.mimetypes.MimeTypeUI;
import com.obsarex.scan.util.BrowserRunner;
import com.obsarex.scan.util.ProgramManager;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class HTMLMimeTypeUI implements MimeTypeUI
{
	ImageIcon _large = null;
	ImageIcon _medium = null;
	ImageIcon _small = null;

	public HTMLMimeTypeUI()
	{
		// Each icon comes from a fixed resource path and is created once here, so the getters
		// return the same instances.
		_large = new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/mimetypes/html_large.png"));
		_medium = new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/mimetypes/html_medium.png"));
		_small = new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/mimetypes/html_small.png"));
		// default to the browser runner if none is defined and a browser was found
		if (ProgramManager.getInstance().getDefaultRunner("text/html") == null
				&& BrowserRunner.getInstance().getExecutable() != null)
		{
			ProgramManager.getInstance().addRunner("text/html", BrowserRunner.getInstance(), true);
		}
	}

	public ImageIcon getLargeIcon()
	{
		return _large;
	}

	public ImageIcon getMediumIcon()
	{
		return _medium;
	}

	public ImageIcon getSmallIcon()
	{
		return _small;
	}

	public JPanel getConfigurationPanel()
	{
		// no additional parameters to configure
		return null;
	}
}
