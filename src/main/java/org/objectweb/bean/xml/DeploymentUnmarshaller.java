package org.objectweb.bean.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.commons.io.input.XmlStreamReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;

/**
 * Class which unmarshalls XML bean schema instances (currently
 * without XML Schema validation capabilities).
 */

public class DeploymentUnmarshaller {

    // unmarshalling related data members.
    private static EntityResolver entityResolver;
    private static ErrorHandler errorHandler;

    /**
     * Sets the entity resolver object.
     *
     * @param entityResolver The entity resolver.
     * @see org.xml.sax.EntityResolver
     */
  public static void setEntityResolver(EntityResolver entityResolver) {
      // The resolver and handler are copied into the static DeploymentImpl fields on each
      // unmarshal, so they affect every DeploymentImpl parse.
      DeploymentUnmarshaller.entityResolver = entityResolver;
    }

    /**
     * Sets the error handler object.
     *
     * @param errorHandler The error handler.
     * @see org.xml.sax.ErrorHandler
     */
  public static void setErrorHandler(ErrorHandler errorHandler) {
      DeploymentUnmarshaller.errorHandler = errorHandler;
    }

    /**
     * Unmarshals a Bean representation from a <code>File</code>.
     *
     * @param file XML file.
     * @return deployment object.
     * @exception IOException If an I/O error occurs reading the input stream.
     */
  public static Deployment unmarshal(File file) throws IOException {
      try (Reader reader = XmlStreamReader.builder().setFile(file).get()) {
        return unmarshal(reader);
      }
    }

    /**
     * Unmarshals a Bean representation from a <code>File</code> using
     * validation.
     *
     * @param file XML file.
     * @param validate true to turn on validation.
     * @return Deployment object.
     * @exception IOException If an I/O error occurs reading the input stream.
     */
  public static Deployment unmarshal(File file, boolean validate) throws IOException {
      try (Reader reader = XmlStreamReader.builder().setFile(file).get()) {
        return unmarshal(reader, validate);
      }
    }

    /**
     * Unmarshals a Bean representation from an <code>InputStream</code>.
     *
     * @param stream Stream of XML data.
     * @return org.objectweb.bean.xml.Deployment object.
     * @exception IOException If an I/O error occurs reading the input stream.
     */
  public static Deployment unmarshal(InputStream stream) throws IOException {
      // The bytes are decoded in the encoding the document declares, else UTF-8.
      return unmarshal(XmlStreamReader.builder().setInputStream(stream).get());
    }

    /**
     * Unmarshals a Bean representation from an 
     * <code>InputStream</code> using validation.
     * 
     * @param stream Stream of XML data.
     * @param validate true to turn on validation.
     * @return org.objectweb.bean.xml.Deployment object.
     * @exception IOException If an I/O error occurs reading the input stream.
     */
  public static Deployment unmarshal(InputStream stream, boolean validate) throws IOException {
      return unmarshal(XmlStreamReader.builder().setInputStream(stream).get(), validate);
    }

    /**
     * Unmarshals a Bean representation from a <code>Reader</code>.
     * The application can turn on validation by setting the
     * <code>org.enhydra.zeus.validation</code> system property to
     * <code>true</code>.
     * 
     * @param reader Character stream of the XML data.
     * @return Deployment object.
     * @exception IOException If an I/O error occurs reading the input stream.
     */
  public static Deployment unmarshal(Reader reader) throws IOException {
      // Any value other than "true" in any case, including a missing property, means no
      // validation.
      String validationProperty = System.getProperty("org.enhydra.zeus.validation", "false");

      boolean validate = false;
      if (validationProperty.equalsIgnoreCase("true")) {
        validate = true;
      }
      return unmarshal(reader, validate);
    }

    /**
     * Unmarshals a Bean representation from a <code>Reader</code>
     * using validation.
     * 
     * @param reader Character stream of the XML data.
     * @param validate true to turn on validation.
     * @return Deployment object.
     * @exception IOException If an I/O error occurs reading the input stream.
     */
  public static Deployment unmarshal(Reader reader, boolean validate) throws IOException {
      // A null resolver leaves any resolver set earlier in DeploymentImpl in place, so it cannot
      // be cleared through this class.
      if (entityResolver != null) {
        DeploymentImpl.setEntityResolver(entityResolver);
      }

      // Add error handler.
      if (errorHandler != null) {
        DeploymentImpl.setErrorHandler(errorHandler);
      }
      else if (validate) {
        // No error handler installed; use the default one.
        DeploymentImpl.setErrorHandler(new DeploymentDefaultErrorHandler());
      }

      Deployment root = DeploymentImpl.unmarshal(reader, validate);
      
      return root;
    }
}
