/*
 * Keeps its list of Row objects in step with its own children, so entry i of rows is always
 * component i; addRow and the remove handler change both together. setQuery lays out a Query tree
 * as rows, depth first. getQuery builds a query whose root is the first row, with each later row
 * attached to that root by its and/or box. Every edit goes through fireChanged, which refreshes
 * the row controls, checks that all values are filled and that dates parse, and tells listeners
 * whether search is allowed.
 */
package com.obsarex.scan.ui.query;

import com.obsarex.scan.Property;
import com.obsarex.scan.query.Query;
import com.obsarex.scan.query.Query.Condition;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Edits a query as a column of rules. The first row is the root query; every later row is added
 * to it as an AND or OR subquery.
 */
public class QueryPanel extends JPanel {

	private static final long serialVersionUID = 3263985093547561204L;

	/**
	 * panelChanged fires only when rows are added or removed. searchEnabled fires on every change,
	 * carrying the validity result.
	 */
	public interface ChangeListener {
		void panelChanged();

		void searchEnabled(boolean enabled);
	}

	static final Condition[] TEXT_CONDS = { Condition.CONTAINS, Condition.DOES_NOT_CONTAIN,
			Condition.CONTAINS_PHRASE, Condition.DOES_NOT_CONTAIN_PHRASE };
	static final Condition[] EQUAL_CONDS = { Condition.EQUALS_TO, Condition.DOES_NOT_EQUAL_TO };
	static final Condition[] DATE_CONDS = { Condition.EQUALS_TO, Condition.AFTER, Condition.BEFORE };

	Vector<Property> props = new Vector<Property>();
	Vector<Row> rows = new Vector<Row>();
	Vector<ChangeListener> listeners = new Vector<ChangeListener>();

	public QueryPanel() {
		// Only searchable or date properties are offered, sorted by label; this vector becomes the
		// data of every row's property box.
		for (Property p : Property.getAllProperties())
			if (p.isSearchable() || p.getType() == Property.TYPE_DATE)
				props.add(p);
		Collections.sort(props, new Comparator<Property>() {
			public int compare(Property a, Property b) {
				return a.getLabel().compareTo(b.getLabel());
			}
		});
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		// Starts with one blank row.
		setQuery(null);
	}

	public void addChangeListener(QueryPanel.ChangeListener l) {
		listeners.add(l);
	}

	public void setQuery(Query q) {
		removeAll();
		rows.clear();
		if (q == null)
			addRow(new Query(), false, 0);
		else
			addRows(q, false);
		fireChanged(true);
	}

	/** Adds q and, depth first, all its subqueries as rows. */
	private void addRows(Query q, boolean or) {
		// Appending at rows.size() lays out the rows in visit order. For example, a root with AND
		// children A and B and an OR child C gives root, A and A's subqueries, B and its
		// subqueries, then C and its subqueries.
		addRow(q, or, rows.size());
		for (Query sq : q.getAndSubqueries())
			addRows(sq, false);
		for (Query sq : q.getOrSubqueries())
			addRows(sq, true);
	}

	public Query getQuery() {
		// At least one row always exists, because removeB is disabled while only one remains.
		Query root = rows.get(0).toQuery();
		for (int i = 1; i < rows.size(); i++) {
			Row r = rows.get(i);
			// Row 0's hidden box is never read. Each later row is attached to the root alone, so
			// the result is one level deep.
			if (r.boolCB.getSelectedItem().equals("or"))
				root.or(r.toQuery());
			else
				root.and(r.toQuery());
		}
		return root;
	}

	private void addRow(Query q, boolean or, int index) {
		Row r = new Row(q, or);
		rows.add(index, r);
		add(r, index);
	}

	private void fireChanged(boolean rowsChanged) {
		boolean valid = true;
		for (int i = 0; i < rows.size(); i++) {
			Row r = rows.get(i);
			// Later rows show the and/or box. Row 0 shows a spacer of the same size instead, so
			// the columns line up.
			r.boolCB.setVisible(i > 0);
			r.spacer.setVisible(i == 0);
			r.removeB.setEnabled(rows.size() > 1);
			String v = r.valueField.getText();
			// A blank value, or a date value that Query.parseDate rejects, disables search. For
			// example, rows "Title contains x" and "Date after abc" give false.
			if (v.trim().length() == 0
					|| (r.getProperty().getType() == Property.TYPE_DATE && Query.parseDate(v) == null))
				valid = false;
		}
		// Only added or removed rows need a new layout; value edits are just re-checked.
		if (rowsChanged) {
			revalidate();
			repaint();
		}
		for (ChangeListener l : listeners) {
			if (rowsChanged)
				l.panelChanged();
			l.searchEnabled(valid);
		}
	}

	class Row extends JPanel {

		private static final long serialVersionUID = -2712931526430955375L;

		JComboBox boolCB = new JComboBox(new String[] { "and", "or" });
		Component spacer = Box.createRigidArea(boolCB.getPreferredSize());
		JComboBox propCB = new JComboBox(props);
		JComboBox condCB = new JComboBox();
		JTextField valueField = new JTextField(15);
		JButton addB = new JButton("+");
		JButton removeB = new JButton("-");

		Row(Query q, boolean or) {
			setLayout(new FlowLayout(FlowLayout.LEFT));
			// The prototype fixes the box's width, so swapping condition models does not resize
			// it.
			condCB.setPrototypeDisplayValue(Condition.DOES_NOT_CONTAIN_PHRASE);
			boolCB.setSelectedItem(or ? "or" : "and");
			propCB.setSelectedItem(q.getProperty());
			// updateConditions has to run after the property is set and before the condition, or
			// the condition might not be in the model.
			updateConditions();
			condCB.setSelectedItem(q.getCondition());
			// The query's value must be non-null, and this includes a fresh Query().
			valueField.setText(q.getValue().toString());
			add(boolCB);
			add(spacer);
			add(propCB);
			add(condCB);
			add(valueField);
			add(addB);
			add(removeB);

			propCB.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					updateConditions();
					fireChanged(false);
				}
			});
			valueField.getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					fireChanged(false);
				}

				public void removeUpdate(DocumentEvent e) {
					fireChanged(false);
				}

				// Attribute changes leave the text as it was, so there is nothing to re-check.
				public void changedUpdate(DocumentEvent e) {
				}
			});
			addB.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					addBActionPerformed(evt);
				}
			});
			removeB.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					removeBActionPerformed(evt);
				}
			});
		}

		/** Keeps the row on one line: QueryDialog sizes the panel from its minimum size. */
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		Property getProperty() {
			return (Property) propCB.getSelectedItem();
		}

		/** Fills the condition list for the selected property, keeping the condition if it fits. */
		void updateConditions() {
			Object sel = condCB.getSelectedItem();
			Property p = getProperty();
			if (p.getType() == Property.TYPE_DATE)
				condCB.setModel(new DefaultComboBoxModel(DATE_CONDS));
			else if (p.isTokenizable())
				condCB.setModel(new DefaultComboBoxModel(TEXT_CONDS));
			else
				condCB.setModel(new DefaultComboBoxModel(EQUAL_CONDS));
			// A non-editable box ignores an item that is not in its model, so the first entry
			// stays selected. For example, CONTAINS switched to a date property becomes EQUALS_TO,
			// while EQUALS_TO is kept.
			if (sel != null)
				condCB.setSelectedItem(sel);
		}

		Query toQuery() {
			return new Query(getProperty(), (Condition) condCB.getSelectedItem(), valueField.getText());
		}

		private void addBActionPerformed(java.awt.event.ActionEvent evt) {
			// Inserts a blank "and" row directly below this one.
			addRow(new Query(), false, rows.indexOf(this) + 1);
			fireChanged(true);
		}

		private void removeBActionPerformed(java.awt.event.ActionEvent evt) {
			// The row is removed from both rows and the panel, so their indices stay aligned.
			rows.remove(this);
			QueryPanel.this.remove(this);
			fireChanged(true);
		}
	}
}
