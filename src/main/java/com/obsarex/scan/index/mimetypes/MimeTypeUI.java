package com.obsarex.scan.index.mimetypes;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Icons and an optional configuration panel for a mime type in the application UI.
 */
public interface MimeTypeUI {
  /**
   * Returns panel which can be used for configuration of plugin
   * in application UI
   * @return configuration panel
   */
  public JPanel getConfigurationPanel();
  public ImageIcon getLargeIcon();
  public ImageIcon getMediumIcon();
  public ImageIcon getSmallIcon();
}
