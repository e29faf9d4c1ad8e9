/*
 * Reads and writes a single XML element named "implementation" that carries optional "class" and
 * "id" attributes. The static unmarshal methods build an instance (a clone of the registered
 * prototype, or a new object) and register it with a SAX parser as content, error and lexical
 * handler. Parsing then fills its fields: startElement reads the attributes, startPrefixMapping
 * collects namespace declarations and startDTD captures the DOCTYPE. marshal writes all of these
 * back out as an XML declaration, the DOCTYPE and one empty element. The current and parent node
 * fields let SAX events be forwarded to another Unmarshallable, and then handed back when that
 * element ends.
 */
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

public class ImplementationImpl extends DefaultHandler implements Cloneable, Unmarshallable, LexicalHandler, Implementation{
    private String xmlclass;
    /**
     * Only this flag decides whether marshal writes the class attribute; the field's value does
     * not.
     */
    private boolean zeus_XmlclassSet;
    private String id;
    private boolean zeus_IdSet;
    /**
     * Written verbatim by marshal. An empty string means no DOCTYPE.
     */
    private String docTypeString;
    /**
     * null means UTF-8 is used both for the stream and in the XML declaration.
     */
    private String outputEncoding;
    /**
     * The handler SAX events are forwarded to; it is this object while its own element is being
     * parsed.
     */
    private Unmarshallable zeus_currentUNode;
    private Unmarshallable zeus_parentUNode;
    /**
     * Ensures that only the first "implementation" element seen fills in the attributes.
     */
    private boolean zeus_thisNodeHandled = false;
    private boolean hasDTD;
    private boolean validate;
    /**
     * Maps a prefix to its URI, with the empty prefix for the default namespace; marshal writes
     * each entry as an xmlns attribute.
     */
    private Map namespaceMappings;
    /**
     * These static fields are shared by every instance and every unmarshal call.
     */
    private static EntityResolver entityResolver;
    private static ErrorHandler errorHandler;
    private static ImplementationImpl prototype = null;
    /**
     * Later newInstance calls clone this object, so its field values, including class, id and
     * DOCTYPE, become the starting values of each parsed instance.
     */
    public static void setPrototype(ImplementationImpl proto) {
        prototype = proto;
    }
    public static ImplementationImpl newInstance() {
        try {
            return ((prototype != null) ? (ImplementationImpl)prototype.clone() : new ImplementationImpl());
        } catch (CloneNotSupportedException e) {
            return null; // should never happen since this class is Cloneable
        }
    }
    /**
     * Each clone gets its own copy of the namespace map and handles its own element.
     */
    protected Object clone() throws CloneNotSupportedException {
        ImplementationImpl copy = (ImplementationImpl)super.clone();
        // Without this copy, prefixes put by the clone during parsing would land in the
        // prototype's map.
        copy.namespaceMappings = new HashMap(namespaceMappings);
        copy.zeus_thisNodeHandled = false;
        return copy;
    }
    public ImplementationImpl() {
        zeus_XmlclassSet = false;
        zeus_IdSet = false;
        docTypeString = "";
        hasDTD = false;
        validate = false;
        namespaceMappings = new HashMap();
    }
    public String getXmlclass() {
        return xmlclass;
    }
    public void setXmlclass(String xmlclass) {
        this.xmlclass = xmlclass;
        zeus_XmlclassSet = true;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
        zeus_IdSet = true;
    }
    
    
    /**
     * Builds the DOCTYPE through startDTD. For example, ("beans", null, "beans.dtd") gives
     * <!DOCTYPE beans SYSTEM "beans.dtd">, and a null or empty rootElem clears it.
     */
    public void setDocType(String rootElem, String publicId, String systemId) {
		try {
			startDTD(rootElem, publicId, systemId);
		} catch (SAXException e) {
		}    	
    }

    public void setOutputEncoding(String outputEncoding)
    {
    	this.outputEncoding = outputEncoding;
    }
    
    
    public void marshal(File f) throws IOException {
        // Try-with-resources closes the file stream, even though marshal(Writer) already closes
        // the writer that wraps it.
        try (OutputStream out = new FileOutputStream(f)) {
            marshal(out);
        }
    }
    public void marshal(OutputStream out) throws IOException {
        // The writer's charset must match the encoding that marshal(Writer) names in the XML
        // declaration.
        marshal(new OutputStreamWriter(out, outputEncoding != null ? outputEncoding : "UTF-8"));
    }
    /**
     * Closes the writer when done, so the caller cannot write to it afterwards.
     */
    public void marshal(Writer out) throws IOException {
    	out.write("<?xml version=\"1.0\" ");
    	if (outputEncoding != null)
    	{
    		out.write("encoding=\"");
    		out.write(outputEncoding);
    		out.write("\"?>\n\n");
    	}
    	else
    		out.write("encoding=\"UTF-8\"?>\n\n");
    	
    	// An empty DOCTYPE still leaves a blank line before the element.
    	out.write(docTypeString);
        out.write("\n");
        writeXMLRepresentation(out, "");
        out.flush();
        out.close();
    }
    protected void writeXMLRepresentation(Writer out, String indent) throws IOException {
        out.write(indent);
        out.write("<implementation");
        // The order comes from HashMap iteration, so the order of xmlns attributes in the output
        // is not fixed.
        for (Iterator i = namespaceMappings.keySet().iterator(); i.hasNext();) {
            String prefix = (String)i.next();
            String uri = (String)namespaceMappings.get(prefix);
            out.write(" xmlns");
            if (!prefix.trim().equals("")) {
                out.write(":");
                out.write(prefix);
            }
            out.write("=\"");
            out.write(uri);
            out.write("\"\n        ");
        }
        if (zeus_XmlclassSet) {
            out.write(" class=\"");
            out.write(escapeAttributeValue(xmlclass));
            out.write("\"");
        }
        if (zeus_IdSet) {
            out.write(" id=\"");
            out.write(escapeAttributeValue(id));
            out.write("\"");
        }
        out.write("/>\n");
    }
    /**
     * Double quotes, ampersands and less-than signs are escaped, because values are always written
     * inside double quotes. For example, a"b becomes a&quot;b.
     */
    private String escapeAttributeValue(String val) {
        // The loop moves past the leading '&' of each inserted entity, and the rest of the entity
        // holds only letters and ';'. So no entity is escaped a second time.
        int i = 0;
        String result = val;
        while (i < result.length()) {
            if (result.charAt(i) == '"') {
                result = result.substring(0, i) + "&quot;" +
                    result.substring(i + 1);
            } else if (result.charAt(i) == '&') {
                result = result.substring(0, i) + "&amp;" +
                    result.substring(i + 1);
            } else if (result.charAt(i) == '<') {
                result = result.substring(0, i) + "&lt;" +
                    result.substring(i + 1);
            }
            i++;
        }
        return result;
    }
    /**
     * Replaces only '<' and '>'. For example, a<b becomes a&lt;b, and the index moves on past the
     * inserted '&'.
     */
    private String escapeTextValue(String val) {
        int i = 0;
        String result = val;
        while (i < result.length()) {
            char c = result.charAt(i);
            if (c == '<') {
                result = result.substring(0, i) + "&lt;" +
                    result.substring(i + 1);
            } else if (c == '>') {
                result = result.substring(0, i) + "&gt;" +
                    result.substring(i + 1);
            }
            i++;
        }
        return result;
    }
    public static void setEntityResolver(EntityResolver r) {
        entityResolver = r;
    }
    public static void setErrorHandler(ErrorHandler eh) {
        errorHandler = eh;
    }
    public static Implementation unmarshal(File f)
        throws IOException
    {
        // XmlStreamReader picks the charset from a byte order mark or the XML declaration, and the
        // reader is closed once parsing ends.
        try (Reader r = XmlStreamReader.builder().setFile(f).get()) {
            return unmarshal(r);
        }
    }
    public static Implementation unmarshal(File f, boolean validating)
        throws IOException
    {
        try (Reader r = XmlStreamReader.builder().setFile(f).get()) {
            return unmarshal(r, validating);
        }
    }
    // Bytes are decoded in the encoding the document declares, else UTF-8.
    public static Implementation unmarshal(InputStream in)
        throws IOException
    {
        // The reader is not closed here, so closing the stream is left to the caller.
        return unmarshal(XmlStreamReader.builder().setInputStream(in).get());
    }
    public static Implementation unmarshal(InputStream in, boolean validating)
        throws IOException
    {
        return unmarshal(XmlStreamReader.builder().setInputStream(in).get(), validating);
    }
    public static Implementation unmarshal(Reader r) throws IOException {
        return unmarshal(r, false);
    }
    public static Implementation unmarshal(Reader r, boolean validating)
        throws IOException
    {
        // A new instance is made for each call. Making it its own current node with no parent
        // means it handles every event itself, and the root's endElement hands control nowhere.
        ImplementationImpl instance = ImplementationImpl.newInstance();
        instance.setValidating(validating);
        instance.setCurrentUNode(instance);
        instance.setParentUNode(null);
        // The system property org.xml.sax.driver can replace the default Xerces class. A class
        // that cannot be loaded surfaces as an IOException.
        String parserClassName = System.getProperty("org.xml.sax.driver",
                                                   "org.apache.xerces.parsers.SAXParser");
        XMLReader xmlReader;
        try {
            xmlReader = XMLReaderFactory.createXMLReader(parserClassName);
            if (entityResolver != null) {
                xmlReader.setEntityResolver(entityResolver);
            }
            // Errors reach the static errorHandler only through this instance's error, warning and
            // fatalError methods.
            xmlReader.setErrorHandler(instance);
            // Registering as lexical handler is what makes the parser call startDTD, so the
            // DOCTYPE is captured.
            xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", instance);
            xmlReader.setContentHandler(instance);
        } catch (SAXException e) {
            throw new IOException("Could not load XML parser: "
                                  + e.getMessage());
        }
        InputSource input = new InputSource(r);
        try {
            xmlReader.setFeature("http://xml.org/sax/features/validation",
                                 validating);
            // With namespaces on, localName is filled in, which startElement matches. With
            // prefixes off, xmlns attributes arrive through startPrefixMapping instead of in atts.
            xmlReader.setFeature("http://xml.org/sax/features/namespaces",
                                 true);
            xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes",
                                 false);
            // external general entities are never resolved
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities",
                                 false);
            // nor are external parameter entities; the external DTD is
            // only loaded when it is needed for validation
            setOptionalFeature(xmlReader,
                               "http://xml.org/sax/features/external-parameter-entities",
                               false);
            // This is a Xerces feature: a non-validating parse skips the external DTD, while a
            // validating parse loads it.
            setOptionalFeature(xmlReader,
                               "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                               validating);
            // Parsing runs to completion before returning, so the instance's fields are set once
            // this line finishes.
            xmlReader.parse(input);
        } catch (SAXException e) {
            throw new IOException("Error parsing XML document: "
                                  + e.getMessage());
        }
        return instance;
    }
    /**
     * Parsers throw a SAXException subclass for a feature they do not recognize or support.
     * Ignoring it lets parsing go on with the parser's default.
     */
    private static void setOptionalFeature(XMLReader xmlReader, String name, boolean value) {
        try {
            xmlReader.setFeature(name, value);
        } catch (SAXException e) {
            // feature not offered by this parser
        }
    }
    public Unmarshallable getParentUNode() {
        return zeus_parentUNode;
    }
    public void setParentUNode(Unmarshallable parentUNode) {
        zeus_parentUNode = parentUNode;
    }
    public Unmarshallable getCurrentUNode() {
        return zeus_currentUNode;
    }
    public void setCurrentUNode(Unmarshallable currentUNode) {
        zeus_currentUNode = currentUNode;
    }
    public void setValidating(boolean validate) {
        this.validate = validate;
    }
    public void startDocument() throws SAXException {
    }
    // error handling is handled by warning(), error(), and fatalError()
    // so we are not interested in Locator objects.
    public void setDocumentLocator(Locator loc) {
    }
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // This runs for every declaration anywhere in the document, not just on the root. A later
        // URI for the same prefix replaces the earlier one.
        namespaceMappings.put(prefix, uri);    
    }

    public void startElement(String uri,
                             String localName,
                             String qName,
                             Attributes atts) throws SAXException {
        Unmarshallable currentNode = getCurrentUNode();
        if (currentNode != this) {
            currentNode.startElement(uri, localName, qName, atts);
            return;
        }
        // Only the local name is compared, so any prefix is accepted. Other elements reaching this
        // point are ignored.
        if (localName.equals("implementation")) {
            if (!zeus_thisNodeHandled) {
                int numAttributes = atts.getLength();
                // Attributes other than class and id are skipped.
                for (int i=0; i<numAttributes; i++)  {
                    String attributeName = atts.getLocalName(i);
                    String attributeValue = atts.getValue(i);
                    if (attributeName.equals("class")) {
                        setXmlclass(attributeValue);
                    }
                    if (attributeName.equals("id")) {
                        setId(attributeValue);
                    }
                }
                zeus_thisNodeHandled = true;
            }
        }
    }
    public void endElement(String uri,
                           String localName,
                           String qName) throws SAXException {
        Unmarshallable currentNode = getCurrentUNode();
        if (currentNode != this) {
            currentNode.endElement(uri,localName,qName);
            return;
        }
        // Here the current node is this object. A parent, if there is one, takes back control of
        // the events that follow; for the root, the parent is null and nothing changes.
        Unmarshallable parent = getCurrentUNode().getParentUNode();
        if (parent != null) {
            parent.setCurrentUNode(parent);
        }
    }
    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        // Text directly inside this element is dropped.
        Unmarshallable currentNode = getCurrentUNode();
        if (currentNode != this) {
            currentNode.characters(ch, start, length);
            return;
        }
    }
    public void comment(char[] ch, int start, int length)
        throws SAXException
    {
        // ignored
    }
    public void warning(SAXParseException exc) throws SAXException {
        // Without a handler, warnings are ignored.
        if (errorHandler != null) {
            errorHandler.warning(exc);
        }
    }
    public void error(SAXParseException exc) throws SAXException {
        // Any error during a validating parse of a document without a DOCTYPE is replaced by this
        // general message.
        if (validate && !hasDTD) {
            throw new SAXException(
                                   "Validation is turned on, but no DTD has been specified in the input "
                                   + "XML document. Please supply a DTD through a DOCTYPE reference.");
        }
        // With no handler set, a validity error stops the parse; other errors are dropped.
        if (errorHandler != null) {
            errorHandler.error(exc);
        } else if (validate) {
            // Throwing ends the parse, and unmarshal turns this into an IOException.
            throw exc;
        }
    }
    public void fatalError(SAXParseException exc) throws SAXException {
        if (validate && !hasDTD) {
            throw new SAXException(
                                   "Validation is turned on, but no DTD has been specified in the input "
                                   + "XML document. Please supply a DTD through a DOCTYPE reference.");
        }
        // Without a handler, nothing is thrown here.
        if (errorHandler != null) {
            errorHandler.fatalError(exc);
        }
    }
    /**
     * For example, ("implementation", "-//X//DTD//EN", "impl.dtd") gives <!DOCTYPE implementation
     * PUBLIC "-//X//DTD//EN" "impl.dtd">. The SYSTEM keyword is written only when there is no
     * public id.
     */
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        // An empty or null name clears the DOCTYPE text but leaves hasDTD as it was.
        if (name == null || name.equals("")) {
            docTypeString = "";
            return;
        }
        hasDTD = true;
        StringBuffer docTypeBuffer = new StringBuffer();
        docTypeBuffer.append("<!DOCTYPE ").append(name);
        boolean hasPublic = false;
        if (publicId != null && !publicId.equals("")) {
            docTypeBuffer.append(" PUBLIC \"").append(publicId).append(
                                                                       "\"");
                 hasPublic = true;
        }
        if (systemId != null && !systemId.equals("")) {
            if (!hasPublic) {
                docTypeBuffer.append(" SYSTEM");
            }
            docTypeBuffer.append(" \"").append(systemId).append("\"");
        }
        docTypeBuffer.append(">");
        docTypeString = docTypeBuffer.toString();
    }
    public void endDTD() throws SAXException {
    }
    public void startEntity(String name) throws SAXException {
    }
    public void endEntity(String name) throws SAXException {
    }
    /**
     * Text inside CDATA sections still comes through characters.
     */
    public void startCDATA() throws SAXException {
    }
    public void endCDATA() throws SAXException {
    }
}
