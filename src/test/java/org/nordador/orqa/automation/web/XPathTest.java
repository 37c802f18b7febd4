/*
 * Unit tests for the XPath support in the web automation layer. One test uses reflection to check
 * that jaxen's BaseXPath still declares a field named xpath, failing with NoSuchFieldException
 * otherwise. The other runs WebXPathEvaluator for XPath versions 1 and 2 on small HTML documents,
 * checking that element and attribute names match regardless of case while attribute values do
 * not.
 */
package org.nordador.orqa.automation.web;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.xml.xpath.XPathConstants;

import org.nordador.orqa.automation.web.dom.WebXPathEvaluator;
import org.nordador.orqa.core.XMLUtils;
import org.jaxen.BaseXPath;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

public class XPathTest
{
	@Test
	public void testJaxenXPathField() throws Exception
	{
		// Checks that jaxen's BaseXPath still declares the "xpath" field.
		BaseXPath.class.getDeclaredField("xpath");
	}

	@Test
	public void testXPathCaseInsensitivity() throws Exception
	{
		// Each case runs under both XPath versions the evaluator accepts.
		for(final int xpathVersion : Arrays.asList(1, 2))
		{
			//
			// Lower-case document, mixed-case query
			//
			String document1Text = "<html><body><div><a href='page.html'></a></div></body></html>";
			Document document1 = XMLUtils.readXml(new ByteArrayInputStream(document1Text.getBytes()), null);

			WebXPathEvaluator evaluator1 = new WebXPathEvaluator("//Div/A[@Href='page.html']", xpathVersion);
			// A non-null node means //Div/A[@Href=...] matched the lower-case div, a and href.
			Assertions.assertNotNull(evaluator1.evaluate(document1, XPathConstants.NODE));

			//
			// Upper-case document, lower-case query
			//
			String document2Text = "<HTML><BODY><DIV><A HREF='page.html'></A></DIV></BODY></HTML>";
			Document document2 = XMLUtils.readXml(new ByteArrayInputStream(document2Text.getBytes()), null);

			WebXPathEvaluator evaluator2 = new WebXPathEvaluator("//div/a[@href='page.html']", xpathVersion);
			Assertions.assertNotNull(evaluator2.evaluate(document2, XPathConstants.NODE));

			//
			// Attribute values stay case sensitive.
			//
			WebXPathEvaluator evaluator3 = new WebXPathEvaluator("//*[@href='PAGE.HTML']", xpathVersion);
			// The document's value is page.html, so a query for PAGE.HTML must find nothing.
			Assertions.assertNull(evaluator3.evaluate(document2, XPathConstants.NODE));
		}
	}
}
