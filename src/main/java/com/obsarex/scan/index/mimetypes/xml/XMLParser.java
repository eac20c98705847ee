/*
 * Indexes XML by streaming it through SAX. Character data becomes the document text, while
 * elements named by the title, description, author and creation-date parameters fill the matching
 * properties directly. load resets the property table and parses. It then fills title, description
 * and creation date from the text and file data, but only where the document supplied none.
 */
package com.obsarex.scan.index.mimetypes.xml;

import com.obsarex.scan.Property;
import com.obsarex.scan.index.Parser;
import com.obsarex.scan.index.mimetypes.DefaultParser;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser extends DefaultParser implements Parser
{
	/**
	 * Replaced before every parse, so no text or pending property carries over from earlier files.
	 */
	TextHandler th = new TextHandler();
	//Properties mapping
	String titleElementName = null;
	String descElementName = null;
	String authorElementName = null;
	String dateElementName = null;

	public void load(InputStream input) throws Exception
	{
		// The table must be fresh before parsing, because the handler writes mapped element values
		// into it during getText.
		props = new Hashtable<>();
		String _content = getText(input);
		props.put(Property.TEXT, _content);
		String title = null;
		if (props.get(Property.TITLE) == null)
		{
			title = super.getTitle(_content);
			props.put(Property.TITLE, title);
		}
		if (props.get(Property.DESCRIPTION) == null)
		{
			// title stays null when the document supplied its own title, so the description is
			// then built with an empty title.
			if (title != null)
			{
				props.put(Property.DESCRIPTION, super.getDescription(title, _content));
			}
			else
			{
				props.put(Property.DESCRIPTION, super.getDescription("", _content));
			}
		}
		if (props.get(Property.DATE_CREATED) == null)
		{
			props.put(Property.DATE_CREATED, _modified);
		}
		props.put(Property.DATE_MODIFIED, _modified);
		props.put(Property.FILESIZE, Long.valueOf(_size).toString());
		if (_file != null)
		{
			props.put(Property.FILE, _file);
			props.put(Property.PATH, _path);
		}
	}

	public String getText(InputStream input) throws Exception
	{
		// Element names are read on each call, so parameter changes apply to the next file parsed.
		titleElementName = (String) getParameter("title-element");
		descElementName = (String) getParameter("description-element");
		authorElementName = (String) getParameter("author-element");
		dateElementName = (String) getParameter("creationdate-element");
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With namespaces on, matching uses the local name, so <dc:title> matches a title-element
		// parameter of "title".
		factory.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = factory.newSAXParser();
		th = new TextHandler();
		saxParser.parse(input, th, ".");
		return th.txt;
	}

	class TextHandler extends DefaultHandler
	{
		public String txt = "";
		Property currentprop = null;

		public void startElement(String uri, String localName,
			String qName, Attributes attributes)
		{
			// Names match case-insensitively and title is checked first, so if two parameters name
			// the same element it maps to title.
			if (titleElementName != null && localName.equalsIgnoreCase(titleElementName))
			{
				currentprop = Property.TITLE;
			}
			else if (descElementName != null && localName.equalsIgnoreCase(descElementName))
			{
				currentprop = Property.DESCRIPTION;
			}
			else if (authorElementName != null && localName.equalsIgnoreCase(authorElementName))
			{
				currentprop = Property.AUTHOR;
			}
			else if (dateElementName != null && localName.equalsIgnoreCase(dateElementName))
			{
				currentprop = Property.DATE_CREATED;
			}
		}

		public void characters(char ch[], int start, int length)
		{
			if (length == 0)
			{
				return;
			}
			if (currentprop == null)
			{
				// Each chunk is trimmed and prefixed with a space, so the text starts with a space
				// and a whitespace-only chunk adds a lone space.
				txt += " " + new String(ch, start, length).trim();
				return;
			}
			if (currentprop.equals(Property.DATE_CREATED))
			{
				try
				{
					// The pattern has no time zone; text that doesn't fit is only logged, so load
					// can fill the creation date from the modified time.
					props.put(currentprop, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(new String(ch, start, length).trim()));
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				props.put(currentprop, new String(ch, start, length).trim());
			}
			// Only the first character chunk after a mapped start tag is stored; clearing here
			// sends any later text back into the document text.
			currentprop = null;
		}
	}
}
