/*
 * Holds a deployment document as three lists of implementation, instance and bind entries, and
 * converts it to and from XML. Reading goes through a static unmarshal method, which builds a root
 * object and registers it with a SAX parser as the content, error and lexical handler. During the
 * parse, startElement creates a child for each recognised element, and while a child is current,
 * element and text events are forwarded to that child instead of being handled here. Writing emits
 * an XML declaration, the saved DOCTYPE, then the root element with its namespace declarations and
 * each list in turn. The resolver, error handler and prototype settings are static, so every parse
 * in the JVM shares them.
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
 * Acts as both the data object and its own SAX handler, so the result of a parse is the handler
 * instance itself.
 */
public class DeploymentImpl
       extends DefaultHandler
       implements Cloneable, Unmarshallable, LexicalHandler, Deployment {

    // Private Data Members
    private List      implementationList;
    /**
     * Each list keeps its entries in document order, but marshal writes all implementations, then
     * all instances, then all binds, so any interleaving in the input is not kept.
     */
    private List      instanceList;
    private List      bindList;

    /**
     * Complete DOCTYPE declaration as built by startDTD, or empty when there is none; marshal
     * writes it verbatim followed by a newline.
     */
    private String    docTypeString;
    /**
     * Encoding used for byte output and named in the XML declaration; null means UTF-8.
     */
    private String    outputEncoding;
    /**
     * Node that receives the next SAX event: this object while the parser is directly inside
     * deployment, or a child while one of the child's elements is open.
     */
    private Unmarshallable   zeus_currentUNode;
    /**
     * Node that control returns to; null for the root, which ends the hand-back chain in
     * endElement.
     */
    private Unmarshallable   zeus_parentUNode;
    /**
     * Set once the outer deployment start tag has been consumed, so a later element with the same
     * name is not taken as the root again.
     */
    private boolean          zeus_thisNodeHandled = false;

    // XML document related data members.
    private boolean   hasDTD;
    /**
     * Set by setValidating before a parse and read by error and fatalError.
     */
    private boolean   validate;

    // Miscellaneous Data Members
    private Map namespaceMappings;
    /**
     * Static, so one resolver applies to every parse in the JVM until it is replaced.
     */
    private static EntityResolver entityResolver;
    /**
     * Also static and shared by every parse; when it is null, warnings are dropped and errors are
     * handled as described in error.
     */
    private static ErrorHandler errorHandler;
    /**
     * When set, newInstance clones this object instead of constructing an empty one, so every
     * parse starts from its contents.
     */
    private static DeploymentImpl prototype = null;
    
    /**
     * Affects all later calls to newInstance, including those made by unmarshal; passing null
     * restores plain construction.
     */
    public static void setPrototype(DeploymentImpl proto)
    {
        prototype = proto;
    }
    
    public static DeploymentImpl newInstance()
    {
        try {
            // The class implements Cloneable, so cloning normally succeeds; null is returned only
            // if clone throws.
            return (prototype!=null ? (DeploymentImpl) prototype.clone() : new DeploymentImpl());
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    /**
     * Each clone gets its own copies of the lists and namespace map and handles its own
     * "deployment" element.
     */
    protected Object clone() throws CloneNotSupportedException {
      // Object.clone copies field values, so without the lines below the lists and the map would
      // be shared with the prototype.
      DeploymentImpl copy = (DeploymentImpl) super.clone();
      // New lists are made, but the entries in them are the same objects as the prototype's.
      copy.implementationList = new LinkedList(implementationList);
      copy.instanceList = new LinkedList(instanceList);
      copy.bindList = new LinkedList(bindList);
      copy.namespaceMappings = new HashMap(namespaceMappings);
      copy.zeus_thisNodeHandled = false;
      // zeus_currentUNode is still copied from the prototype; unmarshal replaces it with
      // setCurrentUNode before parsing.
      return copy;
    }
    

    // constructor
    public DeploymentImpl() {
      this.implementationList = new LinkedList();
      this.instanceList = new LinkedList();
      this.bindList = new LinkedList();
      // An empty string makes marshal write a blank line where the DOCTYPE would go.
      this.docTypeString = "";
      this.hasDTD = false;
      this.validate = false;
      // Filled by startPrefixMapping during a parse and written back as xmlns attributes on
      // output.
      this.namespaceMappings = new HashMap();
    }

    /**
     * Returns the list of Implementation members.
     *
     * @return the list of Implementation members.
     */
    public List getImplementationList() {
      // The live list is returned, so changes the caller makes change what marshal writes.
      return this.implementationList;
    }

    /**
     * Sets the list of Implementation members.
     *
     * @param implementationList The list of Implementation.
     */
    public void setImplementationList(List implementationList) {
      // Stored as given, not copied; a null list makes later adds and marshal throw
      // NullPointerException, and marshal casts each entry to ImplementationImpl.
      this.implementationList = implementationList;
    }

    /**
     * Adds a Implementation to the list of Implementation.
     *
     * @param implementation Implementation to add to the list.
     */
    public void addImplementation(Implementation implementation) {
      // Duplicates are kept, so the same object added twice is written twice.
      this.implementationList.add(implementation);
    }

    /**
     * Removes a Implementation from the list of Implementation.
     *
     * @param implementation Implementation to remove from the list.
     */
    public void removeImplementation(Implementation implementation) {
      // Removes only the first entry equal to the argument, as List.remove does; an absent entry
      // leaves the list unchanged.
      this.implementationList.remove(implementation);
    }
 
    /**
     * Returns the list of Instance members.
     *
     * @return the list of Instance members.
     */
    public List getInstanceList() {
      return this.instanceList;
    }

    /**
     * Sets the list of Instance members.
     *
     * @param instanceList The list of Instance.
     */
    public void setInstanceList(List instanceList) {
      // Entries must be InstanceImpl objects, since marshal casts them to that class.
      this.instanceList = instanceList;
    }

    /**
     * Adds a Instance to the list of Instance.
     *
     * @param instance Instance to add to the list.
     */
    public void addInstance(Instance instance) {
      this.instanceList.add(instance);
    }

    /**
     * Removes a Instance from the list of Instance.
     *
     * @param instance Instance to remove from the list.
     */
    public void removeInstance(Instance instance) {
      this.instanceList.remove(instance);
    }

 
    /**
     * Returns the list of Bind members.
     *
     * @return the list of Bind members.
     */
    public List getBindList() {
      return this.bindList;
    }

    /**
     * Sets the list of Bind members.
     *
     * @param bindList The list of Bind.
     */
    public void setBindList(List bindList) {
      // Entries must be BindImpl objects for marshal to succeed.
      this.bindList = bindList;
    }

    /**
     * Adds a Bind to the list of Bind.
     *
     * @param bind Bind to add to the list.
     */
    public void addBind(Bind bind) {
      this.bindList.add(bind);
    }

    /**
     * Removes a Bind from the list of Bind.
     *
     * @param bind Bind to remove from the list.
     */
    public void removeBind(Bind bind) {
      this.bindList.remove(bind);
    }

   
    /**
     * Builds the DOCTYPE through startDTD, which also sets hasDTD; startDTD as written throws
     * nothing, so the empty catch only satisfies its signature.
     */
    public void setDocType(String name, String publicId, String systemId) {
      try {
        startDTD (name, publicId, systemId);
      }
      catch (SAXException se) {
        // Don't throw SAXException to client.
      }
    }

    /**
     * Affects only later marshal calls; an unsupported name makes OutputStreamWriter throw
     * UnsupportedEncodingException, which is an IOException.
     */
    public void setOutputEncoding (String outputEncoding) {
      this.outputEncoding = outputEncoding;
    }

    public void marshal(File file) throws IOException {
      try (OutputStream stream = new FileOutputStream(file)) {
        marshal(stream);
      }
    }

    public void marshal(OutputStream stream) throws IOException {
      // Applies the same null check as marshal(Writer), so the bytes written match the encoding
      // named in the declaration.
      marshal(new OutputStreamWriter(stream, outputEncoding != null ? outputEncoding : "UTF-8"));
    }

    public void marshal(Writer writer) throws IOException {
      writer.write("<?xml version=\"1.0\" ");
      // The File and OutputStream overloads write their bytes in this encoding; a caller's own
      // writer uses its own charset.
      if (this.outputEncoding != null) {
        writer.write("encoding=\"");
        writer.write(this.outputEncoding);
        writer.write("\"?>\n\n");
      }
      else {
        writer.write("encoding=\"UTF-8\"?>\n\n");
      }
      writer.write(this.docTypeString);
      writer.write("\n");
      // The root element starts with no indent, and each nesting level adds two spaces.
      writeXMLRepresentation(writer, "");
 
      writer.flush();
      // Closes the caller's writer as well, so it cannot be written to after marshal returns.
      writer.close();
    }

    protected void writeXMLRepresentation(Writer writer, String indent) throws IOException {
      writer.write(indent);
      writer.write("<deployment");
      // Each prefix recorded while parsing becomes an xmlns attribute, in HashMap order; for
      // example, {""=u1, "b"=u2} gives xmlns="u1" and xmlns:b="u2", each followed by a newline and
      // eight spaces.
      for (Iterator it = namespaceMappings.keySet().iterator(); it.hasNext();) {
        String key = (String) it.next();
        String val = (String) namespaceMappings.get(key);

        writer.write(" xmlns");
        // A blank prefix is the default namespace, so no colon is written.
        if (!key.trim().equals("")) {
          writer.write(":");
          writer.write(key);
        }
        writer.write("=\"");
        writer.write(val);
        writer.write("\"\n        ");
      }
      writer.write(">");
      writer.write("\n");
      // Write out Implementation list
      for (Iterator iterator = implementationList.iterator(); iterator.hasNext(); ) {
        ((ImplementationImpl) iterator.next()).writeXMLRepresentation(writer, new StringBuffer(indent).append("  ").toString());
      }
      // Write out Instance list
      for (Iterator iterator = instanceList.iterator(); iterator.hasNext(); ) {
        ((InstanceImpl) iterator.next()).writeXMLRepresentation(writer, new StringBuffer(indent).append("  ").toString());
      }
      // Write out Bind list
      for (Iterator iterator = bindList.iterator(); iterator.hasNext(); ) {
        ((BindImpl) iterator.next()).writeXMLRepresentation(writer, new StringBuffer(indent).append("  ").toString());
      }
 
      writer.write(indent);
      writer.write("</deployment>\n");
    }

    /**
     * Replaces each double quote with &quot; by rebuilding the string; scanning resumes inside the
     * inserted entity, which contains no quote, so a"b becomes a&quot;b.
     */
    private String escapeAttributeValue(String orig) {
      String escapedVal = orig;
      for (int i = 0; i < escapedVal.length(); i++) {
        if (escapedVal.charAt(i) == '"') {
          escapedVal = new StringBuffer().append(escapedVal.substring(0, i))
                                         .append("&quot;")
                                         .append(escapedVal.substring(i + 1)).toString();
        }
      }
      return escapedVal;
    }

    /**
     * Replaces < with &lt; and > with &gt;, one character at a time, so a<b>c becomes a&lt;b&gt;c;
     * all other characters pass through unchanged.
     */
    private String escapeTextValue(String orig) {
      String escapedVal = orig;
      for (int i = 0; i < escapedVal.length(); i++) {
        char c = escapedVal.charAt(i);
        if (c == '<') {
          escapedVal = new StringBuffer().append(escapedVal.substring(0, i))
                                         .append("&lt;")
                                         .append(escapedVal.substring(i + 1)).toString();
        }
        else if (c == '>') {
          escapedVal = new StringBuffer().append(escapedVal.substring(0, i))
                                         .append("&gt;")
                                         .append(escapedVal.substring(i + 1)).toString();
        }
      }
      return escapedVal;
    }

 
    /**
     * Takes effect on the next unmarshal; passing null means no resolver is installed.
     */
    public static void setEntityResolver(EntityResolver resolver) {
      entityResolver = resolver;
    }

    /**
     * Used by warning, error and fatalError for every later parse.
     */
    public static void setErrorHandler(ErrorHandler handler) {
      errorHandler = handler;
    }

    // File and InputStream input is decoded in the encoding the document declares, else UTF-8.
    public static Deployment unmarshal(File file) throws IOException {
      // The reader is closed whether parsing returns or throws.
      try (Reader reader = XmlStreamReader.builder().setFile(file).get()) {
        return unmarshal(reader);
      }
    }

    public static Deployment unmarshal(File file, boolean validate) throws IOException {
      try (Reader reader = XmlStreamReader.builder().setFile(file).get()) {
        return unmarshal(reader, validate);
      }
    }

    public static Deployment unmarshal(InputStream stream) throws IOException {
      // This overload does not close the stream, so closing it is left to the caller.
      return unmarshal(XmlStreamReader.builder().setInputStream(stream).get());
    }

    public static Deployment unmarshal(InputStream stream, boolean validate) throws IOException {
      return unmarshal(XmlStreamReader.builder().setInputStream(stream).get(), validate);
    }

    public static Deployment unmarshal(Reader reader) throws IOException {
      return unmarshal(reader, false);
    }

    public static Deployment unmarshal(Reader reader, boolean validate) throws IOException {
    // A set prototype is cloned, so copies of its lists and its state are carried into the
    // parsed result.
    DeploymentImpl root = DeploymentImpl.newInstance();
      // Must come before parsing, because error and fatalError read this flag.
      root.setValidating(validate);
      // Makes the root the first receiver of events; because the root has no parent, the hand-back
      // chain in endElement stops here.
      root.setCurrentUNode(root);
      root.setParentUNode(null);
      XMLReader xmlReader = null;
      // The standard SAX driver property can choose the parser class; otherwise Xerces is loaded
      // by class name and must be on the classpath.
      String parserClassName =
        System.getProperty("org.xml.sax.driver",
                           "org.apache.xerces.parsers.SAXParser");
      try {
        xmlReader = XMLReaderFactory.createXMLReader(parserClassName);
        if (entityResolver != null) {
          xmlReader.setEntityResolver(entityResolver);
        }
        // The root is its own error handler and passes reports on to the static handler.
        xmlReader.setErrorHandler(root);
        // Registering as the lexical handler lets startDTD record the DOCTYPE and set hasDTD; a
        // parser that rejects this property fails here, and the failure is reported as a parser
        // load error.
        xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", root);
        xmlReader.setContentHandler(root);
      }
      catch (SAXException se) {
        throw new IOException("Could not load XML parser: " + se.getMessage());
      }
      // Because the source is a character stream, the reader's charset decides the decoding, not
      // the encoding in the XML declaration.
      InputSource inputSource = new InputSource(reader);
      try {
        xmlReader.setFeature("http://xml.org/sax/features/validation",
                             validate);
        // Namespace processing fills localName, which startElement matches against; with
        // namespace-prefixes off, xmlns attributes reach this class only through
        // startPrefixMapping.
        xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
        xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
        try {
          // Do not resolve external general entities in the document.
          xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        }
        catch (SAXException unsupported) {
          // Parser does not support this feature.
        }
        // Nor external parameter entities, and the external DTD is loaded only when validating.
        try {
          xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXException unsupported) {
          // Parser does not support this feature.
        }
        // Each optional feature is set in its own try, so a parser that lacks one still gets the
        // others.
        try {
          xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                               validate);
        }
        catch (SAXException unsupported) {
          // Parser does not support this feature.
        }
        // Events arrive on the root during this call, so when it returns the root holds all the
        // parsed lists.
        xmlReader.parse(inputSource);
      }
      catch (SAXException se) {
        // Only the message is kept; a SAXException thrown by error or fatalError also surfaces
        // here as an IOException.
        throw new IOException("Error parsing XML document: " + se.getMessage());
      }
      return root;
    }

    public Unmarshallable getParentUNode() {
      return zeus_parentUNode;
    }
 
    public void setParentUNode(Unmarshallable parentUNode) {
      this.zeus_parentUNode = parentUNode;
    }
 
    public Unmarshallable getCurrentUNode() {
      return zeus_currentUNode;
    }
 
  public void setCurrentUNode(Unmarshallable currentUNode) {

      this.zeus_currentUNode = currentUNode;
  }

    public void setValidating(boolean validate) {
      this.validate = validate;
    }

    public void startDocument() throws SAXException {
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void startPrefixMapping(String prefix, String uri)
    throws SAXException {
      // Every prefix mapping in the document lands here, including ones declared on nested
      // elements, and a prefix declared twice keeps its last URI.
      namespaceMappings.put(prefix, uri);
    }

    public void startElement(String namespaceURI, String localName,
                             String rawName, Attributes atts)
                             throws SAXException {
      // Forwarding while a child is current means nested elements are handled by whichever child
      // is open.
      Unmarshallable currentNode = getCurrentUNode();
      if (currentNode != this) {
        currentNode.startElement(namespaceURI, localName, rawName, atts);
        return;
      }

      // Example: for <deployment><bind/></deployment>, the first call sets the flag and returns,
      // and the second call creates a BindImpl.
      if (localName.equals("deployment") && !zeus_thisNodeHandled) {
        zeus_thisNodeHandled = true;
        return;
      }
      // Any other name at this level, including a repeated deployment, falls through all these
      // checks and is ignored.
      if (localName.equals("implementation")) {
          // The child gets this object as its parent, becomes current, and then receives the same
          // start tag so it can read its own attributes.
          ImplementationImpl child = ImplementationImpl.newInstance();
          child.setParentUNode(getCurrentUNode());
          child.setCurrentUNode(child);
          setCurrentUNode(child);
          child.startElement(namespaceURI, localName, rawName, atts);
          // Added after its start tag is processed, so the list keeps document order.
          implementationList.add(child);
          return;
      }
      if (localName.equals("instance")) {
          InstanceImpl child = InstanceImpl.newInstance();
          child.setParentUNode(getCurrentUNode());
          child.setCurrentUNode(child);
          setCurrentUNode(child);
          child.startElement(namespaceURI, localName, rawName, atts);
          instanceList.add(child);
          return;
      }
      if (localName.equals("bind")) {
          BindImpl child = BindImpl.newInstance();
          child.setParentUNode(getCurrentUNode());
          child.setCurrentUNode(child);
          setCurrentUNode(child);
          child.startElement(namespaceURI, localName, rawName, atts);
          bindList.add(child);
          return;
      }
    }

    public void endElement(String namespaceURI, String localName,
                           String rawName)
                           throws SAXException {
      Unmarshallable currentNode = getCurrentUNode();
      if (currentNode != this) {
        currentNode.endElement(namespaceURI, localName, rawName);
        return;
      }
      // Here the current node is this object, so its own parent is read; for the root that is null
      // and nothing changes, so the closing deployment tag needs no action.
      Unmarshallable parentNode = getCurrentUNode().getParentUNode();
      if (parentNode != null) {
        parentNode.setCurrentUNode(parentNode);
      }
    }

    public void characters(char[] ch, int start, int length)
    throws SAXException {
      // Text is forwarded only while a child element is open.
      Unmarshallable currentNode = getCurrentUNode();
      if (currentNode != this) {
        currentNode.characters(ch, start, length);
        return;
      }
      // no text in this element
    }

    public void comment(char[] ch, int start, int length) throws SAXException {
    }

    public void warning(SAXParseException saxpe) throws SAXException {
      // Without a static handler, warnings are ignored.
      if (errorHandler != null) {
        errorHandler.warning(saxpe);
      }
    }

    public void error(SAXParseException saxpe) throws SAXException {
      // hasDTD is set only when the parser reports a DOCTYPE, so any error in a validating parse
      // of a document without one is replaced by this message.
      if (validate && !hasDTD) {
        throw new SAXException("Validation is turned on, but no DTD has been " +
                               "specified in the input XML document. " +
                               "Please supply a DTD through a DOCTYPE " +
                               "reference.");
      }
      // When a handler is set, it decides whether parsing continues; with neither a handler nor
      // validation, the error is ignored.
      if (errorHandler != null) {
        errorHandler.error(saxpe);
      }
      else if (validate) {
        // With no handler, a validity error stops the parse.
        throw saxpe;
      }
    }

    public void fatalError(SAXParseException saxpe) throws SAXException {
      // Applies the same DTD check as error, here to fatal errors.
      if (validate && !hasDTD) {
        throw new SAXException("Validation is turned on, but no DTD has been " +
                               "specified in the input XML document. " +
                               "Please supply a DTD through a DOCTYPE " +
                               "reference.");
      }
      // Without a handler this method returns normally, and whether parsing continues is up to the
      // parser.
      if (errorHandler != null) {
        errorHandler.fatalError(saxpe);
      }
    }

    public void startDTD(String name, String publicId, String systemId)
    throws SAXException {
      // A null or empty name clears the stored DOCTYPE but leaves hasDTD as it was.
      if (name == null || name.equals("")) {
        this.docTypeString = "";
        return;
      }
      hasDTD = true;
      StringBuffer dtdBuf = new StringBuffer();
      boolean hasValue = false;
      // Example: name d, public id p and system id s give <!DOCTYPE d PUBLIC "p" "s">; only s
      // gives <!DOCTYPE d SYSTEM "s">; only p gives <!DOCTYPE d PUBLIC "p">.
      dtdBuf.append("<!DOCTYPE ").append(name);
      if (publicId != null && !publicId.equals("")) {
        dtdBuf.append(" PUBLIC \"").append(publicId).append("\"");
        hasValue = true;
      }
      if (systemId != null && !systemId.equals("")) {
        // SYSTEM is written only when no public id comes before the system id.
        if (!hasValue) {
          dtdBuf.append(" SYSTEM");
        }
        dtdBuf.append(" \"").append(systemId).append("\"");
      }
      dtdBuf.append(">");
      this.docTypeString = dtdBuf.toString();
    }

    public void endDTD() throws SAXException {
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
