/*
 * Supplies plain-text icons in three sizes, loaded from class-path resources when the object is
 * built, and gives null for the configuration panel.
 */
package com.obsarex.scan.index.mimetypes;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class DefaultMimeTypeUI implements MimeTypeUI{
  
  ImageIcon _large = null;
  ImageIcon _medium = null;
  ImageIcon _small = null;
  
  public DefaultMimeTypeUI(){
    _large = new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/mimetypes/txt_large.png"));
    _medium = new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/mimetypes/txt_medium.png"));
    _small = new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/mimetypes/txt_small.png"));
  }

  public ImageIcon getLargeIcon() {
    return _large;
  }
  public ImageIcon getMediumIcon() {
    return _medium;
  }
  public ImageIcon getSmallIcon() {
    return _small;
  }

  public JPanel getConfigurationPanel() {
    return null;
  }
  
}
