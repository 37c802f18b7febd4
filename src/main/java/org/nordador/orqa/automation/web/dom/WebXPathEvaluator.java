/*
 * Evaluates an XPath over a DOM (an HTML page read as XML): version 1 through jaxen, version 2
 * through Saxon-HE. Element and attribute names in the XPath match the document's names in any
 * letter case; values keep their case. Nodes returned are nodes of the document given.
 */
package org.nordador.orqa.automation.web.dom;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.jaxen.BaseXPath;
import org.jaxen.ContextSupport;
import org.jaxen.JaxenException;
import org.jaxen.JaxenHandler;
import org.jaxen.dom.DOMXPath;
import org.jaxen.dom.DocumentNavigator;
import org.jaxen.expr.DefaultNameStep;
import org.jaxen.expr.DefaultXPathFactory;
import org.jaxen.expr.PredicateSet;
import org.jaxen.expr.Step;
import org.jaxen.expr.XPathExpr;
import org.jaxen.expr.iter.IterableAxis;
import org.jaxen.saxpath.XPathReader;
import org.jaxen.saxpath.helpers.XPathReaderFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UType;
import net.sf.saxon.xpath.XPathFactoryImpl;

public class WebXPathEvaluator
{
	/** Saxon configuration whose XPath parser makes name tests that ignore letter case. */
	private static final Configuration SAXON_CONFIGURATION = new Configuration()
	{
		@Override
		public XPathParser newExpressionParser(String language, boolean updating, StaticContext env)
			throws XPathException
		{
			return "XP".equals(language) ? new AnyCaseXPathParser(env) : super.newExpressionParser(language, updating, env);
		}
	};

	/** Version 1: the jaxen expression. */
	private DOMXPath jaxenXPath;

	/** Version 2: the Saxon expression. */
	private XPathExpression saxonXPath;

	/**
	 * Parses the XPath.
	 *
	 * @param version 1 (jaxen) or 2 (Saxon-HE)
	 * @throws XPathExpressionException when the XPath does not parse
	 * @throws IllegalArgumentException for any other version
	 */
	public WebXPathEvaluator(String xpath, int version) throws XPathExpressionException
	{
		if (version == 1)
		{
			try
			{
				jaxenXPath = new DOMXPath(xpath);
				// Parse again with name steps that ignore case, and put that expression in place of
				// the one jaxen parsed (BaseXPath keeps it in its private "xpath" field).
				JaxenHandler handler = new JaxenHandler();
				handler.setXPathFactory(new AnyCaseXPathFactory());
				XPathReader reader = XPathReaderFactory.createReader();
				reader.setXPathHandler(handler);
				reader.parse(xpath);
				Field field = BaseXPath.class.getDeclaredField("xpath");
				field.setAccessible(true);
				((XPathExpr) field.get(jaxenXPath)).setRootExpr(handler.getXPathExpr().getRootExpr());
			}
			catch (Exception e)
			{
				throw new XPathExpressionException(e);
			}
		}
		else if (version == 2)
		{
			saxonXPath = new XPathFactoryImpl(SAXON_CONFIGURATION).newXPath().compile(xpath);
		}
		else
		{
			throw new IllegalArgumentException("Unsupported XPath version: " + version);
		}
	}

	/**
	 * Evaluates the XPath with the node as context.
	 *
	 * @param returnType one of the XPathConstants: NODE, NODESET (a NodeList), STRING, NUMBER, BOOLEAN
	 */
	public Object evaluate(Object node, QName returnType) throws XPathExpressionException
	{
		if (saxonXPath != null)
		{
			return saxonXPath.evaluate(node, returnType);
		}
		try
		{
			if (XPathConstants.NODE.equals(returnType))
			{
				return (Node) jaxenXPath.selectSingleNode(node);
			}
			else if (XPathConstants.NODESET.equals(returnType))
			{
				return new ListNodeList(jaxenXPath.selectNodes(node));
			}
			else if (XPathConstants.STRING.equals(returnType))
			{
				return jaxenXPath.stringValueOf(node);
			}
			else if (XPathConstants.NUMBER.equals(returnType))
			{
				return jaxenXPath.numberValueOf(node).doubleValue();
			}
			else if (XPathConstants.BOOLEAN.equals(returnType))
			{
				return jaxenXPath.booleanValueOf(node);
			}
			throw new IllegalArgumentException("Unsupported return type: " + returnType);
		}
		catch (JaxenException | ClassCastException e)
		{
			throw new XPathExpressionException(e);
		}
	}

	/** The nodes jaxen selected, as a NodeList. */
	private record ListNodeList(List<?> nodes) implements NodeList
	{
		@Override
		public Node item(int index)
		{
			return (index >= 0 && index < nodes.size()) ? (Node) nodes.get(index) : null;
		}

		@Override
		public int getLength()
		{
			return nodes.size();
		}
	}

	/** Jaxen: makes name steps that ignore letter case. */
	private static class AnyCaseXPathFactory extends DefaultXPathFactory
	{
		@Override
		public Step createNameStep(int axis, String prefix, String localName) throws JaxenException
		{
			return new AnyCaseNameStep(getIterableAxis(axis), prefix, localName, createPredicateSet());
		}
	}

	/**
	 * Jaxen: a name step holding its name in lower case, matched against the node's name in lower
	 * case (through a navigator used for that test only, so name() and the like keep the case).
	 */
	private static class AnyCaseNameStep extends DefaultNameStep
	{
		private static final DocumentNavigator LOWER_CASE_NAVIGATOR = new DocumentNavigator()
		{
			@Override
			public String getElementName(Object node)
			{
				return super.getElementName(node).toLowerCase(Locale.ROOT);
			}

			@Override
			public String getAttributeName(Object node)
			{
				return super.getAttributeName(node).toLowerCase(Locale.ROOT);
			}
		};

		AnyCaseNameStep(IterableAxis axis, String prefix, String localName, PredicateSet predicateSet)
		{
			super(axis, prefix, localName.toLowerCase(Locale.ROOT), predicateSet);
		}

		@Override
		public boolean matches(Object node, ContextSupport support) throws JaxenException
		{
			return super.matches(node, new ContextSupport(support.getNamespaceContext(), support.getFunctionContext(),
				support.getVariableContext(), LOWER_CASE_NAVIGATOR));
		}
	}

	/** Saxon: an XPath parser whose element and attribute name tests ignore letter case. */
	private static class AnyCaseXPathParser extends XPathParser
	{
		AnyCaseXPathParser(StaticContext env)
		{
			super(env);
		}

		@Override
		public NodeTest makeNameTest(int nodeType, String qname, boolean useDefault) throws XPathException
		{
			NodeTest test = super.makeNameTest(nodeType, qname, useDefault);
			return (test instanceof NameTest nameTest) ? new AnyCaseNameTest(nameTest) : test;
		}
	}

	/** Saxon: a name test (node kind, namespace where the test has one, local name) that ignores the local name's case. */
	private static class AnyCaseNameTest extends NodeTest
	{
		private final NameTest nameTest;

		AnyCaseNameTest(NameTest nameTest)
		{
			this.nameTest = nameTest;
		}

		@Override
		public boolean matches(int nodeKind, NodeName name, SchemaType annotation)
		{
			// A name test without a namespace matches names in any namespace (an XHTML page's xmlns).
			return nodeKind == nameTest.getNodeKind() && (nameTest.getNamespaceURI().isEmpty() || name.hasURI(nameTest.getNamespaceURI()))
				&& name.getLocalPart().equalsIgnoreCase(nameTest.getLocalPart());
		}

		@Override
		public UType getUType()
		{
			return nameTest.getUType();
		}

		@Override
		public int getPrimitiveType()
		{
			return nameTest.getPrimitiveType();
		}

		@Override
		public double getDefaultPriority()
		{
			return nameTest.getDefaultPriority();
		}

		@Override
		public String toString()
		{
			return nameTest.toString();
		}
	}
}
