/*
 * Tests of WebXPathEvaluator beyond XPathTest: an XPath 2 function under version 2, giving the
 * document's own node, and the errors for an XPath that does not parse and for an unknown version.
 */
package org.nordador.orqa.automation.web.dom;

import java.io.ByteArrayInputStream;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.nordador.orqa.core.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WebXPathEvaluatorTest
{
	@Test
	public void testVersion2Expression() throws Exception
	{
		String text = "<html><body><A HREF='Page.html'/><a href='page.htm'/></body></html>";
		Document document = XMLUtils.readXml(new ByteArrayInputStream(text.getBytes()), null);
		// matches() is XPath 2 only; its pattern keeps the value's case.
		NodeList nodes = (NodeList) new WebXPathEvaluator("//a[matches(@href, '^P.*l$')]", 2)
			.evaluate(document, XPathConstants.NODESET);
		Assertions.assertEquals(1, nodes.getLength());
		Assertions.assertSame(document.getElementsByTagName("A").item(0), nodes.item(0));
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
