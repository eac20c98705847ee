package com.obsarex.scan;

import com.obsarex.scan.impl.RepositoryImpl;
import com.obsarex.scan.providers.ProvidersController;
import com.obsarex.scan.util.DefaultURLFilter;
import com.obsarex.scan.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Files, locations and repositories for the tests, made as the program makes them.
 */
public class Fixtures {
	public static File write(File dir, String name, String content) throws Exception {
		File f = new File(dir, name);
		// Parent folders are made first, so names such as "sub/deep.txt" can be written.
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(content);
		w.close();
		return f;
	}

	/**
	 * A directory location as DirLocationEditor.getLocationInfo makes it with the default filter.
	 */
	public static Location directory(File dir, String exclude, String lang) throws Exception {
		Location l = ProvidersController.getInstance().getProvider("directory").createLocation();
		l.setBaseURI(Util.file2uri(dir));
		l.setTitle(dir.getName());
		l.setURIFilter(new DefaultURLFilter(exclude));
		Hashtable<String, String> props = new Hashtable<String, String>();
		// The property value is the string "true". The tests expect subfolders to be read.
		props.put("recursive", "true");
		l.setProperties(props);
		l.setLanguage(lang);
		return l;
	}

	public static RepositoryImpl repository(File dir) {
		RepositoryImpl rep = new RepositoryImpl(dir.getPath());
		// The repository is initialised before a test gets it; each test closes it itself.
		rep.init();
		return rep;
	}

	/**
	 * The first component of the type inside c, with the text when one is given: a button's or a
	 * field's whole text, or the start of a label's.
	 */
	public static Component find(Container c, Class<?> type, String text) {
		for (Component child : c.getComponents()) {
			// A null text matches any component of the type. Buttons and fields match on their
			// whole text, labels on a prefix. Other types never match once a text is given.
			if (type.isInstance(child) && (text == null
					|| (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
					|| (child instanceof JLabel && ((JLabel) child).getText().startsWith(text))
					|| (child instanceof JTextField && text.equals(((JTextField) child).getText()))))
				return child;
			// The search is depth-first in child order, so a match nested inside an earlier child
			// wins over a later sibling.
			if (child instanceof Container) {
				Component found = find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		// null when nothing under c matches.
		return null;
	}
}
