/*
 * XML helpers: reads a stream into a namespace-unaware DOM document (HTML pages are read as XML).
 */
package org.nordador.orqa.core;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

public class XMLUtils
{
	/**
	 * Parses the stream into a DOM document without namespace processing.
	 *
	 * @param entityResolver resolves external entities (DTDs ...); null for the parser's default
	 */
	public static Document readXml(InputStream input, EntityResolver entityResolver)
		throws IOException, SAXException, ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		if (entityResolver != null)
		{
			builder.setEntityResolver(entityResolver);
		}
		return builder.parse(input);
	}
}
