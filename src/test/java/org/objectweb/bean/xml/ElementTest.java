package org.objectweb.bean.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.After;
import org.junit.Test;

public class ElementTest {
  static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n\n";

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
    Implementation impl = ImplementationImpl.unmarshal(new StringReader(
        "<implementation class=\"com.acme.Printer\" id=\"p\"/>"));
    assertEquals("com.acme.Printer", impl.getXmlclass());
    impl.marshal(w);
    assertEquals(HEAD + "<implementation class=\"com.acme.Printer\" id=\"p\"/>\n", w.toString());

    w = new StringWriter();
    Instance inst = InstanceImpl.unmarshal(new StringReader("<instance implref=\"p\" id=\"p1\">"
        + "<attribute name=\"color\" value=\"red\"/><call method=\"start\"/></instance>"));
    assertEquals("red", ((Attribute) inst.getAttributeList().get(0)).getValue());
    inst.marshal(w);
    assertEquals(HEAD + "<instance implref=\"p\" id=\"p1\">\n"
        + "  <attribute name=\"color\" value=\"red\"/>\n  <call method=\"start\"/>\n</instance>\n",
        w.toString());

    w = new StringWriter();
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
  public void newObjectsStartFromThePrototype() throws Exception {
    ImplementationImpl implProto = new ImplementationImpl();
    implProto.setXmlclass("com.acme.Default");
    ImplementationImpl.setPrototype(implProto);
    BindImpl bindProto = new BindImpl();
    bindProto.setTarget("t");
    BindImpl.setPrototype(bindProto);

    Implementation made = ImplementationImpl.newInstance();
    assertNotSame(implProto, made);
    assertEquals("com.acme.Default", made.getXmlclass());

    Deployment d = DeploymentUnmarshaller.unmarshal(new StringReader(
        "<deployment><implementation id=\"i\"/><bind source=\"s\"/></deployment>"));
    assertEquals("impl i com.acme.Default; bind s->t; ", DeploymentTest.describe(d));
    assertEquals("t", BindImpl.unmarshal(new StringReader("<bind source=\"s\"/>")).getTarget());
  }
}
