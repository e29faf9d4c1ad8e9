/*
 * Declares the contract for an implementation entry: string accessors for xmlclass and id,
 * marshalling to a file, stream or writer, DOCTYPE and output encoding settings, and constants
 * naming its XML element.
 */
package org.objectweb.bean.xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;

public interface Implementation extends Serializable {

    // Zeus related data members.
    public static final String ZEUS_XML_NAME = "implementation";
    public static final String[] ZEUS_ATTRIBUTES = {"class", "id"};
    /**
     * Empty, so the element declares no child elements.
     */
    public static final String[] ZEUS_ELEMENTS = {};

    String getXmlclass();

    void setXmlclass(String xmlclass);

    String getId();

    void setId(String id);

    void marshal(File file) throws IOException;

    void marshal(OutputStream stream) throws IOException;

    void marshal(Writer writer) throws IOException;

    void setDocType(String name, String publicId, String systemId);

    void setOutputEncoding(String outputEncoding);

}
