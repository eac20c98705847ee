/*
 * Builds a tree of search conditions, each pairing a property, a condition and a value, with sets
 * of AND and OR subqueries hung below it. getLuceneQuery renders the tree recursively into Lucene
 * query syntax, using parseDate for date properties. toXML and fromXML round-trip the same tree as
 * nested query elements whose boolean attribute records which set a child belongs to. Condition is
 * a registry of named constants that can be looked up by name without regard to case.
 */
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

public class Query
{
  Property _field;
  Condition _condition;
  Object _value;
  /**
   * Subqueries live in HashSets and Query does not override equals, so each instance is kept once
   * and the iteration order in rendering and XML is not fixed.
   */
  protected Set<Query> andQueries = new HashSet<Query>();
  protected Set<Query> orQueries = new HashSet<Query>();
  String _lang = null;

  /**
   * Blank query with TEXT, CONTAINS and an empty value; fromXML uses it as a shell and overwrites
   * the field, condition and value.
   */
  public Query()
  {
    this(Property.TEXT, Condition.CONTAINS, "");
  }

  public Query(Property field, Condition condition, Object value)
  {
    this(field, condition, value, Config.getDefaultLanguage());
  }

  public Query(Property field, Condition condition, Object value, String lang)
  {
    _field = field;
    _condition = condition;
    _lang = lang;
    _value = value;
  }

  /**
   * The own term is rendered first and then negated or quoted as the condition needs; with
   * subqueries, all AND children and then all OR children are appended inside one outer pair of
   * brackets, each rendered by the same recursive call. For example, a property named title with
   * DOES_NOT_CONTAIN_PHRASE and value a b gives NOT title:("a b").
   */
  public String getLuceneQuery()
  {
    // Escaping happens before the date branch; the date text is parsed as typed.
    String val = escapeChars(_value.toString());

    // type 2: date property
    if (_field.getType() == Property.TYPE_DATE)
    {
      // DateTools at DAY resolution yields a yyyyMMdd string, and the trailing wildcard lets it
      // also match terms indexed at a finer resolution that begin with that day.
      String d = DateTools.dateToString(parseDate(_value.toString()), DateTools.Resolution.DAY) + "*";
      if (_condition.equals(Condition.BEFORE))
      {
        // Before is an inclusive range that starts at the beginning of the epoch date format and
        // ends at the given day with its wildcard.
        val = "[19700101 TO " + d + "]";
      }
      else if (_condition.equals(Condition.AFTER))
      {
        // After means the range from the given day up to now, so future dates are not matched.
        val = "[" + d + " TO " + DateTools.dateToString(new Date(), DateTools.Resolution.MILLISECOND) + "]";
      }
      else
      {
        // Any other condition on a date matches just that day's prefix.
        val = d;
      }
    }

    if (_condition.equals(Condition.CONTAINS_PHRASE) || _condition.equals(Condition.DOES_NOT_CONTAIN_PHRASE))
    {
      val = "\"" + val + "\"";
    }

    String s = _field.getName()+":(" + val + ")";

    // Negation wraps the whole field clause, so the NOT sits outside the brackets.
    if (_condition.equals(Condition.DOES_NOT_CONTAIN_PHRASE) || _condition.equals(Condition.DOES_NOT_CONTAIN) || _condition.equals(Condition.DOES_NOT_EQUAL_TO))
    {
      s = "NOT " + s;
    }

    if (andQueries.isEmpty() && orQueries.isEmpty()) return s;

    // bracket the whole expression when there are subqueries
    s = "(" + s;
    for (Query q : andQueries)
    {
      s = s + " AND " + q.getLuceneQuery();
    }

    for (Query q : orQueries)
    {
      s = s + " OR " + q.getLuceneQuery();
    }

    s = s + ")";

    return s;
  }

  /**
   * Tries, in order, the keywords today and yesterday, then substitutes $YEAR, $MONTH and $DAY,
   * then reads a string of digits as a DateTools date, and last tries every available locale with
   * each of the four DateFormat styles. The first success wins, and null comes back when nothing
   * parses.
   */
  public static Date parseDate(String ds)
  {
    Date date = null;

    if (ds.trim().equalsIgnoreCase("today"))
    {
      date = new Date();
    }
    else if (ds.trim().equalsIgnoreCase("yesterday"))
    {
      Calendar c = Calendar.getInstance();
      c.add(Calendar.DATE, -1);
      date = c.getTime();
    }
    else
    {
      if (ds.contains("$"))
      {
        Calendar c = Calendar.getInstance();
        ds = ds.replace("$YEAR", Integer.toString(c.get(Calendar.YEAR)));
        // Calendar.MONTH counts from zero, so one is added to give the usual month number.
        ds = ds.replace("$MONTH", Integer.toString(c.get(Calendar.MONTH) + 1));
        ds = ds.replace("$DAY", Integer.toString(c.get(Calendar.DATE)));
      }

      try
      {
        // Only digit-only strings reach DateTools; if it throws, date stays null and the locale
        // formats are tried next.
        if (ds.matches("\\d+")) date = DateTools.stringToDate(ds);
      }
      catch (ParseException e1)
      {
      }

      if (date == null)
      {
        int[] dformats = { DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL };
        Locale[] locales = DateFormat.getAvailableLocales();
        for (int loc = 0; loc < locales.length; loc++)
        {
          for (int f = 0; f < dformats.length; f++)
          {
            DateFormat df = DateFormat.getDateInstance(dformats[f], locales[loc]);
            try
            {
              date = df.parse(ds);
              // This break leaves only the style loop; the check after the loop ends the locale
              // loop as well.
              break;
            }
            catch (ParseException e)
            {}
          }
          if (date != null) break;
        }
      }

    }

    if (date == null)
    {
      return null;
    } 

    return date;
  }

  /**
   * Children are built by calling toXML with this element as their parent, so they are nested
   * inside it before it is itself appended to the given parent.
   */
  public Element toXML(Element parent)
  {
    Document doc = parent.getOwnerDocument();

    Element el = doc.createElement("query");
    el.setAttribute("property", _field.getName());
    el.setAttribute("condition", _condition.getName());
    // The value is written through toString, so after fromXML it comes back as a String whatever
    // its type was.
    el.setAttribute("value", _value.toString());

    if (!andQueries.isEmpty())
    {
      for (Query q : andQueries)
      {
        Element ael = q.toXML(el);
        ael.setAttribute("boolean", "and");
      }
    }
    if (!orQueries.isEmpty())
    {
      for (Query q : orQueries)
      {
        Element oel = q.toXML(el);
        oel.setAttribute("boolean", "or");
      }
    }

    parent.appendChild(el);

    return el;
  }

  /**
   * Fills in and returns this instance and replaces both subquery sets with new empty ones. A
   * child element whose boolean attribute is neither and nor or is parsed but then dropped.
   */
  public Query fromXML(Element el)
  {
    _field = Property.getPropertyByName(el.getAttribute("property"));
    _condition = Condition.forName(el.getAttribute("condition"));
    _value = el.getAttribute("value");

    andQueries = new HashSet<Query>();
    orQueries = new HashSet<Query>();

    NodeList cns = el.getChildNodes();

    for (int i = 0; i < cns.getLength(); i++)
    {
      if (cns.item(i).getNodeType() == Node.ELEMENT_NODE)
      {
        Element el1 = (Element) cns.item(i);
        Query q = new Query().fromXML(el1);
        if (el1.getAttribute("boolean").equals("and"))
        {
          andQueries.add(q);
        }
        else if (el1.getAttribute("boolean").equals("or"))
        {
          orQueries.add(q);
        }
      }
    }

    return this;
  }

  // escape Lucene query syntax characters with a backslash, e.g. foo:3 becomes foo\:3
  private String escapeChars(String s)
  {
    return s.replaceAll("[\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\\"\\~\\:]", "\\\\$0");
  }

  public Property getProperty()
  {
    return _field;
  }

  public Condition getCondition()
  {
    return _condition;
  }

  public Object getValue()
  {
    return _value;
  }

  public String getLanguage()
  {
    return _lang;
  }

  /**
   * Returns this, so calls can be chained to add several subqueries.
   */
  public Query and(Query q)
  {
    andQueries.add(q);
    return this;
  }

  public Query or(Query q)
  {
    orQueries.add(q);
    return this;
  }

  /**
   * Hands out the live set, so changes made by the caller alter this query.
   */
  public Set<Query> getAndSubqueries()
  {
    return andQueries;
  }

  public Set<Query> getOrSubqueries()
  {
    return orQueries;
  }

  /**
   * Removes q only from this query's direct children, not from deeper levels.
   */
  public void deleteSubQuery(Query q)
  {
    andQueries.remove(q);
    orQueries.remove(q);
  }

  /**
   * Collects every descendant at any depth, not counting this query itself.
   */
  public Set<Query> getAllQueries()
  {
    Set<Query> s = new HashSet<Query>();
    for (Query q : andQueries)
    {
      s.add(q);
      s.addAll(q.getAllQueries());
    }
    for (Query q : orQueries)
    {
      s.add(q);
      s.addAll(q.getAllQueries());
    }
    return s;
  }

  public static class Condition
  {
    /**
     * Declared before the constants because static fields start in order: each constructor puts
     * its constant into this map, which must already exist.
     */
    static HashMap<String, Condition> all = new HashMap<String, Condition>();

    public static final Condition CONTAINS = new Condition("Contains");
    public static final Condition DOES_NOT_CONTAIN = new Condition("Does not contain");
    public static final Condition CONTAINS_PHRASE = new Condition("Contains phrase");
    public static final Condition DOES_NOT_CONTAIN_PHRASE = new Condition("Does not contain phrase");
    public static final Condition EQUALS_TO = new Condition("Equals to");
    public static final Condition DOES_NOT_EQUAL_TO = new Condition("Does not equal to");
    public static final Condition AFTER = new Condition("After");
    public static final Condition BEFORE = new Condition("Before");

    String _name = null;

    /**
     * Looks up the lower-cased name, so any casing matches; an unknown name returns null.
     */
    public static Condition forName(String name)
    {
      return all.get(name.toLowerCase());
    }

    private Condition(String name)
    {
      _name = name;
      all.put(name.toLowerCase(), this);
    }

    public String getName()
    {
      return _name;
    }

    @Override
    public String toString()
    {
      return _name;
    }

    @Override
    public boolean equals(Object o)
    {
      // Compares names via toString, so the argument is equal whenever its toString gives the same
      // name.
      return o != null && toString().equals(o.toString());
    }

    @Override
    public int hashCode()
    {
      return toString().hashCode();
    }

  }
}
