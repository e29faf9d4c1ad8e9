package org.objectweb.bean.xml;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Object model for the "attribute" child of "instance". It holds the name and value attributes,
 * writes them back as XML, and handles its own element while InstanceImpl reads an instance.
 */
public class AttributeImpl
    extends DefaultHandler
      implements Cloneable, Unmarshallable, Attribute {
  // Fields
  private String name;

  /**
   * The name attribute is written only when this is true, so an unset name is left out rather
   * than written empty.
   */
  private boolean nameSet;

  private String value;

  /**
   * Same rule as nameSet, for the value attribute.
   */
  private boolean valueSet;

  // Used in unmarshalling process
  private Unmarshallable currentUNode;

  /**
   * Handed control back when this element ends; null leaves control with this node at the end tag.
   */
  private Unmarshallable parentUNode;

  /**
   * Only the first "attribute" element seen while this node is current sets the fields; later
   * ones are ignored.
   */
  private boolean thisNodeHandled = false;

  public static AttributeImpl newInstance() {
    return new AttributeImpl();
  }

  /**
   * A fresh object has neither attribute set, so it writes as a bare <attribute/>.
   */
  public AttributeImpl() {
    nameSet = false;
    valueSet = false;
  }

  // Methods
  public String getName() {
    return name;
  }

  /**
   * Marks the name set even when it is null; writing a null name then throws NullPointerException
   * in escaping.
   */
  public void setName(String name) {
    this.name = name;
    this.nameSet = true;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
    this.valueSet = true;
  }

  /**
   * Writes one line, prefixed by indent, with name before value.
   */
  protected void writeXMLRepresentation(Writer w, String indent)
      throws IOException {
    w.write(indent); w.write("<attribute");

    if (this.nameSet) {
      w.write(" name=\""); w.write(this.escapeAttributeValue(name));
      w.write("\"");
    }
    if (this.valueSet) {
      w.write(" value=\""); w.write(this.escapeAttributeValue(value));
      w.write("\"");
    }

    // Always self-closing, because attribute carries no children or text.
    w.write("/>\n");
  }

  /**
   * Each " becomes &quot;, & becomes &amp; and < becomes &lt;, e.g. say"hi becomes say&quot;hi.
   * The scan continues after the entity's &. A null input throws NullPointerException.
   */
  private String escapeAttributeValue(String s) {
    String escapedValue = s;

    // The length is read on every pass because each replacement grows the string: "a&b" becomes
    // "a&amp;b", 3 to 7 characters.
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

  // Content Handler callback methods
  public void startElement(String uri, String localName, String qName,
                           Attributes attributes) throws SAXException {
    // If the current node isn't this node, pass this event to
    // the current node for handling.
    Unmarshallable currentNode = getCurrentUNode();
    // currentUNode must be set before events arrive; a null one throws NullPointerException here.
    if ( currentNode != this ) {
      currentNode.startElement(uri, localName, qName, attributes);
      return;
    }

    // Compares the local name, so a prefixed attribute element is accepted. Other attributes are
    // ignored.
    if( localName.equals("attribute") && !this.thisNodeHandled )  {
      final int attrCount = attributes.getLength();
      for( int i = 0; i < attrCount; i++ ) {
        String attrName = attributes.getLocalName(i);
        String attrValue = attributes.getValue(i);

        if( attrName.equals("name") ) {
          setName(attrValue);
        }
        if( attrName.equals("value") ) {
          setValue(attrValue);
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
    // The end tag's name is not checked, so any end tag reaching this node while it is current
    // ends it. With no parent, this node stays current.
    if ( parent != null ) {
      // The parent is made its own current node, so its later events stop being routed here.
      parent.setCurrentUNode(parent);
    }
  }
}
