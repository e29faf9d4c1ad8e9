package org.objectweb.bean.xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;

/**
 * Contract for the "bind" element. The ZEUS constants give its tag name, its attributes "source"
 * and "target", and that it has no child elements.
 */
public interface Bind extends Serializable {
  String ZEUS_XML_NAME = "bind";

  /**
   * Written in this order; an unset one is left out, as in <bind source="p1"/>.
   */
  String[] ZEUS_ATTRIBUTES = {"source", "target"};

  String[] ZEUS_ELEMENTS = {};

  // Getter Methods, Setter Methods
  public String getSource();

  public void setSource(String source);

  public String getTarget();

  public void setTarget(String target);

  public void marshal(File file) throws IOException;

  public void marshal(OutputStream stream) throws IOException;

  public void marshal(Writer w) throws IOException;

  public void setDocType(String name, String publicId, String systemId);

  /**
   * Names the encoding in the XML declaration; the stream and file forms write bytes in it.
   */
  public void setOutputEncoding(String outputEncoding);
}
