package org.objectweb.bean.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.input.XmlStreamReader;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * An implementation of the Instance interface. This can be used direclty or
 * prototyped as necessary.
 */
public class InstanceImpl extends DefaultHandler implements Cloneable, Unmarshallable, LexicalHandler, Instance
{

	public static void setPrototype(InstanceImpl prototype)
	{
		_prototype = prototype;

	}

	public static InstanceImpl newInstance()
	{
		// Stays null only if clone throws, which the catch below swallows; callers then receive
		// null from this method.
		InstanceImpl instance = null;
		try
		{
			// When a prototype is registered, every new instance is a clone of it, with its own
			// copies of the prototype's lists and namespace map.
			instance =
				_prototype != null ? (InstanceImpl) _prototype.clone()
					: new InstanceImpl();
		}
		catch (CloneNotSupportedException e)
		{
			// this isn't possible
		}

		return instance;

	}

	/**
	 * Each clone gets its own copies of the lists and namespace map and handles its own
	 * "instance" element.
	 */
	protected Object clone() throws CloneNotSupportedException
	{
		InstanceImpl copy = (InstanceImpl) super.clone();
		copy.attributeList = new LinkedList(attributeList);
		copy.callList = new LinkedList(callList);
		copy.namespaceMappings = new HashMap(namespaceMappings);
		copy.thisNodeHandled = false;
		return copy;

	}

	/**
	 * Zero-argument default constructor
	 */
	public InstanceImpl()
	{
		super();
		// Both lists start empty, so marshalling a fresh instance writes an instance element with
		// no children.
		attributeList = new LinkedList();
		callList = new LinkedList();
		implrefSet = false;
		idSet = false;
		// Empty rather than null so marshal can write it unconditionally; setDocType or a parsed
		// DOCTYPE replaces it.
		docTypeString = "";
		hasDTD = false;
		validate = false;
		namespaceMappings = new HashMap();

	}

	/**
	 * Returns the list of <code>Attribute</code> references
	 */
	public List getAttributeList()
	{
		return attributeList;
	}

	/**
	 * Sets the list of <code>Attribute</code> references
	 */
	public void setAttributeList(List attributeList)
	{
		this.attributeList = attributeList;
	}

	public void addAttribute(Attribute attribute)
	{
		attributeList.add(attribute);
	}

	public void removeAttribute(Attribute attribute)
	{
		attributeList.remove(attribute);
	}

	/**
	 * Returns the list of <code>Call</code> references
	 */
	public List getCallList()
	{
		return callList;
	}

	/**
	 * Sets the list of <code>Call</code> references
	 */
	public void setCallList(List callList)
	{
		this.callList = callList;
	}

	public void addCall(Call call)
	{
		callList.add(call);
	}

	public void removeCall(Call call)
	{
		callList.remove(call);
	}

	/**
	 * Returns the "implref" attribute
	 */
	public String getImplref()
	{
		return implref;
	}

	/**
	 * Sets the "implref" attribute
	 */
	public void setImplref(String implref)
	{
		this.implref = implref;
		// The flag, not a null check, decides whether implref is written, so setting null still
		// emits the attribute and escaping then fails on the null value.
		implrefSet = true;

	}

	/**
	 * Returns the "id" attribute
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * Sets the "id" attribute
	 */
	public void setId(String id)
	{
		this.id = id;
		// Same rule as implref: once set, id is always written, even when the value is null.
		idSet = true;

	}

	/**
	 * The document type of the output XML ouput document.
	 */
	public void setDocType(String docTypeName, String docTypePublicId, String docTypeSystemId)
	{
		try
		{
			// Reuses the lexical DTD handler so a programmatic doctype and a parsed one build the
			// same string and both set hasDTD.
			startDTD(docTypeName, docTypePublicId, docTypeSystemId);

		}
		catch (SAXException e)
		{
			// this shouldn't happen
		}

	}

	/**
	 * The encoding of the output ouput document. If unspecified, "UTF-8" will
	 * be used by default.
	 */
	public void setOutputEncoding(String outputEncoding)
	{
		this.outputEncoding = outputEncoding;
	}

	/**
	 * Marshal this object to an XML output stream. This method opens the
	 * target <code>File</code> as a stream, closed afterwards, and marshals
	 * to that stream.
	 */
	public void marshal(File file) throws IOException
	{
		try (OutputStream os = new FileOutputStream(file))
		{
			marshal(os);
		}
	}

	/**
	 * Marshal this object to an XML output stream. This method wraps the
	 * target <code>OutputStream</code> in an <code>OutputStreamWriter</code>
	 * before passing it to the primary marshalling method.
	 */
	public void marshal(OutputStream os) throws IOException
	{
		// The writer encodes in the charset that the preamble declares.
		marshal(new OutputStreamWriter(os, outputEncoding != null ? outputEncoding : "UTF-8"));
	}

	/**
	 * Primary marshalling method - all other marshal methods ultimately
	 * convert the target to a writer and then marshal via this method.
	 */
	public void marshal(Writer writer) throws IOException
	{
		// the preamble is static - we'll write it out now

		writer.write("<?xml version=\"1.0\" ");
		// This only changes the declaration text; a caller's own writer encodes the bytes in
		// whatever charset it was built with.
		if (outputEncoding != null)
		{
			writer.write("encoding=\"");
			writer.write(outputEncoding);
			writer.write("\"?>\n\n");

		}
		else
		{
			writer.write("encoding=\"UTF-8\"?>\n\n");

		}

		// write the document type, if there is one

		writer.write(docTypeString);
		writer.write("\n");

		// delegate the response to the xml representation

		writeXMLRepresentation(writer, "");
		writer.flush();
		// The writer is closed here, so a caller cannot append after marshalling, and the stream
		// given to the OutputStream overload is closed too.
		writer.close();

	}

	protected void writeXMLRepresentation(Writer writer, String tabs) throws IOException
	{
		// open the "instance" tag
		writer.write(tabs);
		writer.write("<instance");

		// the atrrbutes
		String ns, uri;
		// Map order is unspecified, so namespace declarations may come out in any order. A blank
		// prefix is written as the default namespace, xmlns="uri".
		for (Iterator i = namespaceMappings.keySet().iterator(); i.hasNext();)
		{
			ns = (String) i.next();
			uri = (String) namespaceMappings.get(ns);
			writer.write(" xmlns");
			if (!ns.trim().equals(""))
			{
				writer.write(":");
				writer.write(ns);

			}
			writer.write("=\"");
			writer.write(uri);
			writer.write("\"\n        ");

		}
		// Attribute values are escaped for double quotes, '&' and '<'.
		if (implrefSet)
		{
			writer.write(" implref=\"");
			writer.write(escapeAttributeValue(implref));
			writer.write("\"");

		}
		if (idSet)
		{
			writer.write(" id=\"");
			writer.write(escapeAttributeValue(id));
			writer.write("\"");

		}

		writer.write(">");
		writer.write("\n");

		// the contents
		for (Iterator i = attributeList.iterator(); i.hasNext();)
		{
			// The casts require every list entry to be an AttributeImpl or CallImpl; other
			// Attribute or Call implementations fail here with ClassCastException.
			AttributeImpl attribute = (AttributeImpl) i.next();
			attribute.writeXMLRepresentation(
				writer,
				new StringBuffer(tabs).append("  ").toString());

		}
		for (Iterator i = callList.iterator(); i.hasNext();)
		{
			CallImpl call = (CallImpl) i.next();
			call.writeXMLRepresentation(
				writer,
				new StringBuffer(tabs).append("  ").toString());

		}

		// close the "instance" tag
		writer.write(tabs);
		writer.write("</instance>\n");

	}

	/**
	 * Replaces any problematic characters in the attribute value
	 */
	private String escapeAttributeValue(String value)
	{
		String ret = value;
		// The loop re-reads the length after each replacement and resumes just past the inserted
		// '&', so new text is not rescanned. For example, a"b becomes a&quot;b and a&b a&amp;b.
		for (int i = 0; i < ret.length(); i++)
			if (ret.charAt(i) == '\"')
				ret =
					new StringBuffer()
						.append(ret.substring(0, i))
						.append("&quot;")
						.append(ret.substring(i + 1))
						.toString();
			else if (ret.charAt(i) == '&')
				ret =
					new StringBuffer()
						.append(ret.substring(0, i))
						.append("&amp;")
						.append(ret.substring(i + 1))
						.toString();
			else if (ret.charAt(i) == '<')
				ret =
					new StringBuffer()
						.append(ret.substring(0, i))
						.append("&lt;")
						.append(ret.substring(i + 1))
						.toString();

		return ret;

	}

	/**
	 * Replaces any problematic characters in the element text
	 */
	private String escapeTextValue(String value)
	{
		String ret = value;
		char c;
		// Only angle brackets are replaced; '&' is left as is.
		for (int i = 0; i < ret.length(); i++)
		{
			c = ret.charAt(i);
			if (c == '<')
				ret =
					new StringBuffer()
						.append(ret.substring(0, i))
						.append("&lt;")
						.append(ret.substring(i + 1))
						.toString();
			else if (c == '>')
				ret =
					new StringBuffer()
						.append(ret.substring(0, i))
						.append("&gt;")
						.append(ret.substring(i + 1))
						.toString();

		}

		return ret;

	}

	/**
	 * When this class is being used to parse an XML document, this is the
	 * <code>EntityResolver</code> used the local xml parser
	 */
	public static void setEntityResolver(EntityResolver resolver)
	{
		entityResolver = resolver;
	}

	/**
	 * When this class is being used to parse an XML document, this is the
	 * <code>ErrorHandler</code> used by the local xml parser
	 */
	public static void setErrorHandler(ErrorHandler handler)
	{
		errorHandler = handler;
	}

	/**
	 * File and InputStream input is decoded in the encoding the document
	 * declares, else UTF-8.
	 */
	public static Instance unmarshal(File file) throws IOException
	{
		try (Reader reader = XmlStreamReader.builder().setFile(file).get())
		{
			return unmarshal(reader);
		}
	}

	public static Instance unmarshal(File file, boolean validating) throws IOException
	{
		try (Reader reader = XmlStreamReader.builder().setFile(file).get())
		{
			return unmarshal(reader, validating);
		}
	}

	public static Instance unmarshal(InputStream is) throws IOException
	{
		return unmarshal(XmlStreamReader.builder().setInputStream(is).get());
	}

	public static Instance unmarshal(InputStream is, boolean validating) throws IOException
	{
		return unmarshal(XmlStreamReader.builder().setInputStream(is).get(), validating);
	}

	public static Instance unmarshal(Reader reader) throws IOException
	{
		return unmarshal(reader, false);
	}

	public static Instance unmarshal(Reader reader, boolean validating) throws IOException
	{
		// get an instance that's ready to be pased SAX events
		InstanceImpl instance = newInstance();

		// turn validation on or off
		instance.setValidating(validating);

		// when we begin parsing, the current UNode is this instance
		instance.setCurrentUNode(instance);

		// this instance's parent is "null"
		instance.setParentUNode(null);

		XMLReader xmlReader = null;
		// The system property overrides the parser class, with Xerces as the default, so a missing
		// Xerces without the property set ends in the IOException below.
		String driver = System.getProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
		try
		{
			// create a SAX parser for the configured driver class
			xmlReader = XMLReaderFactory.createXMLReader(driver);

			// if an entity resolver was specified, tell the reader about it
			if (entityResolver != null)
				xmlReader.setEntityResolver(entityResolver);

			// tell the reader to report errors to this instance's error
			// handler

			xmlReader.setErrorHandler(instance);

			// tell the reader to report the lexical events to this instance
			// (ie. for DTD-based stuff)

			xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", instance);

			// tell the reader to report the important parsed document events
			// to this instance
			// (ie. startElement, characters, endElement, etc.)

			xmlReader.setContentHandler(instance);

		}
		catch (SAXException e)
		{
			throw new IOException("Could not load XML parser: " + e.getMessage());

		}

		// do not resolve external entities, if the parser supports it
		try
		{
			// Each feature is tried separately, so a parser that lacks one still gets the others;
			// an unsupported feature is silently ignored.
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		}
		catch (SAXException e)
		{
			// feature not supported by this parser
		}
		try
		{
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException e)
		{
			// feature not supported by this parser
		}

		// do not load the external DTD when not validating, if the parser
		// supports it
		if (!validating)
		{
			try
			{
				// A Xerces-specific feature; other parsers reject it and parsing continues with
				// their default behaviour.
				xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (SAXException e)
			{
				// feature not supported by this parser
			}
		}

		// create an input source from the reader
		InputSource inputSrc = new InputSource(reader);

		// These features are set after the parser was created, outside the first try, so a failure
		// here is reported as a parse error rather than a load error.
		try
		{
			// turn on/off validation
			xmlReader.setFeature("http://xml.org/sax/features/validation", validating);

			// turn on namespace processing
			xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);

			// turn off namespace prefix reporting
			xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);

			// parse the input source
			xmlReader.parse(inputSrc);

		}
		catch (SAXException e)
		{
			// Only the message survives; the SAXParseException's location and cause are lost.
			throw new IOException("Error parsing XML document: " + e.getMessage());

		}

		return instance;

	}

	/**
	 * The parent UNode; null when this instance is the document root.
	 */
	public Unmarshallable getParentUNode()
	{
		return parentUNode;
	}

	public void setParentUNode(Unmarshallable parentUNode)
	{
		this.parentUNode = parentUNode;
	}

	/**
	 * The node that currently receives the parse events.
	 */
	public Unmarshallable getCurrentUNode()
	{
		return currentUNode;
	}

	public void setCurrentUNode(Unmarshallable currentUNode)
	{
		this.currentUNode = currentUNode;
	}

	/**
	 * This will cause the validation feature to be set on the SAX parser
	 */
	public void setValidating(boolean validating)
	{
		validate = validating;
	}

	public void startDocument() throws SAXException
	{
		// nothing to do

	}

	public void setDocumentLocator(Locator locator)
	{
		// not implemented!
	}

	public void startPrefixMapping(String prefix, String namespaceURI) throws SAXException
	{
		// record the namespace prefix
		namespaceMappings.put(prefix, namespaceURI);

	}

	public void startElement(String namespaceURI, String localName, String fullName, Attributes attrs)
		throws SAXException
	{
		// retrieve the current UNode
		Unmarshallable currentNode = getCurrentUNode();

		// Once a child node is active, every event is routed to it until endElement returns
		// control to this node.
		if (currentNode != this)
		{
			// delegate element handling to the current UNode
			currentNode.startElement(namespaceURI, localName, fullName, attrs);

		}
		else if (localName.equals("instance") && !thisNodeHandled)
		{
			// get all the attributes
			int i;
			int n = attrs.getLength();
			String name, value;
			for (i = 0; i < n; i++)
			{
				name = attrs.getLocalName(i);
				value = attrs.getValue(i);
				if (name.equals("implref"))
					setImplref(value);

				if (name.equals("id"))
					setId(value);

			}
			thisNodeHandled = true;

		}
		else if (localName.equals("attribute"))
		{
			AttributeImpl attributeImpl = AttributeImpl.newInstance();
			// The parent is this instance, because the current node equals this on this branch;
			// the child hands control back here when its element ends.
			attributeImpl.setParentUNode(getCurrentUNode());
			attributeImpl.setCurrentUNode(attributeImpl);
			setCurrentUNode(attributeImpl);
			// The child sees its own start tag, so it can read its attributes.
			attributeImpl.startElement(namespaceURI, localName, fullName, attrs);
			attributeList.add(attributeImpl);

		}
		else if (localName.equals("call"))
		{
			CallImpl callImpl = CallImpl.newInstance();
			callImpl.setParentUNode(getCurrentUNode());
			callImpl.setCurrentUNode(callImpl);
			setCurrentUNode(callImpl);
			callImpl.startElement(namespaceURI, localName, fullName, attrs);
			callList.add(callImpl);

		}

	}

	public void endElement(String namespaceURI, String localName, String fullName) throws SAXException
	{
		// retrieve the current UNode
		Unmarshallable currentNode = getCurrentUNode();
		if (currentNode != this)
		{
			// forward the event to the current UNoe
			currentNode.endElement(namespaceURI, localName, fullName);

		}
		else
		{
			// move up by one UNode (if possible)
			Unmarshallable uNode = getCurrentUNode().getParentUNode();
			// At the root the parent is null and this instance simply remains current.
			if (uNode != null)
				uNode.setCurrentUNode(uNode);

		}

	}

	public void characters(char[] charBuffer, int start, int length) throws SAXException
	{
		// retrieve the current UNode
		Unmarshallable currentNode = getCurrentUNode();
		if (currentNode != this)
		{
			// delegate the event to the current UNode
			currentNode.characters(charBuffer, start, length);

		}
		else
		{
			// nothing to do generally ignorable white space....

		}

	}

	public void comment(char[] charBuffer, int start, int length) throws SAXException
	{
		// ignore comments at the UNode level

	}

	public void warning(SAXParseException exception) throws SAXException
	{
		// forward error reports to the instance's error handler
		if (errorHandler != null)
			errorHandler.warning(exception);

	}

	public void error(SAXParseException exception) throws SAXException
	{
		// if validatation was on & no dtd...
		if (validate && !hasDTD)
		{
			throw new SAXException(
				"Validation is turned on, but no DTD has been specified in the "
					+ "input XML document. Please supply a DTD through a DOCTYPE reference.");

		}

		// forward errror reports to the instance views error handler; without one, a
		// validity error stops the parse
		if (errorHandler != null)
			errorHandler.error(exception);
		else if (validate)
			throw exception;

	}

	public void fatalError(SAXParseException exception) throws SAXException
	{
		// if validatation was on & no dtd...
		if (validate && !hasDTD)
		{
			throw new SAXException(
				"Validation is turned on, but no DTD has been specified in the "
					+ "input XML document. Please supply a DTD through a DOCTYPE reference.");

		}

		// forward the error report to the instance's error handler
		if (errorHandler != null)
			errorHandler.fatalError(exception);

	}

	/*
	 * LEXICAL EVENTS
	 *  
	 */
	public void startDTD(String typeName, String publicId, String systemId) throws SAXException
	{
		// A null or empty name clears the doctype but leaves hasDTD as it was.
		if (typeName == null || typeName.equals(""))
		{
			docTypeString = "";
			return;
		}

		hasDTD = true;

		StringBuffer docType = new StringBuffer();
		boolean fullyQualifiedReference = false;
		docType.append("<!DOCTYPE ").append(typeName);

		// the public identifier, if there is one
		if (publicId != null && !publicId.equals(""))
		{
			docType.append(" PUBLIC \"").append(publicId).append("\"");
			fullyQualifiedReference = true;

		}
		if (systemId != null && !systemId.equals(""))
		{
			// A public id already implies the PUBLIC form, where the system id follows without a
			// keyword. For example, name, p and s give <!DOCTYPE name PUBLIC "p" "s">.
			if (!fullyQualifiedReference)
				docType.append(" SYSTEM");
			docType.append(" \"").append(systemId).append("\"");

		}
		docType.append(">");

		// populate the doc type string field
		docTypeString = docType.toString();

	}

	public void endDTD() throws SAXException
	{
		// nothing to do
	}

	public void startEntity(String name) throws SAXException
	{
		// as of right now, there's no way to reliably denote entity name in
		// Instance.marshal.

	}

	public void endEntity(String name) throws SAXException
	{
		// as of right now, there's no way to reliably denote entity name in
		// Instance.marshal.

	}

	public void startCDATA() throws SAXException
	{
		// there are no CDATA sections utilized by Instance.

	}

	public void endCDATA() throws SAXException
	{
		// there are no CDATA sections utilized by Instance.

	}

	// FIELDS

	private static InstanceImpl _prototype = null;
	private List attributeList;
	private List callList;
	private String implref;
	private boolean implrefSet;
	private String id;
	private boolean idSet;
	private String docTypeString;
	private String outputEncoding;
	private Unmarshallable currentUNode;
	private Unmarshallable parentUNode;
	/**
	 * Set once the "instance" element's attributes are read; clone resets it.
	 */
	private boolean thisNodeHandled = false;
	private boolean hasDTD;
	private boolean validate;
	private Map namespaceMappings;
	private static EntityResolver entityResolver;
	private static ErrorHandler errorHandler;

}
