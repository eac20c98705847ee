package com.obsarex.scan.index;

import com.obsarex.scan.Document;

/**
 * An object that wants to know about the indexing of the documents should
 * implement this interface.
 */
public interface IndexListener {

    /** Indicates that the document is newly-added document */
    void documentAdded(Document document);

    /** Indicates that the document was retrieved from external location and indexed */
    void documentUpdated(Document document);

    /** Indicates that the document is edited through SCAN web interface and indexed */
    void documentEdited(Document document);

    /** Indicates that the document was removed from index */
    void documentRemoved(String uri, String group);
}
