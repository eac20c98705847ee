/*
 * Maps mime type ids to the programs that open documents of that type, each with an optional
 * default. The tables are loaded once from the "programs" file in the user directory and written
 * back by save. A mimetype element may name one program directly, or list runner elements of type
 * native or class. Lookups fall back from the stored default to a platform default and then to any
 * registered runner. run sends a document to whichever runner that fallback chain picks.
 */
package com.obsarex.scan.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProgramManager {

	static ProgramManager _instance = null;

	/**
	 * Holds the chosen runner per mime type. An entry should be a member of the matching set in
	 * _runners.
	 */
	Hashtable<String, Runner> _defaultRunners = new Hashtable<String, Runner>();
	Hashtable<String, Set<Runner>> _runners = new Hashtable<String, Set<Runner>>();

	public static ProgramManager getInstance() {
		if (_instance == null)
			_instance = new ProgramManager();
		return _instance;
	}

	/**
	 * A missing file leaves both tables empty. A parse error is printed, and mime types read
	 * before it stay registered.
	 */
	private ProgramManager() {
		File f = new File(Config.getUserDirectory()+"/programs");
		if (f.isFile()) {
			try {
				Document _doc = XMLSerializer.getInstance().readDocument(f);
				Element _root = _doc.getDocumentElement();
				NodeList nl = _root.getElementsByTagName("mimetype");
				for (int i=0; i<nl.getLength(); i++) {
					Element el = (Element)nl.item(i);
					String id = el.getAttribute("id");
					// A "program" attribute on the mimetype element makes one native runner, which
					// is also the default. Any nested runner elements are then ignored.
					if (el.getAttribute("program").length() > 0) {
						// mimetype element carrying a single program directly
						String exec = el.getAttribute("program");
						String options = el.getAttribute("options");
						Runner r = new NativeRunner(exec, options);
						Set<Runner> s = new HashSet<Runner>();
						s.add(r);
						_runners.put(id, s);
						_defaultRunners.put(id, r);
					} else {
						Set<Runner> rs = new HashSet<Runner>();
						NodeList rl = el.getElementsByTagName("runner");
						for (int j=0; j<rl.getLength(); j++) {
							Element rel = (Element)rl.item(j);
							Runner r = null;
							if (rel.getAttribute("type").equals("native")) {
								String exec = rel.getAttribute("program");
								String options = rel.getAttribute("options");
								r = new NativeRunner(exec, options);
							} else if (rel.getAttribute("type").equals("class")) {
								String cls = rel.getAttribute("class");
								r = new JavaRunner(cls);
							}
							rs.add(r);
							// If several runners are marked default, the last one in document
							// order wins.
							if (rel.getAttribute("default").equals("true"))
								_defaultRunners.put(id, r);
						}
						_runners.put(id, rs);
					}
				}
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tries three sources in order: the stored default, the platform default for the type, then
	 * the first runner of the set. The set is a HashSet, so that first runner is arbitrary. It
	 * returns null when all three come up empty.
	 */
	public Runner getDefaultRunner(String mt) {
		Runner r = _defaultRunners.get(mt);
		if (r == null)
			r = NativeRunner.getPlatformDefaultRunner(mt);
		if (r == null && getRunners(mt).iterator().hasNext())
			r = getRunners(mt).iterator().next();
		return r;
	}

	public Set<Runner> getRunners(String mt) {
		Set<Runner> s = _runners.get(mt);
		// The empty set returned here is not stored, so adding to it has no effect until it is put
		// back, as addRunner does.
		if (s == null) return new HashSet<Runner>();
		return s;
	}

	public void addRunner(String mt, Runner r, boolean isDefault) {
		Set<Runner> s = getRunners(mt);
		s.add(r);
		// This put is required because getRunners may have returned a fresh set that the table
		// does not hold yet.
		_runners.put(mt, s);
		if (isDefault) {
			_defaultRunners.put(mt, r);
		}
	}

	public void removeRunner(String mt, Runner r) {
		Set<Runner> s = getRunners(mt);
		s.remove(r);
		_runners.put(mt, s);
		// When the removed runner was the default, an arbitrary remaining runner is promoted. If
		// none remain, the default entry is dropped so lookups fall through to the platform
		// default.
		if (_defaultRunners.get(mt) != null && _defaultRunners.get(mt).equals(r)) {
			if (s.iterator().hasNext())
				_defaultRunners.put(mt, s.iterator().next());
			else
				_defaultRunners.remove(mt);
		}
	}

	public boolean run(com.obsarex.scan.Document doc) throws Exception {
		return run(doc, doc.getMimeTypeId());
	}

	/**
	 * Returns false only when no runner can be found. Any exception thrown by the runner passes
	 * through to the caller.
	 */
	public boolean run(com.obsarex.scan.Document doc, String mimetypeid) throws Exception {
		Runner r = getDefaultRunner(mimetypeid);
		if (r == null) return false;
		r.run(doc);
		return true;
	}

	public void save() throws FileNotFoundException,
			TransformerFactoryConfigurationError, TransformerException,
			ParserConfigurationException
	{
		Document _doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element _root = _doc.createElement("programs");
		_doc.appendChild(_root);

		// Every mime type is written in the runner-element form, including those loaded from the
		// single-program form.
		for (String mt : _runners.keySet()) {
			Element el = _doc.createElement("mimetype");
			el.setAttribute("id",mt);
			for (Runner r : getRunners(mt)) {
				Element rel = _doc.createElement("runner");
				if (r instanceof NativeRunner) {
					rel.setAttribute("type", "native");
					rel.setAttribute("program", ((NativeRunner)r).getExecutable());
					rel.setAttribute("options", ((NativeRunner)r).getOptions());
				} else if (r instanceof JavaRunner) {
					rel.setAttribute("type", "class");
					rel.setAttribute("class", ((JavaRunner)r).getClassName());
				}
				// The runner that getDefaultRunner picks is marked default, so a fallback choice
				// is saved as an explicit default.
				if (getDefaultRunner(mt).equals(r))
					rel.setAttribute("default", "true");
				el.appendChild(rel);
			}
			_root.appendChild(el);
		}

		XMLSerializer.getInstance().writeDocument(_doc,
			Config.getUserDirectory()+"/programs");
	}

}
