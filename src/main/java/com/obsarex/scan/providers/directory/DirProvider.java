/*
 * Provider with the fixed id directory, which hands out a new DirLocation for each createLocation
 * call and keeps a single UI instance that is built with the provider itself.
 */
package com.obsarex.scan.providers.directory;

import com.obsarex.scan.Location;
import com.obsarex.scan.providers.Provider;
import com.obsarex.scan.providers.ProviderUI;
import com.obsarex.scan.ui.providers.directory.DirProviderUI;

public class DirProvider implements Provider
{
  ProviderUI _ui = new DirProviderUI(this);
  
  @Override
  public Location createLocation() throws Exception
  {
    return new DirLocation(this);
  }

  @Override
  public String getId()
  {
    return "directory";
  }

  @Override
  public ProviderUI getProviderUI()
  {
    return _ui;
  }

  @Override
  public String getTitle()
  {
    return "Directory";
  }
}
