/*
 * Reads XML files or streams into DOM documents and writes DOM documents out as indented XML,
 * through one shared instance. Each read builds a new parser factory with external entities and
 * external DTD loading switched off. The file and path writers open the file themselves and close
 * it even when the transform fails. The stream writer leaves closing to its caller.
 */
package com.obsarex.scan.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XMLSerializer {
	static XMLSerializer _instance = null;
	
	public static XMLSerializer getInstance() {
		if (_instance == null)
			_instance = new XMLSerializer();
		return _instance;
	}

	protected XMLSerializer() { }

	/**
	 * The caller keeps ownership of the stream; it is not closed here.
	 */
	public void writeDocument(Document d, OutputStream out) throws TransformerFactoryConfigurationError, TransformerException {
		Transformer tr = TransformerFactory.newInstance().newTransformer();
		tr.setOutputProperty(OutputKeys.INDENT, "yes");

		Source input = new DOMSource(d);
		Result output = new StreamResult(out);
		tr.transform(input, output);
	}

	public void writeDocument(Document d, File f) throws TransformerFactoryConfigurationError,
			TransformerException, FileNotFoundException
	{
		// The file is created or truncated before the transform starts, so a failed transform can
		// leave it partly written.
		FileOutputStream out = new FileOutputStream(f);
		try {
			writeDocument(d, out);
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				// A close failure is rethrown as a TransformerException. If the transform has
				// already failed, this replaces its exception.
				throw new TransformerException(e);
			}
		}
	}

	public void writeDocument(Document d, String path) throws TransformerFactoryConfigurationError,
			TransformerException, FileNotFoundException
	{
		writeDocument(d, new File(path));
	}

	// parser factory that does not resolve external entities or DTDs
	private DocumentBuilderFactory newFactory() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// setFeature throws ParserConfigurationException when the parser does not support a
		// feature, and that exception reaches every readDocument caller.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		return dbf;
	}

	public Document readDocument(InputStream in) throws SAXException, IOException,
			ParserConfigurationException
	{
		// A new factory and builder are made for each call, so no parser state carries over
		// between reads.
		return newFactory().newDocumentBuilder().parse(in);
	}

	public Document readDocument(File f) throws SAXException, IOException,
			ParserConfigurationException
	{
		return newFactory().newDocumentBuilder().parse(f);
	}

	public Document readDocument(String path) throws SAXException, IOException,
			ParserConfigurationException
	{
		return newFactory().newDocumentBuilder().parse(new File(path));
	}
}
