/*
 * Tests each element class on its own: reading a single element through its static unmarshal,
 * writing it back with marshal to writers, streams and files, honouring the output encoding, and
 * validating only when asked. They also check that new objects start from a prototype set with
 * setPrototype. bytes checks that the stream and file forms of marshal give identical bytes.
 * Prototypes are static, so resetPrototypes clears each one after every test to keep one test's
 * defaults out of the next.
 */
package org.objectweb.bean.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ElementTest {
  /**
   * The declaration plus two blank lines, the empty DOCTYPE line included, that start each
   * standalone marshal in the default UTF-8 encoding.
   */
  static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n\n";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Lets bytes take both marshal overloads as method references such as impl::marshal.
   */
  interface Marshal<T> {
    void to(T target) throws IOException;
  }

  /** Marshals to a stream and to a file, checks they agree, and gives the bytes. */
  byte[] bytes(Marshal<OutputStream> toStream, Marshal<File> toFile) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    toStream.to(out);
    File file = folder.newFile();
    toFile.to(file);
    // Stream and file output must match byte for byte before the stream bytes are returned.
    assertArrayEquals(out.toByteArray(), Files.readAllBytes(file.toPath()));
    return out.toByteArray();
  }

  @After
  public void resetPrototypes() {
    DeploymentImpl.setPrototype(null);
    ImplementationImpl.setPrototype(null);
    InstanceImpl.setPrototype(null);
    CallImpl.setPrototype(null);
    BindImpl.setPrototype(null);
  }

  @Test
  public void eachElementReadsAndWritesItself() throws Exception {
    StringWriter w = new StringWriter();
    // Each class reads a document whose root is its own element.
    Implementation impl = ImplementationImpl.unmarshal(new StringReader(
        "<implementation class=\"com.acme.Printer\" id=\"p\"/>"));
    assertEquals("com.acme.Printer", impl.getXmlclass());
    impl.marshal(w);
    assertEquals(HEAD + "<implementation class=\"com.acme.Printer\" id=\"p\"/>\n", w.toString());

    w = new StringWriter();
    Instance inst = InstanceImpl.unmarshal(new StringReader("<instance implref=\"p\" id=\"p1\">"
        + "<attribute name=\"color\" value=\"red\"/><call method=\"start\"/></instance>"));
    // The attribute child comes back as the first entry of getAttributeList.
    assertEquals("red", ((Attribute) inst.getAttributeList().get(0)).getValue());
    inst.marshal(w);
    assertEquals(HEAD + "<instance implref=\"p\" id=\"p1\">\n"
        + "  <attribute name=\"color\" value=\"red\"/>\n  <call method=\"start\"/>\n</instance>\n",
        w.toString());

    w = new StringWriter();
    // Single quotes in the source let the value hold double quotes, which marshal escapes as
    // &quot;.
    Call call = CallImpl.unmarshal(new StringReader("<call method='say \"x\"'/>"));
    assertEquals("say \"x\"", call.getMethod());
    call.marshal(w);
    assertEquals(HEAD + "<call method=\"say &quot;x&quot;\"/>\n", w.toString());

    w = new StringWriter();
    Bind bind = BindImpl.unmarshal(new StringReader("<bind source=\"a\" target=\"b\"/>"));
    assertEquals("b", bind.getTarget());
    bind.marshal(w);
    assertEquals(HEAD + "<bind source=\"a\" target=\"b\"/>\n", w.toString());
  }

  @Test
  public void eachElementWritesAndReadsBytesInTheDeclaredEncoding() throws Exception {
    String cafe = "caf\u00e9";
    // é fits in one byte in ISO-8859-1; reading the bytes back shows the written declaration
    // matches the encoding used. No id is set, so the expected output has no id attribute.
    ImplementationImpl impl = new ImplementationImpl();
    impl.setXmlclass(cafe);
    impl.setOutputEncoding("ISO-8859-1");
    byte[] b = bytes(impl::marshal, impl::marshal);
    assertEquals(HEAD.replace("UTF-8", "ISO-8859-1") + "<implementation class=\"caf\u00e9\"/>\n",
        new String(b, "ISO-8859-1"));
    assertEquals(cafe, ImplementationImpl.unmarshal(new ByteArrayInputStream(b)).getXmlclass());

    InstanceImpl inst = new InstanceImpl();
    inst.setId(cafe);
    inst.setOutputEncoding("ISO-8859-1");
    assertEquals(cafe, InstanceImpl.unmarshal(
        new ByteArrayInputStream(bytes(inst::marshal, inst::marshal))).getId());

    // The call is written once in the default encoding and again after switching to ISO-8859-1;
    // both must read back as café.
    CallImpl call = new CallImpl();
    call.setMethod(cafe);
    assertEquals(cafe, CallImpl.unmarshal(
        new ByteArrayInputStream(bytes(call::marshal, call::marshal))).getMethod());
    call.setOutputEncoding("ISO-8859-1");
    assertEquals(cafe, CallImpl.unmarshal(
        new ByteArrayInputStream(bytes(call::marshal, call::marshal))).getMethod());

    BindImpl bind = new BindImpl();
    bind.setSource(cafe);
    bind.setOutputEncoding("ISO-8859-1");
    assertEquals(cafe, BindImpl.unmarshal(
        new ByteArrayInputStream(bytes(bind::marshal, bind::marshal))).getSource());
  }

  @Test
  public void eachElementReadsItsDtdOnlyWhenValidating() throws Exception {
    // Without a handler, a document that breaks its DTD is refused.
    assertThrows(IOException.class, () -> ImplementationImpl.unmarshal(new StringReader(
        "<!DOCTYPE implementation [<!ELEMENT implementation EMPTY>]><implementation id=\"i\"/>"), true));
    // Each DTD declares its root EMPTY but declares no attributes, so the attribute on the root is
    // a validity error when validating.
    assertThrows(IOException.class, () -> InstanceImpl.unmarshal(new StringReader(
        "<!DOCTYPE instance [<!ELEMENT instance EMPTY>]><instance id=\"i\"/>"), true));
    assertThrows(IOException.class, () -> CallImpl.unmarshal(new StringReader(
        "<!DOCTYPE call [<!ELEMENT call EMPTY>]><call method=\"m\"/>"), true));
    assertThrows(IOException.class, () -> BindImpl.unmarshal(new StringReader(
        "<!DOCTYPE bind [<!ELEMENT bind EMPTY>]><bind source=\"s\"/>"), true));

    // Without validation, an external DTD is not read.
    assertEquals("m", CallImpl.unmarshal(new StringReader(
        "<!DOCTYPE call SYSTEM \"missing.dtd\"><call method=\"m\"/>")).getMethod());
    // As for call, the missing external DTD is ignored when not validating.
    assertEquals("s", BindImpl.unmarshal(new StringReader(
        "<!DOCTYPE bind SYSTEM \"missing.dtd\"><bind source=\"s\"/>")).getSource());
  }

  @Test
  public void newObjectsStartFromThePrototype() throws Exception {
    // A prototype set here gives its values to objects from newInstance and to objects created
    // while unmarshalling, so those values appear wherever the document does not set them.
    ImplementationImpl implProto = new ImplementationImpl();
    implProto.setXmlclass("com.acme.Default");
    ImplementationImpl.setPrototype(implProto);
    BindImpl bindProto = new BindImpl();
    bindProto.setTarget("t");
    BindImpl.setPrototype(bindProto);

    Implementation made = ImplementationImpl.newInstance();
    // newInstance returns a separate object carrying the prototype's values, not the prototype
    // itself.
    assertNotSame(implProto, made);
    assertEquals("com.acme.Default", made.getXmlclass());

    Deployment d = DeploymentUnmarshaller.unmarshal(new StringReader(
        "<deployment><implementation id=\"i\"/><bind source=\"s\"/></deployment>"));
    // The implementation has no class and the bind no target, so both values come from their
    // prototypes.
    assertEquals("impl i com.acme.Default; bind s->t; ", DeploymentTest.describe(d));
    assertEquals("t", BindImpl.unmarshal(new StringReader("<bind source=\"s\"/>")).getTarget());

    // Each clone has its own lists and namespaces, and one read from a document still reads its own.
    ImplementationImpl.unmarshal(new StringReader("<implementation xmlns:x=\"urn:x\"/>"));
    // Reading an element with a namespace declaration must not add it to the prototype, so
    // marshalling the prototype shows no urn:x.
    StringWriter w = new StringWriter();
    implProto.marshal(w);
    assertFalse(w.toString(), w.toString().contains("urn:x"));
    // Plain objects serve as prototypes for the other types, and for calls a prototype that was
    // itself read from a document.
    DeploymentImpl.setPrototype(new DeploymentImpl());
    InstanceImpl.setPrototype(new InstanceImpl());
    CallImpl.setPrototype((CallImpl) CallImpl.unmarshal(new StringReader("<call method=\"m\"/>")));
    // DOC is read twice so the second result shows nothing from the first read carried over
    // through the shared prototypes.
    DeploymentUnmarshaller.unmarshal(new StringReader(DeploymentTest.DOC));
    assertEquals(DeploymentTest.SUMMARY, DeploymentTest.describe(
        DeploymentUnmarshaller.unmarshal(new StringReader(DeploymentTest.DOC))));
  }
}
