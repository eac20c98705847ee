/*
 * Lets ContextManager save and restore a component's state as XML, keyed by its id.
 */
package com.obsarex.scan.ui;

import org.w3c.dom.Document;

public interface Context {
    public String getContextId();
    public void contextUpdated();
    public Document saveState() throws Exception;
    public void restoreState(Document doc) throws Exception;
}
