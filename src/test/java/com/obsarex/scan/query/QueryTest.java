package com.obsarex.scan.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obsarex.scan.Property;
import com.obsarex.scan.query.Query.Condition;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.lucene.document.DateTools;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The date rules of an advanced search, and a saved search as SearchPanel keeps it in the
 * savedsearches context.
 */
public class QueryTest {
	/**
	 * Applies to the whole class, so day strings and parsed dates agree.
	 */
	@BeforeClass
	public static void utc() {
		// Dates are days of DateTools, which counts in GMT.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@Test
	public void dateRulesTakeTheDayAsTyped() {
		assertEquals("20050315", DateTools.dateToString(Query.parseDate("20050315"), DateTools.Resolution.DAY));
		assertEquals("20050315", DateTools.dateToString(Query.parseDate("2005-03-15"), DateTools.Resolution.DAY));
		// Text that is no date gives null.
		assertNull(Query.parseDate("abc"));
		// the user's own short form comes before other locales' calendars
		Locale.setDefault(Locale.US);
		// In the US form the month comes first: 7/1/12 is 1 July 2012.
		assertEquals("20120701", DateTools.dateToString(Query.parseDate("7/1/12"), DateTools.Resolution.DAY));

		// The trailing wildcard makes an equals match any stored time on that day.
		assertEquals("date:(20050315*)", new Query(Property.DATE_CREATED, Condition.EQUALS_TO, "2005-03-15").getLuceneQuery());
		// Before runs from the first day of 1970 through the whole of the given day.
		assertEquals("date:([19700101 TO 20050315*])", new Query(Property.DATE_CREATED, Condition.BEFORE, "2005-03-15").getLuceneQuery());
		// Taken before the query is built, so an upper bound of now is at or after it.
		String now = DateTools.dateToString(new Date(), DateTools.Resolution.MILLISECOND);
		String after = new Query(Property.DATE_CREATED, Condition.AFTER, "2012-01-01").getLuceneQuery();
		assertTrue(after, after.startsWith("date:([20120101* TO "));
		// the upper bound is a stored time of now, not today's day, which sorts before it
		assertTrue(after, after.substring(20, after.length() - 2).compareTo(now) >= 0);
	}

	@Test
	public void savedSearchComesBackFromItsXml() throws Exception {
		// The language is set on the first condition; the round trip has to keep it.
		Query q = new Query(Property.AUTHOR, Condition.EQUALS_TO, "Bob Jones", "de");
		q.and(new Query(Property.TEXT, Condition.CONTAINS_PHRASE, "red car"));
		q.or(new Query(Property.DATE_CREATED, Condition.BEFORE, "2009-01-01"));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element item = doc.createElement("item");
		doc.appendChild(item);
		q.toXML(item);

		// toXML appended one element under item; fromXML reads it back.
		Query back = new Query().fromXML((Element) item.getFirstChild());
		assertEquals(q.getLuceneQuery(), back.getLuceneQuery());
		assertEquals("de", back.getLanguage());
	}
}
