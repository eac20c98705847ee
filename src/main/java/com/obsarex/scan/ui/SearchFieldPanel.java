/*
 * A search bar panel: a text field with a history popup, a search button, and an options button
 * whose popup menu holds one checked item per searchable property. Pressing Enter or the search
 * button records the text in the history and fires a "querystring" property change carrying the
 * query built from the text and the checked properties. As a Context, it saves the checked
 * property names to an XML document and restores them from one. getLanguage picks the configured
 * language or detects it from the typed text.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.Property;
import com.obsarex.scan.index.analysis.LanguageDetector;
import com.obsarex.scan.util.Config;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The panel displayed next to the search box. It displays all properties that
 * can be searched. The user can select the properties to search in using a
 * popup menu.
 */
public class SearchFieldPanel extends JPanel implements Context{
	/**
	 * Created in the constructor after initComponents, because it attaches itself to searchField.
	 */
	TextFieldHistoryPopup tfh = null;
	/**
	 * Stays null until setTextFieldContext is called.
	 */
	TextFieldContext tfc=null;
	/** Creates new form SearchFieldPanel */
	public SearchFieldPanel() {

		// Must run first: the listeners below, the history popup and initPropsMenu all use the
		// components it creates.
		initComponents();
		// Enter in the field takes the same path as clicking the search button.
		searchField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				searchBActionPerformed(e);
			}
		});
		searchField.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e){
				// Selecting the old text on focus lets new typing replace it; an empty field is
				// left as is.
				if (searchField.getText().trim().length() > 0)
					searchField.selectAll();
			}
			public void focusLost(FocusEvent e){
			}
		});
		tfh = new TextFieldHistoryPopup(searchField,App.getInstance());
		initPropsMenu();
	}

	void initPropsMenu() {
		for (Property p : Property.getAllProperties()) {
			if (!p.isSearchable())
				continue;

			// search all fields by default
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(p.getLabel());
			item.setSelected(true);
			// The menu shows the label, but the property name is kept here; getQueryString,
			// saveState and restoreState read it back under the key "property".
			item.putClientProperty("property", p.getName());
			propsMenu.add(item);
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {
		
		propsMenu = new JPopupMenu();
		searchField = new JTextField();
		searchB = new ToolBarButton();
		optionsB = new ToolBarButton();

		propsMenu.setInvoker(optionsB);

		setOpaque(false);

		searchB.setIcon(new ImageIcon(getClass().getResource(
				"/com/obsarex/scan/ui/resources/icons/search.png")));
		searchB.setToolTipText("Search");
		searchB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				searchBActionPerformed(evt);
			}
		});

		// The popup also opens on the platform's popup trigger; a plain click is handled by
		// optionsBActionPerformed.
		optionsB.setComponentPopupMenu(propsMenu);

		optionsB.setIcon(new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/searchoptions.png")));
		optionsB.setToolTipText("Search in");
		optionsB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				optionsBActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.add(optionsB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(searchField, GroupLayout.DEFAULT_SIZE, 195, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(searchB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createParallelGroup(GroupLayout.BASELINE)
				.add(searchB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(optionsB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(searchField, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
		);
	}// </editor-fold>

	private void optionsBActionPerformed(ActionEvent evt) {
		// Toggles the menu and places it at the button's lower-left corner in screen coordinates.
		propsMenu.setVisible(!propsMenu.isVisible());
		propsMenu.setLocation(optionsB.getLocationOnScreen().x, optionsB.getLocationOnScreen().y + optionsB.getHeight());
	}

	public String getQueryString() {
		String s = searchField.getText().trim();
		if (s.length() == 0)
			return "";
		// Any colon is taken as a field query typed by the user, so the text is returned unchanged
		// and the checked properties are ignored.
		if (s.contains(":")) {
			// no need to create subqueries for fields
			return s;
		}

		// With text foo bar and properties named title and body checked, the result is "title:(foo
		// bar) body:(foo bar) " with a trailing space; with nothing checked it is "".
		s = "(" + s + ")";

		StringBuilder sb = new StringBuilder(100);
		for (int i = 0; i < propsMenu.getComponentCount(); i++) {
			Component c = propsMenu.getComponent(i);
			// Only checkbox items carry the "property" client value.
			if (c instanceof JCheckBoxMenuItem) {
				JCheckBoxMenuItem item = (JCheckBoxMenuItem) c;
				if (item.isSelected()) {
					sb.append(item.getClientProperty("property").toString());
					sb.append(':');
					sb.append(s);
					sb.append(' ');
				}
			}
		}

		return sb.toString();

	}

	/**
	 * Return the default language code, or the language detected in the
	 * search string when the default is set to "auto".
	 */
	public String getLanguage() {
		String lang = Config.getDefaultLanguage();
		String s = searchField.getText().trim();
		// Detection runs only when the default is "auto" and there is text; empty text returns
		// "auto" itself.
		if(lang.equals("auto")&&s.length()>0){
			lang = LanguageDetector.detectLanguage(s);
		}
		return lang;
	}

	private void searchBActionPerformed(ActionEvent evt) {
		// The history stores the typed text, not the expanded query, so hints show what the user
		// entered.
		tfh.addValue(searchField.getText().trim());
		String q = getQueryString();
		// A property change is not fired when old and new values are equal and non-null, so an
		// empty query "" sends no event.
		firePropertyChange("querystring", "", q);
	}

	// Variables declaration
	private com.obsarex.scan.ui.ToolBarButton optionsB;

	private javax.swing.JPopupMenu propsMenu;

	public com.obsarex.scan.ui.ToolBarButton searchB;

	public javax.swing.JTextField searchField;

	// End of variables declaration
	public TextFieldHistoryPopup getSearchFieldHistoryPopup(){
		return tfh;
	}
	public TextFieldContext getTextFieldContext(){return tfc;}
	public void setTextFieldContext(String name){
		// Replaces any earlier context with one that wraps the history popup under the given name.
		tfc=new TextFieldContext(tfh,name);
	}
	String _contextId=null;
	public void setContextId(String ctid){_contextId=ctid;}
	public void contextUpdated(){}
	public String getContextId() {return _contextId;}

	/**
	 * Collects the name attribute of every "property" element in the document; if there are none,
	 * the current checks are kept, otherwise each item is checked only if its name was listed, and
	 * unknown names are ignored.
	 */
	public void restoreState(Document d) throws Exception{
		NodeList nl = d.getElementsByTagName("property");
		Set<String> props = new HashSet<String>();
		for(int i=0;i<nl.getLength();i++){
			Element el = (Element)nl.item(i);
			props.add(el.getAttribute("name"));
		}
		if(props.size() == 0) return;
		for (int i = 0; i < propsMenu.getComponentCount(); i++) {
			Component c = propsMenu.getComponent(i);
			if (c instanceof JCheckBoxMenuItem) {
				JCheckBoxMenuItem item = (JCheckBoxMenuItem) c;
				item.setSelected(props.contains(item.getClientProperty("property").toString()));
			}
		}
	}
	public Document saveState() throws Exception{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();
		Element root = doc.createElement("SearchProperties");
		// The root carries the id set through setContextId.
		root.setAttribute("id",_contextId);
		doc.appendChild(root);
		// Only checked items are written, so saving with nothing checked gives a document that
		// restoreState treats as empty and leaves the current checks as they are.
		for (int i = 0; i < propsMenu.getComponentCount(); i++) {
			Component c = propsMenu.getComponent(i);
			if (c instanceof JCheckBoxMenuItem) {
				JCheckBoxMenuItem item = (JCheckBoxMenuItem) c;
				if(item.isSelected()){
					String pname = item.getClientProperty("property").toString();
					Element el = doc.createElement("property");
					el.setAttribute("name",pname);
					root.appendChild(el);
				}
			}
		}
		return doc;
	}

}
