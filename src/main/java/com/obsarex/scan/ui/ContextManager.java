/*
 * Keeps one registry of Context objects by id and stores each one's XML state in a file named by
 * that id under contextDir. initContext registers a context and restores any saved file into it
 * straight away. saveContext writes one context back on demand, and an exit listener saves every
 * registered context when the application exits.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.util.XMLSerializer;

import java.io.File;
import java.util.HashMap;

import org.w3c.dom.Document;

public class ContextManager {

    private static ContextManager _instance = null;
    public final static String contextDir = App.baseDir + "/context";

    /**
     * Created lazily on first use; creating it makes the directory and registers the save on exit.
     */
    public static ContextManager getInstance() {
        if (_instance == null) {
            _instance = new ContextManager();
        }
        return _instance;
    }
    private HashMap<String, Context> contexts = new HashMap<String, Context>();

    private ContextManager() {
        if (!new File(contextDir).isDirectory()) {
            new File(contextDir).mkdirs();
        }
        App.getInstance().addExitListener(new App.ExitListener() {

            public void onExit() {
                saveAll();
            }
        });
    }

    public void initContext(Context context) {
        // A second context with the same id replaces the first, so only the later one is saved.
        contexts.put(context.getContextId(), context);
        // Without a saved file, the context keeps its own defaults.
        if (!new File(contextDir + "/" + context.getContextId()).isFile()) {
            return;
        }
        try {
            Document doc = XMLSerializer.getInstance().readDocument(contextDir + "/" + context.getContextId());
            context.restoreState(doc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Context getContext(String id) {
        return contexts.get(id);
    }

    void saveContext(String id) {
        try {
            Document d = getContext(id).saveState();
            // A null state skips writing and leaves any earlier file in place.
            if (d != null) {
                XMLSerializer.getInstance().writeDocument(d, contextDir + "/" + id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void saveAll() {
        for (String id : contexts.keySet()) {
            saveContext(id);
        }
    }
}
