/*
 * Drives QueryPanel rule rows through their fields and buttons, recording each panelChanged and
 * searchEnabled call in order, and checks the query built from them. A Query loaded with setQuery
 * must come out of the editing unchanged. A QueryDialog made for three rules must be taller than
 * one made for one rule, with each row on one line inside the panel.
 */
package com.obsarex.scan.ui.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obsarex.scan.Property;
import com.obsarex.scan.query.Query;
import com.obsarex.scan.query.Query.Condition;

import java.awt.Component;
import java.util.Vector;

import org.junit.Test;

/**
 * The rule rows of New advanced search... and Edit search query... (QueryDialog with QueryPanel).
 */
public class QueryPanelTest {
	@Test
	public void searchIsEnabledOnlyWhileEveryRuleIsValid() {
		QueryPanel p = new QueryPanel();
		final Vector<String> events = new Vector<String>();
		// Events are logged as "changed" for panelChanged and "true" or "false" for searchEnabled,
		// so the asserts can read the last one or two.
		p.addChangeListener(new QueryPanel.ChangeListener() {
			public void panelChanged() {
				events.add("changed");
			}

			public void searchEnabled(boolean enabled) {
				events.add("" + enabled);
			}
		});
		p.rows.get(0).valueField.setText("apples");
		assertEquals("true", events.lastElement());
		// The added row is empty, so the panel reports a change and then disables search.
		p.rows.get(0).addB.doClick();
		assertEquals("[changed, false]", events.subList(events.size() - 2, events.size()).toString());
		QueryPanel.Row date = p.rows.get(1);
		// Date row: "abc" keeps search disabled, "2005-03-15" enables it.
		date.propCB.setSelectedItem(Property.DATE_CREATED);
		date.valueField.setText("abc");
		assertEquals("false", events.lastElement());
		date.valueField.setText("2005-03-15");
		assertEquals("true", events.lastElement());
		// The row is emptied and removed; only "apples" remains, so search is enabled again and
		// the query is text:(apples).
		date.valueField.setText("");
		date.removeB.doClick();
		assertEquals("[changed, true]", events.subList(events.size() - 2, events.size()).toString());
		assertEquals("text:(apples)", p.getQuery().getLuceneQuery());
	}

	@Test
	public void editingASavedSearchLeavesItAsItWas() {
		Query saved = new Query(Property.TEXT, Condition.CONTAINS, "apples");
		saved.or(new Query(Property.TITLE, Condition.CONTAINS, "cars"));
		String before = saved.getLuceneQuery();
		QueryPanel p = new QueryPanel();
		// The panel works on rows of its own: after removing the first rule and editing the
		// second, getQuery gives title:(bikes), while the saved query's Lucene string equals the
		// one taken before.
		p.setQuery(saved);
		p.rows.get(1).valueField.setText("bikes");
		p.rows.get(0).removeB.doClick();
		assertEquals("title:(bikes)", p.getQuery().getLuceneQuery());
		assertEquals(before, saved.getLuceneQuery());
	}

	@Test
	public void rowsKeepToOneLineAndTheDialogGrowsWithThem() {
		Query rules = new Query(Property.TEXT, Condition.DOES_NOT_CONTAIN_PHRASE, "apples grow");
		// Built before rules.and and rules.or, so this dialog shows one rule and the next one
		// three.
		QueryDialog one = new QueryDialog(null, rules, null);
		rules.and(new Query(Property.AUTHOR, Condition.EQUALS_TO, "Bob Jones"));
		rules.or(new Query(Property.DATE_CREATED, Condition.AFTER, "2009-01-01"));
		QueryDialog three = new QueryDialog(null, rules, null);
		assertTrue(three.getHeight() > one.getHeight());
		for (Component c : three.getContentPane().getComponents())
			if (c instanceof QueryPanel)
				for (QueryPanel.Row r : ((QueryPanel) c).rows) {
					// Combo box and remove button on the same y mean the row stays on one line;
					// each row's bottom must lie within the panel's height.
					assertEquals(r.propCB.getY(), r.removeB.getY());
					assertTrue(r.getY() + r.getHeight() <= c.getHeight());
				}
	}
}
