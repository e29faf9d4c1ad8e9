/*
 * Declares the accessors for an "instance" element: its implref and id attributes, its lists of
 * attribute and call children with add and remove methods, and marshal targets with DOCTYPE and
 * output encoding settings.
 */
package org.objectweb.bean.xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.util.List;

public interface Instance extends Serializable{
    String ZEUS_XML_NAME = "instance";
    /**
     * These are the element's attribute names, in declaration order.
     */
    String ZEUS_ATTRIBUTES[] = {"implref", "id"};
    /**
     * These are the names of the child elements held in the attribute and call lists.
     */
    String ZEUS_ELEMENTS[] = {"attribute", "call"};

    List getAttributeList();
    void setAttributeList(List attributeList);
    void addAttribute(Attribute attribute);
    void removeAttribute(Attribute attribute);
    List getCallList();
    void setCallList(List callList);
    void addCall(Call call);
    void removeCall(Call call);
    String getImplref();
    void setImplref(String implref);
    String getId();
    void setId(String id);
    void marshal(File marshalFile) throws IOException;
    void marshal(OutputStream out) throws IOException;
    void marshal(Writer writer) throws IOException;

    public void setDocType(String rootElem, String publicId, String systemId);
    public void setOutputEncoding(String outputEncoding);
}
