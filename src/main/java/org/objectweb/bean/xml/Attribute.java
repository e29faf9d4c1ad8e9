package org.objectweb.bean.xml;

import java.io.Serializable;

/**
 * Contract for the "attribute" child of "instance", which sets one named property of the bean.
 * The ZEUS constants give its tag name, its attributes "name" and "value", and that it has no
 * child elements.
 */
public interface Attribute extends Serializable {
  String ZEUS_XML_NAME = "attribute";

  /**
   * Attribute names, matched by local name when read and written in this order.
   */
  String[] ZEUS_ATTRIBUTES = {"name", "value"};

  String[] ZEUS_ELEMENTS = {};

  // Getter Methods, Setter Methods
  public String getName();

  public void setName(String name);

  public String getValue();

  public void setValue(String value);
}
