/*
 * Prints each SAX parse problem to standard error with a label. Warnings let parsing continue;
 * errors and fatal errors are rethrown and stop the parse.
 */
package org.objectweb.bean.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class DeploymentDefaultErrorHandler
  implements ErrorHandler {

  // Methods
  public void warning( SAXParseException exception )
    throws SAXException {
    System.err.println( "Parsing Warning: " + exception.getMessage() );
  }

  public void error( SAXParseException exception )
    throws SAXException {
    System.err.println( "Parsing Error: " + exception.getMessage() );
    // Rethrowing makes a recoverable error, such as a validity error, stop the parse just as a
    // fatal error does.
    throw exception;
  }

  public void fatalError( SAXParseException exception )
    throws SAXException {
    System.err.println( "Fatal Parsing Error: " + exception.getMessage() );
    throw exception;
  }
}
