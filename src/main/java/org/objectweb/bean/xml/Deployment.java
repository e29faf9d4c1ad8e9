/*
 * Describes a "deployment" element with no attributes, whose content is three lists of child
 * objects, one for each name in ZEUS_ELEMENTS. Each list can be read, replaced whole, or changed
 * one object at a time.
 */
package org.objectweb.bean.xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.util.List;

public interface Deployment extends Serializable {
  String ZEUS_XML_NAME = "deployment";

  String[] ZEUS_ATTRIBUTES = {};

  /**
   * Names of the child elements this type holds, matching the Implementation, Instance and Bind
   * lists below.
   */
  String[] ZEUS_ELEMENTS = {"implementation", "instance", "bind"};

  // Getter Methods, Setter Methods
  public List getImplementationList();

  public void setImplementationList(List implementationlist);

  public void addImplementation(Implementation implementationobject);

  public void removeImplementation(Implementation implementationobject);

  public List getInstanceList();

  public void setInstanceList(List instancelist);

  public void addInstance(Instance instanceobject);

  public void removeInstance(Instance instanceobject);

  public List getBindList();

  public void setBindList(List bindlist);

  public void addBind(Bind bindobject);

  public void removeBind(Bind bindobject);

  public void marshal(File file) throws IOException;

  public void marshal(OutputStream stream) throws IOException;

  public void marshal(Writer w) throws IOException;

  /**
   * In the shown CallImpl and BindImpl, setDocType builds the DOCTYPE line that marshal writes; an
   * empty or null name clears it.
   */
  public void setDocType(String name, String publicId, String systemId);

  public void setOutputEncoding(String outputEncoding);
}
