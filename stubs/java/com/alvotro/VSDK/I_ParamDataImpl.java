// Replacement for the system SDK's parameter data: parses an optional XML declaration followed by
// a sequence of elements into params, and writes them back one after another.
package com.alvotro.VSDK;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class I_ParamDataImpl implements I_ParamData {
  private final ArrayList<I_Param> params = new ArrayList<I_Param>();

  public int getParamCount() {
    return params.size();
  }

  public I_Param getParam(int index) {
    return params.get(index);
  }

  public I_Param getParam(String name) {
    for (I_Param p : params) {
      if (p.get_name().equals(name)) {
        return p;
      }
    }
    return null;
  }

  public void addParam(I_Param p) {
    params.add(p);
  }

  public void fromXML(String xml) throws SDKException {
    String body = xml.trim();
    if (body.startsWith("<?")) {
      body = body.substring(body.indexOf("?>") + 2);
    }
    try {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(new StringReader("<params>" + body + "</params>"))).getDocumentElement();
      for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element) {
          params.add(toParam((Element) n));
        }
      }
    } catch (Exception ex) {
      throw new SDKException("cannot parse XML: " + ex.getMessage(), ex);
    }
  }

  private static I_ParamImpl toParam(Element e) {
    I_ParamImpl p = new I_ParamImpl(e.getTagName());
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      p.addAttr(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
    }
    StringBuilder text = new StringBuilder();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        p.addParam(toParam((Element) n));
      } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        text.append(n.getNodeValue());
      }
    }
    p.setValue(text.toString());
    return p;
  }

  public String toXML() {
    StringBuilder sb = new StringBuilder();
    for (I_Param p : params) {
      sb.append(p);
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return toXML();
  }
}
