/*
 * Tests of WebXPathEvaluator beyond XPathTest: names on an XHTML page under both versions, and the
 * errors for an XPath that does not parse and for an unknown version.
 */
package org.nordador.orqa.automation.web.dom;

import java.io.ByteArrayInputStream;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.nordador.orqa.core.XMLUtils;
import org.w3c.dom.Document;

public class WebXPathEvaluatorTest
{
	@Test
	public void testXhtmlPage() throws Exception
	{
		// The xmlns of an XHTML page (read namespace-unaware) gives Saxon's elements a namespace.
		String text = "<html xmlns='http://www.w3.org/1999/xhtml'><body><div><a href='x'/></div></body></html>";
		Document document = XMLUtils.readXml(new ByteArrayInputStream(text.getBytes()), null);
		for (int version : new int[] { 1, 2 })
		{
			Assertions.assertSame(document.getElementsByTagName("a").item(0),
				new WebXPathEvaluator("//DIV/a[@href='x']", version).evaluate(document, XPathConstants.NODE));
		}
	}

	@Test
	public void testErrors()
	{
		Assertions.assertThrows(IllegalArgumentException.class, () -> new WebXPathEvaluator("//a", 3));
		for (int version : new int[] { 1, 2 })
		{
			Assertions.assertThrows(XPathExpressionException.class, () -> new WebXPathEvaluator("//a[", version));
		}
	}
}
