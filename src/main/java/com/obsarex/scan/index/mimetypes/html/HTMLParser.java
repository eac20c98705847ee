/*
 * Turns HTML into plain text for indexing: JTidy parses the stream into a DOM, and the body's text
 * is gathered recursively. The document root is kept so getTitle can read the title from the same
 * parse, which means getText must run first; getTitle returns null until then.
 */
package com.obsarex.scan.index.mimetypes.html;

import com.obsarex.scan.index.Parser;
import com.obsarex.scan.index.mimetypes.DefaultParser;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.tidy.Configuration;
import org.w3c.tidy.Tidy;

public class HTMLParser extends DefaultParser implements Parser
{
	Element rawDoc = null;
	Set<String> ignoreTags = null;

	public String getText(InputStream input) throws Exception
	{
		Tidy tidy = new Tidy();
		tidy.setQuiet(true);
		tidy.setShowWarnings(false);
		tidy.setCharEncoding(Configuration.UTF8);
		Document root = tidy.parseDOM(input, null);
		rawDoc = root.getDocumentElement();
		return getBody().trim();
	}

	public String getTitle(String text)
	{
		if (rawDoc == null)
		{
			return null;
		}
		String title = "";
		NodeList children = rawDoc.getElementsByTagName("title");
		if (children.getLength() > 0)
		{
			Element titleElement = (Element) children.item(0);
			// The title's first child is taken as its text, so an empty title element gives null
			// here and the title falls back to the file name.
			Text textNode = (Text) titleElement.getFirstChild();
			if (textNode != null)
			{
				title = textNode.getData();
			}
		}
		if (title.length() == 0)
		{
			title = _file;
		}
		return title;
	}

	public String getDescription(String title, String text)
	{
		// Text over 200 characters is cut to its first 200, e.g. 250 characters give 200.
		if (text.length() > DEFAULT_SUMMARY_LENGTH)
		{
			return text.substring(0, DEFAULT_SUMMARY_LENGTH);
		}
		return text;
	}

	protected String getBody()
	{
		if (rawDoc == null)
		{
			return null;
		}
		String body = "";
		String iTagsS = (String) getParameter("ignoretags");
		if (iTagsS != null)
		{
			ignoreTags = new HashSet<String>();
			// The parameter is a space-separated list compared in lower case, e.g. "Script STYLE"
			// ignores script and style elements.
			String[] iTags = iTagsS.split(" ");
			for(int i=0; i<iTags.length; i++)
			{
				ignoreTags.add(iTags[i].toLowerCase().trim());
			}
		}
		NodeList children = rawDoc.getElementsByTagName("body");
		if (children.getLength() > 0)
		{
			body = getNodeText(children.item(0));
		}
		return body;
	}

	protected String getNodeText(Node node)
	{
		NodeList children = node.getChildNodes();
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<children.getLength(); i++)
		{
			Node child = children.item(i);
			switch (child.getNodeType())
			{
				case Node.ELEMENT_NODE:
				{
					if (ignoreTags == null || !ignoreTags.contains(child.getNodeName().toLowerCase()))
					{
						sb.append(getNodeText(child));
					}
					// A space follows every child element, even an ignored one, so text from
					// neighbouring elements stays apart: <p>a</p><p>b</p> gives "a b ".
					sb.append(" ");
					break;
				}
				case Node.TEXT_NODE:
				{
					// Only element and text nodes contribute; comments and other node types are
					// skipped.
					sb.append(((Text)child).getData());
					break;
				}
			}
		}
		return sb.toString();
	}
}
