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
 * Object model for the "bind" element. It holds the source and target attributes, writes them back
 * as XML, and is its own SAX content, lexical and error handler during unmarshalling.
 */
public class BindImpl
    extends DefaultHandler
      implements Cloneable, Unmarshallable, LexicalHandler, Bind {
  // Fields
  private String source;

  /**
   * Marshalling writes the source attribute only when this is true, so an attribute never set is
   * left out rather than written empty.
   */
  private boolean sourceSet;

  private String target;

  private boolean targetSet;

  private String docTypeString;

  private String outputEncoding;

  // Used in unmarshalling process
  private Unmarshallable currentUNode;

  private Unmarshallable parentUNode;

  /**
   * Only the first "bind" element seen while this node is current fills the attributes; any later
   * one is ignored.
   */
  private boolean thisNodeHandled = false;

  /**
   * Set by startDTD when a named DOCTYPE is seen. error and fatalError read it to decide whether
   * to abort under validation.
   */
  private boolean hasDTD;
  private boolean validate;

  /**
   * Prefix to URI pairs from startPrefixMapping, written back as xmlns declarations. The default
   * namespace uses the empty prefix.
   */
  private Map namespaceMappings;

  /**
   * Static, so one resolver is shared by every unmarshal call in the JVM.
   */
  private static EntityResolver entityResolver;

  private static ErrorHandler errorHandler;

  /**
   * When set, newInstance returns clones of this object, so its field values are the starting
   * values of every unmarshalled result.
   */
  private static BindImpl prototype = null;

  public static void setPrototype(BindImpl proto) {
    prototype = proto;
  }

  /**
   * Returns null if cloning throws.
   */
  public static BindImpl newInstance() {
    try {
      if (prototype != null)
        return (BindImpl) prototype.clone();
      else
        return new BindImpl();
    }
    catch (CloneNotSupportedException ex) {
      return null;
    }
  }

  /**
   * Each clone gets its own copy of the namespace map and handles its own "bind" element.
   */
  protected Object clone() throws CloneNotSupportedException {
    BindImpl copy = (BindImpl) super.clone();
    copy.namespaceMappings = new HashMap(namespaceMappings);
    copy.thisNodeHandled = false;
    return copy;
  }

  public BindImpl() {
    sourceSet = false;
    targetSet = false;

    docTypeString = "";
    hasDTD = false;
    validate = false;

    namespaceMappings = new HashMap();
  }

  // Methods
  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
    this.sourceSet = true;
  }

  public String getTarget() {
    return target;
  }

  public void setTarget(String target) {
    this.target = target;
    this.targetSet = true;
  }

  /**
   * Builds the DOCTYPE through startDTD; a null or empty name clears it.
   */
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
    // Example: setOutputEncoding("ISO-8859-1") gives <?xml version="1.0" encoding="ISO-8859-1"?>.
    // With no encoding set, the declaration names UTF-8.
    w.write("<?xml version=\"1.0\" ");
    if ( outputEncoding != null ) {
		w.write("encoding=\"");
	    w.write(outputEncoding);
	    w.write("\"?>\n\n");
   	}
    else
   		w.write("encoding=\"UTF-8\"?>\n\n");

    // Empty when no DOCTYPE was set, which leaves only a blank line.
    w.write(docTypeString);
    w.write("\n");

    writeXMLRepresentation(w, "");

    w.flush();
    // The writer is closed, so the caller's writer or stream cannot be written to after marshal.
    w.close();
  }

  protected void writeXMLRepresentation(Writer w, String indent)
      throws IOException {
    w.write(indent); w.write("<bind");

    // Write out all namespace definitions.
    Iterator namespaceIter = namespaceMappings.keySet().iterator();
    // Declaration order follows HashMap iteration and is not fixed. Each one ends with a newline
    // and padding, so they appear on separate lines.
    while ( namespaceIter.hasNext() ) {
      String prefix = (String) namespaceIter.next();
      String uri = (String) namespaceMappings.get(prefix);
      w.write(" xmlns");
      // A blank or whitespace-only prefix is written as the default namespace, plain xmlns.
      if ( !prefix.trim().equals("") ) {
        w.write(":"); w.write(prefix);
      }
      w.write("=\""); w.write(uri); w.write("\"\n        ");
    }

    if (this.sourceSet) {
      w.write(" source=\""); w.write(this.escapeAttributeValue(source));
      w.write("\"");
    }
    if (this.targetSet) {
      w.write(" target=\""); w.write(this.escapeAttributeValue(target));
      w.write("\"");
    }

    // Always self-closing, because this element has no children or text.
    w.write("/>\n");
  }

  /**
   * Replaces each double quote with &quot;, each & with &amp; and each < with &lt; so the value
   * fits inside a double-quoted attribute, e.g. a"b becomes a&quot;b. The scan then goes on after
   * the entity's &. A null input throws NullPointerException.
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
   * Replaces < and > with &lt; and &gt;, e.g. a<b becomes a&lt;b. The inserted entities contain
   * neither character, so the scan continues safely.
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
   * The File and InputStream variants decode in the encoding the document declares, else UTF-8.
   */
  public static Bind unmarshal(File file) throws IOException {
    try (Reader r = XmlStreamReader.builder().setFile(file).get()) {
      return unmarshal(r);
    }
  }

  public static Bind unmarshal(File file, boolean validate)
      throws IOException {
    try (Reader r = XmlStreamReader.builder().setFile(file).get()) {
      return unmarshal(r, validate);
    }
  }
  public static Bind unmarshal(InputStream stream) throws IOException {
    return unmarshal(XmlStreamReader.builder().setInputStream(stream).get());
  }

  public static Bind unmarshal(InputStream stream, boolean validate)
      throws IOException {
    return unmarshal(XmlStreamReader.builder().setInputStream(stream).get(), validate);
  }
  public static Bind unmarshal(Reader r) throws IOException {
    return unmarshal(r, false);
  }

  /**
   * The new instance is the current node and has no parent, so it handles the root element itself.
   */
  public static Bind unmarshal(Reader r, boolean validate) throws IOException {
    BindImpl instance = newInstance();

    instance.setValidating(validate);

    instance.setCurrentUNode(instance);
    instance.setParentUNode(null);

    // The parser class comes from the org.xml.sax.driver system property, with Xerces as the
    // default. A failure to load or configure it is rethrown as IOException.
    final String propertyName = "org.xml.sax.driver";
    final String defaultValue = "org.apache.xerces.parsers.SAXParser";
    String xmlParserClassName = System.getProperty(propertyName, defaultValue);

    XMLReader xmlReader = null;
    try {
      xmlReader = XMLReaderFactory.createXMLReader(xmlParserClassName);
      if ( entityResolver != null ) {
        xmlReader.setEntityResolver(entityResolver);
      }
      // The instance is the error handler so that the validation-without-DTD rule applies. The
      // static errorHandler receives only the events passed on to it.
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
      // With namespaces on, startElement receives the local names it compares. With
      // namespace-prefixes off, xmlns attributes stay out of Attributes and arrive through
      // startPrefixMapping instead.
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

    // Returned even if no bind element matched; source and target then stay unset.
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

  /**
   * Mappings from every depth merge into one map, and the last URI for a prefix wins.
   */
  public void startPrefixMapping(String prefix, String uri)
      throws SAXException {
    this.namespaceMappings.put(prefix, uri);
  }

  public void startElement(String uri, String localName, String qName,
                           Attributes attributes) throws SAXException {
    // If the current node isn't this node, pass this event to
    // the current node for handling.
    Unmarshallable currentNode = getCurrentUNode();
    // Events go to whichever node is current; unmarshal makes that this instance.
    if ( currentNode != this ) {
      currentNode.startElement(uri, localName, qName, attributes);
      return;
    }

    // Matches on the local name, so a prefixed bind element is accepted. Attributes other than
    // source and target are ignored.
    if( localName.equals("bind") && !this.thisNodeHandled )  {
      final int attrCount = attributes.getLength();
      for( int i = 0; i < attrCount; i++ ) {
        String name = attributes.getLocalName(i);
        String value = attributes.getValue(i);

        if( name.equals("source") ) {
          setSource(value);
        }
        if( name.equals("target") ) {
          setTarget(value);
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
    // The root has a null parent, so ending it changes nothing.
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
    // Clears the DOCTYPE text but leaves hasDTD unchanged.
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

      // Examples with name bind: public P and system s.dtd give <!DOCTYPE bind PUBLIC "P"
      // "s.dtd">. System only gives <!DOCTYPE bind SYSTEM "s.dtd">. Neither gives <!DOCTYPE bind>.
      // Values are not escaped.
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
