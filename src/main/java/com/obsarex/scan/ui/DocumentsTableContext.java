/*
 * Saves and restores a DocumentsTable's shown columns, their widths, the sort property, the
 * direction and the view mode as a small XML document under a table element carrying the context
 * id. The constructor registers the context through ContextManager.initContext. restoreState
 * writes the table's fields directly, then refreshes the table and rebuilds its three menus.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.Property;

import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DocumentsTableContext implements Context {

	DocumentsTable _table = null;
	String _contextId = null;

	public DocumentsTableContext(DocumentsTable table, String contextId) {
		_table = table;
		_contextId = contextId;
		ContextManager.getInstance().initContext(this);
	}

	public String getContextId() {
		return _contextId;
	}

	public void contextUpdated() {
	}

	public org.w3c.dom.Document saveState() throws Exception {

		org.w3c.dom.Document _doc = null;
		Element _root = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		_doc = db.newDocument();
		_root = _doc.createElement("table");
		_root.setAttribute("id", getContextId());
		_doc.appendChild(_root);

		if (_table.getSortedBy() != null)
			_root.setAttribute("sortedBy", _table.getSortedBy().getName());

		_root.setAttribute("sortedAsc", _table.isSortAscending() ? "true"
				: "false");
		_root.setAttribute("viewmode", Integer.toString(_table.getViewMode()));

		// Columns are written in the order of columns, each with the width at the same index in
		// colWidth.
		for (int i = 0; i < _table.columns.size(); i++) {
			Property p = _table.columns.get(i);
			Element el = _doc.createElement("column");
			el.setAttribute("property", p.getName());
			el.setAttribute("width", _table.colWidth.get(i).toString());
			_root.appendChild(el);
		}

		return _doc;
	}

	public void restoreState(org.w3c.dom.Document doc) throws Exception {

		Element _root = null;

		_root = doc.getDocumentElement();
		NodeList nl = _root.getElementsByTagName("column");

		// Fresh vectors replace the old ones, so the XML order becomes both the property and the
		// width order; a missing or non-numeric width or viewmode throws NumberFormatException out
		// of restoreState.
		_table.columns = new Vector<Property>();
		_table.colWidth = new Vector<Integer>();
		for (int i = 0; i < nl.getLength(); i++) {
			Element el = (Element) nl.item(i);
			Property p = Property.getPropertyByName(el
					.getAttribute("property"));
			_table.columns.add(p);
			_table.colWidth.add(new Integer(el.getAttribute("width")));
		}

		String sortPropName = _root.getAttribute("sortedBy");
		_table.sortedAsc = _root.getAttribute("sortedAsc").equals("true");

		// An absent sortedBy attribute reads as an empty string, so the table's current sort
		// property is kept rather than cleared.
		if (sortPropName.length() > 0) {
			_table.sortedBy = Property.getPropertyByName(sortPropName);
		}

		_table.viewMode = new Integer(_root.getAttribute("viewmode"))
				.intValue();

		// update rebuilds the columns in the restored mode before the menus are rebuilt from the
		// new state.
		_table.update();
		_table.initColumnsMenu();
		_table.initSortMenu();
		_table.initViewModeMenu();

	}
}
