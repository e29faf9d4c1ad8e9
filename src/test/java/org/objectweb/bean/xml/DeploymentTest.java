/*
 * Exercises the deployment object model end to end. Documents are read through
 * DeploymentUnmarshaller or DeploymentImpl from files, byte streams and readers, flattened into a
 * one-line summary by describe, and written back by marshal to writers, streams and files. Other
 * tests cover building a model in code, and DTD validation switched on by the
 * org.enhydra.zeus.validation property or by an explicit flag. They also cover supplied entity
 * resolvers and error handlers, DOCTYPE output, parse failures and parser choice through
 * org.xml.sax.driver. Resolvers, handlers and those properties outlive a single test, so
 * resetStatics clears them after each test.
 */
package org.objectweb.bean.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class DeploymentTest {
  /**
   * Two implementations, two instances and one bind; the first instance mixes attributes with a
   * call, and its color value holds &quot; entities that the parser turns into literal quotes, as
   * SUMMARY expects.
   */
  static final String DOC = "<deployment>\n"
      + "  <implementation class=\"com.acme.Printer\" id=\"p\"/>\n"
      + "  <implementation class=\"com.acme.Spooler\" id=\"s\"/>\n"
      + "  <instance implref=\"p\" id=\"p1\">\n"
      + "    <attribute name=\"color\" value=\"say &quot;hi&quot;\"/>\n"
      + "    <attribute name=\"copies\" value=\"2\"/>\n"
      + "    <call method=\"start\"/>\n"
      + "  </instance>\n"
      + "  <instance implref=\"s\" id=\"s1\"><call method=\"init\"/><call method=\"run\"/></instance>\n"
      + "  <bind source=\"p1\" target=\"s1\"/>\n"
      + "</deployment>\n";

  /**
   * Expected describe output for DOC: color reads say "hi" after entity decoding, s1 has no
   * attributes so its brackets are empty, and its two calls keep document order.
   */
  static final String SUMMARY = "impl p com.acme.Printer; impl s com.acme.Spooler; "
      + "instance p1 of p [color=say \"hi\" copies=2] (start); instance s1 of s [] (init run); "
      + "bind p1->s1; ";

  /**
   * Internal DTD subset for the validating tests; #REQUIRED and IDREF make a validating parser
   * reject a missing attribute or a reference to an id that no element declares.
   */
  static final String DTD = "<!ELEMENT deployment (implementation*, instance*, bind*)>"
      + "<!ELEMENT implementation EMPTY><!ATTLIST implementation class CDATA #REQUIRED id ID #REQUIRED>"
      + "<!ELEMENT instance (attribute*, call*)><!ATTLIST instance implref IDREF #REQUIRED id ID #REQUIRED>"
      + "<!ELEMENT attribute EMPTY><!ATTLIST attribute name CDATA #REQUIRED value CDATA #REQUIRED>"
      + "<!ELEMENT call EMPTY><!ATTLIST call method CDATA #REQUIRED>"
      + "<!ELEMENT bind EMPTY><!ATTLIST bind source IDREF #REQUIRED target IDREF #REQUIRED>";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void resetStatics() {
    // The resolver and error handler are static on both DeploymentUnmarshaller and DeploymentImpl,
    // so without this reset a value set in one test would carry into later ones.
    DeploymentUnmarshaller.setEntityResolver(null);
    DeploymentUnmarshaller.setErrorHandler(null);
    DeploymentImpl.setEntityResolver(null);
    DeploymentImpl.setErrorHandler(null);
    // System properties are JVM-wide; clearing both means later tests neither validate by default
    // nor load CountingParser or the missing parser class.
    System.clearProperty("org.enhydra.zeus.validation");
    System.clearProperty("org.xml.sax.driver");
  }

  /**
   * Flattens a deployment into one line: each implementation, then each instance with attributes
   * in brackets and calls in parentheses, then each bind, every entry ending in "; ". A missing
   * value appends as null, e.g. a bind with only source a gives "bind a->null; ".
   */
  static String describe(Deployment d) {
    StringBuilder b = new StringBuilder();
    for (Iterator i = d.getImplementationList().iterator(); i.hasNext();) {
      Implementation impl = (Implementation) i.next();
      b.append("impl ").append(impl.getId()).append(' ').append(impl.getXmlclass()).append("; ");
    }
    for (Iterator i = d.getInstanceList().iterator(); i.hasNext();) {
      Instance inst = (Instance) i.next();
      b.append("instance ").append(inst.getId()).append(" of ").append(inst.getImplref()).append(" [");
      for (Iterator j = inst.getAttributeList().iterator(); j.hasNext();) {
        Attribute a = (Attribute) j.next();
        // hasNext is checked after next, so a space goes between entries but not after the last,
        // giving [color=say "hi" copies=2].
        b.append(a.getName()).append('=').append(a.getValue()).append(j.hasNext() ? " " : "");
      }
      b.append("] (");
      for (Iterator j = inst.getCallList().iterator(); j.hasNext();) {
        b.append(((Call) j.next()).getMethod()).append(j.hasNext() ? " " : "");
      }
      b.append("); ");
    }
    for (Iterator i = d.getBindList().iterator(); i.hasNext();) {
      Bind bind = (Bind) i.next();
      b.append("bind ").append(bind.getSource()).append("->").append(bind.getTarget()).append("; ");
    }
    return b.toString();
  }

  /**
   * A StringWriter keeps the exact marshalled text, declaration included, for comparison.
   */
  static String marshal(Deployment d) throws IOException {
    StringWriter w = new StringWriter();
    d.marshal(w);
    return w.toString();
  }

  /**
   * Puts DTD in as an internal subset for root deployment, so validating needs no external file.
   */
  static String withDtd(String body) {
    return "<!DOCTYPE deployment [" + DTD + "]>" + body;
  }

  @Test
  public void readsADeploymentFromEachSource() throws Exception {
    File file = folder.newFile("d.xml");
    // DOC has no XML declaration, so its bytes must be UTF-8, the XML default.
    Files.write(file.toPath(), DOC.getBytes("UTF-8"));

    // The same text read from a File, an InputStream and a Reader, and through DeploymentImpl
    // directly, must all give SUMMARY.
    assertEquals(SUMMARY, describe(DeploymentUnmarshaller.unmarshal(file)));
    assertEquals(SUMMARY, describe(DeploymentUnmarshaller.unmarshal(
        new ByteArrayInputStream(DOC.getBytes("UTF-8")))));
    assertEquals(SUMMARY, describe(DeploymentUnmarshaller.unmarshal(new StringReader(DOC))));
    assertEquals(SUMMARY, describe(DeploymentImpl.unmarshal(new StringReader(DOC))));

    // Bytes are read in the declared encoding, and an external DTD is not read unless validating.
    Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><deployment>"
        + "<bind source=\"caf\u00e9\"/></deployment>").getBytes("ISO-8859-1"));
    // é is one byte in ISO-8859-1, so reading it back as café shows the declared encoding was
    // honoured for both file and stream; the bind has no target, which describe shows as null.
    assertEquals("bind caf\u00e9->null; ", describe(DeploymentUnmarshaller.unmarshal(file)));
    assertEquals("bind caf\u00e9->null; ", describe(DeploymentUnmarshaller.unmarshal(
        new ByteArrayInputStream(Files.readAllBytes(file.toPath())))));
    // missing.dtd does not exist; the read succeeds only because a non-validating read does not
    // fetch the external DTD.
    assertEquals(SUMMARY, describe(DeploymentUnmarshaller.unmarshal(
        new StringReader("<!DOCTYPE deployment SYSTEM \"missing.dtd\">" + DOC))));
  }

  @Test
  public void writesDeclarationDocTypeNamespacesAndChildrenInOrder() throws Exception {
    // Children come as bind, instance, implementation, and the instance lists call before
    // attribute; the expected text shows marshalling groups them by kind. &amp; and &lt; are
    // decoded on reading and escaped again on writing.
    Deployment d = DeploymentUnmarshaller.unmarshal(new StringReader(
        "<!DOCTYPE deployment [<!ELEMENT deployment ANY>]>"
        + "<deployment xmlns:x=\"urn:x\"><bind source=\"a&amp;b\" target=\"b\"/>"
        + "<instance id=\"a&amp;b\"><call method=\"go\"/><attribute name=\"n\" value='q\"q&lt;'/></instance>"
        + "<implementation class=\"Caf\u00e9&amp;Co\" id=\"b\"/></deployment>"));
    // Changes the encoding named in the declaration; the expected text then holds é as a literal
    // character.
    d.setOutputEncoding("ISO-8859-1");
    // Expected shape: declaration, blank line, a DOCTYPE with only the root name because the
    // internal subset is not kept, and the xmlns:x declaration with the closing > on its own
    // indented line. Implementations, instances and binds follow, indented two spaces per level.
    // The single-quoted source value q"q< becomes q&quot;q&lt; because AttributeImpl writes values
    // in double quotes.
    String expected = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n\n"
        + "<!DOCTYPE deployment>\n"
        + "<deployment xmlns:x=\"urn:x\"\n        >\n"
        + "  <implementation class=\"Caf\u00e9&amp;Co\" id=\"b\"/>\n"
        + "  <instance id=\"a&amp;b\">\n"
        + "    <attribute name=\"n\" value=\"q&quot;q&lt;\"/>\n"
        + "    <call method=\"go\"/>\n"
        + "  </instance>\n"
        + "  <bind source=\"a&amp;b\" target=\"b\"/>\n"
        + "</deployment>\n";
    assertEquals(expected, marshal(d));

    // The stream and file forms must encode with the chosen encoding, so both are decoded as
    // ISO-8859-1 and compared with the same text.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    d.marshal(out);
    assertEquals(expected, out.toString("ISO-8859-1"));
    File file = folder.newFile("out.xml");
    d.marshal(file);
    assertEquals(expected, new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
  }

  @Test
  public void buildsAndChangesADeploymentInCode() throws Exception {
    // Builds a model without parsing, using the add, remove and whole-list setters.
    Deployment d = DeploymentImpl.newInstance();
    ImplementationImpl impl = ImplementationImpl.newInstance();
    impl.setXmlclass("com.acme.Printer");
    impl.setId("p");
    d.addImplementation(impl);
    // An element added and then removed must leave no trace in the output.
    ImplementationImpl unused = ImplementationImpl.newInstance();
    d.addImplementation(unused);
    d.removeImplementation(unused);

    Instance inst = InstanceImpl.newInstance();
    inst.setImplref("p");
    inst.setId("p1");
    AttributeImpl attr = AttributeImpl.newInstance();
    attr.setName("color");
    attr.setValue("red");
    inst.addAttribute(attr);
    AttributeImpl dropped = AttributeImpl.newInstance();
    inst.addAttribute(dropped);
    inst.removeAttribute(dropped);
    CallImpl call = CallImpl.newInstance();
    call.setMethod("stop");
    inst.addCall(call);
    inst.removeCall(call);
    // After setCallList the output holds start as the only call; stop was already removed.
    CallImpl start = CallImpl.newInstance();
    start.setMethod("start");
    List calls = new LinkedList();
    calls.add(start);
    inst.setCallList(calls);
    d.addInstance(inst);

    BindImpl bind = BindImpl.newInstance();
    bind.setSource("p1");
    // The bind added after this empty list is set still appears in the output.
    d.setBindList(new LinkedList());
    d.addBind(bind);

    // With no DOCTYPE set its line is empty, giving three newlines after the declaration; the bind
    // shows no target attribute because setTarget was never called.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n\n<deployment>\n"
        + "  <implementation class=\"com.acme.Printer\" id=\"p\"/>\n"
        + "  <instance implref=\"p\" id=\"p1\">\n"
        + "    <attribute name=\"color\" value=\"red\"/>\n"
        + "    <call method=\"start\"/>\n"
        + "  </instance>\n"
        + "  <bind source=\"p1\"/>\n"
        + "</deployment>\n", marshal(d));
  }

  @Test
  public void validatesWhenThePropertyIsSet() throws Exception {
    // Validation is switched on for the whole JVM by this property, not by an argument.
    System.setProperty("org.enhydra.zeus.validation", "TRUE");
    Deployment d = DeploymentUnmarshaller.unmarshal(new StringReader(withDtd(DOC)));
    assertEquals(SUMMARY, describe(d));
    // The internal subset is dropped on output, leaving a DOCTYPE with only the root name.
    assertTrue(marshal(d).contains("\n<!DOCTYPE deployment>\n<deployment>"));
    // With validation on, a document without any DOCTYPE is refused with IOException rather than
    // read unchecked.
    try {
      DeploymentUnmarshaller.unmarshal(new StringReader(DOC));
      fail("document without DOCTYPE was accepted");
    } catch (IOException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains(
          "Validation is turned on, but no DTD has been specified"));
    }
  }

  @Test
  public void defaultHandlerReportsAnInvalidDocument() throws Exception {
    // The bind lacks its required target and its source IDREF matches no ID, so the document
    // breaks the DTD.
    String invalid = withDtd("<deployment><bind source=\"nowhere\"/></deployment>");
    // Read directly with no handler set, an invalid document is refused too.
    assertThrows(IOException.class, () -> DeploymentImpl.unmarshal(new StringReader(invalid), true));
    // System.err is swapped for a buffer to capture what the default error handler prints, and the
    // finally block puts it back even if an assertion fails.
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setErr(new PrintStream(captured, true));
    try {
      DeploymentUnmarshaller.unmarshal(new StringReader(invalid), true);
      fail("invalid document was accepted");
    } catch (IOException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().startsWith("Error parsing XML document: "));
    } finally {
      System.setErr(err);
    }
    // The default handler's report starts with "Parsing Error: ", while the thrown IOException's
    // message starts with "Error parsing XML document: ".
    assertTrue(captured.toString(), captured.toString().startsWith("Parsing Error: "));

    // Without validation the same document is read.
    assertEquals("bind nowhere->null; ",
        describe(DeploymentUnmarshaller.unmarshal(new StringReader(invalid), false)));
  }

  @Test
  public void usesTheGivenEntityResolverAndErrorHandler() throws Exception {
    // Supplies the DTD text for any system id ending in deployment.dtd, so no file is needed;
    // returning null for other ids lets the parser resolve them itself.
    DeploymentUnmarshaller.setEntityResolver((publicId, systemId) ->
        systemId.endsWith("deployment.dtd") ? new InputSource(new StringReader(DTD)) : null);
    final List problems = new ArrayList();
    // Records each problem instead of throwing, so parsing goes on past validity errors.
    DeploymentUnmarshaller.setErrorHandler(new ErrorHandler() {
      public void warning(SAXParseException e) { problems.add(e.getMessage()); }
      public void error(SAXParseException e) { problems.add(e.getMessage()); }
      public void fatalError(SAXParseException e) { problems.add(e.getMessage()); }
    });

    String doc = "<!DOCTYPE deployment SYSTEM \"deployment.dtd\">"
        + "<deployment><implementation class=\"C\" id=\"i\"/><bogus/></deployment>";
    // bogus is not declared in the DTD, so the handler records it, yet the read still returns the
    // implementation and bogus adds nothing to the model.
    Deployment d = DeploymentUnmarshaller.unmarshal(new StringReader(doc), true);
    assertEquals("impl i C; ", describe(d));
    assertTrue(problems.toString(), problems.toString().contains("bogus"));
  }

  @Test
  public void docTypeFormsFromSetDocType() throws Exception {
    Deployment d = DeploymentImpl.newInstance();
    // With a public id, the DOCTYPE uses PUBLIC followed by both ids.
    d.setDocType("deployment", "-//Acme//DTD Deployment//EN", "deployment.dtd");
    assertTrue(marshal(d).contains(
        "\n<!DOCTYPE deployment PUBLIC \"-//Acme//DTD Deployment//EN\" \"deployment.dtd\">\n"));
    // A null public id gives SYSTEM with only the system id.
    d.setDocType("deployment", null, "deployment.dtd");
    assertTrue(marshal(d).contains("\n<!DOCTYPE deployment SYSTEM \"deployment.dtd\">\n"));
    // An empty name leaves the DOCTYPE line blank, as for a fresh model.
    d.setDocType("", null, null);
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n\n<deployment>\n</deployment>\n",
        marshal(d));
  }

  @Test
  public void documentThatIsNotWellFormedThrows() {
    try {
      // The instance element is never closed, a well-formedness error that becomes an IOException
      // even without validation.
      DeploymentUnmarshaller.unmarshal(new StringReader("<deployment><instance></deployment>"));
      fail("broken document was accepted");
    } catch (IOException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().startsWith("Error parsing XML document: "));
    }
  }

  @Test
  public void childrenHandControlBackToTheirParent() throws Exception {
    // Kinds are interleaved and the calls surround an attribute, so each child must make its
    // parent current again at its end tag for the next sibling to be handled, as
    // AttributeImpl.endElement does. describe shows each kind grouped with its own order kept;
    // instances without implref print null.
    Deployment d = DeploymentUnmarshaller.unmarshal(new StringReader("<deployment>"
        + "<instance id=\"a\"><call method=\"m\"/><attribute name=\"n\" value=\"v\"/><call method=\"k\"/></instance>"
        + "<implementation class=\"C\" id=\"i\"/><bind source=\"a\" target=\"i\"/>"
        + "<instance id=\"b\"/><implementation class=\"D\" id=\"j\"/></deployment>"));
    assertEquals("impl i C; impl j D; instance a of null [n=v] (m k); "
        + "instance b of null [] (); bind a->i; ", describe(d));
  }

  /** A parser chosen through org.xml.sax.driver; counts how often it is created. */
  public static class CountingParser extends org.apache.xerces.parsers.SAXParser {
    /**
     * The counter is static and shared across tests, so the test compares with the value read just
     * before parsing rather than with zero.
     */
    static int created;

    public CountingParser() {
      created++;
    }
  }

  @Test
  public void parserComesFromTheDriverProperty() throws Exception {
    System.setProperty("org.xml.sax.driver", CountingParser.class.getName());
    int before = CountingParser.created;
    assertEquals(SUMMARY, describe(DeploymentUnmarshaller.unmarshal(new StringReader(DOC))));
    // One parser instance is made per unmarshal call.
    assertEquals(before + 1, CountingParser.created);

    // A parser class that cannot be loaded makes unmarshal fail with an IOException prefixed
    // "Could not load XML parser: ".
    System.setProperty("org.xml.sax.driver", "com.acme.NoSuchParser");
    try {
      DeploymentUnmarshaller.unmarshal(new StringReader(DOC));
      fail("a parser that cannot be loaded was accepted");
    } catch (IOException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().startsWith("Could not load XML parser: "));
    }
  }
}
