/*
 * Callbacks for changes to documents; removal passes the location string and its Location instead
 * of a Document.
 */
package com.obsarex.scan.util;

import com.obsarex.scan.Document;
import com.obsarex.scan.Location;

public interface DocumentListener {
	public void documentAdded(Document doc);

	public void documentUpdated(Document doc);

	public void documentEdited(Document doc);

	public void documentTagsChanged(Document doc);

	public void documentRemoved(String location, Location loc);
}
