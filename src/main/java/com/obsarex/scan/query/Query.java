package com.obsarex.scan.query;

import com.obsarex.scan.Property;
import com.obsarex.scan.util.Config;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.document.DateTools;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents a general query.
 * Each Query contains a property, a condition and a value.
 * A query can have AND and OR subqueries, which also should be Query object instances.  
 */
public class Query {

	/**
	 * A single condition on one property. Subqueries hang off it as AND and OR sets.
	 */
	Property _field;
	Condition _condition;
	Object _value;
	/**
	 * Query does not override equals, so these sets hold instances by identity. Adding the same
	 * instance twice has no effect.
	 */
	protected Set<Query> andQueries = new HashSet<Query>(); 
	protected Set<Query> orQueries = new HashSet<Query>();
	String _lang = null;
	
	public Query(){
		this(Property.TEXT, Condition.CONTAINS, "");		
	}
	
	/**
	 * Object value is used, as in some cases, 
	 * this field could contain numeric data. 
	 */
	public Query(Property field, Condition condition, Object value) {
		this(field, condition, value, Config.getDefaultLanguage());
	}

	public Query(Property field, Condition condition, Object value, String lang) {
		_field = field;
		_condition = condition;
		_lang = lang;
		_value = value;
	}
	
	/**
	 * Builds a String representation of the query
	 * that can be parsed by Lucene's QueryParser.
	 * Subqueries are joined with AND / OR.
	 * @return The query (parseable by Lucene QueryParser)
	 */
	public String getLuceneQuery(){
		String val = escapeChars(_value.toString());

		//if we're dealing with a date, then handle appropriately
		//this transformation is internal; the original date string
		//stays as it is as or value
		if (_field.getType() == Property.TYPE_DATE) { // date property
			// DAY resolution gives eight digits, e.g. "20090105", and "*" is appended so the term
			// also matches longer stored forms.
			String d = DateTools.dateToString(parseDate(_value.toString()), DateTools.Resolution.DAY) + "*";
			if (_condition.equals(Condition.BEFORE))
				val = "[19700101 TO " + d + "]";
			else if (_condition.equals(Condition.AFTER)){
				val = "[" + d + " TO " + DateTools.dateToString(new Date(), DateTools.Resolution.MILLISECOND) + "]";
			} else { //date 'equals' or 'contains'
				val = d;
			}
		}

		if (_condition.equals(Condition.CONTAINS_PHRASE) || 
			_condition.equals(Condition.DOES_NOT_CONTAIN_PHRASE) ||
			(_field.getType() != Property.TYPE_DATE && (_condition.equals(Condition.EQUALS_TO) ||
			_condition.equals(Condition.DOES_NOT_EQUAL_TO)))) {
				// Quotes are added after escaping, so quotes inside the value stay escaped. An
				// equal value such as the author "Bob Jones" stays one term.
				val = "\"" + val + "\"";
		}
			
		// Example: property "text" with value "a b" gives text:(a b).
		String s = _field.getName() + ":(" + val + ")"; 
		if (_condition.equals(Condition.DOES_NOT_CONTAIN_PHRASE) ||
			_condition.equals(Condition.DOES_NOT_CONTAIN) || 
			_condition.equals(Condition.DOES_NOT_EQUAL_TO))
				s = "NOT " + s;

		if (andQueries.isEmpty() && orQueries.isEmpty())
			return s;
			
		// All AND parts are emitted before all OR parts, whatever the order of calls, and grouped,
		// so each OR part is an alternative to the whole AND group. Order within each set follows
		// HashSet iteration.
		s = "((" + s;
		for (Query q : andQueries){
			s += " AND " + q.getLuceneQuery();
		}
		s += ")";
		for (Query q : orQueries){
			s += " OR " + q.getLuceneQuery();
		}
		
		s += ")";
		return s;
	}
	
	/**
	 * Tries to parse a Date out of the incoming <code>ds</code> String 
	 * Trivially tries to get a Date out by parsing <code>ds</code> 
	 * with Lucene's DateTools. If that fails then 
	 * tries to parse <code>ds</code> with various date formats  
	 * for various locales.
	 * If the argument is <code>today</code> parses current date
	 * If the argument is <code>yesterday</code>, parses (today - 1) date
	 * 
	 * @param ds The String representing the date to be parsed
	 * @return The java.util.Date representing the <code>ds</code>
	 */
	public static Date parseDate(String ds) {
		Date date = null;
		// The keywords are case-insensitive and may be surrounded by whitespace.
		if (ds.trim().equalsIgnoreCase("today")) {
			date = new Date();
		} else if (ds.trim().equalsIgnoreCase("yesterday")) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, -1);
			date = c.getTime();
		} else {
			//parse out the $YEAR, $MONTH and $DAY strings 
			if (ds.contains("$")) {
				Calendar c = Calendar.getInstance();
				ds = ds.replace("$YEAR", Integer.toString(c.get(Calendar.YEAR)));
				// Calendar months are zero-based, hence +1. Values are not zero-padded, e.g.
				// January gives "1".
				ds = ds.replace("$MONTH", Integer.toString(c.get(Calendar.MONTH) + 1));
				ds = ds.replace("$DAY", Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
			}
			try {
				if (ds.matches("\\d+")) date = DateTools.stringToDate(ds);
			} catch (ParseException e) {
			}
	
			if (date == null) {
				int[] dformats = {DateFormat.SHORT, 
						DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL};
				// The user's locale is tried first, then every other locale, each with every style;
				// the first success wins.
				Locale[] locales = DateFormat.getAvailableLocales();
				for (int loc=-1; loc < locales.length; loc++) {
					for (int f=0; f < dformats.length;  f++){
						DateFormat df = DateFormat.getDateInstance(dformats[f], loc < 0 ? Locale.getDefault() : locales[loc]);
						try {
							date = df.parse(ds);
						} catch (ParseException e) {
							continue;
						}
						break;
					}
					if (date != null) break;
				}
			}
		}
		
		// Returns null when no format matches.
		if (date == null) return null;
		else return date;
	}

	public Element toXML(Element parent){
		Document doc = parent.getOwnerDocument();
		Element el = doc.createElement("query");
		el.setAttribute("property", _field.getName());
		el.setAttribute("condition", _condition.getName());
		// The value is stored via toString. fromXML reads it back as a String, so numeric values
		// come back as strings.
		el.setAttribute("value", _value.toString());
		if (_lang != null) el.setAttribute("lang", _lang);
		if (!andQueries.isEmpty()){
			for (Query q : andQueries){
				// The recursive call appends the child inside el. The child is then tagged with
				// its boolean kind.
				Element ael = q.toXML(el);
				ael.setAttribute("boolean", "and");
			}
		}
		if (!orQueries.isEmpty()){
			for (Query q : orQueries){
				Element oel = q.toXML(el);
				oel.setAttribute("boolean", "or");
			}
		}
		parent.appendChild(el);
		return el;
	}

	public Query fromXML(Element el){
		_field = Property.getPropertyByName(el.getAttribute("property"));
		_condition = Condition.forName(el.getAttribute("condition"));
		_value = el.getAttribute("value");
		// An empty or missing lang attribute keeps the language set by the constructor.
		if (el.getAttribute("lang").length() > 0) _lang = el.getAttribute("lang");
		andQueries = new HashSet<Query>();
		orQueries = new HashSet<Query>();
		NodeList cns = el.getChildNodes();
		for (int i=0; i < cns.getLength(); i++){
			if (cns.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element el1 = (Element)(cns.item(i));
				// Children whose boolean attribute is neither "and" nor "or" are parsed but
				// discarded.
				Query q = new Query().fromXML(el1);
				if (el1.getAttribute("boolean").equals("and")){
					andQueries.add(q);
				} else if (el1.getAttribute("boolean").equals("or")){
					orQueries.add(q);
				}
			}
		}
		return this;
	}
	
	/**
	 * Escapes characters that have special meaning in Lucene query syntax
	 */
	public static String escapeChars(String s) {
		// Prefixes each of + - ! ( ) { } [ ] ^ " ~ : with a backslash, e.g. "a:b" becomes "a\:b".
		return s.replaceAll("[\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\\"\\~\\:]", "\\\\$0");
	}
	
	public Property getProperty() {
		return _field;
	}
	
	public Condition getCondition() {
		return _condition;
	}

	public Object getValue() {
		return _value;
	}
	
	public String getLanguage() {
		return _lang;
	}

	public void setLanguage(String lang) {
		_lang = lang;
	}

	public Query and(Query q){
		andQueries.add(q);
		return this;
	}
	
	public Query or(Query q){
		orQueries.add(q);
		return this;
	}

	public Set<Query> getAndSubqueries() {
		return andQueries;
	}
	
	public Set<Query> getOrSubqueries() {
		return orQueries;
	}
	
	/**
	 * Removes a query from all the subqueries collections.
	 */
	public void deleteSubQuery(Query q){
		andQueries.remove(q);
		orQueries.remove(q);
	}

	/**
	 * @return All subqueries of this query, recursively (excluding this query).
	 */
	public Set<Query> getAllQueries(){
		Set<Query> s = new HashSet<Query>();
		for (Query q: andQueries){
			s.add(q);
			s.addAll(q.getAllQueries());
		}
		for (Query q: orQueries){
			s.add(q);
			s.addAll(q.getAllQueries());
		}
		return s;
	}

	/**
	 * Query condition.
	 */
	public static class Condition {

		/**
		 * Must be declared before the constants below: each constructor registers itself here
		 * during static initialization.
		 */
		static HashMap<String, Condition> all = new HashMap<String, Condition>();
		
		static public final Condition CONTAINS = new Condition("Contains");
		static public final Condition DOES_NOT_CONTAIN = new Condition("Does not contain");
		static public final Condition CONTAINS_PHRASE = new Condition("Contains phrase");
		static public final Condition DOES_NOT_CONTAIN_PHRASE = new Condition("Does not contain phrase");
		static public final Condition EQUALS_TO = new Condition("Equals to");
		static public final Condition DOES_NOT_EQUAL_TO = new Condition("Does not equal to");
		static public final Condition AFTER = new Condition("After");
		static public final Condition BEFORE = new Condition("Before");
		
		String _name = null;
		
		public static Condition forName(String name){
			// Lookup is case-insensitive because names are stored lowercased. Unknown names give
			// null.
			return all.get(name.toLowerCase());
		}
		
		private Condition(String name){
			_name = name;
			all.put(name.toLowerCase(), this);
		}
		
		public String getName(){
			return _name;
		}

		public String toString(){
			return _name;
		}

		public boolean equals(Object o){
			// Equality is by name, so any object whose toString equals the name compares equal.
			return (o != null && toString().equals(o.toString()));
		}

		public int hashCode(){
			return toString().hashCode();
		}
		
	}
	
}
