/*
 * Supplies the Swing actions for directory locations: one shared "Add directory..." action and a
 * new edit action for each location asked for. Both open a DirLocationEditor, return early if it
 * was cancelled, and otherwise take the location from getLocationInfo. Adding hands the location
 * to the repository on a new thread, while editing updates it on the calling thread.
 * setActionsEnabled toggles only the add action.
 */
package com.obsarex.scan.ui.providers.directory;

import com.obsarex.scan.Location;
import com.obsarex.scan.providers.Provider;
import com.obsarex.scan.providers.ProviderUI;
import com.obsarex.scan.ui.App;
import com.obsarex.scan.util.Config;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class DirProviderUI implements ProviderUI
{
    Provider _prov = null;
    ImageIcon _icon = null;
    Action addAction = null;
    
    public DirProviderUI(Provider prov) {
        _prov = prov;
        // Loaded from the classpath and reused as both the provider icon and the add action's
        // icon.
        _icon = new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/providers/directory/icon.png"));
        addAction = new AbstractAction("Add directory...", _icon) {
			private static final long serialVersionUID = 6625192303223599148L;

			public void actionPerformed(ActionEvent ev) {                    
                DirLocationEditor dlg = new DirLocationEditor(App.getInstance(), _prov);
                dlg.setTitle("Add new directory location");
                dlg.setVisible(true);
                
                // The modal dialog has closed here; a cancelled dialog creates nothing.
                if (dlg.CANCELLED) return;
                try {
                    // Final so the background thread's anonymous class can capture it.
                    final Location l = dlg.getLocationInfo();
                    // adding may scan the directory, so keep it off the UI thread
                    Thread t = new Thread() { public void run() { App.getRepository().addLocation(l); } };
                    t.start();
                } catch (Exception e) {
                    Config.getLogger().severe("Cannot create location!\n" + e.getMessage());
                    e.printStackTrace();
                }
            }
        };
    }
    
    public ImageIcon getIcon() { return _icon; }
    public Provider getProvider() { return _prov; }

    public Action getNewLocationAction() { return addAction; }

    public Action getEditLocationAction(final Location loc) {
        return new AbstractAction() {
			private static final long serialVersionUID = 4947983554562320637L;

			public void actionPerformed(ActionEvent ev) {                    
                // The editor locks the path and recursion fields for an existing location.
                DirLocationEditor dlg = new DirLocationEditor(App.getInstance(), loc);
                dlg.setTitle("Edit directory location");
                dlg.setVisible(true);
                
                if (dlg.CANCELLED) return;
                try {
                    Location l = dlg.getLocationInfo();
                    // Runs on the thread that fired the action, unlike the add path.
                    App.getRepository().updateLocationInfo(l);
                } catch (Exception e) {
                    Config.getLogger().severe("Cannot change location properties!\n" + e.toString());
                    e.printStackTrace();
                } 
            }};
    }
    
    public void setActionsEnabled(boolean enable) {
        // Edit actions are created fresh per call and are not affected.
        addAction.setEnabled(enable);
    }
}
