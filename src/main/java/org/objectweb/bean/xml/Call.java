/*
 * Describes a "call" element that has one "method" attribute and no child elements, and can write
 * itself as XML. CallImpl writes the method attribute only after setMethod has been called,
 * escaping quotes, ampersands and less-than signs.
 */
package org.objectweb.bean.xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;

public interface Call extends Serializable {
  String ZEUS_XML_NAME = "call";

  /**
   * Local attribute names that CallImpl's startElement reads from a "call" element.
   */
  String[] ZEUS_ATTRIBUTES = {"method"};

  String[] ZEUS_ELEMENTS = {};

  // Getter Methods, Setter Methods
  public String getMethod();

  public void setMethod(String method);

  public void marshal(File file) throws IOException;

  public void marshal(OutputStream stream) throws IOException;

  public void marshal(Writer w) throws IOException;

  public void setDocType(String name, String publicId, String systemId);

  public void setOutputEncoding(String outputEncoding);
}
