/*
 * Loads a deployment document from the file path given as the first argument and walks its
 * implementation, instance and bind lists in that order, printing one line per entry with each
 * instance's attributes and calls indented beneath it. It then marshals the whole model to
 * standard output.
 */
import java.io.File;
import java.util.Iterator;

import org.objectweb.bean.xml.Attribute;
import org.objectweb.bean.xml.Bind;
import org.objectweb.bean.xml.Call;
import org.objectweb.bean.xml.Deployment;
import org.objectweb.bean.xml.DeploymentUnmarshaller;
import org.objectweb.bean.xml.Implementation;
import org.objectweb.bean.xml.Instance;

/**
 * Reads the deployment file named by the first argument, prints what it holds, then writes it
 * back as XML to standard output.
 */
public class ShowDeployment {
  public static void main(String[] args) throws Exception {
    // args[0] must be present; with no argument this throws ArrayIndexOutOfBoundsException before
    // anything is read.
    Deployment deployment = DeploymentUnmarshaller.unmarshal(new File(args[0]));

    for (Iterator i = deployment.getImplementationList().iterator(); i.hasNext();) {
      Implementation impl = (Implementation) i.next();
      System.out.println("implementation " + impl.getId() + ": " + impl.getXmlclass());
    }
    for (Iterator i = deployment.getInstanceList().iterator(); i.hasNext();) {
      Instance instance = (Instance) i.next();
      System.out.println("instance " + instance.getId() + " of " + instance.getImplref());
      // All attributes are printed before any calls, whatever their order in the source document.
      for (Iterator j = instance.getAttributeList().iterator(); j.hasNext();) {
        Attribute attribute = (Attribute) j.next();
        System.out.println("  attribute " + attribute.getName() + " = " + attribute.getValue());
      }
      for (Iterator j = instance.getCallList().iterator(); j.hasNext();) {
        System.out.println("  call " + ((Call) j.next()).getMethod());
      }
    }
    for (Iterator i = deployment.getBindList().iterator(); i.hasNext();) {
      Bind bind = (Bind) i.next();
      System.out.println("bind " + bind.getSource() + " -> " + bind.getTarget());
    }

    // The empty line separates the plain-text summary from the XML that follows.
    System.out.println();
    deployment.marshal(System.out);
  }
}
