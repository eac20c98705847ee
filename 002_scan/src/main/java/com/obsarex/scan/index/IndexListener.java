package com.obsarex.scan.index;

import com.obsarex.scan.Document;

/**
 * Document listener for index manager
 */
public interface IndexListener {

	/** Document had it's content updated */
	public void documentUpdated(Document document);
	/** Document was removed from the index */
	public void documentRemoved(String docurl);

}
