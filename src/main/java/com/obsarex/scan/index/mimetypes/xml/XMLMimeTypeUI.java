/*
 * Supplies fixed icons for XML files and no configuration panel. It loads the icons once from the
 * same classpath resources as the HTML type and, unlike the HTML UI, registers no runner.
 */
package com.obsarex.scan.index.mimetypes.xml;

import com.obsarex.scan.index.mimetypes.MimeTypeUI;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class XMLMimeTypeUI implements MimeTypeUI
{
	ImageIcon _large = null;
	ImageIcon _medium = null;
	ImageIcon _small = null;

	public XMLMimeTypeUI()
	{
		_large = new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/mimetypes/html_large.png"));
		_medium = new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/mimetypes/html_medium.png"));
		_small = new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/mimetypes/html_small.png"));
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
