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

/**
 * Object model for the "call" element. It holds the method attribute, writes it back as XML, and
 * is its own SAX content, lexical and error handler during unmarshalling.
 */
public class CallImpl
    extends DefaultHandler
      implements Cloneable, Unmarshallable, LexicalHandler, Call {
  // Fields
  private String method;

  /**
   * The method attribute is written only when this is true, so an unset method is left out rather
   * than written empty.
   */
  private boolean methodSet;

  private String docTypeString;

  private String outputEncoding;

  // Used in unmarshalling process
  private Unmarshallable currentUNode;

  private Unmarshallable parentUNode;

  /**
   * Only the first "call" element seen while this node is current sets the method; later ones are
   * ignored.
   */
  private boolean thisNodeHandled = false;

  /**
   * Set once startDTD sees a named DOCTYPE. error and fatalError abort under validation while this
   * is false.
   */
  private boolean hasDTD;
  private boolean validate;

  /**
   * Prefix to URI pairs from startPrefixMapping. An empty prefix stands for the default namespace.
   */
  private Map namespaceMappings;

  /**
   * Static, so the resolver is shared by every unmarshal call in the JVM.
   */
  private static EntityResolver entityResolver;

  private static ErrorHandler errorHandler;

  /**
   * When set, each unmarshal starts from a clone of this object and its field values.
   */
  private static CallImpl prototype = null;

  public static void setPrototype(CallImpl proto) {
    prototype = proto;
  }

  /**
   * Returns null if cloning throws.
   */
  public static CallImpl newInstance() {
    try {
      if (prototype != null)
        return (CallImpl) prototype.clone();
      else
        return new CallImpl();
    }
    catch (CloneNotSupportedException ex) {
      return null;
    }
  }

  /**
   * Each clone gets its own copy of the namespace map and handles its own "call" element.
   */
  protected Object clone() throws CloneNotSupportedException {
    CallImpl copy = (CallImpl) super.clone();
    copy.namespaceMappings = new HashMap(namespaceMappings);
    copy.thisNodeHandled = false;
    return copy;
  }

  public CallImpl() {
    methodSet = false;

    docTypeString = "";
    hasDTD = false;
    validate = false;

    namespaceMappings = new HashMap();
  }

  // Methods
  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
    this.methodSet = true;
  }

  public void setDocType(String name, String publicId,
                         String systemId) {
    try {
      this.startDTD(name, publicId, systemId);
    }
    catch (SAXException e) {
      // Ignore exceptions
    }
  }

  public void setOutputEncoding(String outputEncoding) {
    this.outputEncoding = outputEncoding;
  }

  /**
   * Marshal to a file.
   */
  public void marshal(File file) throws IOException {
    try (OutputStream stream = new FileOutputStream(file)) {
      marshal(stream);
    }
  }

  /**
   * Marshal to a stream, in the encoding that the XML declaration names.
   */
  public void marshal(OutputStream stream) throws IOException {
    marshal(new OutputStreamWriter(stream, outputEncoding != null ? outputEncoding : "UTF-8"));
  }

  /**
   * Marshal to a character stream.
   */
  public void marshal(Writer w) throws IOException {
    // Names outputEncoding if set, otherwise UTF-8, e.g. <?xml version="1.0" encoding="UTF-8"?>
    // followed by a blank line.
    w.write("<?xml version=\"1.0\" ");
    if ( outputEncoding != null ) {
		w.write("encoding=\"");
	    w.write(outputEncoding);
	    w.write("\"?>\n\n");
   	}
    else
   		w.write("encoding=\"UTF-8\"?>\n\n");

    w.write(docTypeString);
    w.write("\n");

    writeXMLRepresentation(w, "");

    w.flush();
    // Closing here means the caller's writer or stream is unusable after marshal.
    w.close();
  }

  protected void writeXMLRepresentation(Writer w, String indent)
      throws IOException {
    w.write(indent); w.write("<call");

    // Write out all namespace definitions.
    Iterator namespaceIter = namespaceMappings.keySet().iterator();
    // Order follows HashMap iteration and is not fixed between runs.
    while ( namespaceIter.hasNext() ) {
      String prefix = (String) namespaceIter.next();
      String uri = (String) namespaceMappings.get(prefix);
      w.write(" xmlns");
      // A whitespace-only prefix is treated as the default namespace.
      if ( !prefix.trim().equals("") ) {
        w.write(":"); w.write(prefix);
      }
      w.write("=\""); w.write(uri); w.write("\"\n        ");
    }

    if (this.methodSet) {
      w.write(" method=\""); w.write(this.escapeAttributeValue(method));
      w.write("\"");
    }

    // Always self-closing, because call carries no children or text.
    w.write("/>\n");
  }

  /**
   * Each " becomes &quot;, & becomes &amp; and < becomes &lt;, e.g. run"x becomes run&quot;x. The
   * scan continues after the entity's &. A null input throws NullPointerException.
   */
  private String escapeAttributeValue(String s) {
    String escapedValue = s;

    for (int i = 0; i < escapedValue.length(); i++) {
      if (escapedValue.charAt(i) == '"')
        escapedValue = new StringBuffer().append(
            escapedValue.substring(0, i)).append("&quot;").append(
                escapedValue.substring(i + 1)).toString();
      else if (escapedValue.charAt(i) == '&')
        escapedValue = new StringBuffer().append(
            escapedValue.substring(0, i)).append("&amp;").append(
                escapedValue.substring(i + 1)).toString();
      else if (escapedValue.charAt(i) == '<')
        escapedValue = new StringBuffer().append(
            escapedValue.substring(0, i)).append("&lt;").append(
                escapedValue.substring(i + 1)).toString();
    }

    return escapedValue;
  }

  /**
   * Turns < into &lt; and > into &gt;, e.g. x>1 becomes x&gt;1. The inserted text contains neither
   * character.
   */
  private String escapeTextValue(String s) {
    String escapedValue = s;

    for (int i = 0; i < escapedValue.length(); i++) {
      final char c = escapedValue.charAt(i);

      if (c == '<')
        escapedValue = new StringBuffer().append(
            escapedValue.substring(0, i)).append("&lt;").append(
                escapedValue.substring(i + 1)).toString();
      else if (c == '>')
        escapedValue = new StringBuffer().append(
            escapedValue.substring(0, i)).append("&gt;").append(
                escapedValue.substring(i + 1)).toString();
    }


    return escapedValue;
  }
  public static void setEntityResolver(EntityResolver resolver) {
    entityResolver = resolver;
  }

  public static void setErrorHandler(ErrorHandler handler) {
    errorHandler = handler;
  }

  /**
   * File and InputStream input is decoded in the encoding the document declares, else UTF-8.
   */
  public static Call unmarshal(File file) throws IOException {
    try (Reader r = XmlStreamReader.builder().setFile(file).get()) {
      return unmarshal(r);
    }
  }

  public static Call unmarshal(File file, boolean validate)
      throws IOException {
    try (Reader r = XmlStreamReader.builder().setFile(file).get()) {
      return unmarshal(r, validate);
    }
  }
  public static Call unmarshal(InputStream stream) throws IOException {
    return unmarshal(XmlStreamReader.builder().setInputStream(stream).get());
  }

  public static Call unmarshal(InputStream stream, boolean validate)
      throws IOException {
    return unmarshal(XmlStreamReader.builder().setInputStream(stream).get(), validate);
  }
  public static Call unmarshal(Reader r) throws IOException {
    return unmarshal(r, false);
  }

  /**
   * The instance starts as the current node with no parent, so it handles the root element.
   */
  public static Call unmarshal(Reader r, boolean validate) throws IOException {
    CallImpl instance = newInstance();

    instance.setValidating(validate);

    instance.setCurrentUNode(instance);
    instance.setParentUNode(null);

    final String propertyName = "org.xml.sax.driver";
    final String defaultValue = "org.apache.xerces.parsers.SAXParser";
    // The parser class comes from org.xml.sax.driver, defaulting to Xerces. Any setup failure
    // surfaces as IOException.
    String xmlParserClassName = System.getProperty(propertyName, defaultValue);

    XMLReader xmlReader = null;
    try {
      xmlReader = XMLReaderFactory.createXMLReader(xmlParserClassName);
      if ( entityResolver != null ) {
        xmlReader.setEntityResolver(entityResolver);
      }
      // The instance handles errors itself so the DTD check runs before anything is passed to the
      // static handler.
      xmlReader.setErrorHandler(instance);
      // Set the lexical handler to receive lexical events like
      // comments and CDATA sections.
      xmlReader.setProperty(
        "http://xml.org/sax/properties/lexical-handler", instance );
      xmlReader.setContentHandler(instance);
    } catch ( SAXException e ) {
      throw new IOException(
        "Could not load XML parser: " + e.getMessage());
    }

    InputSource source = new InputSource(r);
    try {
      // Set whether the parser should validate or not, and
      // ensure that the SAX parser reports namespaces.
      xmlReader.setFeature("http://xml.org/sax/features/validation",
                           validate);
      // With namespaces on, startElement gets local names. With namespace-prefixes off, xmlns
      // attributes arrive through startPrefixMapping instead.
      xmlReader.setFeature("http://xml.org/sax/features/namespaces",
                           true);
      xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes",
                           false);
      // Do not resolve external general or parameter entities, and load the external DTD only
      // when validating, if the parser supports it.
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities",
                           false);
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities",
                           false);
      try {
        xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                             validate);
      } catch ( SAXException e ) {
        // feature not supported by this parser
      }

      xmlReader.parse(source);
    } catch ( SAXException e ) {
      throw new IOException( "Error parsing XML document: " + e.getMessage() );
    }

    // If no call element matched, the method stays unset.
    return instance;
  }

  public Unmarshallable getParentUNode() {
    return parentUNode;
  }

  public void setParentUNode(Unmarshallable parent) {
    parentUNode = parent;
  }

  public Unmarshallable getCurrentUNode() {
    return currentUNode;
  }

  public void setCurrentUNode(Unmarshallable currentNode) {
      this.currentUNode = currentNode;
  }

  public void setValidating(boolean isValidating) {
    validate = isValidating;
  }

  // Content Handler callback methods
  public void startDocument() throws SAXException {

  }

  public void setDocumentLocator(final Locator l) {
    // Not used
  }

  public void startPrefixMapping(String prefix, String uri)
      throws SAXException {
    // Mappings from all depths merge, and the last URI for a prefix wins.
    this.namespaceMappings.put(prefix, uri);
  }

  public void startElement(String uri, String localName, String qName,
                           Attributes attributes) throws SAXException {
    // If the current node isn't this node, pass this event to
    // the current node for handling.
    Unmarshallable currentNode = getCurrentUNode();
    // Events go to the current node; unmarshal makes that this instance.
    if ( currentNode != this ) {
      currentNode.startElement(uri, localName, qName, attributes);
      return;
    }

    // Compares the local name, so a prefixed call element is accepted. Other attributes are
    // ignored.
    if( localName.equals("call") && !this.thisNodeHandled )  {
      final int attrCount = attributes.getLength();
      for( int i = 0; i < attrCount; i++ ) {
        String name = attributes.getLocalName(i);
        String value = attributes.getValue(i);

        if( name.equals("method") ) {
          setMethod(value);
        }
      }

      this.thisNodeHandled = true;
    }
  }

  public void endElement(String uri, String localName, String qName)
      throws SAXException {
    // If the current node isn't this node, pass this event to
    // the current node for handling.
    Unmarshallable currentNode = getCurrentUNode();
    if ( currentNode != this ) {
      currentNode.endElement(uri, localName, qName);
      return;
    }


    // Restore this element's parent as the new current element.
    Unmarshallable parent = getCurrentUNode().getParentUNode();
    // The root's parent is null, so nothing is handed back.
    if ( parent != null ) {
      parent.setCurrentUNode(parent);
    }
  }

  public void characters(char[] ch, int start, int length)
      throws SAXException {
    // If the current node isn't this node, pass this event to
    // the current node for handling.
    Unmarshallable currentNode = getCurrentUNode();
    if ( currentNode != this ) {
      currentNode.characters(ch, start, length);
      return;
    }
  }

  // Lexical Handler callback methods
  public void comment( char[] ch, int start, int length )
      throws SAXException {
  }

  // Error Handler callback methods
  public void warning( SAXParseException exception  )
  throws SAXException {
    if ( errorHandler != null ) {
      errorHandler.warning(exception);
    }
  }

  public void error( SAXParseException exception  )
  throws SAXException {
    // If validation has been turned on and no DTD has been
    // supplied, halt parsing and report an error.
    if ( this.validate && !this.hasDTD ) {
      throw new SAXException("Validation is turned on, but no DTD " +
                             "has been specified in the input XML document. " +
                             "Please supply a DTD through a DOCTYPE reference.");
    }

    if ( errorHandler != null ) {
      errorHandler.error(exception);
    }
    else if ( this.validate ) {
      // With no handler, a validity error stops the parse.
      throw exception;
    }
  }

  public void fatalError( SAXParseException exception  )
  throws SAXException {
    // If validation has been turned on and no DTD has been
    // supplied, halt parsing and report an error.
    if ( this.validate && !this.hasDTD ) {
      throw new SAXException("Validation is turned on, but no DTD " +
                             "has been specified in the input XML document. " +
                             "Please supply a DTD through a DOCTYPE reference.");
    }

    if ( errorHandler != null ) {
      errorHandler.fatalError(exception);
    }
  }

  // LexicalHandler methods
  public void startDTD(String name, String publicId,
                       String systemId) throws SAXException {
    // Resets the DOCTYPE text but leaves hasDTD as it was.
    if (name == null || name.equals("")) {
      // No DOCTYPE exists, so reset the DOCTYPE data.
      this.docTypeString = "";
    }
    else {
      this.hasDTD = true;

      StringBuffer docType = new StringBuffer();
      boolean hasPublicId = false;

      // Prepare the DOCTYPE
      docType.append("<!DOCTYPE ").append(name);

      // PUBLIC takes the public id and then the system id. SYSTEM is written only when there is a
      // system id but no public id. Values are not escaped.
      if (publicId != null && !publicId.equals("")) {
        docType.append(" PUBLIC \"").append(publicId).append("\"");
        hasPublicId = true;
      }

      if (systemId != null && !systemId.equals("")) {
        if (!hasPublicId) {
          docType.append(" SYSTEM");
        }
        docType.append(" \"").append(systemId).append("\"");
      }

      docType.append(">");
      this.docTypeString = docType.toString();
    }
  }

  public void endDTD() throws SAXException {
    // No implementation
  }

  public void startEntity(String name) throws SAXException {
  }

  public void endEntity(String name) throws SAXException {
  }

  public void startCDATA() throws SAXException {
  }

  public void endCDATA() throws SAXException {
  }
}
