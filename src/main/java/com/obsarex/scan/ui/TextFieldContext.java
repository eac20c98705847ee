/*
 * Persists a history popup's values as named state: the constructor registers this object with the
 * shared ContextManager, saveState writes each value as an item element under a root carrying the
 * id, and restoreState rebuilds the popup's set and list from those elements.
 */
package com.obsarex.scan.ui;

import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TextFieldContext implements Context {
	public TextFieldContext(TextFieldHistoryPopup popup, String contextId) {
		_popup = popup;
		_contextId = contextId;
		/* Register context */
		final ContextManager cm = ContextManager.getInstance();
		// The id and popup are already set here, so the manager receives a complete object.
		cm.initContext(TextFieldContext.this);
	}

	TextFieldHistoryPopup _popup = null;
	String _contextId = null;

	public String getContextId() {
		return _contextId;
	}

	public void contextUpdated() {
	}

	public Document saveState() throws ParserConfigurationException {
		Document doc = DocumentBuilderFactory
				.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("TextFieldContext");
		root.setAttribute("id", _contextId);
		doc.appendChild(root);
		for(String item : _popup._values) {
			Element el = doc.createElement("item");
			el.setTextContent(item);
			root.appendChild(el);
		}
		return doc;
	}

	public void restoreState(Document d) throws Exception {
		// Collects item elements at any depth; duplicate texts collapse in the new sorted set.
		NodeList nl = d.getElementsByTagName("item");
		_popup._values = new TreeSet<String>();
		for(int i = 0; i < nl.getLength(); i++) {
			Element el = (Element)nl.item(i);
			_popup._values.add(el.getTextContent());
		}
		_popup.list.setListData(_popup._values.toArray());
	}
}
